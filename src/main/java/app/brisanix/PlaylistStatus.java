/*
 * Loading, expanding and saving each have a running, a success and an error state. Loading and
 * expanding also have a cancelled state.
 */
package app.brisanix;

/**
 * Status of the playlist managers. Stored by name in preferences and broadcasts, so the names
 * must not change.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
