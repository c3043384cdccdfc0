package app.brisanix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound service that fronts the current CacheStore and tracks background save, load and download
 * work. Each CacheStore call is passed on to the current cache, with a neutral default once the
 * cache has been cleared in onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {
	boolean saving; // saving cache to a file
	String loadingFileName, savingFileName; // names of files currently being saved to/loaded from
	boolean loading; // loading cache from a file
	/**
	 * Empty means no cache switch is waiting. While it is set, the next save result of any kind
	 * starts loading this file.
	 */
	String pendingFileName = ""; // the name of a file that the user tries to switch the cache to
	/**
	 * Empty means no cache file has been loaded yet, so switchCache loads directly without saving
	 * first.
	 */
	String loadedFileName = "";
	CacheStore cache = new AudioCacheMap();
	
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	ItemStateListener listener;
	private final Handler handler = new Handler();
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The overload with a flags argument exists only from API 33. RECEIVER_NOT_EXPORTED keeps
		// other apps from delivering these actions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void saveCache(String fileName) {
		if(fileName == null || fileName.length() <= 0) return;
		if(cache == null) return;
		// A save to the same file is already running, so a second request is dropped until its
		// result arrives.
		if(fileName.equals(savingFileName)) return;

		Intent intent = new Intent(this, AudioCacheSaver.class); // explicit Intent
		// The cache must be an AudioCacheMap here; any other CacheStore makes this cast throw
		// ClassCastException.
		intent.putExtra("xq55.brisanix.extra.AUDIO_CACHE", (AudioCacheMap)cache); // pass the cache
		intent.putExtra("xq55.brisanix.extra.FILENAME", fileName); // file name to save the cache into
		// The flags are set before startService so that the receiver can match the result
		// broadcast against savingFileName.
		saving = true;
		savingFileName = fileName;
		startService(intent);		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}	
	@Override
	public void onCreate() {
		// The shared EMPTY_CACHE instance is swapped for a fresh map, so that the listener and
		// later writes do not go to that shared instance.
		if(cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}
		// This listener belongs to this map only. A cache that is loaded later replaces the map
		// and gets its own listener in the loader receiver.
		cache.addStateListener(new ServiceCacheListener(this));
		
		if(downloaderReceiver == null) {
			// Create an IntentFilter for intents from FileDownloader service.
			IntentFilter filter = new IntentFilter("xq55.brisanix.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("xq55.brisanix.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("xq55.brisanix.FileDownloader.broadcast.CANCELLED");
			filter.addAction("xq55.brisanix.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
			if(downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
		}
		
		if(saverReceiver == null) {
			// Create an IntentFilter for intents from AudioCacheSaver service.
			IntentFilter filter = new IntentFilter("xq55.brisanix.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("xq55.brisanix.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("xq55.brisanix.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
			if(saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// A newly registered receiver means no save result can still be pending, so the
				// save flags start clear. The load flags are cleared the same way below.
				saving = false; savingFileName = "";
			}
		}
		if(loaderReceiver == null) {
			// Create an IntentFilter for intents from AudioCacheLoader service.
			IntentFilter filter = new IntentFilter("xq55.brisanix.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("xq55.brisanix.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("xq55.brisanix.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false; loadingFileName = "";
			}
		}	
	}	
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false; savingFileName = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false; loadingFileName = "";
		}
		// This must run before cache is nulled, because saveCache returns early on a null cache.
		// An empty loadedFileName saves nothing. The saver receiver is already unregistered, so
		// this save's result is not handled here.
		saveCache(loadedFileName);
		if(cache != null) {
			cache.addStateListener(null);
		} 
		cache = null;
	}

	@Override // handles intents
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Get the requested action: START...
		final String cmd = intent.getAction();
		if(cmd.equals("xq55.brisanix.AudioCache.action.START")) {
		
		//===== save cache to a file
		} else if(cmd.equals("xq55.brisanix.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("xq55.brisanix.extra.FILENAME");
			if(fileName == null || fileName.length() == 0)
				fileName = "xq55.brisanix_cache.dat";
			saveCache(fileName);				
		
		//===== load cache from a file
		} else if(cmd.equals("xq55.brisanix.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("xq55.brisanix.extra.FILENAME");
			if(fileName == null || fileName.length() == 0)
				fileName = "xq55.brisanix_cache.dat";
			startLoad(fileName);

		//===== SET_ITEM command: nothing to do
		} else if(cmd.equals("xq55.brisanix.AudioCache.action.SET_ITEM")) {
			
		//===== schedule or perform a download
		} else if(cmd.equals("xq55.brisanix.AudioCache.action.DOWNLOAD")) {

			// Get download parameters from the intent,
			// create a queued item in cache and perform download
			// if storage is writable.
			final String uri = intent.getStringExtra("xq55.brisanix.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("xq55.brisanix.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("xq55.brisanix.extra.AUTOPLAY", false);
			
			startDownload(uri, overwrite, autoplay);
			
		//===== delete a cached file
		} else if(cmd.equals("xq55.brisanix.AudioCache.action.DELETE")) {
			final String uri = intent.getStringExtra("xq55.brisanix.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		// If the process is killed, the service is not recreated unless new start intents are
		// waiting.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when a client binds
		// again.
		return true;
	}
	
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
		if(cache == null) return false;
		if(uri == null || uri.length() <= 0) return false;

		// check if we already have the file
		if(!overwrite && cache.isItemPinned(uri)) {
			final String path = cache.getItemPath(uri);
			// check if the actual file exists
			if(new File(path).exists()) {
				// It is there, so we just set its state
				// to READY and send a broadcast.
				cache.setItemState(uri, DownloadStatus.READY);
				final Intent i2 = new Intent();
				i2.setAction("xq55.brisanix.AudioCache.broadcast.ALREADY_IN_CACHE");
				i2.addCategory(Intent.CATEGORY_DEFAULT);
				i2.putExtra("xq55.brisanix.extra.FROM_URI", uri);
				i2.putExtra("xq55.brisanix.extra.TO_PATH", path);
				i2.putExtra("xq55.brisanix.extra.AUTOPLAY", autoplay);
				sendBroadcast(i2);
				return true;			
			}
		}

		// check if storage is writable
		if(StorageUtil.isStorageWritable()) {
			cache.setItemState(uri, DownloadStatus.QUEUED); // set state
			// create cache name folder shouldn't it already exist
			new File(cache.getCacheName()).mkdirs();
			// create the destination file name
			final String filePath = cache.getItemDownloadPath(uri);
			// The path is stored before the intent is built, because TO_PATH is read back from the
			// cache below.
			cache.setItemPath(uri, filePath); // and store in the map		        
			// prepare start intent
			final Intent i = new Intent(this, FileDownloader.class);
			i.putExtra("xq55.brisanix.extra.FROM_URI", uri);
			i.putExtra("xq55.brisanix.extra.TO_PATH", cache.getItemPath(uri));
			i.putExtra("xq55.brisanix.extra.ACCEPT_HEADER", "audio/*");
			i.putExtra("xq55.brisanix.extra.AUTOPLAY", autoplay);
			i.putExtra("xq55.brisanix.extra.OVERWRITE", overwrite);
			ArrayList<String> badmimes = new ArrayList<String>();
			badmimes.add("text/html");
			i.putStringArrayListExtra("xq55.brisanix.extra.UNACCEPTABLE_MIME_TYPES", badmimes);
			startService(i);
			return true;
		}

		return false;
	}
	
	public final void cancelDownload(String uri) {
		if(cache == null) return;
		if(uri == null || uri.length() <= 0) return;

		// get the current state of the item
		DownloadStatus state = cache.getItemState(uri);
		// Queued items are left alone; a cancel is sent only for an item in DOWNLOADING state.
		if(state == DownloadStatus.QUEUED) return;
		// only downloading items get cancelled
		if(state != DownloadStatus.DOWNLOADING) return;
		
		// create and start intent
		Intent i = new Intent(this, FileDownloader.class).setAction("xq55.brisanix.FileDownloader.action.CANCEL");
		i.putExtra("xq55.brisanix.extra.FROM_URI", uri);
		startService(i);
	}

	// deletes a cached file from device memory
	public final boolean deleteCachedFile(String uri) {
		if(cache == null) return false;
		if(uri == null || uri.length() <= 0) return false;
		
		// Without writable storage no delete happens and false is returned, even for a pinned item.
		if(!StorageUtil.isStorageWritable()) return false;
		if(cache.isItemPinned(uri)) {
			// get the file path and delete the file
			final String filePath = cache.getItemPath(uri);
			// nothing to delete without a path
			if(filePath == null || filePath.length() <= 0) return true;
			// check if the file exists
			if(new File(filePath).exists()) {
				// delete the file in AsyncTask, not to block UI 
				final FileDeleteTask fdt = new FileDeleteTask(new DeleteCallback(this, uri, filePath));
				// The flag and state updates for this case are left to DeleteCallback.
				fdt.execute(filePath);
			} else {
				// the file is already deleted, we just update the map
				cache.setItemFlag(uri, false);
				cache.setItemState(uri, DownloadStatus.READY);
			}
			return true;
		}
		return false;
	}		
	
	/**
	 * Saves the loaded cache before loading another one. For example, with A loaded,
	 * switchCache(B) saves A, and the saver receiver then starts loading B.
	 */
	public final void switchCache(String fileName) {
		if(fileName == null || fileName.length() <= 0) return;
		
		if(loadedFileName == null || loadedFileName.length() == 0) {
			startLoad(fileName);
		} else if(!fileName.equals(loadedFileName)) {
			pendingFileName = fileName; // to load after save is completed
			// If a save of loadedFileName is already running, this returns early, and the pending
			// load then waits for that save's result instead.
			saveCache(loadedFileName);
		} else {
			// Switching to the file that is already loaded cancels any earlier pending switch.
			pendingFileName = "";
		}
	}

	final void startLoad(String fileName) {
		if(fileName == null || fileName.length() <= 0) return;
		if(cache == null) return;
		// A load of the same file is already in progress.
		if(fileName.equals(loadingFileName)) return;

		final Intent i2 = new Intent(this, AudioCacheLoader.class); // explicit Intent : AudioCacheLoader
		i2.putExtra("xq55.brisanix.extra.FILENAME", fileName);
		loading = true;
		loadingFileName = fileName;
		startService(i2); // start load service
		// The requested switch is now under way, so it no longer counts as pending.
		if(fileName.equals(pendingFileName)) pendingFileName="";
	}

	/*============== Broadcast methods start ===============*/
	final void broadcastErrorMessage(String uri, String errorMessage) {
		Intent i2 = new Intent();
		i2.setAction("xq55.brisanix.AudioCache.broadcast.ERROR");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("xq55.brisanix.extra.ERROR_MESSAGE", errorMessage);
		i2.putExtra("xq55.brisanix.extra.FILE", uri);
		sendBroadcast(i2);
	}
		
	final void broadcastError(){
		Intent i2 = new Intent();
		i2.setAction("xq55.brisanix.AudioCache.broadcast.ERROR");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE marks an error that is not tied to one file.
		i2.putExtra("xq55.brisanix.extra.FILE", ""); // no specific file
		sendBroadcast(i2);
	}

	final void broadcastSaved(String fileName){
		Intent i2 = new Intent();
		i2.setAction("xq55.brisanix.AudioCache.broadcast.SAVED");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("xq55.brisanix.extra.FILENAME", fileName);
		sendBroadcast(i2);
	}
	
	final void broadcastLoaded(String fileName){
		Intent i2 = new Intent();
		i2.setAction("xq55.brisanix.AudioCache.broadcast.LOADED");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("xq55.brisanix.extra.FILENAME", fileName);
		sendBroadcast(i2);
	}

	final void broadcastCancelled(String fileName){
		Intent i2 = new Intent();
		i2.setAction("xq55.brisanix.AudioCache.broadcast.CANCELLED");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("xq55.brisanix.extra.FILENAME", fileName);
		sendBroadcast(i2);
	}
	
	final void broadcastErrorFile(String fileName){
		Intent i2 = new Intent();
		i2.setAction("xq55.brisanix.AudioCache.broadcast.ERROR");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("xq55.brisanix.extra.FILE", fileName);
		sendBroadcast(i2);
	}
	
	final void broadcastStatus(String uri, DownloadStatus status) {
		final Intent i2 = new Intent();
		i2.setAction("xq55.brisanix.AudioCache.broadcast.STATUS_CHANGE");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("xq55.brisanix.extra.STATUS", status.name());
		i2.putExtra("xq55.brisanix.extra.FILE", uri);
		i2.setPackage(getPackageName()); // reaches the screens' manifest receivers
		sendBroadcast(i2);
	}

	final void broadcastDownloading(String uri, String path) {
		final Intent i2 = new Intent();
		i2.setAction("xq55.brisanix.AudioCache.broadcast.DOWNLOADING");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("xq55.brisanix.extra.FROM_URI", uri);
		i2.putExtra("xq55.brisanix.extra.TO_PATH", path);
		i2.setPackage(getPackageName()); // reaches the screens' manifest receivers
		sendBroadcast(i2);
	}

	final void broadcastDownloaded(String uri, String path, boolean autoplay) {
		final Intent i2 = new Intent();
		i2.setAction("xq55.brisanix.AudioCache.broadcast.DOWNLOADED");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("xq55.brisanix.extra.FROM_URI", uri);
		i2.putExtra("xq55.brisanix.extra.TO_PATH", path);
		i2.putExtra("xq55.brisanix.extra.AUTOPLAY", autoplay);
		i2.setPackage(getPackageName()); // reaches the screens' manifest receivers
		sendBroadcast(i2);
	}
	
	final void broadcastDeleted(String uri, String path) {
		final Intent i2 = new Intent();
		i2.setAction("xq55.brisanix.AudioCache.broadcast.DELETED");
		i2.addCategory(Intent.CATEGORY_DEFAULT);
		i2.putExtra("xq55.brisanix.extra.FROM_URI", uri);
		i2.putExtra("xq55.brisanix.extra.TO_PATH", path);
		i2.setPackage(getPackageName()); // reaches the screens' manifest receivers
		sendBroadcast(i2);
	}
	/*============== Broadcast methods end ===============*/

	//===== implementing interface CacheStore method
	@Override
	public final String getCacheName() {
		return cache!=null? cache.getCacheName(): "";
	}
		
	//===== implementing interface CacheStore method
	@Override		
	public final boolean isItemPinned(String uri) {
		return cache != null? cache.isItemPinned(uri): false;
	}
		
	//===== implementing interface CacheStore method
	@Override
	public final boolean hasItem(String uri) {
		return cache != null? cache.hasItem(uri): false;
	}
		
	//===== implementing interface CacheStore method
	@Override
	public final CacheItem getCacheItem(String uri) {
		return cache != null? cache.getCacheItem(uri): CacheItem.empty();
	}

	//===== implementing interface CacheStore method
	@Override
	public final DownloadStatus getItemState(String uri) {
		return cache != null? cache.getItemState(uri): DownloadStatus.NONE;
	}

	//===== implementing interface CacheStore method
	@Override
	public final String getItemPath(String uri) {
		return cache != null ? cache.getItemPath(uri) : "";
	}

	//===== implementing interface CacheStore method
	@Override
	public final String getItemTitle(String uri) {
		return cache != null? cache.getItemTitle(uri): "";
	}

	//===== implementing interface CacheStore method
	@Override
	public final String getItemDownloadPath(String uri) {
		return cache != null? cache.getItemDownloadPath(uri): "";
	}
	
	//===== implementing interface CacheStore method
	@Override
	public final void setItemFlag(String uri, boolean flag) {
		if(cache != null) cache.setItemFlag(uri, flag);
	}
		
	//===== implementing interface CacheStore method
	@Override
	public final void setItemPath(String uri, String path) {
		if(cache != null) cache.setItemPath(uri, path);
	}
		
	//===== implementing interface CacheStore method
	@Override
	public final void setItemProgress(String uri, int progress) {
		if(cache != null) cache.setItemProgress(uri, progress);
	}
		
	//===== implementing interface CacheStore method
	@Override
	public final void setItemProgressState(String uri, int progress,
			DownloadStatus state) {
		if(cache != null) cache.setItemProgressState(uri, progress, state);
	}
		
	//===== implementing interface CacheStore method
	@Override
	public final void setItemState(String uri, DownloadStatus state) {
		if(cache != null) cache.setItemState(uri, state);
	}
		
	//===== implementing interface CacheStore method
	@Override
	public final void addStateListener(ItemStateListener listener) {
		// This stores the listener on the service; it is not passed on to the wrapped cache.
		this.listener = listener;
	}
}
