/*
 * Takes the remote URL as the first execute() argument and reads five tags with
 * MediaMetadataRetriever on the worker thread. MetadataBuilder turns them into a TrackMetadata.
 * The retriever is always released in finally, and onCancelled() clears the listener so that a
 * cancelled task delivers nothing.
 */
package app.brisanix;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file by its URL in the background, as MetadataTask does for an asset,
 * and passes them to the listener on the UI thread, unless the task was cancelled.
 */
final class StreamTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements CancelableTask {

    private MetadataListener listener;

    StreamTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackMetadata doInBackground(String... urls) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {

            // The overload that takes a header map accepts a remote URL; an empty map sends no
            // extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());

            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

            return new MetadataBuilder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();

        } catch (RuntimeException e) {

            // An unreachable or unreadable file gives an empty result, as in MetadataTask.
            e.printStackTrace();
            // An unreachable URL or an unreadable format surfaces as a RuntimeException from
            // setDataSource or extraction.
            return TrackMetadata.empty();

        } finally {

            try {
                // Runs after success and failure alike, so the retriever is freed once per task.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

    @Override
    protected final void onPostExecute(TrackMetadata result) {

        // Both checks keep the result from reaching a listener that onCancelled() has cleared.
        if (!isCancelled() && listener != null) {
            listener.onMetadataResult(result);
        }

    }
}
