/*
 * One blocking download: connect, check the status and content type, then stream the body to disk
 * in 16 KB chunks while reporting progress. It blocks on the network, so it has to run off the
 * main thread.
 */
package app.brisanix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file with an HTTP GET.
 */
final class FileFetcher {

    // Writes the body to target, reporting progress to callback. A response whose MIME type is in
    // unacceptableMimeTypes is refused. A cancelled transfer returns without error; the partial
    // file of a cancelled or failed transfer is deleted.
    static void fetch(String url, File target, String accept, Collection unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status other than 200, such as 206 or 404,
            // becomes an IOException.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable MIME type: " + type);
            }
            // -1 when the server sends no length; it reaches onProgress unchanged.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            boolean complete = false;
            try {
                byte[] buffer = new byte[16384];
                long progress = 0;
                // The cancel flag is checked before each read, so a cancel takes effect at most
                // one 16384-byte chunk late.
                for (int n; !callback.cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    callback.onProgress(progress, total);
                }
                // Set only when the loop ends normally; an exception thrown by a read or write
                // skips this line and leaves it false.
                complete = !callback.cancelled;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    target.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
