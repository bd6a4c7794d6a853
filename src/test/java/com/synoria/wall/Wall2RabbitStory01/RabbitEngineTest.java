/*
 * Puts the wallpaper service's engine on a Bitmap screen through WallpaperHost and checks single
 * pixels against the colours the placeholder art is drawn in. CountingBitmapFactory replaces
 * resource decoding, so the tests can count decodes, make each one throw OutOfMemoryError, or
 * supply their own background. Frames and load retries are queued on the main looper and run one
 * task at a time or by advancing its clock.
 */
package com.synoria.wall.Wall2RabbitStory01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import wallpaper.WallpaperHost;

/** The wallpaper on a screen, through the host stand-in and the placeholder art. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountingBitmapFactory.class)
public class RabbitEngineTest {
	/**
	 * Solid colours of the sky, a cloud and a sparkle in the placeholder art.
	 */
	private static final int SKY = 0xff78bef0, CLOUD = 0xffffffff, SPARKLE = 0xffffe600;
	/**
	 * Runs whatever the engine has queued on the main looper: the next frame, or a retry of a
	 * failed load.
	 */
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

	@Before
	public void reset() {
		// The shadow's fields are static and outlive a single test, so every test starts from
		// zero, with no forced failure and no background.
		CountingBitmapFactory.decoded.clear();
		CountingBitmapFactory.calls = 0;
		CountingBitmapFactory.outOfMemory = false;
		CountingBitmapFactory.background = null;
	}

	private static WallpaperHost host(int width, int height) {
		// Each host gets a new service; the host's constructor creates the surface, and all
		// bitmaps are decoded at that point.
		return new WallpaperHost(Robolectric.setupService(Wall2RabbitStory01Activity.class), width, height);
	}

	/** Colour of front rabbit frame n (0..35), as the placeholders step it. */
	private static int front(int n) {
		// Shift binds tighter than |, so n fills the red byte: n = 0 gives 255 and n = 1 gives
		// 251.
		return 0xff008200 | (255 - n * 4) << 16;
	}

	private static int rear(int n) {
		// n lowers the low byte, e.g. rear(9) puts 255 - 36 = 219 there.
		return 0xff6e2800 | (255 - n * 4);
	}

	@Test
	public void visibleWallpaperDrawsTheSceneAndAdvancesEachFrame() {
		WallpaperHost host = host(480, 800);
		host.setVisible(true);
		assertEquals(SKY, host.screen.getPixel(10, 10));
		assertEquals(front(0), host.screen.getPixel(264, 448));
		assertEquals(CLOUD, host.screen.getPixel(178, 452));
		assertEquals(SPARKLE, host.screen.getPixel(112, 173));

		looper.runOneTask();
		looper.runOneTask();
		assertEquals(front(1), host.screen.getPixel(264, 448));
	}

	@Test
	public void hiddenWallpaperStopsTheFrameLoop() {
		WallpaperHost host = host(480, 800);
		host.setVisible(true);
		host.setVisible(false);
		// With nothing queued this returns Duration.ZERO, so hiding the wallpaper must have
		// removed the pending frame.
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
	}

	@Test
	public void swipingSlidesTheScene() {
		WallpaperHost host = host(480, 800);
		host.setVisible(true);
		assertEquals(SKY, host.screen.getPixel(150, 560));
		// Offset 1 is the last home screen; the task that follows draws the shifted scene, where a
		// rear rabbit now covers a pixel that was sky.
		host.scroll(1f);
		looper.runOneTask();
		assertEquals(rear(9), host.screen.getPixel(150, 560));
	}

	@Test
	public void sceneFitsLandscapeAndTallScreens() {
		WallpaperHost landscape = host(800, 480);
		landscape.setVisible(true);
		assertEquals(front(0), landscape.screen.getPixel(264, 150));

		WallpaperHost tall = host(480, 900);
		tall.setVisible(true);
		assertEquals(front(0), tall.screen.getPixel(380, 501));

		// The background keeps its width, 1000 / 854 * 960 = 1124, and lines up with the sprites,
		// so its first 200 columns end at screen x 234.
		int[] pixels = new int[960 * 854];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = i % 960 < 200 ? CLOUD : SKY;
		}
		// Must be set before the host is built, because the background is decoded when the surface
		// is created.
		CountingBitmapFactory.background = Bitmap.createBitmap(pixels, 960, 854, Bitmap.Config.ARGB_8888);
		WallpaperHost taller = host(480, 1000);
		taller.setVisible(true);
		assertEquals(CLOUD, taller.screen.getPixel(220, 10));
	}

	@Test
	public void destroyedSurfaceFreesEveryBitmapAndNewSurfaceLoadsAgain() {
		WallpaperHost host = host(480, 800);
		// 85 bitmaps are decoded on surface creation alone, before the wallpaper is ever visible.
		assertEquals(85, CountingBitmapFactory.decoded.size());
		host.destroySurface();
		CountingBitmapFactory.decoded.forEach(bitmap -> assertTrue(bitmap.isRecycled()));

		host.createSurface();
		// The list keeps the recycled bitmaps, so a full second load brings it to 2 × 85 = 170.
		assertEquals(170, CountingBitmapFactory.decoded.size());
		host.setVisible(true);
		assertEquals(front(0), host.screen.getPixel(264, 448));
	}

	@Test
	public void failedLoadIsRetriedEverySecondAtMostEightTimes() {
		// Every decode now throws. The first attempt happens during construction, the next one
		// 1000 ms later, and the total stays at 8 even after 30 more seconds.
		CountingBitmapFactory.outOfMemory = true;
		host(480, 800);
		assertEquals(1, CountingBitmapFactory.calls);
		looper.idleFor(Duration.ofMillis(999));
		assertEquals(1, CountingBitmapFactory.calls);
		looper.idleFor(Duration.ofMillis(1));
		assertEquals(2, CountingBitmapFactory.calls);
		looper.idleFor(Duration.ofSeconds(30));
		assertEquals(8, CountingBitmapFactory.calls);
	}
}
