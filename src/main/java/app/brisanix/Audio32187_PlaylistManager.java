/*
 * Runs playlist work on an IntentService worker thread: it loads a saved playlist from a file and
 * checks its age, builds a full playlist from a base playlist plus string-array resources, saves a
 * playlist to a file, and handles cancel requests. Each step records its outcome in the status
 * field through setStatus, which also persists it to shared preferences so other components can
 * query it with the static helpers. Each outcome is then announced by a broadcast. A cancel is
 * caught in onStartCommand on the main thread, which marks the current serializer or builder.
 * onHandleIntent checks those marks after the work returns and reports the cancellation instead of
 * the result.
 */
package app.brisanix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio32187_PlaylistManager extends IntentService
{

    /**
     * Written on the worker thread by setStatus and read on the main thread by onStartCommand and
     * onDestroy, so it is volatile; it stays UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand and never cleared. Once set, every later LOAD or EXPAND handled
     * by this service instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Holds the serializer from the latest load or save so the main thread can mark it CANCELLED
     * while the worker is still using it.
     */
    private volatile PlaylistSerializer serializer;

    /**
     * Stored before build() runs so that a cancel arriving mid-build can reach it through
     * builder.cancel().
     */
    private volatile PlaylistBuilder builder;



    public Audio32187_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio32187_PlaylistManager");
    }



    @Override
    public void onCreate()
    {
        super.onCreate();
    }



    /**
     * Intents arrive here one at a time on the worker thread; the action string selects the
     * branch, and an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the read starts, so isLoadingOrExpanding reports
                // true to other components for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips the read entirely and is reported as
                // ERROR_LOADING.
                if(filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadSavedPlaylist(filename, maxAge);

                    // Cancellation wins over the result: even a playlist that was read
                    // successfully is dropped, and an error with CANCELLED_LOADING is sent
                    // instead.
                    if(cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null playlist covers stale, not found and failed reads; the status
                        // that loadSavedPlaylist set travels in the NOT_LOADED broadcast. For
                        // example, a file two days old under the default one-day limit gives
                        // STALE.
                        if(playlist != null)
                            broadcastLoaded(playlist, filename);
                        else
                            broadcastNotLoaded(filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist basePlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                // The id is taken up front so every error broadcast below can carry it; it is null
                // when the intent has no playlist extra.
                final String basePlaylistId = basePlaylist == null ? null : basePlaylist.getId();

                Playlist expandedPlaylist = null;
                if(basePlaylist != null)
                {
                    // An id absent from the intent arrives as 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which nothing here catches, so callers must
                    // supply all four ids.
                    final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test when the flag is true; savePlaylist
                    // then rejects it and reports ERROR_SAVING after the EXPANDED broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before this intent was handled stops the work before any
                    // resources are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                        return;
                    }
                    else if(basePlaylist != null)
                    {
                        final Resources resources = getResources();
                        if(resources != null)
                        {
                            builder = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getActivityClassName());
                            if(builder != null)
                            {
                                final String[] trackFileNames = resources.getStringArray(fileNamesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Settings are copied from the base playlist, while the tracks
                                // come from the four resource arrays.
                                expandedPlaylist = builder
                                        .setStreamingQuality(basePlaylist.getStreamingQuality())
                                        .setLibraryRootDirectory(basePlaylist.getLibraryRootDirectory())
                                        .setMainImage(basePlaylist.getMainImage())
                                        .setMainImageDensity(basePlaylist.getMainImageDensity())
                                        .setTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A builder cancelled during build() is reported as a cancellation even if
                    // build() returned a playlist.
                    if(builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        // EXPANDED is broadcast before any save, so receivers get the playlist
                        // even if saving fails; the save then overwrites the status with SAVING
                        // and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);

                        if(saveAfterExpanding)
                         savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saving ignores the cancelled flag; savePlaylist itself checks the playlist and
                // filename.
                savePlaylist(intent.getParcelableExtra(EXTRA_PLAYLIST), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }



    /**
     * This runs on the main thread as each intent arrives, before the intent is queued for
     * onHandleIntent, so a cancel can act while an earlier intent is still being processed. The
     * cancel intent is still passed to super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // While a save is running (status SAVING), the serializer is left alone so the
                // write can finish.
                if (serializer != null && status != PlaylistStatus.SAVING) serializer.state = TaskState.CANCELLED;

                if (builder != null) builder.cancel();

                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation pass.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public void onDestroy()
    {
        // Follows the same rule as onStartCommand: only a serializer that is pending or running
        // and not saving is marked CANCELLED.
        if((status != PlaylistStatus.SAVING) && (serializer != null && (serializer.isPending() || serializer.isRunning())))
        {
            serializer.state = TaskState.CANCELLED;
        }

        if((builder != null && (builder.isPending() || builder.isRunning())))
        {
            builder.cancel();
        }

        super.onDestroy();
    }



    /**
     * Reads the header first and the full playlist only if the header is fresh. It returns null on
     * every path except FRESH and sets the matching status on each path. For example, with maxAge
     * 86,400,000 and a timestamp 90,000,000 ms in the past, the age exceeds the limit and the
     * result is STALE with null.
     */
    private Playlist loadSavedPlaylist(final String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        serializer = new PlaylistSerializer();
        if(serializer != null)
        {
            try
            {
                // Time is taken before the header read, so the read's own duration does not count
                // toward the age.
                final long timeNow = System.currentTimeMillis();
                serializer.readHeader(this, filename);
                // If the header read ends cancelled or failed without throwing, null is returned;
                // a failed read sets ERROR_LOADING.
                if(!serializer.isCancelled() && !serializer.hasFailed())
                {
                    final long age = timeNow - serializer.timestamp;
                    // A maxAge of zero or less turns the age check off; while it is on, a
                    // timestamp in the future (negative age) also counts as stale.
                    if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = serializer.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if(serializer.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfe)
            {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: ".concat(filename));
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }



    // the status is also persisted so that other components can query it via readStatus()
    private void setStatus(final PlaylistStatus status)
    {
        // The field is updated first for the main-thread checks; commit() writes synchronously, so
        // a readStatus after this returns sees the new value.
        this.status = status;
        // The file name must match the one used in readStatus.
        final SharedPreferences prefs = getSharedPreferences("xq55.brisanix.Audio32187.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }



    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("xq55.brisanix.Audio32187.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }



    /**
     * Reads the persisted status, so it works from any component that has a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }



    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }



    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }



    /**
     * Any null playlist, null or empty filename, or IOException from write ends in ERROR_SAVING
     * and an error broadcast. ok becomes true only after write returns normally.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean ok = false;
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // With the status now SAVING, a cancel or onDestroy leaves this serializer alone.
            serializer = new PlaylistSerializer(playlist);
            if(serializer != null)
            {
                try
                {
                    serializer.write(this, filename);

                    ok = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch(IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        if(!ok)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }



    /**
     * onHandleIntent and onStartCommand compare incoming intent actions against these names.
     */
    private static final String ACTION_CANCEL =
            "xq55.brisanix.Audio32187.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD =
            "xq55.brisanix.Audio32187.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "xq55.brisanix.Audio32187.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "xq55.brisanix.Audio32187.PlaylistManager.action.EXPAND";

    /**
     * These action names are set on the outgoing broadcasts.
     */
    private static final String BROADCAST_PLAYLIST_LOADED  =
            "xq55.brisanix.Audio32187.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "xq55.brisanix.Audio32187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED  =
            "xq55.brisanix.Audio32187.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  =
            "xq55.brisanix.Audio32187.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "xq55.brisanix.Audio32187.PlaylistManager.broadcast.ERROR";

    /**
     * These are the extra keys used both in incoming intents and in outgoing broadcasts.
     */
    private static final String EXTRA_STATUS =
            "xq55.brisanix.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "xq55.brisanix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST =
            "xq55.brisanix.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_PLAYLIST_ID =
            "xq55.brisanix.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "xq55.brisanix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "xq55.brisanix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "xq55.brisanix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "xq55.brisanix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "xq55.brisanix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "xq55.brisanix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



    /**
     * The broadcast carries CATEGORY_DEFAULT, so only receivers whose filter includes that
     * category and this action receive it.
     */
    private void broadcastLoaded(final Playlist playlist, final String filename)
    {
        if(playlist != null)
        {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(intent);
        }
    }



    /**
     * The status name, such as STALE or NOT_FOUND, tells receivers why no playlist came back.
     */
    private void broadcastNotLoaded(final String filename)
    {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }



    /**
     * Sent only after write returns without throwing.
     */
    private void broadcastSaved(final String filename)
    {
        {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(intent);
        }
    }


    /**
     * The id is sent separately so receivers can match the result without unpacking the playlist.
     */
    private void broadcastExpanded(final Playlist playlist)
    {
        if(playlist != null)
        {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

            sendBroadcast(intent);
        }
    }



    /**
     * The status name is the value the field holds at send time. Load errors pass the filename,
     * expand errors pass the playlist id, and null values are left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(intent);
    }
}
