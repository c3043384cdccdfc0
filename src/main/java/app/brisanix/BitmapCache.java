/*
 * Cache of bitmaps keyed by string, with a presence check kept separate from lookup.
 */
package app.brisanix;

import android.graphics.Bitmap;

public interface BitmapCache {

    public abstract Bitmap get(String key);
    public abstract void put(String key, Bitmap bitmap);

    public abstract boolean contains(String key);

}
