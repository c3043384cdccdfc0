/*
 * When a load task exists, cancelling the dialog cancels that task with interruption, refreshes
 * the track-info state, resets the track-info dialog and removes dialog 3.
 */
package app.brisanix;

import android.content.DialogInterface;

final class CancelTaskOnCancel implements DialogInterface.OnCancelListener {

    final Audio32186 activity;

    @Override
    public final void onCancel(DialogInterface dialog) {

        if (activity.loadTask != null) {

            activity.loadTask.cancel(true);

            activity.updateTrackInfoState();

            activity.resetTrackInfoDialog();

            activity.removeDialog(3);
        }
    }

    CancelTaskOnCancel(Audio32186 activity) {
        this.activity = activity;
    }
}
