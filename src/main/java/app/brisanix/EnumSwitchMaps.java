/*
 * Lookup tables from enum ordinal to case number for PlaylistStatus and RepeatMode. The listed
 * constants get 1, 2 and 3 in order, and any other ordinal stays 0.
 */
package app.brisanix;

final class EnumSwitchMaps {

    static final int[] $SwitchMap$xq55$brisanix$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$xq55$brisanix$RepeatMode;

    static {
        // Each entry is filled in its own try, so a constant missing at run time raises
        // NoSuchFieldError, leaves only its own entry at 0, and the rest are still filled.
        try {
            $SwitchMap$xq55$brisanix$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$xq55$brisanix$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$xq55$brisanix$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$xq55$brisanix$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$xq55$brisanix$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$xq55$brisanix$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$xq55$brisanix$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
