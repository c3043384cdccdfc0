/*
 * Creates AudioCacheService and SoundboardService through Robolectric, then has the shadow
 * application answer bindService for each intent with that service's own binder. Screens set up
 * afterwards bind to these same instances. Tests therefore construct Services before building an
 * activity.
 */
package app.brisanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: runs the real player and cache services and hands their binders to bindService. */
final class Services {
	final SoundboardService player;
	final AudioCacheService cache;

	Services() {
		Application app = RuntimeEnvironment.getApplication();
		cache = Robolectric.setupService(AudioCacheService.class);
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
		player = Robolectric.setupService(SoundboardService.class);
		// The player's binding is registered for this action together with the component.
		Intent playerIntent = new Intent("xq55.brisanix.soundboard.action.START", null, app, SoundboardService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(playerIntent,
				new ComponentName(app, SoundboardService.class), player.onBind(playerIntent));
	}
}
