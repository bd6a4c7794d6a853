/*
 * Sends the user to the system live wallpaper picker, then closes. It tries the picker's list
 * screen first and then a second picker screen; after a successful launch it shows a toast built
 * from string resources and finishes at once. If both launches throw, it shows a dialog instead
 * and finishes only when that dialog is confirmed or cancelled.
 */
package com.synoria.wall.Wall2RabbitStory01;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class OpenLiveWallpaperList extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// startActivity throws when the named component does not exist on the device, which passes
		// control to the next attempt.
		try {
			Intent intent = new Intent();
			intent.setClassName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.LiveWallpaperListActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			this.showToastAndFinish();

		} catch (Exception e) {

			try {
				Intent intent = new Intent();
				intent.setClassName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.LiveWallpaperActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				this.showToastAndFinish();

			} catch (Exception e2) {

				// The activity stays open behind this dialog until one of the two listeners
				// finishes it.
				new AlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.app_chooseP)+
						getResources().getString(R.string.app_chooseF)+
						getResources().getString(R.string.app_name)+
						getResources().getString(R.string.app_chooseB)
			    )
				.setPositiveButton("OK", new FinishOnOkListener(this))
			    .setOnCancelListener(new FinishOnCancelListener(this))
			    .setCancelable(true).show();

			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	//Anzeiger für den Erfolg. Wird nach dem erfolgreichen Starten des LWP-Choosers aufgerufen
	private void showToastAndFinish(){
		Toast.makeText(this, getResources().getString(R.string.app_chooseF)+
				getResources().getString(R.string.app_name)+getResources().getString(R.string.app_chooseB),
				Toast.LENGTH_LONG).show();

		//Activity schließen
		finish();
	}

}
