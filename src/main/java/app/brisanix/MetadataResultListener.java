/*
 * Receives the extracted metadata for one item. It removes dialog 3, fills the activity's
 * track-info fields from the item and the result, marks track info as shown and opens dialog 2.
 */
package app.brisanix;

final class MetadataResultListener implements MetadataListener {

    final Audio32186 activity;
    final AudioItem item;

    @Override
    public final void onMetadataResult(TrackMetadata result) {

        // dismiss dialog
        activity.removeDialog(3);

        activity.resetTrackInfoDialog();

        activity.trackInfoTitle = item.getTitle();

        // A null result blanks artist, album and year instead of leaving values from an earlier
        // item.
        if (result != null) {

            activity.trackInfoArtist = result.getArtist();
            activity.trackInfoAlbum = result.getAlbum();
            activity.trackInfoYear = result.getYear();

        } else {

            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";

        }

        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.getDescription();

        activity.prepareTrackInfoView();

        activity.showingTrackInfo = true;

        activity.updateTrackInfoState();

        activity.showDialog(2);

    }

    MetadataResultListener(Audio32186 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
