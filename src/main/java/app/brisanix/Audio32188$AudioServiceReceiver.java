/*
 * Passes media service broadcasts to the player activity it was built with, but only while that
 * activity's playlist is the one attached to the service. State changes redraw the list rows.
 * Position changes move the seek bar and the time text, and errors replace the track title text.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Listens for media service broadcasts. */
public class Audio32188$AudioServiceReceiver extends BroadcastReceiver {
	
	final Audio32188 activity;
	
	/** Constructs an AudioServiceReceiver. */
	public Audio32188$AudioServiceReceiver(final Audio32188 activity) {
		super();
		this.activity = activity;
	}

	/** Receives player status broadcasts.
	 * 
	 * @param context The context that is receiving the call.
	 * @param intent The intent describing the broadcast.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		// Broadcasts are dropped unless isPlaylistPlaying finds that the service holds a playlist
		// matching the activity's own. This holds even when audio is stopped.
		if (activity.isPlaylistPlaying()) {
			// If the player's status has changed...
			if ("xq55.brisanix.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("xq55.brisanix.extra.STATE");
				intent.getIntExtra("xq55.brisanix.extra.PLAYER_TYPE", 0);

				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			// If the playback position has changed...
			else if ("xq55.brisanix.broadcast.POSITION_CHANGED".equals(action)) {
				// When seekBar is null, a position broadcast falls back to the static control
				// update and does not touch the bar.
				if (activity.seekBar != null) {
					final int position = intent.getIntExtra("xq55.brisanix.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					// The same position value drives both the bar progress and the formatted time
					// text, so the two stay in step.
					activity.setCurrentTimeText(TimeFormat.formatTime(position));
				}
				else {
					Audio32188.updatePlaybackControls();
				}
			}
			// If the service's now playing text has changed...
			else if ("xq55.brisanix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio32188.updateNowPlayingText();
			}
			// Errors.
			else if ("xq55.brisanix.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("xq55.brisanix.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title text in place.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}

}
