/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist replaces
 * the activity's playlist, takes over the repeat and shuffle modes, is synced to the audio service
 * and is shown in the list. A failed load starts an expansion, and both the end of an expansion
 * and an expansion error hide the refresh spinner. Load, expand and save are started from
 * Audio32189 as service intents, and these broadcasts are how their results come back.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio32189$PlaylistManagerReceiver
   extends BroadcastReceiver
{
   final Audio32189 activity;

   public Audio32189$PlaylistManagerReceiver(Audio32189 activity)
   {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context,
                         Intent intent)
   {
      String action = intent.getAction();
      if ("xq55.brisanix.Audio32189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
         // Whether the service has no playlist yet or is using the current one
         boolean serviceUsesOldPlaylist = false;
         // Worked out before the field is replaced, because afterwards matches would compare the
         // service's playlist with the new one. It is true when the service has no playlist or is
         // playing the current one, and it stays false without a bound service.
         if (activity.audioService != null)
         {
            serviceUsesOldPlaylist =
               (activity.audioService.getPlaylist() == null
                || activity.audioService.getPlaylist().matches(activity.playlist));
         }
         // Get the repeat mode and shuffle mode from the previous playlist
         RepeatMode repeatMode = activity.getRepeatMode();
         // Both modes are read while the old playlist is still in place, then set on the new one.
         ShuffleMode shuffleMode = activity.getShuffleMode();
         Playlist newPlaylist =
            intent.getParcelableExtra("xq55.brisanix.PlaylistManager.extra.PLAYLIST");

         // A broadcast without a playlist extra changes nothing.
         if (newPlaylist != null)
         {
            // Save the newly loaded playlist
            activity.playlist = newPlaylist;
            // which can now also use the repeat mode and shuffle mode from the old one.
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setShuffleMode(shuffleMode);

            // Hand the new playlist to the service, keeping its selection
            activity.syncServicePlaylist(activity.playlist);

            // Update the listview with the new playlist
            activity.updateListView(activity.getListView());

            // Save the loaded playlist
            activity.savePlaylist();

            // A service that had no playlist or was on the old one is switched to the new playlist
            // and refreshed.
            if (serviceUsesOldPlaylist)
            {
               // Give the new playlist to the service
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.refresh();
            }
         }
      }
      else if ("xq55.brisanix.Audio32189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
         // With nothing saved to load, the playlist is built by expansion instead, which answers
         // with PLAYLIST_EXPANDED or an error.
         activity.expandPlaylist();
      }
      else if ("xq55.brisanix.Audio32189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
         // Whether the service has no playlist yet or is using the current one
         boolean serviceUsesOldPlaylist = false;
         if (activity.audioService != null)
         {
            serviceUsesOldPlaylist =
               (activity.audioService.getPlaylist() == null
                || activity.audioService.getPlaylist().matches(activity.playlist));
         }
         // Get the repeat mode and shuffle mode from the previous playlist
         RepeatMode repeatMode = activity.getRepeatMode();
         ShuffleMode shuffleMode = activity.getShuffleMode();
         Playlist newPlaylist =
            intent.getParcelableExtra("xq55.brisanix.PlaylistManager.extra.PLAYLIST");

         // These are the same steps as for a loaded playlist except the save, because
         // expandPlaylist already asks the manager to save after expanding.
         if (newPlaylist != null)
         {
            // Save the newly expanded playlist
            activity.playlist = newPlaylist;
            // which can now also use the repeat mode and shuffle mode from the old one.
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setShuffleMode(shuffleMode);

            // Hand the new playlist to the service, keeping its selection
            activity.syncServicePlaylist(activity.playlist);

            // Update the listview with the new playlist
            activity.updateListView(activity.getListView());

            if (serviceUsesOldPlaylist)
            {
               // Give the new playlist to the service
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.refresh();
            }
         }

         // Hide the progress spinner
         activity.hideRefreshProgress();
      }
      else if ("xq55.brisanix.Audio32189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
         // Nothing to do once the playlist is saved
      }
      else if ("xq55.brisanix.Audio32189.PlaylistManager.broadcast.ERROR".equals(action))
      {
         // The status extra must be an exact PlaylistStatus constant name, since valueOf throws
         // IllegalArgumentException for any other string; a missing extra is ignored.
         String status = intent.getStringExtra("xq55.brisanix.PlaylistManager.extra.STATUS");
         if (status != null)
         {
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch (playlistStatus)
            {
               // Only a failed expansion needs handling, to remove the spinner that expandPlaylist
               // showed; every other error status is ignored.
               case ERROR_EXPANDING:
               {
                  activity.hideRefreshProgress();
               }
               break;
               default:
                  break;
            }
         }
      }
   }
}
