package com.synoria.wall.Wall2RabbitStory01;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBitmapFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every bitmap the engine decodes; with outOfMemory set, every decode throws instead, and a
 * set background stands in for R.drawable.bg.
 */
@Implements(value = BitmapFactory.class, callNativeMethodsByDefault = true)
public class CountingBitmapFactory extends ShadowNativeBitmapFactory {
	static final List<Bitmap> decoded = new ArrayList<>();
	static int calls;
	static boolean outOfMemory;
	static Bitmap background;

	@Implementation
	protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
		calls++;
		if (outOfMemory) {
			throw new OutOfMemoryError();
		}
		Bitmap bitmap = id == R.drawable.bg && background != null ? background
				: ShadowNativeBitmapFactory.decodeResource(res, id, opts);
		decoded.add(bitmap);
		return bitmap;
	}
}
