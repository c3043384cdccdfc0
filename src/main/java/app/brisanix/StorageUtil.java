/*
 * Both checks read the external storage state at call time. Media mounted read-only counts as
 * readable but never as writable.
 */
package app.brisanix;

import android.os.Environment;

/**
 * Checks of the external storage that holds the cache folder.
 */
final class StorageUtil {
	static boolean isStorageReadable() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
