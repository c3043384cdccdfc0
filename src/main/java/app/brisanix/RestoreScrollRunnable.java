/*
 * Reads trackInfoScrollY from the Audio32186 instance when run() is called, not when the runnable
 * is built, so the latest stored offset is applied to the ScrollView.
 */
package app.brisanix;

import android.widget.ScrollView;

final class RestoreScrollRunnable implements Runnable {

    final Audio32186 activity;
    final ScrollView scrollView;

    @Override
    public final void run() {

        // Scrolls to the saved vertical offset. The horizontal offset is always 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);

    }

    RestoreScrollRunnable(Audio32186 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }
}
