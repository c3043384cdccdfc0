/*
 * Enum of player modes; STREAM is its only constant.
 */
package app.brisanix;

enum PlayerMode {
	STREAM
}
