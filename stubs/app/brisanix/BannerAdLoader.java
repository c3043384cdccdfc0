/*
 * Stand-in for an outside ad service (not part of this app): it loads and shows no ads.
 */
package app.brisanix;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

final class BannerAdLoader {

    /**
     * Puts one plain placeholder view where the banner would be.
     */
    boolean show(Activity activity, ViewGroup container, AdSize adSize) {
        if (container == null) {
            return false;
        }
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        container.addView(placeholder);
        return true;
    }
}
