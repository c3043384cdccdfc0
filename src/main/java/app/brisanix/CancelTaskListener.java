/*
 * When the dialog is cancelled, cancels any running Audio32187 track-info task with interruption,
 * updates the track-info state, resets the dialog and removes dialog 3.
 */
package app.brisanix;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
   final Audio32187 activity;

   CancelTaskListener(Audio32187 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // With no task, cancelling the dialog changes nothing.
      if (activity.trackInfoTask != null) {
         activity.trackInfoTask.cancel(true);
         activity.updateTrackInfoState();
         activity.resetTrackInfoDialog();
         activity.removeDialog(3);
      }
   }
}
