package com.dortanor.android.reefer.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dortanor.android.reefer.data.Reefer;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Bound service that connects to a reefer unit over Bluetooth LE, reads its packets, decodes them
 * with {@link BluetoothReefer} into one {@link Reefer} and tells the screens by broadcast.
 * <p>
 * The unit offers one GATT service, {@link #REEFER_SERVICE}, with one characteristic per packet
 * kind. On connection the service reads GET_INFO, the three zones, the logger sensors, MISC, then
 * Optiset, diesel/VP and TouchPrint where the unit has them, and ALARM last, each broadcast as
 * the action of the same name with the accumulated reefer as the "reefer" extra. Events arrive as
 * notifications on {@link #EVENT}.
 * <p>
 * Commands are written to {@link #COMMAND}, little-endian:
 * <ul>
 * <li>two-way command: [0] command code, [1..4] user id (int32), [5..8] vehicle id (int32);</li>
 * <li>set point: [0] {@link #SET_POINT} (2, not a command code), [1] zone 1..3, [2..5] user id
 * (int32), [6..7] set point in 1/32 °C (int16, the temperature word of the packets).</li>
 * </ul>
 * The unit answers each write by a notification on {@link #COMMAND} whose byte [0] is 0 on
 * success; it is broadcast as TWO_WAY_COMMAND with the Boolean extra "2WayResponse".
 */
public class BluetoothLeService extends Service {

	private static final String TAG = BluetoothLeService.class.getSimpleName();
	private static final String PREFIX = "com.dortanor.android.reefer.bluetooth.le.";

	public static final UUID REEFER_SERVICE = uuid(0x00);
	public static final UUID GET_INFO = uuid(0x01);
	public static final UUID ZONE1_INFO = uuid(0x02);
	public static final UUID ZONE2_INFO = uuid(0x03);
	public static final UUID ZONE3_INFO = uuid(0x04);
	public static final UUID LOGGER_SENSOR_INFO = uuid(0x05);
	public static final UUID MISC_HMI_INFO = uuid(0x06);
	public static final UUID ALARM_INFO = uuid(0x07);
	public static final UUID EVENT = uuid(0x08);
	public static final UUID OPTISET_INFO = uuid(0x09);
	public static final UUID DIESEL_VP_INFO = uuid(0x0a);
	public static final UUID TOUCHPRINT_INFO = uuid(0x0b);
	public static final UUID COMMAND = uuid(0x0c);
	/** The standard Client Characteristic Configuration descriptor. */
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** First byte of a set-point write. */
	public static final int SET_POINT = 2;

	/** The packets read on connection, in the order the HMI screen needs them. */
	private static final UUID[] READ_ORDER = { GET_INFO, ZONE1_INFO, ZONE2_INFO, ZONE3_INFO, LOGGER_SENSOR_INFO,
			MISC_HMI_INFO, OPTISET_INFO, DIESEL_VP_INFO, TOUCHPRINT_INFO, ALARM_INFO };
	private static final String[] READ_ACTIONS = { "GET_INFO", "ZONE1_INFO", "ZONE2_INFO", "ZONE3_INFO",
			"LOGGER_SENSOR_INFO", "MISC_HMI_INFO", "OPTISET_INFO", "DIESEL_VP_INFO", "TOUCHPRINT_INFO", "ALARM_INFO" };

	private static UUID uuid(int code) {
		return UUID.fromString(String.format("7e1f00%02x-5a2c-4d6b-8f3e-2b9d6c1a0e47", code));
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private final BluetoothReefer mDecoder = new BluetoothReefer();
	private final LinkedList<BluetoothGattCharacteristic> mReads = new LinkedList<BluetoothGattCharacteristic>();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;
	private Reefer mReefer = new Reefer();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** Finds the Bluetooth adapter; false when the device has none. Safe to call again. */
	public boolean initialize() {
		if (mBluetoothAdapter == null) {
			BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager != null) {
				mBluetoothAdapter = manager.getAdapter();
			}
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the unit at the address; the result comes as ACTION_GATT_CONNECTED. A live or
	 * pending connection to the same unit is reused. False for a null or empty address.
	 */
	public boolean connect(String address) {
		if (address == null || address.isEmpty() || !initialize()) {
			return false;
		}
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			return true;
		}
		disconnect();
		mReefer = new Reefer();
		mBluetoothDeviceAddress = address;
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	/** Drops the connection. No ACTION_GATT_DISCONNECTED follows a disconnect the app asked for. */
	public void disconnect() {
		BluetoothGatt gatt = mBluetoothGatt;
		mBluetoothGatt = null;
		mBluetoothDeviceAddress = null;
		mReads.clear();
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
	}

	public void writeTwoWayCommand(int command, int userId, int vehicleId) {
		byte[] value = new byte[9];
		value[0] = (byte) command;
		putInt(value, 1, userId);
		putInt(value, 5, vehicleId);
		write(value);
	}

	public void writeTwoWayCommand(int zone, int userId, float setPointCelsius) {
		byte[] value = new byte[8];
		value[0] = SET_POINT;
		value[1] = (byte) zone;
		putInt(value, 2, userId);
		int word = Math.round(setPointCelsius * 32);
		value[6] = (byte) word;
		value[7] = (byte) (word >> 8);
		write(value);
	}

	private static void putInt(byte[] value, int offset, int number) {
		for (int i = 0; i < 4; i++) {
			value[offset + i] = (byte) (number >> (8 * i));
		}
	}

	private void write(byte[] value) {
		BluetoothGatt gatt = mBluetoothGatt;
		BluetoothGattService service = gatt == null ? null : gatt.getService(REEFER_SERVICE);
		if (service == null || service.getCharacteristic(COMMAND) == null) {
			Log.e(TAG, "No unit connected to write to");
			return;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(COMMAND);
		characteristic.setValue(value);
		gatt.writeCharacteristic(characteristic);
	}

	private void broadcast(String action) {
		sendBroadcast(new Intent(PREFIX + action));
	}

	private void broadcastReefer(String action) {
		sendBroadcast(new Intent(PREFIX + action).putExtra("reefer", mReefer));
	}

	/** True when the descriptor write started: the next operation waits for its onDescriptorWrite. */
	private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		if (characteristic != null && gatt.setCharacteristicNotification(characteristic, true)) {
			BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
			if (config != null) {
				config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				return gatt.writeDescriptor(config);
			}
		}
		return false;
	}

	private void readNext(BluetoothGatt gatt) {
		if (!mReads.isEmpty()) {
			gatt.readCharacteristic(mReads.peek());
		}
	}

	/** Decodes one packet into the reefer; returns the action to broadcast. */
	private String decode(UUID uuid, byte[] value) {
		for (int i = 0; i < READ_ORDER.length; i++) {
			if (!READ_ORDER[i].equals(uuid)) {
				continue;
			}
			switch (i) {
			case 0:
				mReefer = mDecoder.buildReeferFromBluetooth(value, this, mReefer);
				break;
			case 1:
			case 2:
			case 3:
				mReefer = mDecoder.buildHMIZoneInfo(value, i, mReefer);
				break;
			case 4:
				mReefer = mDecoder.buildLoggerSensorInfo(value, mReefer);
				break;
			case 5:
				mReefer = mDecoder.buildMiscHMIAndAlarmsInfo(value, mReefer,
						PreferenceManager.getDefaultSharedPreferences(this));
				break;
			case 6:
				mReefer = mDecoder.buildOptisetData(value, mReefer);
				break;
			case 7:
				mReefer = mDecoder.buildDieselVPData(value, mReefer);
				break;
			case 8:
				mReefer = mDecoder.buildTouchPrintData(value, mReefer);
				break;
			default:
				mReefer = mDecoder.buildAlarmData(value, mReefer.getNumberOfAlarms(), mReefer);
			}
			return READ_ACTIONS[i];
		}
		return null;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (gatt != mBluetoothGatt) {
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast("ACTION_GATT_CONNECTED");
				if (!gatt.discoverServices()) {
					broadcast("ACTION_GATT_SERVICES_NOT_DISCOVERED");
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mBluetoothGatt = null;
				mBluetoothDeviceAddress = null;
				mReads.clear();
				gatt.close();
				broadcast(status == 133 ? "ACTION_GATT_DISCONNECTED.133" : "ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(REEFER_SERVICE);
			if (gatt != mBluetoothGatt || status != BluetoothGatt.GATT_SUCCESS || service == null) {
				broadcast("ACTION_GATT_SERVICES_NOT_DISCOVERED");
				return;
			}
			broadcast("ACTION_GATT_SERVICES_DISCOVERED");
			mReads.clear();
			for (UUID uuid : READ_ORDER) {
				if (service.getCharacteristic(uuid) != null) {
					mReads.add(service.getCharacteristic(uuid));
				}
			}
			// One GATT operation at a time: EVENT's descriptor, then COMMAND's, then the reads.
			if (!enableNotification(gatt, service.getCharacteristic(EVENT))
					&& !enableNotification(gatt, service.getCharacteristic(COMMAND))) {
				readNext(gatt);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (gatt != mBluetoothGatt) {
				return;
			}
			if (!EVENT.equals(descriptor.getCharacteristic().getUuid())
					|| !enableNotification(gatt, gatt.getService(REEFER_SERVICE).getCharacteristic(COMMAND))) {
				readNext(gatt);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (gatt != mBluetoothGatt || mReads.isEmpty() || mReads.peek() != characteristic) {
				return;
			}
			mReads.poll();
			if (status == BluetoothGatt.GATT_SUCCESS) {
				String action = decode(characteristic.getUuid(), characteristic.getValue());
				if (action != null) {
					broadcastReefer(action);
				}
			}
			readNext(gatt);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			sendBroadcast(new Intent(PREFIX + "ACTION_DATA_WRITE").putExtra(PREFIX + "ACTION_DATA_WRITE",
					"Write " + (status == BluetoothGatt.GATT_SUCCESS ? "done" : "failed, status " + status)));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (gatt != mBluetoothGatt) {
				return;
			}
			byte[] value = characteristic.getValue();
			if (COMMAND.equals(characteristic.getUuid())) {
				boolean success = mDecoder.build2WayResponseFromBluetooth(value);
				sendBroadcast(new Intent(PREFIX + "TWO_WAY_COMMAND").putExtra("2WayResponse", Boolean.valueOf(success))
						.putExtra(PREFIX + "TWO_WAY_COMMAND", success ? "Command accepted" : "Command refused"));
			} else if (EVENT.equals(characteristic.getUuid())) {
				mReefer = mDecoder.buildEventData(value, mReefer, BluetoothLeService.this);
				broadcastReefer("EVENT_INFO");
			}
		}
	};
}
