package com.dortanor.android.reefer.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that connects to a reefer unit over Bluetooth LE.
 */
public class BluetoothLeService extends Service {

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean initialize() {
		return true;
	}

	public boolean connect(String address) {
		return false;
	}

	public void disconnect() {
	}

	public void writeTwoWayCommand(int command, int userId, int vehicleId) {
	}

	public void writeTwoWayCommand(int zone, int userId, float setPointCelsius) {
	}
}
