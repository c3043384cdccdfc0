/*
 * Opens screens with the player and cache services bound and checks through assertOpened that each
 * lists three tracks, starting with its own first title. It also checks that each has a background
 * drawable and a non-empty content layout. The launcher test then lays the decor view out at 480
 * by 800 and draws it into a PNG under target. NATIVE graphics mode makes that drawing produce
 * real pixels.
 */
package app.brisanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** The start command: opens the launcher screen and leaves target/launcher.png. */
	@Test
	public void launcherScreenOpensWithItsSoundsAndLeavesAScreenshot() throws Exception {
		new Services();
		Audio32186 activity = Robolectric.buildActivity(Audio32186.class).setup().get();
		assertOpened(activity, "Low tone");
		View decor = activity.getWindow().getDecorView();
		// 480 by 800 ARGB_8888, the same size the decor is laid out at below.
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Measured at exactly the bitmap's size and laid out at the origin, so the drawing fills
		// the bitmap.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		decor.draw(new Canvas(shot));
		// target is relative to the working directory and is created if absent.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File("target", "launcher.png"))) {
			// PNG is lossless, so the quality argument of 100 does not change the output.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void eachScreenOpensWithItsOwnSounds() {
		new Services();
		assertOpened(Robolectric.buildActivity(Audio32187.class).setup().get(), "Hello");
		assertOpened(Robolectric.buildActivity(Audio32188.class).setup().get(), "White noise");
		assertOpened(Robolectric.buildActivity(Audio32189.class).setup().get(), "Rising sweep");
	}

	static void assertOpened(Activity activity, String firstTitle) {
		android.widget.ListView list = activity.findViewById(android.R.id.list);
		// Three rows is the size of every screen's shipped list.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(firstTitle, ((AudioItem) list.getAdapter().getItem(0)).getTitle());
		assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
		assertTrue(((ViewGroup) activity.findViewById(R.id.contentLayout)).getChildCount() > 0);
	}
}
