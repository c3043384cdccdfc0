/*
 * When the dialog is cancelled, clears Audio32189's showingTrackInfo flag.
 */
package app.brisanix;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
    final Audio32189 audio;

    CancelDialogListener(Audio32189 audio) {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
