/*
 * Removes dialog 3 from Audio32188, then shows a long toast saying that track info could not be
 * fetched for the item.
 */
package app.brisanix;

import android.widget.Toast;

final class ToastRunnable2 implements Runnable {
   final Audio32188 activity;

   ToastRunnable2(Audio32188 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
   }
}
