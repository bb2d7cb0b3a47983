package com.dortanor.android.reefer.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dortanor.android.reefer.AlarmListActivity;
import com.dortanor.android.reefer.HMIActivity;
import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.data.ReeferAlarm;
import com.dortanor.android.reefer.json.JSONHMIHelper;

import java.util.ArrayList;

/**
 * Gets the Alarms from the server.
 */
public class GetAlarmsTask extends AsyncTask<Object, Integer, String> {
	
	private String TAG = "GetAlarmsTask";

	protected ArrayList<ReeferAlarm> alarmsList;
	
	private AlarmListActivity alarmListActivity;
	private HMIActivity activity;
	
	public GetAlarmsTask(AlarmListActivity alarmListActivity) {
		super();
		
		this.alarmsList = new ArrayList<ReeferAlarm>();
		this.alarmListActivity = alarmListActivity;
	}

	public GetAlarmsTask(HMIActivity activity) {
		super();
		
		this.alarmsList = new ArrayList<ReeferAlarm>();
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Object... args) {

		// whether or not the list has been sent to the adapter or not
		boolean gotAlertsList = false;
		
		// We need a reference to the handler object to be able to pass messages back 
		// to the UI Thread
		Handler handler = (Handler) args[0];
		
		alarmsList = getAlarmsList((Integer)args[1]);
		
		if (alarmsList!=null && alarmsList.size()>0) {
			if (activity != null)
				activity.setAlarmsList(alarmsList);
			else
				alarmListActivity.setServerAlarmList(alarmsList);
			
			gotAlertsList = true;
		}
		
		// Create the message for passing back to the Handler on the UI Thread
		Message message = new Message();
		
		message.obj = alarmsList;
		
		// Tell the Handler whether the alarms list was successfully set or not
		if (gotAlertsList)
			message.what=1;
		else
			message.what=0;
		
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
	 * Makes a service call to the server for the latest Reefer alarms
	 * @return a list of ReeferAlarms, or null on error
	 */
	private ArrayList<ReeferAlarm> getAlarmsList(Integer sessionId) {
		
		ArrayList<ReeferAlarm> reefers = new ArrayList<ReeferAlarm>();
		
		try {
			reefers = JSONHMIHelper.getAlarmsDetails(Constants.SERVER_URL,
					activity != null ? activity : alarmListActivity, sessionId);
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
		
		return reefers;

	}


}
