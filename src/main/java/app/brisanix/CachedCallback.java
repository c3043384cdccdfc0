/*
 * RequestWorker posts this to the handler's thread on a cache hit. It reads the drawable from the
 * cache again when it runs, and calls the callback only if a callback is set and the drawable is
 * still there.
 */
package app.brisanix;

import android.graphics.drawable.Drawable;

final class CachedCallback implements Runnable {

    final ResourceRequest request;
    final RequestWorker worker;

    @Override
    public final void run() {

        if (request.callback != null) {

            Drawable drawable = worker.loader.cache.getDrawable(request.index);

            if (drawable != null) {

                request.callback.onLoaded(drawable);
                
            }

        }
        
    }

    CachedCallback(RequestWorker worker, ResourceRequest request) {
        this.worker = worker;
        this.request = request;
    }
}
