/*
 * Checks three ways the app reads packaged assets, running under Robolectric with native graphics.
 * The content provider serves a shipped sound by URI. BitmapLoader decodes asset images on its own
 * thread and keeps them in a memory cache. DrawableLoader does the same for the entries of a typed
 * array. Loader callbacks are posted back through the main looper, so each test polls with await
 * until the expected drawable appears.
 */
package app.brisanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssetsAndImagesTest {

	/** A shipped sound by content URI, at the authority the manifest gives the provider. */
	@Test
	public void providerGivesAShippedSoundsNameSizeAndBytes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The authority is read from the PackageManager for the provider component, so the test
		// follows whatever the manifest declares.
		String authority = context.getPackageManager()
				.getProviderInfo(new ComponentName(context, FileAssetProvider.class), 0).authority;
		String path = "Audio32186/playlist_288541_99921_32186/low.wav";
		// Expected bytes come straight from the AssetManager, so the provider's name, size and
		// stream are all compared against the source asset.
		byte[] bytes = context.getAssets().open(path).readAllBytes();
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Uri.parse("content://" + authority + "/" + path);
		try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			// The display name is the last segment of the asset path, not the whole path.
			assertEquals("low.wav", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		}
		try (AssetFileDescriptor file = resolver.openAssetFileDescriptor(uri, "r")) {
			assertArrayEquals(bytes, file.createInputStream().readAllBytes());
		}
		// A path with no matching asset must fail with FileNotFoundException rather than return an
		// empty descriptor.
		assertThrows(FileNotFoundException.class,
				() -> resolver.openAssetFileDescriptor(Uri.parse("content://" + authority + "/none.wav"), "r"));
	}

	/** An asset bitmap decoded on the loader's thread, then answered at once from its cache. */
	@Test
	public void bitmapLoaderCallsBackWithTheAssetThenServesItFromItsCache() throws Exception {
		BitmapLoader loader = BitmapLoader.create(RuntimeEnvironment.getApplication());
		BitmapDrawable[] loaded = new BitmapDrawable[2];
		// load returns null when nothing is cached; the drawable arrives later through the
		// callback.
		assertNull(loader.load("none.png", drawable -> loaded[1] = drawable));
		// Queued after the unreadable asset, so by the time this callback has fired, the earlier
		// request has already been handled, and loaded[1] can be checked without waiting any
		// longer.
		assertNull(loader.load("ic_launcher_icon.png", drawable -> loaded[0] = drawable));
		await(() -> loaded[0] != null);
		assertNull(loaded[1]); // an unreadable asset is dropped in turn, and nothing is cached for it
		assertFalse(loader.memoryCache.contains("none.png"));
		// The packaged launcher icon is 48 px wide.
		assertEquals(48, loaded[0].getBitmap().getWidth());
		// A cache hit is returned synchronously; the fail() callback proves no second decode is
		// queued.
		assertSame(loaded[0].getBitmap(), loader.load("ic_launcher_icon.png", drawable -> fail()).getBitmap());
	}

	/** The drawable twin over a typed array; an index past the end is dropped in turn. */
	@Test
	public void drawableLoaderCallsBackWithThatDrawableThenFromItsCache() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DrawableLoader loader = new DrawableLoader(context, R.array.background_images);
		Drawable[] got = new Drawable[3];
		// Index 4 lies past the end of background_images, so this request gives no callback.
		loader.load(4, drawable -> got[2] = drawable);
		loader.load(1, drawable -> got[0] = drawable);
		await(() -> got[0] != null);
		assertNull(got[2]);
		Bitmap expected = ((BitmapDrawable) context.getDrawable(R.drawable.audio32187_background_image)).getBitmap();
		assertTrue(expected.sameAs(((BitmapDrawable) got[0]).getBitmap()));
		// With contextRef cleared the loader can no longer reach the resources, so a result for
		// index 1 must come from the cache.
		loader.contextRef = null; // the array is out of reach now: only the cache can answer
		loader.load(1, drawable -> got[1] = drawable);
		await(() -> got[1] != null);
		assertTrue(expected.sameAs(((BitmapDrawable) got[1]).getBitmap()));
	}

	/** Runs the main looper until the loader's thread has posted what the condition waits for. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls for at most ten seconds. Between checks it runs the main looper's pending work and
		// sleeps 10 ms.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean()
				&& System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// On timeout the condition is still false, so this assertion fails the test.
		assertTrue(done.getAsBoolean());
	}
}
