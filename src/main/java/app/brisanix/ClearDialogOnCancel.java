/*
 * Cancelling the dialog it listens to only clears the activity's showingTrackInfo flag.
 */
package app.brisanix;

import android.content.DialogInterface;

final class ClearDialogOnCancel implements DialogInterface.OnCancelListener {

    final Audio32186 activity;

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }

    ClearDialogOnCancel(Audio32186 activity) {
        this.activity = activity;
    }
}
