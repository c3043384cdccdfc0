/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched for the item.
 */
package app.brisanix;

import android.widget.Toast;

final class ShowErrorToast implements Runnable {

    final Audio32186 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }

    ShowErrorToast(Audio32186 activity) {
        this.activity = activity;
    }
}
