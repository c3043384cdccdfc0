/*
 * Receives the result of a metadata lookup for one item and shows it in the Audio32188 track-info
 * dialog. It removes dialog 3 and resets the dialog, takes the title from the item and artist,
 * album and year from the result, then shows dialog 2 with showingTrackInfo set.
 */
package app.brisanix;

final class TrackInfoListener2 implements MetadataListener {
   final AudioItem item;
   final Audio32188 activity;

   TrackInfoListener2(Audio32188 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataResult(TrackMetadata result) {
      activity.removeDialog(3);
      activity.resetTrackInfoDialog();
      activity.trackInfoTitle = item.getTitle();
      // A null result leaves artist, album and year as empty strings, so the dialog still opens
      // with the title and description.
      if (result != null) {
         activity.trackInfoArtist = result.getArtist();
         activity.trackInfoAlbum = result.getAlbum();
         activity.trackInfoYear = result.getYear();
      } else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }

      // The stats text lives on the activity, so it is emptied here to keep text from an earlier
      // stream lookup from showing.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.getDescription();
      activity.prepareTrackInfoView();
      activity.showingTrackInfo = true;
      activity.updateTrackInfoState();
      activity.showDialog(2);
   }
}
