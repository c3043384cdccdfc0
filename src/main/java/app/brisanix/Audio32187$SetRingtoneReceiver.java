/*
 * Listens for the ringtone service's result broadcasts; it reads the action but changes no state
 * and shows nothing for either outcome.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio32187$SetRingtoneReceiver extends BroadcastReceiver
{
  final Audio32187 activity;
  
  public Audio32187$SetRingtoneReceiver(Audio32187 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if (!"xq55.brisanix.SetRingtoneService.RINGTONE_SET".equals(action))
    {
      "xq55.brisanix.SetRingtoneService.ERROR".equals(action);
    }
  }
}
