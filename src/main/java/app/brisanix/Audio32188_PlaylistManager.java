/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome by broadcast. Cancel requests are caught in onStartCommand on the main thread, so they
 * act while a job is still running; they set a flag and mark the shared serializer and builder as
 * cancelled. Every stage change goes through setStatus into private SharedPreferences, so other
 * components can query progress through the static helpers without binding. A load compares the
 * file header's timestamp with a maximum age before reading the body. An expand builds a playlist
 * from four string-array resources and can save the result.
 */
package app.brisanix;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio32188_PlaylistManager extends IntentService {

    /**
     * Incoming request actions; handling compares them with equals, so callers must send these
     * exact strings.
     */
    private static final String ACTION_LOAD = "xq55.brisanix.Audio32188.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "xq55.brisanix.Audio32188.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "xq55.brisanix.Audio32188.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "xq55.brisanix.Audio32188.PlaylistManager.action.EXPAND";

    private static final String EXTRA_PLAYLIST = "xq55.brisanix.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_FILENAME = "xq55.brisanix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "xq55.brisanix.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "xq55.brisanix.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "xq55.brisanix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "xq55.brisanix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "xq55.brisanix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "xq55.brisanix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "xq55.brisanix.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "xq55.brisanix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Outgoing broadcast actions; every broadcast also carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = "xq55.brisanix.Audio32188.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "xq55.brisanix.Audio32188.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "xq55.brisanix.Audio32188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "xq55.brisanix.Audio32188.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "xq55.brisanix.Audio32188.PlaylistManager.broadcast.ERROR";

    /**
     * Preference file and key holding the status enum name, so the status outlives this instance
     * and can be read by the static queries.
     */
    private static final String PREFS_NAME = "xq55.brisanix.Audio32188.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /** Default maximum age of a saved playlist: one day in milliseconds. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared here, so once set, later expand requests on
     * this instance are refused and later loads report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Hold the current task so cancel and onDestroy can reach it from the main thread; each load
     * or save replaces serializer, each expand replaces builder.
     */
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;

    public Audio32188_PlaylistManager() {
        super("Audio32188_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // The serializer is not cancelled during SAVING, so a write already in progress is
                // left to finish.
                if ((serializer != null) && (status != PlaylistStatus.SAVING)) {
                    serializer.state = TaskState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on and queued; a cancel then reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default; zero or a negative value turns off
                // the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked only after loading ends, so a cancelled load reports
                    // CANCELLED_LOADING as an error even if a playlist was read; the builder may
                    // be one left by an earlier expand.
                    if (this.cancelled
                            || (this.serializer != null && this.serializer
                            .isCancelled())
                            || (this.builder != null && this.builder
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        // A null playlist covers stale, missing, failed and serializer-cancelled
                        // cases; broadcastNotLoaded sends the status loadPlaylist left, so
                        // receivers can tell them apart.
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    // Reached for a null or empty filename; no file access is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist toBeExpandedPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);

                if (toBeExpandedPlaylist != null) {
                    final String playlistId = toBeExpandedPlaylist.getId();
                    // Absent resource ids default to 0 and are passed as they are to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving after expanding is only requested when the filename is not the empty
                    // string; savePlaylist still rejects null and empty names itself.
                    boolean saveAfterExpanding = false;
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;
                    // Checked before any building, so a cancel that arrived earlier returns
                    // without creating a builder.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, toBeExpandedPlaylist.getId());
                        return;
                    } else {
                        if (toBeExpandedPlaylist != null) {
                            final Resources r = getResources();

                            if (r != null) {
                                // Stored in the field before build runs so a concurrent cancel on
                                // the main thread can reach it.
                                builder = new PlaylistBuilder(
                                        toBeExpandedPlaylist.getId(),
                                        toBeExpandedPlaylist.getActivityClassName());

                                if (builder != null) {
                                    final String[] files = r
                                            .getStringArray(filesResId);
                                    final String[] titles = r
                                            .getStringArray(titlesResId);
                                    final String[] descriptions = r
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypes = r
                                            .getStringArray(trackTypesResId);

                                    // Copies quality, library root, main image and image density
                                    // from the incoming playlist and takes its tracks from the
                                    // four resource arrays, matched by position.
                                    playlist = builder
                                            .setStreamingQuality(toBeExpandedPlaylist.getStreamingQuality())
                                            .setLibraryRootDirectory(toBeExpandedPlaylist.getLibraryRootDirectory())
                                            .setMainImage(toBeExpandedPlaylist.getMainImage())
                                            .setMainImageDensity(toBeExpandedPlaylist.getMainImageDensity())
                                            .setTracks(files, titles, descriptions,
                                                    trackTypes).build();
                                }
                            }
                        }
                    }

                    // Builder cancellation wins over the result: a playlist built while cancelled
                    // is still reported as CANCELLED_EXPANDING.
                    final boolean notCancelled = !(builder != null && builder
                            .isCancelled());

                    if (notCancelled) {
                        if (playlist != null) {
                            // EXPANDED is set and broadcast before any save, so receivers get the
                            // playlist even if saving later fails; the save then moves status to
                            // SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            broadcastExpanded(playlist);

                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // Without a playlist extra there is no id, so the error broadcast carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = intent
                        .getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // savePlaylist checks the playlist and filename and reports any failure itself.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Reads the header first and reads the body only when it is fresh. Example: maxAge 86400000
     * and a header timestamp 1000 ms before now give age 1000, so the playlist is read and status
     * becomes FRESH; a timestamp after now gives a negative age and STALE. Returns null in every
     * other case, with status saying why; a cancelled, unfailed header read leaves status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

            serializer = new PlaylistSerializer();

            if (serializer != null) {
                try {
                    // Taken before reading the header, so the time spent reading does not count
                    // toward the age.
                    long now = System.currentTimeMillis();

                    serializer.readHeader(this, filename);

                    if (!serializer.isCancelled() && !serializer.hasFailed()) {
                        long age = now - serializer.timestamp;

                        if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                            playlist = serializer.readPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else if (serializer.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } catch (FileNotFoundException e) {
                    // A missing file is logged as a warning and given NOT_FOUND, kept apart from
                    // read errors.
                    Log.w("PlaylistManager",
                            "File not found, VAVAVOOM: " + filename);
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

        return playlist;
    }

    /**
     * SAVED and the saved broadcast follow only when write returns without throwing; any
     * IOException becomes ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null)
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            serializer = new PlaylistSerializer(playlist);

            if (serializer != null) {
                try {
                    serializer.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Static so any component with a context can read the last status written by setStatus; gives
     * UNKNOWN when the key is absent. The stored string is turned back into the enum by name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                currentStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return currentStatus;
    }

    /**
     * The field is updated first because the broadcast methods read it; commit writes
     * synchronously, so the stored status is current before the caller's next step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * True only while an expand is recorded as in progress.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expand is recorded as in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus prefsStatus = readStatus(contextWrapper);
        return (prefsStatus == PlaylistStatus.LOADING || prefsStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or an expand is recorded as in progress; an expand may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus prefsStatus = readStatus(contextWrapper);
        return (prefsStatus == PlaylistStatus.SAVING || prefsStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Carries the expanded playlist and its id, so receivers can match it to their request.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {

            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

            sendBroadcast(intent);
        }
    }

    /**
     * Carries the playlist and the filename it came from; sends nothing for a null playlist.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    /**
     * Carries the current status name, such as STALE or NOT_FOUND, so receivers know why nothing
     * was loaded.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Always carries the status name; filename and playlist id are added only when non-null, so
     * receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (serializer != null)) {
            if (serializer.isPending() || serializer.isRunning()) {
                serializer.state = TaskState.CANCELLED;
            }
        }

        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }
}
