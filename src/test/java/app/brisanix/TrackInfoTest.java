/*
 * Exercises track info through onContextItemSelected with group 6. A progress dialog with id 3
 * runs a task, and when it ends an info dialog with id 2 is shown. AsyncTasks are routed through
 * ShadowPausedAsyncTask to a cached pool; finishTasks shuts the pool down, waits for it, idles the
 * main looper and installs a new pool. A local HttpServer serves a four-byte file and a statistics
 * page whose reply waits on the answer latch, so a test can hold that reply until it has
 * cancelled. Tags come from ShadowMediaMetadataRetriever, keyed by URL or, for assets, by "asset@"
 * plus the descriptor's offset.
 */
package app.brisanix;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info (context group 6, dialogs 3 and 2) on the four screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * The dialog joins its title and statistics lines with the platform line separator.
	 */
	static final String NL = System.getProperty("line.separator");
	@SuppressWarnings("unchecked")
	static final Class<? extends Activity>[] SCREENS = new Class[] {Audio32186.class, Audio32187.class, Audio32188.class, Audio32189.class};

	HttpServer server;
	ExecutorService pool;
	/**
	 * A latch at zero makes the page answer at once; a test sets a fresh latch of 1 to hold it.
	 * The field is volatile because the server thread reads it.
	 */
	volatile CountDownLatch answer = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception {
		new Services();
		// An asset's descriptor is known to the metadata shadow by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with four zero bytes and a matching length.
		server.createContext("/song.mp3", x -> { x.sendResponseHeaders(200, 4); x.getResponseBody().write(new byte[4]); x.close(); });
		server.createContext("/7.html", x -> {
			// Waits at most 10 seconds, and an interruption just lets the page answer.
			try { answer.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			// The assertions show these comma fields as current 12, peak 20, max 50, unique 9,
			// bitrate 128 and the song title.
			byte[] page = "<html><body>12,1,20,50,9,128,Song title</body></html>".getBytes("UTF-8");
			x.sendResponseHeaders(200, page.length);
			x.getResponseBody().write(page);
			x.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Releases any handler still waiting on the latch before the server stops.
		answer.countDown();
		server.stop(0);
	}

	/** Track info on each screen's first sound shows its title, the tags' artist, album and year. */
	@Test
	public void assetSoundShowsItsTagsOnEachScreen() throws Exception {
		for (Class<? extends Activity> screen : SCREENS) {
			Activity activity = open(screen, null);
			Playlist playlist = playlist(activity);
			AudioItem item = playlist.getItem(0);
			String path = playlist.getFolder() + "/" + item.getUri();
			// The descriptor is opened only for its start offset, which builds the same key the
			// transform produces.
			AssetFileDescriptor afd = activity.getAssets().openFd(path);
			DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
			afd.close();
			ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist of " + item.getTitle());
			ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
			ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
			ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Genre");
			ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, "1000");

			Dialog info = choose(activity, 0);
			assertEquals(screen.getSimpleName(), item.getTitle(), shown(info, R.id.title_text));
			assertEquals("Artist of " + item.getTitle(), shown(info, R.id.artist_text));
			assertEquals("Album", shown(info, R.id.album_text));
			assertEquals("2024", shown(info, R.id.year_text));
			assertEquals(item.getDescription(), shown(info, R.id.description_text));
			// An asset has no statistics: the row and its heading stay hidden.
			assertNull(shown(info, R.id.shoutcast_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

			TrackMetadata[] read = new TrackMetadata[1];
			// Genre is not a dialog row, so it is checked by running MetadataTask itself on a
			// fresh descriptor and taking its result.
			new MetadataTask(result -> read[0] = result).execute(activity.getAssets().openFd(path));
			finishTasks();
			assertEquals("Genre", read[0].genre);
		}
	}

	/** A remote file's tags are read from its URL; rows of missing tags are hidden. */
	@Test
	public void remoteFileShowsItsTags() throws Exception {
		String url = base() + "/song.mp3";
		// A remote file's tags are keyed by its URL string.
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Remote artist");
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "1999");
		Activity activity = open(Audio32187.class, tracks(url, "file"));

		Dialog info = choose(activity, 0);
		assertEquals("Track", shown(info, R.id.title_text));
		assertEquals("Remote artist", shown(info, R.id.artist_text));
		assertEquals("1999", shown(info, R.id.year_text));
		// The album tag is absent, so both its row and its heading are hidden.
		assertNull(shown(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
	}

	/** A live stream shows its server's statistics; a server that does not answer gives the title alone. */
	@Test
	public void liveStreamShowsListenerStatisticsOnEachScreen() throws Exception {
		// A port is bound and then closed, so nothing listens on the dead URL.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String dead = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
		closed.close();
		for (Class<? extends Activity> screen : SCREENS) {
			// Row 0 is a live stream on the local server; row 1 is the dead stream.
			Activity activity = open(screen, tracks(base() + "/stream", "stream", dead, "stream"));

			Dialog info = choose(activity, 0);
			// The song title from the statistics follows the track's title after two line
			// separators.
			assertEquals(screen.getSimpleName(), "Track" + NL + NL + "Song title", shown(info, R.id.title_text));
			String stats = shown(info, R.id.shoutcast_text);
			assertTrue(stats, stats.startsWith("Status: online" + NL + "Current Listeners: 12 (9 unique)" + NL
					+ "Peak Listeners: 20" + NL + "Max Listeners: 50" + NL));
			assertTrue(stats, stats.endsWith("Bitrate: 128"));
			assertNull(shown(info, R.id.artist_text));

			// The dead server gives no statistics, so the dialog shows the title alone.
			info = choose(activity, 1);
			assertEquals("Track 2", shown(info, R.id.title_text));
			assertNull(shown(info, R.id.shoutcast_text));
		}
	}

	/** Cancelling "getting track info" stops the task: no dialog follows when the server answers. */
	@Test
	public void cancellingTheProgressDialogLeavesNoDialogOnEachScreen() throws Exception {
		for (Class<? extends Activity> screen : SCREENS) {
			// A fresh latch per screen holds the page until the progress dialog has been
			// cancelled.
			answer = new CountDownLatch(1);
			Activity activity = open(screen, tracks(base() + "/stream", "stream"));
			// Selected directly rather than through choose(), which would wait for the task to
			// finish.
			activity.onContextItemSelected(new RoboMenu(activity).add(6, 0, 0, "Track info"));
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress.isShowing());
			progress.cancel();
			idle();
			// The page now answers, after the cancel.
			answer.countDown();
			// Running the remaining work must not show any dialog.
			finishTasks();
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				assertFalse(screen.getSimpleName(), dialog.isShowing());
		}
	}

	/** An asset that can't be opened gives title and description alone; no item gives a toast. */
	@Test
	public void fallbacksOnEachScreen() throws Exception {
		for (Class<? extends Activity> screen : SCREENS) {
			// The asset cannot be opened, so only the title and description are shown.
			Activity activity = open(screen, tracks("missing.wav", "asset"));
			Dialog info = choose(activity, 0);
			assertEquals(screen.getSimpleName(), "Track", shown(info, R.id.title_text));
			assertEquals("Description", shown(info, R.id.description_text));
			assertNull(shown(info, R.id.artist_text));
			info.dismiss();

			// Dialog 3 shown with no item selected toasts and keeps no dialog.
			activity.showDialog(3);
			finishTasks();
			assertEquals("Unable to get track info for that item.", ShadowToast.getTextOfLatestToast());
			assertNull(screen.getSimpleName(), shadowOf(activity).getDialogById(3));
			// Resets the toast so the next screen's check cannot see this one.
			ShadowToast.reset();
		}
	}

	/** The shown dialog's fields survive a configuration change (shown again as the platform restores it). */
	@Test
	public void trackInfoSurvivesRecreateOnEachScreen() throws Exception {
		for (Class<? extends Activity> screen : SCREENS) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			// Later task work goes to a pool that finishTasks can wait for.
			newPool();
			setPlaylist(controller.get(), tracks(base() + "/stream", "stream"));
			choose(controller.get(), 0);
			// recreate() saves state and builds a new activity; showDialog(2) then brings the
			// dialog back as the platform would.
			Activity recreated = controller.recreate().get();
			recreated.showDialog(2);
			Dialog info = shadowOf(recreated).getDialogById(2);
			assertEquals(screen.getSimpleName(), "Track" + NL + NL + "Song title", shown(info, R.id.title_text));
			assertTrue(shown(info, R.id.shoutcast_text).startsWith("Status: online"));
			assertEquals("Description", shown(info, R.id.description_text));
		}
	}

	/** Getting track info of an asset goes on after a recreate while the screen's saved playlist still loads. */
	@Test
	public void gettingAssetInfoSurvivesRecreateWhileThePlaylistLoadsOnEachScreen() throws Exception {
		for (Class<? extends Activity> screen : SCREENS) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			String title = playlist(controller.get()).getItem(0).getTitle();
			// An executor that drops tasks, so the info task never runs before the recreate.
			ShadowPausedAsyncTask.overrideExecutor(task -> { });
			controller.get().onContextItemSelected(new RoboMenu(controller.get()).add(6, 0, 0, "Track info"));
			// Marks the screen's PlaylistManager preferences as LOADING, so the recreated screen
			// finds a load in progress.
			controller.get().getSharedPreferences("xq55.brisanix." + screen.getSimpleName() + ".PlaylistManager", 0)
					.edit().putString("STATUS", "LOADING").commit();
			// A real pool again, so work started after the recreate does run.
			newPool();
			Activity recreated = controller.recreate().get();
			recreated.showDialog(3); // as the platform restores it
			finishTasks();
			// The recreated screen shows the first sound's title from before the recreate.
			assertEquals(screen.getSimpleName(), title, shown(shadowOf(recreated).getDialogById(2), R.id.title_text));
		}
	}

	/** Opens the screen; tracks, when given, become its playlist. Tasks run on a pool the test waits for. */
	Activity open(Class<? extends Activity> screen, Playlist tracks) throws Exception {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		// A fresh pool per opened screen, so finishTasks waits only for work started from here on.
		newPool();
		if (tracks != null)
			setPlaylist(activity, tracks);
		return activity;
	}

	/** Chooses Track info on the item at index, lets its task finish, returns the dialog shown last. */
	Dialog choose(Activity activity, int index) throws Exception {
		// The item id is the row index within group 6.
		activity.onContextItemSelected(new RoboMenu(activity).add(6, index, 0, "Track info"));
		finishTasks();
		// Robolectric's removeDialog forgets a dialog without dismissing it.
		assertNull(shadowOf(activity).getDialogById(3));
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	void finishTasks() throws Exception {
		// shutdown lets queued tasks finish but accepts no new ones; awaitTermination allows them
		// 15 seconds.
		pool.shutdown();
		assertTrue(pool.awaitTermination(15, TimeUnit.SECONDS));
		// Idling then delivers task results to the main thread, before a new pool takes later
		// tasks.
		idle();
		newPool();
	}

	void newPool() {
		pool = Executors.newCachedThreadPool();
		ShadowPausedAsyncTask.overrideExecutor(pool);
	}

	String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** One or two items (uri, type, ...), titled "Track", "Track 2", built as the app builds a playlist. */
	static Playlist tracks(String... uriAndType) {
		// Pairs of uri and type; for example ("a", "stream", "b", "stream") gives n = 2, titled
		// "Track" and "Track 2", and a trailing odd element is ignored.
		int n = uriAndType.length / 2;
		String[] uris = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			uris[i] = uriAndType[2 * i];
			types[i] = uriAndType[2 * i + 1];
			titles[i] = i == 0 ? "Track" : "Track " + (i + 1);
			descriptions[i] = "Description";
		}
		// Every item gets the description "Description", which the tests check in the dialog.
		return new PlaylistBuilder("test", "Audio32186").setTracks(uris, titles, descriptions, types).build();
	}

	static Playlist playlist(Activity activity) throws Exception {
		// The screens' playlist field, read by reflection from this same package.
		return (Playlist) activity.getClass().getDeclaredField("playlist").get(activity);
	}

	static void setPlaylist(Activity activity, Playlist playlist) throws Exception {
		activity.getClass().getDeclaredField("playlist").set(activity, playlist);
	}

	/** The text of a row of the track info dialog, or null when the row is hidden. */
	static String shown(Dialog dialog, int id) {
		TextView text = dialog.findViewById(id);
		// Any visibility other than VISIBLE, INVISIBLE as well as GONE, reads as null.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	static void idle() {
		// Runs everything posted to the main looper, such as task results and dialog changes.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
