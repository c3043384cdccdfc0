package app.brisanix;

/**
 * One queued drawable request: an index into the loader's typed array and the callback to run on
 * the handler thread.
 */
final class ResourceRequest {

    public DrawableCallback callback;
    final DrawableLoader owner;
    public int resourceId;

    private ResourceRequest(DrawableLoader owner) {
        this.owner = owner;
    }

    /* synthetic */ ResourceRequest(DrawableLoader owner, byte unused) {
        this(owner);
    }
}
