/*
 * Stand-in for an outside ad service (not part of this app): it loads and shows no ads.
 */
package app.brisanix;

final class ActivityMonitor {

    void initialize() {
    }

    void onAppForeground() {
    }

    void onActivityCreated() {
    }

    void onActivityResumed() {
    }

    void onActivityPaused() {
    }

    void onBackPressed() {
    }
}
