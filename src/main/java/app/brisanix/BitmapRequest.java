/*
 * One queued bitmap load: the asset path plus the callback that receives the result.
 */
package app.brisanix;

final class BitmapRequest {

    BitmapLoadCallback callback;
    final BitmapLoader loader;
    public String path;

    BitmapRequest(BitmapLoader loader) {
        this.loader = loader;
    }
}
