package app.brisanix;

/**
 * The owner of an InfoBundle (title, artist, album, genre and entries of what it read).
 */
final class InfoReader {
}
