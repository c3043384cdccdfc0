/*
 * Stored by name in saved playlists, so the constant names are part of the file format.
 */
package app.brisanix;

/**
 * Order in which a playlist advances.
 */
enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE
}
