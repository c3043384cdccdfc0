/*
 * Background loop of DrawableLoader. It drains the request queue, serving each resource index from
 * the loader's cache when present. Otherwise it reads the drawable at that index from a
 * TypedArray, caches it and posts it through the loader's handler. The context and the typed array
 * are both held weakly, and a collected array is rebuilt through obtainTypedArray while a context
 * remains. The lock on this worker keeps draining to one thread at a time.
 */
package app.brisanix;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class RequestWorker implements Runnable {

    final DrawableLoader loader;

    @Override
    public final void run() {

        synchronized (this) {

            while (loader.queue.size() > 0) {

                ResourceRequest req = (ResourceRequest) loader.queue.remove(0);

                if (req != null) {

                    // A hit needs both hasDrawable and a non-null getDrawable; otherwise the
                    // drawable is loaded again from the typed array.
                    if (loader.cache.hasDrawable(req.index) && loader.cache.getDrawable(req.index) != null) {

                        loader.handler.post(new CachedCallback(this, req));

                    } else {

                        Context context = null;

                        if (loader.contextRef != null) {
                            context = (Context) loader.contextRef.get();
                        }

                        TypedArray array = null;
                        if (loader.arrayRef != null) {

                            array = (TypedArray) loader.arrayRef.get();

                        }

                        // arrayRef is read again after obtainTypedArray, which may replace it; if
                        // it is still empty the request is dropped.
                        if (array == null && context != null) {

                            // Reload it
                            loader.obtainTypedArray(context.getResources());

                            if (loader.arrayRef != null) {
                                array = (TypedArray) loader.arrayRef.get();
                            }
                        }

                        if (context != null && array != null) {

                            if (req != null) {

                                // The index must lie between 0 and below 0x00FFFFFF, and below the
                                // array length. Example: index 5 in an array of 3 is skipped
                                // without a callback.
                                if (req.index >= 0 && req.index < 0x00FFFFFF) {

                                    if (req.index < array.length()) {

                                        // A resource missing at that index drops the request
                                        // without a callback, and the loop continues.
                                        try {

                                            Drawable drawable = array.getDrawable(req.index);

                                            if (drawable != null) {

                                                loader.cache.putDrawable(req.index, drawable);

                                                loader.handler.post(new LoadedCallback(this, req, drawable));

                                            }

                                        } catch (Resources.NotFoundException e) {
                                        }

                                    }

                                }
                            }

                        }
                    }

                }
            }

        }

    }

    RequestWorker(DrawableLoader loader) {
        this.loader = loader;
    }
}
