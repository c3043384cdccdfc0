/*
 * Binds Audio32188 to the AudioService and reconciles the two playlists. After storing the service
 * and setting serviceBound, it refreshes the playback controls. If the service holds a non-empty
 * playlist that matches, the activity and its adapter adopt the service's object. If the service's
 * playlist is null or empty, the service is given the activity's playlist. A non-matching,
 * non-empty service playlist is left alone, and disconnect only clears serviceBound.
 */
package app.brisanix;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackConnection2 implements ServiceConnection {
   final Audio32188 activity;

   PlaybackConnection2(Audio32188 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder service) {
      activity.audioService = (AudioService) ((ServiceBinder) service).getService();
      activity.serviceBound = true;
      Audio32188.updatePlaybackControls();
      if (activity.playlist != null && activity.audioService != null) {
         Playlist servicePlaylist = activity.audioService.getPlaylist();
         if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (activity.playlist.matches(servicePlaylist)) {
               // The activity, the adapter and the service then share one Playlist object, so
               // changes the service makes show up in the list.
               activity.playlist = servicePlaylist;
               activity.audioService.refresh();
               // The return value of updateCacheStatus is passed to applySettings, and the status
               // is then updated again after the service has been refreshed.
               activity.audioService.applySettings(Audio32188.updateCacheStatus());
               Audio32188.updateCacheStatus();
               PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refresh();
            activity.audioService.applySettings(Audio32188.updateCacheStatus());
         }

         // Runs after every branch, including the non-matching case.
         Audio32188.updateCacheStatus();
      }
   }

   @Override
   public final void onServiceDisconnected(ComponentName className) {
      activity.serviceBound = false;
   }
}
