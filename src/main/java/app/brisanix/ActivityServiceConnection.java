/*
 * Handles the audio-service binding for Audio32186. On connect it stores the service, marks it
 * bound and reconciles the service's playlist with the activity's. On disconnect it only clears
 * the bound flag. When both sides hold matching playlists, the activity adopts the service's
 * instance and the list adapter is pointed at it, so both work on the same object.
 */
package app.brisanix;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ActivityServiceConnection implements ServiceConnection {

    final Audio32186 activity;

    @Override
    public final void onServiceConnected(ComponentName comp, IBinder binder) {
        // The binder is cast to ServiceBinder and its service to AudioService, so any other binder
        // type throws ClassCastException here.
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;

        Audio32186.updatePlaybackControls();

        if (activity.playlist != null && activity.audioService != null) {
            Playlist list = activity.audioService.getPlaylist();

            // A service with no playlist, or an empty one, takes the activity's playlist, reloads
            // it and is told whether a cache refresh started.
            if (list == null || list.size() == 0) {

                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.applySettings(Audio32186.updateCacheStatus());

            } else {

                // On a match the activity takes the service's playlist object, so later changes
                // are shared. A service playlist that does not match is left untouched, and
                // nothing is pushed to the service.
                if (activity.playlist.matches(list)) {

                    activity.playlist = list;
                    activity.audioService.refresh();
                    activity.audioService.applySettings(Audio32186.updateCacheStatus());

                    Audio32186.updateCacheStatus();

                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();

                    if (adapter != null) {

                        adapter.setPlaylist(list);
                    }
                }
            }

            Audio32186.updateCacheStatus();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName comp) {
        activity.serviceBound = false;
    }

    ActivityServiceConnection(Audio32186 activity) {
        this.activity = activity;
    }
}
