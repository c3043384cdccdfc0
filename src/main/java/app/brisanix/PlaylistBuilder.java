/*
 * Collects playlist settings through chained setters and four parallel track arrays, then build()
 * turns each index into an AudioItem, in order. With expansion on, an entry typed m3u is replaced
 * by the tracks read from its list over HTTP. A volatile state moves from PENDING to RUNNING, then
 * to FINISHED, FAILED or CANCELLED. The open connection sits in a volatile field so that cancel()
 * on another thread can disconnect it and end a blocked read.
 */
package app.brisanix;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds a Playlist from the four track arrays (files, titles, descriptions, types). Built with
 * an id and an activity class name (the playlist manager's expand step), it also expands each m3u
 * entry into its tracks by fetching the list; cancel() may come from another thread meanwhile.
 */
final class PlaylistBuilder {
    /**
     * Filled in place by the setters and by build(), and returned by build() itself.
     */
    private final Playlist playlist = new Playlist();
    /**
     * Set by the constructor: only the id-and-class constructor turns on m3u expansion.
     */
    private final boolean expand;
    /**
     * The four arrays run in parallel: index i of each describes one track. The loop runs over
     * files.length, so titles, descriptions and types must be at least as long as files.
     */
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] types;
    private volatile TaskState state = TaskState.PENDING;
    private volatile HttpURLConnection connection;

    /**
     * Builds without expansion: m3u entries are kept as plain items.
     */
    PlaylistBuilder(Context context) {
        expand = false;
    }

    PlaylistBuilder(String id, String activityClassName) {
        expand = true;
        playlist.id = id;
        playlist.activityClassName = activityClassName;
    }

    PlaylistBuilder setId(String id) {
        playlist.id = id;
        return this;
    }

    String getId() {
        return playlist.id;
    }

    PlaylistBuilder setActivityClassName(String activityClassName) {
        playlist.activityClassName = activityClassName;
        return this;
    }

    PlaylistBuilder setOrigin(PlaylistOrigin origin) {
        playlist.origin = origin;
        return this;
    }

    PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
        playlist.shuffleMode = shuffleMode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        playlist.repeatMode = repeatMode;
        return this;
    }

    PlaylistBuilder setStreamingQuality(int streamingQuality) {
        playlist.streamingQuality = streamingQuality;
        return this;
    }

    PlaylistBuilder setLibraryRootDirectory(String libraryRootDirectory) {
        playlist.libraryRootDirectory = libraryRootDirectory;
        return this;
    }

    PlaylistBuilder setMainImage(String mainImage) {
        playlist.mainImage = mainImage;
        return this;
    }

    PlaylistBuilder setMainImageDensity(int mainImageDensity) {
        playlist.mainImageDensity = mainImageDensity;
        return this;
    }

    /**
     * Loads the four arrays from resources. Like setTracks(), it replaces any arrays set before
     * rather than adding to them.
     */
    PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
        Resources resources = context.getResources();
        return setTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
    }

    PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    /**
     * Returns the playlist, or null when an m3u list could not be fetched. A cancel stops the
     * expansion and returns the tracks built so far; isCancelled() then tells.
     */
    Playlist build() {
        // Only a fresh builder moves to RUNNING. A builder cancelled before build() stays
        // CANCELLED, and the loop then adds nothing.
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
        // The flag is checked before each track, and a null files array gives an empty playlist.
        for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
            if (expand && "m3u".equals(types[i])) {
                try {
                    addM3uEntries(files[i], descriptions[i]);
                } catch (IOException | RuntimeException e) {
                    if (isCancelled()) {
                        break;
                    }
                    e.printStackTrace();
                    // Any other failure drops the tracks built so far.
                    state = TaskState.FAILED;
                    return null;
                }
            } else {
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
        }
        // A CANCELLED state is left in place, so isCancelled() still tells the caller that the
        // list is partial.
        if (state == TaskState.RUNNING) {
            state = TaskState.FINISHED;
        }
        return playlist;
    }

    /**
     * Adds one file item per entry of the M3U list at url. The title comes from the entry's
     * #EXTINF line, or else from the last segment of its URL.
     */
    private void addM3uEntries(String url, String description) throws IOException {
        URL listUrl = new URL(url);
        // The connection is stored in the field before any read so that cancel() can reach it. A
        // malformed url throws MalformedURLException, an IOException, which build() treats like a
        // failed fetch.
        connection = (HttpURLConnection) listUrl.openConnection();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String title = null;
            String line;
            // The cancel check also stops the reading between lines, not only during a blocked
            // read.
            while ((line = reader.readLine()) != null && !isCancelled()) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Example: "#EXTINF:123,Artist - Song" gives the title "Artist - Song", and a
                    // line without a comma clears the title.
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String entry = new URL(listUrl, line).toString();
                    if (title == null || title.length() == 0) {
                        title = entry.substring(entry.lastIndexOf('/') + 1);
                    }
                    playlist.items.add(new AudioItem(entry, title, description, "file"));
                    // An #EXTINF title applies to the next entry only.
                    title = null;
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stops build(); an m3u fetch in progress is aborted.
     */
    void cancel() {
        // The state is set before the disconnect, so when the read in build() throws it already
        // sees CANCELLED and breaks instead of failing.
        state = TaskState.CANCELLED;
        // The field is read once into a local, so the null check and the disconnect act on the
        // same connection.
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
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
