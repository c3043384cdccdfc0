package app.brisanix;

/**
 * Receives the tags read from a file on the UI thread; result may be null.
 */
interface CacheLoadListener {

    void onMetadataResult(CacheLoadResult result);

}
