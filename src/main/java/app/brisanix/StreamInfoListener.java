/*
 * Shows listener statistics for a stream item in the Audio32187 track-info dialog. It removes
 * dialog 3 and resets the dialog, fills the title and a multi-line stats block, and blanks artist,
 * album and year. It then prepares the view, sets showingTrackInfo and shows dialog 2.
 */
package app.brisanix;

final class StreamInfoListener implements StatsCallback {
   final AudioItem item;
   final Audio32187 activity;

   StreamInfoListener(Audio32187 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(ListenerStats stats) {
      activity.removeDialog(3);
      activity.resetTrackInfoDialog();
      // Both null and ListenerStats.empty() mean there are no stats, so only the item title is
      // shown and the stats block stays empty.
      if (stats == null || stats == ListenerStats.empty()) {
         activity.trackInfoTitle = item.getTitle();
         activity.trackInfoShoutcast = "";
      } else {
         final String newline = System.getProperty("line.separator");
         if (stats.getDescription().length() > 0) {
            // For example, title Radio and description Jazz give Radio, a blank line, then Jazz,
            // separated by the platform line separator.
            activity.trackInfoTitle = item.getTitle() + newline + newline + stats.getDescription();
         } else {
            activity.trackInfoTitle = item.getTitle();
         }

         // Status 0 reads offline and any other value online. For example, 12 current and 9 unique
         // listeners appear as Current Listeners: 12 (9 unique).
         activity.trackInfoShoutcast = (stats.getStatus() == 0 ? "Status: offline" : "Status: online") +
                  newline + "Current Listeners: " + stats.getCurrentListeners() + " (" + stats.getUniqueListeners() + " unique)" + newline +
                  "Peak Listeners: " + stats.getPeakListeners() + newline + "Max Listeners: " + stats.getMaxListeners() + newline +
                  "Bitrate: " + stats.getBitrate();
      }

      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoDescription = item.getDescription();
      activity.prepareTrackInfoView();
      activity.showingTrackInfo = true;
      // Called after showingTrackInfo is set to true, so it sees the dialog as open.
      activity.updateTrackInfoState();
      activity.showDialog(2);
   }
}
