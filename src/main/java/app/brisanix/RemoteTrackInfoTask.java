/*
 * Makes one HTTP request per execute(), with the stream URL as the first argument. It matches the
 * page against a regular expression and passes the resulting ListenerStats to the callback in
 * onPostExecute(). Cancelling clears the callback in onCancelled(), and onPostExecute() also
 * checks isCancelled().
 */
package app.brisanix;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's listener statistics in the background from the SHOUTcast page /7.html at
 * the stream's base URL, whose body is one line "current,status,peak,max,unique,bitrate,songtitle".
 * A server that does not answer, or answers anything else, gives ListenerStats.empty(). A cancelled
 * task never calls back.
 */
final class RemoteTrackInfoTask extends AsyncTask<String, Void, ListenerStats> implements CancelableTask {

    /**
     * Group 7 is greedy up to the last </body>, so a song title that contains commas stays whole.
     * Groups 1 to 6 accept digits only.
     */
    private static final Pattern PAGE = Pattern.compile("<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>");

    /**
     * Cleared on cancel, so no result reaches the receiver afterwards.
     */
    private StatsCallback callback;

    RemoteTrackInfoTask(StatsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final ListenerStats doInBackground(String... urls) {

        try {

            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();

            // The server sends the stream itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {

                // The page is short; reading stops after 8 KB in case the answer is a stream.
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int count;
                // The size is checked before each read, so up to 1023 more bytes may arrive: 8191
                // bytes plus a full 1024-byte read gives 9215.
                while (out.size() < 8192 && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }

            } finally {
                connection.disconnect();
            }

            Matcher values = PAGE.matcher(out.toString("UTF-8"));

            if (values.find()) {
                // A number too large for an int throws NumberFormatException, which the catch
                // below turns into the empty result.
                return new ListenerStats(Integer.parseInt(values.group(1)), Integer.parseInt(values.group(2)),
                        Integer.parseInt(values.group(3)), Integer.parseInt(values.group(4)),
                        Integer.parseInt(values.group(5)), Integer.parseInt(values.group(6)), values.group(7));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // No answer, an error status, or a page without the statistics line.
        return ListenerStats.empty();

    }

    @Override
    protected final void onCancelled() {
        callback = null;
    }

    @Override
    protected final void onPostExecute(ListenerStats stats) {

        if (!isCancelled() && callback != null) {
            callback.onStreamInfo(stats);
        }

    }
}
