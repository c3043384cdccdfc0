/*
 * Fills Audio32189's track-info fields from the read tags and from the item, then shows the info
 * dialog. prepareTrackInfoView and updateTrackInfoState run only after every field is set, and
 * showDialog comes last.
 */
package app.brisanix;

final class MetadataCallback implements MetadataListener {
    final Audio32189 audio;
    final AudioItem item;

    MetadataCallback(Audio32189 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * A null result still opens the dialog, with artist, album and year left blank.
     */
    public final void onMetadataResult(TrackMetadata result) {
        // Dialog 3 is closed before dialog 2 opens.
        audio.removeDialog(3);
        audio.resetTrackInfoDialog();
        audio.trackInfoTitle = item.getTitle();
        if (result != null) {
            audio.trackInfoArtist = result.getArtist();
            audio.trackInfoAlbum = result.getAlbum();
            audio.trackInfoYear = result.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        // Title and description come from the playlist item, never from the tags.
        audio.trackInfoDescription = item.getDescription();
        audio.prepareTrackInfoView();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoState();
        audio.showDialog(2);
    }
}
