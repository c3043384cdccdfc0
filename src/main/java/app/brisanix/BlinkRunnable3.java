package app.brisanix;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
    final Audio32189 audio;

    BlinkRunnable3(Audio32189 audio) {
        this.audio = audio;
    }

    /**
     * Each run shows or hides the current time and flips timeHidden, so successive runs
     * alternate visibility.
     */
    public final void run() {
        if (audio.timeCurrentView != null) {
            if (audio.timeHidden) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            audio.timeHidden = !audio.timeHidden;
        }

    }
}
