package wallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;

/**
 * Stand-in for the part of the phone that Robolectric lacks: the system's wallpaper manager putting
 * a live wallpaper's engine on a screen. It takes the engine from the service, lets it draw into a
 * Bitmap of the screen's size and calls it as the system does. Nothing more.
 */
public final class WallpaperHost {

	public final WallpaperService.Engine engine;
	public final Bitmap screen;
	private final SurfaceHolder holder;

	public WallpaperHost(WallpaperService service, int width, int height) {
		engine = service.onCreateEngine();
		holder = engine.getSurfaceHolder();
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		try {
			Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
			drawingAllowed.setAccessible(true);
			drawingAllowed.setBoolean(engine, true);
			Field surface = BaseSurfaceHolder.class.getField("mSurface");
			surface.setAccessible(true);
			surface.set(holder, new ScreenSurface());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		engine.onCreate(holder);
		createSurface();
	}

	public void createSurface() {
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
	}

	public void destroySurface() {
		engine.onSurfaceDestroyed(holder);
	}

	public void setVisible(boolean visible) {
		engine.onVisibilityChanged(visible);
	}

	/** The home screens' scroll position, 0 (first) to 1 (last). */
	public void scroll(float xOffset) {
		engine.onOffsetsChanged(xOffset, 0, 0, 0, 0, 0);
	}

	public void destroy() {
		setVisible(false);
		destroySurface();
		engine.onDestroy();
	}

	private final class ScreenSurface extends Surface {
		@Override
		public Canvas lockCanvas(Rect inOutDirty) {
			return new Canvas(screen);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	}
}
