/*
 * Runs one download at a time on the IntentService worker thread. onHandleIntent reads the source
 * URL, target path, Accept header, rejected MIME types and overwrite flag from the intent extras.
 * downloadToFile then resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * FileFetcher with a fresh DownloadCallback. Results go out as broadcasts for downloading,
 * progress, downloaded, error and cancelled. A cancel arrives through onStartCommand on the main
 * thread while the worker may still be busy, and it sets both the shared cancelled flag and the
 * callback's own flag; onDestroy does the same.
 */
package app.brisanix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>
 * An IntentService that downloads a file from a URI to a local file or folder.<br/>
 * Progress, completion, errors and cancellation are reported as broadcast intents.<br/>
 * <p>
 * Parameters are passed as Intent parameters.<br/>
 * The following Intent actions are supported:<br/>
 * "xq55.brisanix.FileDownloader.action.CANCEL"<br/>
 * <p>
 * Intent with action
 * "xq55.brisanix.FileDownloader.action.CANCEL"<br/>
 * cancels the current download. The extra
 * "xq55.brisanix.extra.FROM_URI" is optional; if given, only the download
 * from that URI is cancelled.
 * <p>
 * Following command will activate that mechanism
 * from 'adb' utility:<br/>
 * adb shell am startservice -a "xq55.brisanix.FileDownloader.action.CANCEL"
 * <p>
 */
public class FileDownloader extends IntentService {

    /**
     * Volatile because the worker thread writes it while onStartCommand reads it on the main
     * thread to match cancel requests by URL.
     */
    private volatile String currentUrl;

    /**
     * Set by a matching cancel or by onDestroy and read after downloadToFile returns; nothing in
     * this class sets it back to false, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for every download; cancel handling sets its cancelled field alongside the
     * service's flag.
     */
    DownloadCallback progressCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    // Main download logic, downloads from the given url to the given file or folder (and returns the filepath if it was downloaded or already exists)
    private File downloadToFile(String urlString, String path, String accept, Collection unacceptableMimeTypes, boolean overwrite) {
        // Returns null without any broadcast; onHandleIntent has already rejected these cases with
        // an error broadcast.
        if (urlString == null || path == null) {
            return null;
        }
        File targetFile = new File(path);
        if (targetFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(urlString, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException("Could not determine filename.");
            }
            targetFile = new File(targetFile, fileName);
        }

        // With overwrite off, an existing file counts as success: it is returned without fetching
        // or a DOWNLOADING broadcast, and onHandleIntent still sends DOWNLOADED.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                // Keep Wifi on while downloading
                try {
                    // If acquiring fails, the stack trace is printed and the download carries on
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            String toPath = targetFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FROM_URI, urlString);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
            // Sent with the resolved absolute path before any bytes are fetched, so receivers
            // learn the final file name even when a folder was given.
            sendBroadcast(broadcastIntent);

            progressCallback = new DownloadCallback(this, urlString);
            FileFetcher.fetch(urlString, targetFile, accept, unacceptableMimeTypes, progressCallback);

        } catch (IOException e) {
            // Only IOException is caught; it becomes an error broadcast and a null result, so no
            // DOWNLOADED follows. The IllegalArgumentException thrown for an unguessable file name
            // is not caught here.
            e.printStackTrace();
            broadcastError(urlString, e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the error return, so the lock is never left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // Also reached when FileFetcher returns after a cancel; onHandleIntent checks the
        // cancelled flag before treating this as success.
        return targetFile;
    }

    private void broadcastCancelled(String urlString) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.putExtra(EXTRA_FROM_URI, urlString);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Package-private rather than private, so other classes in this package can report progress;
     * both byte counts are passed on unchanged.
     */
    final void broadcastProgress(String fromUri, long progress, long total) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // If the worker is still inside a download, this makes onHandleIntent report CANCELLED
        // rather than DOWNLOADED.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is handled in onStartCommand; its queued copy carries no download
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUrl == null || toPath == null) {
            // The error broadcast may carry a null URI when the URL extra is missing.
            broadcastError(currentUrl, "Invalid Parameters");
            return;
        }

        File downloadedFile = downloadToFile(currentUrl, toPath, accept, unacceptableMimeTypes, overwrite);
        // Checked before the result, so a cancel wins even when downloadToFile returned a file.
        if (cancelled) {
            broadcastCancelled(currentUrl);
            return;
        }

        // A null result means the error was already broadcast or the inputs were missing.
        if (downloadedFile != null) {
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FROM_URI, currentUrl);
            broadcastIntent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
            // The autoplay flag is only forwarded; receivers decide what to do with it.
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if ((action != null)
                    && (action.equals(ACTION_CANCEL))) {
                String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                // Without a URI the current download is cancelled; otherwise only if the URI matches
                if ((fromUrl == null) || ((fromUrl.length() > 0) && (fromUrl.equals(currentUrl)))) {
                    // An empty URI extra matches nothing. currentUrl still holds the last URL
                    // after its download finishes, so a cancel naming that URL still sets the
                    // flag.
                    cancelled = true;
                    if (progressCallback != null) {
                        progressCallback.cancelled = true;
                    }
                    broadcastCancelled(currentUrl);
                    // stopSelf stops the service even while the worker is busy, which leads to
                    // onDestroy setting the same flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, is still passed on and queued for the worker, where
        // onHandleIntent discards the CANCEL copy.
        return super.onStartCommand(intent, flags, startId);
    }

    // == Public Declarations ==

    /*
     * Intent Actions
     */

    // Permitted parameters when starting the service
    public static final String ACTION_CANCEL = "xq55.brisanix.FileDownloader.action.CANCEL";

    /*
     * Broadcast Actions
     */

    // Intent sent when file is downloaded
    public static final String BROADCAST_DOWNLOADED = "xq55.brisanix.FileDownloader.broadcast.DOWNLOADED";

    // Intent sent when downloading starts
    public static final String BROADCAST_DOWNLOADING = "xq55.brisanix.FileDownloader.broadcast.DOWNLOADING";

    // Intent sent to report download progress
    public static final String BROADCAST_PROGRESS = "xq55.brisanix.FileDownloader.broadcast.PROGRESS";

    // Intent sent if there is an error
    public static final String BROADCAST_ERROR = "xq55.brisanix.FileDownloader.broadcast.ERROR";

    // Intent sent when the download is cancelled
    public static final String BROADCAST_CANCELLED = "xq55.brisanix.FileDownloader.broadcast.CANCELLED";

    /*
     * Extras
     */

    // String containing the From URI (source) in the intent extras
    public static final String EXTRA_FROM_URI = "xq55.brisanix.extra.FROM_URI";

    // String containing the target file or folder path in the intent extras
    public static final String EXTRA_TO_PATH = "xq55.brisanix.extra.TO_PATH";

    // True if an existing file should be overwritten
    public static final String EXTRA_OVERWRITE = "xq55.brisanix.extra.OVERWRITE";

    // Optional String containing an HTTP Accept header
    public static final String EXTRA_ACCEPT_HEADER = "xq55.brisanix.extra.ACCEPT_HEADER";

    // Error message sent with an error broadcast
    public static final String EXTRA_ERROR_MESSAGE = "xq55.brisanix.extra.ERROR_MESSAGE";

    // Optional extra indicating list of mime types considered unacceptable
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "xq55.brisanix.extra.UNACCEPTABLE_MIME_TYPES";

    // Optional Extra Boolean that may be used to indicate that the downloaded file should be viewed or played immediately
    public static final String EXTRA_AUTOPLAY = "xq55.brisanix.extra.AUTOPLAY";

    // Number of bytes downloaded
    public static final String EXTRA_PROGRESS_BYTES = "xq55.brisanix.extra.PROGRESS_BYTES";

    // Total size in bytes
    public static final String EXTRA_TOTAL_BYTES = "xq55.brisanix.extra.TOTAL_BYTES";

}
