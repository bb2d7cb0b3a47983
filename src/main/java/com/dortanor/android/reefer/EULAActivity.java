package com.dortanor.android.reefer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dortanor.android.reefer.application.Eula;

/**
 * Simple Activity That will handle the starting of App
 */
public class EULAActivity extends Activity {
	private String LOG_KEY = "LauncherActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		boolean hasLoggedIn = mPrefs.getBoolean("eula.accepted", false);
		if (hasLoggedIn == false) {
			// user has not accepted license
			Log.i(LOG_KEY, "Showing Eula");
			Eula.show(this);
		} else {
			
			//check if user hasn't logged in correctly
			hasLoggedIn = mPrefs.getBoolean("loginSuccessful", false);
			if (hasLoggedIn == false) {
				// user has not Logged in Successfully
				// so we will show Login Screen
				Intent reeferActivity = new Intent(this, SplashScreenActivity.class);
				startActivity(reeferActivity);
			} else {
				// user is Already Logged in
				Intent vehicleListActivity = new Intent(this, VehicleListActivity.class);
				startActivity(vehicleListActivity);
			}
			finish();
		}
	}
}
