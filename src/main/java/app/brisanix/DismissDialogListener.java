/*
 * When a dialog button is clicked, whichever button it is, clears Audio32189's showingTrackInfo
 * flag.
 */
package app.brisanix;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    final Audio32189 audio;

    DismissDialogListener(Audio32189 audio) {
        this.audio = audio;
    }

    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
