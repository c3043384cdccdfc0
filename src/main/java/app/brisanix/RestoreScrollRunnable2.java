/*
 * Reads trackInfoScrollY from the Audio32189 instance when run() is called, and scrolls the given
 * ScrollView to that offset.
 */
package app.brisanix;

import android.widget.ScrollView;

final class RestoreScrollRunnable2 implements Runnable {
    final Audio32189 audio;
    final ScrollView scrollView;

    RestoreScrollRunnable2(Audio32189 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    /**
     * Restores the stored vertical offset; the horizontal offset is always 0.
     */
    public final void run() {
        this.scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
