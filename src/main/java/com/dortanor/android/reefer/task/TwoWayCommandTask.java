package com.dortanor.android.reefer.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dortanor.android.reefer.TwoWayCommandsActivity;
import com.dortanor.android.reefer.bluetooth.BluetoothLeService;
import com.dortanor.android.reefer.json.JSONTwoWayCommandHelper;

/**
 * Sends a Two Way Command to the Reefer, over Bluetooth or over data
 * 
 */
public class TwoWayCommandTask extends AsyncTask<Object, Void, Boolean> {
	
	private String TAG = "TwoWayCommandTask";
	
	private TwoWayCommandsActivity _twoWayCommandsActivity;
	private int _commandType;
	private int _vehicleId;
	private int _userId;
	private String _serverUrl;
	
	private boolean overBluetooth=false;
	private BluetoothLeService bluetoothLeService;
	
	public TwoWayCommandTask(TwoWayCommandsActivity twoWayCommandsActivity, int commandId,
			int vehicleId, int userId, String serverUrl, boolean overBluetooth,
			BluetoothLeService bluetoothLeService) {
		super();
		_twoWayCommandsActivity = twoWayCommandsActivity;
		_commandType = commandId;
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
		
		boolean commandSuccessful = false;
		
		if (overBluetooth) {
			// OVER BLUETOOTH
			
			Log.d(TAG, "sending TwoWay Command over Bluetooth");
			
			// Writes the TwoWay Command to the Bluetooth peripheral
			bluetoothLeService.writeTwoWayCommand(_commandType,_userId,_vehicleId);
			
			// assume it was successful
			commandSuccessful = true;
		
		} else {
			// OVER DATA
			
			Log.d(TAG, "sending TwoWay Command over Data");
			
			// Makes the Two Way Command to the Reefer
			commandSuccessful = JSONTwoWayCommandHelper.performCommand(_commandType, _vehicleId, 
					_userId, _serverUrl, _twoWayCommandsActivity);
			
		}
		
		// pass the results back to the handler 
		Message message = new Message();
		message.obj = commandSuccessful;
		
		// Tell the Handler whether the command was successfully sent or not
		if (commandSuccessful) {
			message.what=1;
			message.obj = commandSuccessful;
		}
		else {
			message.what=0;
			if (!overBluetooth)
				message.obj = JSONTwoWayCommandHelper.returnErrorMessage;
		}
		
		((Handler) args[0]).sendMessage(message);
		
		return commandSuccessful;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
}
