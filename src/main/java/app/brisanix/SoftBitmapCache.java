/*
 * Bitmap cache built on a HashMap of soft references, so the collector may clear bitmaps under
 * memory pressure while their keys stay in the map.
 */
package app.brisanix;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class SoftBitmapCache implements BitmapCache {

    private final HashMap map = new HashMap();

    @Override
    public final Bitmap get(String key) {

        // After a clear, contains can be true while this returns null; callers check contains
        // first and then null.
        return (Bitmap) ((SoftReference) map.get(key)).get();

    }

    @Override
    public final void put(String key, Bitmap bitmap) {

        this.map.put(key, new SoftReference(bitmap));

    }

    @Override
    public final boolean contains(String key) {

        return map.containsKey(key);

    }

}
