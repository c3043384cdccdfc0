/*
 * String-keyed store of cached items, with getters and setters for pin flag, download state,
 * progress, paths and title. It also registers ItemStateListener callbacks and reports the store's
 * name.
 */
package app.brisanix;

public interface CacheStore {
    void addStateListener(ItemStateListener listener);

    boolean hasItem(String itemId);

    boolean isItemPinned(String itemId);

    DownloadStatus getItemState(String itemId);

    String getItemDownloadPath(String itemId);

    String getItemPath(String itemId);

    String getItemTitle(String itemId);

    CacheItem getCacheItem(String itemId);

    void setItemFlag(String itemId, boolean flag);

    void setItemProgress(String itemId, int progress);

    void setItemState(String itemId, DownloadStatus status);

    void setItemPath(String itemId, String path);

    /**
     * Sets progress and status together in one call.
     */
    void setItemProgressState(String itemId, int progress, DownloadStatus status);

    String getCacheName();
}
