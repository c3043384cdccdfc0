package app.brisanix;

import android.view.View;

/**
 * Each run toggles timeCurrentView between VISIBLE and INVISIBLE, using autoplayEnabled as
 * the phase flag.
 */
final class BlinkTask implements Runnable {

    final Audio32186 activity;

    @Override
    public final void run() {

        if (activity.timeCurrentView != null) {

            if (activity.autoplayEnabled) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            activity.autoplayEnabled = !activity.autoplayEnabled;

        }

    }

    BlinkTask(Audio32186 activity) {
        this.activity = activity;
    }
}
