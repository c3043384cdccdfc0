/*
 * One-method listener; MetadataCallback implements it to show the results.
 */
package app.brisanix;

/**
 * Receives the tags read from a file on the UI thread; result may be null.
 */
interface MetadataListener {

    void onMetadataResult(TrackMetadata result);

}
