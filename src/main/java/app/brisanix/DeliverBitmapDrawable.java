/*
 * LoadWorker posts this after decoding an asset. It hands the newly loaded drawable to the
 * request's callback on the handler's thread; a null callback drops the result.
 */
package app.brisanix;

import android.graphics.drawable.BitmapDrawable;

final class DeliverBitmapDrawable implements Runnable {

    final BitmapRequest request;
    final LoadWorker worker;
    final BitmapDrawable drawable;

    @Override
    public final void run() {

        if (request.callback != null) {

            request.callback.onLoaded(drawable);
        }
    }

    DeliverBitmapDrawable(LoadWorker worker, BitmapRequest request, BitmapDrawable drawable) {
        this.worker = worker;
        this.request = request;
        this.drawable = drawable;
    }
}
