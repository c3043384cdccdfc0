/*
 * Background pass that reconciles AudioCacheService records for Audio32189's playlist with storage
 * state and the playback service. doInBackground walks the non-null items in order. It drops pins
 * that no cached file backs, starts queued downloads that can be fetched remotely, turns leftover
 * PLAYING or STREAMING marks into STOPPED and gives the service's current item its live state. It
 * returns a Boolean change flag, which onPostExecute uses on the UI thread to refresh the list
 * adapter.
 */
package app.brisanix;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTaskCopy extends AsyncTask {
    /**
     * Has to be assigned before execute; doInBackground reads its playlist and services with no
     * null check on the field itself.
     */
    Audio32189 audio;

    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        boolean readable;
        boolean writable;
        int i;
        int j;
        boolean playingCurrentPlaylist;
        AudioItem currentItem;
        // Both the playlist and the cache service are needed; without either the pass reports no
        // change.
        if (audio.playlist != null && audio.audioCacheService != null) {
            // Storage readability and writability are sampled once per pass, not per item.
            readable = StorageUtil.isStorageReadable();
            writable = StorageUtil.isStorageWritable();
            if (audio.audioService != null) {
                // Only when the service plays this playlist is its current item compared;
                // otherwise AudioItem.empty() is compared, and the play-state block below is
                // skipped.
                playingCurrentPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                if (playingCurrentPlaylist) {
                    currentItem = audio.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                i = 0;
                // The index advances at the end of the body. isCancelled is tested before each
                // item, so cancelling leaves the changes already written.
                for (j = audio.playlist.size(); i < j && !isCancelled();) {
                    AudioItem playlistitem = audio.playlist.getItem(i);
                    if (playlistitem != null) {
                        String itemid = playlistitem.getUri();
                        boolean isCurrentItem = playlistitem.isSameItem(currentItem);
                        if (audio.audioCacheService.hasItem(itemid)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(itemid);
                            // A pin survives only if storage is readable and the item's file is
                            // cached. isCached is not called while storage is unreadable.
                            if (cacheItem.isPinned()) {
                                boolean cached = false;
                                if (readable) {
                                    cached = audio.isCached(itemid);
                                }
                                if (!cached) {
                                    audio.audioCacheService.setItemFlag(itemid, false);
                                    changed = true;
                                }
                            }
                            DownloadStatus status = cacheItem.getStatus();
                            // Downloads start only on writable storage, for queued items that are
                            // downloadable and not from a local source.
                            if (writable && status == DownloadStatus.QUEUED) {
                                if (playlistitem.isDownloadable() && !playlistitem.getSourceType().isLocal()) {
                                    audio.audioCacheService.startDownload(playlistitem.getUri(), false, false);
                                }
                            } else if (status == DownloadStatus.PLAYING || status == DownloadStatus.STREAMING) {
                                // Stale PLAYING or STREAMING marks on items the service is not
                                // currently holding become STOPPED.
                                if (!playingCurrentPlaylist || !isCurrentItem) {
                                    audio.audioCacheService.setItemState(itemid, DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Applied even when the cache has no record for the item. Example: the
                        // current item is marked PLAYING and the service is now streaming. The
                        // reset above skips it, and this block sets STREAMING and changed to true.
                        // With the service neither playing nor paused, the mark stays as it was.
                        if (playingCurrentPlaylist && isCurrentItem) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setItemState(itemid, DownloadStatus.STREAMING);
                                    changed = true;
                                } else {
                                    audio.audioCacheService.setItemState(itemid, DownloadStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setItemState(itemid, DownloadStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    i++;
                }

            } else {
                i = 0;
                // With no playback service, only pins are checked; queued downloads and play
                // states wait for a pass with a service.
                for (j = audio.playlist.size(); i < j && !isCancelled();) {
                    AudioItem playlistitem = audio.playlist.getItem(i);
                    if (playlistitem != null) {
                        String itemid = playlistitem.getUri();
                        if (audio.audioCacheService.hasItem(itemid)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(itemid);
                            if (cacheItem.isPinned()) {
                                boolean cached = false;
                                if (readable) {
                                    cached = audio.isCached(itemid);
                                }
                                if (!cached) {
                                    audio.audioCacheService.setItemFlag(itemid, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                    i++;
                }

            }
        } else if (audio.playlist != null) {
            AudioCacheService cacheService = audio.audioCacheService;
        }
        return new Boolean(changed);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The adapter is notified only for an uncancelled pass that changed something, and only if
        // one is set.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
