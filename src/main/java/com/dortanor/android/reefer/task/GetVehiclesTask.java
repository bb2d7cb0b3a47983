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
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.json.JSONGetVehiclesHelper;

import java.util.ArrayList;

/**
 * Gets a list of Vehicles from the Server
 * 
 */
public class GetVehiclesTask extends AsyncTask<Object, Integer, String> {

	private String TAG = "GetVehiclesTask";

	private VehicleListActivity activity;
	
	protected ArrayList<Reefer> vehicleList;
	private String getVehiclesErrorMessage = "";
	
	public GetVehiclesTask(VehicleListActivity parentActivity) {
		super();

		this.vehicleList = new ArrayList<Reefer>();
		activity = parentActivity;
	}

	@Override
	protected String doInBackground(Object... args) {
		
		// whether or not the Vehicle List has been set to the activity or not
		boolean vehicleListLoaded = false;
		
		// We need a reference to the handler object to be able to pass messages back 
		// to the UI Thread
		Handler handler = (Handler) args[0];
		
		this.vehicleList = getReefers(activity);
		
		if (vehicleList!=null && vehicleList.size()>0) {
			activity.setServerVehicleList(vehicleList);
			
			vehicleListLoaded = true;
		}
		
		// Create the message for passing back to the Handler on the UI Thread
		Message message = new Message();
		
		
		// Tell the Handler whether the VehicleList was successfully retrieved or not
		if (vehicleListLoaded)
			message.what=1;
		else {
			message.what=0;
			message.obj = JSONGetVehiclesHelper.returnErrorMessage;
		}
		
		handler.sendMessage(message);
		
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	/**
	 * Makes a service call to the server to get a list of Reefers
	 * @return A list of Reefer objects, or null on error
	 */
	private ArrayList<Reefer> getReefers(Activity activity) {
		
		ArrayList<Reefer> reefers = new ArrayList<Reefer>();
		
		try {
			
			// Get the user id from the shared preferences
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
			int userId = settings.getInt("userID", 0);
			
			reefers = JSONGetVehiclesHelper.getVehicles(userId, Constants.SERVER_URL, activity);
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
		
		return reefers;

	}

}
