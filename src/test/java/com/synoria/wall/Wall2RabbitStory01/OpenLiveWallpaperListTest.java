/*
 * Checks how the launcher activity picks its target: it prefers the platform's live-wallpaper list
 * activity, falls back to the older single picker activity, and shows a dialog of manual steps
 * when neither is installed. Each test builds a fresh launcher with Robolectric. Which picker
 * activities a test registers decides the path, because the setup method makes a start fail for
 * any component that is not registered.
 */
package com.synoria.wall.Wall2RabbitStory01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher entry opens the live-wallpaper picker, else explains the manual steps. */
@RunWith(RobolectricTestRunner.class)
public class OpenLiveWallpaperListTest {
	private static final String PICKER = "com.android.wallpaper.livepicker";
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startOnlyWhatResolves() {
		// With activity checking on, starting an intent that nothing resolves throws
		// ActivityNotFoundException instead of being recorded, so an unregistered picker takes the
		// fallback path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	private void installPicker(String activity) {
		// The component's class name is the picker package, a dot, then the activity name, the
		// same form assertOpens compares against; adding it a second time changes nothing.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(PICKER, PICKER + "." + activity));
	}

	private String text(int... ids) {
		// Joins the strings with no separator, e.g. text(a, b) is getString(a) followed directly
		// by getString(b).
		StringBuilder text = new StringBuilder();
		for (int id : ids) {
			text.append(context.getString(id));
		}
		return text.toString();
	}

	private static void assertOpens(String activity) {
		OpenLiveWallpaperList launcher = Robolectric.setupActivity(OpenLiveWallpaperList.class);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(PICKER + "." + activity, started.getComponent().getClassName());
		// assertEquals on the whole flag set, so FLAG_ACTIVITY_NEW_TASK must be the only flag on
		// the intent.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void opensThePickerWithAToastAndCloses() {
		// Both pickers are registered, so picking the list activity shows it is preferred over the
		// older one.
		installPicker("LiveWallpaperListActivity");
		installPicker("LiveWallpaperActivity");
		assertOpens("LiveWallpaperListActivity");
		assertEquals(text(R.string.app_chooseF, R.string.app_name, R.string.app_chooseB), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fallsBackToTheOlderPicker() {
		installPicker("LiveWallpaperActivity");
		assertOpens("LiveWallpaperActivity");
	}

	@Test
	public void withoutPickerExplainsTheStepsAndOkOrBackCloses() {
		// No picker is registered here, so the launcher stays open and shows the dialog.
		OpenLiveWallpaperList launcher = Robolectric.setupActivity(OpenLiveWallpaperList.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.app_chooseP, R.string.app_chooseF, R.string.app_name, R.string.app_chooseB),
				shadowOf(dialog).getMessage().toString());
		assertFalse(launcher.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button click reaches the dialog through a message on the main looper, so the looper
		// is idled before checking that the launcher finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());

		launcher = Robolectric.setupActivity(OpenLiveWallpaperList.class);
		// cancel() is the back-key path, and it too is delivered through the main looper.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());
	}
}
