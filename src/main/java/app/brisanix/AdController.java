/*
 * Static entry point that forwards app and activity lifecycle events to four manager instances and
 * exposes calls to show or preload ads. Each callback passes the event to a fixed subset of the
 * managers in a fixed order. Display methods fetch the interstitial ad or the banner loader from
 * the managers. They return false when none is available and otherwise return the ad's own show
 * result. Banner calls first run the ad manager's readiness step before fetching the loader.
 */
package app.brisanix;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Ana kontrolcü sınıfı
 * Ad yöneticilerini koordine eder ve lifecycle olaylarını yönetir
 */
public final class AdController {

    // Alt yöneticiler
    private static final AdManager adManager = new AdManager();
    /**
     * All four managers are created once when the class loads and are shared by every static
     * method; none is ever replaced.
     */
    private static final LifecycleHandler lifecycleHandler = new LifecycleHandler();
    private static final InterstitialManager interstitialManager = new InterstitialManager();
    private static final ActivityMonitor activityMonitor = new ActivityMonitor();

    // ========================================
    // INITIALIZATION
    // ========================================

    static void initAds() {
        // Only the interstitial manager and the activity monitor are initialized here; the ad
        // manager and lifecycle handler get no init call.
        interstitialManager.initialize();
        activityMonitor.initialize();
    }

    // ========================================
    // APP LIFECYCLE HANDLERS
    // ========================================

    static void onAppForeground() {
        interstitialManager.onAppForeground();
        activityMonitor.onAppForeground();
    }

    /**
     * Background goes to the lifecycle handler and the ad manager, whereas foreground goes to the
     * interstitial manager and the activity monitor.
     */
    static void onAppBackground() {
        lifecycleHandler.onAppBackground();
        adManager.onAppBackground();
    }

    // ========================================
    // ACTIVITY LIFECYCLE HANDLERS
    // ========================================

    static void onActivityCreated(Activity activity) {
        // The lifecycle handler and the ad manager receive the activity itself; the interstitial
        // manager and the monitor are only told that the event happened.
        lifecycleHandler.onActivityCreated(activity);
        adManager.onActivityCreated(activity);
        interstitialManager.onActivityCreated();
        activityMonitor.onActivityCreated();
    }

    static void onActivityResumed(Activity activity) {
        String message = "onActivityResumed: " + activity;

        // Same order as on creation: lifecycle handler, ad manager, interstitial manager, then
        // monitor.
        lifecycleHandler.onActivityResumed(activity);
        adManager.onActivityResumed(activity);
        interstitialManager.onActivityResumed();
        activityMonitor.onActivityResumed();
    }

    static void onActivityPaused(Activity activity) {
        lifecycleHandler.onActivityPaused(activity);
        adManager.onActivityPaused(activity);
        interstitialManager.onActivityPaused();
        activityMonitor.onActivityPaused();
    }

    // ========================================
    // USER INTERACTION HANDLERS
    // ========================================

    static void onBackPressed(Activity activity) {
        String message = "onBackPressed: " + activity;
        // Back presses reach only the interstitial manager and the activity monitor.
        interstitialManager.onBackPressed();
        activityMonitor.onBackPressed();
    }

    // ========================================
    // PUBLIC AD DISPLAY METHODS
    // ========================================

    public static boolean showInterstitial(Activity activity) {
        FullScreenAd fullScreenAd = interstitialManager.getFullScreenAd();
        // With no full-screen ad available, false is returned without any attempt to show.
        if (fullScreenAd != null) {
            return fullScreenAd.show(activity);
        }
        return false;
    }

    public static boolean showBanner(Activity activity, ViewGroup container) {
        adManager.ensureReady();
        // AdSize.NONE is passed as the size, so this takes the same loader path as a banner with
        // an explicit size.
        return showBannerWithSize(activity, container, AdSize.NONE);
    }

    public static boolean showBannerWithSize(Activity activity, ViewGroup container, AdSize adSize) {
        adManager.ensureReady();
        BannerAdLoader bannerLoader = getBannerLoader();
        // A null loader yields false; otherwise the loader's show result is returned unchanged.
        if (bannerLoader != null) {
            return bannerLoader.show(activity, container, adSize);
        }
        return false;
    }

    public static boolean showNativeBanner(Activity activity, ViewGroup container, AdSize adSize) {
        adManager.ensureReady();
        BannerAdLoader bannerLoader = getBannerLoader();
        // Follows exactly the same path as showBannerWithSize with the given size.
        if (bannerLoader != null) {
            return bannerLoader.show(activity, container, adSize);
        }
        return false;
    }


    // ========================================
    // UTILITY METHODS
    // ========================================

    public static void preloadInterstitial() {
        FullScreenAd fullScreenAd = interstitialManager.getFullScreenAd();
        // Preloading is skipped without notice when no full-screen ad exists.
        if (fullScreenAd != null) {
            fullScreenAd.load();
        }
    }

    static boolean isAdsEnabled() {
        // Always true; no configuration is consulted.
        return true;
    }

    private static BannerAdLoader getBannerLoader() {
        // The loader comes straight from the ad manager and may be null, which every caller here
        // checks.
        BannerAdLoader bannerLoader = adManager.getBannerLoader();
        AdConfig config = AdConfigs.config;
        return bannerLoader;
    }

}
