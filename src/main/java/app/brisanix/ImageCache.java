/*
 * Contract met by LruDrawableCache, which DrawableLoader creates.
 */
package app.brisanix;

import android.graphics.drawable.Drawable;

/**
 * Drawable store keyed by the index in the loader's typed array. hasDrawable can be true while
 * getDrawable yields null.
 */
public interface ImageCache {

    public abstract Drawable getDrawable(int resourceId);
    public abstract void putDrawable(int resourceId, Drawable drawable);

    public abstract boolean hasDrawable(int resourceId);

}
