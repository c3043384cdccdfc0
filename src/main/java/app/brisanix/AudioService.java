/*
 * Owns one MediaPlayer at a time and the Playlist handed in through setPlaylist; start intents
 * choose what to play, and every play builds a fresh player. play releases the old player, moves
 * the playlist's current index, picks the source (asset descriptor, cached file or the uri itself)
 * and prepares asynchronously; onPrepared then starts it. The service binds AudioCacheService in
 * onCreate to find downloaded copies and unbinds in onDestroy. State goes out as broadcasts:
 * STATE_CHANGED and POSITION_CHANGED after each change, plus TRACK_CHANGED and
 * NOW_PLAYING_TEXT_CHANGED on a new track.
 */
package app.brisanix;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * The bound player. It plays the current item of the playlist it is handed with a MediaPlayer,
 * takes the play, pause, stop, previous and next intents, and broadcasts its state to the
 * activities.
 */
public class AudioService extends Service implements ServiceConnection, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private Playlist playlist;
	private MediaPlayer player; // null while stopped
	private AudioItem item = AudioItem.empty(); // the item last handed to the player
	/**
	 * prepared turns true only in onPrepared; paused is set by the pause action; streaming marks a
	 * remote item with no cached file. release clears all three. autoPlay is changed only by
	 * setAutoPlay.
	 */
	private boolean prepared, paused, streaming, autoPlay;
	/**
	 * Sent in every STATE_CHANGED; any start intent may replace it through the PLAYER_TYPE extra.
	 */
	private int playerType = 1;
	private AudioCacheService cache;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate() {
		// The player looks up cached copies of remote items in the cache service.
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		release();
		unbindService(this);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		cache = (AudioCacheService) ((ServiceBinder) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// Read before the action is tested, so even an intent with an unknown action updates
		// playerType.
		playerType = intent.getIntExtra("xq55.brisanix.extra.PLAYER_TYPE", playerType);
		if (getPlayAction().equals(action) && playlist != null) {
			// Without TRACK_INDEX the current index is used. Example: with no player yet and a
			// current index of -1, the negative index starts track 0.
			int index = intent.getIntExtra("xq55.brisanix.extra.TRACK_INDEX", playlist.getCurrentIndex());
			// The loaded track resumes when paused; any other track starts from the beginning.
			if (player == null || index != playlist.getCurrentIndex())
				play(index < 0 ? 0 : index);
			else if (paused && prepared) {
				paused = false;
				player.start();
				sendState();
			}
		} else if (getPauseAction().equals(action)) {
			if (isPlaying() && prepared) {
				player.pause();
				paused = true;
				sendState();
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action) && playlist != null) {
			// With ALL_TRACKS off, next on the last track keeps that index and play restarts it
			// from the beginning.
			playlist.advance(AdvanceMode.MANUAL);
			play(playlist.getCurrentIndex());
		} else if (getPreviousAction().equals(action) && playlist != null) {
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	private void play(int index) {
		// An empty playlist or an index out of range leaves the current player as it is.
		if (!playlist.isValidIndex(index))
			return;
		// The old player is released before the index moves, so only one MediaPlayer exists at a
		// time.
		release();
		playlist.setCurrentIndex(index);
		item = playlist.getCurrentItem();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Assets are looked up under the playlist's folder: folder sounds and uri a.ogg
				// open sounds/a.ogg.
				AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				// A downloaded copy plays in place of the item's URL or path.
				String path = cache != null ? cache.getItemPath(item.getUri()) : "";
				// A cached copy wins over the network; streaming is true only for a remote uri
				// that has no file on disk.
				boolean cached = new File(path).exists();
				streaming = !cached && item.isRemote();
				player.setDataSource(cached ? path : item.getUri());
			}
			player.prepareAsync();
		} catch (IOException e) {
			// A failed setup is reported the same way as a player error, and no track-change
			// broadcast follows.
			onError(player, 0, 0);
			return;
		}
		send(new Intent("xq55.brisanix.broadcast.TRACK_CHANGED"));
		send(new Intent("xq55.brisanix.broadcast.NOW_PLAYING_TEXT_CHANGED"));
		sendState();
	}

	private void release() {
		if (player != null)
			player.release();
		player = null;
		prepared = paused = streaming = false;
	}

	private void stop() {
		release();
		send(new Intent("xq55.brisanix.broadcast.NOW_PLAYING_TEXT_CHANGED"));
		sendState();
		stopSelf();
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void sendState() {
		Intent intent = new Intent("xq55.brisanix.broadcast.STATE_CHANGED");
		// PLAYING whenever a player exists and is not paused, even while it is still preparing;
		// otherwise PAUSED or STOPPED.
		intent.putExtra("xq55.brisanix.extra.STATE", isPlaying() ? "PLAYING" : paused ? "PAUSED" : "STOPPED");
		intent.putExtra("xq55.brisanix.extra.PLAYER_TYPE", playerType);
		send(intent);
		intent = new Intent("xq55.brisanix.broadcast.POSITION_CHANGED");
		// getPosition is -1 until the player is prepared, so the broadcast position is raised to
		// 0.
		intent.putExtra("xq55.brisanix.extra.SEEK_POSITION", Math.max(getPosition(), 0));
		send(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Playback starts as soon as preparation ends, so the play action needs no second step.
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Example with 3 tracks at index 2: ONE_TRACK replays 2, ALL_TRACKS plays (2 + 1) % 3 = 0,
		// and autoPlay alone finds index 3 invalid and stops.
		int index = playlist.getCurrentIndex();
		RepeatMode repeat = getRepeatMode();
		if (repeat == RepeatMode.ONE_TRACK)
			play(index);
		else if (repeat == RepeatMode.ALL_TRACKS)
			play((index + 1) % playlist.size());
		else if (autoPlay && playlist.isValidIndex(index + 1))
			play(index + 1);
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called
		// after it.
		release();
		Intent intent = new Intent("xq55.brisanix.broadcast.ERROR");
		intent.putExtra("xq55.brisanix.extra.ERROR_MESSAGE", "Unable to play " + item.getTitle());
		send(intent);
		sendState();
		return true;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	// Re-reads the playlist: a track that is no longer its current item stops.
	void refresh() {
		// Stops only when a track is loaded and the playlist is gone or now points at another uri;
		// the same uri keeps playing.
		if (player != null && (playlist == null || !AudioItem.isSame(item, playlist.getCurrentItem())))
			stop();
	}

	// Receives whether the activity started a cache-refresh pass; without one the service sends its
	// state, so that the bound screen redraws.
	void applySettings(boolean cacheRefreshing) {
		if (!cacheRefreshing)
			sendState();
	}

	AudioItem getCurrentItem() {
		return item;
	}

	String getPlayAction() {
		return "xq55.brisanix.soundboard.action.PLAY";
	}

	String getPauseAction() {
		return "xq55.brisanix.soundboard.action.PAUSE";
	}

	String getStopAction() {
		return "xq55.brisanix.soundboard.action.STOP";
	}

	String getNextAction() {
		return "xq55.brisanix.soundboard.action.NEXT";
	}

	String getPreviousAction() {
		return "xq55.brisanix.soundboard.action.PREVIOUS";
	}

	int getPlaybackPosition() {
		return getPosition();
	}

	// The position in ms, or -1 when no track is prepared.
	int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	boolean isPlaying() {
		// True as soon as play has created the player, before preparation ends.
		return player != null && !paused;
	}

	boolean isPaused() {
		return paused;
	}

	boolean isStreaming() {
		return streaming;
	}

	String getNowPlayingText() {
		return player != null ? item.getTitle() : getString(R.string.no_track);
	}

	RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	void setRepeatMode(RepeatMode mode) {
		if (playlist != null)
			playlist.setRepeatMode(mode);
	}

	ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	// Rewinds the current track: it is released and starts again from the beginning on the next play.
	void reset() {
		stop();
	}
}
