/*
 * Stand-in for an outside analytics service (not part of this app): it records nothing.
 */
package app.brisanix;

import android.app.Activity;

final class AnalyticsHelper {

    static void init(Activity activity) {
    }
}
