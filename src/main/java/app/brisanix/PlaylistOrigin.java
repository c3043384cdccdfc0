/*
 * There is a single origin. The serializer stores it by name and reads it back as null when
 * absent.
 */
package app.brisanix;

/**
 * Where a playlist's tracks came from.
 */
enum PlaylistOrigin {
    MANUAL
}
