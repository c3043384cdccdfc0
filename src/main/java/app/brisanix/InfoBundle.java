/*
 * Holds tag text read by an InfoReader; every string starts empty rather than null, and the
 * entries list starts empty.
 */
package app.brisanix;

import java.util.ArrayList;
import java.util.List;

final class InfoBundle {

    final InfoReader owner;
    String title;
    String artist;
    String album;
    String genre;
    List entries;

    InfoBundle(InfoReader owner) {
        this.owner = owner;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.entries = new ArrayList();
    }
}
