/*
 * Stand-in for an outside ad service (not part of this app): it loads and shows no ads.
 */
package app.brisanix;

import android.app.Activity;

final class AdManager {

    private final BannerAdLoader bannerLoader = new BannerAdLoader();

    void ensureReady() {
    }

    BannerAdLoader getBannerLoader() {
        return bannerLoader;
    }

    void onActivityCreated(Activity activity) {
    }

    void onActivityResumed(Activity activity) {
    }

    void onActivityPaused(Activity activity) {
    }

    void onAppBackground() {
    }
}
