/*
 * Receives the bitmap drawable produced by a queued load.
 */
package app.brisanix;

import android.graphics.drawable.BitmapDrawable;

public interface BitmapLoadCallback {

    public abstract void onLoaded(BitmapDrawable drawable);

}
