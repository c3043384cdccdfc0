/*
 * Lists a fixed set of audio tracks and drives their playback through a playback service and a
 * cache service. onCreate either builds the playlist from resource arrays or asks a playlist
 * manager service to load or expand it. Results come back through broadcast receivers, which are
 * registered in onStart and unregistered in onStop. List taps, context menu groups and buttons
 * become intents to the audio, cache and ringtone services. Repeat mode lives in shared
 * preferences and is copied into the playlist and service. List position and track info dialog
 * state survive restarts.
 */
package app.brisanix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio32187 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Scroll offset of the track info dialog, written in onSaveInstanceState and read back in
	 * onCreate so a rotation keeps the reader's place.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;	
	/**
	 * The screen's own playlist; null until it is built in onCreate or delivered by the playlist
	 * manager receiver, so most handlers check it first.
	 */
	Playlist playlist;
	/**
	 * Item whose track info is being fetched; set before dialog 3 is shown, saved across rotation,
	 * and cleared when the fetch ends, fails or the activity is destroyed.
	 */
	AudioItem pendingTrackItem;
	/**
	 * -1 means not yet resolved; onCreate then asks ActivityNavigation for this screen's index,
	 * which also selects the navigation entry and share fallback title.
	 */
	int themeId = -1;
	/**
	 * Added to every list row position to get a playlist index; nothing in this class assigns it,
	 * so it stays 0 and rows map one to one.
	 */
	private int listOffset;
	private View trackInfoView;
	CancelableTask trackInfoTask;
	private PlayerMode playerType = PlayerMode.STREAM;
	private TextView titleView;
	private String statusText;
	/**
	 * True while the track info dialog holds fetched data; onPrepareDialog fills the dialog's
	 * fields only when it is set.
	 */
	boolean showingTrackInfo;
	boolean cacheServiceBound;
	/**
	 * Cleared in onDestroy; every use checks it for null first, except the prev and next paths,
	 * which reach it only after isPlaylistPlaying has checked it.
	 */
	AudioService audioService;
	/**
	 * When this is null, download and delete requests fall back to starting AudioCacheService with
	 * an intent, and cancel requests do nothing.
	 */
	AudioCacheService audioCacheService;
	private ImageView backgroundImage;
	private Toast toast = null;
	/**
	 * bound and bindPending together keep onStart and playTrack from binding the playback service
	 * twice; onStop resets both after unbinding.
	 */
	boolean bound = false;
	private boolean bindPending = false;
	/**
	 * These flags start true and are never changed in this class; each one gates both its context
	 * menu entry and its handler.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause; while true, onDestroy and
	 * onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;
	/**
	 * List scroll state captured in onSaveInstanceState and applied once in onResume, then
	 * dropped.
	 */
	private Parcelable listState;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshing runs before the options menu exists, so onCreateOptionsMenu can
	 * start the spinner once the refresh item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; true only when the track set is expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	CacheStore cacheStore;
	/**
	 * The activity between onStart and onStop, so the static updateCacheStatus can reach it from a
	 * receiver that holds no reference.
	 */
	static Audio32187 started;
	boolean timeHidden = false;
	SeekBar progressBar;
	TextView currentTimeView;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection serviceConnection = new PlaybackConnection(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection2(this);
	private CallbackWrapper callbackWrapper = new CallbackWrapper(new BlinkRunnable(this));
	Runnable progressUpdater = new ProgressUpdater2(this);

	private Audio32187$AudioServiceReceiver audioServiceReceiver;
	private Audio32187$SetRingtoneReceiver setRingtoneReceiver;
	private Audio32187$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Builds share text for one item: the title, then whichever of album, artist and year exist in
	 * parentheses joined by commas, then the URI for remote items. With no title, the URI alone is
	 * used, and a null item gives an empty string. Example: title T, no album, artist A, year Y
	 * gives "<listening_to> T (A, Y)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		
		if (item != null) {
			String listeningTo = getString(R.string.listening_to);
			String title = item.getTitle();
			
			if (title != null && title.length() > 0) {
				text = listeningTo + " " + title;
				String album = item.getAlbum();
				String artist = item.getArtist();
				
				String year = item.getYear();
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveAlbum || haveArtist || haveYear) {
					text = text + " (";
				
					if (haveAlbum) {
						text = text + album;
						
						if (haveArtist) {
							text = text + ", " + artist;
						}
						
						if (haveYear) {
							text = text + ", " + year;
						}
					} else if (haveArtist) {
						text = text + artist;
						
						if (haveYear) {
							text = text + ", " + year;
						}
					} else if (haveYear) {
						text = text + year;
					}
					
					text = text + ")";
				}
				
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					
					text = text + item.getUri();
				}
			} else {
				String source = item.getUri();
				
				if (source != null && source.length() > 0) {
					text = listeningTo + " " + item.getUri();
				}
			}
		}
		
		return text;
	}
	
	/**
	 * Asks SetRingtoneService to install a playlist item as ringtone, notification or alarm sound.
	 * It requires mounted external storage, a playlist, a valid index and a non-live item. It
	 * refuses only ringtones on devices whose phone type is none. Each failed check shows a toast
	 * instead of starting the service.
	 */
	private void setAsSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				
				if (item != null) {
					if (!item.getSourceType().isLiveStream()) {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						boolean isVoiceCapable = true;

						if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							isVoiceCapable = false;
						}
						
						if (isVoiceCapable || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("xq55.brisanix.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("xq55.brisanix.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("xq55.brisanix.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	// helpers
	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by the playlist
		// receiver; onCreate passes 0 while track info is being restored and one day otherwise.
		Intent intent = new Intent("xq55.brisanix.Audio32187.PlaylistManager.action.LOAD", null, this, Audio32187_PlaylistManager.class);
		intent.putExtra("xq55.brisanix.PlaylistManager.extra.FILENAME", "Audio32187_playlist.json");
		intent.putExtra("xq55.brisanix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist,
	 * then restores the row and pixel offset stored by saveListPosition; a null list view does
	 * nothing.
	 */
	void bindListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio32187));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int offset = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, offset);
			}
		}
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can store it, and looks the title view
	 * up lazily because playTrack and onStop drop the cached reference.
	 */
	void setStatusText(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and playlist when they exist and always saves it under
	 * REPEAT_MODE, which getRepeatMode reads back. A non-empty helpText is shown through one
	 * reused toast, so repeated taps do not create new toast objects.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String helpText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		// save for next time
		SharedPreferences prefs = getSharedPreferences("xq55.brisanix.SoundBoardActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (helpText != null && helpText.length() > 0) {
			if (helpText != null && helpText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(helpText);
					toast.show();
				}
			}
		}
	}

	// cached file of the given source exists
	static boolean isCached(Audio32187 activity, String source) {
		// False for a missing cache service or an empty source; otherwise true only if a file
		// exists at the path the cache service gives for that source.
		return activity.audioCacheService != null && source != null && source.length() > 0
				&& new File(activity.audioCacheService.getItemPath(source)).exists();
	}

	// current playback time display
	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// currently has no effect
	static boolean updatePlaybackControls() {
		return false;
	}

	// Starts a cache sync pass on the started activity; false when none is started.
	static boolean updateCacheStatus() {
		if (started == null) {
			return false;
		}

		// A new task is made on each call; onStop cancels only the latest one stored here.
		started.cacheSyncTask = new CacheSyncTask();
		started.cacheSyncTask.activity = started;
		started.cacheSyncTask.execute();
		return true;
	}

	// drops the old track info dialog, so the new info shows from the top
	void resetTrackInfoDialog() {
		removeDialog(2);
		trackInfoScrollY = 0;
	}

	// the track info dialog is rebuilt from the trackInfo fields when it is shown next
	void prepareTrackInfoView() {
		removeDialog(2);
	}

	// the track info fetch has ended or was cancelled
	void updateTrackInfoState() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	// called when the cache service disconnects
	void clearCacheState() {
		audioCacheService = null;
		cacheStore = null;
	}

	// service
	private void playTrack(int index) {
		// Makes index the current track, hands the playlist to the service and starts its play
		// action for that index. Nothing is sent if the service is not connected or the adapter
		// returns no item there.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(index);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("xq55.brisanix.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next setStatusText looks the title view up again.
			titleView = null;

			// Binds with the same play intent when the service is not yet bound; bindPending stops
			// onStart from binding a second time.
			if (!bound) {
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	// Hands the new playlist to the service, keeping the current track and
	// position when the service already plays a matching list.
	static void syncServicePlaylist(Audio32187 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// If the service still holds the screen's current playlist, no index matching is
				// needed. Otherwise, the new list must match the service's list, or the service is
				// left unchanged.
				if (!servicePlaylist.isEqualTo(activity.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is kept only if its item is the one actually playing.
					// Otherwise, the playing item is looked up in the new list, first by item and
					// then by URI; -1 means not found.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index as built.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's playback position into the new list before it is handed
				// over.
				newPlaylist.setPlaybackPosition(activity.audioService.getPosition());
			}

			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refresh();
		}
	}

	// helpers
	private String getSoundTypeName(int type) {
		// Maps a RingtoneManager type to its display name; any other value throws
		// IllegalArgumentException, so callers must pass one of the three constants.
		String name = null;

		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}
	
	/**
	 * Asks the playlist manager to fill an empty playlist with the current modes from the four
	 * track resource arrays, then shows the refresh spinner. The manager saves the result and
	 * replies with PLAYLIST_EXPANDED or ERROR. If the builder returns null, a toast is shown and
	 * the list is rebound to the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("xq55.brisanix.Audio32187.PlaylistManager.action.EXPAND", null, this, Audio32187_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this).setId("Audio32187/playlist_288541_99921_32187")
														.setOrigin(PlaylistOrigin.MANUAL)
														.setShuffleMode(getShuffleMode())
														.setRepeatMode(getRepeatMode())
														.setActivityClassName(getClass().getName()).build();
		
		if (newPlaylist != null) {
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.PLAYLIST", newPlaylist);
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio32187_track_files);
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio32187_track_titles);
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio32187_track_descriptions);
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio32187_track_types);				
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.FILENAME", "Audio32187_playlist.json");
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);		
			showRefreshing();
		} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}
	
	/**
	 * Reads the saved mode, defaulting to OFF; valueOf throws IllegalArgumentException for a
	 * stored name that is not a RepeatMode. The playlist and service fallbacks run only when no
	 * preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("xq55.brisanix.SoundBoardActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			result = RepeatMode.valueOf(value);
		}
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.getRepeatMode();
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Returns SEQUENTIAL; expandPlaylist, onCreate and the playlist receiver copy this value into
	 * every new playlist.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}
	
	/**
	 * Stores the first visible row and its pixel offset from the list top, the pair
	 * bindListAdapter passes to setSelectionFromTop. With no visible child, the offset is 0.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int offset = view == null ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", offset);
				editor.commit();
			}
		}
	}

	/**
	 * True when the service is connected and its playlist matches this screen's; the receivers and
	 * the prev and next buttons use it to decide whether to talk to the service.
	 */
	final boolean isPlaylistPlaying() {
		boolean result = false;
		
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			
			if (playlist.matches(serviceList)) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Uses the service's now-playing text while it plays, skipping the no_track placeholder and
	 * adding the URI of a remote item. Otherwise, it uses the playlist's current item. If both
	 * give nothing, it falls back to the screen title; for example, an idle service with no
	 * current index gives "<listening_to> <screen title>".
	 */
	private Intent buildShareIntent() {
		String shareText = "";
		
		if (audioService != null && audioService.isPlaying()) {
			String title = audioService.getNowPlayingText(); 

			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to) + " " + title;
			}
			
			AudioItem item = audioService.getCurrentItem();
			
			if (item != null && item.isRemote()) {
				if (shareText.length() > 0) {
					shareText = shareText + " ";
				}
				
				shareText = shareText + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = buildNowPlayingText(playlist.getCurrentItem());
		}
		
		if (shareText.length() == 0) {
			String title = ActivityNavigation.getActivityTitle(this, themeId);
			shareText = getString(R.string.listening_to) + " " + title;
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}

	/**
	 * Puts the spinner on the refresh item if the menu is already built; otherwise records the
	 * request so onCreateOptionsMenu shows it once the item exists.
	 */
	private void showRefreshing() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears a pending request, so a later menu build does not start the spinner again.
	 */
	final void hideRefreshing() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		progressWhenReady = false;
	}

	final void savePlaylist() {
		// Writes the playlist to the same file that loadPlaylist and expandPlaylist name.
		Intent intent = new Intent("xq55.brisanix.Audio32187.PlaylistManager.action.SAVE", null, this, Audio32187_PlaylistManager.class);
		intent.putExtra("xq55.brisanix.PlaylistManager.extra.FILENAME", "Audio32187_playlist.json");
		intent.putExtra("xq55.brisanix.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		AdController.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play always pushes this screen's playlist to the service first, so the button plays
			// this list even if the service held another; the index is the current track, or 0
			// without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("xq55.brisanix.extra.TRACK_INDEX", index);
					intent.putExtra("xq55.brisanix.extra.PLAYER_TYPE", 1);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go through the service only when it plays this list; otherwise the
				// playlist's own current index moves and the rows are redrawn to show the new
				// current track.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);				
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap moves one step along the cycle below; setRepeatMode saves the new mode
				// and shows the given help text.
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					// Off > Repeat One > Repeat All > Off

					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, "Repeat is off.");
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();

		// -1 marks an item not tied to a row, which goes straight to the superclass.
		if (itemId != -1) {
			itemId += listOffset;
			int groupId = item.getGroupId();

			switch (groupId) {
				case 1:
					if (ringtoneMenuEnabled) {
						setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case 2:
					if (notificationMenuEnabled) {
						setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case 3:
					if (alarmMenuEnabled) {
						setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					}
					break;

				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							
							if (audioItem != null) {
								String shareText = buildNowPlayingText(audioItem);				
								
								if (shareText.length() == 0) {
									String title = ActivityNavigation.getActivityTitle(this, themeId);
									shareText = getString(R.string.listening_to) + " " + title;
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this,  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				// Stores the item and opens progress dialog 3, whose onPrepareDialog starts the
				// track info fetch for pendingTrackItem.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						
						if (audioItem != null) {
							SourceType streamInfo = audioItem.getSourceType();
							boolean isLive = streamInfo.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Downloads a downloadable, non-live item through the bound cache service when
				// connected, otherwise with a DOWNLOAD intent whose AUTOPLAY extra is true.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						
						if (audioItem != null && audioItem.isDownloadable()) {
							SourceType streamInfo = audioItem.getSourceType();
							boolean isLive = streamInfo.isLiveStream();
							
							if (!isLive) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.getUri(), false, true);							
								} else {
									Intent intent = new Intent("xq55.brisanix.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
									intent.putExtra("xq55.brisanix.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("xq55.brisanix.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
					
				// Same as group 11, except the intent path sets AUTOPLAY to false.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null && audioItem.isDownloadable()) {
							SourceType streamInfo = audioItem.getSourceType();
							boolean isLive = streamInfo.isLiveStream();
							
							if (!isLive) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.getUri(), false, false);							
								} else {
									Intent intent = new Intent("xq55.brisanix.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
									intent.putExtra("xq55.brisanix.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("xq55.brisanix.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
					
				// Cancelling needs the bound cache service; with none bound, nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;

				// Deletes the cached file directly, or through a DELETE intent when the cache
				// service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.getUri());							
							} else {
								Intent intent = new Intent("xq55.brisanix.AudioCache.action.DELETE", null, this, AudioCacheService.class);
								intent.putExtra("xq55.brisanix.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;

				// Groups 14 and 15 both play the chosen row through playTrack.
				case 14:
					playTrack(itemId);
					break;

				case 15:
					playTrack(itemId);
					break;

				// Pause (16) and stop (17) act only when the service plays this playlist and the
				// chosen row is its current track, so other rows cannot interrupt playback.
				case 16:
					if (audioService != null && playlist != null) {
			            if (playlist.matches(audioService.getPlaylist())) {
			            	if (playlist.isCurrentIndex(itemId)) {
								audioService.refresh();
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}				
					break;

				case 17:
					if (audioService != null && playlist != null) {
			            if (playlist.matches(audioService.getPlaylist())) {
			            	if (playlist.isCurrentIndex(itemId)) {
								audioService.refresh();
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}				
					break;

				// When the chosen row is the playing track, the service is reset. Whenever a cache
				// service is bound, the item's stored progress is also set to 0. The rows are then
				// redrawn so the change shows.
				case 18:
					if (audioService != null && playlist != null) {
						boolean doRefresh = false;
						
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							audioService.reset();
							if (audioCacheService != null){
								audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
							}
							doRefresh = true;
						} else if(audioCacheService != null){
     							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
     							doRefresh = true;
     					}
					
						if (doRefresh) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
		
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}				
					break;
					
				default:
					return super.onContextItemSelected(item);
			}

			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Keeps a theme index that was already set and resolves it only on first creation.
		if (themeId == -1) {
			themeId = ActivityNavigation.getActivityIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActivityNavigation.configureActionBar(actionBar, false);
			ActivityNavigation.setupNavigationSpinner(actionBar, themeId);
		}

		ListView listView = getListView();
		// Registering the list makes a long press call onCreateContextMenu for the pressed row.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			backgroundImage.setImageResource(R.drawable.audio32187_background_image);
		}

		View view = findViewById(R.id.background_frosting);

		if (view != null) {
			view.setBackgroundColor(0x7F333333);
		}

		// Track info state is restored before the playlist request, because it decides the maxAge
		// passed to loadPlaylist.
		boolean restoreTrackInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoreTrackInfo = showingTrackInfo || pendingTrackItem != null;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setStatusText(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist, and only the spinner is restored.
		if (!Audio32187_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable track sets go through the manager; others are built synchronously from
			// the resource arrays and bound at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio32187_track_types, R.array.Audio32187_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0L;
				
				if (!(showingTrackInfo || restoreTrackInfo)) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				
				loadPlaylist(maxAge);
			} else {
				playlist = new PlaylistBuilder(this).setId("Audio32187/playlist_288541_99921_32187")
													.addTracks(this, R.array.Audio32187_track_files,
															R.array.Audio32187_track_titles,
															R.array.Audio32187_track_descriptions,
															R.array.Audio32187_track_types)
													.setOrigin(PlaylistOrigin.MANUAL)
													.setShuffleMode(getShuffleMode())
													.setRepeatMode(getRepeatMode())
													.setActivityClassName(getClass().getName()).build();
				bindListAdapter(listView);
			}
		} else {
			// After a rotation the saved flags are kept; on a fresh start they are recomputed from
			// the resource arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio32187_track_types, R.array.Audio32187_track_files);
				needRefreshAction = playlistExpandable;
			} 
			
			if (Audio32187_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		AdController.showBanner(this, contentLayout);
		AnalyticsHelper.init(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Reads the pressed row from the adapter menu info.
		int index = info.position + listOffset;

		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneMenuEnabled) {
					// Only items for groups 1 to 4 are added, each keyed by the raw row position,
					// and only for rows with a valid playlist index.
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationMenuEnabled) {
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled) {
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled) {
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Dialog 0 is the about box, 2 the track info view and 3 an indeterminate progress dialog
		// with a CancelTaskListener attached for cancel.
		switch(id) {
			case 0:
				dialog = AboutDialogHelper.createAboutDialog(this);
				break;

			case 2:
				// Kept in trackInfoView so onPrepareDialog can fill its fields and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(R.string.ok, new DialogClickListener(this));
				builder.setOnCancelListener(new DismissListener(this));
				dialog = builder.create();
				break;

			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new CancelTaskListener(this));
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		boolean result = false;

		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// The share provider gets an intent built now, so its text reflects playback at the time
		// the menu is created.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();            
				actionProvider.setShareHistoryFileName("share_history.xml");
				actionProvider.setShareIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// refreshItem is kept only when a refresh action is needed; a spinner requested earlier is
		// started now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(menu);

		return result;
	}

	@Override
	protected void onDestroy() {
		AdController.onActivityPaused(this);
		super.onDestroy();

		// Playback is stopped only when the activity is not being kept across a configuration
		// change.
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying()) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}

		// Cancels any running track info fetch so its listener does not act on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		if (backgroundImage != null) {
			// Clears both the image and the background drawable of the background view before
			// dropping the reference.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView parent, View view, int position, long id) {
		// Maps the tapped row through listOffset and plays it; negative indices are ignored.
		int adjustedPosition = listOffset + position;

		if (adjustedPosition >= 0) {
			playTrack(adjustedPosition);
		}

		super.onListItemClick(parent, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		
		switch(itemId)
		{			
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				result = true;
				break;
	
			case R.id.refresh:
				// The list position is saved first so bindListAdapter can restore it when the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				result = true;
				break;

			case R.id.share:
				startActivity(buildShareIntent());
				result = true;
				break;
				
			case R.id.shuffle_mode_on:
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
				
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService service = audioService;
				}
				
				Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}

		// Items this switch leaves unhandled, including repeat items when no playlist exists, go
		// to ActivityNavigation and then to the superclass.
		if (!result) {
			result = ActivityNavigation.handleMenuItem(this, item);
			
			if (!result) {
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	@Override
	protected void onPause() {
		AdController.preloadInterstitial();
		AdController.onActivityCreated(this);
		super.onPause();
		// Saves the list position whenever the screen leaves the foreground, for bindListAdapter
		// to restore later.
		saveListPosition();

		// Cleared on each pause, so only a retain request made after this pause keeps playback
		// running in onDestroy.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case 2:
				// Each optional field shows its heading, separator line and text only when
				// non-empty; otherwise all three are hidden so no empty section remains.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

						if (textView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								textView.setText(trackInfoTitle);
							} else {
								textView.setText(getString(R.string.no_title));
							}
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								
								if (scrollView != null) {
									// The scroll restore is posted to the scroll view, so it runs
									// after the current layout pass instead of during preparation.
									scrollView.post(new ScrollRunnable(this, scrollView));
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case 3:
				// execute task
				AudioItem item = pendingTrackItem;
				
				if (item != null) {
					SourceType streamInfo = item.getSourceType();
					boolean isLive = streamInfo.isLiveStream();
					
					// Chooses the fetch by item kind: a remote task for live streams, a metadata
					// task on the asset's file descriptor for assets, and a stream task on the URI
					// otherwise.
					if (isLive) {
						pendingTrackItem = item;
						StreamInfoListener streamInfoListener = new StreamInfoListener(this, item);
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(streamInfoListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.getUri());
					} else {
						pendingTrackItem = item;
						TrackInfoListener infoListener = new TrackInfoListener(this, item);
						boolean isAsset = item.isAsset();
						
						if (isAsset) {
							MetadataTask metaTask = new MetadataTask(infoListener);
							trackInfoTask = metaTask;
							
							try {
								String assetPath = item.getUri();
								// Asset paths are relative to the playlist folder, or to the fixed
								// playlist id when there is no playlist; for example, folder F and
								// item a.mp3 give F/a.mp3.
								String folder = playlist != null ? playlist.getFolder() : "Audio32187/playlist_288541_99921_32187";
								
								if (folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								
								metaTask.execute(getAssets().openFd(assetPath));
							} catch(IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								
								if (handler != null) {
									handler.post(new TrackInfoRunnable(this, item));
								}
							}
						} else {
							StreamTrackInfoTask streamTask = new StreamTrackInfoTask(infoListener);
							trackInfoTask = streamTask;
							streamTask.execute(item.getUri());
						}
					}
				} else {
					// Without a pending item, a toast runnable is posted instead of starting any
					// task.
					if (handler != null) {
						handler.post(new ToastRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Starts from the OFF entry, so any mode other than ONE_TRACK or ALL_TRACKS checks
		// repeat_mode_off.
		int itemId = R.id.repeat_mode_off;
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();

			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				
				switch(repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem item = submenu.findItem(itemId);
				
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdController.isAdsEnabled();
			PlaylistStatus status = Audio32187_PlaylistManager.readStatus(this);

			// After a completed expansion, the playlist is expanded again; after a save, it is
			// reloaded with a one-day maxAge.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}				
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept for onResume, which applies it once to the list and then drops it.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		AdController.onActivityResumed(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks the instance as kept across a configuration change, so onDestroy and
		// onUserLeaveHint leave playback running.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll offset is written only while the dialog shows data; otherwise onCreate
		// reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Published so updateCacheStatus can reach this activity; onStop clears it.
		started = this;
		AdController.showInterstitial(this);
		ActionBar actionBar = getSupportActionBar();
		ActivityNavigation.selectNavigationItem(actionBar, themeId);
		playerType = PodcastPreferences.getPlayerMode(this);

		// The playback service is bound at most once; playTrack may already have started a bind
		// and set bindPending.
		if (!bound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("xq55.brisanix.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("xq55.brisanix.extra.PLAYER_TYPE", 1);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start, and onStop unbinds it unconditionally.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when none is held; onStop unregisters and nulls all
		// three, so start and stop calls stay balanced.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("xq55.brisanix.broadcast.STATE_CHANGED");
			intentFilter.addAction("xq55.brisanix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("xq55.brisanix.broadcast.POSITION_CHANGED");
			intentFilter.addAction("xq55.brisanix.broadcast.TRACK_CHANGED");
			intentFilter.addAction("xq55.brisanix.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio32187$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				super.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("xq55.brisanix.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("xq55.brisanix.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio32187$SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null) {
				super.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("xq55.brisanix.Audio32187.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("xq55.brisanix.Audio32187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("xq55.brisanix.Audio32187.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("xq55.brisanix.Audio32187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("xq55.brisanix.Audio32187.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio32187$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				super.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		started = null;

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio32187_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (bound) {
			unbindService(serviceConnection);
			bound = false;
			bindPending = false;
		}

		unbindService(cacheServiceConnection);

		if (audioServiceReceiver != null) {
			super.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			super.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			super.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// setStatusText looks titleView up again when needed; progressBar stays null, so position
		// broadcasts are ignored until it is set again.
		titleView = null;
		progressBar = null;
		hideRefreshing();
		AdController.onAppBackground();
	}

	@Override
	protected void onUserLeaveHint() {
		// Stops playback when the user moves away from the screen, for example with the Home key,
		// unless the instance is being retained.
		if (audioService != null && !retainingInstance) {
			if (audioService.isPlaying()) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
	}
}
