/*
 * Formats a position in milliseconds as minutes and zero-padded seconds; for example, 125999
 * becomes 125 s and then "2:05".
 */
package app.brisanix;

import java.util.Locale;

final class TimeFormat {

	// A position in ms as "m:ss".
	static String formatTime(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
