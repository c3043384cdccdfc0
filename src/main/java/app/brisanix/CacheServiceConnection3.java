/*
 * Tracks Audio32189's binding to AudioCacheService. Connecting stores the service, sets the
 * connected flag, switches the cache to this activity's file and refreshes the cache status.
 * Disconnecting clears the flag and the activity's cache state before refreshing.
 */
package app.brisanix;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Audio32189 audio;

    CacheServiceConnection3(Audio32189 audio) {
        this.audio = audio;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        audio.cacheServiceConnected = true;
        // The cache file is switched before the status update, so the update runs against the
        // newly selected cache.
        audio.audioCacheService.switchCache("Audio32189_cache.dat");
        Audio32189.updateCacheStatus();
    }

    public final void onServiceDisconnected(ComponentName name) {
        audio.cacheServiceConnected = false;
        audio.clearCacheState();
        Audio32189.updateCacheStatus();
    }
}
