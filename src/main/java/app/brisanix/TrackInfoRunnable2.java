/*
 * Opens the Audio32188 track-info dialog (dialog 2) using only the item's title and description,
 * with artist, album, year and stats left blank.
 */
package app.brisanix;

final class TrackInfoRunnable2 implements Runnable {
   final AudioItem item;
   final Audio32188 activity;

   TrackInfoRunnable2(Audio32188 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.resetTrackInfoDialog();
      // Unlike the listener callbacks, this updates the track-info state before showingTrackInfo
      // is set to true, so it sees the earlier value.
      activity.updateTrackInfoState();
      activity.trackInfoTitle = item.getTitle();
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.getDescription();
      activity.prepareTrackInfoView();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
