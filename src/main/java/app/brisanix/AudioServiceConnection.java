/*
 * Links Audio32189 to its AudioService. On connect, it stores the service taken from the
 * ServiceBinder, marks it bound, updates the playback controls and reconciles playlists so that
 * the activity and the service end up holding one playlist object. On disconnect it only clears
 * the bound flag.
 */
package app.brisanix;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio32189 audio;

    AudioServiceConnection(Audio32189 audio) {
        this.audio = audio;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast requires a ServiceBinder whose service is an AudioService; any other binder
        // throws ClassCastException here.
        audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        audio.serviceBound = true;
        Audio32189.updatePlaybackControls();
        // If the activity has no playlist yet, no reconciliation happens.
        if (audio.playlist != null && audio.audioService != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            // If the service playlist is absent or empty, it is replaced by the activity's
            // playlist, reloaded and told whether a cache refresh started.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // When the service already holds a matching non-empty playlist, the activity
                // adopts the service's instance and points the adapter at it. A non-matching
                // playlist leaves both sides unchanged apart from the final cache-status update.
                if (audio.playlist.matches(servicePlaylist)) {
                    audio.playlist = servicePlaylist;
                    audio.audioService.refresh();
                    audio.audioService.applySettings(Audio32189.updateCacheStatus());
                    Audio32189.updateCacheStatus();
                    PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.applySettings(Audio32189.updateCacheStatus());
            }

            Audio32189.updateCacheStatus();
        }

    }

    public final void onServiceDisconnected(ComponentName name) {
        audio.serviceBound = false;
    }
}
