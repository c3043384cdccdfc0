/*
 * Runs when the dialog is cancelled and clears showingTrackInfo on Audio32187, so a cancelled
 * dialog counts as closed.
 */
package app.brisanix;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnCancelListener {
   final Audio32187 activity;

   DismissListener(Audio32187 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      activity.showingTrackInfo = false;
   }
}
