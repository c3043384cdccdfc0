/*
 * Updates the progress bar and current-time text from the audio service's position. While the
 * service is playing it reposts the activity's progressUpdater one second later, so the updates
 * stop once playback stops. When there is no progress bar it asks the activity to update the
 * playback controls instead.
 */
package app.brisanix;

final class ProgressUpdater implements Runnable {

    final Audio32186 activity;

    ProgressUpdater(Audio32186 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (activity.audioService != null) {
            if (activity.progressBar != null) {

                int position = activity.audioService.getPosition();

                // A position of -1 is shown as "0:00" rather than being formatted.
                if (position != -1) {

                    activity.progressBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormat.formatTime(position));
                } else {
                    activity.progressBar.setProgress(position);

                    activity.setCurrentTimeText("0:00");

                }

                if (activity.audioService.isPlaying()) {
                    // 1 second
                    activity.progressBar.postDelayed(activity.progressUpdater, 1000);

                }
            } else {
                Audio32186.updatePlaybackControls();
            }
        }
    }
}
