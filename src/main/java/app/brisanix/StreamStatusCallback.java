/*
 * Receives listener statistics for a stream item and fills the activity's track-info fields. A
 * stream description is appended to the title, a multi-line status summary goes into
 * trackInfoShoutcast, and artist, album and year are blanked. Dialog 3 is removed first and dialog
 * 2 is shown last, after the view is prepared from these fields.
 */
package app.brisanix;

final class StreamStatusCallback implements StatsCallback {

    final Audio32186 activity;
    final AudioItem item;

    @Override
    public final void onStreamInfo(ListenerStats stats) {

        // dismiss dialog
        activity.removeDialog(3);

        activity.resetTrackInfoDialog();

        String newline = System.getProperty("line.separator");

        // Both null and the shared empty instance count as no statistics; the empty instance is
        // compared by reference.
        if (stats != null && stats != ListenerStats.empty()) {

            if (stats.getDescription().length() > 0) {

                activity.trackInfoTitle = item.getTitle() + newline + newline + stats.getDescription();

            } else {

                activity.trackInfoTitle = item.getTitle();

            }

            StringBuilder builder = new StringBuilder();

            // Any nonzero status reads as online. The lines that follow look like, for example,
            // "Current Listeners: 12 (9 unique)", one per line.
            if (stats.getStatus() != 0) {
                builder.append("Status: online");
            } else {
                builder.append("Status: offline");
            }

            builder.append(newline);

            builder.append("Current Listeners: ").append(stats.getCurrentListeners()).append(
                    " (").append(stats.getUniqueListeners()).append(" unique)");

            builder.append(newline);

            builder.append("Peak Listeners: ").append(stats.getPeakListeners());

            builder.append(newline);

            builder.append("Max Listeners: ").append(stats.getMaxListeners());

            builder.append(newline);

            builder.append("Bitrate: ").append(stats.getBitrate());

            activity.trackInfoShoutcast = builder.toString();

        } else {

            activity.trackInfoTitle = item.getTitle();

            activity.trackInfoShoutcast = "";

        }

        activity.trackInfoArtist = "";

        activity.trackInfoAlbum = "";

        activity.trackInfoYear = "";

        activity.trackInfoDescription = item.getDescription();

        activity.prepareTrackInfoView();

        activity.showingTrackInfo = true;

        activity.updateTrackInfoState();

        activity.showDialog(2);
    }

    StreamStatusCallback(Audio32186 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
