package com.dortanor.android.reefer.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dortanor.android.reefer.HMIActivity;
import com.dortanor.android.reefer.SetpointActivity;
import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.json.JSONHMIHelper;

/**
 * Updates the Reefer with the Details returned from the server
 */
public class HMIDetailsTask extends AsyncTask<Object, Integer, String> {

	private String TAG = "HMIDetailsTask";
	
	private HMIActivity HMIActivity;
	private SetpointActivity SetpointActivity;

	public HMIDetailsTask(HMIActivity activity) {
		super();
		 
		this.HMIActivity = activity;
	}

	public HMIDetailsTask(SetpointActivity activity) {
		super();
		 
		this.SetpointActivity = activity;
	}

	@Override
	protected String doInBackground(Object... args) {

		// whether or not the HMI data has been set in the Reefer 
		boolean reeferUpdated = false;
		
		Reefer reefer = getHMIDetails((Integer)args[1],(String)args[2]);
			
		if (reefer!=null) {
			if (HMIActivity!=null)
				HMIActivity.setReefer(reefer);
			else if (SetpointActivity!=null)
				SetpointActivity.setReefer(reefer);
			
			reeferUpdated = true;
		}
		
		// We need a reference to the handler object to be able to pass messages back 
		// to the UI Thread
		Handler handler = (Handler) args[0];
				
		// Create the message for passing back to the Handler on the UI Thread
		Message message = new Message();
		
		message.obj = reeferUpdated;
		
		// Tell the Handler whether the HMI Data was successfully set or not
		if (reeferUpdated)
			message.what=1;
		else
			message.what=0;
		
		handler.sendMessage(message);

		return "";
	}
	
	@Override
	protected void onPostExecute(String result) {
	}

	/**
	 * Makes a service call to the server for the latest HMI details
	 * @param vehicleId the id of the vehicle
	 * @param password the password passed to the service
	 * @return the Reefer details, or null on error
	 */
	private Reefer getHMIDetails(Integer vehicleId, String password) {

		Log.v(TAG,"GetHMIDetailsTask: getHMIDetails");
		Log.v(TAG,"HMIDetailsTask: login");
		
		Reefer reefer = new Reefer(vehicleId, null);
		
		try {
			
			if(HMIActivity != null)
				reefer = JSONHMIHelper.getReeferDetails(Constants.SERVER_URL, HMIActivity, vehicleId, password);
			else if(SetpointActivity != null)
				reefer = JSONHMIHelper.getReeferDetails(Constants.SERVER_URL, SetpointActivity, vehicleId, password);
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
		
		return reefer;

	}
	
}
