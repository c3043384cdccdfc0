/*
 * Writes one playlist to the app's private files as a JSON object that holds id, timestamp and a
 * nested playlist object, and reads such files back in two steps. readHeader() parses the whole
 * file and keeps the JSON, so readPlaylist() must follow a successful readHeader(); it then builds
 * a new Playlist from that JSON. write() and readHeader() move a volatile state from PENDING to
 * RUNNING, then to FINISHED or FAILED. Another thread may set CANCELLED, which stops a read
 * between chunks and which finish() never overwrites.
 */
package app.brisanix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a playlist as JSON in the app's files directory, with its id and the time of saving, and
 * reads it back: readHeader() reads id and timestamp, readPlaylist() then the playlist itself.
 * The main thread may set state to CANCELLED while a read runs.
 */
final class PlaylistSerializer {
    /**
     * Set from the playlist for writing, and from the file by readHeader().
     */
    String id;
    long timestamp;
    /**
     * Package-visible, so a caller on another thread can set CANCELLED directly.
     */
    volatile TaskState state = TaskState.PENDING;
    private Playlist playlist;
    /**
     * The parsed file, kept by readHeader() for readPlaylist(). It stays null until then.
     */
    private JSONObject json;

    /**
     * For reading: call readHeader(), then readPlaylist().
     */
    PlaylistSerializer() {
    }

    /**
     * For writing. The playlist must not be null, since its id is read here.
     */
    PlaylistSerializer(Playlist playlist) {
        this.playlist = playlist;
        this.id = playlist.getId();
    }

    /**
     * Reads the file's id and timestamp. A missing file throws FileNotFoundException.
     */
    void readHeader(Context context, String fileName) throws IOException {
        start();
        try {
            FileInputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is checked between 8 KB chunks, so a cancel takes effect at the
                // next chunk.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancelled read returns quietly: id, timestamp and json keep their earlier values
            // and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            // The whole file is parsed at once, so the playlist part is already in memory for
            // readPlaylist().
            json = new JSONObject(bytes.toString("UTF-8"));
            id = json.getString("id");
            timestamp = json.getLong("timestamp");
            finish();
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException(e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
    }

    /**
     * The playlist of the file read by readHeader().
     */
    Playlist readPlaylist(Context context) throws IOException {
        try {
            // Needs a successful readHeader() first, since json is only set there. This method
            // leaves the state as it is.
            JSONObject playlistJson = json.getJSONObject("playlist");
            Playlist result = new Playlist();
            result.id = playlistJson.getString("id");
            // JSONObject.put() with a null value removes the key, so write() leaves null fields
            // out. optString(name, null) then reads them back as null.
            result.activityClassName = playlistJson.optString("activityClassName", null);
            result.currentIndex = playlistJson.getInt("currentIndex");
            // Enum names must match exactly. An unknown name throws IllegalArgumentException,
            // which passes out without being wrapped.
            result.repeatMode = RepeatMode.valueOf(playlistJson.getString("repeatMode"));
            result.shuffleMode = ShuffleMode.valueOf(playlistJson.getString("shuffleMode"));
            String origin = playlistJson.optString("origin", null);
            result.origin = origin == null ? null : PlaylistOrigin.valueOf(origin);
            result.streamingQuality = playlistJson.getInt("streamingQuality");
            result.libraryRootDirectory = playlistJson.optString("libraryRootDirectory", null);
            result.mainImage = playlistJson.optString("mainImage", null);
            result.mainImageDensity = playlistJson.getInt("mainImageDensity");
            // The position is stored under the key "playbackState", the same key that write()
            // uses.
            result.playbackPosition = playlistJson.getInt("playbackState");
            JSONArray items = playlistJson.getJSONArray("items");
            // Items keep their file order. uri and type are required; title and description may be
            // absent.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                result.items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
                        item.optString("description", null), item.getString("type")));
            }
            return result;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes the playlist with its id and the current time to fileName.
     */
    void write(Context context, String fileName) throws IOException {
        start();
        try {
            // Milliseconds since the epoch, also kept in the field for the caller.
            timestamp = System.currentTimeMillis();
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("type", item.getType()));
            }
            // Enums are stored by name, so renaming a constant makes older files unreadable by
            // readPlaylist().
            JSONObject playlistJson = new JSONObject()
                    .put("id", playlist.id)
                    .put("activityClassName", playlist.activityClassName)
                    .put("currentIndex", playlist.currentIndex)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("origin", playlist.origin == null ? null : playlist.origin.name())
                    .put("streamingQuality", playlist.streamingQuality)
                    .put("libraryRootDirectory", playlist.libraryRootDirectory)
                    .put("mainImage", playlist.mainImage)
                    .put("mainImageDensity", playlist.mainImageDensity)
                    .put("playbackState", playlist.playbackPosition)
                    .put("items", items);
            // The top-level id is this serializer's own field, set from the playlist in the
            // constructor.
            String text = new JSONObject().put("id", id).put("timestamp", timestamp).put("playlist", playlistJson).toString();
            // MODE_PRIVATE replaces any existing file of that name.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            finish();
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException(e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
    }

    /**
     * A CANCELLED state set before the call is left alone.
     */
    private void start() {
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
    }

    /**
     * Only RUNNING becomes FINISHED, so a cancel that arrives during the work wins.
     */
    private void finish() {
        if (state == TaskState.RUNNING) {
            state = TaskState.FINISHED;
        }
    }

    boolean hasFailed() {
        return state == TaskState.FAILED;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
