/*
 * Exercises AudioCacheService end to end against a local HttpServer. It covers the intents for
 * download, cancel, delete, save and load; the FileDownloader and FileFetcher that do the
 * transfer; and the Audio32186 screen driving the cache through its context menu. Robolectric does
 * not run started services by itself. drain pulls each started IntentService from the shadow
 * application, runs its worker looper, then runs the main looper so broadcasts reach receivers.
 * Assertions read item state from the service and from the broadcast intents the shadow
 * application recorded.
 */
package app.brisanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Environment;
import android.os.Looper;
import android.widget.BaseAdapter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefixes shared by the intents under test. Actions are CACHE + "action.NAME", broadcasts are
	 * CACHE + "broadcast.NAME", and extras are EXTRA + "NAME".
	 */
	static final String CACHE = "xq55.brisanix.AudioCache.", EXTRA = "xq55.brisanix.extra.";
	final Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	String base;
	/**
	 * Kept so tearDown can pause and stop the screen a test opened.
	 */
	ActivityController<Audio32186> shown;

	@Before
	public void setUp() throws IOException {
		// The cache refuses to download or delete unless external storage is writable;
		// downloadAndDeleteNeedWritableStorage shows the read-only case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run inline on the calling thread, so their results exist as soon as the
		// triggering call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system choose a free port; base is built from whichever port it picked.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets the slow reply run while other requests are answered.
		server.setExecutor(Executors.newCachedThreadPool());
		// 3000 KB of audio/mpeg, sent at once with a fixed length.
		server.createContext("/tone.mp3", ex -> reply(ex, "audio/mpeg", 0, 3000));
		// A text/html reply, which the fetcher must refuse as not audio.
		server.createContext("/page.mp3", ex -> reply(ex, "text/html", 0, 100));
		// 200 KB sent 1 KB every 20 ms, about four seconds in all, so a cancel can land
		// mid-transfer.
		server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", 20, 200));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		if (shown != null) shown.pause().stop(); // clears the screen's static `started`
		server.stop(0);
	}

	// writes chunks of 1 KB, pausing between them; a closed client ends the reply
	static void reply(HttpExchange ex, String type, long pauseMillis, int chunks) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of 0 makes HttpServer use chunked encoding for the paced reply. Otherwise the
		// length is fixed; for example, 3000 chunks give 3,072,000 bytes.
		ex.sendResponseHeaders(200, pauseMillis > 0 ? 0 : chunks * 1024L);
		try (OutputStream out = ex.getResponseBody()) {
			for (int i = 0; i < chunks; i++) {
				out.write(new byte[1024]);
				out.flush();
				// Only the slow reply pauses; a client that closes its end makes write throw,
				// which ends the loop.
				if (pauseMillis > 0) Thread.sleep(pauseMillis);
			}
		} catch (IOException | InterruptedException e) {
			// the client stopped reading
		} finally {
			// Always closes the exchange, even when the client stopped reading early.
			ex.close();
		}
	}

	static Intent action(String action, String uri) {
		// For example, action("DELETE", uri) gives CACHE + "action.DELETE" with the URI under
		// EXTRA + "FROM_URI".
		return new Intent(CACHE + "action." + action).putExtra(EXTRA + "FROM_URI", uri);
	}

	static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// runs each started IntentService to its end, as the system would, and delivers its broadcasts
	void drain() throws Exception {
		// Runs until the start queue is empty, so services started by an earlier service are
		// picked up by later passes.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> type = Class.forName(i.getComponent().getClassName());
			// Started services that are not IntentServices are left alone; only IntentServices
			// have a worker looper to drain.
			if (!IntentService.class.isAssignableFrom(type)) continue;
			// startCommand only queues the intent on the service's worker looper; nothing has run
			// yet.
			IntentService service = (IntentService) Robolectric.buildService((Class<IntentService>) type, i)
					.create().startCommand(0, 1).get();
			// Idling the private mServiceLooper runs onHandleIntent to completion on this thread.
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			// The main looper then delivers the broadcasts and callbacks the work posted.
			idleMain();
		}
	}

	// the AudioCache broadcasts sent so far, by their short action name
	List<String> broadcasts() {
		List<String> names = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getAction().startsWith(CACHE + "broadcast.")) names.add(i.getAction().substring(CACHE.length() + 10));
		return names;
	}

	/**
	 * Keeps overwriting found, so the result is the latest matching broadcast, or null if none was
	 * sent.
	 */
	Intent last(String name) {
		Intent found = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getAction().equals(CACHE + "broadcast." + name)) found = i;
		return found;
	}

	AudioCacheService download(String uri, boolean autoplay) throws Exception {
		// setupService runs onCreate before the first command is sent.
		AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
		cache.onStartCommand(action("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", autoplay), 0, 1);
		drain();
		return cache;
	}

	@Test
	public void downloadIntentCachesThePinnedFileAndSecondAnswersAlreadyInCache() throws Exception {
		String uri = base + "/tone.mp3";
		AudioCacheService cache = download(uri, true);
		File file = new File(cache.getItemPath(uri));
		// The cached file sits directly in the cache's own folder.
		assertEquals(cache.getCacheName(), file.getParent());
		// The whole 3000 KB reply was written, which is 3,072,000 bytes.
		assertEquals(3000 * 1024, file.length());
		assertTrue(cache.isItemPinned(uri));
		assertEquals(DownloadStatus.DOWNLOADED, cache.getItemState(uri));
		List<String> sent = broadcasts();
		// If DOWNLOADING was never sent, indexOf gives -1, which is still below DOWNLOADED's
		// index; the contains check closes that gap.
		assertTrue(sent.toString(), sent.indexOf("DOWNLOADING") < sent.indexOf("DOWNLOADED") && sent.contains("DOWNLOADING"));
		assertTrue(last("DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));

		// A repeat request for a cached item is answered directly, without starting a downloader.
		cache.onStartCommand(action("DOWNLOAD", uri), 0, 2);
		idleMain();
		assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());

		// Truncates the cached file to zero bytes; only the OVERWRITE extra makes the cache fetch
		// it again, restoring the full length.
		new FileOutputStream(file).close(); // a download asked to overwrite fetches the file again
		cache.onStartCommand(action("DOWNLOAD", uri).putExtra(EXTRA + "OVERWRITE", true), 0, 3);
		drain();
		assertEquals(3000 * 1024, file.length());
	}

	@Test
	public void cancelDuringASlowDownloadGivesCancelled() throws Exception {
		String uri = base + "/slow.mp3";
		AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
		cache.onStartCommand(action("DOWNLOAD", uri), 0, 1);
		// The FileDownloader intent the cache started for this URI.
		Intent start = shadowOf(app).getNextStartedService();
		// Unlike drain, this starts the downloader and leaves it running, so the slow reply is
		// still in progress when the cancel arrives.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, start)
				.create().startCommand(0, 1);
		// Waits up to five seconds for the transfer to begin, running the main looper so status
		// updates land.
		for (long end = System.currentTimeMillis() + 5000; cache.getItemState(uri) != DownloadStatus.DOWNLOADING
				&& System.currentTimeMillis() < end; Thread.sleep(10)) idleMain();
		cache.cancelDownload(uri); // group 13
		// The cancel is sent to the same downloader instance that holds the running transfer.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
		idleMain();
		assertEquals(DownloadStatus.CANCELLED, cache.getItemState(uri));
		assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		// A cancelled download leaves no partial file behind and does not stay pinned.
		assertFalse(new File(cache.getItemPath(uri)).exists());
		assertFalse(cache.isItemPinned(uri));
	}

	@Test
	public void deleteIntentRemovesTheFileAndUnpinsTheItem() throws Exception {
		String uri = base + "/tone.mp3";
		AudioCacheService cache = download(uri, false);
		String path = cache.getItemPath(uri);
		cache.onStartCommand(action("DELETE", uri), 0, 2);
		idleMain();
		assertFalse(new File(path).exists());
		assertFalse(cache.isItemPinned(uri));
		// The item stays known to the cache but returns to READY.
		assertEquals(DownloadStatus.READY, cache.getItemState(uri));
		// The DELETED broadcast names the path that was removed.
		assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void saveCacheThenLoadCacheInANewServiceGivesTheSameItems() throws Exception {
		String uri = base + "/tone.mp3";
		AudioCacheService cache = download(uri, false);
		// Saving runs in a started service, so drain must run before SAVED is sent.
		cache.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "t.dat"), 0, 2);
		drain();
		assertEquals("t.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

		// A fresh service knows no items; everything it reports comes from t.dat.
		AudioCacheService loaded = Robolectric.setupService(AudioCacheService.class);
		loaded.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "t.dat"), 0, 1);
		drain();
		assertEquals("t.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(loaded.isItemPinned(uri));
		assertEquals(DownloadStatus.DOWNLOADED, loaded.getItemState(uri));
		assertEquals(cache.getItemPath(uri), loaded.getItemPath(uri));
	}

	// a screen showing remote `file` items, bound to the running services
	Audio32186 screen(String... uris) throws Exception {
		// setup runs create, start and resume; the controller is kept so tearDown can stop the
		// screen.
		Audio32186 activity = (shown = Robolectric.buildActivity(Audio32186.class).setup()).get();
		drain(); // the connection's switchCache loads the screen's cache file
		// Every track gets an empty description and the type "file", and the URIs fill both of the
		// first two arrays.
		String[] descriptions = new String[uris.length], types = new String[uris.length];
		java.util.Arrays.fill(descriptions, "");
		java.util.Arrays.fill(types, "file");
		activity.playlist = new PlaylistBuilder(activity).setId("remote")
				.setActivityClassName(Audio32186.class.getName())
				.setTracks(uris, uris, descriptions, types).build();
		// Rebinds the list to the replacement playlist so row positions match the given URIs.
		activity.updateListAdapter(activity.getListView());
		return activity;
	}

	@Test
	public void screenDownloadsAndDeletesARemoteItemThroughTheBoundService() throws Exception {
		// Services gives the test the running cache and player as services.cache and
		// services.player.
		Services services = new Services();
		String uri = base + "/tone.mp3";
		Audio32186 activity = screen(uri);
		// Item id 12 is the download action; with a single row it applies to that row's URI.
		assertTrue(activity.onContextItemSelected(new RoboMenu(activity).add(12, 0, 0, "Download")));
		drain();
		String path = services.cache.getItemPath(uri);
		assertTrue(new File(path).exists());
		assertTrue(services.cache.isItemPinned(uri));
		assertEquals(DownloadStatus.DOWNLOADED, services.cache.getItemState(uri));

		// Item id 19 deletes the cached copy again.
		activity.onContextItemSelected(new RoboMenu(activity).add(19, 0, 0, "Delete"));
		idleMain();
		assertFalse(new File(path).exists());
		assertFalse(services.cache.isItemPinned(uri));
	}

	@Test
	public void fileFetcherRefusesUnacceptableTypesAndFailedReplies() throws Exception {
		String uri = base + "/page.mp3";
		// page.mp3 answers with text/html, so the transfer is refused and no file or pin remains.
		AudioCacheService cache = download(uri, false);
		assertEquals(DownloadStatus.ERROR, cache.getItemState(uri));
		assertTrue(broadcasts().contains("ERROR"));
		assertFalse(new File(cache.getItemPath(uri)).exists());
		assertFalse(cache.isItemPinned(uri));

		// No handler serves /missing.mp3, so HttpServer answers 404.
		File target = new File(app.getCacheDir(), "missing.mp3");
		try {
			FileFetcher.fetch(base + "/missing.mp3", target, "audio/*", null, null);
			throw new AssertionError("a 404 reply was accepted");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
		// A failed reply must not leave an empty target file behind.
		assertFalse(target.exists());
	}

	@Test
	public void downloadAndDeleteNeedWritableStorage() throws Exception {
		String uri = base + "/tone.mp3";
		AudioCacheService cache = download(uri, false);
		String path = cache.getItemPath(uri);
		// From here storage is read-only; both calls below must refuse without touching files or
		// starting a service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(cache.deleteCachedFile(uri));
		assertTrue(new File(path).exists());
		assertTrue(cache.isItemPinned(uri));
		assertFalse(cache.startDownload(base + "/other.mp3", false, false));
		// A refused download does not add the item to the cache.
		assertFalse(cache.hasItem(base + "/other.mp3"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cacheRefreshUnpinsAMissingFileStopsAStalePlayerStateAndRedrawsTheRow() throws Exception {
		Services services = new Services();
		// lost gets a path to a file that does not exist, stale a PLAYING state that no player
		// backs, and queued a QUEUED state.
		String lost = base + "/lost.mp3", stale = base + "/stale.mp3", queued = base + "/tone.mp3";
		Audio32186 activity = screen(lost, stale, queued);
		int[] redraws = {0};
		((BaseAdapter) activity.getListAdapter()).registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		// gone.mp3 is never created, so this pinned item points at a missing file.
		services.cache.setItemPath(lost, new File(app.getCacheDir(), "gone.mp3").getPath());
		services.cache.setItemFlag(lost, true);
		services.cache.setItemState(stale, DownloadStatus.PLAYING); // STATUS_CHANGE reaches the screen's receiver
		idleMain();
		// Setting QUEUED makes the cache start a download for that item.
		services.cache.setItemState(queued, DownloadStatus.QUEUED);
		idleMain();
		assertEquals(queued, shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "FROM_URI"));
		// The refresh unpins an item whose file is gone.
		assertFalse(services.cache.isItemPinned(lost));
		// A PLAYING state with nothing playing is reset to STOPPED.
		assertEquals(DownloadStatus.STOPPED, services.cache.getItemState(stale));
		// The adapter was notified at least once, so the rows redraw.
		assertTrue(redraws[0] > 0);
	}
}
