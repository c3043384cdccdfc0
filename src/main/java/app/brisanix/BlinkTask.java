package app.brisanix;

import android.view.View;

/**
 * Each run toggles timeCurrentView between VISIBLE and INVISIBLE, using timeHidden as
 * the phase flag.
 */
final class BlinkTask implements Runnable {

    final Audio32186 activity;

    @Override
    public final void run() {

        if (activity.timeCurrentView != null) {

            if (activity.timeHidden) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            activity.timeHidden = !activity.timeHidden;

        }

    }

    BlinkTask(Audio32186 activity) {
        this.activity = activity;
    }
}
