/*
 * Stand-in for an outside ad service (not part of this app): it loads and shows no ads.
 */
package app.brisanix;

enum AdSize {
    NONE
}
