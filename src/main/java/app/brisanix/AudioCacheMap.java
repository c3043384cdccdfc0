/*
 * Holds one CacheItem per uri behind synchronized methods, so one instance can be shared across
 * threads. Reads never create entries: getCacheItem falls back to the shared CacheItem.empty(),
 * while every setter goes through item(), which adds the entry on first write. Only setItemState
 * notifies the listener, and only when the status really changes. The map crosses processes as a
 * Parcel and is stored on disk by Java serialization of items.
 */
package app.brisanix;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The CacheStore of items keyed by uri. Status changes are passed to its ItemStateListener.
 * Public, because Parcel reads CREATOR by reflection.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {
	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();
	public static final Parcelable.Creator CREATOR = new AudioCacheMapCreator();

	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>(); // written as is by AudioCacheSaver
	/**
	 * Only one listener is held; addStateListener replaces any earlier one.
	 */
	private ItemStateListener listener;

	AudioCacheMap() {
	}

	/**
	 * Reads exactly the order writeToParcel writes: a count, then for each entry the key, pinned
	 * as 0 or 1, the status name, progress and path. Changing one side needs the same change on
	 * the other, and valueOf throws on a status name it does not know.
	 */
	AudioCacheMap(Parcel in) {
		for(int n = in.readInt(); n > 0; n--) {
			CacheItem item = new CacheItem();
			items.put(in.readString(), item);
			item.pinned = in.readInt() != 0;
			item.status = DownloadStatus.valueOf(in.readString());
			item.progress = in.readInt();
			item.path = in.readString();
		}
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeInt(item.pinned ? 1 : 0);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeString(item.path);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// the item for uri, created on the first write
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if(item == null) items.put(uri, item = new CacheItem());
		return item;
	}

	@Override
	public synchronized void addStateListener(ItemStateListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isItemPinned(String uri) {
		return getCacheItem(uri).pinned;
	}

	@Override
	public synchronized DownloadStatus getItemState(String uri) {
		return getCacheItem(uri).status;
	}

	// the local file a download of uri goes to, in the cache folder
	@Override
	public String getItemDownloadPath(String uri) {
		// Example: a uri whose hashCode is 0x1a2b3c and whose guessed file name is track.mp3 maps
		// to 1a2b3c_track.mp3 in the cache folder. The hex hash keeps two uris with the same file
		// name apart unless their hashes collide.
		return new File(getCacheName(), Integer.toHexString(uri.hashCode()) + "_" + getItemTitle(uri)).getPath();
	}

	@Override
	public synchronized String getItemPath(String uri) {
		return getCacheItem(uri).path;
	}

	@Override
	public String getItemTitle(String uri) {
		return URLUtil.guessFileName(uri, null, null);
	}

	@Override
	public synchronized CacheItem getCacheItem(String uri) {
		CacheItem item = items.get(uri);
		// The fallback is one shared object, so callers must not write to it: the change would
		// show for every missing uri.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized void setItemFlag(String uri, boolean flag) {
		item(uri).pinned = flag;
	}

	@Override
	public synchronized void setItemProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public synchronized void setItemState(String uri, DownloadStatus status) {
		CacheItem item = item(uri);
		// An unchanged status writes nothing and calls no listener, so repeated updates with the
		// same status cause no events.
		if(item.status == status) return;
		item.status = status;
		if(listener != null) listener.onItemStateChanged(uri, status);
	}

	@Override
	public synchronized void setItemPath(String uri, String path) {
		item(uri).path = path;
	}

	@Override
	public synchronized void setItemProgressState(String uri, int progress, DownloadStatus status) {
		// Progress is stored before the state change, so a listener that reads the item on the
		// change already sees the new progress.
		setItemProgress(uri, progress);
		setItemState(uri, status);
	}

	// the cache folder: the app's folder on external storage
	@Override
	public String getCacheName() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/app.brisanix/cache").getPath();
	}
}
