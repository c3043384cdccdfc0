/*
 * Immutable identity fields, plus artist, album and year, which are private and filled only from a
 * parcel. Identity is the uri alone, so isSameItem and isSame ignore title and type. The type
 * string drives isAsset and isDownloadable, while isRemote looks at the uri's scheme instead.
 */
package app.brisanix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the asset file name, the device path or the URL, and is
 * also the item's cache key. Type is one of asset, file, stream, local or m3u.
 */
public final class AudioItem implements Parcelable {
    /**
     * Its uri is empty, so isRemote, isAsset and isDownloadable are all false for it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "");

    private final String uri;
    private final String title;
    private final String description;
    private final String type;
    private String artist;
    private String album;
    private String year;

    AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads the order writeToParcel writes. The four constructor fields come first, because Java
     * evaluates the argument reads left to right.
     */
    private AudioItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * The shared "no item" instance.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against a non-null is not the same, in either order,
        // through isSameItem's null check.
        return a == null ? b == null : a.isSameItem(b);
    }

    boolean isSameItem(AudioItem other) {
        return other != null && uri.equals(other.uri);
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getType() {
        return type;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    SourceType getSourceType() {
        return new SourceType(type);
    }

    boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    boolean isAsset() {
        return "asset".equals(type);
    }

    boolean isDownloadable() {
        return "file".equals(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
