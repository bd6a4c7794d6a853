/*
 * The wallpaper service the system binds to; each onCreateEngine call returns a new RabbitEngine,
 * which does all the work.
 */
package com.synoria.wall.Wall2RabbitStory01;

import android.service.wallpaper.WallpaperService;

public class Wall2RabbitStory01Activity extends WallpaperService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new RabbitEngine(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
