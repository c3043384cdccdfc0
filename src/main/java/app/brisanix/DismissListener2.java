/*
 * Runs when the dialog is cancelled and clears showingTrackInfo on Audio32188, so a cancelled
 * dialog counts as closed.
 */
package app.brisanix;

import android.content.DialogInterface;

final class DismissListener2 implements DialogInterface.OnCancelListener {
   final Audio32188 activity;

   DismissListener2(Audio32188 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      activity.showingTrackInfo = false;
   }
}
