/*
 * Reconciles the cache entries of the Audio32187 playlist with storage and playback, off the UI
 * thread, and returns whether any entry changed. With an AudioService present it clears the flag
 * on pinned items no longer readable from cache, starts queued downloads, resets entries wrongly
 * marked playing or streaming, and marks the current item as streaming, playing or paused. Without
 * an AudioService it only does the pin check. onPostExecute then redraws the list when something
 * changed.
 */
package app.brisanix;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
   /**
    * The caller must set this before execute, because doInBackground reads it at once and
    * onPostExecute reads it again.
    */
   Audio32187 activity;

   @Override
   protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
         // Storage state is read once before the loop, so a change partway through is only seen on
         // the next run.
         boolean readable = StorageUtil.isStorageReadable();
         boolean writable = StorageUtil.isStorageWritable();
         if (activity.audioService != null) {
            // When the service plays a different playlist, isCurrent has no effect, because every
            // later use of it also requires onServicePlaylist.
            boolean onServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
            AudioItem currentItem = (onServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

            for (int i = 0, count = activity.playlist.size(); i < count; ++i) {
               // Cancellation is checked once per item, so cancel stops the loop at the next item,
               // and changes already made stay.
               if (this.isCancelled()) {
                  break;
               }

               AudioItem item = activity.playlist.getItem(i);
               if (item != null) {
                  String key = item.getUri();
                  boolean isCurrent = item.isSameItem(currentItem);
                  if (activity.audioCacheService.hasItem(key)) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                     // A pinned entry keeps its flag only if storage is readable and
                     // Audio32187.isCached confirms the key. Otherwise the flag is set to false.
                     if (cacheItem.isPinned() && !(readable && Audio32187.isCached(activity, key))) {
                        activity.audioCacheService.setItemFlag(key, false);
                        changed = true;
                     }

                     DownloadStatus status = cacheItem.getStatus();
                     // A queued entry is started only when storage is writable, the item is
                     // downloadable and it is not a live stream.
                     if (writable && status == DownloadStatus.QUEUED) {
                        if (item.isDownloadable() && !item.getSourceType().isLiveStream()) {
                           activity.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                     } else if ((status == DownloadStatus.PLAYING || status == DownloadStatus.STREAMING)
                           && (!onServicePlaylist || !isCurrent)) {
                        // Reached for an entry marked PLAYING or STREAMING that is not the
                        // service's current item, and it is reset to STOPPED.
                        activity.audioCacheService.setItemState(key, DownloadStatus.STOPPED);
                        changed = true;
                     }
                  }

                  // This runs whether or not the cache service has an entry for the key. changed
                  // is set on each pass for a playing or paused current item, so the list redraws
                  // after every such run. For example, a streaming current item gets STREAMING,
                  // while a stopped item that isn't paused is left as it is.
                  if (onServicePlaylist && isCurrent) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.audioCacheService.setItemState(key, DownloadStatus.STREAMING);
                           changed = true;
                        } else {
                           activity.audioCacheService.setItemState(key, DownloadStatus.PLAYING);
                           changed = true;
                        }
                     } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setItemState(key, DownloadStatus.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // With no playback service no item can be current, so only the pin check runs.
            int i = 0;
            int count = activity.playlist.size();

            while (i < count) {
               if (this.isCancelled()) {
                  break;
               }

               AudioItem item = activity.playlist.getItem(i);
               if (item != null) {
                  String key = item.getUri();
                  if (activity.audioCacheService.hasItem(key)) {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                     if (cacheItem.isPinned() && !(readable && Audio32187.isCached(activity, key))) {
                        activity.audioCacheService.setItemFlag(key, false);
                        changed = true;
                     }
                  }
               }

               ++i;
            }
         }
      } else if (activity.playlist != null) {
         AudioCacheService cacheService = activity.audioCacheService;
      }

      return new Boolean(changed);
   }

   @Override
   protected final void onCancelled() {
   }

   @Override
   protected final void onPostExecute(Object result) {
      // Refreshes the list only when the task was not cancelled and at least one entry changed, so
      // that the adapter re-reads the cache states.
      boolean changed = !this.isCancelled() && (Boolean) result;
      if (changed) {
         BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }
}
