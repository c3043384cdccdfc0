/*
 * Listens for the ringtone service's success and error broadcasts for the player activity.
 * onReceive only compares the action and changes no state, so neither outcome affects the screen.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Listens for ringtone set broadcasts. */
public class Audio32188$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio32188 activity;

	/** Constructs a SetRingtoneReceiver. */
	public Audio32188$SetRingtoneReceiver(final Audio32188 activity) {
		super();
		this.activity = activity;
	}

	/** Receives ringtone broadcasts; both the success and the error broadcast are ignored.
	 * 
	 * @param context The context that is receiving the call.
	 * @param intent The intent describing the broadcast.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (!"xq55.brisanix.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"xq55.brisanix.SetRingtoneService.ERROR".equals(action);
		}
	}

}
