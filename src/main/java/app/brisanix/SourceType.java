/*
 * Wraps a track type string. Matching is exact and case-sensitive, and a null type counts as
 * neither live nor local.
 */
package app.brisanix;

/**
 * Describes where an item's audio comes from, by its track type.
 */
final class SourceType {
    private final String type;

    SourceType(String type) {
        this.type = type;
    }

    boolean isLiveStream() {
        return "stream".equals(type);
    }

    /**
     * True for a file in the assets or on the device, which needs no download.
     */
    boolean isLocal() {
        return "asset".equals(type) || "local".equals(type);
    }
}
