package app.brisanix;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure.
 */
final class ShowErrorToast implements Runnable {

    final Audio32186 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);

        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, "Unable to get track info for that item.", 1).show();
    }

    ShowErrorToast(Audio32186 activity) {
        this.activity = activity;
    }
}
