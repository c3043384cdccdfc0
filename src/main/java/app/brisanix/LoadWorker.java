/*
 * Background loop of BitmapLoader. It drains the shared request queue, answers cache hits from the
 * cache, and otherwise decodes the request's path from the app's assets, caches the bitmap and
 * posts the drawable back through the loader's handler. The lock on this worker lets only one
 * thread drain the queue at a time.
 */
package app.brisanix;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

final class LoadWorker implements Runnable {

    final BitmapLoader loader;

    @Override
    public final void run() {

        synchronized (this) {

            // The size is re-checked on each pass, so requests added while draining are handled in
            // the same run.
            while (loader.pendingRequests.size() > 0) {

                BitmapRequest req = (BitmapRequest) loader.pendingRequests.remove(0);

                if (loader.memoryCache.contains(req.path) && loader.memoryCache.get(req.path) != null) {

                    loader.handler.post(new DeliverCachedBitmap(this, req));
                } else {

                    Context context = null;

                    if (loader.contextRef != null) {
                        context = (Context) loader.contextRef.get();
                    }

                    // Once the context has been collected, the request is dropped without a
                    // callback.
                    if (context != null) {

                        // An asset that fails to open or read is dropped silently, and its
                        // callback is never called.
                        try {

                            InputStream data = context.getResources().getAssets().open(req.path);

                            BitmapDrawable bd = new BitmapDrawable(context.getResources(), data);
                            data.close();

                            loader.memoryCache.put(req.path, bd.getBitmap());

                            loader.handler.post(new DeliverBitmapDrawable(this, req, bd));

                        } catch (IOException ex) {
                        }
                    }
                }
            }
        }
    }

    LoadWorker(BitmapLoader loader) {
        this.loader = loader;
    }
}
