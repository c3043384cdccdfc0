/*
 * Shows one soundboard playlist in a list and drives playback, caching and sound setting through
 * services. onStart binds the audio and cache services and registers three broadcast receivers;
 * onStop saves the playlist, unbinds and unregisters, so the receivers and service fields are live
 * only between those calls. The playlist is either built from resource arrays or comes from a
 * playlist manager service that loads, expands and saves it as JSON and answers by broadcasts,
 * which PlaylistManagerReceiver applies back here. Repeat mode lives in shared preferences, and
 * track info is fetched by tasks started from a progress dialog and kept across restarts through
 * the saved-state bundle.
 */
package app.brisanix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListAdapter;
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

public class Audio32189
   extends SherlockListActivity
   implements View.OnClickListener
{

   /**
    * Navigation index of this activity; -1 means not yet resolved, so onCreate asks
    * ActivityNavigation for it only then.
    */
   int selectedIndex = -1;
   /**
    * Playlist shown in the list; PlaylistManagerReceiver replaces it when a load or expansion
    * finishes, and it can be null until the first result arrives.
    */
   Playlist playlist;
   private ImageView backgroundImage;
   private PlayerMode playerType = PlayerMode.STREAM;
   /**
    * One toast reused by setRepeatMode, so repeated taps change its text instead of stacking new
    * toasts.
    */
   private Toast toast = null;
   private TextView trackTitleView;
   /**
    * Text last put in the title view, saved in the bundle so that an error message survives a
    * restart.
    */
   private String statusText;
   /**
    * The seek bar and time view are read by AudioServiceReceiver; onStop nulls the seek bar, which
    * makes position broadcasts skip their update.
    */
   SeekBar seekBar;
   TextView timeCurrentView;
   /**
    * bindRequested keeps onStart and playTrack from binding the audio service twice; onStop resets
    * both flags after unbinding.
    */
   boolean serviceBound = false;
   private boolean bindRequested = false;
   private final Handler handler = new Handler();
   /**
    * Added to list positions to turn them into playlist indexes in the click and context menu
    * handlers.
    */
   private int listOffset;
   /**
    * List scroll state from the saved bundle, applied in onResume and then dropped.
    */
   private Parcelable listState;
   AudioService audioService;
   AudioCacheService audioCacheService;
   boolean cacheServiceConnected;
   private Audio32189$AudioServiceReceiver audioServiceReceiver;
   private Audio32189$SetRingtoneReceiver ringtoneReceiver;
   private Audio32189$PlaylistManagerReceiver playlistManagerReceiver;
   private MenuItem refreshMenuItem;
   /**
    * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
    * shows the spinner once the item is available.
    */
   private boolean refreshPending;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Whether the playlist comes from the playlist manager rather than straight from the resource
    * arrays; it gates the reloads in onRestart and the save in onStop.
    */
   private boolean playlistExpandable;
   /**
    * True from onRetainNonConfigurationInstance until the next onPause, so onDestroy and
    * onUserLeaveHint can tell a configuration change apart and leave playback running.
    */
   private boolean configChanging;
   /**
    * Whether the options menu keeps the refresh item; it is saved across restarts.
    */
   private boolean needRefreshAction;
   /**
    * The task started by updateCacheStatus, cancelled in onStop.
    */
   private CacheRefreshTaskCopy cacheRefreshTask;
   /**
    * Track info state kept across restarts through the bundle: whether the dialog is showing, the
    * item being fetched, the text fields onPrepareDialog puts into the dialog, and the dialog's
    * scroll offset.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   AudioItem trackInfoItem;
   CancelableTask loadTask;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   CacheStore cacheStore;
   boolean timeHidden = false;
   // The started activity, whose cache updateCacheStatus() aligns
   static Audio32189 started;

   /**
    * Passed to bindService for the audio service, both in onStart and when playTrack binds on
    * first play.
    */
   private ServiceConnection serviceConnection = new AudioServiceConnection(this);

   /**
    * Bound in every onStart and unbound in every onStop.
    */
   private ServiceConnection cacheServiceConnection = new CacheServiceConnection3(this);

   private CallbackWrapper callbackWrapper = new CallbackWrapper(new BlinkRunnable3(this));

   /**
    * Builds a share line for an item. With a title it is the listening_to text, the title, then
    * album, artist and year in parentheses joined by commas, then the URI for remote items; for
    * example title Song, album A, no artist and year 1999 give listening_to Song (A, 1999).
    * Without a title only the URI follows listening_to, and a null item or one with neither title
    * nor URI gives an empty string.
    */
   private String describeItem(AudioItem item)
   {
      String description = "";

      if (item != null)
      {
         String title = item.getTitle();
         if (title != null && title.length() > 0)
         {
            description = getString(R.string.listening_to);
            description += " " + title;
            boolean hasAlbum = false;
            boolean hasArtist = false;
            String album = item.getAlbum();
            if (album != null && album.length() > 0)
            {
               hasAlbum = true;
            }
            String artist = item.getArtist();
            if (artist != null && artist.length() > 0)
            {
               hasArtist = true;
            }
            String year = item.getYear();
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear)
            {
               description += " (";
               if (hasAlbum)
               {
                  description += album;
                  if (hasArtist)
                  {
                     description += ", " + artist;
                  }
                  if (hasYear)
                  {
                     description += ", " + year;
                  }
               }
               else if (hasArtist)
               {
                  description += artist;
                  if (hasYear)
                  {
                     description += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  description += year;
               }
               description += ")";
            }
            if (item.isRemote())
            {
               if (description.length() > 0)
               {
                  description += " ";
               }
               description += item.getUri();
            }
         }
         else
         {
            String fileName = item.getUri();
            if (fileName != null && fileName.length() > 0)
            {
               description = getString(R.string.listening_to);
               description += " " + item.getUri();
            }
         }
      }

      return description;
   }

   /**
    * Maps a RingtoneManager type to its label for toasts; any other type throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type)
   {
      String retVal = null;
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            retVal = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            retVal = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            retVal = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return retVal;
   }

   /**
    * Sends an item to SetRingtoneService to become the sound of the given type. It needs mounted
    * external storage, an attached playlist and a valid index, and it refuses live streams; each
    * failure shows its own toast. The outcome comes back as broadcasts handled by
    * SetRingtoneReceiver.
    */
   private void setAsSound(int itemNumber,
                           int type)
   {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         AudioItem selectedItem = null;
         if (playlist != null)
         {
            if (playlist.isValidIndex(itemNumber))
            {
               selectedItem = playlist.getItem(itemNumber);
            }
            if (selectedItem != null)
            {
               if (selectedItem.getSourceType().isLiveStream())
               {
                  // Can't set streams as sounds
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                 getSoundTypeName(type)), Toast.LENGTH_LONG).show();
               }
               else
               {
                  // If the device is a phone, or if it's not a ringtone, start the service
                  TelephonyManager telephonyManager =
                     (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                  // A missing TelephonyManager counts as a phone. Only a phone type of NONE
                  // blocks, and only for ringtones, so notification and alarm sounds are still set
                  // on such devices.
                  boolean hasPhone = (telephonyManager == null
                                      || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                  if (hasPhone || type != RingtoneManager.TYPE_RINGTONE)
                  {
                     Intent setRingtoneIntent = new Intent(this,
                                                           SetRingtoneService.class);
                     setRingtoneIntent.putExtra("xq55.brisanix.SetRingtoneService.AUDIO_ITEM",
                                                selectedItem);
                     setRingtoneIntent.putExtra("xq55.brisanix.SetRingtoneService.AUDIO_FOLDER",
                                                playlist.getFolder());
                     setRingtoneIntent.putExtra("xq55.brisanix.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(setRingtoneIntent);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                  }
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Shows the current playlist. On first use it creates the PlaylistAdapter, and later it swaps
    * the playlist into the existing adapter; it then restores the scroll spot saved by
    * saveListPosition. A null list view does nothing.
    */
   void updateListView(ListView listView)
   {
      if (listView != null)
      {
         int layoutResId = R.layout.audio_list_row_audio32189;
         ListAdapter listAdapter = getListAdapter();
         if (listAdapter == null)
         {
            listAdapter = new PlaylistAdapter(this, playlist, layoutResId);
            setListAdapter(listAdapter);
         }
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)listAdapter;
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null)
         {
            // The defaults of 0 put the list at its first row when no position was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            int listTop = preferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
         }
      }
   }

   /**
    * Hands a new playlist to the service while keeping the track it is playing. If the service has
    * no playlist it simply takes the new one. Otherwise, when the service's playlist differs from
    * ours but matches the new one, the service's current item is found in the new playlist and
    * made current. A new playlist that does not match is never handed over, because the method
    * returns early. The playback position is copied before the handover.
    */
   final void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null)
         {
            Playlist.prepare();

            // The callers in PlaylistManagerReceiver assign the field before calling, so this also
            // compares the service's playlist with the new one.
            if (!oldPlaylist.isEqualTo(playlist))
            {
               if (!oldPlaylist.matches(newPlaylist))
               {
                  return;
               }

               // Select the item the service is playing in the new playlist
               int trackIndex = oldPlaylist.getCurrentIndex();
               if (trackIndex == -1
                   || !AudioItem.isSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     trackIndex = newPlaylist.indexOf(currentItem);
                     if (trackIndex == -1)
                     {
                        // If it wasn't found by audio item, look for its path
                        trackIndex = newPlaylist.indexOf(currentItem.getUri());
                     }
                  }
                  else
                  {
                     trackIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(trackIndex))
               {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }

            // Copied even when the playlists are equal, so the new playlist carries the service's
            // current position.
            newPlaylist.setPlaybackPosition(audioService.getPlaybackPosition());
         }

         // Give the new playlist to the service
         audioService.setPlaylist(newPlaylist);
         audioService.refresh();
      }
   }

   /**
    * Remembers the text for the saved state and shows it. The view is looked up lazily because
    * playTrack and onStop clear the cached reference.
    */
   void setTrackTitle(String value)
   {
      statusText = value;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(value);
      }
   }

   /**
    * Applies a repeat mode to the service, to the playlist and to the shared preferences file that
    * getRepeatMode reads, then shows the text in the reused toast. A null or empty text skips the
    * toast, which is how the options menu calls it.
    */
   private void setRepeatMode(RepeatMode repeatMode,
                              String text)
   {
      // Save it to the service if possible
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }

      // Save it to the playlist
      if (playlist != null)
      {
         playlist.setRepeatMode(repeatMode);
      }

      // Save it to preferences
      SharedPreferences preferences = getSharedPreferences("xq55.brisanix.SoundBoardActivity",
                                                           Context.MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            // Stored by enum name, which getRepeatMode turns back with valueOf.
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (text != null && text.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Asks the playlist manager to load the playlist saved under the file name that savePlaylist
    * and expandPlaylist also use, passing maxAge as MAX_AGE_MILLISECS. The answer comes back as a
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void requestPlaylistLoad(long maxAge)
   {
      Intent loadPlaylistIntent = new Intent("xq55.brisanix.Audio32189.PlaylistManager.action.LOAD", null, this,
                                             Audio32189_PlaylistManager.class);
      loadPlaylistIntent.putExtra("xq55.brisanix.PlaylistManager.extra.FILENAME", "Audio32189_playlist.json");
      loadPlaylistIntent.putExtra("xq55.brisanix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadPlaylistIntent);
   }

   /**
    * Makes the track current, hands the whole playlist to the service and starts the service's
    * play action at that index. If the service is not bound yet, it is bound with the same intent,
    * and bindRequested keeps onStart from binding again. Nothing is sent when the service is
    * missing or the adapter has no item at that position.
    */
   private void playTrack(int trackNumber)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackNumber);
      }

      ListAdapter listAdapter = getListAdapter();
      AudioItem audioItem = (AudioItem)listAdapter.getItem(trackNumber);
      if (audioItem != null && audioService != null)
      {
         // Send the playlist to the service
         audioService.setPlaylist(playlist);
         audioService.refresh();

         // Play the track using the service
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("xq55.brisanix.extra.TRACK_INDEX", trackNumber);
         startService(intent);
         // Dropping the cached view makes setTrackTitle look it up again.
         trackTitleView = null;
         if (!serviceBound)
         {
            // Bind to the service
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Saves the first visible row and its top pixel offset. For example, row 5 first with its top
    * 20 pixels above the list gives listIndex 5 and listTop -20, which updateListView passes to
    * setSelectionFromTop. An empty list saves an offset of 0.
    */
   private void saveListPosition()
   {
      int listIndex = getListView().getFirstVisiblePosition();
      View topView = getListView().getChildAt(0);
      int listTop = (topView == null) ? 0 : topView.getTop();

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putInt("listIndex", listIndex);
            editor.putInt("listTop", listTop);
            editor.commit();
         }
      }
   }

   /**
    * True when the service plays a playlist that matches ours. The receiver and the prev and next
    * buttons use it to decide whether the service or the local playlist moves.
    */
   final boolean isPlayingPlaylist()
   {
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   /**
    * An item counts as cached when the cache service maps its path to a file that exists; without
    * the bound cache service, or with a null or empty path, the answer is false.
    */
   boolean isCached(String path)
   {
      return audioCacheService != null && path != null && path.length() > 0
             && new File(audioCacheService.getItemPath(path)).exists();
   }

   // Starts aligning the cache with the playlist and the player; false when no activity is started
   static boolean updateCacheStatus()
   {
      Audio32189 audio = started;
      if (audio == null)
      {
         return false;
      }
      // Each call replaces the field with a new task, and onStop cancels only the latest one.
      audio.cacheRefreshTask = new CacheRefreshTaskCopy();
      audio.cacheRefreshTask.audio = audio;
      audio.cacheRefreshTask.execute();
      return true;
   }

   // Currently has no effect
   static boolean updatePlaybackControls()
   {
      return false;
   }

   /**
    * Looks up the time view lazily, as the receiver does, and does nothing if the layout has no
    * such view.
    */
   void setCurrentTimeText(String text)
   {
      if (timeCurrentView == null)
      {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if (timeCurrentView != null)
      {
         timeCurrentView.setText(text);
      }
   }

   // Forget the track info dialog and its scroll position
   void resetTrackInfoDialog()
   {
      // Removing dialog 2 makes the next showDialog(2) build it again in onCreateDialog and fill
      // it in onPrepareDialog; the saved scroll offset is zeroed as well.
      removeDialog(2);
      trackInfoScrollY = 0;
   }

   // Have the track info dialog built anew from the track info fields
   void prepareTrackInfoView()
   {
      // Only drops dialog 2, so the next showDialog(2) inflates a fresh view from the current
      // track info fields.
      removeDialog(2);
   }

   // Forget the finished track info task and its item
   void updateTrackInfoState()
   {
      // With loadTask cleared, the cancels in onDestroy and in the progress dialog have nothing
      // left to cancel.
      loadTask = null;
      trackInfoItem = null;
   }

   // Forget the cache service once it is gone
   void clearCacheState()
   {
      // From here on, isCached reports false.
      audioCacheService = null;
      cacheStore = null;
   }

   /**
    * Builds the share intent in three tiers. While the service plays, the text is its now-playing
    * text, unless that is the no_track placeholder, plus the URI of a remote item. Otherwise it is
    * the playlist's current item through describeItem. When both give nothing, it is listening_to
    * with this activity's navigation title.
    */
   private Intent createShareIntent()
   {
      Intent intent = null;
      String listeningTo = "";
      if (audioService != null && audioService.isPlaying())
      {
         String title = audioService.getNowPlayingText();
         if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
         {
            listeningTo = getString(R.string.listening_to);
            listeningTo += " " + title;
         }
         AudioItem item = audioService.getCurrentItem();
         if (item != null && item.isRemote())
         {
            if (listeningTo.length() > 0)
            {
               listeningTo += " ";
            }
            listeningTo += item.getUri();
         }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
         listeningTo = describeItem(playlist.getCurrentItem());
      }
      if (listeningTo.length() == 0)
      {
         String title = ActivityNavigation.getActivityTitle(this, selectedIndex);
         listeningTo = getString(R.string.listening_to);
         listeningTo += " " + title;
      }
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

      return intent;
   }

   /**
    * Reads the repeat mode from the shared preferences that setRepeatMode writes, defaulting to
    * OFF when nothing is stored. The playlist, service and OFF fallbacks apply only when no
    * preferences object is returned.
    */
   final RepeatMode getRepeatMode()
   {
      RepeatMode repeatMode = null;

      // Get it from preferences
      SharedPreferences preferences = getSharedPreferences("xq55.brisanix.SoundBoardActivity",
                                                           Context.MODE_PRIVATE);
      if (preferences != null)
      {
         repeatMode =
            RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }

      if (repeatMode == null)
      {
         // Get it from the playlist
         if (playlist != null)
         {
            repeatMode = playlist.getRepeatMode();
         }
         // Get the service's value if available
         else if (audioService != null)
         {
            repeatMode = audioService.getRepeatMode();
         }
         // Default to none if not available from other sources
         else
         {
            repeatMode = RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   final ShuffleMode getShuffleMode()
   {
      ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

      if (shuffleMode == null)
      {
         // Get it from the playlist
         if (playlist != null)
         {
            shuffleMode = playlist.getShuffleMode();
         }
         // Get the service's value if available
         else if (audioService != null)
         {
            shuffleMode = audioService.getShuffleMode();
         }
         // Default to none if not available from other sources
         else
         {
            shuffleMode = ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Turns the refresh item into an indeterminate spinner. Before onCreateOptionsMenu has set the
    * item, it only records refreshPending, so the spinner appears when the menu is built.
    */
   private void showRefreshProgress()
   {
      if (refreshMenuItem != null)
      {
         refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         refreshPending = false;
      }
      else
      {
         refreshPending = true;
      }
   }

   /**
    * Restores the refresh item and clears any pending request, so a spinner asked for before the
    * menu existed is not shown later.
    */
   final void hideRefreshProgress()
   {
      if (refreshMenuItem != null)
      {
         refreshMenuItem.setActionView(null);
      }
      refreshPending = false;
   }

   @Override
   protected void onActivityResult(int requestCode,
                                   int resultCode,
                                   Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      // AdController gets its turn before the default back handling finishes the activity.
      AdController.onBackPressed(this);

      super.onBackPressed();
   }

   /**
    * Handles the playback buttons. Play hands the playlist to the service and starts it at the
    * playlist's current index, or at 0 without a playlist. Pause and stop reach the service only
    * while it is bound. Prev and next move the service when it plays our playlist; otherwise they
    * move the local selection and redraw the list. The repeat box cycles OFF, ONE_TRACK,
    * ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int viewId = view.getId();
         switch (viewId)
         {
            case R.id.play:
               if (audioService != null)
               {
                  // Send the playlist to the service
                  audioService.setPlaylist(playlist);
                  audioService.refresh();
                  // Start the service
                  Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                                 audioService.getClass());
                  int playIndex = 0;
                  if (playlist != null)
                  {
                     playIndex = playlist.getCurrentIndex();
                  }
                  playIntent.putExtra("xq55.brisanix.extra.TRACK_INDEX", playIndex);
                  playIntent.putExtra("xq55.brisanix.extra.PLAYER_TYPE", 1);
                  startService(playIntent);
               }
               break;
            case R.id.pause:
               if (audioService != null)
               {
                  // Send the pause intent to the service
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
               break;
            case R.id.stop:
               if (audioService != null)
               {
                  // Send the stop intent to the service
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
               break;
            case R.id.prev:
               if (isPlayingPlaylist())
               {
                  startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
               }
               else if (playlist != null)
               {
                  playlist.previous();
                  BaseAdapter adapter = (BaseAdapter)getListAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            case R.id.next:
               if (isPlayingPlaylist())
               {
                  startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
               }
               else if (playlist != null)
               {
                  playlist.advance(AdvanceMode.MANUAL);
                  BaseAdapter adapter = (BaseAdapter)getListAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;
            case R.id.indicator_shuffle_box:
               ShuffleMode shuffleMode = getShuffleMode();
               if (shuffleMode == ShuffleMode.SEQUENTIAL)
               {
                  shuffleMode = ShuffleMode.SHUFFLE;
               }
               else
               {
                  shuffleMode = ShuffleMode.SEQUENTIAL;
               }
               break;
            case R.id.indicator_repeat_box:
               RepeatMode currentRepeatMode = getRepeatMode();
               switch (currentRepeatMode)
               {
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
               break;
         }
      }
   }

   /**
    * Runs a context menu choice on the playlist item at listOffset plus the menu item id, with the
    * group id choosing the action. An id of -1 and unknown groups go to the superclass. Groups 1
    * to 3 set sounds and group 4 shares, each only while its enabled flag is on.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem menuItem)
   {
      boolean result = true;
      int itemId = menuItem.getItemId();
      if (itemId != -1)
      {
         int itemNumber = listOffset + itemId;
         switch (menuItem.getGroupId())
         {
            case 1:
               if (ringtoneEnabled)
               {
                  setAsSound(itemNumber, RingtoneManager.TYPE_RINGTONE);
               }
               break;
            case 2:
               if (notificationEnabled)
               {
                  setAsSound(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
            case 3:
               if (alarmEnabled)
               {
                  setAsSound(itemNumber, RingtoneManager.TYPE_ALARM);
               }
               break;
            case 4:
               if (shareEnabled)
               {
                  Intent shareIntent = null;
                  if (playlist != null)
                  {
                     AudioItem selectedItem = playlist.getItem(itemNumber);
                     if (selectedItem != null)
                     {
                        String itemDescription = describeItem(selectedItem);
                        if (itemDescription.length() == 0)
                        {
                           String title = ActivityNavigation.getActivityTitle(this, selectedIndex);
                           itemDescription = getString(R.string.listening_to);
                           itemDescription += " " + title;
                        }
                        // Share it
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                  }
                  // Start the share activity
                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }
               break;
            // Keeps the item for the progress dialog; onPrepareDialog for dialog 3 starts the
            // track info task for it.
            case 6:
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(itemNumber);
                  if (selectedItem != null)
                  {
                     selectedItem.getSourceType().isLiveStream();
                     trackInfoItem = selectedItem;
                     // Show the "getting track info" dialog
                     showDialog(3);
                  }
               }
               break;
            // With the cache service bound, the download starts directly; otherwise a DOWNLOAD
            // intent starts the service with the same URI. This group asks for autoplay and group
            // 12 does not. Live streams and items that are not downloadable are skipped.
            case 11:
            {
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(itemNumber);
                  // Live streams can't be downloaded
                  if (selectedItem != null && selectedItem.isDownloadable()
                      && !selectedItem.getSourceType().isLiveStream())
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.startDownload(selectedItem.getUri(), false, true);
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("xq55.brisanix.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                        cacheIntent.putExtra("xq55.brisanix.extra.FROM_URI", selectedItem.getUri());
                        cacheIntent.putExtra("xq55.brisanix.extra.AUTOPLAY", true);
                        startService(cacheIntent);
                     }
                  }
               }
            }
            break;
            case 12:
            {
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(itemNumber);
                  // Live streams can't be downloaded
                  if (selectedItem != null && selectedItem.isDownloadable()
                      && !selectedItem.getSourceType().isLiveStream())
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.startDownload(selectedItem.getUri(), false, false);
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("xq55.brisanix.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                        cacheIntent.putExtra("xq55.brisanix.extra.FROM_URI", selectedItem.getUri());
                        cacheIntent.putExtra("xq55.brisanix.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                     }
                  }
               }
            }
            break;
            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13:
            {
               // Canceling selected item cache
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem selectedItem = playlist.getItem(itemNumber);
                  if (selectedItem != null)
                  {
                     audioCacheService.cancelDownload(selectedItem.getUri());
                  }
               }
            }
            break;
            // Groups 14 and 15 both play the item through playTrack.
            case 14:
               playTrack(itemNumber);
               break;
            case 15:
               playTrack(itemNumber);
               break;
            // Pause and stop act only when the chosen item is the current item of the playlist the
            // service is playing, so another row cannot interrupt it.
            case 16:
            {
               // Pause playing item
               if (audioService != null && playlist != null
                   && playlist.matches(audioService.getPlaylist())
                   && playlist.isCurrentIndex(itemNumber))
               {
                  audioService.refresh();
                  audioService.setAutoPlay(false);
                  // Send the pause intent to the service
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
               break;
            }
            case 17:
            {
               // Stop selected track
               if (audioService != null && playlist != null
                   && playlist.matches(audioService.getPlaylist())
                   && playlist.isCurrentIndex(itemNumber))
               {
                  audioService.refresh();
                  audioService.setAutoPlay(false);
                  // Send the stop intent to the service
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
               break;
            }
            // Puts the item's saved progress back to 0. If it is the service's current item, the
            // service is reset first; otherwise only the cache service is updated, and without the
            // cache service nothing changes. The list redraws only when something changed.
            case 18:
            {
               // Reset the item's progress to the beginning
               boolean needRefresh = false;
               if (audioService != null && playlist != null)
               {
                  // If it's the playing one, reset the service first
                  if (playlist.matches(audioService.getPlaylist())
                      && playlist.isCurrentIndex(itemNumber))
                  {
                     audioService.refresh();
                     audioService.setAutoPlay(false);
                     audioService.reset();
                     if (audioCacheService != null)
                     {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemNumber), 0);
                     }
                     needRefresh = true;
                  }
                  else if (audioCacheService != null)
                  {
                     audioCacheService.setItemProgress(playlist.getItemUri(itemNumber), 0);
                     needRefresh = true;
                  }
                  if (needRefresh)
                  {
                     BaseAdapter adapter = (BaseAdapter)getListAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
            {
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(itemNumber);
                  if (selectedItem != null)
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.deleteCachedFile(selectedItem.getUri());
                     }
                     else
                     {
                        Intent deleteIntent = new Intent("xq55.brisanix.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                        deleteIntent.putExtra("xq55.brisanix.extra.FROM_URI", selectedItem.getUri());
                        startService(deleteIntent);
                     }
                  }
               }
            }
            break;
            default:
               result = super.onContextItemSelected(menuItem);
               break;
         }
      }
      else
      {
         result = super.onContextItemSelected(menuItem);
      }

      return result;
   }

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The saved track info flags are read before the playlist branch below, which uses them to
      // choose the load's maximum age.
      super.onCreate(savedInstanceState);

      setContentView(R.layout.audio_list);
      // An index that is already set is kept; it is resolved only while it is still -1.
      if (selectedIndex == -1)
      {
         selectedIndex = ActivityNavigation.getActivityIndex(this);
      }
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
      {
         // Prepare it for navigation
         ActivityNavigation.configureActionBar(actionBar, false);
         ActivityNavigation.setupNavigationSpinner(actionBar, selectedIndex);
      }

      ListView listView = getListView();
      // A long press on a row opens the menu built in onCreateContextMenu.
      registerForContextMenu(listView);

      backgroundImage = (ImageView)findViewById(R.id.background_image);

      if (backgroundImage != null)
      {
            backgroundImage.setImageResource(R.drawable.audio32189_background_image);
      }

      View backgroundFrosting = findViewById(R.id.background_frosting);
      if (backgroundFrosting != null)
      {
         backgroundFrosting.setBackgroundColor(0x7F333333);
      }

      // Whether the track info was showing or being fetched before the config change
      boolean wasShowingTrackInfo = false;

      // Restores what onSaveInstanceState wrote, under the same keys. An item that was still being
      // fetched counts as showing track info too.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         wasShowingTrackInfo = showingTrackInfo;
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null)
         {
            wasShowingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            // Puts a saved error or status text back into the title view.
            setTrackTitle(statusText);
         }
         refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Make sure the playlist manager isn't doing anything
      if (Audio32189_PlaylistManager.isLoadingOrExpanding(this))
      {
         // If it is, don't start another task. Just update the screen if necessary.
         if (savedInstanceState == null)
         {
            // On a fresh start the flags are worked out again, and after a restart the saved ones
            // stand. In either case no new request is sent while the manager is busy, because its
            // result will arrive by broadcast.
            playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio32189_track_types, R.array.Audio32189_track_files);
            needRefreshAction = playlistExpandable;
         }
         // Only an expansion shows the spinner; a load in progress does not.
         if (Audio32189_PlaylistManager.isExpanding(this))
         {
            showRefreshProgress();
         }
      }
      else
      {
         playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio32189_track_types, R.array.Audio32189_track_files);
         if (playlistExpandable)
         {
            // Show the refresh button
            needRefreshAction = true;
            // A maxAge of 0 is sent when track info was showing before the restart; otherwise
            // saved playlists up to one day old are requested.
            long maxAgeMs = 0;
            // Use a one-day maximum age unless track info was being shown
            if (!showingTrackInfo && !wasShowingTrackInfo)
            {
               maxAgeMs = DateUtils.DAY_IN_MILLIS;
            }
            // Ask the playlist manager to load the saved playlist
            requestPlaylistLoad(maxAgeMs);
         }
         else
         {
            // Build the playlist from the resource arrays
            playlist =
               new PlaylistBuilder(this).setId("Audio32189/playlist_288541_99921_32189")
                                                .addTracks(this,
                                                   R.array.Audio32189_track_files,
                                                   R.array.Audio32189_track_titles,
                                                   R.array.Audio32189_track_descriptions,
                                                   R.array.Audio32189_track_types)
                                                .setOrigin(PlaylistOrigin.MANUAL)
                                                .setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode())
                                                .setActivityClassName(getClass().getName())
                                                .build();

            // A playlist built straight from the resource arrays is shown at once, since no
            // manager broadcast will follow.
            updateListView(listView);
         }
      }

      // Volume keys control the music stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdController.showBanner(this, (LinearLayout)findViewById(R.id.contentLayout));

      AnalyticsHelper.init(this);
   }

   /**
    * Builds the long-press menu only for rows backed by a valid playlist index, titled with the
    * item's title. Each entry's id is the raw row position, which onContextItemSelected offsets by
    * listOffset. The group id picks the action: 1 ringtone, 2 notification, 3 alarm, 4 share.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu,
                                   View view,
                                   ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, view, menuInfo);

      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      int position = listOffset + info.position;
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.getTitle());
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled)
         {
            menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled)
         {
            menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled)
         {
            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled)
         {
            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Builds dialogs by id: 0 is the about dialog, 2 shows track info and 3 is the progress dialog
    * shown while track info loads. Dialog 2 inflates trackInfoView, which onPrepareDialog fills
    * and onSaveInstanceState reads for its scroll position.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;

      switch (id)
      {
         // About dialog
         case 0:
         {
            dialog = AboutDialogHelper.createAboutDialog(this);
         }
         break;
         // Track info dialog
         case 2:
         {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView =
               factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                         .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                         {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                               // OK clears all track info so it is not restored after a restart;
                               // cancelling clears only the showing flag and keeps the fetched
                               // fields.
                               trackInfoItem = null;
                               showingTrackInfo = false;
                               trackInfoTitle = null;
                               trackInfoAlbum = null;
                               trackInfoArtist = null;
                               trackInfoYear = null;
                               trackInfoShoutcast = null;
                               trackInfoDescription = null;
                               trackInfoScrollY = 0;
                               dialog.dismiss();
                            }
                         }).setOnCancelListener(new DialogInterface.OnCancelListener()
                         {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                               showingTrackInfo = false;
                               dialog.dismiss();
                            }
                         }).create();
         }
         break;
         // Getting track info dialog
         case 3:
         {
            ProgressDialog pDialog = new ProgressDialog(this);
            dialog = pDialog;
            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling the wait cancels the running task and forgets it.
                  if (loadTask != null)
                  {
                     loadTask.cancel(true);
                     loadTask = null;
                  }
                  // Forget the item whose info was being fetched
                  trackInfoItem = null;

                  // then dismiss the dialog.
                  dialog.dismiss();
               }
            });
         }
         break;
         default:
         {
            dialog = super.onCreateDialog(id);
         }
         break;
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Show the share, repeat mode and refresh menu items
      MenuInflater menuInflater = getSupportMenuInflater();
      menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

      // Show or hide the share menu item
      if (shareMenuEnabled)
      {
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null)
         {
            ShareActionProvider shareActionProvider =
               (ShareActionProvider)menuItem.getActionProvider();
            shareActionProvider.setShareHistoryFileName("share_history.xml");
            // This intent reflects what is playing when the menu is built; the share item in
            // onOptionsItemSelected builds a fresh one.
            shareActionProvider.setShareIntent(createShareIntent());
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // Add the default menu items
      menuInflater.inflate(R.menu.default_options_menu, menu);

      // Show or hide the refresh menu item
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshPending)
         {
            showRefreshProgress();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy()
   {
      // Playback stops when the activity is destroyed for good; during a configuration change
      // configChanging is true and the service keeps playing. Any track info task is cancelled,
      // and the background image drawables are released.
      AdController.onActivityPaused(this);

      super.onDestroy();

      if (audioService != null && !configChanging && audioService.isPlaying())
      {
         Intent stopIntent =
            new Intent(audioService.getStopAction(), null, this,
                                 audioService.getClass());
         startService(stopIntent);
      }

      if (loadTask != null)
      {
         loadTask.cancel(true);
         loadTask = null;
      }
      trackInfoItem = null;
      audioService = null;

      if (backgroundImage != null)
      {
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }
   }

   @Override
   protected void onListItemClick(ListView parent,
                                  View view,
                                  int position,
                                  long id)
   {
      // Clicking a row plays it; negative indexes are ignored.
      int listIndex = listOffset + position;

      if (listIndex >= 0)
      {
         playTrack(listIndex);
      }

      super.onListItemClick(parent, view, position, id);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem)
   {
      // Items not handled here fall through to ActivityNavigation and then to the superclass. The
      // repeat items are handled only when a playlist exists.
      boolean result = false;
      switch (menuItem.getItemId())
      {
         case R.id.stop:
            result = true;
            if (audioService != null)
            {
               // Send the stop intent to the audioService
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         case R.id.refresh:
            result = true;
            // The scroll spot is saved first so that updateListView can restore it when the
            // expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            break;
         case R.id.share:
            startActivity(createShareIntent());
            result = true;
            break;
         case R.id.shuffle_mode_on:
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            break;
         case R.id.shuffle_mode_off:
            shuffleMode = ShuffleMode.SEQUENTIAL;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               result = true;
               setRepeatMode(RepeatMode.OFF, null);
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               result = true;
               setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               result = true;
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            break;
         case R.id.goto_current_track:
            if (playlist != null)
            {
               AudioService service = audioService;
            }
            result = true;
            Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
            break;
      }

      return result || ActivityNavigation.handleMenuItem(this, menuItem)
             || super.onOptionsItemSelected(menuItem);
   }

   @Override
   protected void onPause()
   {
      AdController.preloadInterstitial();

      AdController.onActivityCreated(this);

      // Saving the position on every pause lets updateListView restore it after the playlist is
      // reloaded.
      super.onPause();
      saveListPosition();

      // Clears the flag set by onRetainNonConfigurationInstance, so it cannot carry over into a
      // later real exit.
      configChanging = false;
   }

   @Override
   protected void onPrepareDialog(int id,
                                  Dialog dialog)
   {
      // Fills dialog 2 from the track info fields and starts the fetch for dialog 3.
      super.onPrepareDialog(id, dialog);

      // Track info dialog
      if (id == 2)
      {
         // The artist, album, year, shoutcast and description sections each show with their
         // heading and separator only when their text is non-empty, and are set to GONE otherwise.
         // The title always shows, falling back to no_title.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
               {
                  titleText.setText(trackInfoTitle);
               }
               else
               {
                  titleText.setText(getString(R.string.no_title));
               }
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeadingView != null)
               {
                  artistHeadingView.setVisibility(View.VISIBLE);
               }
               if (artistSeparator != null)
               {
                  artistSeparator.setVisibility(View.VISIBLE);
               }
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeadingView != null)
               {
                  artistHeadingView.setVisibility(View.GONE);
               }
               if (artistSeparator != null)
               {
                  artistSeparator.setVisibility(View.GONE);
               }
               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumSeparator = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeadingView != null)
               {
                  albumHeadingView.setVisibility(View.VISIBLE);
               }
               if (albumSeparator != null)
               {
                  albumSeparator.setVisibility(View.VISIBLE);
               }
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeadingView != null)
               {
                  albumHeadingView.setVisibility(View.GONE);
               }
               if (albumSeparator != null)
               {
                  albumSeparator.setVisibility(View.GONE);
               }
               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearSeparator = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeadingView != null)
               {
                  yearHeadingView.setVisibility(View.VISIBLE);
               }
               if (yearSeparator != null)
               {
                  yearSeparator.setVisibility(View.VISIBLE);
               }
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeadingView != null)
               {
                  yearHeadingView.setVisibility(View.GONE);
               }
               if (yearSeparator != null)
               {
                  yearSeparator.setVisibility(View.GONE);
               }
               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeadingView != null)
               {
                  shoutcastHeadingView.setVisibility(View.VISIBLE);
               }
               if (shoutcastSeparator != null)
               {
                  shoutcastSeparator.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeadingView != null)
               {
                  shoutcastHeadingView.setVisibility(View.GONE);
               }
               if (shoutcastSeparator != null)
               {
                  shoutcastSeparator.setVisibility(View.GONE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeadingView != null)
               {
                  descriptionHeadingView.setVisibility(View.VISIBLE);
               }
               if (descriptionSeparator != null)
               {
                  descriptionSeparator.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Posted so the scroll runs after the dialog lays out the new text, which
                     // fullScroll needs in order to reach the bottom.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeadingView != null)
               {
                  descriptionHeadingView.setVisibility(View.GONE);
               }
               if (descriptionSeparator != null)
               {
                  descriptionSeparator.setVisibility(View.GONE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      // Getting track info dialog
      else if (id == 3)
      {
         // Picks the task by item kind. Live streams go to RemoteTrackInfoTask with the URI,
         // assets go to MetadataTask with a file descriptor, and other items go to
         // StreamTrackInfoTask with the URI. The task is kept in loadTask so that the progress
         // dialog and onDestroy can cancel it.
         AudioItem item = trackInfoItem;
         if (item != null)
         {
            if (item.getSourceType().isLiveStream())
            {
               trackInfoItem = item;
               ItemStatsListener streamListener = new ItemStatsListener(this, item);
               RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(streamListener);
               loadTask = streamTask;

               streamTask.execute(new String[] { item.getUri() });
            }
            else
            {
               trackInfoItem = item;
               MetadataCallback listener = new MetadataCallback(this, item);
               if (item.isAsset())
               {
                  MetadataTask assetTask = new MetadataTask(listener);
                  loadTask = assetTask;
                  try
                  {
                     String fileName = item.getUri();
                     // The asset path is the playlist folder and the URI joined by a slash, for
                     // example folder f and URI a.mp3 give f/a.mp3; an empty folder leaves the URI
                     // alone. Without a playlist, the same string used as the playlist id serves
                     // as the folder.
                     String dirName = playlist != null ? playlist.getFolder() : "Audio32189/playlist_288541_99921_32189";
                     String filePath = fileName;
                     if (dirName != null && !"".equals(dirName))
                     {
                        filePath = dirName + "/" + fileName;
                     }

                     AssetFileDescriptor afd = getAssets().openFd(filePath);
                     assetTask.execute(new AssetFileDescriptor[] { afd });
                  }
                  catch (IOException e)
                  {
                     // When the asset cannot be opened, the task and item are dropped and
                     // ShowTrackInfoRunnable2 is posted for the item.
                     e.printStackTrace();
                     loadTask = null;
                     trackInfoItem = null;
                     if (handler != null)
                     {
                        handler.post(new ShowTrackInfoRunnable2(this,
                                                                               item));
                     }
                  }
               }
               else
               {
                  StreamTrackInfoTask fileTask = new StreamTrackInfoTask(listener);
                  loadTask = fileTask;
                  fileTask.execute(new String[] { item.getUri() });
               }
            }
         }
         else
         {
            // With no item to fetch, ShowTrackErrorRunnable is posted instead.
            if (handler != null)
            {
               handler.post(new ShowTrackErrorRunnable(this));
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Checks the repeat submenu entry that matches the stored mode, with OFF as the starting
      // choice.
      MenuItem menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null)
      {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
         {
            RepeatMode repeatMode = getRepeatMode();
            int menuResId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case OFF:
                  menuResId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  menuResId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  menuResId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            menuItem = subMenu.findItem(menuResId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestart()
   {
      // On return from the background, an expandable playlist is refreshed according to the
      // manager's stored status: EXPANDED expands again and SAVED reloads with a one-day maximum
      // age, while other statuses change nothing.
      super.onRestart();
      if (playlistExpandable)
      {
         AdController.onAppForeground();

         PlaylistStatus playlistStatus = Audio32189_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle)
   {
      super.onRestoreInstanceState(bundle);
      // Kept until onResume, where the list restores it.
      listState = bundle.getParcelable("listState");
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      if (listState != null)
      {
         // Restored after onStart and onRestoreInstanceState, then cleared so a later resume does
         // not jump back.
         getListView().onRestoreInstanceState(listState);
         listState = null;
      }

      AdController.onActivityResumed(this);
   }

   @Override
   public Object onRetainNonConfigurationInstance()
   {
      // Runs during a configuration change before onDestroy, and the flag stops onDestroy from
      // stopping playback.
      configChanging = true;
      return super.onRetainNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle bundle)
   {
      // Writes the keys that onCreate and onRestoreInstanceState read back. The dialog's scroll
      // offset is stored only while the track info dialog is showing with a view.
      super.onSaveInstanceState(bundle);
      listState = getListView().onSaveInstanceState();
      bundle.putParcelable("listState", listState);
      if (trackInfoItem != null)
      {
         bundle.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
         if (trackInfoScrollView != null)
         {
            trackInfoScrollY = trackInfoScrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", trackInfoTitle);
      bundle.putString("TrackInfoAlbum", trackInfoAlbum);
      bundle.putString("TrackInfoArtist", trackInfoArtist);
      bundle.putString("TrackInfoYear", trackInfoYear);
      bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
      bundle.putBoolean("NeedRefreshAction", needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
      bundle.putString("StatusText", statusText);
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      // Published for updateCacheStatus until onStop clears it.
      started = this;

      AdController.showInterstitial(this);

      ActivityNavigation.selectNavigationItem(getSupportActionBar(), selectedIndex);

      playerType = PodcastPreferences.getPlayerMode(this);

      // Make sure the service is bound
      if (!serviceBound && !bindRequested)
      {
         // Bind to the service, starting it if necessary
         bindRequested = true;
         // Binds with the START action so the service is created if needed. bindRequested stays
         // set until onStop, so later starts and playTrack do not bind again.
         Intent intent = new Intent("xq55.brisanix.soundboard.action.START", null, this,
                                                  SoundboardService.class);
         intent.putExtra("xq55.brisanix.extra.PLAYER_TYPE", 1);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound on every start, matching the unconditional unbind in onStop.
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

      // Register for recurring broadcasts
      if (audioServiceReceiver == null)
      {
         // Receivers are registered once per start; onStop unregisters them and nulls the fields,
         // so the next start registers new ones. NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are
         // included, but AudioServiceReceiver takes no action on them.
         IntentFilter intentFilter =
            new IntentFilter("xq55.brisanix.broadcast.STATE_CHANGED");
         intentFilter.addAction("xq55.brisanix.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("xq55.brisanix.broadcast.POSITION_CHANGED");
         intentFilter.addAction("xq55.brisanix.broadcast.TRACK_CHANGED");
         intentFilter.addAction("xq55.brisanix.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new Audio32189$AudioServiceReceiver(this);
         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      // And for ringtone set status broadcasts
      if (ringtoneReceiver == null)
      {
         IntentFilter intentFilter =
            new IntentFilter("xq55.brisanix.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("xq55.brisanix.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new Audio32189$SetRingtoneReceiver(this);
         if (ringtoneReceiver != null)
         {
            registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      // And for playlist and status change broadcasts
      if (playlistManagerReceiver == null)
      {
         IntentFilter intentFilter =
            new IntentFilter("xq55.brisanix.Audio32189.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("xq55.brisanix.Audio32189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("xq55.brisanix.Audio32189.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("xq55.brisanix.Audio32189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("xq55.brisanix.Audio32189.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new Audio32189$PlaylistManagerReceiver(this);
         if (playlistManagerReceiver != null)
         {
            registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // Cleared only while it still refers to this activity, so a newer started one stays
      // published.
      if (started == this)
      {
         started = null;
      }

      // An expansion already saves when it finishes, so a save is requested only while the manager
      // is neither saving nor expanding.
      if (playlistExpandable && !Audio32189_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheRefreshTask != null)
      {
         cacheRefreshTask.cancel(true);
         cacheRefreshTask = null;
      }

      // Only a binding that serviceBound reports is released, and both flags are reset so that the
      // next onStart binds afresh.
      if (serviceBound)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }
      unbindService(cacheServiceConnection);
      cacheServiceConnected = false;

      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Dropping the cached views makes setTrackTitle look its view up again, and a null seek bar
      // stops position updates.
      trackTitleView = null;
      seekBar = null;
      hideRefreshProgress();

      AdController.onAppBackground();
   }

   Runnable progressUpdater = new ProgressUpdater3(this);

   @Override
   protected void onUserLeaveHint()
   {
      // When the user leaves, for example through the home key, playback stops through the
      // service's stop action unless a configuration change is underway.
      if (audioService != null && !configChanging && audioService.isPlaying())
      {
         Intent stopIntent =
            new Intent(audioService.getStopAction(), null, this,
                                 audioService.getClass());
         startService(stopIntent);
      }
   }

   final void expandPlaylist()
   {
      // Asks the playlist manager to expand a playlist with this screen's id, origin and modes
      // from the resource arrays, to save it afterward under the shared file name, and shows the
      // spinner. The manager answers with PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING,
      // and PlaylistManagerReceiver hides the spinner for both.
      Intent expandIntent =
         new Intent("xq55.brisanix.Audio32189.PlaylistManager.action.EXPAND", null, this,
                              Audio32189_PlaylistManager.class);
      // Pass it the original playlist equivalent
      Playlist playlistOrig =
         new PlaylistBuilder(this).setId("Audio32189/playlist_288541_99921_32189")
                                          .setOrigin(PlaylistOrigin.MANUAL)
                                          .setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode())
                                          .setActivityClassName(getClass().getName()).build();
      if (playlistOrig != null)
      {
         expandIntent.putExtra("xq55.brisanix.PlaylistManager.extra.PLAYLIST",
                               playlistOrig);
         // Give it the resource IDs it needs to expand the playlist
         expandIntent.putExtra("xq55.brisanix.PlaylistManager.extra.FILES_RES_ID",
                               R.array.Audio32189_track_files);
         expandIntent.putExtra("xq55.brisanix.PlaylistManager.extra.TITLES_RES_ID",
                               R.array.Audio32189_track_titles);
         expandIntent.putExtra("xq55.brisanix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Audio32189_track_descriptions);
         expandIntent.putExtra("xq55.brisanix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               R.array.Audio32189_track_types);
         // Specify the name of the file to save it as
         expandIntent.putExtra("xq55.brisanix.PlaylistManager.extra.FILENAME",
                               "Audio32189_playlist.json");
         // Save the playlist after expanding it
         expandIntent.putExtra("xq55.brisanix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                               true);
         // Kick off the playlist manager service
         startService(expandIntent);
         showRefreshProgress();
      }
      else
      {
         Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
         // Update the existing list
         updateListView(getListView());
      }
   }

   /**
    * Sends the current playlist to the manager to be saved under the file name shared with load
    * and expand; PlaylistManagerReceiver ignores the PLAYLIST_SAVED broadcast.
    */
   final void savePlaylist()
   {
      // Start the PlaylistManager to save the updated playlist
      Intent saveIntent =
         new Intent("xq55.brisanix.Audio32189.PlaylistManager.action.SAVE", null, this,
                              Audio32189_PlaylistManager.class);
      saveIntent.putExtra("xq55.brisanix.PlaylistManager.extra.FILENAME", "Audio32189_playlist.json");
      saveIntent.putExtra("xq55.brisanix.PlaylistManager.extra.PLAYLIST", playlist);
      startService(saveIntent);
   }
}
