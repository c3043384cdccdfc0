/*
 * Each table has one slot per enum constant and is filled once in the static initializer. The
 * listed constants get case numbers 1 to 3, and any other slot keeps 0.
 */
package app.brisanix;

// Lookup tables mapping enum ordinals to switch case indices.
final class SwitchMaps3 {
    static final int[] $SwitchMap$xq55$brisanix$PlaylistStatus = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$xq55$brisanix$RepeatMode;

    static {
        try {
            // Each assignment has its own try block, so a constant missing at run time leaves its
            // slot at 0 instead of failing class initialization. For example,
            // RepeatMode.ONE_TRACK's slot holds 2, which selects the second case.
            $SwitchMap$xq55$brisanix$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$xq55$brisanix$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$xq55$brisanix$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        // Created inside the static block because the final field has no initializer of its own.
        $SwitchMap$xq55$brisanix$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$xq55$brisanix$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$xq55$brisanix$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$xq55$brisanix$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
