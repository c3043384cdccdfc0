/*
 * Clears showingTrackInfo on Audio32187 whenever any dialog button is clicked, whatever its which
 * value.
 */
package app.brisanix;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
   final Audio32187 activity;

   DialogClickListener(Audio32187 activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      activity.showingTrackInfo = false;
   }
}
