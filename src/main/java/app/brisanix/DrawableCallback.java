/*
 * One-method callback through which DrawableLoader hands over a loaded drawable.
 */
package app.brisanix;

import android.graphics.drawable.Drawable;

public interface DrawableCallback {

    /**
     * Called on the loader's handler thread. Not called when loading fails.
     */
    public abstract void onLoaded(Drawable drawable);

}
