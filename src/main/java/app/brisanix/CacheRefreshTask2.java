/*
 * Background pass over Audio32188's playlist that brings the cache service's per-item records in
 * line with storage and the playback service. For each non-null item it clears pins that no cached
 * file backs, starts qualifying queued downloads, resets stale playing or streaming marks to
 * STOPPED and marks the service's current item as playing, streaming or paused. doInBackground
 * returns a Boolean saying whether anything changed. onPostExecute, on the UI thread, redraws the
 * list only if something changed.
 */
package app.brisanix;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground dereferences it straight away on the
     * background thread.
     */
    Audio32188 audio;

    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        boolean readable;
        boolean writable;
        int count, i;
        boolean playingCurrentPlaylist;
        AudioItem currentItem;
        // With no playlist or no cache service, the pass changes nothing and reports false, so no
        // redraw follows.
        if (audio.playlist == null || audio.audioCacheService == null) {
            if (audio.playlist != null) {
                AudioCacheService cacheService = audio.audioCacheService;
            }
            changed = false;
        } else {
            // Storage state is read once, so every item in this pass is judged against the same
            // snapshot.
            readable = StorageUtil.isStorageReadable();
            writable = StorageUtil.isStorageWritable();
            if (audio.audioService != null) {
                // Current-item handling applies only when the service is playing this same
                // playlist; otherwise AudioItem.empty() is used as the current item.
                playingCurrentPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                if (playingCurrentPlaylist) {
                    currentItem = audio.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                // Cancellation is checked before each item, so a cancelled pass stops partway, and
                // the cache updates already made stay in place.
                for (count = audio.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getUri();
                        // True for the item the service currently holds.
                        boolean isCurrentItem = item.isSameItem(currentItem);
                        if (audio.audioCacheService.hasItem(itemId)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(itemId);
                            // A pinned item keeps its flag only while storage is readable and the
                            // item's file is cached. If unreadable, every pin in the playlist is cleared.
                            if (cacheItem.isPinned()) {
                                if (!readable || !audio.isFileCached(itemId)) {
                                    audio.audioCacheService.setItemFlag(itemId, false);
                                    changed = true;
                                }
                            }

                            DownloadStatus status = cacheItem.getStatus();
                            // Queued items start downloading only on writable storage, and only if
                            // they are downloadable and not from a local source.
                            if (writable && status == DownloadStatus.QUEUED) {
                                if (item.isDownloadable() && !item.getSourceType().isLocal()) {
                                    audio.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if (status == DownloadStatus.PLAYING || status == DownloadStatus.STREAMING) {
                                if (!playingCurrentPlaylist || !isCurrentItem) {
                                    audio.audioCacheService.setItemState(itemId, DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // This runs whether or not the cache had the item. Example: the current
                        // item has status PLAYING and the service is paused. The reset above skips
                        // it because it is current, and this block sets PAUSED and changed to
                        // true. If the service is neither playing nor paused, the state is left
                        // alone.
                        if (playingCurrentPlaylist && isCurrentItem) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setItemState(itemId, DownloadStatus.STREAMING);
                                    changed = true;
                                } else {
                                    audio.audioCacheService.setItemState(itemId, DownloadStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setItemState(itemId, DownloadStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service only the pin check runs, so no downloads start and no
                // play states change in this pass.
                for (count = audio.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String itemId = item.getUri();
                        if (audio.audioCacheService.hasItem(itemId)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(itemId);
                            if (cacheItem.isPinned()) {
                                if (!readable || !audio.isFileCached(itemId)) {
                                    audio.audioCacheService.setItemFlag(itemId, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return new Boolean(changed);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // Runs on the UI thread. A null adapter, such as when no list is attached yet, means
        // nothing is redrawn.
        if (!this.isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }
}
