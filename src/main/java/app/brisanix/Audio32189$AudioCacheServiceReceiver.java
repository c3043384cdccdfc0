/*
 * Answers every broadcast it receives, ignoring its content, by calling
 * Audio32189.updateCacheStatus to start a cache refresh.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio32189$AudioCacheServiceReceiver
   extends BroadcastReceiver
{
   Audio32189 activity;

   @Override
   public void onReceive(Context context,
                         Intent intent)
   {
      Audio32189.updateCacheStatus();
   }

}
