/*
 * Reacts to every broadcast it receives by asking the currently started player activity to start a
 * cache refresh. When no activity is started, the request returns false and nothing happens.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Listens for cache service broadcasts. */
public class Audio32188$AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio32188 activity;
	
	/** Constructs an AudioCacheServiceReceiver. */
	public Audio32188$AudioCacheServiceReceiver() {
		super();
	}

	/** Receives cache status broadcasts.
	 * 
	 * @param context The context that is receiving the call.
	 * @param intent The intent describing the broadcast.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Audio32188.updateCacheStatus();
	}

}
