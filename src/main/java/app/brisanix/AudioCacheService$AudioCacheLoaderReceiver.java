package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service. A result for any file other than
 * loadingFileName is ignored, so late or repeated broadcasts change nothing.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		// broadcast to report of successful load
		if("xq55.brisanix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			final String fileName = intent.getStringExtra("xq55.brisanix.extra.FILENAME");
			if(fileName == null) return;
			if(!fileName.equals(service.loadingFileName)) return;

			service.loadedFileName = fileName;
			// The parcel replaces the whole cache, so items, paths and states from the previous
			// map are dropped.
			service.cache = (AudioCacheMap)intent.getParcelableExtra("xq55.brisanix.extra.AUDIO_CACHE");
			if(fileName.equals(service.pendingFileName)) service.pendingFileName = "";
			// The new map has no listener yet, because the one attached in onCreate stays on the
			// old map.
			service.cache.addStateListener(new ServiceCacheListener(service)); // we need to configure the new cache
			service.broadcastLoaded(fileName);
			// set status flags
			service.loading = false; service.loadingFileName = "";
				
		// broadcast to report cancellation of load operation
		} else if ("xq55.brisanix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			final String fileName = intent.getStringExtra("xq55.brisanix.extra.FILENAME");
			if(fileName == null) return;
			if(!fileName.equals(service.loadingFileName)) return;
			
			// report to the listeners that loading is cancelled
			service.broadcastCancelled(fileName);
			// set status flags
			service.loading = false; service.loadingFileName = "";
		
		// broadcast used to report a load operation error
		} else if ("xq55.brisanix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			final String fileName = intent.getStringExtra("xq55.brisanix.extra.FILENAME");
			if(fileName == null) return;
			if(!fileName.equals(service.loadingFileName)) return;
			
			// report to the listeners that load op error occurred
			service.broadcastError();
			// set status flags
			service.loading = false; service.loadingFileName = "";
		}
	}
}
