/*
 * Listens for SetRingtoneService's success and error broadcasts and takes no action on either, so
 * setting a sound reports nothing through it. Audio32189 registers it in onStart and unregisters
 * it in onStop.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio32189$SetRingtoneReceiver
   extends BroadcastReceiver
{
   final Audio32189 activity;

   public Audio32189$SetRingtoneReceiver(Audio32189 activity)
   {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context,
                         Intent intent)
   {
      String action = intent.getAction();
      if ("xq55.brisanix.SetRingtoneService.RINGTONE_SET".equals(action))
      {
         // No feedback is given when the sound is set
      }
      else if ("xq55.brisanix.SetRingtoneService.ERROR".equals(action))
      {
         // Errors are ignored
      }
   }
}
