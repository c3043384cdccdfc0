/*
 * Fills Audio32189's track-info fields from the item alone: its title and description, with
 * artist, album, year and statistics cleared. It then sets showingTrackInfo and shows dialog 2
 * after removing dialog 3.
 */
package app.brisanix;

final class ShowTrackInfoRunnable2 implements Runnable {
    final Audio32189 audio;
    final AudioItem item;

    ShowTrackInfoRunnable2(Audio32189 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoDialog();
        audio.updateTrackInfoState();
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.prepareTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
