/*
 * Applies the playlist manager's results to the player activity. A loaded or expanded playlist
 * replaces the activity's playlist, takes the activity's current repeat and shuffle modes, is
 * offered to the audio service through attachPlaylist and is bound to the list. If the service
 * held no playlist, or one matching the previous playlist, the new one is also set on it directly.
 * A load that finds nothing triggers an expansion. An expansion reply or an expansion error ends
 * the refresh progress indicator.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Listens for playlist load broadcasts. */
public class Audio32188$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Audio32188 activity;

	/** Constructs a PlaylistManagerReceiver. */
	public Audio32188$PlaylistManagerReceiver(final Audio32188 activity) {
		super();
		this.activity = activity;
	}

	/** Receives playlist status broadcasts.
	 * 
	 * @param context The context that is receiving the call.
	 * @param intent The intent describing the broadcast.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("xq55.brisanix.Audio32188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			
			// Check whether the service is playing the old playlist.
			boolean autoStart = false;
			if (activity.audioService != null && (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().matches(activity.playlist))) {
				autoStart = true;
			}

			// Both modes are read before the swap, so the new playlist carries the activity's
			// current settings instead of whatever it was parceled with.
			final RepeatMode currentRepeatMode = activity.getRepeatMode();
			final ShuffleMode currentShuffleMode = activity.getShuffleMode();

			final Playlist newPlaylist = intent.getParcelableExtra(
					"xq55.brisanix.PlaylistManager.extra.PLAYLIST");
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(currentRepeatMode);
				activity.playlist.setShuffleMode(currentShuffleMode);
				activity.attachPlaylist(activity.playlist);
				activity.setupListView(activity.getListView());
				
				// Save the latest playlist.
				activity.savePlaylist();

				// If we were playing the old playlist...
				if (autoStart) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				Audio32188.updatePlaylistViews();
				Audio32188.updatePlaybackControls();
				Audio32188.updateCacheStatus();
			}
		}
		else if ("xq55.brisanix.Audio32188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Nothing usable was loaded, so the activity asks the manager to build the playlist
			// from the track resource arrays instead.
			activity.expandPlaylist();
		}
		else if ("xq55.brisanix.Audio32188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			
			// Check whether the service is playing the old playlist.
			boolean autoStart = false;
			if (activity.audioService != null && (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().matches(activity.playlist))) {
				autoStart = true;
			}

			final RepeatMode currentRepeatMode = activity.getRepeatMode();
			final ShuffleMode currentShuffleMode = activity.getShuffleMode();

			Playlist newPlaylist = intent.getParcelableExtra(
					"xq55.brisanix.PlaylistManager.extra.PLAYLIST");
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(currentRepeatMode);
				activity.playlist.setShuffleMode(currentShuffleMode);
				activity.attachPlaylist(activity.playlist);
				activity.setupListView(activity.getListView());
				
				// If we were playing the old playlist...
				if (autoStart) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				Audio32188.updateCacheStatus();
			}
			// This runs even when the broadcast carried no playlist, so the refresh indicator is
			// always cleared once an expansion reply arrives.
			activity.hideRefreshProgress();
			
		}
		else if ("xq55.brisanix.Audio32188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
		}
		else if ("xq55.brisanix.Audio32188.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusAsString = intent.getStringExtra("xq55.brisanix.PlaylistManager.extra.STATUS");
			if (statusAsString != null) {
				// valueOf throws IllegalArgumentException for a name that PlaylistStatus does not
				// declare. Only ERROR_EXPANDING ends the progress indicator, and other error
				// statuses change nothing here.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}

}
