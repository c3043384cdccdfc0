/*
 * Stand-in for an outside ad service (not part of this app): it loads and shows no ads.
 */
package app.brisanix;

import android.app.Activity;

final class FullScreenAd {

    boolean show(Activity activity) {
        return false;
    }

    void load() {
    }
}
