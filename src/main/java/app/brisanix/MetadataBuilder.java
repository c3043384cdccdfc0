/*
 * Each setter writes into one TrackMetadata and returns the builder for chaining. build returns
 * that same object, not a copy, so setters called after build still change it.
 */
package app.brisanix;

/**
 * Collects the tags of one file into a TrackMetadata.
 */
final class MetadataBuilder {

    /**
     * Fields never set keep TrackMetadata's defaults.
     */
    private final TrackMetadata result = new TrackMetadata();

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

    TrackMetadata build() {
        return result;
    }
}
