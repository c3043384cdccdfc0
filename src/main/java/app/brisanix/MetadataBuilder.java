package app.brisanix;

/**
 * Collects the tags of one file into a CacheLoadResult.
 */
final class MetadataBuilder {

    private final CacheLoadResult result = new CacheLoadResult();

    MetadataBuilder setTitle(String title) {
        result.title = title;
        return this;
    }

    MetadataBuilder setArtist(String artist) {
        result.artist = artist;
        return this;
    }

    MetadataBuilder setAlbum(String album) {
        result.album = album;
        return this;
    }

    MetadataBuilder setYear(String year) {
        result.year = year;
        return this;
    }

    MetadataBuilder setGenre(String genre) {
        result.genre = genre;
        return this;
    }

    MetadataBuilder setDescription(String description) {
        result.description = description;
        return this;
    }

    CacheLoadResult build() {
        return result;
    }
}
