/*
 * Shared by the transfer thread and whoever cancels it: the volatile flag lets FileFetcher's read
 * loop see a cancel between chunks.
 */
package app.brisanix;

/**
 * Reports the progress of one FileFetcher transfer through FileDownloader; setting cancelled
 * stops the transfer.
 */
final class DownloadCallback {

    volatile boolean cancelled;

    private final FileDownloader downloader;

    private final String url;

    DownloadCallback(FileDownloader downloader, String url) {
        this.downloader = downloader;
        this.url = url;
    }

    void onProgress(long progress, long total) {
        downloader.broadcastProgress(url, progress, total);
    }
}
