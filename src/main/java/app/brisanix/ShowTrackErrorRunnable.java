/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package app.brisanix;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable {
    final Audio32189 audio;

    ShowTrackErrorRunnable(Audio32189 audio) {
        this.audio = audio;
    }

    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
