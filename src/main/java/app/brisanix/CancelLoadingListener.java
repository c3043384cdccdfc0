/*
 * On dialog cancel, stops Audio32189's loadTask, allowing interruption, then updates the
 * track-info state, resets the dialog and removes dialog 3. Does nothing when no task exists.
 */
package app.brisanix;

import android.content.DialogInterface;

final class CancelLoadingListener implements DialogInterface.OnCancelListener {
    final Audio32189 audio;

    CancelLoadingListener(Audio32189 audio) {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        if (audio.loadTask != null) {
            audio.loadTask.cancel(true);
            audio.updateTrackInfoState();
            audio.resetTrackInfoDialog();
            audio.removeDialog(3);
        }

    }
}
