/*
 * Turns FileDownloader broadcasts into item state changes in the service's cache and forwards most
 * of them to the app's screens. Each broadcast is keyed by its FROM_URI extra.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if("xq55.brisanix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			final String uri = intent.getStringExtra("xq55.brisanix.extra.FROM_URI");
			if(uri == null || uri.length() <= 0) return;
			// URIs that are absent from the current cache are ignored, for example after a LOADED
			// broadcast has replaced service.cache with another map.
			if(!service.cache.hasItem(uri)) return;
			
			final String path = intent.getStringExtra("xq55.brisanix.extra.TO_PATH");
			// update item state in cache
			service.cache.setItemState(uri, DownloadStatus.DOWNLOADING);
			// report to subscribers
			service.broadcastDownloading(uri, path);
		}
		
		// This is a separate if, not part of the chain above, but only one action can match, so at
		// most one branch runs per broadcast.
		if("xq55.brisanix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			final String uri = intent.getStringExtra("xq55.brisanix.extra.FROM_URI");
			if(uri == null || uri.length() <= 0) return;
			if(!service.cache.hasItem(uri)) return;

			// the file is downloaded already
			final String path = intent.getStringExtra("xq55.brisanix.extra.TO_PATH");
			// update item properties in cache
			service.cache.setItemFlag(uri, true);
			// The flag is set true here, and deleteCachedFile sets it false once the file is gone.
			service.cache.setItemState(uri, DownloadStatus.DOWNLOADED);
			// A missing AUTOPLAY extra is read as false and passed on unchanged.
			final boolean autoplay = intent.getBooleanExtra("xq55.brisanix.extra.AUTOPLAY", false);
			// report to listeners
			service.broadcastDownloaded(uri, path, autoplay);

		} else if("xq55.brisanix.FileDownloader.broadcast.CANCELLED".equals(action)) {
			// Cancellation only updates the item state; this branch calls no broadcast method of
			// the service.
			final String uri = intent.getStringExtra("xq55.brisanix.extra.FROM_URI");
			if(uri == null || uri.length() <= 0) return;
			if(!service.cache.hasItem(uri)) return;

			// set the state to cancelled
			service.cache.setItemState(uri, DownloadStatus.CANCELLED);
								
		} else if("xq55.brisanix.FileDownloader.broadcast.ERROR".equals(action)) {
			final String uri = intent.getStringExtra("xq55.brisanix.extra.FROM_URI");
			if(uri == null || uri.length() <= 0) return;
			if(!service.cache.hasItem(uri)) return;

			service.cache.setItemState(uri, DownloadStatus.ERROR);

			final String errorMessage = intent.getStringExtra("xq55.brisanix.extra.ERROR_MESSAGE");
			// If there is a non-empty message, it goes into the FILE extra of the ERROR broadcast;
			// a null or empty message sends the generic error with an empty FILE.
			if(errorMessage != null && errorMessage.length() > 0) {
				service.broadcastErrorFile(errorMessage);
			} else {
				service.broadcastError();
			}
		}
	
	}
}
