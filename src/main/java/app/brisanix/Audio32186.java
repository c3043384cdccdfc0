/*
 * Shows a bundled set of audio tracks as a list. It plays them through a bound player service,
 * caches downloads through a bound cache service, and lets a track be set as ringtone,
 * notification or alarm sound, or shared. The playlist is either built straight from resource
 * arrays, or loaded and expanded by a playlist manager service whose broadcasts come back through
 * the receiver classes, which write into this activity's package-private fields. onStart binds and
 * registers and onStop undoes it, so every service call must allow a null audioService or
 * cacheService. Repeat mode persists in shared preferences; scroll position and dialog state
 * survive recreation.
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
import android.content.res.AssetFileDescriptor;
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

public class Audio32186 extends SherlockListActivity implements
		View.OnClickListener {
	private PlayerMode playbackMode = PlayerMode.STREAM;
	private ImageView backgroundImage;
	/**
	 * The track-info task started by onPrepareDialog. onDestroy cancels it and
	 * updateTrackInfoState clears it.
	 */
	CancelableTask loadTask;

	/**
	 * These menu flags all start true. onCreateContextMenu adds a context entry only for an
	 * enabled flag, and onContextItemSelected checks the flag again before acting.
	 * shareActionEnabled governs the share action in the options menu instead.
	 */
	private boolean shareActionEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	/**
	 * bindPending marks a bind that has already been requested, so onStart and playTrack don't
	 * bind a second time. onStop clears both flags after unbinding.
	 */
	boolean serviceBound = false;
	private boolean bindPending = false;
	boolean cacheServiceBound;
	boolean timeHidden = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Decided in onCreate from the track-type and track-file arrays and kept in the saved bundle.
	 * When it is true, onRestart refreshes the playlist and onStop saves it.
	 */
	private boolean playlistIsExpandable;

	AudioService audioService;
	private String statusText;
	/**
	 * When this is false, onCreateOptionsMenu removes the refresh item and refreshItem stays null.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	/**
	 * Records a spinner request made before refreshItem existed. onCreateOptionsMenu replays it,
	 * and the flag is saved across recreation.
	 */
	private boolean refreshPending;

	/**
	 * Created on the thread that constructs the activity, so posted runnables run on that thread's
	 * queue after the current callback returns.
	 */
	final private Handler handler = new Handler();
	/**
	 * List scroll state taken from the saved bundle. onResume applies it once and then drops it.
	 */
	private Parcelable listState;
	/**
	 * Added to list positions to get playlist indices. At zero, list row 5 is playlist index 5.
	 */
	private int listOffset;
	/**
	 * -1 means the navigation index has not been looked up yet; onCreate resolves it.
	 */
	int themeIndex = -1;
	TextView timeCurrentView;
	SeekBar progressBar;
	/**
	 * Set in onRetainNonConfigurationInstance during a configuration-change teardown and cleared
	 * in onPause. While it is set, onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean retainingConfiguration;
	AudioCacheService cacheService;
	CacheStore cacheStore;
	/**
	 * The instance between onStart and onStop, or null otherwise. The static updateCacheStatus
	 * reaches the visible activity through it.
	 */
	static Audio32186 started;
	Runnable progressUpdater = new ProgressUpdater(this);

	/**
	 * The playlist on screen. It is built in onCreate or replaced by the playlist manager
	 * receiver, and compared with the service's playlist to decide whether this screen is the one
	 * playing.
	 */
	Playlist playlist;
	private CacheRefreshTask cacheRefreshTask;

	String trackInfoTitle;

	private CallbackWrapper blinkCallback = new CallbackWrapper(new BlinkTask(
			this));

	private TextView trackTitleView;

	/**
	 * Scroll offset of the info dialog. onSaveInstanceState captures it, onCreate restores it and
	 * resetTrackInfoDialog sets it back to zero.
	 */
	int trackInfoScrollY;
	/**
	 * These track-info strings are read by onPrepareDialog to fill the info dialog, and carried
	 * across recreation in the saved bundle.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Builds share text for one track. It starts with the listening-to string and the title, then
	 * lists artist, album and year in brackets, separated by commas. Example: with listening-to
	 * text L, title T, artist A, no album and year Y, the result is "L T (A, Y)"; a remote track
	 * then gets a space and its URI appended. A null item, or a track with neither a title nor a
	 * URI, gives an empty string, which callers replace with the activity title.
	 */
	private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String f = "";
            String listeningTo = getString(R.string.listening_to);
            String title = item.getTitle();
            if ((title != null) && (title.length() > 0)) {
                f = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = ((f != null) && (f.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                desc = listeningTo + " " + title;
                // Brackets are added only when at least one of the three parts is non-empty, so an
                // empty "()" is never produced.
                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    if (hasArtist) {
                        desc += f;
                        if (hasAlbum)
                            desc += ", " + album;
                        if (hasYear)
                            desc += ", " + year;
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear)
                            desc += ", " + year;
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                if (item.isRemote()) {
                    if (desc.length() > 0)
                        desc += " ";
                    desc += item.getUri();
                }
            } else {
                // For an untitled track only the URI is used, and artist, album and year are
                // ignored even when present.
                f = item.getUri();
                if ((f != null) && (f.length() > 0))
                    desc = listeningTo + " " + item.getUri();
            }
        }
        return desc;
    }
	/**
	 * Asks SetRingtoneService to install the playlist item at index as the given sound type,
	 * passing the item, the playlist folder and the type. Each refusal ends in a long toast: no
	 * mounted external storage, no playlist, an invalid index, a live stream, or a ringtone on a
	 * device with no phone radio. ringtoneType must be one of the three types getSoundTypeName
	 * handles; any other value throws on the message paths.
	 */
	private void setAsSound(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    SourceType remote = item.getSourceType();
                    if (remote.isLiveStream()) {
                String msg = getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                TelephonyManager telephonyManager = 
                        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                // The device counts as voice capable when no telephony service comes back. Only
                // PHONE_TYPE_NONE clears the flag, and that blocks ringtones alone, so
                // notification and alarm sounds still go through.
                boolean isVoiceCapable = true;
                if (telephonyManager != null) {
                    int phoneType = telephonyManager.getPhoneType();
                    if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                        isVoiceCapable = false;
                }
                if ((isVoiceCapable) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("xq55.brisanix.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("xq55.brisanix.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("xq55.brisanix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                   Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                   Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_attached_playlist, 
                               Toast.LENGTH_LONG).show();
            
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, 
                                       getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
		
	}

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given maximum age;
     * PlaylistManagerReceiver handles the load broadcasts. onCreate passes one day, or 0 while
     * track info is shown or being fetched. onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("xq55.brisanix.Audio32186.PlaylistManager.action.LOAD", null, this,
                Audio32186_PlaylistManager.class);
        intent.putExtra("xq55.brisanix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("xq55.brisanix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

	/**
	 * Shows the current playlist. The adapter is created on first use; after that the existing
	 * adapter is pointed at the new list. The row and pixel offset saved by saveListPosition are
	 * then restored. A null list does nothing.
	 */
	void updateListAdapter(final ListView list) {
        if (list != null) {

            if (getListAdapter() == null) {
                    PlaylistAdapter newAdapter = new PlaylistAdapter(
                            this, playlist, R.layout.audio_list_row_audio32186);
                    setListAdapter(newAdapter);
            } else {
                PlaylistAdapter adapter = 
                    (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // getPreferences is this activity's own preference file, separate from the PREFS_NAME
            // file that holds the repeat mode. With nothing saved, the list scrolls to row 0 at
            // offset 0.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt(LIST_INDEX, 0);
                int listTop = settings.getInt(LIST_TOP, 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
        }
    }
	
	/**
	 * statusText is kept so onSaveInstanceState can restore it. The title view is looked up once
	 * and reused until playTrack or onStop drops the cached reference.
	 */
	void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
	
	/**
	 * Applies the mode to the service and the playlist when they exist, and stores its name under
	 * REPEAT_MODE, where getRepeatMode reads it back, so the choice outlives the activity. A null
	 * or empty message, as the options menu passes, shows no toast.
	 */
	private void setRepeatMode(RepeatMode newMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.setRepeatMode(newMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			if ((message != null) && (message.length() > 0)) {
				// One toast is created lazily and reused, so quick repeat taps replace its text
				// instead of queueing several toasts.
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null) {
					statusToast.setText(message);
					statusToast.show();
				}
			}
		}
	}

	// True when the cache service holds a downloaded copy of the given track.
	boolean isCachedFile(String uri) {
		// Returns false without touching the cache service when it is unbound or the URI is null
		// or empty. Otherwise the result is whether the path the service maps the URI to exists on
		// disk.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getItemPath(uri)).exists();
	}

	/** Updates the current playback time display. */
	void setCurrentTimeText(final String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/** Currently has no effect. */
	static boolean updatePlaybackControls() {
		return false;
	}

	// Starts a cache refresh pass on the started activity; false when none is started.
	static boolean updateCacheStatus() {
		if (started == null)
			return false;
		// Each call creates a new task; onStop cancels whichever one cacheRefreshTask holds.
		started.cacheRefreshTask = new CacheRefreshTask();
		started.cacheRefreshTask.activity = started;
		started.cacheRefreshTask.execute();
		return true;
	}

	// Drops the old track info dialog, so the new info shows from the top.
	void resetTrackInfoDialog() {
		removeDialog(TRACK_INFO_DIALOG);
		trackInfoScrollY = 0;
	}

	// The track info dialog is rebuilt from the trackInfo fields when it is shown next.
	void prepareTrackInfoView() {
		removeDialog(TRACK_INFO_DIALOG);
	}

	// The track info fetch has ended or was cancelled.
	void updateTrackInfoState() {
		// Clearing trackInfoItem also stops onSaveInstanceState from saving it, so a recreated
		// activity does not treat a finished fetch as still running.
		loadTask = null;
		trackInfoItem = null;
	}

	// Called when the cache service disconnects.
	void clearCacheState() {
		cacheService = null;
		cacheStore = null;
	}

	/**
	 * Makes index the current track, hands the playlist to the service and starts its play action
	 * with that index. When the adapter has no item there, or audioService is null, only the
	 * current index moves. Inside the play path, if serviceBound is false a bind is also
	 * requested, and bindPending is set so onStart does not bind again.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, 
                                       this, audioService.getClass());
			intent.putExtra("xq55.brisanix.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setStatusText look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}		
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the current track if it is still there.
	void updateServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			// When the service has no playlist, the new one is handed over as it is, with no index
			// or position carried across.
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.prepare();
				// The track is mapped only when the service's list differs from the activity's
				// list. A list that matches but differs is mapped track by track; an unrelated
				// list returns here and the service keeps what it has.
				if (!existingPlaylist.isEqualTo(playlist)) {
					if (!existingPlaylist.matches(newPlaylist))
						return;
					int trackIndex = existingPlaylist.getCurrentIndex();
					// The service list's index is trusted only when its item is the one the
					// service reports as current. Otherwise the current item is looked up in the
					// new list, first as an item and then by URI. Example: the current item has
					// URI u, old index 2 points at a different item, and u sits at index 4 in the
					// new list, so the new current index becomes 4. Not found leaves -1, which
					// isValidIndex rejects.
					boolean trackChanged = ((trackIndex == -1) ||
							!AudioItem.isSame(
									existingPlaylist.getItem(trackIndex),
									audioService.getCurrentItem()));
					if (trackChanged) {
						trackIndex = -1;
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							trackIndex = newPlaylist.indexOf(track);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOf(track.getUri());
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The playback position is copied whenever the service had a playlist, including
				// when the two lists were equal.
				newPlaylist.setPlaybackPosition(audioService.getPlaybackPosition());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
            } break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
            } break;
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
            } break;
            default:
                throw new IllegalArgumentException(
                          "Invalid type: " + ringtoneType);
        }
        return typeName;
    }
	   /**
	    * Starts a rebuild of the playlist from the bundled track-file, title, description and type
	    * arrays. Only the id, origin, modes and activity class are set on the playlist here; the
	    * resource ids go along as extras. SAVE_AFTER_EXPANDING is passed as true. The refresh
	    * spinner is shown, and the receiver takes it down later. If no playlist can be built, a
	    * toast appears and the existing list stays on screen.
	    */
	   final void expandPlaylist() {
	        Intent intent = new Intent("xq55.brisanix.Audio32186.PlaylistManager.action.EXPAND", null, 
	                    this, Audio32186_PlaylistManager.class);
	            Playlist newPlaylist = new PlaylistBuilder(this)
	                       .setId(DIR_NAME)
	                       .setOrigin(PlaylistOrigin.MANUAL)
	                       .setShuffleMode(getShuffleMode())
	                       .setRepeatMode(getRepeatMode())
	                       .setActivityClassName(getClass().getName())
	                       .build();
	            if (newPlaylist != null) {
	                intent.putExtra("xq55.brisanix.PlaylistManager.extra.PLAYLIST", newPlaylist);
	                intent.putExtra("xq55.brisanix.PlaylistManager.extra.FILES_RES_ID",
	                                R.array.Audio32186_track_files);
	                intent.putExtra("xq55.brisanix.PlaylistManager.extra.TITLES_RES_ID",
	                                R.array.Audio32186_track_titles);
	                intent.putExtra("xq55.brisanix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	                                R.array.Audio32186_track_descriptions);
	                intent.putExtra("xq55.brisanix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	                                R.array.Audio32186_track_types);
	                intent.putExtra("xq55.brisanix.PlaylistManager.extra.FILENAME", 
	                                PLAYLIST_FILENAME);
	                intent.putExtra("xq55.brisanix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	                startService(intent);
	                showRefreshProgress();
	            } else {
	                String msg = "Unable to expand playlist.";
	                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	                updateListAdapter(getListView());
	            }
	        }
	   /**
	    * Reads the stored mode name, defaulting to OFF when none is stored. Enum valueOf returns a
	    * constant or throws IllegalArgumentException for an unknown name, so the fallbacks below
	    * apply only when no preferences object comes back.
	    */
	   final RepeatMode getRepeatMode() {
	        RepeatMode repeat = null;
	        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	        if (settings != null) {
	            repeat = RepeatMode.valueOf(
	                         settings.getString(REPEAT_MODE, RepeatMode.OFF.name()));
	        }
	        if (repeat == null) {
	            if (playlist != null)
	                repeat = playlist.getRepeatMode();
	            else if (audioService != null)
	                repeat = audioService.getRepeatMode();
	            else
	                repeat = RepeatMode.OFF;
	        }
	        return repeat;
	    }
	   /**
	    * Returns SEQUENTIAL on every call, so playlists built or loaded here get sequential order.
	    */
	   final ShuffleMode getShuffleMode() {
	        ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
	        if (shuffle == null) {
	            if (playlist != null)
	                shuffle = playlist.getShuffleMode();
	            else if (audioService != null)
	                shuffle = audioService.getShuffleMode();
	            else
	                shuffle = ShuffleMode.SEQUENTIAL;
	        }
	        return shuffle;
	    }
	   /**
	    * Saves the first visible row and the top edge of its view in pixels, so updateListAdapter
	    * can restore the exact scroll. Example: row 7 first visible and scrolled up 20 pixels
	    * stores 7 and -20. An empty list has no child view, so the offset stays 0.
	    */
	   private void saveListPosition() {
	        int firstVisible = getListView().getFirstVisiblePosition();
	        int offset = 0;
	        View firstChild = getListView().getChildAt(0);
	        if (firstChild != null)
	            offset = firstChild.getTop();
	        SharedPreferences settings = getPreferences(MODE_PRIVATE);
	        if (settings != null) {
	            SharedPreferences.Editor editor = settings.edit();
	            if (editor != null) {
	                editor.putInt(LIST_INDEX, firstVisible);
	                editor.putInt(LIST_TOP, offset);
	                editor.commit();
	            }
	        }
	    }
	   /**
	    * True only when both the service and the playlist exist and the activity's list matches
	    * the one the service holds. The service receiver and the prev and next buttons rely on it.
	    */
	   final boolean isPlayingPlaylist() {
	        boolean playing = (audioService != null) && (playlist != null);
	        if (playing)
	            playing = playlist.matches(audioService.getPlaylist());
	        return playing;
	    }
	   
	   
	   /**
	    * Builds a plain-text send intent and chooses its text in this order. First comes the
	    * service's now-playing text while it plays, skipped when it equals the no-track string,
	    * with the URI of a remote current item appended. Otherwise the playlist's current item is
	    * passed through describeItem. When both give nothing, the listening-to string and the
	    * activity title are used. onCreateOptionsMenu builds it once, so the share action carries
	    * the text of that moment.
	    */
	   private Intent createShareIntent() {
	        Intent share = null;
	        String message = "";
	        if ((audioService != null) && (audioService.isPlaying())) {
	            String text = audioService.getNowPlayingText();
	            if ((text != null) && (text.length() > 0) &&
	                    !text.equals(getString(R.string.no_track))) {
	                String listeningTo = getString(R.string.listening_to);
	                message = listeningTo + " " + text;
	            }
                             AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                      if (item.isRemote()) {
                          String uri = item.getUri();
                          if (message.length() > 0)
                              message += " ";
                          message += uri;
                      }
                  }       
	        } else if ((playlist != null) && 
                   (playlist.getCurrentIndex() != -1)) {
                    AudioItem item = playlist.getCurrentItem();
                    message = describeItem(item);
        } 
	        if (message.length() == 0) {
	            String activityTitle = ActivityNavigation.getActivityTitle(this,
	                                                     themeIndex);
	            String listeningTo = getString(R.string.listening_to);
	            message = listeningTo + " " + activityTitle;
	        }
	        share = new Intent(Intent.ACTION_SEND);
	        if (share != null) {
	            share.setType("text/plain");
	            share.putExtra(Intent.EXTRA_TEXT, message);
	        }
	        return share;
	    }
	   /**
	    * When the refresh item exists, the spinner layout replaces its icon. Before the menu
	    * exists, the request is kept in refreshPending and replayed by onCreateOptionsMenu.
	    */
	   private void showRefreshProgress() {
	        if (refreshItem != null) {
	            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	            refreshPending = false;
	        } else
	            refreshPending = true;
	    }

	   /**
	    * Also clears refreshPending, so a menu created later does not bring the spinner back.
	    */
	   final void hideRefreshProgress() {
	        if (refreshItem != null)
	            refreshItem.setActionView(null);
	        refreshPending = false;
	    }
	   /**
	    * Hands the current playlist to the manager to write to PLAYLIST_FILENAME, the same file
	    * loadPlaylist names.
	    */
	   final void savePlaylist() {
	        Intent intent = new Intent("xq55.brisanix.Audio32186.PlaylistManager.action.SAVE", null, 
	                    this, Audio32186_PlaylistManager.class);
	        intent.putExtra("xq55.brisanix.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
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
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Playback starts at the playlist's current index, or at 0 when there is no
					// playlist.
					int startTrack = 0;
					if (playlist != null)
						startTrack = playlist.getCurrentIndex();
					intent.putExtra("xq55.brisanix.extra.TRACK_INDEX",
							startTrack);
					intent.putExtra("xq55.brisanix.extra.PLAYER_TYPE",
							1);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
			} else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
			} else if (id == R.id.prev) {
		           // Here and for next: when the service plays this list, the service moves the
		           // track itself. Otherwise only the local current index moves and the rows are
		           // redrawn, with no playback.
		           if (isPlayingPlaylist()) {
                       startService(new Intent(audioService.getPreviousAction(), null, 
                                this, audioService.getClass()));
		           }else if (playlist != null) {
		                playlist.previous();
		                BaseAdapter adapter = 
		                    (BaseAdapter)getListAdapter();
		                if (adapter != null)
		                    adapter.notifyDataSetChanged();
		            } else {
		                String msg = getString(R.string.error_no_playlist);
		                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		            }
			} else if (id == R.id.next) {
		           if (isPlayingPlaylist()) {
                       startService(new Intent(audioService.getNextAction(), null, 
                                this, audioService.getClass()));
		           }else  if (playlist != null) {
		                playlist.advance(AdvanceMode.MANUAL);
		                BaseAdapter adapter = 
		                    (BaseAdapter)getListAdapter();
		                if (adapter != null)
		                    adapter.notifyDataSetChanged();
		            } else {
		                String msg = getString(R.string.error_no_playlist);
		                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		            }
			} else if (id == R.id.indicator_shuffle_box) {
		           ShuffleMode mode = getShuffleMode();
		                if (mode == ShuffleMode.SEQUENTIAL)
		                    mode = ShuffleMode.SHUFFLE;
		                else
		                    mode = ShuffleMode.SEQUENTIAL;
			} else if (id == R.id.indicator_repeat_box) {
		           // Each tap steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and the toast
		           // names the new mode.
		           RepeatMode mode = getRepeatMode();
		           switch (mode) {
		                    case OFF: {
		                            String msg = "Repeating current song.";
		                            setRepeatMode(RepeatMode.ONE_TRACK, msg);
		                        } break;
		                    case ONE_TRACK: {
		                            String msg = "Repeating all songs.";
		                            setRepeatMode(RepeatMode.ALL_TRACKS, msg);
		                        } break;
		                    case ALL_TRACKS: {
		                            String msg = "Repeat is off.";
		                            setRepeatMode(RepeatMode.OFF, msg);
		                        } break;
		                    default:
		                        break;
		                }
			}
		}
	}

	
	
	  /**
	   * The item id is the list position, because onCreateContextMenu passes info.position as the
	   * id, so listOffset is added again to reach the playlist index. The group id picks the
	   * action. Every matched group reports handled; unknown groups and an id of -1 go to the
	   * superclass. Example: row 3 with listOffset 0 acts on playlist index 3.
	   */
	  @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
      boolean handled = false;
        final int itemId = item.getItemId();
        
        if (itemId != -1) {
         final  int index = itemId + listOffset;
            
          
            switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification sound or alarm sound, each
            // only while its flag is enabled.
            case 1: { if (ringtoneMenuEnabled) setAsSound(index,
                RingtoneManager.TYPE_RINGTONE); } break;
            case 2: {  if (notificationMenuEnabled) setAsSound(index,
                    RingtoneManager.TYPE_NOTIFICATION); } 
                break;
            case 3: { if (alarmMenuEnabled) setAsSound(index,
                    RingtoneManager.TYPE_ALARM); } 
                break;
            
            // Shares one track's description, falling back to the listening-to string plus the
            // activity title when describeItem returns nothing. A missing playlist or item gives a
            // toast, and nothing is sent.
            case 4: {
            		if (shareMenuEnabled) {
            			   Intent share = null;
            	            if (playlist != null) {
            	                AudioItem track = playlist.getItem(index);
            	                if (track != null) {
            	                    String message = describeItem(track);
            	                    if (message.length() == 0) {
            	                        String activityTitle = 
                                                ActivityNavigation.getActivityTitle(this, 
                                                                  themeIndex);
            	                        String listeningTo = getString(R.string.listening_to);
            	                        message = listeningTo + " " + activityTitle;
            	                    }
            	                    share = new Intent(Intent.ACTION_SEND);
            	                    if (share != null) {
            	                        share.setType("text/plain");
            	                        share.putExtra(Intent.EXTRA_TEXT, message);
            	                    }
            	                } else {
            	                    String msg = getString(R.string.error_could_not_get_selected_item);
                                    Toast.makeText(this, msg,
                                                Toast.LENGTH_LONG).show();
            	                }
            	            } else {
            	                String msg = getString(R.string.error_no_attached_playlist);
                                Toast.makeText(this, msg,
                                                    Toast.LENGTH_LONG).show();
            	            }
            	            if (share != null)
            	                startActivity(share);	
            		}
                } break;
               
                // Records the track and opens the progress dialog; onPrepareDialog for that dialog
                // starts the fetch from trackInfoItem.
                case 6: {
                		if (playlist != null) {
                			AudioItem track = playlist.getItem(index);

                            
                            if (track != null) {
                            	SourceType remote = track.getSourceType();
                                remote.isLiveStream();
                                trackInfoItem = track;
                                showDialog(PROGRESS_DIALOG);
                            }
                		}
                } break;
                // Groups 11 and 12 download a downloadable, non-live track and differ only in the
                // autoplay flag. With the cache service bound the call is direct; otherwise an
                // intent to AudioCacheService carries the URI and the flag.
                case 11: {
                	if (playlist != null) {
            			AudioItem track = playlist.getItem(index);
                        if ((track != null) && track.isDownloadable()) {
                            SourceType remote = track.getSourceType();
                            if (!remote.isLiveStream()) {
                                 if (cacheService != null)
                                    cacheService.startDownload(track.getUri(), false, true);
                                else {
                                    Intent intent = new Intent("xq55.brisanix.AudioCache.action.DOWNLOAD",
                                                      null, this, AudioCacheService.class);
                                    intent.putExtra("xq55.brisanix.extra.FROM_URI", 
                                              track.getUri());
                                    intent.putExtra("xq55.brisanix.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                	} 
                } break;
                case 12: { 
                	if (playlist != null) {
            			AudioItem track = playlist.getItem(index);
                        if ((track != null) && track.isDownloadable()) {
                            SourceType remote = track.getSourceType();
                            if (!remote.isLiveStream()) {
                                if (cacheService != null)
                                    cacheService.startDownload(track.getUri(), false, false);
                                else {
                                    Intent intent = new Intent("xq55.brisanix.AudioCache.action.DOWNLOAD",
                                                     null, this, AudioCacheService.class);
                                    intent.putExtra("xq55.brisanix.extra.FROM_URI", 
                                            track.getUri());
                                    intent.putExtra("xq55.brisanix.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                }
                } break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                	if ((playlist != null) && (cacheService != null)) {
            			AudioItem track = playlist.getItem(index);
            			if (track != null)
                            cacheService.cancelDownload(track.getUri());
            		}
                } break;
                // Groups 14 and 15 both play the track at the index.
                case 14: {
                    playTrack(index);
                } break;
                case 15: {
                    playTrack(index);
                } break;
                // Groups 16 and 17 pause or stop only when the index is the current track of the
                // list the service holds; for any other row they do nothing.
                case 16: {
                    boolean current = ((audioService != null) && (playlist != null) &&
                                          playlist.matches(audioService.getPlaylist()) &&
                                          playlist.isCurrentIndex(index));
                    if (current) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, 
                                 this, audioService.getClass()));
                    }
                } break;
                case 17: {
                    boolean current = ((audioService != null) && (playlist != null) &&
                                          playlist.matches(audioService.getPlaylist()) &&
                                          playlist.isCurrentIndex(index));
                    if (current) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, 
                                 this, audioService.getClass()));
                    }
                } break;
                // Sets the track's saved progress back to 0 in the cache service, and when it is
                // the service's current track the player is reset too. Rows are redrawn only when
                // something changed, so a non-current row with no cache service is left alone.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                    boolean update = false;
                  boolean  current = (playlist.matches(audioService.getPlaylist()) &&
                                          playlist.isCurrentIndex(index));
                    if (current) {
                        audioService.refresh();
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        update = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        BaseAdapter adapter = 
                            (BaseAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    }
                } break;
                // Deletes the cached copy directly when the cache service is bound, otherwise
                // through a delete intent to the cache service.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if ( cacheService != null) {
                                cacheService.deleteCachedFile(track.getUri());
                            } else {
                            Intent intent = new Intent("xq55.brisanix.AudioCache.action.DELETE",
                                                        null, this, AudioCacheService.class);
                            intent.putExtra("xq55.brisanix.extra.FROM_URI", 
                                          track.getUri());
                            startService(intent);
                            }
                        }
                    }
                } break;
                default: { 
                	return super.onContextItemSelected(item); }
            }
            handled = true;
        } else 
            handled = super.onContextItemSelected(item);
      
        return handled;
    }
	
	/**
	 * Sets up the layout and action bar, restores track-info and refresh state from the bundle,
	 * then gets a playlist. If the manager is not loading, an expandable list is loaded in the
	 * background and shown when the receiver gets it, while a fixed list is built from the
	 * resource arrays and shown at once.
	 */
	@Override
	    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
      
      // themeIndex is -1 on a new instance, so the navigation index is looked up once here.
      if (themeIndex == -1)
            themeIndex = ActivityNavigation.getActivityIndex(this);
      
  	ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)     {
        	ActivityNavigation.configureActionBar(actionBar, false);
        	ActivityNavigation.setupNavigationSpinner(actionBar, themeIndex);
        }
         ListView list = getListView();
            registerForContextMenu(list);
		        backgroundImage = (ImageView) findViewById(R.id.background_image);
		        if (backgroundImage != null) backgroundImage.setImageResource(R.drawable.audio32186_background_image);
		        
		        View background = findViewById(R.id.background_frosting);
        if (background != null)
            background.setBackgroundColor(0x7F333333);
   	
	
		// Set when the bundle shows the info dialog open or a fetch in progress. It makes the load
		// below pass 0 instead of the one-day maximum age.
		boolean gettingTrackInfo = false;	
      if (savedInstanceState != null) {  showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      gettingTrackInfo = (trackInfoItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum =  savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist =  savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear =  savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast =  savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription =  savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null)
              setStatusText(statusText);
      refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
  }
        // Skipped while the manager is already loading, as after a recreation during a load; the
        // receiver then installs the result.
        if (!Audio32186_PlaylistManager.isLoading(this)) {
         playlistIsExpandable = Playlist.isExpandable(this, 
                                               R.array.Audio32186_track_types,
                                               R.array.Audio32186_track_files);
            if (playlistIsExpandable) {
             needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DEFAULT_MAX_AGE_MILLISECS : 0L);
            } else {
               PlaylistBuilder builder = new PlaylistBuilder(this).setId(DIR_NAME);
                playlist = builder.addTracks(this, R.array.Audio32186_track_files, 
                                       R.array.Audio32186_track_titles,
                                       R.array.Audio32186_track_descriptions,
                                       R.array.Audio32186_track_types)
                                  .setOrigin(PlaylistOrigin.MANUAL)
                                  .setShuffleMode(getShuffleMode())
                                  .setRepeatMode(getRepeatMode())
                                  .setActivityClassName(getClass().getName())
                                  .build();
                updateListAdapter(list);
            }
        } else {
            // After a recreation these flags come from the bundle; only a fresh start works them
            // out again.
            if (savedInstanceState == null) {
                // Expandable playlist (to decide playlist refresh mode) 
             playlistIsExpandable = Playlist.isExpandable(this, 
                                               R.array.Audio32186_track_types,
                                               R.array.Audio32186_track_files);
             needRefreshAction = playlistIsExpandable;
            }
            // Brings back the spinner if an expansion is still running. If the menu isn't built
            // yet, refreshPending carries the request until it is.
            if (Audio32186_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		AdController.showBanner(this, contentLayout); 

        AnalyticsHelper.init(this);

	}
	

	   /**
	    * Builds the long-press menu only for a row that maps to a valid playlist index, titled
	    * with the track's title. Entries for groups 1 to 4 are added for each enabled flag and
	    * carry the list position, not the playlist index, as their item id.
	    */
	   @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		  super.onCreateContextMenu(menu, v, menuInfo);
	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	        int index = info.position + listOffset;
            if ((playlist != null) && (playlist.isValidIndex(index))) {
                AudioItem track = playlist.getItem(index);
                if (track != null)
                    menu.setHeaderTitle(track.getTitle());
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                int popupText = 0;
                if (ringtoneMenuEnabled) {
                    popupText = R.string.audio_context_menu_ringtone;
                    menu.add(1, info.position, 0, popupText);
                }
                if (notificationMenuEnabled) {
                    popupText = R.string.audio_context_menu_notification_sound;
                    menu.add(2, info.position, 0, popupText);
                }
                if (alarmMenuEnabled) {
                    popupText = R.string.audio_context_menu_alarm_sound;
                    menu.add(3, info.position, 0, popupText);
                }
                if (shareMenuEnabled) {
                    popupText = R.string.audio_context_menu_share;
                    menu.add(4, info.position, 0, popupText);
                }
            }	   

	}
	/**
	 * The track whose info is being fetched. It is set by the context menu, cleared by
	 * updateTrackInfoState, onDestroy or a failed asset open, and saved across recreation so
	 * onCreate knows a fetch was under way.
	 */
	AudioItem  trackInfoItem;
    /**
     * Whether onPrepareDialog should fill the info dialog's content; it is restored from the
     * bundle.
     */
    boolean showingTrackInfo;

	/**
	 * View of the most recently created info dialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Creates the info dialog, the progress dialog and the about dialog by id; other ids go to the
	 * superclass. A new info view is inflated only when the dialog is created, so removeDialog is
	 * what forces fresh content. Cancelling the progress dialog is handled by CancelTaskOnCancel.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case TRACK_INFO_DIALOG: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                              .setView(trackInfoView)
                              .setPositiveButton(
                                      R.string.ok, new DialogDismissListener(this))
                              .setOnCancelListener(new ClearDialogOnCancel(this))
                              .create();
        } break;
        case PROGRESS_DIALOG: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            CancelTaskOnCancel cancel = new CancelTaskOnCancel(this);
            progress.setOnCancelListener(cancel);
        } break;
        case ABOUT_DIALOG:
            dialog = AboutDialogHelper.createAboutDialog(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	
	
	/**
	 * Inflates the list menu and then the default menu. The share provider gets an intent built
	 * now and its own history file; when sharing is disabled the item is removed. The refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested earlier is shown on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		

    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);
    
    if (shareActionEnabled) {
    	MenuItem shareItem = menu.findItem(R.id.share);
    	if (shareItem != null) {
    	ShareActionProvider shareActionProvider = 
    	          (ShareActionProvider)shareItem.getActionProvider();
    	shareActionProvider.setShareHistoryFileName("share_history.xml");
    	Intent share = createShareIntent();
	    if (share != null)
	    	shareActionProvider.setShareIntent(share);
    	}
    	} else
    	menu.removeItem(R.id.share);	
    
    inflater.inflate(R.menu.default_options_menu, menu);
    
    if (needRefreshAction) {
    refreshItem = menu.findItem(R.id.refresh);
if (refreshPending) showRefreshProgress(); 
    } else {
    	refreshItem = null;
    menu.removeItem(R.id.refresh);
    }
    


		return super.onCreateOptionsMenu(menu);
	}
   /**
    * Stops playback if the service is playing, unless the teardown is for a configuration change.
    * It then cancels a running info task and releases the background image drawables.
    */
   @Override
protected void onDestroy() {
		 AdController.onActivityPaused(this);
	        
	        super.onDestroy();

	        if (audioService != null)
	            if (!retainingConfiguration)
	                if (audioService.isPlaying())
	                    startService(new Intent(audioService.getStopAction(), null, 
	                                    this, audioService.getClass()));
	        
              if (loadTask != null) {
        	  loadTask.cancel(true);
          loadTask = null;
          }
          trackInfoItem = null;
          audioService = null;
	        	  if (backgroundImage != null) {
	        	  backgroundImage.setImageDrawable(null);
	        	  backgroundImage.setBackgroundDrawable(null);
	        	  backgroundImage = null;
	          	  }
	      	
		}

	/**
	 * A tap plays the row's track; a negative index is ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		 int index = position + listOffset;
	        if (index >= 0)
	            playTrack(index);
		
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Repeat items act only when a playlist exists. Otherwise they, the shuffle items and any
	 * unknown id fall through to ActivityNavigation and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 boolean handled = false;
	        switch (item.getItemId()) {
	           case R.id.goto_current_track:
	             Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
	             handled = true;
	             break;     
	           case R.id.repeat_mode_all:
	                if (playlist != null) {
	        			setRepeatMode(RepeatMode.ALL_TRACKS, null);
	                    handled = true;
	                }   
	                break;
	                case R.id.repeat_mode_single:
	                    if (playlist != null) {
	            			setRepeatMode(RepeatMode.ONE_TRACK, null);
	                        handled = true;
	                    }   
	                    break;
	                case R.id.repeat_mode_off:
	                    if (playlist != null) {
	            			setRepeatMode(RepeatMode.OFF, null);
	                        handled = true;
	                    }   
	                    break;
	                case R.id.shuffle_mode_on:
	                    break;
	                case R.id.shuffle_mode_off:
	                    break;
	          
	            case R.id.share: {
	            Intent shareIntent =  createShareIntent();
	                if (shareIntent != null)
	                startActivity(shareIntent);
	                   handled = true;
	                } 
	                break;
	            case R.id.refresh: {
	            
	            	// The scroll position is saved first so updateListAdapter can restore it when
	            	// the expanded list arrives.
	            	saveListPosition(); 
	            	expandPlaylist();
	                handled = true;
	                } 
	                break;
	            
	            case R.id.stop: {
	            	 if (audioService != null)
	                     startService(new Intent(audioService.getStopAction(), null, 
	                                     this, audioService.getClass()));
	                   handled = true;
	                } 
	                break;
	                 
	                
	            }
	                return handled || ActivityNavigation.handleMenuItem(this, item) || 
	                       super.onOptionsItemSelected(item);
	            
	               
	       }
	        
	
	  
	/**
	 * Saves the scroll position each time the activity leaves the foreground and resets the
	 * configuration flag for the next cycle.
	 */
	@Override
	protected void onPause() {
		AdController.preloadInterstitial();
		AdController.onActivityCreated(this);
		super.onPause();

		 saveListPosition();
	        retainingConfiguration = false;
	       
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the fetch that feeds them when
	 * the progress dialog appears. Live streams use RemoteTrackInfoTask with the URI, bundled
	 * assets use MetadataTask with an asset file descriptor, and other tracks use
	 * StreamTrackInfoTask. The running task is kept in loadTask so it can be cancelled.
	 */
	@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);  
		 if (id == TRACK_INFO_DIALOG) {
	            if (showingTrackInfo) {
	                if (trackInfoView != null) {
	                    // Heading: Title
	                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
	                    if (titleText != null) {
	                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
	                            titleText.setText(trackInfoTitle);
	                        } else {
	                            titleText.setText(getString(R.string.no_title));
	                        }
	                    }

	                    // If there is an artist, show it
	                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
	                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	                    // Each optional section hides its heading, divider and text together when
	                    // the value is null or empty, so no empty heading is left.
	                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	                        if (artistHeading != null)
	                            artistHeading.setVisibility(View.VISIBLE);
	                        if (artistLine != null)
	                            artistLine.setVisibility(View.VISIBLE);
	                        if (artistText != null) {
	                            artistText.setText(trackInfoArtist);
	                            artistText.setVisibility(View.VISIBLE);
	                        }
	                    } else {
	                        if (artistHeading != null)
	                            artistHeading.setVisibility(View.GONE);
	                        if (artistLine != null)
	                            artistLine.setVisibility(View.GONE);
	                        if (artistText != null)
	                            artistText.setVisibility(View.GONE);
	                    }

	                    // If there is an album, show it
	                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	                    View albumLine = trackInfoView.findViewById(R.id.album_line);
	                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
	                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	                        if (albumHeading != null)
	                            albumHeading.setVisibility(View.VISIBLE);
	                        if (albumLine != null)
	                            albumLine.setVisibility(View.VISIBLE);
	                        if (albumText != null) {
	                            albumText.setText(trackInfoAlbum);
	                            albumText.setVisibility(View.VISIBLE);
	                        }
	                    } else {
	                        if (albumHeading != null)
	                            albumHeading.setVisibility(View.GONE);
	                        if (albumLine != null)
	                            albumLine.setVisibility(View.GONE);
	                        if (albumText != null)
	                            albumText.setVisibility(View.GONE);
	                    }

	                    // If there's a year, show it
	                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	                    View yearLine = trackInfoView.findViewById(R.id.year_line);
	                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
	                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	                        if (yearHeading != null)
	                            yearHeading.setVisibility(View.VISIBLE);
	                        if (yearLine != null)
	                            yearLine.setVisibility(View.VISIBLE);
	                        if (yearText != null) {
	                            yearText.setText(trackInfoYear);
	                            yearText.setVisibility(View.VISIBLE);
	                        }
	                    } else {
	                        if (yearHeading != null)
	                            yearHeading.setVisibility(View.GONE);
	                        if (yearLine != null)
	                            yearLine.setVisibility(View.GONE);
	                        if (yearText != null)
	                            yearText.setVisibility(View.GONE);
	                    }

	                    // If there is Shoutcast info, show it
	                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
	                        if (shoutcastHeading != null)
	                            shoutcastHeading.setVisibility(View.VISIBLE);
	                        if (shoutcastLine != null)
	                            shoutcastLine.setVisibility(View.VISIBLE);
	                        if (shoutcastText != null) {
	                            shoutcastText.setText(trackInfoShoutcast);
	                            shoutcastText.setVisibility(View.VISIBLE);
	                        }
	                    } else {
	                        if (shoutcastHeading != null)
	                            shoutcastHeading.setVisibility(View.GONE);
	                        if (shoutcastLine != null)
	                            shoutcastLine.setVisibility(View.GONE);
	                        if (shoutcastText != null)
	                            shoutcastText.setVisibility(View.GONE);
	                    }

	                    // If there's a description, show it
	                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	                    TextView descriptionText = 
	                        (TextView)trackInfoView.findViewById(R.id.description_text);
	                    if ((trackInfoDescription != null) && 
	                            (trackInfoDescription.length() > 0)) {
	                        if (descriptionHeading != null)
	                            descriptionHeading.setVisibility(View.VISIBLE);
	                        if (descriptionLine != null)
	                            descriptionLine.setVisibility(View.VISIBLE);
	                        if (descriptionText != null) {
	                            descriptionText.setText(trackInfoDescription);
	                            descriptionText.setVisibility(View.VISIBLE);
	                            // Posted so the scroll happens after the view has been laid out.
	                            ScrollView scrollView = 
	                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                            if (scrollView != null)
	                                scrollView.post(new RestoreScrollRunnable(this, scrollView));
	                        }
	                    } else {
	                        if (descriptionHeading != null)
	                            descriptionHeading.setVisibility(View.GONE);
	                        if (descriptionLine != null)
	                            descriptionLine.setVisibility(View.GONE);
	                        if (descriptionText != null)
	                            descriptionText.setVisibility(View.GONE);
	                    }
	                }
	            }
	        } else if (id == PROGRESS_DIALOG) {
	            AudioItem track = trackInfoItem;
	            if (track != null) {
	                SourceType remote = track.getSourceType();
	                if (remote.isLiveStream()) {
	                    trackInfoItem = track;
	                    StreamStatusCallback callback = new StreamStatusCallback(this, track);
	                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
	                    loadTask = task;
	                    task.execute(track.getUri());
	                } else {
	                    trackInfoItem = track;
	                    MetadataResultListener callback = new MetadataResultListener(this, track);
	                    if (track.isAsset()) {
	                        MetadataTask task = new MetadataTask(callback);
	                        loadTask = task;
	                        try {
	                            String path = track.getUri();
	                            // The asset path is the playlist folder plus the URI, or DIR_NAME
	                            // when there is no playlist. Folder F and URI a.mp3 give F/a.mp3;
	                            // an empty or null folder leaves the URI unchanged.
	                            String folderName = playlist != null ? playlist.getFolder() : DIR_NAME;
	                            if (folderName != null) {
	                                if (!"".equals(folderName)) {
	                                    path = folderName + "/" + path;
	                                }
	                            }
	                            AssetFileDescriptor fd = getAssets().openFd(path);
	                            task.execute(fd);
	                        } catch (IOException e) {
	                            // When the open fails, the fetch state is cleared and
	                            // ShowTrackInfoRunnable is posted to run after this callback
	                            // returns.
	                            e.printStackTrace();
	                            loadTask = null;
	                            trackInfoItem = null;
	                            if (handler != null)
	                                handler.post(new ShowTrackInfoRunnable(this, track));
	                        }
	                    } else {
	                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
	                        loadTask = task;
	                        task.execute(track.getUri());
	                    }
	                }
	            } else if (handler != null)
	                handler.post(new ShowErrorToast(this));
	       } 
}
	 /**
	  * Checks the repeat submenu entry that matches the stored mode; any mode other than ONE_TRACK
	  * or ALL_TRACKS checks the off entry.
	  */
	 @Override
public boolean onPrepareOptionsMenu(Menu menu) {
        int selection = R.id.repeat_mode_off;
        MenuItem modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                       case ONE_TRACK:
                           selection = R.id.repeat_mode_single;
                       break;
                       case ALL_TRACKS:
                           selection = R.id.repeat_mode_all;
                       break;
                       default:
                       break;
                }
                MenuItem item = subMenu.findItem(selection);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * For an expandable list, coming back from stopped refreshes it based on the manager's saved
	 * status. EXPANDED rebuilds the list, SAVED reloads the file with a one-day maximum age, and
	 * any other status leaves it alone.
	 */
	@Override
protected void onRestart() {
		super.onRestart();
	        if (playlistIsExpandable) {
	            AdController.onAppForeground();
	            PlaylistStatus status = 
	                Audio32186_PlaylistManager.loadStatus(this);
	            if (status == PlaylistStatus.EXPANDED) {
	                expandPlaylist();
	            } else if (status == PlaylistStatus.SAVED) {
	                loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
	            }
	        }
 
	}
  /**
   * The list state is held until onResume applies it.
   */
  @Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	      super.onRestoreInstanceState(savedInstanceState);
	        listState = savedInstanceState.getParcelable(LIST_STATE);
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
	 /**
	  * Marks the teardown as a configuration change so onDestroy leaves playback running. This
	  * runs after onStop, so onPause does not clear the flag first.
	  */
	 @Override
	    public Object onRetainNonConfigurationInstance() {
	        final Object stateToSave = super.onRetainNonConfigurationInstance();
	        retainingConfiguration = true;
	        return stateToSave;
	    }
	/**
	 * Saves list state, fetch and dialog state, the spinner and refresh flags, and the status text
	 * for onCreate and onRestoreInstanceState. The dialog's scroll offset is captured only while
	 * the dialog is shown and its view exists; otherwise that key is not written.
	 */
	@Override
	    public void onSaveInstanceState(Bundle outState) {
		  super.onSaveInstanceState(outState);
	        listState = getListView().onSaveInstanceState();

	          outState.putParcelable(LIST_STATE, listState);
	          if (trackInfoItem != null) 
	                outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
	            outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
	            if (showingTrackInfo && (trackInfoView != null)) {
	                View scrollView = trackInfoView.findViewById(R.id.scrollview);
	                if (scrollView != null) {
	                    trackInfoScrollY = scrollView.getScrollY();
	                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
	                }
	            }
	            outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
	            outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
	            outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
	            outState.putString(TRACK_INFO_YEAR, trackInfoYear);
	            outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
	            outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
	            outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
	            outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
	            outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
	            outState.putString(STATUS_TEXT, statusText);
	  
	    }

	/**
	 * Publishes this instance in started and binds the player service with a start intent, unless
	 * it is already bound or a bind is pending. It always binds the cache service, and registers
	 * each of the three receivers only if it is not already registered. onStop undoes all of it,
	 * so the receivers see broadcasts only while the activity is started.
	 */
	@Override
	protected void onStart() {
		      super.onStart();
		      started = this;
		  
	         AdController.showInterstitial(this); 
	         ActivityNavigation.selectNavigationItem(getSupportActionBar(), themeIndex);
	           playbackMode = PodcastPreferences.getPlayerMode(this);
	            if (!serviceBound && !bindPending) {
	                bindPending = true;
	                Intent intent = new Intent("xq55.brisanix.soundboard.action.START",
	                                               null, this, SoundboardService.class);
	                intent.putExtra("xq55.brisanix.extra.PLAYER_TYPE", 
	                                1);
	                // bindPending blocks a second bind from playTrack or a later onStart until
	                // onStop resets it.
	                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	            }
	            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	            if (audioServiceReceiver == null) {
	                IntentFilter filter = new IntentFilter("xq55.brisanix.broadcast.STATE_CHANGED");
	                filter.addAction("xq55.brisanix.broadcast.NOW_PLAYING_TEXT_CHANGED");
	                filter.addAction("xq55.brisanix.broadcast.POSITION_CHANGED");
	                filter.addAction("xq55.brisanix.broadcast.TRACK_CHANGED");
	                filter.addAction("xq55.brisanix.broadcast.ERROR");
	                filter.addCategory(Intent.CATEGORY_DEFAULT);
	                audioServiceReceiver = new Audio32186$AudioServiceReceiver(this);
	                if (audioServiceReceiver != null)
	                    registerReceiver(audioServiceReceiver, filter);
	            }
	            
	            
	            
	            if (ringtoneReceiver == null) {
	                IntentFilter filter = new IntentFilter("xq55.brisanix.SetRingtoneService.RINGTONE_SET");
	                    filter.addAction("xq55.brisanix.SetRingtoneService.ERROR");
	                filter.addCategory(Intent.CATEGORY_DEFAULT);
	                ringtoneReceiver = new Audio32186$SetRingtoneReceiver(this);
	                if (ringtoneReceiver != null)
	                    registerReceiver(ringtoneReceiver, filter);
	            }

	            if (playlistManagerReceiver == null) {
	                IntentFilter filter = 
	                    new IntentFilter("xq55.brisanix.Audio32186.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                    filter.addAction("xq55.brisanix.Audio32186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    filter.addAction("xq55.brisanix.Audio32186.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                    filter.addAction("xq55.brisanix.Audio32186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                    filter.addAction("xq55.brisanix.Audio32186.PlaylistManager.broadcast.ERROR");
	                filter.addCategory(Intent.CATEGORY_DEFAULT);
	                playlistManagerReceiver = new Audio32186$PlaylistManagerReceiver(this);
	                if (playlistManagerReceiver != null)
	                    registerReceiver(playlistManagerReceiver, filter);
	            }
	       
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is already saving,
	 * cancels the cache refresh, unbinds both services and unregisters the receivers. It then
	 * drops cached views and hides the spinner. The cache connection is unbound without a check
	 * because onStart binds it every time.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		started = null;
		if (playlistIsExpandable && !Audio32186_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		unbindService(cacheConnection);
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		progressBar = null;
		hideRefreshProgress();
		AdController.onAppBackground();
	}

	// Stop playback when the user leaves, unless the activity is only being recreated.
	@Override
	protected void onUserLeaveHint() {
		if ((audioService != null) && !retainingConfiguration && audioService.isPlaying())
			startService(new Intent(audioService.getStopAction(), null,
					this, audioService.getClass()));
	}

	private Audio32186$AudioServiceReceiver audioServiceReceiver;
	private Audio32186$SetRingtoneReceiver ringtoneReceiver;	
	private Audio32186$PlaylistManagerReceiver playlistManagerReceiver;
	private Toast statusToast = null;
	private ServiceConnection playerConnection = new ActivityServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	/**
	 * Bundle keys; each must be the same for the put in onSaveInstanceState and the get in
	 * onCreate or onRestoreInstanceState.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	
	 /**
	  * Dialog ids; they must stay distinct because onCreateDialog and onPrepareDialog switch on
	  * them.
	  */
	 private static final int TRACK_INFO_DIALOG = 2;
	
	 private static final int ABOUT_DIALOG = 0;
	 private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LIST_STATE = "listState";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String LIST_TOP= "listTop";
	private static final String STATUS_TEXT = "StatusText";
	private static final String LIST_INDEX = "listIndex";
	private static final int PROGRESS_DIALOG = 3;
	/**
	 * Preference file for the repeat mode; list position is stored through getPreferences instead.
	 */
	private static final String PREFS_NAME = "xq55.brisanix.SoundBoardActivity";

    private static final String REPEAT_MODE = "REPEAT_MODE";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	/**
	 * Used as the playlist id and as the asset folder when there is no playlist.
	 */
	private static final String DIR_NAME = "Audio32186/playlist_288541_99921_32186";

	/**
	 * One day, the usual maximum age passed to loadPlaylist.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	

/**
 * loadPlaylist, expandPlaylist and savePlaylist all name this file, so they read and write the
 * same saved playlist.
 */
private static final String PLAYLIST_FILENAME = "Audio32186_playlist.json";
}
