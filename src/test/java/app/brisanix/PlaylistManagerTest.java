/*
 * Tests drive Audio32186_PlaylistManager by calling onHandleIntent directly with SAVE, LOAD,
 * EXPAND and CANCEL intents. They read each outcome from the broadcasts recorded by Robolectric's
 * shadow application and from the static loadStatus. A manager made by manager() gets TestContext
 * as its base context, so a test can supply its own track arrays or run code in the middle of a
 * file read. The screen tests instead open Audio32186, take the EXPAND intent it started and hand
 * it to a manager. Broadcasts pile up over a test, so the helpers search from the newest one back.
 */
package app.brisanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** LOAD, SAVE, EXPAND and CANCEL of family 86's PlaylistManager and the screen's side of them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * X prefixes every extra key; M prefixes family 86's actions and broadcasts and is followed by
	 * "action." or "broadcast.".
	 */
	private static final String X = "xq55.brisanix.PlaylistManager.extra.";
	private static final String M = "xq55.brisanix.Audio32186.PlaylistManager.";
	/**
	 * All saves and loads in these tests share this name, and app.getFileStreamPath(FILE) is where
	 * the tests look for the written file.
	 */
	private static final String FILE = "Audio32186_playlist.json";
	/**
	 * One day in milliseconds, used as MAX_AGE_MILLISECS; the stale case moves the timestamp a
	 * further 60000 ms past it.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Stays null unless a test served something; it holds the last server started so stopServer
	 * can stop it.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges.
		if (server != null) server.stop(0);
	}

	@Test
	public void saveThenLoadGivesTheSameTracksFresh() {
		// Built from the screen's own four resource arrays, so it holds the three shipped tracks.
		Playlist saved = new PlaylistBuilder(app).setId("Audio32186/playlist_288541_99921_32186")
				.addTracks(app, R.array.Audio32186_track_files, R.array.Audio32186_track_titles,
						R.array.Audio32186_track_descriptions, R.array.Audio32186_track_types)
				.setActivityClassName(Audio32186.class.getName()).build();
		// With null, the resources' arrays are left as they are.
		Audio32186_PlaylistManager manager = manager(null);
		// SAVE writes the file and answers with PLAYLIST_SAVED carrying the same file name.
		manager.onHandleIntent(new Intent(M + "action.SAVE").putExtra(X + "PLAYLIST", saved).putExtra(X + "FILENAME", FILE));
		assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
		// A one-day limit right after saving, so the file counts as fresh.
		manager.onHandleIntent(load(FILE, DAY));
		Playlist loaded = last("PLAYLIST_LOADED").getParcelableExtra(X + "PLAYLIST");
		assertEquals(PlaylistStatus.FRESH, Audio32186_PlaylistManager.loadStatus(app));
		// Beyond matches(), the loop joins uri, title, description and type per item, so one
		// assert compares all four fields.
		assertTrue(saved.matches(loaded));
		assertEquals(3, loaded.size());
		for (int i = 0; i < 3; i++) {
			AudioItem a = saved.getItem(i), b = loaded.getItem(i);
			assertEquals(a.getUri() + a.getTitle() + a.getDescription() + a.getType(),
					b.getUri() + b.getTitle() + b.getDescription() + b.getType());
		}
	}

	@Test
	public void loadOfAStaleFutureMissingBrokenOrUnnamedFileLoadsNothing() throws Exception {
		Audio32186_PlaylistManager manager = manager(null);
		// A playlist with only an id and no tracks, because only the file's timestamp matters
		// here.
		manager.onHandleIntent(new Intent(M + "action.SAVE").putExtra(X + "PLAYLIST", new PlaylistBuilder(app).setId("p").build())
				.putExtra(X + "FILENAME", FILE));
		File file = app.getFileStreamPath(FILE);
		// The saved JSON is read back once, and this object is edited and rewritten for each
		// timestamp case.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The timestamp is DAY plus a minute old, so a LOAD with a DAY limit must refuse it.
		Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - DAY - 60000).toString().getBytes());
		assertEquals("STALE", notLoaded(manager, FILE, DAY));
		// status() also checks that this LOAD ended in PLAYLIST_LOADED, not PLAYLIST_NOT_LOADED.
		assertEquals("FRESH", status(manager, FILE, 0L, "PLAYLIST_LOADED"));	// no age limit
		// A timestamp a minute in the future is refused as STALE too.
		Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() + 60000).toString().getBytes());
		assertEquals("STALE", notLoaded(manager, FILE, DAY));
		// A file that does not exist ends in PLAYLIST_NOT_LOADED with NOT_FOUND.
		assertEquals("NOT_FOUND", notLoaded(manager, "missing.json", DAY));
		// Content that is not JSON still ends in PLAYLIST_NOT_LOADED, but with ERROR_LOADING.
		Files.write(file.toPath(), "not a playlist".getBytes());
		assertEquals("ERROR_LOADING", notLoaded(manager, FILE, DAY));
		// An empty file name takes another path: an ERROR broadcast whose STATUS extra is
		// ERROR_LOADING.
		manager.onHandleIntent(load("", DAY));
		assertEquals("ERROR_LOADING", last("ERROR").getStringExtra(X + "STATUS"));
	}

	@Test
	public void refreshExpandsTheScreensTracksSavesThemAndRedrawsTheList() {
		// Registers the player and cache binders so the screen's bindService calls succeed.
		new Services();
		Audio32186 activity = refreshedScreen();
		Playlist before = activity.playlist;
		// started() consumes the queued service starts up to the EXPAND; while that intent waits,
		// the refresh item shows its progress action view.
		Intent expand = started(M + "action.EXPAND");
		assertNotNull(refreshItem(activity).getActionView());
		// A fresh manager with no overrides expands the screen's real arrays, then saves and
		// broadcasts.
		manager(null).onHandleIntent(expand);
		// Idling the main looper lets the screen's receiver handle the broadcasts sent by the
		// manager.
		shadowOf(Looper.getMainLooper()).idle();
		Playlist expanded = last("PLAYLIST_EXPANDED").getParcelableExtra(X + "PLAYLIST");
		assertEquals(3, expanded.size());
		assertEquals("Low tone", expanded.getItem(0).getTitle());
		assertEquals(FILE, last("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
		assertTrue(app.getFileStreamPath(FILE).exists());
		// After the screen's expansion the file is saved, and the stored status ends at SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio32186_PlaylistManager.loadStatus(app));
		// The screen has swapped in a new playlist object rather than changing the old one.
		assertNotSame(before, activity.playlist);
		ListView list = activity.getListView();
		// The adapter serves items from the screen's new playlist: index 2 is the very same
		// instance.
		assertSame(activity.playlist.getItem(2), list.getAdapter().getItem(2));
		// The progress view is gone once the screen handled the result.
		assertNull(refreshItem(activity).getActionView());
	}

	@Test
	public void remoteM3uListBecomesOneTrackPerEntry() throws Exception {
		// Two entries: "one.mp3" resolves next to list.m3u, and "/x/two.mp3" resolves from the
		// server root. The second has duration -1 and an empty title, so its file name "two.mp3"
		// becomes its title.
		String url = serve(200, "#EXTM3U\n#EXTINF:12,First song\none.mp3\n\n#EXTINF:-1,\n/x/two.mp3\n");
		// Rows are files, titles, descriptions and types. The asset row stays one track and the
		// m3u row becomes one "file" track per entry, so two rows give three tracks.
		Audio32186_PlaylistManager manager = manager(new String[][] {{"low.wav", url}, {"Low", "List"},
				{"A tone", "Radio"}, {"asset", "m3u"}});
		manager.onHandleIntent(expandIntent());
		Playlist playlist = last("PLAYLIST_EXPANDED").getParcelableExtra(X + "PLAYLIST");
		assertEquals(3, playlist.size());
		assertEquals("low.wav Low asset", line(playlist.getItem(0)));
		assertEquals(url.replace("list.m3u", "one.mp3") + " First song file", line(playlist.getItem(1)));
		assertEquals(url.replace("list.m3u", "x/two.mp3") + " two.mp3 file", line(playlist.getItem(2)));
		// Tracks from the list take the description of the row they came from.
		assertEquals("Radio", playlist.getItem(2).getDescription());
		// An EXPAND like this one, with no save following it, leaves the status at EXPANDED.
		assertEquals(PlaylistStatus.EXPANDED, Audio32186_PlaylistManager.loadStatus(app));
	}

	@Test
	public void unfetchableListGivesErrorExpandingAndTheScreenHidesItsProgress() throws Exception {
		new Services();
		// The list URL answers 404.
		String url = serve(404, "gone");
		Audio32186 activity = refreshedScreen();
		assertNotNull(refreshItem(activity).getActionView());
		// The screen's EXPAND intent names the resource ids, and TestContext answers those ids
		// with this single m3u row.
		manager(new String[][] {{url}, {"List"}, {"Radio"}, {"m3u"}}).onHandleIntent(started(M + "action.EXPAND"));
		shadowOf(Looper.getMainLooper()).idle();
		// A failed fetch ends in an ERROR broadcast with ERROR_EXPANDING.
		assertEquals("ERROR_EXPANDING", last("ERROR").getStringExtra(X + "STATUS"));
		// Nothing is saved after a failed expansion.
		assertFalse(app.getFileStreamPath(FILE).exists());
		// The screen hides its progress on the error broadcast as well.
		assertNull(refreshItem(activity).getActionView());
	}

	@Test
	public void cancelDuringALoadGivesCancelledLoading() throws Exception {
		Audio32186_PlaylistManager manager = manager(null);
		manager.onHandleIntent(new Intent(M + "action.SAVE").putExtra(X + "PLAYLIST", new PlaylistBuilder(app).setId("p").build())
				.putExtra(X + "FILENAME", FILE));
		// The hook runs on the file's read(byte[]), so CANCEL arrives through onStartCommand while
		// the LOAD is in the middle of reading.
		context(manager).onRead = () -> manager.onStartCommand(new Intent(M + "action.CANCEL"), 0, 2);
		manager.onHandleIntent(load(FILE, DAY));
		// The interrupted load reports CANCELLED_LOADING both as the broadcast's STATUS and as the
		// stored status.
		assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(X + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio32186_PlaylistManager.loadStatus(app));
	}

	@Test
	public void cancelDuringAnM3uFetchGivesCancelledExpanding() throws Exception {
		// The file row is a placeholder; the real URL needs the server's port, and the server's
		// handler needs this manager, so the manager comes first.
		Audio32186_PlaylistManager manager = manager(new String[][] {{""}, {"List"}, {"Radio"}, {"m3u"}});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {	// the user cancels while the list is fetched
			// The handler runs on the server's thread while onHandleIntent waits for the response,
			// so the cancel lands mid-fetch.
			manager.onStartCommand(new Intent(M + "action.CANCEL"), 0, 2);
			respond(exchange, 200, "a.mp3\nb.mp3\n");
		});
		server.start();
		// Replaces the placeholder with the list URL now that the port is known.
		context(manager).arrays.put(R.array.Audio32186_track_files, new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/l.m3u"});
		manager.onHandleIntent(expandIntent());
		// A fetch cancelled this way ends as CANCELLED_EXPANDING even though the server answered
		// 200.
		assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(X + "STATUS"));
	}

	/** Family 88's receiver differs: it expands on PLAYLIST_NOT_LOADED and refreshes its views on PLAYLIST_LOADED. */
	@Test
	public void screen88ExpandsWhenNothingLoadsAndShowsALoadedPlaylist() {
		new Services();
		String m = "xq55.brisanix.Audio32188.PlaylistManager.action.";
		// The screen is set up first so its receiver is registered before the manager broadcasts.
		Audio32188 activity = Robolectric.buildActivity(Audio32188.class).setup().get();
		Audio32188_PlaylistManager manager = Robolectric.buildService(Audio32188_PlaylistManager.class).create().get();
		// Nothing was saved under this name, so LOAD ends in PLAYLIST_NOT_LOADED and the screen
		// answers by starting EXPAND, identified here by its track types id.
		manager.onHandleIntent(new Intent(m + "LOAD").putExtra(X + "FILENAME", "Audio32188_playlist.json"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.array.Audio32188_track_types, started(m + "EXPAND").getIntExtra(X + "TRACK_TYPES_RES_ID", 0));
		Playlist one = new PlaylistBuilder(app).setId("p").setTracks(new String[] {"x.wav"}, new String[] {"Only"},
				new String[] {"d"}, new String[] {"asset"}).build();
		// Saving then loading a one-track playlist gives PLAYLIST_LOADED, which the screen shows
		// as a single row.
		manager.onHandleIntent(new Intent(m + "SAVE").putExtra(X + "PLAYLIST", one).putExtra(X + "FILENAME", "Audio32188_playlist.json"));
		manager.onHandleIntent(new Intent(m + "LOAD").putExtra(X + "FILENAME", "Audio32188_playlist.json"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.getListView().getAdapter().getCount());
		assertEquals("Only", ((AudioItem) activity.getListView().getAdapter().getItem(0)).getTitle());
		// The screen then starts a SAVE whose PLAYLIST extra is the very object it now holds.
		assertSame(activity.playlist, started(m + "SAVE").getParcelableExtra(X + "PLAYLIST"));
	}

	/** Family 86's manager on a base context that may swap the screen's four track arrays for the given ones. */
	private Audio32186_PlaylistManager manager(String[][] arrays) {
		// create() runs onCreate on the real base context before the swap.
		Audio32186_PlaylistManager manager = Robolectric.buildService(Audio32186_PlaylistManager.class).create().get();
		// Wraps the manager's current base context, so everything TestContext doesn't override
		// goes through unchanged.
		TestContext context = new TestContext(manager.getBaseContext());
		int[] ids = {R.array.Audio32186_track_files, R.array.Audio32186_track_titles,
				R.array.Audio32186_track_descriptions, R.array.Audio32186_track_types};
		// Row i goes to ids[i], in the order files, titles, descriptions, types; this only happens
		// when arrays is given.
		for (int i = 0; arrays != null && i < 4; i++) context.arrays.put(ids[i], arrays[i]);
		// ContextWrapper keeps its base in mBase, so setting it routes the service's getResources
		// and openFileInput through TestContext.
		ReflectionHelpers.setField(ContextWrapper.class, manager, "mBase", context);
		return manager;
	}

	private static TestContext context(Audio32186_PlaylistManager manager) {
		// The cast holds only for managers built by manager().
		return (TestContext) manager.getBaseContext();
	}

	/** The screen opened with a saved state that asks for the refresh action, after the user taps refresh. */
	private Audio32186 refreshedScreen() {
		Bundle state = new Bundle();
		// The screen reads this saved-state key when it is restored.
		state.putBoolean("NeedRefreshAction", true);
		Audio32186 activity = Robolectric.buildActivity(Audio32186.class).setup(state).get();
		// Taps the refresh menu item through the shadow, which makes the screen start EXPAND.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		return activity;
	}

	private static com.actionbarsherlock.view.MenuItem refreshItem(Audio32186 activity) {
		// Read by reflection from the screen's refreshItem field, an ActionBarSherlock MenuItem.
		return ReflectionHelpers.getField(activity, "refreshItem");
	}

	private Intent expandIntent() {
		// An empty playlist with id "p" plus the four array ids, so the tracks come from
		// TestContext's overrides.
		return new Intent(M + "action.EXPAND").putExtra(X + "PLAYLIST", new PlaylistBuilder(app).setId("p").build())
				.putExtra(X + "FILES_RES_ID", R.array.Audio32186_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio32186_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio32186_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio32186_track_types);
	}

	private static Intent load(String file, long maxAge) {
		// The age limit goes in as a long extra; 0 means no limit.
		return new Intent(M + "action.LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	private String notLoaded(Audio32186_PlaylistManager manager, String file, long maxAge) {
		return status(manager, file, maxAge, "PLAYLIST_NOT_LOADED");
	}

	/** Runs a LOAD, checks it ended in the given broadcast and returns the stored status. */
	private String status(Audio32186_PlaylistManager manager, String file, long maxAge, String broadcast) {
		// Counts broadcasts before the LOAD, so the check below sees exactly the one this LOAD
		// sent.
		int count = shadowOf(app).getBroadcastIntents().size();
		manager.onHandleIntent(load(file, maxAge));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(count + 1, sent.size());
		assertEquals(M + "broadcast." + broadcast, sent.get(count).getAction());
		// Returns the stored status as its enum name, for example "STALE".
		return Audio32186_PlaylistManager.loadStatus(app).name();
	}

	private Intent last(String broadcast) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searches newest first, so a broadcast sent more than once in a test matches its latest
		// copy.
		for (int i = sent.size() - 1; i >= 0; i--)
			if ((M + "broadcast." + broadcast).equals(sent.get(i).getAction())) return sent.get(i);
		throw new AssertionError("no broadcast " + broadcast);
	}

	private Intent started(String action) {
		// Each call drains the queue of started services up to the match and drops the others, so
		// a second call sees only later starts.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (action.equals(intent.getAction())) return intent;
		throw new AssertionError("not started: " + action);
	}

	private static String line(AudioItem item) {
		// Uri, title and type joined by single spaces, for example "low.wav Low asset".
		return item.getUri() + " " + item.getTitle() + " " + item.getType();
	}

	/** Serves body with the given code at /list.m3u on 127.0.0.1 and returns its URL. */
	private String serve(int code, String body) throws IOException {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same reply, so the list name in the URL is only used by tests that
		// replace it in expected uris.
		server.createContext("/", exchange -> respond(exchange, code, body));
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
	}

	private static void respond(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The length is the exact UTF-8 byte count of the body.
		exchange.sendResponseHeaders(code, bytes.length);
		// Closing the body stream ends the exchange.
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The manager's base context: string arrays by id in place of the resources', and a hook on reading a file. */
	private static final class TestContext extends ContextWrapper {
		/**
		 * Arrays by resource id; an id with no entry falls through to the real resources.
		 */
		final SparseArray<String[]> arrays = new SparseArray<>();
		/**
		 * While null, file reads behave normally.
		 */
		Runnable onRead;

		TestContext(Context base) {
			super(base);
		}

		@Override
		public Resources getResources() {
			Resources base = super.getResources();
			// A new Resources on the base's assets, display metrics and configuration, differing
			// only in getStringArray.
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					return arrays.get(id) != null ? arrays.get(id) : super.getStringArray(id);
				}
			};
		}

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			// Only the read(byte[]) overload is wrapped; other read methods of the stream do not
			// run the hook.
			return onRead == null ? super.openFileInput(name) : new FileInputStream(getFileStreamPath(name)) {
				@Override
				public int read(byte[] buffer) throws IOException {
					onRead.run();
					return super.read(buffer);
				}
			};
		}
	}
}
