/*
 * Reads tag metadata from the first asset file descriptor on a background thread with
 * MediaMetadataRetriever and hands the result to a MetadataListener on the UI thread. Any runtime
 * failure while reading yields TrackMetadata.empty() instead of propagating. The retriever is
 * released in a finally block, so a successful read and a caught failure both release it.
 * Cancelling the task drops the listener, so a cancelled task does not report.
 */
package app.brisanix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements CancelableTask {

    public MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * Only afds[0] is read and any further arguments are ignored; a null first element goes
     * straight to the empty result.
     */
    private static TrackMetadata extractMetadata(AssetFileDescriptor afds[]) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        if (afds[0] != null) {

            try {

                AssetFileDescriptor afd = afds[0];

                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                // Artist falls back to the album-artist key when the artist key returns null.
                return new MetadataBuilder()
                        .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                                .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                                .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                                .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                                .setDescription(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                                .build();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {

                // Runs after both a successful return and a caught failure; an IOException from
                // release is only printed.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

        return TrackMetadata.empty();

    }

    @Override
    protected final TrackMetadata doInBackground(AssetFileDescriptor... args) {

        return extractMetadata(args);

    }

    @Override
    protected final void onCancelled() {

        listener = null;

    }

    @Override
    protected final void onPostExecute(TrackMetadata result) {

        // A result is reported only when the task was not cancelled and a listener is still set.
        if (!isCancelled() && listener != null) {
            listener.onMetadataResult(result);
        }

    }
    private MetadataListener listener;
}
