/*
 * Scrolls the given ScrollView to Audio32187's trackInfoScrollY with a horizontal offset of 0.
 */
package app.brisanix;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
   final Audio32187 activity;
   final ScrollView scrollView;

   ScrollRunnable(Audio32187 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      // trackInfoScrollY is read when the runnable runs, not when it is built, so later updates to
      // it are honoured.
      scrollView.scrollTo(0, activity.trackInfoScrollY);
   }
}
