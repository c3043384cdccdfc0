/*
 * One queued drawable load: an index into the loader's typed array plus the callback for the
 * result.
 */
package app.brisanix;

final class ResourceRequest {

    public DrawableCallback callback;
    final DrawableLoader owner;
    public int index;

    ResourceRequest(DrawableLoader owner) {
        this.owner = owner;
    }
}
