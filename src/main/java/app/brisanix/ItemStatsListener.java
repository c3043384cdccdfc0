/*
 * Turns stream statistics for one item into Audio32189's track-info fields, then shows dialog 2.
 * Dialog 3 is removed and the dialog is reset first, and the text fields are all set before
 * showDialog runs.
 */
package app.brisanix;

final class ItemStatsListener implements StatsCallback {
    final Audio32189 audio;
    final AudioItem item;

    ItemStatsListener(Audio32189 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public final void onStreamInfo(ListenerStats stats) {
        audio.removeDialog(3);
        audio.resetTrackInfoDialog();
        // ListenerStats.empty() is compared by identity. Null or empty stats leave only the item
        // title and an empty statistics block.
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            if (stats.getDescription().length() > 0) {
                // A non-empty description goes after the title, separated by two line breaks.
                audio.trackInfoTitle = item.getTitle() + separator + separator + stats.getDescription();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            // A non-zero status reads as online; each statistic goes on its own line.
            audio.trackInfoShoutcast = (stats.getStatus() != 0 ? "Status: online" : "Status: offline") + separator + "Current Listeners: " + stats.getCurrentListeners() + " (" + stats.getUniqueListeners() + " unique)" + separator + "Peak Listeners: " + stats.getPeakListeners() + separator + "Max Listeners: " + stats.getMaxListeners() + separator + "Bitrate: " + stats.getBitrate();
        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        audio.prepareTrackInfoView();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoState();
        audio.showDialog(2);
    }
}
