/*
 * Runs off the UI thread over the activity's playlist. For each item the cache service knows, it
 * clears a pin that storage can no longer back, starts queued downloads and rewrites playback
 * states from what the audio service reports. onPostExecute then redraws the list adapter if
 * anything changed. Without both a playlist and a cache service it returns false at once, and
 * without an audio service only pins are checked. Cancellation is polled before each item, so a
 * cancelled run keeps the changes it already made and skips the redraw.
 */
package app.brisanix;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles each playlist item's cache flag and state with the storage and playback. The result
 * says whether the list needs redrawing.
 */
final class CacheRefreshTask extends AsyncTask {

    Audio32186 activity;

    @Override
    protected final Object doInBackground(Object[] params) {

        // Set by every flag or state change below and returned as the task's result.
        boolean refreshListView = false;

        // Both the playlist and the cache service are needed; without either there is nothing to
        // reconcile.
        if (this.activity.playlist == null || this.activity.cacheService == null) {

            if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(false);

        }

        // Storage state is read once, so every item in this run sees the same snapshot.
        boolean readable = StorageUtil.isStorageReadable();
        boolean writable = StorageUtil.isStorageWritable();

        if (this.activity.audioService != null) {

            // Playback states are only taken from the audio service when it holds a matching
            // playlist; otherwise the current track is AudioItem.empty().
            boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());

            AudioItem currentTrack = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

            int size = this.activity.playlist.size();

            for (int i = 0; i < size; i++) {

                // Checked once per item, so cancel stops the loop between items and leaves the
                // changes already made in place.
                if (isCancelled()) {
                    return new Boolean(refreshListView);
                }

                AudioItem item = this.activity.playlist.getItem(i);

                // Null entries are skipped without touching the cache.
                if (item == null) {

                    continue;

                }

                String trackUrl = item.getUri();
                boolean onCurrentTrack = item.isSameItem(currentTrack);

                if (this.activity.cacheService.hasItem(trackUrl)) {
                    CacheItem cacheItem
                            = this.activity.cacheService.getCacheItem(trackUrl);

                    if (cacheItem.isPinned()) {

                        // A pinned item keeps its pin only on readable storage and when its file is
                        // cached.
                        boolean isPinnable = readable && this.activity.isCachedFile(trackUrl);

                        if (!isPinnable) {

                            this.activity.cacheService.setItemFlag(trackUrl, false);
                            refreshListView = true;
                        }
                    }

                    DownloadStatus cacheItemState = cacheItem.getStatus();

                    // On writable storage, queued items that still need downloading and are not
                    // local are started here.
                    if (writable && cacheItemState == DownloadStatus.QUEUED) {

                        if (item.isDownloadable() && !item.getSourceType().isLocal()) {

                            // A queued item that is local or not downloadable is left QUEUED.
                            this.activity.cacheService.startDownload(item.getUri(), false, false);

                        }

                    } else if (cacheItemState == DownloadStatus.PLAYING
                            || cacheItemState == DownloadStatus.STREAMING) {

                        // PLAYING or STREAMING on an item that is no longer the current track of
                        // the shared playlist is reset to STOPPED.
                        if (!samePlaylist || !onCurrentTrack) {

                            this.activity.cacheService.setItemState(trackUrl, DownloadStatus.STOPPED);
                            refreshListView = true;

                        }

                    }
                }

                // The current track's state is set from the audio service even when the cache
                // service has no entry for it. Example: while the service plays a stream, the item
                // becomes STREAMING. If the service is neither playing nor paused, the state is
                // left as it is.
                if (samePlaylist && onCurrentTrack) {

                    if (this.activity.audioService.isPlaying()) {

                        if (this.activity.audioService.isStreaming()) {

                            this.activity.cacheService.setItemState(trackUrl, DownloadStatus.STREAMING);
                            refreshListView = true;

                        } else {

                            this.activity.cacheService.setItemState(trackUrl, DownloadStatus.PLAYING);
                            refreshListView = true;

                        }

                    } else if (this.activity.audioService.isPaused()) {

                        this.activity.cacheService.setItemState(trackUrl, DownloadStatus.PAUSED);
                        refreshListView = true;

                    }

                }

            }

        } else {

            // run the same task, but without regard to STREAMING/PLAYING/PAUSED
            // states

            int size = this.activity.playlist.size();

            // Storage is checked only through readable here, because no download is started
            // without an audio service.
            for (int i = 0; i < size; i++) {

                if (isCancelled()) {
                    return new Boolean(refreshListView);
                }

                AudioItem item = this.activity.playlist.getItem(i);

                if (item == null) {

                    continue;

                }

                String trackUrl = item.getUri();

                if (this.activity.cacheService.hasItem(trackUrl)) {
                    CacheItem cacheItem = this.activity.cacheService.getCacheItem(trackUrl);

                    if (cacheItem.isPinned()) {

                        boolean isPinnable = readable && this.activity.isCachedFile(trackUrl);

                        if (!isPinnable) {

                            this.activity.cacheService.setItemFlag(trackUrl, false);
                            refreshListView = true;
                        }
                    }
                }
            }
        }

        return new Boolean(refreshListView);

    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {

        Boolean doRefresh = (Boolean) result;

        // Unboxes the result; the adapter is notified only when something changed and the task was
        // not cancelled.
        if (!isCancelled() && doRefresh) {
            // refresh presently displayed AdapterView
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();

            // With no adapter set there is no list to redraw.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
