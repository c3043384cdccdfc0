/*
 * Scrolls the ScrollView to x 0 and to Audio32188's trackInfoScrollY, read at run time.
 */
package app.brisanix;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {
    final Audio32188 audio;
    final ScrollView scrollView;

    ScrollRunnable2(Audio32188 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    public final void run() {
        this.scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
