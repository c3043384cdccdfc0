/*
 * Shows track info for an item without fetching metadata. After removing dialog 3 it takes the
 * title and description from the item, blanks the other fields, marks track info as shown and
 * opens dialog 2.
 */
package app.brisanix;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio32186 activity;
    final AudioItem item;

    @Override
    public final void run() {

        // dismiss dialog
        activity.removeDialog(3);

        activity.resetTrackInfoDialog();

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

    ShowTrackInfoRunnable(Audio32186 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
