/*
 * Lets the user choose a new set point for one zone of a reefer unit and send it, over Bluetooth
 * LE or through a task given the server URL. onCreate reads the reefer, Bluetooth address,
 * connection flag and zone from the intent, binds BluetoothLeService and connects when an address
 * is known. onStart registers for GATT broadcasts that keep mBluetoothConnected current, then
 * either fetches HMI details or builds the picker straight away. The picker lists whole degrees in
 * the unit of the "tempSetting" preference, and the chosen entry becomes currentSetPoint.
 * Confirming runs UpdateSetpointTask, whose handler reports success, shows an error or forces a
 * logout.
 */
package com.dortanor.android.reefer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.bluetooth.BluetoothLeService;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.helper.Helper;
import com.dortanor.android.reefer.task.HMIDetailsTask;
import com.dortanor.android.reefer.task.UpdateSetpointTask;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SetpointActivity extends Activity {

	/**
	 * Log tag for this screen's messages, kept per instance rather than static.
	 */
	private String TAG = "SetpointActivity";
	private SharedPreferences mPrefs;
	private Reefer reefer;
	/**
	 * Set point shown and sent, in whole degrees of tempType; onValueChange overwrites it when the
	 * picker moves.
	 */
	private int currentSetPoint;
	/**
	 * "C" or "F", read from the "tempSetting" preference in onStart; it picks the picker range and
	 * the unit code sent with the update.
	 */
	private String tempType;
	private static String SET_POINT_UPDATE = "Set Point Update";
	/**
	 * Zone whose set point is edited; 2 and 3 pick those set points, and any other value,
	 * including this default of 1, uses set point 1.
	 */
	private int setPointZone = 1;
	private TextView tvCurrentSetpoint;
	private NumberPicker sbSetPoint;
	private ProgressDialog mProgressDialogUpdating;
	private ProgressDialog mProgressDialogGetting;
	private Handler mUpdateSetpointHandler;
	private UpdateSetpointTask mUpdateSetpointTask;
	private Handler mGetHMIDetailsHandler;
	private HMIDetailsTask mGetHMIDetailsTask;
	private Tracker googleAnalytics;
	/**
	 * Labels shown by the picker; the picker value is an index into this array, so both must be
	 * rebuilt together.
	 */
	private String[] nums = null;
	private String mDeviceAddress;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Latest known link state, set by connect results and GATT broadcasts, and handed to
	 * UpdateSetpointTask.
	 */
	private boolean mBluetoothConnected = false;
	/**
	 * Connection flag received from the launching intent and only passed on to the activities
	 * opened from the menu.
	 */
	private Boolean mConnected;

	/**
	 * Intent listener for Bluetooth LE GATT events.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Connect and disconnect broadcasts update mBluetoothConnected; two-way command and
			// data-write broadcasts carry a string payload under the same key as their action,
			// which displayData only logs.
			final String action = intent.getAction();
			if ("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				Log.i("GATT CONNECTED 1", "OK");
				mBluetoothConnected = true;
				updateConnectionState(R.string.connected);
				Log.i("GATT CONNECTED 2", "OK");
			} else if ("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				mBluetoothConnected = false;
				updateConnectionState(R.string.disconnected);
				Log.i("GATT DISCONNECTED", "OK");
			} else if ("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.i("GATT SERVICE DISCOVERED", "OK");
			} else if ("com.dortanor.android.reefer.bluetooth.le.TWO_WAY_COMMAND".equals(action)) {
				Log.i("TWO COMMAND RETURN", "OK");
				displayData(intent.getStringExtra("com.dortanor.android.reefer.bluetooth.le.TWO_WAY_COMMAND"));
			} else if ("com.dortanor.android.reefer.bluetooth.le.ACTION_DATA_WRITE".equals(action)) {
				Log.i("WRITE DATA RETURN", "OK");
				displayData(intent.getStringExtra("com.dortanor.android.reefer.bluetooth.le.ACTION_DATA_WRITE"));
			}
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {

			// The local binder gives direct access to the service instance, so calls below run in
			// this process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.initialize();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
			// Connecting here covers the case where the service binds after onCreate, when
			// connectToBluetooth found mBluetoothLeService still null.
			mBluetoothConnected = mBluetoothLeService.connect(mDeviceAddress);

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothConnected = false;
			// With the service gone, later connect attempts in onStart and connectToBluetooth are
			// skipped by their null checks.
			mBluetoothLeService = null;
		}
	};

	/**
	 * Posts to the UI thread because broadcasts may arrive off it; at present the posted task only
	 * logs the resource id.
	 */
	private void updateConnectionState(final int resourceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Log.i("Connection State", "Res ID:" + resourceId);
			}
		});
	}

	private void displayData(String data) {
		if (data != null) {
			Log.i("Data", data);
		}
	}

	/**
	 * Builds the filter registered in onStart; the receiver reacts to five of these six actions
	 * and ignores SET_POINT_COMMAND.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.SET_POINT_COMMAND");
		intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.TWO_WAY_COMMAND");
		intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_DATA_WRITE");
		intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		return intentFilter;
	}

	/**
	 * Does nothing until the service is bound; onServiceConnected and onStart retry the connection
	 * once it is.
	 */
	private void connectToBluetooth(String mDeviceAddress) {
		Log.i(TAG, "Connecting:" + mDeviceAddress);
		if (mBluetoothLeService != null) {
			final boolean result = mBluetoothLeService.connect(mDeviceAddress);
			mBluetoothConnected = result;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");

		googleAnalytics = ((TKReeferApplication) getApplication())
				.getTracker(TKReeferApplication.TrackerName.APP_TRACKER);
		googleAnalytics.setScreenName("TwoWayCommands");
		googleAnalytics.enableAutoActivityTracking(true);
		// BIND_AUTO_CREATE starts the service if needed; the binding lasts until onDestroy unbinds
		// it.
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.setpoint);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.actionbar);

		TextView tvTitle = (TextView) findViewById(R.id.actionBarTitle);
		tvTitle.setText(SET_POINT_UPDATE);

		// Preferences must be loaded here because onStart reads tempSetting from mPrefs right
		// after onCreate.
		getLatestPreferences();
		if (getIntent().getExtras() != null) {
			reefer = (Reefer) getIntent().getSerializableExtra("reefer");
			mDeviceAddress = (String) getIntent().getSerializableExtra("bluetoothAddress");
			mConnected = (Boolean) getIntent().getSerializableExtra("blueToothConnected");
			// The launching intent must carry setPointZone whenever it has extras, since the
			// Integer is unboxed into an int.
			setPointZone = (Integer) getIntent().getSerializableExtra("setPointZone");
			TextView cspzone = (TextView) findViewById(R.id.currentSetpointZone);
			cspzone.setText("Zone " + setPointZone);
			// Zones 2 and 3 read their own set point. Any other zone number keeps set point 1.
			if (setPointZone == 2) {
				currentSetPoint = (int) Math.round(reefer.getSetPoint2());
			} else if (setPointZone == 3) {
				currentSetPoint = (int) Math.round(reefer.getSetPoint3());
			} else {
				currentSetPoint = (int) Math.round(reefer.getSetPoint1());
			}
			// A vehicle id of 0 counts as no reefer selected; then an alert sends the user back to
			// the vehicle list instead of connecting.
			if ((reefer != null) && (reefer.getVehicleId() != 0)) {
				if (mDeviceAddress != null) {
					connectToBluetooth(mDeviceAddress);
				}
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("No TK Reefer Selected!").setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(SetpointActivity.this, VehicleListActivity.class);
								startActivity(intent);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}

		}

	}

	/**
	 * Called from every onStart; it decides whether HMI details must be fetched before the picker
	 * can be built.
	 */
	@SuppressWarnings("unchecked")
	private void startBackgroundTask() {
		Log.v(TAG, "startBackgroundTask");

		// Re-reads the extras so the fields match the intent even if they changed since onCreate.
		if (getIntent().getExtras() != null) {
			reefer = (Reefer) getIntent().getSerializableExtra("reefer");
			mDeviceAddress = (String) getIntent().getSerializableExtra("bluetoothAddress");
			mConnected = (Boolean) getIntent().getSerializableExtra("blueToothConnected");
		}
		// Without a Bluetooth address the details come from HMIDetailsTask; with one, the picker
		// is built at once from the reefer already held.
		if (mDeviceAddress == null || mDeviceAddress.isEmpty()) {
			mProgressDialogGetting = ProgressDialog.show(this, "", getString(R.string.loading_message), true);
			mProgressDialogGetting.setCancelable(true);
			// Cancelling the loading dialog closes the whole screen rather than showing a picker
			// without data.
			mProgressDialogGetting.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.v(TAG, "Background task cancelled.");
					finish();
				}
			});
			mGetHMIDetailsHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.v(TAG, "onCreate handleMessage");

					if (mProgressDialogGetting != null)
						mProgressDialogGetting.dismiss();
					// what == 1 means the details arrived; processTempTypeData currently returns
					// the reefer unchanged, so the picker uses the reefer already held.
					if (msg.what == 1) {
						Log.v(TAG, "Got SetPoint Details");
						reefer = processTempTypeData(reefer);
						buildSetPointsUI();
					} else {

						// On failure the screen falls back to the reefer from the intent, and only
						// a missing reefer or a vehicle id of 0 leads to the selection alert.
						if (getIntent().getExtras() != null) {
							reefer = (Reefer) getIntent().getSerializableExtra("reefer");
							mDeviceAddress = (String) getIntent().getSerializableExtra("bluetoothAddress");
							mConnected = (Boolean) getIntent().getSerializableExtra("blueToothConnected");

							if ((reefer != null) && (reefer.getVehicleId() != 0)) {
								reefer = processTempTypeData(reefer);
								buildSetPointsUI();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(SetpointActivity.this);
								builder.setMessage("No TK Reefer Selected!").setCancelable(false)
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												Intent intent = new Intent(SetpointActivity.this,
														VehicleListActivity.class);
												startActivity(intent);
											}
										});
								AlertDialog alert = builder.create();
								alert.show();
							}
						}

					}
				}
			};
			// The handler is passed as the first argument so the task can report back on the UI
			// thread with what == 1 for success.
			mGetHMIDetailsTask = new HMIDetailsTask(this);
			mGetHMIDetailsTask.execute(mGetHMIDetailsHandler, reefer.getVehicleId(), reefer.getVehicleName());
		} else {
			buildSetPointsUI();
		}

	}

	@Override
	protected void onStop() {
		Log.v(TAG, "onStop");
		super.onStop();
		// Dialogs are dismissed so none stays attached to a stopped window.
		if (mProgressDialogUpdating != null)
			mProgressDialogUpdating.dismiss();
		if (mProgressDialogGetting != null)
			mProgressDialogGetting.dismiss();
		// Paired with the registration in onStart
		unregisterReceiver(mGattUpdateReceiver);

	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");

		super.onPause();
		if (mProgressDialogUpdating != null)
			mProgressDialogUpdating.dismiss();
		if (mProgressDialogGetting != null)
			mProgressDialogGetting.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Matches the bindService in onCreate; clearing the field stops later calls from using the
		// released service.
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read on each start so a unit changed in settings applies when the user returns to this
		// screen.
		tempType = mPrefs.getString("tempSetting", "C");

		// Registered here and unregistered in onStop, so broadcasts are only handled while the
		// screen is visible.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		if (mBluetoothLeService != null) {
			final boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
			mBluetoothConnected = result;
		}
		// Builds or fetches the picker before currentSetPoint is recomputed below, so the picker
		// position set in setupSetPoint uses the value from onCreate or the last pick.
		startBackgroundTask();
		if (setPointZone == 2) {
			currentSetPoint = (int) Math.round(reefer.getSetPoint2());
		} else if (setPointZone == 3) {
			currentSetPoint = (int) Math.round(reefer.getSetPoint3());
		} else {
			currentSetPoint = (int) Math.round(reefer.getSetPoint1());
		}
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();

	}

	// Populate the application UI with the latest set points.
	private void buildSetPointsUI() {
		// Looks up the views, fills the picker with the allowed range in the current unit, places
		// it on the current set point and wires the Update button.
		Typeface lightTypeFace = Typeface.createFromAsset(getAssets(), "fonts/Helvetica35Thin.ttf");
		tvCurrentSetpoint = (TextView) findViewById(R.id.currentSetpointDesc);
		tvCurrentSetpoint.setTypeface(lightTypeFace);

		sbSetPoint = (NumberPicker) findViewById(R.id.sbSetPoint);
		// Blocking descendant focus keeps the picker's text field from taking focus and opening
		// the keyboard.
		sbSetPoint.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		sbSetPoint.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return Integer.toString(value);
			}
		});
		// Fahrenheit uses a default range of -31 to 89; when the reefer has an Optiset profile or
		// flag, its Celsius limits are converted, for example -20 °C gives -4 and 30 °C gives 86.
		if (tempType.equals("F")) {

			double OptisetMin = -31d;
			double OptisetMax = 89d;
			if ((reefer.getOptisetProfile() != null && !reefer.getOptisetProfile().equalsIgnoreCase(""))
					|| reefer.isOptisetPresent()) {
				// In Fahrenheit
				OptisetMin = Math.round(reefer.getOptisetMin() * 9.0 / 5.0 + 32.0);
				OptisetMax = Math.round(reefer.getOptisetMax() * 9.0 / 5.0 + 32.0);
			}
			// The sum of absolute values equals the span only when the range crosses zero, for
			// example 31 + 89 = 120 gives 121 entries from -31.0 to 89.0; ranges wholly above or
			// below zero are handled separately.
			double minMax = Math.abs(OptisetMin) + Math.abs(OptisetMax);

			int sbLength = (int) (minMax + 1);
			int sbLength2 = (int) (minMax);
			if (OptisetMin > 0 || OptisetMax < 0) {

				// For a range wholly above zero the span is max minus min, for example 35 to 46
				// gives 11 and 12 entries from 35.0 to 46.0.
				if (OptisetMin > 0) {
					int sbLength3 = (int) (Math.abs(OptisetMax) - Math.abs(OptisetMin));
					sbSetPoint.setMinValue(0);
					sbSetPoint.setMaxValue(sbLength3);
					nums = new String[sbLength3 + 1];
					for (int i = 0; i <= sbLength3; i++) {

						nums[i] = String.valueOf(OptisetMin);
						OptisetMin = OptisetMin + 1;

					}

				}
				// For a range wholly below zero the span is the distance between the limits, for
				// example -30 to -10 gives 20 and 21 entries from -30.0 to -10.0.
				if (OptisetMax < 0) {
					int sbLength4 = (int) (Math.abs(OptisetMin - OptisetMax));
					sbSetPoint.setMinValue(0);
					sbSetPoint.setMaxValue(sbLength4);
					nums = new String[sbLength4 + 1];
					for (int i = 0; i <= sbLength4; i++) {

						nums[i] = String.valueOf(OptisetMin);
						OptisetMin = OptisetMin + 1;

					}

				}

			} else {
				// Picker indices run from 0 to the span, and each entry is one degree above the
				// previous, written with String.valueOf(double) such as "-31.0".
				sbSetPoint.setMinValue(0);
				sbSetPoint.setMaxValue(sbLength2);
				nums = new String[sbLength];
				for (int i = 0; i < sbLength; i++) {

					nums[i] = String.valueOf(OptisetMin);
					OptisetMin = OptisetMin + 1;

				}
			}
			// Wrapping is off so the wheel stops at the range ends instead of jumping from the
			// warmest to the coldest value.
			sbSetPoint.setWrapSelectorWheel(false);
			sbSetPoint.setDisplayedValues(nums);
			sbSetPoint.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					// The label at the new index is parsed back, so index 31 in the default
					// Fahrenheit range gives "0.0" and a set point of 0.
					Double fahrenheitTemp = Double.parseDouble(nums[newVal]);

					currentSetPoint = fahrenheitTemp.intValue();
					Log.i("currentSetPoint ## ", String.valueOf(currentSetPoint));

				}
			});
		} else {
			// In Celsius
			double OptisetMin = -35D;
			double OptisetMax = 32D;
			// Celsius uses -35 to 32 by default or the Optiset limits as they are, with no
			// conversion.
			if ((reefer.getOptisetProfile() != null && !reefer.getOptisetProfile().equalsIgnoreCase(""))
					|| reefer.isOptisetPresent()) {
				OptisetMin = reefer.getOptisetMin();
				OptisetMax = reefer.getOptisetMax();
			}

			// Default Celsius trace: 35 + 32 = 67, so the picker runs from 0 to 67 with 68 labels
			// from -35.0 to 32.0.
			double minMax = Math.abs(OptisetMin) + Math.abs(OptisetMax);

			int sbLength = (int) (minMax + 1);
			int sbLength2 = (int) (minMax);
			if (OptisetMin > 0 || OptisetMax < 0) {

				if (OptisetMin > 0) {
					int sbLength3 = (int) (Math.abs(OptisetMax) - Math.abs(OptisetMin));
					sbSetPoint.setMinValue(0);
					sbSetPoint.setMaxValue(sbLength3);
					nums = new String[sbLength3 + 1];
					for (int i = 0; i <= sbLength3; i++) {

						nums[i] = String.valueOf(OptisetMin);
						OptisetMin = OptisetMin + 1;

					}

				}
				if (OptisetMax < 0) {
					// Same span rule as the Fahrenheit branch, for example -25 to -5 gives 20 and
					// 21 labels.
					int sbLength4 = (int) (Math.abs(OptisetMin - OptisetMax));
					sbSetPoint.setMinValue(0);
					sbSetPoint.setMaxValue(sbLength4);
					nums = new String[sbLength4 + 1];
					for (int i = 0; i <= sbLength4; i++) {

						nums[i] = String.valueOf(OptisetMin);
						OptisetMin = OptisetMin + 1;

					}

				}

			} else {
				// Index 35 in the default Celsius range holds "0.0", since entries start at -35.0.
				sbSetPoint.setMinValue(0);
				sbSetPoint.setMaxValue(sbLength2);
				nums = new String[sbLength];
				for (int i = 0; i < sbLength; i++) {

					nums[i] = String.valueOf(OptisetMin);
					OptisetMin = OptisetMin + 1;

				}
			}

			sbSetPoint.setWrapSelectorWheel(false);
			sbSetPoint.setDisplayedValues(nums);
			sbSetPoint.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					// Labels are whole degrees, so intValue loses nothing when turning them back
					// into the set point.
					Double celsiusTemp = Double.parseDouble(nums[newVal]);
					currentSetPoint = celsiusTemp.intValue();
					Log.i("currentSetPoint ## ", String.valueOf(currentSetPoint));

				}
			});

		}

		// Must run after nums is filled, because it finds the picker position by searching those
		// labels.
		setupSetPoint();

		// Clicking Update only asks for confirmation; nothing is sent until the dialog is
		// confirmed.
		Button btnUpdate = (Button) findViewById(R.id.bnUpdate);
		btnUpdate.setTypeface(lightTypeFace);
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "Update button clicked");
				displayUpdateConfirm();
			}
		});
	}

	/**
	 * On confirm, shows a sending dialog, installs the handler that reports the task result, then
	 * starts the update; Cancel sends nothing.
	 */
	private void displayUpdateConfirm() {
		AlertDialog.Builder sendCommand = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.setpointUpdate).setMessage(R.string.sureSetpointUpdate);
		sendCommand.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				sendGoogleEvent("SetPoint Update", "Confirm");
				String message = getString(R.string.sending_message);

				final ProgressDialog mProgressDialog = ProgressDialog.show(SetpointActivity.this, "", message, true);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.v(TAG, "Background task cancelled.");
					}
				});
				// The handler must exist before updateSetpoint, which passes it to the task to
				// receive the result.
				mUpdateSetpointHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Log.v(TAG, "Setpoint Update");

						String title = "";
						String msgBox = "";
						boolean inError = false;
						// what == 1 is success; otherwise msg.obj holds an error key or text, so
						// it must not be null.
						if (msg.what == 1) {
							if (mProgressDialogUpdating != null)
								mProgressDialogUpdating.dismiss();

							Toast.makeText(SetpointActivity.this, "Setpoint Update Send Success", Toast.LENGTH_LONG)
									.show();
						} else {
							if (mProgressDialogUpdating != null)
								mProgressDialogUpdating.dismiss();
							// Two logon error keys mean the account can't be used now; they get a
							// dialog whose OK forces a logout, and any other error is shown as a
							// toast.
							if ("logon.error.password.userLockedOut".equals(msg.obj.toString())) {
								title = "SetPoint Update Error";
								msgBox = "User locked out of TKReefer for 30 minutes due to multiple failed login attempts.";
								inError = true;
							} else if ("logon.error.password.outOfDate".equals(msg.obj.toString())) {
								title = "SetPoint Update Error";
								msgBox = "Your password for TKReefer needs to be changed\nPlease go to the TracKing website.";
								inError = true;
							}
							if (!inError) {
								Toast.makeText(SetpointActivity.this, msg.obj.toString(), Toast.LENGTH_LONG)
										.show();
							} else {

								new AlertDialog.Builder(SetpointActivity.this).setTitle(title).setCancelable(false)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

												forceLogout();

											}

										}).setMessage(msgBox).show();
							}
						}

						// The sending dialog is closed here on any result, successful or not.
						mProgressDialog.cancel();
					}
				};
				updateSetpoint();
			}
		});

		sendCommand.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				sendGoogleEvent("Setpoint Update", "Cancel");
			}
		});
		sendCommand.show();
	}

	/**
	 * Helper.forceLogout works on the stored preferences, and the splash screen is opened
	 * afterwards.
	 */
	private void forceLogout() {
		Helper.forceLogout(mPrefs);
		startActivity(new Intent(getApplicationContext(), SplashScreenActivity.class));
	}

	/**
	 * Shows the current set point and moves the picker onto its label; NO_TEMP is shown as 0.0
	 * instead of the raw constant.
	 */
	private void setupSetPoint() {
		Log.d("SetPoint setup", "Current SetPoint:" + reefer.getSetPoint1());
		// NO_TEMP is treated specially and shown as 0.0 rather than as a number.
		if (currentSetPoint != Constants.NO_TEMP) {
			tvCurrentSetpoint.setText("Current Set Point: " + currentSetPoint + " \u00B0" + tempType);
		} else {
			tvCurrentSetpoint.setText("Current Set Point: 0.0 \u00B0" + tempType);

		}
		double roundedSetPoint;
		if (nums != null) {
			List<String> numsarr = new ArrayList<String>(Arrays.asList(nums));
			roundedSetPoint = Math.round(currentSetPoint);
			// Labels are doubles written as strings, so the int is converted the same way, for
			// example 5 becomes "5.0"; a value outside the range gives -1.
			int lastIndexOf = numsarr.lastIndexOf(String.valueOf(Double.valueOf(roundedSetPoint)));
			sbSetPoint.setValue(lastIndexOf);
			numsarr.clear();
		}

	}

	private void updateSetpoint() {
		Log.v(TAG, "updateSetpoint");

		// The analytics label carries the zone, for example "UpdateSetPoint 2".
		googleAnalytics.send(new HitBuilders.EventBuilder().setCategory("UI Action").setAction("Action")
				.setLabel("UpdateSetPoint " + setPointZone).build());

		String message = getString(R.string.updating_setpoint_message);

		// Cancelling this dialog finishes the activity, unlike the sending dialog whose cancel
		// only logs.
		mProgressDialogUpdating = ProgressDialog.show(this, "", message, true);
		mProgressDialogUpdating.setCancelable(true);
		mProgressDialogUpdating.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.v(TAG, "Background task cancelled.");
				finish();
			}
		});

		int setPointValue = currentSetPoint;

		// Unit code sent to the task: 1 for Celsius and 2 for Fahrenheit, the only two values
		// tempType can pick here.
		int setPointUnit = 1;
		if (tempType.equals("F")) {
			setPointUnit = 2;
		}

		// Falls back to 0 when no userID has been stored.
		int userId = mPrefs.getInt("userID", 0);

		String url = Constants.SERVER_URL;
		// The task gets both the link state and the service so it can choose how to deliver the
		// update.
		mUpdateSetpointTask = new UpdateSetpointTask(this, setPointZone, setPointValue, setPointUnit,
				reefer.getVehicleId(), userId, url, mBluetoothConnected, mBluetoothLeService);
		mUpdateSetpointTask.execute(mUpdateSetpointHandler);
	}

	// Get the latest preferences.
	private void getLatestPreferences() {
		Log.v(TAG, "getLatestPreferences");
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		// The factory styles old icon-menu item views after inflation; returning null for every
		// other name leaves them to the default inflater.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, final Context context, final AttributeSet attrs) {
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {

					try { // Ask the LayoutInflater to create the view
						LayoutInflater f = LayoutInflater.from(context);
						final View view = f.createView(name, null, attrs);
						// Style the menu item text once the view has been set up
						new Handler().post(new Runnable() {
							public void run() {

								// sets the text size
								((TextView) view).setTextSize(15);

								// Set custom font
								Typeface typeface = Typeface.createFromAsset(getAssets(),
										"fonts/Helvetica35Thin.ttf");
								((TextView) view).setTypeface(typeface);

								// sets the text color
								((TextView) view).setTextColor(
										getResources().getColor(R.color.grey_background_colour));
							}
						});
						// The view is returned right away and only styled later by the posted
						// runnable.
						return view;
					} catch (InflateException e) {
						/* LayoutInflater cannot find the view, returns null */
					} catch (ClassNotFoundException e) {
					}
				}
				return null;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each menu target gets the same three extras this screen received, so it can open without
	 * asking for the reefer again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "Item selected: " + item.getTitle());
		Intent intent;

		switch (item.getItemId()) {
		case R.id.hmi:
			intent = new Intent(this, HMIActivity.class);
			intent.putExtra("reefer", reefer);
			intent.putExtra("bluetoothAddress", mDeviceAddress);
			intent.putExtra("blueToothConnected", mConnected);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
			break;
		case R.id.settings:
			intent = new Intent(this, UserSettingsActivity.class);
			intent.putExtra("reefer", reefer);
			intent.putExtra("bluetoothAddress", mDeviceAddress);
			intent.putExtra("blueToothConnected", mConnected);
			startActivity(intent);
			break;
		case R.id.tkLocations:
			intent = new Intent(this, DealerListActivity.class);
			intent.putExtra("reefer", reefer);
			intent.putExtra("bluetoothAddress", mDeviceAddress);
			intent.putExtra("blueToothConnected", mConnected);
			startActivity(intent);
			break;

		default:
			break;
		}
		// Returns false for every item, including the handled ones.
		return false;
	}

	public void setReefer(Reefer reefer) {
		this.reefer = reefer;
	}

	/**
	 * Returns the reefer as given; it only logs.
	 */
	private Reefer processTempTypeData(Reefer currentTemps) {
		Log.v(TAG, "processHMIData");
		return currentTemps;
	}

	/**
	 * Only a "Confirm" result is sent to analytics, so the Cancel call reports nothing.
	 */
	private void sendGoogleEvent(String eventName, String result) {
		if ("Confirm".equals(result)) {
			googleAnalytics.send(new HitBuilders.EventBuilder().setCategory("UI Action").setAction("Action")
					.setLabel(eventName).build());
		}
	}

}
