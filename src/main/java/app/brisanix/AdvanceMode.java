/*
 * Mode handed to Playlist.advance; AudioService's next action passes MANUAL, the only value.
 */
package app.brisanix;

enum AdvanceMode {
	MANUAL
}
