/*
 * Callback that receives an item ID with its new DownloadStatus.
 */
package app.brisanix;

public interface ItemStateListener {
    void onItemStateChanged(String itemId, DownloadStatus status);
}
