/*
 * Hands the bound AudioCacheService to Audio32187. On connect it stores the service, marks it
 * bound, switches it to the Audio32187_cache.dat cache and refreshes the cache status. On
 * disconnect it clears the flag and the activity's cache state.
 */
package app.brisanix;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
   final Audio32187 activity;

   CacheServiceConnection2(Audio32187 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder service) {
      activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
      activity.cacheServiceBound = true;
      // This call goes through the field set two lines above, so those lines must run first.
      activity.audioCacheService.switchCache("Audio32187_cache.dat");
      Audio32187.updateCacheStatus();
   }

   @Override
   public final void onServiceDisconnected(ComponentName className) {
      activity.cacheServiceBound = false;
      activity.clearCacheState();
      // The status is refreshed after clearCacheState so that it shows the cleared state.
      Audio32187.updateCacheStatus();
   }
}
