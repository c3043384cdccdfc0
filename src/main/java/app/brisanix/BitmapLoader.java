package app.brisanix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads bitmaps from the assets on one background thread, keeps them in a soft cache and delivers
 * them through the handler.
 */
public class BitmapLoader {

    final List pendingRequests;
    /**
     * Created on the thread that builds the loader, so callbacks run on that thread's looper.
     */
    final Handler handler = new Handler();
    final BitmapCache memoryCache;
    final static String TAG = BitmapLoader.class.getName();
    private final LoadWorker loaderRunnable = new LoadWorker(this);
    WeakReference contextRef = null;
    private Thread loaderThread;

    private BitmapLoader(BitmapCache cache, Context context) {
        this.loaderThread = new Thread(this.loaderRunnable);
        this.memoryCache = cache;
        this.pendingRequests = Collections.synchronizedList(new ArrayList());
        contextRef = new WeakReference(context);
    }

    public static BitmapLoader create(Context context) {
        return new BitmapLoader(new SoftBitmapCache(), context);
    }

    /**
     * On a cache hit, returns the drawable at once and never calls the callback. Otherwise queues
     * the request, returns null and delivers the result later.
     */
    public final BitmapDrawable load(String path, BitmapLoadCallback callback) {

        if (this.memoryCache.contains(path)) {

            Bitmap bm = this.memoryCache.get(path);

            if (bm != null) {

                return new BitmapDrawable(bm);

            }
        }

        BitmapRequest request = new BitmapRequest(this);
        request.path = path;
        request.callback = callback;

        this.pendingRequests.add(request);

        // A thread cannot be started twice, so a started one is replaced by a new thread running
        // the same worker. The worker's lock makes them take turns, so a request queued while the
        // last thread is finishing is not left behind.
        if (this.loaderThread.getState() == Thread.State.NEW) {

            this.loaderThread.start();

        } else {

            this.loaderThread = new Thread(loaderRunnable);

            this.loaderThread.start();

        }

        return null;

    }
}
