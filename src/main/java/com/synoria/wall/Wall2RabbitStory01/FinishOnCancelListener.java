/*
 * Closes the OpenLiveWallpaperList activity when its fallback dialog is cancelled, for example
 * with the back key, so the activity does not stay open.
 */
package com.synoria.wall.Wall2RabbitStory01;

import android.content.DialogInterface;

final class FinishOnCancelListener implements android.content.DialogInterface.OnCancelListener {
	final OpenLiveWallpaperList activity;
	
	FinishOnCancelListener(OpenLiveWallpaperList openLiveWallpaperList) {
		activity = openLiveWallpaperList;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
