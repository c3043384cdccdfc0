/*
 * Its one method receives the result of a finished statistics request.
 */
package app.brisanix;

/**
 * Receives a live stream's listener statistics on the UI thread; stats may be null or
 * ListenerStats.empty().
 */
interface StatsCallback {

    void onStreamInfo(ListenerStats stats);

}
