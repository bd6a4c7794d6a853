/*
 * Runs the app under Robolectric end to end and prints what happens rather than asserting it. The
 * launcher runs first. One service then feeds two hosts, portrait and landscape, each scrolled
 * across five home screens and saved as a PNG per screen. Finally every settings row is clicked
 * and the activity it starts is printed. The PNGs go under target/, which must already exist,
 * because FileOutputStream throws an IOException otherwise.
 */
package com.synoria.wall.Wall2RabbitStory01;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import wallpaper.WallpaperHost;

/**
 * The app's start (see README): runs it under Robolectric as a phone would, the launcher entry, the
 * wallpaper on a portrait and a landscape screen swiped across five home screens, then the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws IOException {
		OpenLiveWallpaperList launcher = Robolectric.setupActivity(OpenLiveWallpaperList.class);
		System.out.println("Launcher opened " + shadowOf(launcher).getNextStartedActivity().getComponent().getClassName()
				+ ", toast \"" + ShadowToast.getTextOfLatestToast() + "\", finished: " + launcher.isFinishing());

		Wall2RabbitStory01Activity service = Robolectric.setupService(Wall2RabbitStory01Activity.class);
		// Each host calls onCreateEngine on the shared service, so each size gets its own engine.
		for (int[] size : new int[][] {{480, 800}, {800, 480}}) {
			WallpaperHost host = new WallpaperHost(service, size[0], size[1]);
			host.setVisible(true);
			for (int screen = 0; screen < 5; screen++) {
				// screen / 4f spreads the five screens evenly: 0, 0.25, 0.5, 0.75 and 1.
				host.scroll(screen / 4f);
				// Runs the single queued frame, so the saved PNG shows the scene at the new
				// offset.
				shadowOf(Looper.getMainLooper()).runOneTask();
				String file = "target/wallpaper-" + size[0] + "x" + size[1] + "-screen" + screen + ".png";
				try (OutputStream out = new FileOutputStream(file)) {
					host.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("Wallpaper " + size[0] + "x" + size[1] + " on home screen " + screen + ": " + file);
			}
			// Hides the wallpaper, destroys its surface and then the engine before the next size
			// gets a host.
			host.destroy();
		}

		WallpaperSettings settings = Robolectric.setupActivity(WallpaperSettings.class);
		for (int row = 0; row < settings.getListView().getCount(); row++) {
			// Clicks with no row view; only the position and id reach the list's click handling.
			settings.getListView().performItemClick(null, row, 0);
			System.out.println("Settings entry \"" + ((Preference) settings.getListView().getItemAtPosition(row)).getTitle()
					+ "\" opens " + shadowOf(settings).getNextStartedActivity());
		}
	}
}
