package app.brisanix;

/**
 * Repeat setting of a playlist. Persisted by name under the "REPEAT_MODE" preference.
 */
enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
