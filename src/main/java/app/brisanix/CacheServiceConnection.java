/*
 * Binds the activity to the audio cache service. On connect it stores the service, switches it to
 * the activity's cache file and refreshes cache status. On disconnect it clears the activity's
 * cache state before refreshing, so the status no longer reflects the lost service.
 */
package app.brisanix;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks the cache-service binding; cacheServiceBound follows whether it is connected.
 */
final class CacheServiceConnection implements ServiceConnection {

    final Audio32186 activity;

    @Override
    public final void onServiceConnected(ComponentName comp, IBinder binder) {

        activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();

        activity.cacheServiceBound = true;

        activity.cacheService.switchCache("Audio32186_cache.dat");

        Audio32186.updateCacheStatus();
    }

    @Override
    public final void onServiceDisconnected(ComponentName comp) {
        activity.cacheServiceBound = false;

        activity.clearCacheState();

        Audio32186.updateCacheStatus();
    }

    CacheServiceConnection(Audio32186 activity) {
        this.activity = activity;
    }
}
