/*
 * Any button on the dialog clears the activity's showingTrackInfo flag, whatever the value of
 * which.
 */
package app.brisanix;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {

    final Audio32186 activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        activity.showingTrackInfo = false;

    }

    DialogDismissListener(Audio32186 activity) {
        this.activity = activity;
    }
}
