/*
 * Starts a cache sync pass on the currently started screen whenever any broadcast arrives,
 * ignoring the intent itself.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio32187$AudioCacheServiceReceiver extends BroadcastReceiver
{
  Audio32187 activity;
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    Audio32187.updateCacheStatus();
  }
}
