/*
 * Listens, while the activity is started, for the success and error broadcasts of the
 * ringtone-setting service. Both actions are matched, but neither changes the activity.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio32186$SetRingtoneReceiver extends BroadcastReceiver
    {
        final Audio32186 activity;
        
        public Audio32186$SetRingtoneReceiver(Audio32186 activity) {
            this.activity = activity;
        }
        
        // Neither broadcast needs any handling here.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("xq55.brisanix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("xq55.brisanix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
