/*
 * Runs on the IntentService worker thread, one intent at a time. The named file is deserialized
 * into a fresh AudioCacheMap's items, and the outcome becomes one of three broadcast actions. The
 * cancelled flag set by onDestroy overrides any outcome, so a loader stopped during a read reports
 * CANCELLED even if the read succeeded.
 */
package app.brisanix;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the map saved by AudioCacheSaver from the file FILENAME in the app's files folder and
 * broadcasts LOADED with FILENAME and the map as AUDIO_CACHE, or CANCELLED (the service was
 * stopped first) or ERROR with FILENAME. A file not saved yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("xq55.brisanix.extra.FILENAME");
		final AudioCacheMap cache = new AudioCacheMap();
		String result = "xq55.brisanix.AudioCacheLoader.broadcast.LOADED";
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
			try {
				// putAll copies the entries into the new map's own items, so the parcelled map
				// carries them. The stream is closed even when readObject throws.
				cache.items.putAll((Map<String, CacheItem>) in.readObject());
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// nothing saved under this name yet: the empty map is loaded
		} catch (Exception e) {
			e.printStackTrace();
			result = "xq55.brisanix.AudioCacheLoader.broadcast.ERROR";
		}
		if(cancelled) result = "xq55.brisanix.AudioCacheLoader.broadcast.CANCELLED";
		final Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("xq55.brisanix.extra.FILENAME", fileName);
		// Only a LOADED broadcast carries the map; receivers of ERROR and CANCELLED get just the
		// file name.
		if(result.endsWith(".LOADED")) broadcast.putExtra("xq55.brisanix.extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcast);
	}
}
