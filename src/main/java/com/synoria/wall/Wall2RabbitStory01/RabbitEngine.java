/*
 * Animates a live wallpaper scene: a background picture, two animated sprite sequences, four
 * pulsing clouds, nine twinkling sparkles and four falling, rotating, fading petals. Bitmaps are
 * decoded when the surface is created and recycled when it is destroyed. onSurfaceChanged derives
 * the scale and vertical offset, onOffsetsChanged derives the horizontal scroll, and drawFrame
 * uses both to map positions given in 960 by 854 background units onto the screen. drawFrame
 * paints one frame, advances all animation state and reposts itself through the handler about
 * every 50 ms while the wallpaper is visible; failed loads are retried through the same handler.
 */
package com.synoria.wall.Wall2RabbitStory01;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.util.Random;

final class RabbitEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener{

	/**
	 * Created without a Looper argument, so it binds to the thread that builds the engine; load
	 * retries and frames run on that thread.
	 */
	private final Handler handler = new Handler();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Runnable drawRunnable, loadRunnable;
	final Wall2RabbitStory01Activity service;
	/**
	 * scaledSize holds the drawn width and height of the background in pixels; offsetY is how many
	 * pixels of the scaled picture hang below the screen bottom; scrollX is the horizontal pixel
	 * shift set by onOffsetsChanged.
	 */
	private int offsetY, scrollX = 0, scaledSize[] = new int[2];
	/**
	 * Index 0 is a virtual width of twice the shorter surface side, index 1 the surface height and
	 * index 2 the real surface width; only indices 1 and 2 feed drawing and scrolling.
	 */
	private int screenSize[] = new int[3];	//Screensize (0..1) + MinimumWD (2)
	private float scale = 0;
	private Bitmap background = null, frontFrames[] = null,
			backFrames[] = null, cloudBitmaps[] = null, sparkleBitmap=null, petalFrames[]=null;
	/**
	 * frameIndex runs from 0 to 71 and selects sprites at half rate; loadAttempts is never reset,
	 * so the retry cap counts every load over the engine's whole life.
	 */
	private int frameIndex = 0, loadAttempts = 0;	//Anzahl der Ladeversuche
	
	private Resources resources;
	private Random random;

	//Daten
	private int sparkleTimers[] = new int[9];
	/**
	 * The third value is an inset in background units, applied to every side of a 60 by 60 box, so
	 * the drawn square is 60 minus twice the inset wide: 0 gives full size, 28 leaves 4 and 30
	 * leaves nothing. sparkleTimers counts frames per sparkle and must keep the same length of
	 * nine.
	 */
	private int sparkles[][] = {{82,623,0},{112,312,0},{460,180,0},{476,664,0},{163,113,0},{463,465,0},{729,630,0},{742,141,0},
			{790,404,0}};		//KiraBild Pos x, y und Zustand

	//[X + Speedfactor]
	private int swayOffsets[][] = {{1,1},{10,1},{19,-1},{10,-1}};

	//Blasen
	private int fadeTimers[] = {0,20,40,60};
	/**
	 * Every petal array is sized from fadeTimers; petalAlpha starts at 0 for each petal until
	 * drawFrame's fade steps set it.
	 */
	private int petalSprite[] = new int[fadeTimers.length],	//Richtiges Bild
    	petalAlpha[] = new int[fadeTimers.length],	//Bildtransparenz
    	petalRotation[] = new int[fadeTimers.length];	//Rotation
	/**
	 * Holds four entries written out by hand, so it must match fadeTimers in length; y counts
	 * upward from the bottom edge of the background.
	 */
	private int petalPositions[][] = {new int[2],new int[2],new int[2],new int[2]};	//Jeweilige Position (0,1)

	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		
	}
	
	public RabbitEngine(Wall2RabbitStory01Activity service) {
		// Engine is an inner class of WallpaperService, so its superclass constructor needs the
		// enclosing service, which this qualified super call supplies.
		service.super();
		this.service = service;
		this.resources = service.getResources();
		this.paint.setAntiAlias(true);
		this.random = new Random();
		//Blasenkram
		for(int i=0;i<fadeTimers.length;i++){
			// Sprite 0..8 must stay below petalFrames.length (9); x is 100..859, y 450..849.
			petalSprite[i] = random.nextInt(9);
			petalPositions[i][0] = random.nextInt(760)+100;
			petalPositions[i][1] = random.nextInt(400)+450;
		}
		
		// Both runnables are built once, so handler.removeCallbacks can match the exact instance
		// that was posted earlier.
		loadRunnable = new LoadRunnable(this);
		drawRunnable = new FrameRunnable(this);
	}

	/**
	 * Decodes every bitmap afresh. On any Exception or OutOfMemoryError it recycles whatever was
	 * decoded, and while fewer than eight attempts have been made it posts the same load again
	 * after one second. Example: the eighth failure raises loadAttempts to 8 and schedules
	 * nothing, which leaves all bitmap fields null.
	 */
	final void loadBitmaps() {
		loadAttempts +=1;
		try {
			System.gc();
			//Bitmap-Objekte erzeugen
			frontFrames = new Bitmap[18*2];
			backFrames = new Bitmap[18*2];
			cloudBitmaps = new Bitmap[2];
			petalFrames = new Bitmap[9];

			//Bitmaps
			background = BitmapFactory.decodeResource(this.resources, R.drawable.bg);
			sparkleBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.kira_01);
			//Listen füllen (fortlaufende Ressourcen-IDs ab dem jeweils ersten Bild)
			for(int i=0;i<frontFrames.length;i++){
				frontFrames[i] = BitmapFactory.decodeResource(this.resources, R.drawable.rabbit_front_01+i);
			}
			for(int i=0;i<backFrames.length;i++){
				backFrames[i] = BitmapFactory.decodeResource(this.resources, R.drawable.rabbit_rear_01+i);
			}
			for(int i=0;i<cloudBitmaps.length;i++){
				cloudBitmaps[i] = BitmapFactory.decodeResource(this.resources, R.drawable.cloud_01+i);
			}
			for (int i=0;i<petalFrames.length;i++){
				petalFrames[i] = BitmapFactory.decodeResource(this.resources, R.drawable.petal_01+i);
			}
				

		} catch (final Exception e) {
			recycleBitmaps();
			if (loadAttempts<8){	//Keine Crashgefahr, weil trotzdem eine Maximalzahl eingehalten wird
				handler.postDelayed(loadRunnable, 1000L);
			}
		} catch (final OutOfMemoryError e) {
			recycleBitmaps();
			if (loadAttempts<8){	//Keine Crashgefahr, weil trotzdem eine Maximalzahl eingehalten wird
				handler.postDelayed(loadRunnable, 1000L);
			}
		}

	}
	/**
	 * Recycles each loaded bitmap and nulls its field, so a later drawFrame finds null arrays; any
	 * exception raised during cleanup is swallowed.
	 */
	private void recycleBitmaps(){
		try{
			if (background != null){
				background.recycle();
				background = null;
			}
			if (sparkleBitmap != null){
				sparkleBitmap.recycle();
				sparkleBitmap = null;
			}
			if (frontFrames != null) {
				for(int i=0;i<frontFrames.length;i++){
					if (frontFrames[i] != null) frontFrames[i].recycle();
				}
				frontFrames = null;
			}
			if (backFrames != null) {
				for(int i=0;i<backFrames.length;i++){
					if (backFrames[i] != null) backFrames[i].recycle();
				}
				backFrames = null;
			}
			if (cloudBitmaps != null) {
				for(int i=0;i<cloudBitmaps.length;i++){
					if (cloudBitmaps[i] != null) cloudBitmaps[i].recycle();
				}
				cloudBitmaps = null;
			}
			if (petalFrames!=null){
				for(int i=0;i<petalFrames.length;i++){
					if (petalFrames[i] != null) petalFrames[i].recycle();
				}
				petalFrames = null;
			}
			System.gc();
			
		}catch (Exception e) {
		}

	}

	/**
	 * Screen x is scrollX plus the image x times scale; screen y is screenSize[1] plus offsetY,
	 * minus the height above the picture bottom times scale.
	 */
	final void drawFrame() {	
		final long start = System.currentTimeMillis();
		// Removing any pending frame first keeps a single loop alive even when onVisibilityChanged
		// also calls drawFrame directly.
		handler.removeCallbacks(drawRunnable);
		
		final SurfaceHolder holder = getSurfaceHolder();
		
		Canvas c = null;
		
		try {
			c = holder.lockCanvas();
			// With no canvas the drawing is skipped, but the state still advances and the next
			// frame is still posted.
			if (c != null) {
				//Hintergrundbild 854*960			
				c.drawBitmap(background, new Rect(0, 0, 960, 854),
						//Links und rechts abgeschnitten, deshalb: Minus Scrollx addieren und Add...Size mit SCROLL Addieren,
						//Plus: offset addieren
						new Rect(scrollX, screenSize[1] - scaledSize[1]   + offsetY,
								( scrollX + scaledSize[0]), screenSize[1] + offsetY), paint);

				//Richtiges fliegendes Stk. rekonstr. und richtige Flugfigur
				c.drawBitmap(frontFrames[frameIndex/2], new Rect(0, 0, 210, 346),
						new Rect((int) (scrollX + (159 * scale)), (int) (screenSize[1] - (551 * scale) + offsetY),
								(int) (scrollX + (369 * scale)), (int) (screenSize[1] - (205 * scale) + offsetY)), paint);

				//Backframe
				c.drawBitmap(backFrames[((frameIndex+18)%72/2)], new Rect(0, 0, 200, 332),
						new Rect((int) (scrollX + (579 * scale)), (int) (screenSize[1] - (534 * scale) + offsetY),
							(int) (scrollX +(779 * scale)), (int) (screenSize[1] - (202 * scale) + offsetY)), paint);

				//Wolke links groß
				c.drawBitmap(cloudBitmaps[0], new Rect(0, 0, 100, 100),
						new Rect((int) (scrollX+((128 + swayOffsets[0][0]) * scale)), (int) (screenSize[1] - ((424 - swayOffsets[0][0]) * scale) + offsetY),
								(int) (scrollX+((228 - swayOffsets[0][0]) * scale)), (int) (screenSize[1] - ((324 + swayOffsets[0][0]) * scale) + offsetY)), paint);

				//Wolke rechts groß
				c.drawBitmap(cloudBitmaps[0], new Rect(0, 0, 100, 100),
						new Rect((int) (scrollX+((490 + swayOffsets[1][0]) * scale)), (int) (screenSize[1] - ((406 - swayOffsets[1][0]) * scale) + offsetY),
							(int) (scrollX+((590 - swayOffsets[1][0]) * scale)), (int) (screenSize[1] - ((306 + swayOffsets[1][0]) * scale) + offsetY)), paint);

				//Wolke in der mitte links aussen (cloud2)
				c.drawBitmap(cloudBitmaps[1], new Rect(0, 0, 100, 100),
						new Rect((int) (scrollX+((356 + swayOffsets[2][0]) * scale)), (int) (screenSize[1] - ((417 - swayOffsets[2][0]) * scale) + offsetY),
								(int) (scrollX+((456 - swayOffsets[2][0]) * scale)), (int) (screenSize[1] - ((317 + swayOffsets[2][0]) * scale) + offsetY)), paint);

				//Wolke rechts aussen (cloud2)
				c.drawBitmap(cloudBitmaps[1], new Rect(0, 0, 100, 100),
						new Rect((int) (scrollX+((714 + swayOffsets[3][0]) * scale)), (int) (screenSize[1] - ((413 - swayOffsets[3][0]) * scale) + offsetY),
								(int) (scrollX+((814 - swayOffsets[3][0]) * scale)), (int) (screenSize[1] - ((313 + swayOffsets[3][0]) * scale) + offsetY)), paint);

				//Kira!
				for(int i=0;i<sparkleTimers.length;i++){
					// The box shrinks by the inset on all four sides: with inset 12 at x 82 the
					// sprite spans 94 to 130 image units, so it is 36 wide.
					c.drawBitmap(sparkleBitmap, new Rect(0, 0, 60, 60),
							new Rect((int) (scrollX+((sparkles[i][0]+sparkles[i][2]) * scale)), (int) (screenSize[1] - ((sparkles[i][1]+60-sparkles[i][2]) * scale) + offsetY),
									(int) (scrollX+((sparkles[i][0]+60-sparkles[i][2]) * scale)), (int) (screenSize[1] - ((sparkles[i][1]+sparkles[i][2]) * scale) + offsetY)), paint);
				}
				for(int i=0;i<fadeTimers.length;i++){
					//Neue Zeichenebene, die rotiert
					c.save();
					// A fresh Paint for each petal carries only that petal's alpha and leaves the
					// shared paint untouched.
					Paint newPaint = new Paint();  
					newPaint.setAlpha(petalAlpha[i]);
		            // The rotation pivots on the petal's centre, 30 units in from its corner; save
		            // and restore keep it from reaching later petals.
		            c.rotate(petalRotation[i],(int) (scrollX+((petalPositions[i][0]+30) * scale)), (int) (screenSize[1] - ((petalPositions[i][1]+30) * scale) + offsetY));
					c.drawBitmap(petalFrames[petalSprite[i]], new Rect(0, 0, 60, 60),
							new Rect((int) (scrollX+((petalPositions[i][0]) * scale)), (int) (screenSize[1] - ((petalPositions[i][1]+60) * scale) + offsetY),
							(int) (scrollX+((petalPositions[i][0]+60) * scale)), (int) (screenSize[1] - ((petalPositions[i][1]) * scale) + offsetY)), newPaint);
					c.restore();
				}
				
			}
			
		} catch (final Exception e) {
		} finally {
			// The canvas is posted only if it was locked, and this still happens when a draw call
			// throws, for example on bitmaps that are null after a failed or pending load.
			if (c != null)
				holder.unlockCanvasAndPost(c);
		}
		// The front sprite is frameIndex/2, so each of its 36 images lasts two frames; the rear
		// sprite runs 18 frames ahead and wraps with %72, so at frameIndex 60 it shows (78%72)/2 =
		// 3.
		frameIndex = frameIndex+1;
		
		if (frameIndex>71){
			frameIndex = 0;
		}

		//Orientierung-Regeln
		for(int i=0;i<swayOffsets.length;i++){
			// Each cloud's first value moves by its speed of plus or minus 1 per frame and
			// reverses after passing 20 or reaching 0, so it swings between 0 and 21. drawFrame
			// pulls every cloud edge inward by that value, so a 100-unit cloud pulses between 100
			// and 58 units.
			swayOffsets[i][0] += swayOffsets[i][1];
			if ((swayOffsets[i][0] > 20) || (swayOffsets[i][0] <= 0)){
				swayOffsets[i][1] = swayOffsets[i][1] * (-1);
			}
		}		

		//Kira-Christmas Highlighter regelung
		for(int i=0;i<sparkleTimers.length;i++){
			//Big
			if (sparkles[i][2] == 29){
				// 29 is a resting state: after more than ten frames in it, the timer resets and a
				// new inset of 0, 3, 6, 9 or 12 restarts the shrinking.
				sparkleTimers[i]++;
				if (sparkleTimers[i]>10){
					sparkleTimers[i] = 0;
					sparkles[i][2] = random.nextInt(5)*3;
					
				}
				
				//Klein
			}else if (sparkles[i][2] < 29){
				
				// Once the timer passes 7 it stays past 7, so after eight frames the inset grows
				// by 4 every frame: 0 becomes 4, 8 and on to 28, then 32 is clamped to 30 and the
				// timer reset.
				sparkleTimers[i]++;
				if (sparkleTimers[i]>7){							
					sparkles[i][2] = sparkles[i][2]+4;
					if (sparkles[i][2]>28){
						sparkles[i][2] = 30;
						sparkleTimers[i] = 0;
					}
				}
			}

			//An oder ausschalten
			if (random.nextInt(5) == 0){
				// Each frame a one-in-five draw swaps states 29 and 30; state 30 has no timer
				// logic, so a sparkle stays there until such a swap moves it to 29.
				if (sparkles[i][2] == 30){
					sparkles[i][2] = 29;
				}else if (sparkles[i][2] == 29){
					sparkles[i][2] = 30;
				}
			}

		}
		
		for(int i=0;i<fadeTimers.length;i++){
			//Rotationsfaktor
			petalRotation[i]++;
			// Subtracting 360 once the angle exceeds 360 keeps it within 1 to 360 after the first
			// wrap.
			if (petalRotation[i]>360){
				petalRotation[i] -= 360;
			}
			
			// The timers, staggered at 0, 20, 40 and 60, give each petal a cycle of 81 frames
			// during which it falls 2 units per frame.
			fadeTimers[i]++;
			petalPositions[i][1] -= 2;
			// At 81 the petal respawns invisible at a new random place with a new sprite. Above 65
			// the alpha fades out in steps of 17, from 255 at 66 to 17 at 80. Below 15 it is 17
			// times the timer, reaching 238 at 14 and holding that value up to 65.
			if (fadeTimers[i]>80){
				fadeTimers[i] = 0;
				petalPositions[i][0] = random.nextInt(760)+100;
				petalPositions[i][1] = random.nextInt(400)+450;
				petalSprite[i] = random.nextInt(9);
				petalAlpha[i] = 0;
			}else if (fadeTimers[i]>65){
				petalAlpha[i] = 255-(fadeTimers[i]-66)*17;
			}else if(fadeTimers[i]<15){						
				petalAlpha[i] = 17*fadeTimers[i];
			}
		}
		
		// Subtracting the time this frame took aims for one frame every 50 ms; a negative delay
		// after a long frame makes the handler run the next frame without waiting.
		final long delay = 50L - (System.currentTimeMillis() - start);
		handler.postDelayed(drawRunnable, delay);
	}

	@Override
	public final void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		setTouchEventsEnabled(true);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	//offset ergibt im Grunde die Position des Hintergrundes
	@Override
	public final void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		// Negating a positive offset turns the 0 to 1 page position into a leftward shift: a
		// 960-pixel scaled picture on a 480-pixel screen at xOffset 0.5 gives scrollX
		// (960-480)*-0.5 = -240.
		if (xOffset > 0) { xOffset = -xOffset;}
		scrollX = (int) ((scaledSize[0] - screenSize[2]) * (xOffset));	//XOffset (0 bis 1) mit Unterschied aus
	}

	@Override
	public final void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		super.onSurfaceChanged(surfaceHolder, format, width, height);
		// The real width is saved before width is replaced by a virtual width of twice the shorter
		// side.
		screenSize[2] = width;
		if (width < height){
			width = width * 2;
		}else{
			width = height * 2;
		}

		// It first fits the picture's 854 rows to the height; if the 960 columns then come out
		// narrower than the virtual width, it fits the width instead and centres vertically.
		// Example 480x800: the virtual width is 960 and height fitting gives 899 columns, so width
		// fitting applies with scale 1.0, height 853 and offsetY (853-800)/2 = 26.
		scale = (float) height / 854;	//Screenscale
		scaledSize[0] = (int) (960 * scale);	//Backgroundimagew und h nach der Scale.

		if (scaledSize[0] < width){		
			scaledSize[0] = width;
			// The factor is 854/960, so the height keeps the picture's aspect ratio.
			scaledSize[1] = (int) (width*0.88958333);
			scale = (float)width / 960;
			offsetY = ((scaledSize[1] - height)/2);
			
		} else {				
			offsetY = 0;
			scaledSize[1] = height;
			scale = (float)height / 854;

		}
		//Bildgrenzen
		screenSize[0] = width;
		screenSize[1] = height;
	}


	//Bitmaps werden hier geladen
	@Override
	public final void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
		loadBitmaps();
	}

	@Override
	public final void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
		super.onSurfaceDestroyed(surfaceHolder);
		// Recycling frees the decoded pixels; the next onSurfaceCreated decodes them again,
		// subject to the lifetime attempt cap.
		recycleBitmaps();
	}

	@Override
	public final void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		// Becoming visible starts the loop with an immediate frame; hiding removes the pending
		// frame, which stops the loop until the wallpaper is visible again.
		if (visible) {
			drawFrame();
		} else {
			handler.removeCallbacks(drawRunnable);
		}
	}

}
