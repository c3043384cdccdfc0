/*
 * Counterpart of AudioCacheLoader. The map arrives parcelled in the intent, and only its items
 * HashMap is serialized, so the listener is never written. The cancelled flag set by onDestroy
 * overrides the result.
 */
package app.brisanix;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the file FILENAME in the app's files folder and broadcasts SAVED,
 * CANCELLED (the service was stopped first) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("xq55.brisanix.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("xq55.brisanix.extra.AUDIO_CACHE");
		String result = "xq55.brisanix.AudioCacheSaver.broadcast.SAVED";
		try {
			// MODE_PRIVATE replaces any earlier file of that name. The stream is closed even when
			// writeObject fails.
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
			try {
				// Every value is a CacheItem, which is Serializable and holds only plain fields,
				// so the whole map can be written.
				out.writeObject(cache.items);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "xq55.brisanix.AudioCacheSaver.broadcast.ERROR";
		}
		if(cancelled) result = "xq55.brisanix.AudioCacheSaver.broadcast.CANCELLED";
		final Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("xq55.brisanix.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
