/*
 * LoadWorker posts this on a cache hit. The bitmap is looked up again when it runs, so one gone
 * from the cache in between is not delivered; otherwise it is wrapped in a new BitmapDrawable for
 * the callback.
 */
package app.brisanix;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

final class DeliverCachedBitmap implements Runnable {

    final BitmapRequest request;
    final LoadWorker worker;

    @Override
    public final void run() {

        if (request.callback != null) {

            Bitmap bm = worker.loader.memoryCache.get(request.path);

            if (bm != null) {

                request.callback.onLoaded(new BitmapDrawable(bm));

            }

        }

    }

    DeliverCachedBitmap(LoadWorker worker, BitmapRequest request) {
        this.worker = worker;
        this.request = request;
    }
}
