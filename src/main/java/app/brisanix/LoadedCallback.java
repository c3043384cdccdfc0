/*
 * RequestWorker posts this after loading a resource drawable. It runs on the handler's thread and
 * passes the drawable to the request's callback when one is set.
 */
package app.brisanix;

import android.graphics.drawable.Drawable;

final class LoadedCallback implements Runnable {

    final Drawable drawable;
    final ResourceRequest request;
    final RequestWorker worker;

    @Override
    public final void run() {

        if (request.callback != null) {

            request.callback.onLoaded(drawable);

        }
    }

    LoadedCallback(RequestWorker worker, ResourceRequest request, Drawable drawable) {
        this.worker = worker;
        this.request = request;
        this.drawable = drawable;
    }
}
