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
 * Keeps every bitmap the engine decodes; with outOfMemory set, every decode throws instead.
 */
@Implements(value = BitmapFactory.class, callNativeMethodsByDefault = true)
public class CountingBitmapFactory extends ShadowNativeBitmapFactory {
	static final List<Bitmap> decoded = new ArrayList<>();
	static int calls;
	static boolean outOfMemory;

	@Implementation
	protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
		calls++;
		if (outOfMemory) {
			throw new OutOfMemoryError();
		}
		Bitmap bitmap = ShadowNativeBitmapFactory.decodeResource(res, id, opts);
		decoded.add(bitmap);
		return bitmap;
	}
}
