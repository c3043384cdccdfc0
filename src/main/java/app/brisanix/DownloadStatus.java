/*
 * AudioCacheMap parcels it by name, so renaming a constant changes the parcel format.
 */
package app.brisanix;

/**
 * Download and playback state of a cache item. It is broadcast by name (STATUS_CHANGE).
 */
enum DownloadStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
}
