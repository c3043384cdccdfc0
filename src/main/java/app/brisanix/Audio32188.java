/*
 * Runs the soundboard screen. It builds or loads a playlist of bundled tracks, shows it in a list,
 * and drives a bound audio service by sending it start intents for play, pause, stop, skip and
 * repeat. Loading, expanding and saving the playlist are handed to a manager service, whose
 * broadcasts come back through the playlist receiver. Player and cache broadcasts arrive through
 * receivers registered in onStart and removed in onStop. The static started field lets those
 * receivers reach the visible instance for cache refreshes. Track details are fetched by
 * background tasks behind a progress dialog (id 3) and shown in an info dialog (id 2); list
 * position, dialog contents and refresh state survive recreation through the instance bundle and
 * preferences.
 */
package app.brisanix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

/** Responsible for controlling the player and displaying tracks. */
public class Audio32188 extends SherlockListActivity implements View.OnClickListener {
	
	// Frequently used strings.
    private static final String PREFS_NAME = "xq55.brisanix.SoundBoardActivity";
    /**
     * The repeat mode is stored under this key in the named PREFS_NAME file, which getRepeatMode
     * and setRepeatMode share. List position is kept separately in the activity's own
     * getPreferences file.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * The same file name goes to the manager for load, save and expand, so all three act on one
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio32188_playlist.json";
    /**
     * Serves both as the playlist id and as the asset folder fallback when onPrepareDialog reads
     * track metadata without a playlist.
     */
    private static final String CACHE_FOLDER_PATH = "Audio32188/playlist_288541_99921_32188";
    /**
     * The list index and top offset are written by saveListPosition and read back by
     * setupListView.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String LIST_TOP_KEY = "listTop";
    /**
     * This bundle key holds the ListView's own parceled scroll state, written in
     * onSaveInstanceState and applied once in onResume.
     */
    private static final String LIST_STATE_KEY = "listState";
    /**
     * These bundle keys mirror the track info fields below. onSaveInstanceState writes them and
     * onCreate reads them back.
     */
    private static final String PENDING_AUDIO_ITEM_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_VISIBLE_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    // Saved state.
    private String statusText;
    /**
     * Overwritten from preferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * The item whose details are being fetched. It is set before showDialog(3), read when that
     * dialog is prepared, and cleared by updateTrackInfoState or onDestroy. A non-null value
     * restored in onCreate makes the playlist load with maximum age 0.
     */
    AudioItem pendingItem;
    /**
     * onPrepareDialog fills the info dialog only while this is true. It is also saved so a
     * recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The scroll offset of the info dialog's scroll view. It is captured on save and reset to 0 by
     * resetTrackInfoDialog.
     */
    int trackInfoScrollY;
    /**
     * Whether the track resources can be expanded into a playlist. It decides between load/expand
     * and building the playlist directly in onCreate, whether onStop saves the playlist, and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set when progress is requested before the refresh menu item exists. onCreateOptionsMenu then
     * replays the request.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * onRetainNonConfigurationInstance sets this during a configuration change, so onDestroy and
     * onUserLeaveHint leave playback running while the activity is only being recreated. onPause
     * clears it first, so a flag from an earlier change does not carry over.
     */
    private boolean retainingInstance;
    /**
     * Held from onRestoreInstanceState until onResume applies it once and drops it.
     */
    private Parcelable listState;
    
    // The playlist and media cache.
    Playlist playlist;
    /**
     * Cleared together with the cache service reference in clearCacheState.
     */
    CacheStore cacheStore;

    // For keeping track of what variation of the activity we display.
    int themeIndex = -1;
    
    // For retrieving track metadata.
    AudioCacheService audioCacheService;
    /**
     * Reset to false in onStop right after unbinding.
     */
    boolean cacheServiceBound;
    /**
     * The running metadata task for the info dialog. onDestroy cancels it.
     */
    CancelableTask trackInfoTask;
    /**
     * Each updateCacheStatus call stores its new task here so that onStop can cancel it.
     */
    private CacheRefreshTask2 cacheRefreshTask;
    
    /**
     * One toast is reused for repeat toggles, so repeated clicks replace its text instead of
     * queueing separate toasts.
     */
    private Toast toast = null;

	// Receivers
    private Audio32188$AudioServiceReceiver audioServiceReceiver;
    private Audio32188$SetRingtoneReceiver setRingtoneReceiver;
    private Audio32188$PlaylistManagerReceiver playlistManagerReceiver;

	// Application settings.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareProviderEnabled = true;

    // Display fields.
    private ImageView backgroundImage;
    /**
     * Looked up lazily by setCurrentTimeText and kept afterwards.
     */
    TextView currentTimeView;
    /**
     * Receivers check this for null before use, and onStop sets it to null.
     */
    SeekBar seekBar;
    private TextView trackTitleView;
    
    // Blink state of the current-time view.
    boolean timeHidden = false;

    // Threading.
    private final Handler mainThreadHandler = new Handler();
    /**
     * The same connection objects are passed to bindService and later to unbindService in onStop,
     * which needs the identical object.
     */
    private ServiceConnection audioServiceConnection = new PlaybackConnection2(this);
    private ServiceConnection audioCacheServiceConnection = new CacheServiceConnection22(this);
    /**
     * Set to null in onDestroy. Almost every use checks for null first. The skip branches rely
     * instead on isPlaylistPlaying, which is only true when this is non-null.
     */
    AudioService audioService;
	boolean serviceBound = false;
    /**
     * Stops onStart and playTrack from binding a second time while a bind is already in progress.
     * onStop clears it together with serviceBound.
     */
    private boolean bindingStarted = false;
    // The started activity, whose cache updateCacheStatus() aligns.
    static Audio32188 started;
	/**
	 * Null until the options menu is created, and stays null when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;

	// Context menu.
	private View trackInfoView;
	private CallbackWrapper blinkCallback = new CallbackWrapper(new BlinkRunnable2(this));
	/**
	 * Added to list positions to turn them into playlist indexes. Nothing in this class assigns
	 * it, so it stays 0.
	 */
	private int listOffset;

	Runnable progressRunnable = new ProgressUpdater22(this);
	
	/** Composes text that gives info about the given media item. */
	private String buildNowPlayingText(final AudioItem item) {
		// The result stays empty when the item is null or has neither a title nor a URI, and
		// callers then fall back to the activity title.
		String text = "";
		if (item != null) {
			final String listeningTo = getString(R.string.listening_to);
			final String trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				text = listeningTo + " " + trackTitle;
				final String artist = item.getArtist();
				final String album = item.getAlbum();
				final String year = item.getYear();
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// The parenthesised part lists only the parts that are present, separated by
				// commas. For example, title T, artist A, no album and year 1999 give
				// "<listening_to> T (A, 1999)", while only album B gives "<listening_to> T (B)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}				
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}					
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// A remote item gets its URI appended after the title and details, so shared text
				// names the source.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			}
			else {
				// Without a title the URI stands in, so an untitled remote item still gives
				// "<listening_to> <uri>".
				final String trackUri = item.getUri();
				if (trackUri != null && trackUri.length() > 0) {
					text = listeningTo + " " + item.getUri();
				}
			}
		}
		return text;
	}

	/** Sets the current item as ringtone, notification sound or alarm sound. */
	private void setAsSound(final int position, final int type) {
		// Setting a sound needs mounted external storage. Otherwise a toast names the sound type
		// via getSoundTypeName, which throws for any type other than the three RingtoneManager
		// ones.
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				// A position out of range leaves item null and ends at the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live stream items are refused with a toast that names the sound type.
					if (item.getSourceType().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						// A device is assumed to have a phone unless the TelephonyManager reports
						// PHONE_TYPE_NONE. Only ringtones are blocked then, and notification and
						// alarm sounds still go through.
						boolean hasPhone = true;
						final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						if (tm != null) {
							hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						}
						if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// Delegate the work to a service.
							final Intent intent = new Intent(this, SetRingtoneService.class);
							// The service receives the item, the playlist folder and the sound
							// type. Its outcome comes back as a broadcast to SetRingtoneReceiver.
							intent.putExtra("xq55.brisanix.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("xq55.brisanix.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("xq55.brisanix.SetRingtoneService.RINGTONE_TYPE", type);
							// Start the service.
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/** Loads the playlist. */
	private void loadPlaylist(final long maximumAge) {
		// Delegate the work to a service.
		final Intent intent = new Intent("xq55.brisanix.Audio32188.PlaylistManager.action.LOAD", null, this,
				Audio32188_PlaylistManager.class);
		// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maximumAge is 0 when a
		// pending info request was restored, and a day from a normal onCreate and from onRestart.
		intent.putExtra("xq55.brisanix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("xq55.brisanix.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
		startService(intent);
	}

	/** Attaches the playlist to the list and restores the saved list position. */
	void setupListView(final ListView listView) {
		// A null list view is ignored. The adapter is created once and afterwards only pointed at
		// the current playlist, so reloads keep the same adapter.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio32188));
			}
			else {
				final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// This restores what saveListPosition stored, using getListView() rather than the
			// parameter. With nothing saved, it scrolls to row 0 at offset 0.
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final int selectedIndex = settings.getInt(LIST_INDEX_KEY, 0);
				final int selectedTop = settings.getInt(LIST_TOP_KEY, 0);
				getListView().setSelectionFromTop(selectedIndex, selectedTop);
			}
		}
	}
	
	/** Updates the now playing info displayed near the bottom of the activity. */
	void setTrackTitle(final String title) {
		// statusText is saved in the bundle so onCreate can restore the title after recreation.
		statusText = title;
		// The lookup is cached. playTrack and onStop reset the cache, so the next call finds the
		// view again.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/** Updates the current playback time display. */
	void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/** Gets whether the given item has been cached to a local file. */
	boolean isFileCached(final String uri) {
		// Returns false when the cache service is unbound or the URI is null or empty. Otherwise
		// it checks for a file at the path the service maps the URI to.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getItemPath(uri)).exists();
	}

	/** Currently has no effect. */
	static boolean updatePlaybackControls() {
		return false;
	}

	/** Currently has no effect. */
	static boolean updateNowPlayingText() {
		return false;
	}

	/** Starts aligning the cache with the playlist and the player; false when no activity is started. */
	static boolean updateCacheStatus() {
		// Each call starts a fresh CacheRefreshTask2 bound to the started activity and keeps it in
		// cacheRefreshTask for cancellation in onStop.
		final Audio32188 activity = started;
		if (activity == null) {
			return false;
		}
		activity.cacheRefreshTask = new CacheRefreshTask2();
		activity.cacheRefreshTask.audio = activity;
		activity.cacheRefreshTask.execute();
		return true;
	}

	/** Forgets the track info dialog and its scroll position. */
	void resetTrackInfoDialog() {
		// removeDialog throws away the cached dialog 2, so the next showDialog(2) inflates a new
		// view through onCreateDialog, which then starts scrolled to the top.
		removeDialog(2);
		trackInfoScrollY = 0;
	}

	/** Has the track info dialog built anew from the track info fields. */
	void prepareTrackInfoView() {
		removeDialog(2);
	}

	/** Forgets the finished track info task and its item. */
	void updateTrackInfoState() {
		// Called when a fetch finishes, so a later save does not store a finished request as
		// pending.
		trackInfoTask = null;
		pendingItem = null;
	}

	/** Forgets the cache service once it is gone. */
	void clearCacheState() {
		// Without these references, isFileCached returns false and the context actions fall back
		// to starting the cache service with intents.
		audioCacheService = null;
		cacheStore = null;
	}

	/** Currently has no effect. */
	static boolean updatePlaylistViews() {
		return false;
	}

	/** Starts playing selected track. */
	private void playTrack(final int position) {
		// The index is set on the local playlist even without a service, so a later play click
		// starts from this track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The adapter item is only checked for null. The service gets the position through
		// TRACK_INDEX, not the item.
		final AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("xq55.brisanix.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes setTrackTitle look it up again.
			trackTitleView = null;
			// When the service is not yet bound, the same play intent is reused for binding, and
			// bindingStarted keeps onStart from binding again.
			if (!serviceBound) {
				bindingStarted = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/** Hands a newly loaded playlist to the audio service, keeping the current track where possible. */
	void attachPlaylist(final Playlist newPlaylist) {
		// Nothing happens until the service is bound and a new playlist exists.
		if (audioService != null && newPlaylist != null) {
			final Playlist attachedPlaylist = audioService.getPlaylist();
			if (attachedPlaylist != null) {
				Playlist.prepare();
				// When the service already holds the activity's current playlist, the index search
				// is skipped and only the playback position is carried over.
				if (!attachedPlaylist.isEqualTo(playlist)) {
					// If the service plays an unrelated playlist, it is left untouched: the method
					// returns before calling setPlaylist.
					if (!attachedPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the item is searched in the new playlist, first as an item
					// and then by URI. For example, a track played at index 4 that sits at 2 in
					// the new list yields 2. If the current item is null or the item lookup
					// misses, the index falls to -1 or to whatever the URI lookup returns, and
					// isValidIndex decides whether it is applied.
					int index = attachedPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(attachedPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The position is copied whenever the service had a playlist, so playback resumes
				// at the same point in the replacement.
				newPlaylist.setPlaybackPosition(audioService.getPlaybackPosition());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/** Gets the display name of the given sound type. */
	private String getSoundTypeName(final int type) {
		// Only the three RingtoneManager types are accepted, and any other value throws
		// IllegalArgumentException.
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/** Expands the playlist from the track resource arrays. */
	final void expandPlaylist() {
		// Delegate the work to a service.
		final Intent intent = new Intent("xq55.brisanix.Audio32188.PlaylistManager.action.EXPAND", null, this,
				Audio32188_PlaylistManager.class);

		// Build a definitive playlist.
		final PlaylistBuilder builder = new PlaylistBuilder(this);
		// The builder sets only the id, origin, modes and activity name and adds no tracks. The
		// manager gets the four resource arrays below and replies with PLAYLIST_EXPANDED or an
		// ERROR broadcast.
		final Playlist playlist = builder.setId(CACHE_FOLDER_PATH)
			.setOrigin(PlaylistOrigin.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClassName(getClass().getName())
			.build();
			
		if (playlist != null) {
			// Set the definitive playlist.
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.PLAYLIST", playlist);

			// Set the resource IDs.
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio32188_track_files);
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio32188_track_titles);
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio32188_track_descriptions);
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio32188_track_types);

			// Set file name where playlist should be saved.
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			// This asks the manager to store the result under the same file name. That is why the
			// receiver's expanded branch does not save.
			intent.putExtra("xq55.brisanix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			// Show the refresh progress while expanding.
			showRefreshProgress();
		}
		else {
			// When the build returns null, the list is still set up with whatever playlist the
			// activity already holds.
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			setupListView(getListView());
		}
	}
	
	/** Gets the persisted repeat mode, or the default value. */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null; 
		// Reads the stored name and defaults to OFF. valueOf never returns null; it throws on an
		// unknown stored name. So the fallbacks below are reached only when the preferences object
		// is null.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			mode = RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode; 
	}
	
	/** Gets the shuffle mode, or the default value. */
	final ShuffleMode getShuffleMode() {
		// The mode starts as SEQUENTIAL, so this always returns SEQUENTIAL whatever the playlist
		// or service holds.
		ShuffleMode mode = ShuffleMode.SEQUENTIAL; 
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode; 
	}

	/** Saves the position of the list. */
	private void saveListPosition() {
		// Records the first visible row and its pixel offset. Row 12 scrolled 30 pixels past the
		// top gives index 12 and top -30, which setSelectionFromTop restores exactly. An empty
		// list stores top 0.
		final int index = getListView().getFirstVisiblePosition();
		final View firstChild = getListView().getChildAt(0);
		final int top = firstChild == null ? 0 : firstChild.getTop();
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX_KEY, index);
				editor.putInt(LIST_TOP_KEY, top);
				// commit writes synchronously, so the position is stored before onPause or the
				// refresh action continues.
				editor.commit();
			}
		}
	}
	
	/** Sets the repeat mode. */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastText) {

		// If we have an audio service reference...
		if (audioService != null) {

			// Forward the value to the service.
			audioService.setRepeatMode(repeatMode);
			
		}

		// If the playlist is not null...
		if (playlist != null) {

			// Forward the value to the playlist.
			playlist.setRepeatMode(repeatMode);
			
		}

		// Persist the value.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Stored in the shared PREFS_NAME file, so the next getRepeatMode, including the next
		// toggle in onClick, sees the new value.
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
				
			}
		}
		// Menu selections pass null, so they change the mode silently. Only the repeat indicator
		// clicks show text.
		if (toastText != null && toastText.length() > 0) {
        	if (toast == null) {
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if (toast != null) {
        		toast.setText(toastText);
        		toast.show();
        	}
		}
	}
	
	/** Gets whether the playlist is being played. */
	final boolean isPlaylistPlaying() {
		// Returns true when the service's attached playlist matches this activity's playlist,
		// whether or not audio is playing. Returns false when either side is missing.
		boolean playing = false;
		if (audioService != null && playlist != null) {
			final Playlist attachedPlaylist = audioService.getPlaylist();
			playing = playlist.matches(attachedPlaylist);
		}
		return playing;
	}
	
	/** Builds a share intent. */
	private Intent createShareIntent() {
		String nowPlayingText = "";
		// While the service plays, its now playing text is used unless it equals the no_track
		// string. A remote current item adds its URI.
		if (audioService != null && audioService.isPlaying()) {
			final String trackText = audioService.getNowPlayingText();
			if (trackText != null && trackText.length() > 0) {
				if (!trackText.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to) + " " + trackText;
				}
			}
			final AudioItem playingItem = audioService.getCurrentItem();
			if (playingItem != null && playingItem.isRemote()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += playingItem.getUri();
			}
		}
		else if (playlist != null) {
			// When nothing plays, the playlist's current item is described. An index of -1 leaves
			// the text empty.
			final int trackIndex = playlist.getCurrentIndex();
			if (trackIndex != -1) {
				final AudioItem trackItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(trackItem);
			}
		}
		// If we don't have a short description of what's playing...
		if (nowPlayingText.length() == 0) {

			// Use the activity title.
			final String sourceTitle = ActivityNavigation.getActivityTitle(this, themeIndex);
			// Fallback when nothing could be described: listening_to followed by the title of the
			// activity at themeIndex.
			nowPlayingText = getString(R.string.listening_to) + " " + sourceTitle;

		}
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
	}

	/** Ensures the user knows that the menu will do something. */
	private void showRefreshProgress() {
		// Before the options menu exists, the request is remembered and onCreateOptionsMenu
		// replays it.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressOnReady = false;
		}
		else {
			startProgressOnReady = true;
		}
	}

	/** Removes the progress bar. */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Clearing the flag also cancels a replay that was still waiting for the menu.
		startProgressOnReady = false;
	}

	/** Saves the playlist to a file. */
	final void savePlaylist() {

		// Delegate the work to a service.
		final Intent intent = new Intent("xq55.brisanix.Audio32188.PlaylistManager.action.SAVE", null, this,
				Audio32188_PlaylistManager.class);
		// Sent without waiting. The manager's PLAYLIST_SAVED reply reaches the receiver, which
		// does nothing with it.
		intent.putExtra("xq55.brisanix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("xq55.brisanix.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
		
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/** Overrides inherited onBackPressed to add ads. */
	@Override
	public void onBackPressed() {
		AdController.onBackPressed(this);
		super.onBackPressed();
	}
	
	/** Catches calls to views of interest. */
	@Override
	public void onClick(final View v) {
		if (v == null) {
		}
		else {
			final int id = v.getId();
			// Play reattaches the activity's playlist to the service and starts at that playlist's
			// current index, or at 0 without a playlist. PLAYER_TYPE is the same 1 that onStart
			// binds with.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("xq55.brisanix.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("xq55.brisanix.extra.PLAYER_TYPE", 1);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service holds this playlist, skipping is delegated to it. Otherwise
				// only the local playlist's index moves and the list is redrawn, without starting
				// playback.
				if (isPlaylistPlaying()) {
					// Skip to previous track.
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						// Skip to previous track.
						playlist.previous();
						final BaseAdapter adapter = (BaseAdapter)getListAdapter(); 
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						// Display error message.
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					// Skip to next track.
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						// Skip to next track.
						playlist.advance(AdvanceMode.MANUAL);
						final BaseAdapter adapter = (BaseAdapter)getListAdapter(); 
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						// Display error message.
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// The shuffle mode is fixed, so the toggle changes nothing.
				getShuffleMode();
			}
			else if (id == R.id.indicator_repeat_box) {
				// Each click steps the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
				// OFF. Each step is sent to the service and the playlist, persisted, and announced
				// in the reused toast.
				final RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, "Repeat is off.");
						break;
					default:
						break;
				}
			}
		}
	}

	/** Invoked when context menu item is selected. */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean result = false;
		final int index = item.getItemId();
		// Item id -1 goes to the superclass. Any other id is the list position stored by
		// onCreateContextMenu; listOffset turns it into a playlist index, and the group id chooses
		// the action.
		if (index == -1) {
			result = super.onContextItemSelected(item);
		}
		else {
			final int adjustedPosition = listOffset + index;
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneMenuEnabled) {
						setAsSound(adjustedPosition, RingtoneManager.TYPE_RINGTONE);
					}
					// result is true even when the flag is off, so a disabled item is consumed
					// without doing anything.
					result = true;
				} break;
				case 2: {
					if (notificationMenuEnabled) {
						setAsSound(adjustedPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
					result = true;
				} break;
				case 3: {
					if (alarmMenuEnabled) {
						setAsSound(adjustedPosition, RingtoneManager.TYPE_ALARM);
					}
					result = true;
				} break;
				case 4: {
					// Shares a description of the chosen row rather than of what is playing, and
					// falls back to the activity title when that description is empty.
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(adjustedPosition);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									final String sourceTitle = ActivityNavigation.getActivityTitle(this,
											themeIndex);
									nowPlayingText = getString(R.string.listening_to) + " " + sourceTitle;
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					result = true;
				} break;
				// Stores the item and opens the progress dialog. Preparing dialog 3 then starts
				// the matching fetch task.
				case 6: {
					result = true;
					// Get the audio item.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(adjustedPosition);
						if (audioItem != null) {
							audioItem.getSourceType().isLiveStream();
							// Show track info.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
				} break;
				// Groups 11 and 12 differ only in the auto play flag. With the cache service
				// bound, the download starts directly; otherwise a DOWNLOAD intent carries the URI
				// and flag to start the service.
				case 11: {
					result = true;
					// Get the audio item.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(adjustedPosition);
						// Only downloadable items that are not live streams are queued, and all
						// others are consumed silently.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSourceType().isLiveStream()) {
							
							// Download the current item.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, true);
							}
							else {
								final Intent intent = new Intent("xq55.brisanix.AudioCache.action.DOWNLOAD", null,
										this, AudioCacheService.class);
								intent.putExtra("xq55.brisanix.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("xq55.brisanix.extra.AUTOPLAY", true);
								startService(intent);
							}
							
						}
					}
				} break;
				case 12: {
					result = true;
					// Get the audio item.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(adjustedPosition);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSourceType().isLiveStream()) {
							
							// Download the current item.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, false);
							}
							else {
								final Intent intent = new Intent("xq55.brisanix.AudioCache.action.DOWNLOAD", null,
										this, AudioCacheService.class);
								intent.putExtra("xq55.brisanix.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("xq55.brisanix.extra.AUTOPLAY", false);
								startService(intent);
							}
							
						}
					}
				} break;
				// Cancelling needs the bound cache service, and without it the item is consumed
				// with no effect.
				case 13: {
					result = true;
					// Get the audio item.
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(adjustedPosition);
						if (audioItem != null) {
							
							// Cancel download of the item.
							audioCacheService.cancelDownload(audioItem.getUri());
							
						}
					}
				} break;
				// Groups 14 and 15 both play the chosen row.
				case 14: {
					result = true;
					// Start playing the selected file.
					playTrack(adjustedPosition);
				} break;
				case 15: {
					result = true;
					// Start playing the selected file.
					playTrack(adjustedPosition);
				} break;
				// Pause, and stop below, act only when the service holds this playlist and the
				// chosen row is its current track.
				case 16: {
					result = true;
					// Pause the player if the item is the current track.
					if (audioService != null && playlist != null) {
						// Get the attached playlist.
						final Playlist attachedPlaylist = audioService.getPlaylist();		
						if (playlist.matches(attachedPlaylist)) {
							// Check whether the given track number is current
							if (playlist.isCurrentIndex(adjustedPosition)) {
								audioService.refresh();
								audioService.setAutoPlay(false);
								// Delegate the work to a service.
								final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				} break;
				case 17: {
					result = true;
					// Stop the player if the item is the current track.
					if (audioService != null && playlist != null) {
						// Get the attached playlist.
						final Playlist attachedPlaylist = audioService.getPlaylist();		
						if (playlist.matches(attachedPlaylist)) {
							// Check whether the given track number is current
							if (playlist.isCurrentIndex(adjustedPosition)) {
								audioService.refresh();
								audioService.setAutoPlay(false);
								// Delegate the work to a service.
								final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
				} break;
				case 18: {
					result = true;
					// Reset the playback position of the item.
					if (audioService != null && playlist != null) {
						// Get the attached playlist.
						final Playlist attachedPlaylist = audioService.getPlaylist();
						boolean notify = false;
						// Resetting the current track also resets the service's position. For any
						// other row only the stored progress is set to 0, and only when the cache
						// service is bound.
						if (playlist.matches(attachedPlaylist) && playlist.isCurrentIndex(adjustedPosition)) {
							audioService.refresh();
							audioService.setAutoPlay(false);
							// Reset the current position.
			        		audioService.reset();
		
							// Update the last played track.
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(adjustedPosition), 0);
							}
							notify = true;
						}
						else if (audioCacheService != null) {
							// Update the last played track.
							audioCacheService.setItemProgress(playlist.getItemUri(adjustedPosition), 0);
							notify = true;
						}
						// The list is redrawn only when one of the branches above changed
						// something.
						if (notify) {
							// Notify the view.
							final BaseAdapter adapter = (BaseAdapter)getListAdapter(); 
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} break;
				case 19: {
					result = true;
					// Get the audio item.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(adjustedPosition);
						if (audioItem != null) {
							
							// Delete the cached file.
							if (audioCacheService != null) {
								// Deletes directly through the bound cache service, or starts it
								// with a DELETE intent carrying the URI.
								audioCacheService.deleteCachedFile(audioItem.getUri());
							}
							else {
								final Intent intent = new Intent("xq55.brisanix.AudioCache.action.DELETE", null, this,
										AudioCacheService.class);
								intent.putExtra("xq55.brisanix.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
							
						}
					}
				} break;
				default: {
					result = super.onContextItemSelected(item);
				}
			}
		}
		return result;
	}
	
	/** Invoked to initialize the activity. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.audio_list);
		// themeIndex is resolved only once per instance.
		if (themeIndex == -1) {
			themeIndex = ActivityNavigation.getActivityIndex(this);
		}
    	
    	// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			
			// Configure the action bar.
			ActivityNavigation.configureActionBar(actionBar, false);

			// Add the navigation drop-down list.
			ActivityNavigation.setupNavigationSpinner(actionBar, themeIndex);

		}

		// Get and register the list.
		final ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			backgroundImage.setImageResource(R.drawable.audio32188_background_image);
		}
		final View background = findViewById(R.id.background_frosting);
		if (background != null) {
			background.setBackgroundColor(0x7f333333);
		}

		boolean savedState = false;
		// A restored pendingItem sets savedState, which forces a fresh load with maximum age 0
		// below.
		if (savedInstanceState != null) {
			// Restore state.
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_VISIBLE_KEY);
	    	pendingItem = savedInstanceState.getParcelable(PENDING_AUDIO_ITEM_KEY);
			if (pendingItem != null) {
				savedState = true;
			}
	    	trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
	    	trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
	    	trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
	    	trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
	    	trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
	    	trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
	    	trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		// When the manager is idle, the playlist source is chosen here. While a load or expansion
		// is already running, its result broadcast sets up the list instead.
		if (!Audio32188_PlaylistManager.isLoadingOrExpanding(this)) {
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio32188_track_types, R.array.Audio32188_track_files);
			// Expandable tracks get the refresh action, which re-expands them on demand.
			if (playlistExpandable) {
				needRefreshAction = true;
			}
			if (playlistExpandable) {
		    	// Load the saved playlist
				final long maxAge = showingTrackInfo || savedState ? 0L  : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
			else {
				// Load the definite playlist.
				playlist = new PlaylistBuilder(this).setId(CACHE_FOLDER_PATH)
						.addTracks(this, R.array.Audio32188_track_files, R.array.Audio32188_track_titles,
								R.array.Audio32188_track_descriptions, R.array.Audio32188_track_types)
						.setOrigin(PlaylistOrigin.MANUAL)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setActivityClassName(getClass().getName())
						.build();
				// A playlist built directly from resources is ready at once, so the list is set up
				// without waiting for a broadcast.
				setupListView(listView);
			}
		}
		else {
			// If this is a new activity...
			if (savedInstanceState == null) {
				// Enable the refresh action item.
		    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio32188_track_types, R.array.Audio32188_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running shows the progress indicator, or defers it until the menu
			// exists.
			if (Audio32188_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Set this activity as the volume source.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the banner ad.
		AdController.showBanner(this, (LinearLayout)findViewById(R.id.contentLayout));

		// Send the page view to analytics.
		AnalyticsHelper.init(this);
		
	}
	
	/** Invoked when context menu item group is made visible. */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// listOffset is added to find the playlist item, but the menu items keep the raw position,
		// to which onContextItemSelected adds listOffset again.
		final int index = info.position + listOffset;

		// Playlist tracks.
		if (playlist != null && playlist.isValidIndex(index)) {
			
			// Get the audio item.
			final AudioItem audioItem = playlist.getItem(index);
			
			// Set the context menu title.
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	
			// Add default sound menu items.
			if (ringtoneMenuEnabled) {
				// The group id chooses the action in onContextItemSelected, and the item id
				// carries the row.
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			// Add share menu item.
			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
			
		}
	}

	/** Creates the dialogs. */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			// Show about dialog.
			case 0: {
				dialog = AboutDialogHelper.createAboutDialog(this);
			} break;
			// The inflated view is kept in trackInfoView, so onPrepareDialog and
			// onSaveInstanceState can reach its fields and scroll view.
			case 2: {
		    	// Display the dialog.
				final LayoutInflater factory = LayoutInflater.from(this);
		    	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
		    	dialog = new AlertDialog.Builder(this)
		            .setTitle(R.string.track_info_dialog_title)
		            .setView(trackInfoView)
		            .setPositiveButton(R.string.ok, new DialogClickListener2(this))
		            .setOnCancelListener(new DismissListener2(this))
		            .create();
			} break;
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
		    	dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog is handled by CancelTaskListener2, which receives
				// this activity.
				progressDialog.setOnCancelListener(new CancelTaskListener2(this));
			} break;
			default: dialog = super.onCreateDialog(id); 
		}
		return dialog;
	}
	
	/** Creates the options menu. */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();

		// Add activity-specific items to the menu.
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		
		// Get the Share menu item.
		if (shareProviderEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
	
				// Get the ShareActionProvider.
				final ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();
				
				// Set the share history file.
				shareProvider.setShareHistoryFileName("share_history.xml");
				
				// Set the share intent.
				shareProvider.setShareIntent(createShareIntent());
	
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Add default/shared menu items to the menu.
		inflater.inflate(R.menu.default_options_menu, menu);

		// Enable the refresh action item.
		if (needRefreshAction) {
			// Keeps the item for showRefreshProgress and replays a progress request made before
			// the menu existed.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/** Invoked before activity is destroyed. */
	@Override
	protected void onDestroy() {

		// Notify the ad controller.
		AdController.onActivityPaused(this);

		super.onDestroy();
		// Playback is stopped only when the activity is not being retained for a configuration
		// change.
		if (audioService != null) {
			if (!retainingInstance) {

				// If the player is active...
				if (audioService.isPlaying()) {
	
					// Stop the player.
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					
				}
			}
		}
		// Cancels a running info task and drops the pending item along with it.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		
		// Free resources.
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}

	/** Invoked when a list item is clicked. */
	@Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// Clicking a row plays that track, and negative indexes are ignored.
		final int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
        super.onListItemClick(l, v, position, id);
    }
		
	/** Invoked when the user clicks an option menu item. */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
			} break;
			case R.id.refresh: {
				// The list position is stored first, so setupListView restores it when the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				result = true;
			} break;
			case R.id.share: {
	        	startActivity(createShareIntent());
				result = true;
			} break;
			// Shuffle items leave result false, so they fall through to navigation handling and
			// the superclass.
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off: {
				// The shuffle mode is fixed.
			} break;
			case R.id.repeat_mode_off: {
				// Without a playlist, the repeat items also leave result false and fall through.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
			} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
			} break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				result = true;
			} break;
		}
		if (!result) {
			// Unhandled items go to the navigation helper first, then to the superclass.
			result = ActivityNavigation.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/** Invoked when activity is not in the foreground. */
	@Override
	protected void onPause() {

		// Notify the ad controller.
		AdController.preloadInterstitial();
		AdController.onActivityCreated(this);

		super.onPause();
		// The position is saved on every pause so setupListView can restore it.
		saveListPosition();
		retainingInstance = false;
	}
	
	/** Updates a dialog for display. */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
    		// Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each
    		// optional field shows its heading, line and text when non-empty and hides all three
    		// otherwise, so missing details leave no empty rows.
    		if (showingTrackInfo && trackInfoView != null) {

				// Update Title.
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.no_title));
					}
				}
				View headingView;
				View lineView;

				// Update Artist.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Update Album.
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Update Year.
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Update Shoutcast.
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Update description.
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
				    	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				    	if (scrollView != null) {
				    		// The scroll is posted rather than run directly, so it runs after the
				    		// current message, once the new text has been laid out.
				    		scrollView.post(new ScrollRunnable2(this, scrollView));
				    	}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
    		}
		}
		else if (id == 3) {
			// If there is an item to get info for...
			final AudioItem item = pendingItem;
			// Live streams use RemoteTrackInfoTask, assets read metadata from the asset file
			// descriptor, and anything else uses StreamTrackInfoTask on the URI. Each task is kept
			// in trackInfoTask so onDestroy can cancel it.
			if (item != null) {
				// If this is a live stream...
				if (item.getSourceType().isLiveStream()) {

					pendingItem = item;

					// Set up the listener and retrieve the stream info.
					final StreamInfoListener2 listener = new StreamInfoListener2(this, item);
					final RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
					trackInfoTask = remoteTrackInfoTask;
					remoteTrackInfoTask.execute(item.getUri());

				}
				else {

					// Set up listener to display track info.
					pendingItem = item;
					final TrackInfoListener2 listener = new TrackInfoListener2(this, item);

					// Get track info.
					if (item.isAsset()) {
						final MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						String fileName;
						try {
							// Get the file name.
							fileName = item.getUri();

							// If a folder is specified...
							final String folder = playlist != null ? playlist.getFolder() : CACHE_FOLDER_PATH;
							if (folder != null && !"".equals(folder)) {

								// Prepend the folder to the file name.
								fileName = folder + "/" + fileName;

							}
							metadataTask.execute(getAssets().openFd(fileName));
						}
						catch (final IOException e) {
							// When the asset cannot be opened, the request state is cleared and
							// TrackInfoRunnable2 is posted to the main thread with the item.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (mainThreadHandler != null) {
								mainThreadHandler.post(new TrackInfoRunnable2(this, item));
							}
						}
					}
					else {
						final StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(listener);
						trackInfoTask = streamTrackInfoTask;
						streamTrackInfoTask.execute(item.getUri());
					}

				}

			}
			else {
				// Without a pending item there is nothing to fetch, so a toast runnable is posted
				// instead.
				if (mainThreadHandler != null) {
					mainThreadHandler.post(new ToastRunnable2(this));
				}
			}
    	}
	}
    
	/** Invoked when the options menu is about to be displayed. */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Defaults to the OFF entry. ONE_TRACK and ALL_TRACKS select their own entry, and the
		// matching submenu item is checked.
		int menuItemId = R.id.repeat_mode_off;
		final MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
					case OFF:
					default: 
				}
				final MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** Invoked when activity returns to the foreground. */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. An EXPANDED status re-expands, a
		// SAVED status loads the file if it is at most a day old, and other statuses do nothing.
		if (playlistExpandable) {
			
	        AdController.isAdsEnabled();

			final PlaylistStatus playlistStatus = Audio32188_PlaylistManager.readStatus(this); 
			if (playlistStatus == PlaylistStatus.EXPANDED) {

				// Expand the playlist again.
				expandPlaylist();

			}
			else if (playlistStatus == PlaylistStatus.SAVED) {

				// Prefer to use the saved version.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);

			}
		}
	}	
	
	/** Restores the list state. */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
	}	
	
	/** Restores the list state. */
	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and then dropped, so a later resume does not jump back to an old scroll
		// state.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		// Notify the ad controller.
		AdController.onActivityResumed(this);

	}
	
	/** Invoked when activity is about to be destroyed but is allowed to return a state for reuse. */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
	    return super.onRetainNonConfigurationInstance();
	}	
	
	/** Saves the current list state. */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	    // The list state is kept in the field as well as in the bundle.
	    listState = getListView().onSaveInstanceState();
	    outState.putParcelable(LIST_STATE_KEY, listState);
	    if (pendingItem != null) {
	    	outState.putParcelable(PENDING_AUDIO_ITEM_KEY, pendingItem);
	    }
    	outState.putBoolean(TRACK_INFO_VISIBLE_KEY, showingTrackInfo);
    	// The scroll offset is written only when the dialog's view exists. Otherwise the key is
    	// left out and onCreate restores 0.
    	if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
		    	outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
    	}
    	outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    	outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    	outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    	outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    	outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    	outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    	outState.putBoolean(START_PROGRESS_KEY, startProgressOnReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/** Binds to the service and registers the broadcast receivers. */
	@Override
	protected void onStart() {
		super.onStart();
		// Registers this instance so the static updateCacheStatus, and through it the cache
		// receiver, reach it.
		started = this;

		// Notify the ad controller.
		AdController.showInterstitial(this);

		// Navigate to this activity.
		ActivityNavigation.selectNavigationItem(getSupportActionBar(), themeIndex);

    	// Get the saved player mode.
		playerMode = PodcastPreferences.getPlayerMode(this);
		
		// If the service is not bound...
		if (!serviceBound && !bindingStarted) {
			// Bind to the service.
			bindingStarted = true;
			// The audio service is bound at most once until onStop clears the flags. The start
			// action and player type travel with the bind intent.
			final Intent intent = new Intent("xq55.brisanix.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("xq55.brisanix.extra.PLAYER_TYPE", 1);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
		
		// If the receiver is not registered...
		if (audioServiceReceiver == null) {
			// Each receiver is registered once per start. The null checks pair with onStop, which
			// unregisters each one and sets it to null.
			final IntentFilter filter = new IntentFilter("xq55.brisanix.broadcast.STATE_CHANGED");
			filter.addAction("xq55.brisanix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("xq55.brisanix.broadcast.POSITION_CHANGED");
			filter.addAction("xq55.brisanix.broadcast.TRACK_CHANGED");
			filter.addAction("xq55.brisanix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Create a receiver to handle the broadcast.
			audioServiceReceiver = new Audio32188$AudioServiceReceiver(this);
			
			// Register the receiver.
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// If the ringtone setter receiver is not registered...
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("xq55.brisanix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("xq55.brisanix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Create a receiver to handle the broadcast.
			setRingtoneReceiver = new Audio32188$SetRingtoneReceiver(this);
			
			// Register the receiver.
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// If the receiver is not registered...
		if (playlistManagerReceiver == null) {
			// The filter covers all five manager broadcasts that PlaylistManagerReceiver handles.
			final IntentFilter filter = new IntentFilter(
					"xq55.brisanix.Audio32188.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("xq55.brisanix.Audio32188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("xq55.brisanix.Audio32188.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("xq55.brisanix.Audio32188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("xq55.brisanix.Audio32188.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Create a receiver to handle the broadcast.
			playlistManagerReceiver = new Audio32188$PlaylistManagerReceiver(this);
			
			// Register the receiver.
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		
	}
	
	/** Invoked when activity is no longer visible. */
	@Override
	protected void onStop() {
		super.onStop();
		// Cleared only if no newer instance has already replaced it.
		if (started == this) {
			started = null;
		}
		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
		
			// If the playlist is not being saved or expanded...
			if (!Audio32188_PlaylistManager.isSavingOrExpanding(this)) {
	
				// Save the playlist.
				savePlaylist();
			}

		}
		if (cacheRefreshTask != null) {
			// Cancelled here so a cache refresh does not keep running for a stopped activity.
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
	    	bindingStarted = false;
		}
		// Unbound without checking cacheServiceBound, because onStart always binds it.
		unbindService(audioCacheServiceConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Free resources.
		trackTitleView = null;
		seekBar = null;
		// Hides the progress indicator and clears any replay that is still pending.
		hideRefreshProgress();
		
		// Notify the ad controller.
		AdController.onAppBackground();
	}

	/** Stops playback when the user leaves the activity. */
	@Override
	protected void onUserLeaveHint() {
		// Follows the same rule as onDestroy: leaving the activity stops active playback unless
		// the instance is being retained.
		if (audioService != null) {
			if (!retainingInstance) {

				// If the player is active...
				if (audioService.isPlaying()) {
	
					// Stop the player.
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					
				}
			}
		}
	}
	
}
