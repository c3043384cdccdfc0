/*
 * Opens each of the four screens, picks a row's context-menu item through choose(), and runs the
 * SetRingtoneService intent that was started by hand. Each check then looks at the copied file,
 * the values MediaProvider received, RingtoneManager's default uri and the last broadcast.
 * MediaProvider is registered under MediaStore.AUTHORITY, so both the service's insert and
 * RingtoneManager's type lookup reach it. The share tests read the ACTION_SEND intent the screen
 * starts, and by reflection the intent held by ActionBarSherlock's ActivityChooserModel. setUp
 * clears that model's static registry so no model from an earlier test is reused.
 */
package app.brisanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
	/**
	 * Same order as FIRST and TITLE, which are indexed alongside it.
	 */
	private static final List<Class<? extends Activity>> SCREENS =
			List.of(Audio32186.class, Audio32187.class, Audio32188.class, Audio32189.class);
	/**
	 * The first row's title on each screen, which the share text names.
	 */
	private static final String[] FIRST = { "Low tone", "Hello", "White noise", "Rising sweep" };
	/**
	 * Each screen's title, which the share provider names before anything plays.
	 */
	private static final String[] TITLE = { "Tones", "Voices", "Noises", "Sweeps" };
	/**
	 * Indexed by group - 1: group 1 ringtones, 2 notifications, 3 alarms.
	 */
	private static final String[] DIRS = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
			Environment.DIRECTORY_ALARMS };

	/** MediaStore stand-in: RingtoneManager sets a default only for a uri whose type is audio. */
	public static final class MediaProvider extends ContentProvider {
		/**
		 * The values of the last insert; it stays null until an insert arrives.
		 */
		ContentValues inserted;
		/**
		 * The uri the last insert returned, or null when it was refused.
		 */
		Uri given;
		boolean refuse;
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "audio/x-wav"; }
		/**
		 * Appends id 7 to the given uri unless refuse is set, then it returns null.
		 */
		public Uri insert(Uri uri, ContentValues values) { inserted = values; return given = refuse ? null : ContentUris.withAppendedId(uri, 7); }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private MediaProvider media;

	@Before
	public void setUp() throws Exception {
		// Storage starts mounted; the refusal test unmounts and remounts it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// The registry is static and keyed by history file name, so without clearing it, a model
		// from a previous test would keep its intent.
		Field registry = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
				.getDeclaredField("sDataModelRegistry");
		registry.setAccessible(true);
		((Map<?, ?>) registry.get(null)).clear();
	}

	/** Ringtone, notification and alarm on the first row of each screen. */
	@Test
	public void contextMenuSetsTheSoundAsDefaultRingtoneNotificationAndAlarm() throws Exception {
		for (Class<? extends Activity> screen : SCREENS) {
			Activity activity = open(screen, new Services());
			// Groups 1, 2 and 3 of the context menu map to ringtone, notification and alarm.
			for (int group = 1; group <= 3; group++) {
				int type = group == 1 ? RingtoneManager.TYPE_RINGTONE
						: group == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
				choose(activity, group, 0);
				// Choosing the item only starts the service; the test builds it and calls
				// onHandleIntent synchronously.
				Intent started = shadowOf(app).getNextStartedService();
				assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
				Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);

				AudioItem item = started.getParcelableExtra("xq55.brisanix.SetRingtoneService.AUDIO_ITEM");
				// The asset path is the intent's folder extra plus "/" plus the item's uri.
				String asset = started.getStringExtra("xq55.brisanix.SetRingtoneService.AUDIO_FOLDER") + "/" + item.getUri();
				File copy = new File(Environment.getExternalStoragePublicDirectory(DIRS[group - 1]), item.getUri());
				// The copy's length must equal the asset's byte count; the asset path is the
				// failure message.
				assertEquals(asset, app.getAssets().open(asset).available(), copy.length());
				assertEquals(copy.getAbsolutePath(), media.inserted.getAsString(MediaStore.MediaColumns.DATA));
				// Exactly one of the three flags is true, the one that matches the group.
				assertEquals(group == 1, media.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
				assertEquals(group == 2, media.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
				assertEquals(group == 3, media.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
				// The new default is the uri the insert returned.
				assertEquals(media.given, RingtoneManager.getActualDefaultRingtoneUri(app, type));
				List<Intent> sent = shadowOf(app).getBroadcastIntents();
				assertEquals("xq55.brisanix.SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
			}
		}
	}

	/** A missing asset, then a refused MediaStore insert: ERROR with a message, the default kept. */
	@Test
	public void missingAssetBroadcastsErrorAndKeepsTheDefault() throws Exception {
		Activity activity = open(Audio32186.class, new Services());
		Playlist shipped = (Playlist) playlist(activity).get(activity);
		// Keeps the shipped playlist's id but swaps in one asset track whose file is not in the
		// assets.
		playlist(activity).set(activity, new PlaylistBuilder(activity).setId(shipped.getId()).setTracks(
				new String[] { "missing.wav" }, new String[] { "Gone" }, new String[] { "" }, new String[] { "asset" })
				.build());
		choose(activity, 1, 0);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent error = sent.get(sent.size() - 1);
		assertEquals("xq55.brisanix.SetRingtoneService.ERROR", error.getAction());
		assertTrue(error.getStringExtra("xq55.brisanix.extra.ERROR_MESSAGE").contains("missing.wav"));
		// The copy fails before anything is inserted.
		assertNull(media.inserted);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		// Sets a known default first, so the refused insert below can be seen not to touch it.
		Uri kept = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 3);
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, kept);
		// The shipped playlist is restored so the copy succeeds and only the insert fails.
		playlist(activity).set(activity, shipped);
		media.refuse = true;
		choose(activity, 1, 0);
		started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
		error = sent.get(sent.size() - 1);
		assertEquals("xq55.brisanix.SetRingtoneService.ERROR", error.getAction());
		assertNotNull(error.getStringExtra("xq55.brisanix.extra.ERROR_MESSAGE"));
		// The default set above is still in place after the failed insert.
		assertEquals(kept, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	/** A live stream, unmounted storage and a ringtone without a phone each toast and start nothing. */
	@Test
	public void refusalsToastAndStartNothing() throws Exception {
		for (Class<? extends Activity> screen : SCREENS) {
			Activity activity = open(screen, new Services());
			Playlist shipped = (Playlist) playlist(activity).get(activity);
			// Port 1 on the loopback is never contacted; only the track's "stream" type matters.
			Playlist live = new PlaylistBuilder(activity).setId(shipped.getId())
					.setActivityClassName(screen.getName()).setTracks(new String[] { "http://127.0.0.1:1/live" },
							new String[] { "Live" }, new String[] { "A stream" }, new String[] { "stream" })
					.build();
			playlist(activity).set(activity, live);
			// Group 3, alarm, is refused for a stream with a toast.
			refused(activity, 3, "A live stream cannot be set as alarm sound.");
			playlist(activity).set(activity, shipped);

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			// Group 2, notification, is refused while storage is unmounted.
			refused(activity, 2, "Unable to set the notification sound: no external storage available.");
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

			// Phone type NONE makes group 1, ringtone, refuse.
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
					.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			refused(activity, 1, "Unable to set a ringtone on a device without a phone.");
			choose(activity, 2, 0);
			// With no phone, a notification sound still starts the service.
			assertNotNull("a notification sound needs no phone", shadowOf(app).getNextStartedService());
		}
	}

	/** Share on a row sends that sound's text; on a row the list no longer has, it toasts. */
	@Test
	public void shareOnARowSendsThatSound() {
		for (int i = 0; i < SCREENS.size(); i++) {
			Activity activity = open(SCREENS.get(i), new Services());
			// Group 4 is Share on row 0.
			choose(activity, 4, 0);
			Intent send = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("Listening to " + FIRST[i], send.getStringExtra(Intent.EXTRA_TEXT));
			// An item added without setCurrentMenuInfo carries no row, so the screen toasts
			// instead of sending.
			activity.onContextItemSelected(new ContextMenuBuilder(activity).add(4, 9, 0, "Share"));
			assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
		}
	}

	/** The share provider and the share item carry the screen's title, then the playing sound. */
	@Test
	public void shareProviderNamesTheScreenThenThePlayingSound() throws Exception {
		// Every data source reports a 1000 ms duration, so the player can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		for (int i = 0; i < SCREENS.size(); i++) {
			Services services = new Services();
			Activity activity = open(SCREENS.get(i), services);
			// Before anything plays, the share text names the screen's title.
			assertEquals("Listening to " + TITLE[i], providerIntent(activity).getStringExtra(Intent.EXTRA_TEXT));

			ListView list = activity.findViewById(android.R.id.list);
			// Clicking row 1 starts the player service, whose command the test delivers by hand
			// with start id 1.
			list.performItemClick(list.getChildAt(1), 1, 1);
			services.player.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
			// Idling lets the screen receive the player's state on the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(services.player.isPlaying());
			String playing = "Listening to " + ((AudioItem) list.getAdapter().getItem(1)).getTitle();
			// Rebuilding the menu makes the screen set a new intent on its share provider.
			activity.invalidateOptionsMenu();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(playing, providerIntent(activity).getStringExtra(Intent.EXTRA_TEXT));
			shadowOf(activity).clickMenuItem(R.id.share);
			assertEquals(playing, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	/** Opens the screen with the services running; forgets the services its start started. */
	private Activity open(Class<? extends Activity> screen, Services services) {
		// The caller's Services argument is built before this call, so its binders are registered
		// when setup binds. Clearing the started services leaves only what the test itself
		// triggers.
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		shadowOf(app).clearStartedServices();
		return activity;
	}

	/** Builds the row's real context menu and selects its item of that group. */
	static void choose(Activity activity, int group, int position) {
		ListView list = activity.findViewById(android.R.id.list);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The row's position serves as both position and id.
		AdapterView.AdapterContextMenuInfo info =
				new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
		// Set before onCreateContextMenu so every added item carries this row's info.
		menu.setCurrentMenuInfo(info);
		activity.onCreateContextMenu(menu, list, info);
		// Selects the first item of the group; fail() is reached only if the menu has none.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no context item of group " + group);
	}

	private void refused(Activity activity, int group, String toast) {
		choose(activity, group, 0);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// A refusal must toast without starting any service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** The activity's package-private playlist field. */
	private static Field playlist(Activity activity) throws Exception {
		// No setAccessible call; the field is read from this same package.
		return activity.getClass().getDeclaredField("playlist");
	}

	/** The intent ABS's ShareActionProvider holds: its chooser model for the history file. */
	private static Intent providerIntent(Activity activity) throws Exception {
		Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
				.getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		// The static get returns the model for the named history file, created if absent.
		Object model = get.invoke(null, activity, "share_history.xml");
		Method intent = model.getClass().getMethod("getIntent");
		intent.setAccessible(true);
		return (Intent) intent.invoke(model);
	}
}
