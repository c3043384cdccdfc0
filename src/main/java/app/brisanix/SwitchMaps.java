/*
 * Maps ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING of PlaylistStatus to 1, 2 and 3, and OFF,
 * ONE_TRACK and ALL_TRACKS of RepeatMode to 1, 2 and 3. A switch can therefore branch on small
 * fixed case numbers. Constants not listed keep the array default of 0.
 */
package app.brisanix;

/**
 * Ordinal lookup tables for switch statements over PlaylistStatus and RepeatMode.
 */
final class SwitchMaps {
   static final int[] $SwitchMap$xq55$brisanix$PlaylistStatus = new int[PlaylistStatus.values().length];
   static final int[] $SwitchMap$xq55$brisanix$RepeatMode;

   static {
      // Each entry has its own catch, so a constant missing from the enum at run time leaves only
      // its own slot at 0 and the class still loads.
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
      // Sized from values().length so that every ordinal has a slot.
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
