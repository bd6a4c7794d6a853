/*
 * Shows the wallpaper's preference screen from an XML resource, backed by a preference file named
 * after the package. It listens for preference changes from creation until destruction, and the
 * handler for them is empty. Two keyed entries act on clicks: one shares a plain-text message with
 * the app name and a store link built from the package name, and the other opens an activity in
 * another package, falling back to a web page in the browser.
 */
package com.synoria.wall.Wall2RabbitStory01;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class WallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file name must be set before addPreferencesFromResource so that the inflated
		// preferences read and write that file.
		getPreferenceManager().setSharedPreferencesName(getPackageName()+".settings");		
		addPreferencesFromResource(R.xml.settings);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,Preference preference) {
		// Entries without a key skip both actions and go straight to the superclass.
		if (preference.getKey()!=null){
			
			if (preference.getKey().equals("share_key")){
				Intent sendIntent = new Intent(Intent.ACTION_SEND); 
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						getResources().getString(R.string.app_name)+"\n"+
						"https://play.google.com/store/apps/details?id="+getPackageName());
				startActivity(Intent.createChooser(sendIntent, "Share"));


			}else if (preference.getKey().equals("web_key")){

				// If the other package is not installed, startActivity throws and the catch opens
				// the web address instead.
				try{
					Intent intent = new Intent();
					intent.setClassName("com.synoria.wall.DMFLwpSub","com.synoria.wall.DMFLwpSub.WebKit");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);	

				}catch (Exception e) {
					Uri uri = Uri.parse("http://www.lwp-studio.example/livewallpapers/");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);	
				}

			}
		}

		// Every click, including the two handled keys, is still passed to the superclass.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
