/*
 * Each run flips the Audio32188 current-time view between VISIBLE and INVISIBLE to make it blink,
 * and timeHidden records the state set last.
 */
package app.brisanix;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
   final Audio32188 activity;

   BlinkRunnable2(Audio32188 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // While the time view is absent nothing happens, and timeHidden keeps its value.
      if (activity.currentTimeView != null) {
         if (activity.timeHidden) {
            activity.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            // INVISIBLE keeps the view's layout space, so the views around it don't shift as it
            // blinks.
            activity.currentTimeView.setVisibility(View.INVISIBLE);
         }

         activity.timeHidden = !activity.timeHidden;
      }
   }
}
