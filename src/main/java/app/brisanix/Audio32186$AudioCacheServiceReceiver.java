/*
 * Receives a broadcast from the audio cache service and starts a cache refresh pass on whichever
 * activity instance is currently started, if any.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio32186$AudioCacheServiceReceiver extends BroadcastReceiver
    {
        Audio32186 activity;
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio32186.updateCacheStatus();
        }
    }
