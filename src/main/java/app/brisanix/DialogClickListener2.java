/*
 * Clears showingTrackInfo on Audio32188 whenever any dialog button is clicked, whatever its which
 * value.
 */
package app.brisanix;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {
   final Audio32188 activity;

   DialogClickListener2(Audio32188 activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      activity.showingTrackInfo = false;
   }
}
