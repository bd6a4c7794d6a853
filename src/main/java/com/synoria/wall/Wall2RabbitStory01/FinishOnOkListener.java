/*
 * Closes the OpenLiveWallpaperList activity when the OK button of its fallback dialog is pressed;
 * it ignores the dialog and button index it receives.
 */
package com.synoria.wall.Wall2RabbitStory01;

import android.content.DialogInterface;

final class FinishOnOkListener implements android.content.DialogInterface.OnClickListener {
	final OpenLiveWallpaperList activity;
	
	FinishOnOkListener(OpenLiveWallpaperList openLiveWallpaperList) {
		activity = openLiveWallpaperList;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
