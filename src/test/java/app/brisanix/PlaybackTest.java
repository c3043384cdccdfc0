/*
 * Plays the packaged sounds through SoundboardService on each of the four screens, with
 * Robolectric's ShadowMediaPlayer in place of real audio. setUp makes every sound one second long
 * and records the shadow of each new MediaPlayer in player, so tests can check the latest one.
 * Robolectric does not run started services, so deliver hands the intents addressed to
 * SoundboardService to services.player and then idles the main looper; tap and click call it after
 * each action. end moves the looper clock one second so the current sound finishes.
 */
package app.brisanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	static final List<Class<? extends ListActivity>> SCREENS =
			Arrays.asList(Audio32186.class, Audio32187.class, Audio32188.class, Audio32189.class);

	final Application app = RuntimeEnvironment.getApplication();
	Services services;
	ShadowMediaPlayer player; // the last MediaPlayer created

	@Before
	public void setUp() {
		// MediaInfo(1000, 0): every source lasts 1000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Each new MediaPlayer replaces player, so a new instance shows up as a changed reference.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
		// A file descriptor's data source names its offset, so each asset of the apk has its own.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		services = new Services();
	}

	@Test
	public void tappingTheSecondSoundPlaysItOnEachScreen() throws Exception {
		// All four screens share one Services instance here.
		for (Class<? extends ListActivity> screen : SCREENS) {
			ListActivity activity = Robolectric.buildActivity(screen).setup().get();
			tap(activity, 1);
			AudioItem item = (AudioItem) activity.getListAdapter().getItem(1);
			assertSame(screen.getName(), item, services.player.getCurrentItem());
			// Opens the asset the item names, under the playlist's folder, to build the data
			// source the player should have been given.
			try (AssetFileDescriptor asset = app.getAssets().openFd(
					services.player.getPlaylist().getFolder() + "/" + item.getUri())) {
				assertEquals(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
						asset.getLength()), player.getDataSource());
			}
			assertEquals(State.STARTED, player.getState());
			assertEquals(item.getTitle(), services.player.getNowPlayingText());
			assertPlayingRow(activity, 1);
			// A play of an index that the list does not have leaves the sound playing.
			services.player.onStartCommand(new Intent(services.player.getPlayAction())
					.putExtra("xq55.brisanix.extra.TRACK_INDEX", 9), 0, 1);
			assertEquals(State.STARTED, player.getState());
		}
	}

	@Test
	public void aNewScreenOfThePlayingListAdoptsTheServicePlaylist() {
		for (Class<? extends ListActivity> screen : SCREENS) {
			tap(Robolectric.buildActivity(screen).setup().get(), 1);
			// A second screen built while the first screen's sound is playing.
			ListActivity second = Robolectric.buildActivity(screen).setup().get();
			assertPlaying(1);
			assertPlayingRow(second, 1);
			// Stops playback so the next screen in the loop starts from silence.
			click(second, R.id.stop);
		}
	}

	@Test
	public void controlsActOnTheServiceOnEachScreen() {
		for (Class<? extends ListActivity> screen : SCREENS) {
			ListActivity activity = Robolectric.buildActivity(screen).setup().get();
			tap(activity, 1);
			// Kept so the test can tell whether resuming reuses this MediaPlayer.
			ShadowMediaPlayer first = player;
			click(activity, R.id.pause);
			assertEquals(State.PAUSED, first.getState());
			click(activity, R.id.play);
			// Play after pause resumes the same MediaPlayer rather than creating another.
			assertSame(first, player);
			assertEquals(State.STARTED, player.getState());
			click(activity, R.id.next);
			assertPlaying(2);
			click(activity, R.id.prev);
			assertPlaying(1);
			assertPlayingRow(activity, 1);
			click(activity, R.id.stop);
			// Stop releases the player, which leaves it in END.
			assertEquals(State.END, player.getState());
			assertFalse(services.player.isPlaying());
			assertEquals(app.getString(R.string.no_track), services.player.getNowPlayingText());
			tap(activity, 0);
			// The options-menu stop takes the same path as the stop button.
			shadowOf(activity).clickMenuItem(R.id.stop);
			deliver();
			assertFalse(services.player.isPlaying());
			shadowOf(activity).clickMenuItem(R.id.goto_current_track);
			// With nothing playing, going to the current track only shows a toast.
			assertEquals(app.getString(R.string.no_current_track_available), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void whenASoundEndsRepeatOrAutoAdvanceDecidesWhatFollows() {
		ListActivity activity = Robolectric.buildActivity(Audio32186.class).setup().get();
		// The repeat box cycles from off to one track, to all tracks, and back to off.
		click(activity, R.id.indicator_repeat_box); // one track
		tap(activity, 1);
		ShadowMediaPlayer first = player;
		end();
		// Repeating one track replays it on a new MediaPlayer.
		assertNotSame(first, player);
		assertPlaying(1);
		click(activity, R.id.indicator_repeat_box); // all tracks
		end();
		assertPlaying(2);
		end();
		// From the last row, index 2, repeat-all wraps to 0, so the list has three rows.
		assertPlaying(0);
		click(activity, R.id.indicator_repeat_box); // off
		end();
		assertFalse(services.player.isPlaying());
		// With repeat off, autoplay alone makes the end of a sound advance to the next row.
		services.player.setAutoPlay(true);
		click(activity, R.id.play);
		assertPlaying(0);
		end();
		assertPlaying(1);
	}

	@Test
	public void repeatControlCyclesWithToastsAndTheSubmenuKeepsTheChoiceOnEachScreen() {
		for (Class<? extends ListActivity> screen : SCREENS) {
			ActivityController<? extends ListActivity> controller = Robolectric.buildActivity(screen).setup();
			// The fourth toast repeats the first, showing a cycle of three modes.
			for (String toast : new String[] {"Repeating current song.", "Repeating all songs.", "Repeat is off.",
					"Repeating current song."}) {
				click(controller.get(), R.id.indicator_repeat_box);
				assertEquals(toast, ShadowToast.getTextOfLatestToast());
			}
			assertEquals(RepeatMode.ONE_TRACK, services.player.getRepeatMode());
			// The screen is destroyed but the mode lives in the shared service, so the restarted
			// screen's menu must reflect it.
			controller.pause().stop().destroy();
			ListActivity restarted = Robolectric.buildActivity(screen).setup().get();
			assertTrue(screen.getName(), optionsMenu(restarted).findItem(R.id.repeat_mode_single).isChecked());
			shadowOf(restarted).clickMenuItem(R.id.repeat_mode_all);
			assertEquals(RepeatMode.ALL_TRACKS, services.player.getRepeatMode());
			assertTrue(screen.getName(), optionsMenu(restarted).findItem(R.id.repeat_mode_all).isChecked());
			// Sets repeat back to off so the next screen in the loop starts its cycle from off, as
			// the expected toasts require.
			shadowOf(restarted).clickMenuItem(R.id.repeat_mode_off);
		}
	}

	@Test
	public void leavingOrClosingTheScreenStopsPlayback() {
		for (Class<? extends ListActivity> screen : SCREENS) {
			ActivityController<? extends ListActivity> controller = Robolectric.buildActivity(screen).setup();
			tap(controller.get(), 1);
			// userLeaving is the hook for the user leaving the screen, for example with Home.
			controller.userLeaving();
			deliver();
			assertFalse(screen.getName(), services.player.isPlaying());
			tap(controller.get(), 0);
			// Closing the screen stops playback as well.
			controller.pause().stop().destroy();
			deliver();
			assertFalse(screen.getName(), services.player.isPlaying());
		}
	}

	@Test
	public void withoutServicePrevAndNextMoveTheListAndWithoutPlaylistTheyToast() {
		// Binding to the service's action fails, so these screens run with no service.
		shadowOf(app).declareActionUnbindable("xq55.brisanix.soundboard.action.START");
		for (Class<? extends ListActivity> screen : SCREENS) {
			ListActivity activity = Robolectric.buildActivity(screen).setup().get();
			click(activity, R.id.next);
			// With no service, next only moves the list's playing row, starting at row 0.
			assertPlayingRow(activity, 0);
			click(activity, R.id.next);
			click(activity, R.id.prev);
			// Next and then prev lands back on row 0.
			assertPlayingRow(activity, 0);
			setPlaylist(activity, null);
			click(activity, R.id.prev);
			assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
			// Clears the toast so the second check can only pass if next raised its own toast.
			ShadowToast.reset();
			click(activity, R.id.next);
			assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void nextAndPreviousWrapOnlyWhenRepeatingAll() {
		ListActivity activity = Robolectric.buildActivity(Audio32186.class).setup().get();
		// Starts on the last row, index 2.
		tap(activity, 2);
		click(activity, R.id.next);
		// Without repeat-all, next at the end stays put.
		assertPlaying(2);
		tap(activity, 0);
		click(activity, R.id.prev);
		// Prev at the first row stays put too.
		assertPlaying(0);
		services.player.setRepeatMode(RepeatMode.ALL_TRACKS);
		click(activity, R.id.prev);
		// With repeat-all, prev wraps from 0 to 2, and next wraps from 2 to 0.
		assertPlaying(2);
		click(activity, R.id.next);
		assertPlaying(0);
	}

	@Test
	public void aTrackThatCannotOpenShowsTheErrorOnEachScreen() {
		for (Class<? extends ListActivity> screen : SCREENS) {
			// A fresh Services for each screen, so no state carries over between screens.
			services = new Services();
			ListActivity activity = Robolectric.buildActivity(screen).setup().get();
			// Replaces row 1 with an asset that does not exist, so opening it must fail.
			services.player.getPlaylist().items.set(1, new AudioItem("missing.ogg", "Missing", "", "asset"));
			tap(activity, 1);
			assertFalse(services.player.isPlaying());
			assertEquals(screen.getName(), "Unable to play Missing",
					((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		}
	}

	@Test
	public void aRemoteTrackStreamsItsUrlUnlessTheCacheHoldsACopy() throws Exception {
		ListActivity activity = Robolectric.buildActivity(Audio32186.class).setup().get();
		String url = "http://127.0.0.1/remote.mp3";
		// The type "file" makes this a remote item, played from its URL.
		services.player.getPlaylist().items.set(1, new AudioItem(url, "Remote", "", "file"));
		tap(activity, 1);
		// With no cached copy, the URL itself becomes the data source.
		assertEquals(DataSource.toDataSource(url), player.getDataSource());
		assertTrue(services.player.isStreaming());
		click(activity, R.id.stop);
		File copy = File.createTempFile("remote", ".mp3", app.getCacheDir());
		// Registers a local copy for the URL, so the next play uses that file and does not stream.
		services.cache.setItemPath(url, copy.getPath());
		tap(activity, 1);
		assertEquals(DataSource.toDataSource(copy.getPath()), player.getDataSource());
		assertFalse(services.player.isStreaming());
	}

	// Taps a row, hands the started intents to the service and lets the player prepare.
	void tap(ListActivity activity, int position) {
		ListView list = activity.getListView();
		// Passes the row's view, and the position again as the row id.
		list.performItemClick(list.getChildAt(position), position, position);
		deliver();
	}

	void click(ListActivity activity, int id) {
		activity.findViewById(id).performClick();
		deliver();
	}

	void deliver() {
		// Takes every started intent, but only those for SoundboardService are run; the others are
		// dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			if (intent.getComponent() != null
					&& SoundboardService.class.getName().equals(intent.getComponent().getClassName()))
				services.player.onStartCommand(intent, 0, 1);
		// Then runs the work posted to the main thread, such as preparing the player and redrawing
		// rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Lets the playing sound (1 s) run to its end.
	void end() {
		// Every source lasts 1000 ms, so idling for one second lets the playing sound complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	void assertPlaying(int index) {
		// The playlist's index, the service's current item and the last MediaPlayer's state must
		// all agree.
		assertEquals(index, services.player.getPlaylist().getCurrentIndex());
		assertSame(services.player.getPlaylist().getItem(index), services.player.getCurrentItem());
		assertEquals(State.STARTED, player.getState());
	}

	static void assertPlayingRow(ListActivity activity, int index) {
		// Idles first so a pending redraw of the rows lands before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		// Every row must be laid out as a child, so none escapes the check.
		assertEquals(list.getAdapter().getCount(), list.getChildCount());
		// Only the playing row shows its icon; all the others are GONE.
		for (int i = 0; i < list.getChildCount(); i++)
			assertEquals(activity.getClass().getName() + " row " + i, i == index ? View.VISIBLE : View.GONE,
					list.getChildAt(i).findViewById(android.R.id.icon).getVisibility());
	}

	// The options menu as the window builds and prepares it.
	static Menu optionsMenu(ListActivity activity) {
		// Builds the menu as the window would: it is created through onCreatePanelMenu, then
		// onPreparePanel sets the checked items.
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	static void setPlaylist(ListActivity activity, Playlist playlist) {
		// Each screen class has its own playlist field, so each type is cast separately; any other
		// screen is treated as Audio32189.
		if (activity instanceof Audio32186)
			((Audio32186) activity).playlist = playlist;
		else if (activity instanceof Audio32187)
			((Audio32187) activity).playlist = playlist;
		else if (activity instanceof Audio32188)
			((Audio32188) activity).playlist = playlist;
		else
			((Audio32189) activity).playlist = playlist;
	}
}
