/*
 * Stand-in for an outside ad service (not part of this app): it loads and shows no ads.
 */
package app.brisanix;

final class AdConfigs {

    static AdConfig config;
}
