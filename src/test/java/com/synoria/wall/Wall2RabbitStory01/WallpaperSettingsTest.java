/*
 * Checks the settings activity: it reads its preferences from a file named after the package, its
 * first row shares the store link through a chooser, and its second row opens a companion activity
 * when one is installed and the web page otherwise. Each click builds a fresh activity and returns
 * the intent it started.
 */
package com.synoria.wall.Wall2RabbitStory01;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The settings screen, its file, and its share and web entries. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {
	/**
	 * The settings file's name is this value with ".settings" appended.
	 */
	private static final String PACKAGE = "com.synoria.wall.Wall2RabbitStory01";
	private static final String WEB = "http://www.lwp-studio.example/livewallpapers/";

	/** Clicks the entry as its list row would. */
	private static Intent click(WallpaperSettings settings, int row) {
		settings.getListView().performItemClick(null, row, 0);
		// Returns null if the click started nothing.
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void showsThePreferencesOfItsOwnFile() {
		WallpaperSettings settings = Robolectric.setupActivity(WallpaperSettings.class);
		assertEquals(PACKAGE + ".settings", settings.getPreferenceManager().getSharedPreferencesName());
		// Row order matters: row 0 is the share entry and row 1 the web entry, and click() relies
		// on it.
		assertEquals("share_key", ((Preference) settings.getListView().getItemAtPosition(0)).getKey());
		assertEquals("web_key", ((Preference) settings.getListView().getItemAtPosition(1)).getKey());
	}

	@Test
	public void shareOpensAChooserWithTheStoreLink() {
		Intent chooser = click(Robolectric.setupActivity(WallpaperSettings.class), 0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND intent in its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The shared text is the app name, a newline, then the store page URL for this package.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name)
				+ "\nhttps://play.google.com/store/apps/details?id=" + PACKAGE, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void webOpensTheCompanionElseTheBrowser() {
		// With activity checking on, the companion start fails until its component is registered;
		// the browser ResolveInfo lets the VIEW intent for the web page resolve.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
		assertEquals(Uri.parse(WEB), click(Robolectric.setupActivity(WallpaperSettings.class), 1).getData());

		// Once the companion component is registered, the same row starts it in place of the
		// browser.
		packages.addActivityIfNotPresent(new ComponentName("com.synoria.wall.DMFLwpSub", "com.synoria.wall.DMFLwpSub.WebKit"));
		Intent companion = click(Robolectric.setupActivity(WallpaperSettings.class), 1);
		assertEquals("com.synoria.wall.DMFLwpSub.WebKit", companion.getComponent().getClassName());
	}
}
