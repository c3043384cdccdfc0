/*
 * load wraps an index and callback in a ResourceRequest, queues it and starts a thread running the
 * one RequestWorker, which is given this loader. The queue, handler, cache and references are
 * package-visible fields of that shared state. The context and the typed array are held only
 * weakly, so the loader does not keep them alive.
 */
package app.brisanix;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the drawables of a typed array resource by index on one background thread, keeps them in
 * an LruDrawableCache and delivers them through the handler.
 */
public class DrawableLoader {

    /**
     * Filled here on the caller's thread and drained by the worker thread.
     */
    final List queue = Collections.synchronizedList(new ArrayList());
    /**
     * Created on the thread that builds the loader, so callbacks run on that thread's looper.
     */
    final Handler handler = new Handler();
    final ImageCache cache;
    /**
     * Weak, so the loader does not keep the context alive; it may be cleared at any time.
     */
    WeakReference contextRef;
    WeakReference arrayRef = null;
    private final int arrayId;
    /**
     * One worker for the loader's whole life; every thread that load starts runs this same
     * instance.
     */
    private final RequestWorker worker = new RequestWorker(this);

    public DrawableLoader(Context context, int arrayId) {
        // The cache is built from the context once; after this only a weak reference to the
        // context is kept.
        this.cache = new LruDrawableCache(context);
        this.contextRef = new WeakReference(context);
        this.arrayId = arrayId;
    }

    /**
     * The array is held weakly; the worker obtains it again once it has been collected.
     */
    final void obtainTypedArray(Resources res) {
        // Each call pulls the array from the resources again and replaces the old reference.
        arrayRef = new WeakReference(res.obtainTypedArray(arrayId));
    }

    /**
     * Queues the request and returns at once. The callback runs later with the drawable at that
     * index of the array, from the cache when it holds it; an invalid index never calls back.
     */
    public final void load(int index, DrawableCallback callback) {

        ResourceRequest request = new ResourceRequest(this);
        request.index = index;
        request.callback = callback;

        queue.add(request);

        // Every load starts a thread on the same worker. The worker's lock makes them drain the
        // queue one after another, and a request queued while a thread is finishing is still served.
        new Thread(worker).start();

    }
}
