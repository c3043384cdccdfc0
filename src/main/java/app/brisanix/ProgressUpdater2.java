/*
 * Progress tick for Audio32187. It reads the AudioService position, puts it on the progress bar
 * and the current-time text, and reposts itself while playing. If the progress bar is missing it
 * calls updatePlaybackControls instead. With no service it does nothing and does not repost.
 */
package app.brisanix;

final class ProgressUpdater2 implements Runnable {
   final Audio32187 activity;

   ProgressUpdater2(Audio32187 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if (activity.audioService != null) {
         if (activity.progressBar != null) {
            int position = activity.audioService.getPosition();
            String timeText;
            // A position of -1 is shown as 0:00, and any other value goes through
            // TimeFormat.formatTime.
            if (position != -1) {
               activity.progressBar.setProgress(position);
               timeText = TimeFormat.formatTime(position);
            } else {
               activity.progressBar.setProgress(position);
               timeText = "0:00";
            }

            activity.setCurrentTimeText(timeText);
            // Reposts itself one second later only while playing, so updates stop
            // once playback stops.
            if (activity.audioService.isPlaying()) {
               // The field progressUpdater is posted rather than this, so the loop continues with
               // whatever runnable that field holds.
               activity.progressBar.postDelayed(activity.progressUpdater, 1000L);
            }
         } else {
            Audio32187.updatePlaybackControls();
         }
      }
   }
}
