/*
 * Handles the three outcomes that the AudioCacheSaver service broadcasts for a save. It reports
 * each outcome to the app through the service's own broadcasts and clears the service's saving
 * flags. A save started by switchCache leaves a file name in pendingFileName, and any of the three
 * outcomes then starts loading that file, so a failed save does not block the switch.
 */
package app.brisanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if("xq55.brisanix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String fileName = intent.getStringExtra("xq55.brisanix.extra.FILENAME");
			if(fileName == null) return;
			// A name other than savingFileName is dropped, so a late broadcast from an earlier
			// save cannot clear the flags of the current one.
			if(!fileName.equals(service.savingFileName)) return;

			service.broadcastSaved(fileName);
			service.saving = false; service.savingFileName = "";
			// if we were switching cache, do it now
			if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
				// startLoad already clears pendingFileName when the names match; the reset below
				// also covers the case where startLoad returns early, for example when the file is
				// already loading.
				service.startLoad(service.pendingFileName);
				service.pendingFileName = "";
			}

		} else if("xq55.brisanix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("xq55.brisanix.extra.FILENAME");
			if(fileName == null) return;
			if(!fileName.equals(service.savingFileName)) return;

			service.broadcastCancelled(fileName);
			service.saving = false;
			service.savingFileName = "";
			// if we were switching cache, do it now
			if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
				service.startLoad(service.pendingFileName);
				service.pendingFileName = "";
			}
		
		} else if("xq55.brisanix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("xq55.brisanix.extra.FILENAME");
			if(fileName == null) return;
			if(!fileName.equals(service.savingFileName)) return;
			
			service.broadcastError();
			
			service.saving = false; service.savingFileName = "";
			// if we were switching cache, do it now
			if(service.pendingFileName != null && service.pendingFileName.length() > 0) {
				service.startLoad(service.pendingFileName);
				service.pendingFileName = "";
			}
		}
	}
}
