/*
 * Returns the same player mode for every context.
 */
package app.brisanix;

import android.content.Context;

final class PodcastPreferences {

	// Streaming is the only player mode.
	static PlayerMode getPlayerMode(Context context) {
		return PlayerMode.STREAM;
	}
}
