/*
 * Implements ImageCache for resource drawables on top of Picasso's LruCache, keyed by the decimal
 * string of the resource id. Drawables are stored as bitmaps and rebuilt as BitmapDrawables
 * against the current context's resources on each read. The context is held weakly, so once it is
 * collected getDrawable returns null even for entries still in the cache.
 */
package app.brisanix;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruDrawableCache implements ImageCache {

    private final LruCache cache;
    private WeakReference contextRef = null;

    public LruDrawableCache(Context context) {

        cache = new LruCache(context);

        contextRef = new WeakReference(context);

    }

    @Override
    public final Drawable getDrawable(int resourceId) {

        Context context = null;

        if (contextRef != null) {
            context = (Context) contextRef.get();
        }

        Resources res = null;

        if (context != null) {

            res = context.getResources();
            
        }

        // Example: resource id 42 is stored and read under the key "42".
        Bitmap bitmap = cache.get(Integer.toString(resourceId));

        Drawable drawable = null;
        
        if (bitmap != null && res != null) {

            drawable = new BitmapDrawable(res, bitmap);

        }

        return drawable;

    }

    @Override
    public final void putDrawable(int resourceId, Drawable drawable) {

        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {

            bitmap = ((BitmapDrawable) drawable).getBitmap();
            
        } else {
            
            // Drawables that are not bitmaps are rendered into a new ARGB_8888 bitmap at their
            // intrinsic size. A dimension of zero or less becomes 1 pixel; for example, an
            // intrinsic size of -1 by 20 gives a 1 by 20 bitmap.
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int width = intrinsicWidth > 0 ? intrinsicWidth : 1;
            int intrinsicHeight = drawable.getIntrinsicHeight();
            int height = intrinsicHeight > 0 ? intrinsicHeight : 1;

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            
        }

        if (bitmap != null) {

            cache.set(Integer.toString(resourceId), bitmap);

        }

    }

    @Override
    public final boolean hasDrawable(int resourceId) {

        // Checks the bitmap itself and needs no context, so an entry can be reported present here
        // while getDrawable still returns null.
        return cache.get(Integer.toString(resourceId)) != null;
        
    }

}
