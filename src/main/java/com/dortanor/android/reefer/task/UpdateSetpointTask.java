/*
 * Sends a new setpoint for one zone to the reefer and reports the result to a Handler passed as
 * args[0] to execute. The constructor captures every input; doInBackground then takes one of two
 * paths. Over Bluetooth, a type-2 value is converted to Celsius and written through
 * BluetoothLeService, with success assumed. Over data, the value is rounded to a whole number and
 * sent through JSONSetPointHelper.
 */
package com.dortanor.android.reefer.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dortanor.android.reefer.SetpointActivity;
import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.bluetooth.BluetoothLeService;
import com.dortanor.android.reefer.json.JSONSetPointHelper;

public class UpdateSetpointTask extends AsyncTask<Object, Void, Boolean> {
	
	private String TAG = "UpdateSetpointTask";
	
	private SetpointActivity _setpointActivity;
	private int _setPointZone;
	private float _setPointValue;
	private int _temperatureType;
	private int _vehicleId;
	private int _userId;
	private String _serverUrl;
	
	private boolean overBluetooth=false;
	private BluetoothLeService bluetoothLeService;
	
	public UpdateSetpointTask(SetpointActivity setpointActivity,
			int setPointZone, float setPointValue, int temperatureType,
			int vehicleId, int userId, String serverUrl,
			boolean overBluetooth, BluetoothLeService bluetoothLeService) {
		super();
		
		_setpointActivity = setpointActivity;
		_setPointZone = setPointZone;
		_setPointValue = setPointValue;
		_temperatureType = temperatureType;
		_vehicleId = vehicleId;
		_userId = userId;
		_serverUrl = serverUrl;
		
		// vars relating to the over-bluetooth reefer comms
		this.overBluetooth = overBluetooth;
		this.bluetoothLeService = bluetoothLeService;
	}
	
	@Override
	protected Boolean doInBackground(Object... args) {
		Log.v(TAG,"doInBackground");
		
		boolean updateSuccessful = false;
		
		// The Bluetooth branch sets success right after the write without checking the outcome, so
		// only the data branch can report a failure.
		if (overBluetooth) {
			// OVER BLUETOOTH
			
			// A Fahrenheit value (type 2) is sent as Celsius
			if (_temperatureType == 2) {
				// Overwrites the stored value; for example, 41 becomes (41 - 32) * 5 / 9 = 5.0
				// before it is written.
				_setPointValue = convertFahrenheitToCelsius(_setPointValue);
			}
				
			// Writes the setpoint command to the Bluetooth peripheral
			bluetoothLeService.writeTwoWayCommand(_setPointZone,_userId,_setPointValue);
			
			// assume it was successful
			updateSuccessful = true;
		
		} else {
			// OVER DATA

			// send the setpoint update to the server
			updateSuccessful = JSONSetPointHelper.updateSetpoint(
					Constants.UPDATE_SET_PONT, 
					_setPointZone, Math.round(_setPointValue), _temperatureType, 
					_vehicleId, _userId, _serverUrl, _setpointActivity);
			
		}
		
		
		// On success, what is 1 and obj is Boolean true; on failure, what is 0 and obj is
		// JSONSetPointHelper's static returnErrorMessage.
		Message message = new Message();
		
		message.obj = updateSuccessful;
		
		// Tell the Handler whether the setpoint was successfully updated or not
		if (updateSuccessful) {
			message.what=1;
			message.obj = updateSuccessful;
		}
		else {
			message.what=0;
			message.obj = JSONSetPointHelper.returnErrorMessage;
		}
		
		((Handler) args[0]).sendMessage(message);
	
		return updateSuccessful;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	
	// CONVERTERS
	
	private Float convertFahrenheitToCelsius(Float tempFahrenheit) {
		// The subtraction happens before scaling, so 212 gives 180 * 5 / 9 = 100.
		return (tempFahrenheit - 32) * 5 / 9;
	}
	
}
