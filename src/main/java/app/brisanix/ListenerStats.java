/*
 * Immutable snapshot; every field is set once in the constructor. EMPTY has every count at 0, so
 * its getStatus also reads as offline; only an identity check against empty() tells it apart from
 * a real offline report.
 */
package app.brisanix;

/**
 * A live stream's listener statistics as its server reports them. empty() stands for "no
 * statistics" and is compared by identity.
 */
final class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String description;

    /**
     * Order is current, status, peak, max, unique, bitrate, then description. All six counts are
     * ints, so swapping two of them still compiles.
     */
    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    static ListenerStats empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    /**
     * 0 when the stream is offline.
     */
    int getStatus() {
        return status;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    /**
     * The stream's current song title.
     */
    String getDescription() {
        return description;
    }
}
