/*
 * Holds six tag strings that other classes in the package read and write directly, plus getters
 * for three of them.
 */
package app.brisanix;

/**
 * Tags read from a file. Missing tags are null. Built by MetadataBuilder.
 */
final class TrackMetadata {

    /**
     * Created once when the class loads, with every field left null; empty() returns this same
     * object on every call.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    String title;
    String artist;
    String album;
    String year;
    String genre;
    String description;

    static TrackMetadata empty() {
        return EMPTY;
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
}
