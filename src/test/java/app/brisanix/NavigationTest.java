/*
 * Drives the action-bar navigation list, the home button and the About menu of the four screens
 * under Robolectric. Each test first builds Services, then sets up a screen. The list is found by
 * walking the window's view tree, and the screens a test opens are read back from the shadow
 * activity.
 */
package app.brisanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/** Choosing another entry in the action bar's list opens that screen; back here, the list shows this one again. */
	@Test
	public void choosingAnotherEntryOpensThatScreen() {
		new Services();
		ActivityController<Audio32186> controller = Robolectric.buildActivity(Audio32186.class).setup();
		Audio32186 activity = controller.get();
		Spinner spinner = findSpinner(activity.getWindow().getDecorView());
		// The two-argument form: Robolectric's one-argument shadow also calls the listener at once
		spinner.setSelection(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the started intent after idling the main looper, because the selection listener
		// runs from a posted message.
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Position 2 of the navigation list opens Audio32188.
		assertEquals(Audio32188.class.getName(), next.getComponent().getClassName());

		// A full trip through pause, stop, restart, start and resume, as when coming back to this
		// screen.
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Coming back resets the list to this screen's own entry, position 0.
		assertEquals(0, spinner.getSelectedItemPosition());
		// That reset must not fire navigation a second time.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** A screen's list shows its own entry; that selection opens nothing. */
	@Test
	public void openingAScreenSelectsItsOwnEntryAndOpensNothing() {
		new Services();
		Audio32188 activity = Robolectric.buildActivity(Audio32188.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Spinner spinner = findSpinner(activity.getWindow().getDecorView());
		// Audio32188 selects its own entry, "Noises", at position 2.
		assertEquals(2, spinner.getSelectedItemPosition());
		assertEquals("Noises", spinner.getSelectedItem().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Home on another screen returns to the launcher screen; on the launcher it opens nothing. */
	@Test
	public void homeReturnsToTheLauncherScreen() {
		new Services();
		Audio32189 activity = Robolectric.buildActivity(Audio32189.class).setup().get();
		// android.R.id.home is the action-bar home item.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Audio32186.class.getName(), next.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP brings the existing launcher to the front instead of stacking a
		// new one on top.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		Audio32186 launcher = Robolectric.buildActivity(Audio32186.class).setup().get();
		shadowOf(launcher).clickMenuItem(android.R.id.home);
		// Home on the launcher itself starts no activity.
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	/** About shows the About dialog with the app's version. */
	@Test
	public void aboutShowsTheVersion() {
		new Services();
		Audio32187 activity = Robolectric.buildActivity(Audio32187.class).setup().get();
		// R.id.about is the menu item that opens the dialog.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		TextView version = dialog.findViewById(R.id.app_version);
		// The dialog's app_version field shows "Version 1.0".
		assertEquals("Version 1.0", version.getText().toString());
	}

	/**
	 * Searches depth first and returns the first Spinner found; it returns null when the tree
	 * holds none.
	 */
	static Spinner findSpinner(View view) {
		if (view instanceof Spinner) return (Spinner) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				Spinner found = findSpinner(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
