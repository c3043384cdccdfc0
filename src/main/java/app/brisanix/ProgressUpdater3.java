/*
 * Updates Audio32189's seek bar and elapsed-time text from the service position, repeating once a
 * second while playback runs.
 */
package app.brisanix;

final class ProgressUpdater3 implements Runnable {
    final Audio32189 audio;

    ProgressUpdater3(Audio32189 audio) {
        this.audio = audio;
    }

    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int progress = this.audio.audioService.getPosition();
                // A position of -1 still goes to the seek bar, but the text shows "0:00" instead
                // of formatted time.
                if (progress != -1) {
                    this.audio.seekBar.setProgress(progress);
                    this.audio.setCurrentTimeText(TimeFormat.formatTime(progress));
                } else {
                    this.audio.seekBar.setProgress(progress);
                    this.audio.setCurrentTimeText("0:00");
                }

                if (this.audio.audioService.isPlaying()) {
                    // It reschedules through the progressUpdater field only while playing, so
                    // pausing or stopping ends the loop.
                    this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000L);
                }
            } else {
                // With no seek bar, the playback controls are refreshed instead, and nothing is
                // rescheduled.
                Audio32189.updatePlaybackControls();
            }
        }

    }
}
