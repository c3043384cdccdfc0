package app.brisanix;

/**
 * Each run toggles timeCurrentView between VISIBLE (0) and INVISIBLE (4), using autoplayEnabled as
 * the phase flag.
 */
final class BlinkTask implements Runnable {

    final Audio32186 activity;

    @Override
    public final void run() {

        if (activity.timeCurrentView != null) {

            if (activity.autoplayEnabled) {
                activity.timeCurrentView.setVisibility(0);
            } else {
                activity.timeCurrentView.setVisibility(4);
            }

            activity.autoplayEnabled = !activity.autoplayEnabled;

        }

    }

    BlinkTask(Audio32186 activity) {
        this.activity = activity;
    }
}
