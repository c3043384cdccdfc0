/*
 * Progress tick for Audio32188. It reads the AudioService position, puts it on the seek bar and
 * the current-time text, and reposts progressRunnable every second while playing. If the seek bar
 * is missing it calls updatePlaybackControls instead. With no service it does nothing.
 */
package app.brisanix;

final class ProgressUpdater22 implements Runnable {
   final Audio32188 activity;

   ProgressUpdater22(Audio32188 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if (activity.audioService != null) {
         if (activity.seekBar != null) {
            int position = activity.audioService.getPosition();
            String timeText;
            // A position of -1 is shown as 0:00, and any other value goes through
            // TimeFormat.formatTime.
            if (position != -1) {
               activity.seekBar.setProgress(position);
               timeText = TimeFormat.formatTime(position);
            } else {
               activity.seekBar.setProgress(position);
               timeText = "0:00";
            }

            activity.setCurrentTimeText(timeText);
            // Once playback is paused or stopped, the tick ends until something posts
            // progressRunnable again.
            if (activity.audioService.isPlaying()) {
               activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
            }
         } else {
            Audio32188.updatePlaybackControls();
         }
      }
   }
}
