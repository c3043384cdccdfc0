/*
 * Mutable state shared by the screens and AudioService: an ordered item list plus a current index
 * that is -1 when there is none. previous and advance only move currentIndex, using repeatMode and
 * shuffleMode; playing the new index is the caller's job. Lookups that can miss return null or -1,
 * except getItemUri, which expects a valid index. The whole object is parcelled field by field in
 * a fixed order that the private constructor matches.
 */
package app.brisanix;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the current index, the play modes and the saved playback
 * position. The id is the screen's asset folder. Built by PlaylistBuilder, saved by
 * PlaylistSerializer.
 */
public final class Playlist implements Parcelable {
    /**
     * One Random shared by all playlists, used for shuffle in advance.
     */
    private static final Random random = new Random();

    final List<AudioItem> items = new ArrayList<AudioItem>();
    String id;
    String activityClassName;
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    int currentIndex = -1;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    PlaylistOrigin origin;
    int streamingQuality;
    String libraryRootDirectory;
    String mainImage;
    int mainImageDensity;
    int playbackPosition = -1;

    Playlist() {
    }

    /**
     * Must read in writeToParcel's order. origin may be null, so valueOf runs only when a name was
     * written.
     */
    private Playlist(Parcel in) {
        in.readTypedList(items, AudioItem.CREATOR);
        id = in.readString();
        activityClassName = in.readString();
        currentIndex = in.readInt();
        repeatMode = RepeatMode.valueOf(in.readString());
        shuffleMode = ShuffleMode.valueOf(in.readString());
        String originName = in.readString();
        origin = originName == null ? null : PlaylistOrigin.valueOf(originName);
        streamingQuality = in.readInt();
        libraryRootDirectory = in.readString();
        mainImage = in.readString();
        mainImageDensity = in.readInt();
        playbackPosition = in.readInt();
    }

    /**
     * True when one of the tracks is an m3u list, which the playlist manager expands.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if ("m3u".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist comparison; the comparisons need no preparation.
     */
    static void prepare() {
    }

    String getId() {
        return id;
    }

    String getFolder() {
        return id;
    }

    String getActivityClassName() {
        return activityClassName;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        // Out of range gives null instead of throwing, unlike getItemUri.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        return items.get(index).getUri();
    }

    AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by uri, so among duplicate uris the first wins, and a null item matches
            // nothing.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri finds nothing, since equals(null) is false.
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same list: same id and same owning activity.
     */
    boolean matches(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so two playlists with no id and no class
        // still match.
        return other != null && TextUtils.equals(id, other.id)
                && TextUtils.equals(activityClassName, other.activityClassName);
    }

    boolean isEqualTo(Playlist other) {
        // Identity only: a parcelled copy never equals its source, even with the same contents;
        // matches compares id and class instead.
        return this == other;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    /**
     * Steps back one track. Before the first track it wraps to the last one when all tracks
     * repeat, and stays on the first otherwise.
     */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Example with 4 tracks: index 0 goes to 3 with ALL_TRACKS and stays at 0 otherwise. With
        // no current track (-1) the step gives -2, which is handled the same way.
        int index = currentIndex - 1;
        if (index < 0) {
            index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = index;
    }

    /**
     * Moves to the next track, or to a random one when shuffling. Past the last track it wraps to
     * the first when all tracks repeat, and stays on the last otherwise.
     */
    void advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return;
        }
        // Shuffle picks any index in [0, size), the current one included. Example, 3 tracks in
        // order at index 2: 3 is out of range, so it wraps to 0 with ALL_TRACKS and stays at 2
        // otherwise; from -1 it moves to 0.
        int index = shuffleMode == ShuffleMode.SHUFFLE ? random.nextInt(items.size()) : currentIndex + 1;
        if (index >= items.size()) {
            index = repeatMode == RepeatMode.ALL_TRACKS ? 0 : items.size() - 1;
        }
        currentIndex = index;
    }

    /**
     * The playback position in ms, -1 for none.
     */
    void setPlaybackPosition(int position) {
        playbackPosition = position;
    }

    int getStreamingQuality() {
        return streamingQuality;
    }

    String getLibraryRootDirectory() {
        return libraryRootDirectory;
    }

    String getMainImage() {
        return mainImage;
    }

    int getMainImageDensity() {
        return mainImageDensity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Items go first in AudioItem's parcel format; the enums travel as their names and are
        // rebuilt with valueOf.
        out.writeTypedList(items);
        out.writeString(id);
        out.writeString(activityClassName);
        out.writeInt(currentIndex);
        out.writeString(repeatMode.name());
        out.writeString(shuffleMode.name());
        // A null origin is written as a null string, which the reader turns back into null.
        out.writeString(origin == null ? null : origin.name());
        out.writeInt(streamingQuality);
        out.writeString(libraryRootDirectory);
        out.writeString(mainImage);
        out.writeInt(mainImageDensity);
        out.writeInt(playbackPosition);
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
