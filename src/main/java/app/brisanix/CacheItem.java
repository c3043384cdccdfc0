/*
 * Plain mutable record that AudioCacheMap edits under its own lock. Its fields are written both by
 * Java serialization and by the map's parcel code; EMPTY stands for every missing uri.
 */
package app.brisanix;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: pin flag (the downloaded file is kept), status, progress and the
 * local file path.
 */
final class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final CacheItem EMPTY = new CacheItem();
	boolean pinned;
	DownloadStatus status = DownloadStatus.NONE;
	int progress;
	String path = "";

	static CacheItem empty() {
		return EMPTY;
	}

	boolean isPinned() {
		return pinned;
	}

	DownloadStatus getStatus() {
		return status;
	}
}
