/*
 * Runs playlist jobs on an IntentService worker thread: loading a saved playlist if it is fresh
 * enough, expanding a playlist into a full one from string-array resources, and saving a playlist
 * to a file. Each job records its progress through setStatus. setStatus keeps the status both in a
 * field and in private SharedPreferences, so the static helpers at the end can query it from any
 * context. Results go out as broadcasts that carry the playlist, filename, id or status name. A
 * cancel request is caught on the main thread in onStartCommand, which flags the current
 * serializer or builder; the worker checks those flags once the load or build returns.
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

public class Audio32186_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "xq55.brisanix.Audio32186.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "xq55.brisanix.Audio32186.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "xq55.brisanix.Audio32186.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "xq55.brisanix.Audio32186.PlaylistManager.action.CANCEL";
	private static final String EXTRA_PLAYLIST = "xq55.brisanix.PlaylistManager.extra.PLAYLIST";
	private static final String EXTRA_PLAYLIST_ID = "xq55.brisanix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "xq55.brisanix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "xq55.brisanix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "xq55.brisanix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "xq55.brisanix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "xq55.brisanix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "xq55.brisanix.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "xq55.brisanix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_STATUS = "xq55.brisanix.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "xq55.brisanix.Audio32186.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "xq55.brisanix.Audio32186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "xq55.brisanix.Audio32186.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "xq55.brisanix.Audio32186.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "xq55.brisanix.Audio32186.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_FILENAME = "xq55.brisanix.Audio32186.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus. The error and not-loaded broadcasts send its
	 * name, so each path sets the status before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the serializer and builder of the current job so that onStartCommand and onDestroy, on
	 * the main thread, can cancel them while the worker is using them.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;


	public Audio32186_PlaylistManager()
	{
		super("Audio32186_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	/**
	 * CANCEL is handled here because onHandleIntent takes intents one at a time on the worker
	 * thread and would only see it after the running job ends. The serializer is not marked
	 * cancelled during SAVING, so a write in progress is left to finish. The intent is still
	 * passed to super, which queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(serializer != null && status != PlaylistStatus.SAVING)
				{
					serializer.state = TaskState.CANCELLED;
				}

				if(builder != null)
				{
					builder.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy()
	{
		// As with a cancel, a save is left to complete; only a serializer that is still pending or
		// running is marked cancelled.
		if(status != PlaylistStatus.SAVING && serializer != null) 
		{
			if(serializer.isPending() || serializer.isRunning())
				serializer.state = TaskState.CANCELLED;
		}

		if(builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The age limit defaults to one day when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadSavedPlaylist(filename, maxAgeMillisecs);

					// Cancellation takes priority over the load result. If the flag is set, or the
					// serializer or builder reports a cancel, CANCELLED_LOADING is reported even
					// when a playlist was read.
					if(cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// loadSavedPlaylist has already set a status such as STALE or NOT_FOUND,
						// and the not-loaded broadcast carries it so the receiver can tell why
						// nothing was loaded.
						if(playlist != null)
						{
							broadcastLoaded(playlist, filename);
						}
						else
						{
							broadcastNotLoaded(filename);
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist unexpandedPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				String playlistID = null;
				Playlist expandedPlaylist = null;

				// A missing playlist extra ends in ERROR_EXPANDING, with neither filename nor id
				// in the error broadcast.
				if(unexpandedPlaylist != null)
				{
					playlistID = unexpandedPlaylist.getId();

					// The four ids name string arrays for files, titles, descriptions and track
					// types, which setTracks combines into the tracks.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save is requested only when the flag is set and the filename is not the
					// empty string. A null filename passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before building ends the job here, so nothing is
					// built.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
						return;
					}
					else
					{
						if(unexpandedPlaylist != null)
						{
							Resources resources = getResources();
							if(resources != null)
							{
								// The builder is stored in the field before build() so a cancel
								// from the main thread can reach it. Settings are copied from the
								// unexpanded playlist, and the tracks come from the resource
								// arrays.
								builder = new PlaylistBuilder(unexpandedPlaylist.getId(), unexpandedPlaylist.getActivityClassName());

								if(builder != null)
								{
									String[] unexpandedFiles = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);
							
   									expandedPlaylist = builder
										.setStreamingQuality(unexpandedPlaylist.getStreamingQuality())
										.setLibraryRootDirectory(unexpandedPlaylist.getLibraryRootDirectory())
										.setMainImage(unexpandedPlaylist.getMainImage())
										.setMainImageDensity(unexpandedPlaylist.getMainImageDensity())
										.setTracks(unexpandedFiles, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}

					if(builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						if(expandedPlaylist != null)
						{
							// EXPANDED is broadcast before any save, so receivers get the expanded
							// playlist even if the save then fails. The save then replaces the
							// status with SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							broadcastExpanded(expandedPlaylist);
							
							if(saveAfterExpanding)
							{
								// TODO возможно, нужно будет проверить статус.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist itself checks the playlist and filename and reports ERROR_SAVING if
				// either is missing.
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()
			}
		}
	}



	/**
	* Loads a saved playlist and checks its freshness.
	* Returns null if the file is missing, stale, cancelled or could not be loaded.
	* A maximum age of 0 or less accepts any age.
	*/
	private Playlist loadSavedPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// The serializer is stored in the field before readHeader() so that a cancel can reach it
		// mid-load.
		if((serializer = new PlaylistSerializer()) != null)
		{
			try
			{
				long timeStarted = System.currentTimeMillis();

				serializer.readHeader(this, filename);

				// A cancel is reported by the caller; a failed read sets ERROR_LOADING.
				if(serializer.isCancelled())
					return null;

				if(serializer.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// The age is measured from before readHeader() started. For example, a timestamp 5,000
				// ms before the start gives an age of 5,000, which a 86,400,000 limit accepts. A
				// timestamp after the start gives a negative age, which is rejected unless the
				// limit is 0 or less.
				long ageMillis = timeStarted - serializer.timestamp;

				// load if the age lies between 0 and the maximum
				if((maxAgeMillisecs <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAgeMillisecs)))
				{
					// FRESH is set only after readPlaylist returns; if it throws an IOException,
					// the catch below sets ERROR_LOADING instead.
					playlist = serializer.readPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, not as a read error, so the caller's
				// not-loaded broadcast can tell the two cases apart.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
			
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}

		return playlist;
	}



	/** 
	* Saves a playlist to 'filename'. Executes broadcastSaved() after successfully saving the playlist.
	* If there's some error while saving the file, executes broadcastError()
	*/
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename skips the write and falls through
		// to the error path at the end.
		if((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field lets a later cancel or onDestroy see this writer. Because the
			// status is SAVING, both leave it running.
			serializer = new PlaylistSerializer(playlist);

			if(serializer == null)
				return;

			try
			{
				serializer.write(this, filename);
		
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached on invalid input or on an IOException from write. The error broadcast carries
		// the filename only if it is not null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}



	/** 
	* Broadcasts message that playlist was saved to 'filename'
	*/
	private void broadcastSaved(String filename)
	{
		// Every broadcast here is an implicit intent with the default category, so any receiver
		// registered for the action gets it.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}



	/**
	* Broadcasts message that a loaded playlist is ready
	*/
	private void broadcastLoaded(Playlist playlist, String filename)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}



	/**
	* Broadcasts message that no playlist could be loaded from 'filename'
	*/
	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}



	/**
	* Broadcasts message that an expanded playlist is ready
	*/
	private void broadcastExpanded(Playlist playlist)
	{
		if(playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(intent);
		}
	}



	/**
	 * Loading and saving errors pass the filename, and expanding errors pass the playlist id. Each
	 * extra is added only when it is not null, and the status name tells the receiver which stage
	 * failed.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}


	
	/**
	 * commit() writes synchronously on the worker thread, so the static helpers below see the new
	 * status as soon as this returns, even from another component.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// Получаем SharedPreferences
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			// Начинаем редактировать настройки
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}



	/**
	 * These helpers read only the stored status, so they work without a running service and report
	 * whatever status the last job left.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		if(loadStatus(context) == PlaylistStatus.EXPANDING)
			return true;

		return false;
	}



	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus currentStatus = loadStatus(context);
		
		// EXPANDING also counts as loading here, and isSaving likewise counts it as saving.
		if(currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING)
			return true;

		return false;
	}



	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus currentStatus = loadStatus(context);
		
		if(currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING)
			return true;

		return false;
	}



	static PlaylistStatus loadStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status was ever stored. Otherwise the name that setStatus
		// wrote with PlaylistStatus.name() is turned back into its constant.
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		// Получаем SharedPreferences
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if((prefs != null))
		{
			if(prefs.contains(PREF_STATUS))
			{
				currentStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return currentStatus;
	}
}
