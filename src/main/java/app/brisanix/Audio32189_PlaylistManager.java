/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a broadcast. onHandleIntent dispatches on the action: LOAD
 * reads a header through PlaylistSerializer, checks its age and then reads the whole playlist;
 * EXPAND fills in tracks from four string-array resources with PlaylistBuilder and may then save
 * the result; SAVE writes through the serializer. Every step records a PlaylistStatus in a field
 * and in SharedPreferences, so other components can poll it through the static helpers without
 * binding. Cancel requests take effect in onStartCommand, on the main thread, by setting a flag
 * and cancelling the current serializer or builder that the worker thread later checks.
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

public class Audio32189_PlaylistManager extends IntentService {

    // Status checking class methods
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than a live field, so it answers for whatever this
        // service last recorded, even when no instance is running.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving because an expand can end with a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Callers must use these exact action strings; any other action reaches onHandleIntent and
     * matches no branch, so nothing happens.
     */
    private static final String ACTION_LOAD = "xq55.brisanix.Audio32189.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "xq55.brisanix.Audio32189.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "xq55.brisanix.Audio32189.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "xq55.brisanix.Audio32189.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "xq55.brisanix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "xq55.brisanix.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "xq55.brisanix.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "xq55.brisanix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "xq55.brisanix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "xq55.brisanix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "xq55.brisanix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST = "xq55.brisanix.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "xq55.brisanix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Receivers tell outcomes apart by these actions; ERROR also covers cancellation, and its
     * EXTRA_STATUS says which case occurred.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "xq55.brisanix.Audio32189.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "xq55.brisanix.Audio32189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "xq55.brisanix.Audio32189.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "xq55.brisanix.Audio32189.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "xq55.brisanix.Audio32189.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "xq55.brisanix.PlaylistManager.extra.STATUS";

    // Shared Prefs
    private static final String MY_PREFS = "xq55.brisanix.Audio32189.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, so status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;

    /**
     * Set only by the cancel action in onStartCommand; LOAD and EXPAND check it on the worker
     * thread before reporting success.
     */
    private volatile boolean cancelled;

    public Audio32189_PlaylistManager() {
        super("Audio32189_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        if(prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true, so a null playlist or a null or empty filename skips the write and falls
        // through to ERROR_SAVING.
        boolean errors = true;
        if (playlist != null && filename != null && !filename.equals("")) {
            errors = false;
            setStatus(PlaylistStatus.SAVING);
            serializer = new PlaylistSerializer(playlist);
            if(serializer != null) {
                try {
                    // An IOException from the write turns the outcome into ERROR_SAVING below, not
                    // SAVED.
                    serializer.write(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    errors = true;
                }
            } else {
                return;
            }
            if(!errors) {
                // Status is committed before the broadcast, so a receiver that calls readStatus on
                // receipt already sees SAVED.
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            }
        }
        if(errors) {
            // The filename sent with the error may be null when that was the cause.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The field is updated before the preferences write, so a broadcast built right after this
        // call carries the same status as the stored one.
        SharedPreferences prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so the stored value has changed by the time this
                // method returns and any following broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, which is why every caller sets an ERROR_ or CANCELLED_
        // status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the header is read, is not cancelled or failed, and is fresh
     * enough; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxStaleness) {
        Playlist playlist = null;

        serializer = new PlaylistSerializer();
        if(serializer != null) {
            try {
                // The time is taken before the header read, so time spent reading does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();

                serializer.readHeader(this, filename);

                if (!serializer.isCancelled() && !serializer.hasFailed()) {
                    // With now 100000, a header timestamp of 40000 and maxStaleness 50000, age is
                    // 60000, which exceeds 50000, so the status is STALE and null is returned; a
                    // maxStaleness of 0 or less turns the check off.
                    long age = (currentTime - serializer.timestamp);
                    // if a valid $maxStaleness was given...
                    if ((maxStaleness > 0) &&
                            // ...and the age is negative (clock was set back)
                            ((age < 0) ||
                                    // ...or older than the allowed threshold:
                                    (age > maxStaleness))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = serializer.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (serializer.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file is not cut off part way; loads and
        // expansions are cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(serializer != null && (serializer.isPending() || serializer.isRunning())) {
                serializer.state = TaskState.CANCELLED;
            }
        }
        if(builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here on the main thread because onHandleIntent runs queued intents
            // one after another, so a cancel queued behind a long load or expand would only arrive
            // once that work had ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(serializer != null && status != PlaylistStatus.SAVING) {
                    serializer.state = TaskState.CANCELLED;
                }
                if(builder != null) {
                    builder.cancel();
                }
                this.stopSelf();
            }
        }
        // The super call still queues the intent, so the CANCEL action also reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean errors;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                errors = true;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the caller gives no maximum age, a playlist older than one day counts as
                // stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(filename != null && !filename.equals("")) {
                    errors = false;

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Success is reported only if neither the cancel flag nor the serializer or
                    // builder shows a cancellation; builder may be left over from an earlier
                    // expand in this instance.
                    if (!cancelled &&
                            (serializer == null || !serializer.isCancelled()) &&
                            ((builder == null || !builder.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                responseIntent.putExtra(EXTRA_PLAYLIST, playlist);
                                responseIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(responseIntent);
                            }
                        } else {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            responseIntent.putExtra(EXTRA_STATUS, status.name());
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(responseIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

                // Still true only when the filename was null or empty, since any load attempt
                // clears it.
                if(errors) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                errors = true;
                setStatus(PlaylistStatus.EXPANDING);

                // A null playlist leaves errors true and id null, so the result is an
                // ERROR_EXPANDING broadcast with no playlist id.
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String id = null;
                if(playlist != null) {
                    id = playlist.getId();
                    // A missing extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for an id that is not present, so callers must
                    // supply all four resource ids.
                    final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this intent ran is caught here, before any
                    // resources are read or a builder is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            this.builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if(builder != null) {
                                final String files[] = resources.getStringArray(fileRes);
                                final String titles[] = resources.getStringArray(titleRes);
                                final String descriptions[] = resources.getStringArray(descRes);
                                final String types[] = resources.getStringArray(typeRes);
                                expandedPlaylist = builder
                                        .setStreamingQuality(playlist.getStreamingQuality())
                                        .setLibraryRootDirectory(playlist.getLibraryRootDirectory())
                                        .setMainImage(playlist.getMainImage())
                                        .setMainImageDensity(playlist.getMainImageDensity())
                                        .setTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled during build reports CANCELLED_EXPANDING instead of a
                    // result; errors is cleared so that ERROR_EXPANDING does not overwrite it.
                    if(builder == null || !builder.isCancelled()) {
                        // A null result, for example when getResources gave null, leaves errors
                        // true and ends in ERROR_EXPANDING.
                        if(expandedPlaylist != null) {
                            errors = false;
                            setStatus(PlaylistStatus.EXPANDED);

                            if(expandedPlaylist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                responseIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                                responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                                sendBroadcast(responseIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so receivers get the
                            // expanded playlist first; status then moves on to SAVING and SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    } else {
                        errors = false;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                if(errors) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded before the extras are read, so isSavingOrExpanding reports
                // true at once; savePlaylist sets it again only when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No-op; handled in onStartCommand()
            }
        }
    }
}
