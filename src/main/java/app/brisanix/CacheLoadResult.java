package app.brisanix;

/**
 * Tags read from a file. Missing tags are null. Built by MetadataBuilder.
 */
final class CacheLoadResult {

    private static final CacheLoadResult EMPTY = new CacheLoadResult();

    String title;
    String artist;
    String album;
    String year;
    String genre;
    String description;

    static CacheLoadResult empty() {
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
