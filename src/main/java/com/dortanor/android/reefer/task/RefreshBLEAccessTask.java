package com.dortanor.android.reefer.task;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dortanor.android.reefer.VehicleListActivity;
import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.json.JSONLoginUserHelper;

public class RefreshBLEAccessTask extends AsyncTask<Object, Integer, String> {

	private String TAG = "RefreshBLEAccessTask";
	
	private VehicleListActivity activity;
	
	public RefreshBLEAccessTask(VehicleListActivity activity) {
		super();
		
		this.activity = activity;
	}
	
	@Override
	protected String doInBackground(Object... args) {
		
		// whether or not the BLE access refresh was successful or not
		boolean bleAccessSuccessful = false;
		
		bleAccessSuccessful = refreshBLEAccess(activity);
		
		// We need a reference to the handler object to be able to pass messages back 
		// to the UI Thread
		Handler handler = (Handler) args[0];
		
		// Create the message for passing back to the Handler on the UI Thread
		Message message = new Message();
		
		message.obj = (Object) true;
		
		// Tell the Handler whether the refresh was successful or not
		if (bleAccessSuccessful)
			message.what=1;
		else
			message.what=0;
		
		handler.sendMessage(message);
		
		return "";
	}
	
	private boolean refreshBLEAccess(Activity activity) {
		boolean result = false;
		
		try {
			// Obtain the user ID from the shared preferences
			// This is set when a successful login occurs
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
			int userId = settings.getInt("userID", 0);
			
			result = JSONLoginUserHelper.refreshBLEAccess(userId, Constants.SERVER_URL, activity);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return result;
	}
	
	
}
