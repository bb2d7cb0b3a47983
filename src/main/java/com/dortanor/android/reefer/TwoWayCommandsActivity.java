/*
 * Shows the list of remote commands for a selected refrigeration unit and, once the user confirms
 * one, sends it through a TwoWayCommandTask. Each task is given the vehicle id, the stored user
 * id, the server URL, the current Bluetooth flag and the bound BluetoothLeService. onCreate binds
 * the Bluetooth service and reads the reefer and device address from the launching intent, then
 * either alerts that no vehicle is selected or builds the list; the service connection then
 * connects to the device. Each command opens a confirm dialog, then a progress dialog, and hands
 * the task a Handler whose reply shows a success toast (what == 1) or an error. A broadcast
 * receiver, registered only between onResume and onPause, keeps mBluetoothConnected in step with
 * GATT connect and disconnect broadcasts.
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
import android.os.Looper;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.bluetooth.BluetoothLeService;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.helper.Helper;
import com.dortanor.android.reefer.task.TwoWayCommandTask;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;

public class TwoWayCommandsActivity extends Activity {

	private String TAG = "TwoWayCommandsActivity";
	/**
	 * These labels are both shown in the list and compared by value in the click handler to pick
	 * the command, so the arrays below must reuse these exact strings.
	 */
	private static String INITIATE_DEFROST = "Initiate Defrost";
	private static String PERFORM_PRE_TRIP = "Perform Pre-Trip";
	private static String CLEAR_ALL_ALARMS = "Clear All Alarms";
	private static String CONTINIOUS_MODE = "Continuous Mode";
	private static String CYCLE_SENTRY_MODE = "Cycle Sentry Mode";
	private static String REMOTE_OFF = "Remote Off";
	private static String REMOTE_ON = "Remote On";

	/**
	 * Static and read from the default preferences key userID in buildCommands (0 when absent),
	 * then passed to every TwoWayCommandTask.
	 */
	private static int userId;
	/**
	 * The selected unit from the launching intent; its vehicle id and reefer type drive the
	 * command list, the defrost zones and every task.
	 */
	private Reefer reefer;
	private CommandArrayAdapter adapter;
	private ListView lv;
	/**
	 * Held so forceLogout can hand it to Helper.forceLogout; filled by getLatestPreferences in
	 * onCreate.
	 */
	private SharedPreferences mPrefs;
	private SharedPreferences preferences;

	/**
	 * Default list for any reefer type other than VP or SP truck; order matters because the
	 * clicked position is mapped back into this array.
	 */
	String[] twoWayCommands = { INITIATE_DEFROST, PERFORM_PRE_TRIP,
			CLEAR_ALL_ALARMS, CONTINIOUS_MODE, CYCLE_SENTRY_MODE, REMOTE_OFF, REMOTE_ON };
	/**
	 * SP trucks get the default list without Remote On, so positions 0 to 5 line up with
	 * twoWayCommands.
	 */
	String[] spTruckTwoWayCommands = { INITIATE_DEFROST, PERFORM_PRE_TRIP, CLEAR_ALL_ALARMS, CONTINIOUS_MODE, CYCLE_SENTRY_MODE, REMOTE_OFF };
	/**
	 * VP trucks show only defrost; the click handler resolves VP positions against twoWayCommands,
	 * whose index 0 is also INITIATE_DEFROST.
	 */
	String[] vpTruckTwoWayCommands = { INITIATE_DEFROST };

	/**
	 * Null until onServiceConnected runs and again after a disconnect or onDestroy; tasks receive
	 * whatever value it holds when Confirm is tapped, possibly null.
	 */
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;
	/**
	 * Set from connect results and from GATT broadcasts; each task gets a copy of the value at
	 * creation, so later changes don't reach a running task.
	 */
	private boolean mBluetoothConnected = false;
	private boolean mGreenLEDOnOff = false;
	private boolean mRedLEDOnOff = false;
	/**
	 * Copied from the launching intent and only forwarded to other screens from the options menu;
	 * nothing here updates it.
	 */
	private Boolean mConnected;
	
	private Tracker googleAnalytics;
	/**
	 * Holds the most recently created task and is replaced on every Confirm; the Cancel buttons of
	 * the confirm dialogs cancel whatever task is stored here at that moment.
	 */
	private TwoWayCommandTask mTwoWayCommandTask;

	/**
	 * Only logs the string resource id, posted to the UI thread; no view shows the connection
	 * state.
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
	 * Updates mBluetoothConnected on GATT connect and disconnect and logs replies; it only
	 * receives while registered between onResume and onPause.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				Log.i("GATT CONNECTED 1", "OK");
				mBluetoothConnected = true;
				updateConnectionState(R.string.connected);
				Log.i("GATT CONNECTED 2", "OK");
			} else if ("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				mBluetoothConnected = false;
				updateConnectionState(R.string.disconnected);
				Log.i("GATT DISCONNECTED", "OK");
			} else if ("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				Log.i("GATT SERVICE DISCOVERED", "OK");
			} else if ("com.dortanor.android.reefer.bluetooth.le.TWO_WAY_COMMAND".equals(action)) {
				Log.i("TWO COMMAND RETURN", "OK");
				// The cast and unboxing need the sender to include a Boolean 2WayResponse extra;
				// the value is only logged.
				boolean twoWayResponse = (Boolean) intent
						.getSerializableExtra("2WayResponse");
				Log.d("2WayResponse", "2WayResponse Value:" + twoWayResponse);
				displayData(intent
						.getStringExtra("com.dortanor.android.reefer.bluetooth.le.TWO_WAY_COMMAND"));
			} else if ("com.dortanor.android.reefer.bluetooth.le.ACTION_DATA_WRITE".equals(action)) {
				Log.i("WRITE DATA RETURN", "OK");
				displayData(intent
						.getStringExtra("com.dortanor.android.reefer.bluetooth.le.ACTION_DATA_WRITE"));
			}
		}
	};

	/**
	 * Each action handled in onReceive must be added here, with the same string, or its broadcasts
	 * never arrive.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.TWO_WAY_COMMAND");
		intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_DATA_WRITE");
		intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.dortanor.android.reefer.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		return intentFilter;
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The cast to LocalBinder works only because the service is bound in this process
			// through BluetoothLeService.LocalBinder.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			mBluetoothLeService.initialize();
			// The result of the second initialize call decides the error log, and the connect
			// below runs whichever way it turns out.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}

			// Automatically connects to the device upon successful start-up
			// initialization.
			mBluetoothConnected = mBluetoothLeService.connect(mDeviceAddress);

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the service reference makes onResume and connectToBluetooth skip their
			// connect calls until the service is bound again.
			mBluetoothConnected = false;
			mBluetoothLeService = null;
		}
	};

	@Override
	protected void onRestart() {
		Log.d(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers before reconnecting, so broadcasts caused by the connect call below can reach
		// the receiver.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		// Ask the service to connect to the device again
		if (mBluetoothLeService != null) {
			// Skipped while the service is not yet bound; the first connect then happens in
			// onServiceConnected.
			boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
			mBluetoothConnected = result;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must mirror the register in onResume; broadcasts sent while paused are lost, so
		// mBluetoothConnected may be stale after resuming until the connect in onResume updates
		// it.
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
	}

	/**
	 * Does nothing when the service is not bound yet; in that case onServiceConnected later
	 * connects using mDeviceAddress.
	 */
	private void connectToBluetooth(String bluetoothAddress) {
		Log.i(TAG, "Connecting:" + bluetoothAddress);

		if (mBluetoothLeService != null) {
			mBluetoothConnected = mBluetoothLeService.connect(bluetoothAddress);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		TKReeferApplication application = (TKReeferApplication) getApplication();
		// The tracker must exist before any sendGoogleEvent call, since that method uses it
		// without a null check.
		googleAnalytics = application.getTracker(TKReeferApplication.TrackerName.APP_TRACKER);
		googleAnalytics.setScreenName("TwoWay Commands");

		/*
		 * Binds the Bluetooth service
		 */
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// Binding is asynchronous and mServiceConnection's callbacks come later on the main
		// thread, after onCreate returns, so mDeviceAddress read below is already set when
		// onServiceConnected connects.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.listofcommands);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.getLatestPreferences();

		// read the selected reefer and Bluetooth details from the intent
		if (getIntent().getExtras() != null) {
			this.reefer = (Reefer) getIntent().getSerializableExtra("reefer");
			this.mDeviceAddress = getIntent().getStringExtra("bluetoothAddress");
			this.mConnected = (Boolean) getIntent().getSerializableExtra("blueToothConnected");
		}

		// check if device has a vehicle attached else alert
		if (reefer == null || reefer.getVehicleId() == 0 ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("No TK Reefer Selected!")
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   Intent intent = new Intent(TwoWayCommandsActivity.this,VehicleListActivity.class);
							startActivity(intent);
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			if (mDeviceAddress != null) {
				// Usually a no-op at this point because the service binding has not completed yet.
				connectToBluetooth(mDeviceAddress);
			}
			buildCommands();
		}

	}

	/**
	 * Needs a non-null reefer, which onCreate checks before calling it; it picks the command array
	 * by reefer type and wires the click handler that dispatches by label.
	 */
	private void buildCommands() {

		lv = (ListView) findViewById(R.id.list_view_commands);
		// Default adapter, replaced below for VP and SP trucks.
		adapter = new CommandArrayAdapter(twoWayCommands);


		// VP and SP trucks get their own command lists

		if (this.reefer.getReeferType() == Constants.VP_TRUCK) {
			adapter = new CommandArrayAdapter(vpTruckTwoWayCommands);
		} else if (this.reefer.getReeferType() == Constants.SP_TRUCK) {
			adapter = new CommandArrayAdapter(spTruckTwoWayCommands);
		}


		lv.setAdapter(adapter);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar);

		TextView actionTitle = (TextView) findViewById(R.id.actionBarTitle);
		actionTitle.setText("Remote Commands");


		this.preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Stored in the static userId so every command task sends the same id; a missing key gives
		// 0.
		userId = preferences.getInt("userID", 0);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				String twoWayCommand = "";

		        // Maps the clicked position back to a label through the array matching the reefer
		        // type. For an SP truck, position 5 gives REMOTE_OFF. For a VP truck, position 0
		        // gives twoWayCommands[0], which is also INITIATE_DEFROST. For any other type,
		        // position 6 gives REMOTE_ON.
		        if(reefer.getReeferType() == Constants.SP_TRUCK || reefer.getReeferType() == Constants.VP_TRUCK) {
		            if(reefer.getReeferType() == Constants.SP_TRUCK) {
		                twoWayCommand = spTruckTwoWayCommands[position];
		            } else if(reefer.getReeferType() == Constants.VP_TRUCK) {
		                twoWayCommand = twoWayCommands[position];
		            }
		        } else {
		            twoWayCommand = twoWayCommands[position];
		        }

		        // Labels are compared with equals, so a label that matches none of these branches
		        // does nothing.
		        if (twoWayCommand.equals(INITIATE_DEFROST)) {
		            Log.i(TAG, "Initiating Defrost...");
		            initiateDefrostDialog();

		        } else if (twoWayCommand.equals(PERFORM_PRE_TRIP)) {
		            Log.i(TAG, "Performing Pre-Trip...");
		            performPreTripDialog();

		        } else if (twoWayCommand.equals(CLEAR_ALL_ALARMS)) {
		            Log.i(TAG, "Clear Alarms...");
		            clearAllAlarms();

		        } else if (twoWayCommand.equals(CONTINIOUS_MODE)) {
		            Log.i(TAG, "Continious Mode...");
		            continuousMode();

		        } else if (twoWayCommand.equals(CYCLE_SENTRY_MODE)) {
		            Log.i(TAG, "Cycle Sentry Mode...");
		            cycleSentryMode();
		        
		        } else if (twoWayCommand.equals(REMOTE_OFF)) {
		            Log.i(TAG, "Remote Off...");
		            remoteOff();
		        
		        } else if (twoWayCommand.equals(REMOTE_ON)) {
		            Log.i(TAG, "Remote On...");
		            remoteOn();
		        }

			}
		});

	}

	private void getLatestPreferences() {
		Log.v(TAG, "getLatestPreferences");

		this.mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Asks for confirmation and, on Confirm, shows a cancelable progress dialog and runs a
	 * CYCLE_SENTRY_MODE task whose Handler reports the outcome and closes the progress dialog.
	 */
	private void cycleSentryMode() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.cycleSentryMode)
			.setMessage(R.string.sureCycleSentryMode)
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							sendGoogleEvent("Cycle Sentry Mode", "Confirm");

							String message = getString(R.string.sending_message);
							final ProgressDialog mProgressDialog = ProgressDialog
									.show(TwoWayCommandsActivity.this, "",
											message, true);

							// Cancelling the progress dialog only logs; the task keeps running and
							// its Handler still calls cancel on the dialog when the reply arrives.
							mProgressDialog.setCancelable(true);
							mProgressDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											Log.v(TAG,
													"Background task cancelled.");
										}
									});

							// A Handler built without a Looper uses the current thread's; onClick
							// runs on the main thread, so replies are handled on the UI thread.
							final Handler mCycleSentry = new Handler() {
								@Override
								public void handleMessage(Message response) {
									Log.v(TAG, "cycleSentryMode mCycleSentry");
									// what == 1 means success; any other value is treated as
									// failure, and obj is then turned into text for
									// displayTwoWayCommandsError, so it must not be null.
									if (response.what == 1)
										Toast.makeText(
												TwoWayCommandsActivity.this,
												"Cycle Sentry Command Send Success",
												Toast.LENGTH_LONG).show();
									else 										
									    displayTwoWayCommandsError(response.obj.toString());

									mProgressDialog.cancel();
								}
							};

							// The Bluetooth flag and service are passed as they are now; a null
							// service or false flag is handed to the task unchanged.
							mTwoWayCommandTask = new TwoWayCommandTask(
									TwoWayCommandsActivity.this,
									Constants.CYCLE_SENTRY_MODE,
									reefer.getVehicleId(),
									userId,
									Constants.SERVER_URL,
									mBluetoothConnected,
									mBluetoothLeService);

							// The Handler is the task's only parameter and is how the result
							// returns to this screen.
							mTwoWayCommandTask.execute(
									mCycleSentry);
						}
					})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							sendGoogleEvent("Cycle Sentry Mode", "Cancel");
							// At this point this dialog has not created a task, so this cancels
							// the task stored from an earlier Confirm, if any.
							if (mTwoWayCommandTask != null){
								mTwoWayCommandTask.cancel(true);
							}
						}
					});
		
		alert.show();
	}

	
	/**
	 * Same flow as cycleSentryMode, but the Handler is bound to the main Looper explicitly and
	 * failures are shown as a toast of obj's text, so the server's login error keys are not
	 * translated and never force a logout.
	 */
	private void continuousMode() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.continuousMode)
			.setMessage(R.string.sureContinuousMode)
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							sendGoogleEvent("Continuous Mode", "Confirm");

							String message = getString(R.string.sending_message);
							final ProgressDialog mProgressDialog = ProgressDialog
									.show(TwoWayCommandsActivity.this, "",
											message, true);

							mProgressDialog.setCancelable(true);
							mProgressDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											Log.v(TAG,
													"Background task cancelled.");
										}
									});

							final Handler mContMode = new Handler(
									Looper.getMainLooper()) {
								@Override
								public void handleMessage(Message response) {
									Log.v(TAG, "continuousMode mContMode");
									if (response.what == 1)
										Toast.makeText(
												TwoWayCommandsActivity.this,
												"Continuous Mode Command Send Success",
												Toast.LENGTH_LONG).show();
									else 										
									    Toast.makeText(TwoWayCommandsActivity.this,
									    		response.obj.toString(),
									    		Toast.LENGTH_LONG).show();
									mProgressDialog.cancel();
								}
							};

							mTwoWayCommandTask = new TwoWayCommandTask(
									TwoWayCommandsActivity.this,
									Constants.CONTINUOUS_MODE,
									reefer.getVehicleId(),
									userId,
									Constants.SERVER_URL,
									mBluetoothConnected,
									mBluetoothLeService);

							mTwoWayCommandTask.execute(
									mContMode);
						}
					})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							sendGoogleEvent("Continuous Mode", "Cancel");
							if (mTwoWayCommandTask != null){
								mTwoWayCommandTask.cancel(true);
							}
						}
					});
		
		alert.show();
	}
	

	/**
	 * Confirm-then-send flow for CLEAR_ALL_ALARMS; failures go through displayTwoWayCommandsError,
	 * so an account error key from the server can end in a forced logout.
	 */
	private void clearAllAlarms() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.clearAlarms)
			.setMessage(R.string.sureClearAlarms)
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							sendGoogleEvent("Clear All Alarms", "Confirm");

							String message = getString(R.string.sending_message);
							final ProgressDialog mProgressDialog = ProgressDialog
									.show(TwoWayCommandsActivity.this, "",
											message, true);

							mProgressDialog.setCancelable(true);
							mProgressDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											Log.v(TAG,
													"Background task cancelled.");
										}
									});

							final Handler mClearAll = new Handler() {
								@Override
								public void handleMessage(Message response) {
									Log.v(TAG, "clearAllAlarms mClearAll");
									if (response.what == 1)
										Toast.makeText(
												TwoWayCommandsActivity.this,
												"Clear All Alarms Command Send Success",
												Toast.LENGTH_LONG).show();
									else 										
									    displayTwoWayCommandsError(response.obj.toString());

									mProgressDialog.cancel();
								}
							};

							mTwoWayCommandTask = new TwoWayCommandTask(
									TwoWayCommandsActivity.this,
									Constants.CLEAR_ALL_ALARMS,
									reefer.getVehicleId(),
									userId,
									Constants.SERVER_URL,
									mBluetoothConnected,
									mBluetoothLeService);

							mTwoWayCommandTask.execute(
									mClearAll);
						}
					})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							sendGoogleEvent("Clear All Alarms", "Cancel");
							if (mTwoWayCommandTask != null){
								mTwoWayCommandTask.cancel(true);
							}
						}
					});
		
		alert.show();
	}

	
	/**
	 * Confirm-then-send flow for PERFORM_PRETRIP, with the same Handler rules as the other
	 * commands: what == 1 shows a toast, anything else needs a non-null obj.
	 */
	private void performPreTripDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.performPretrip)
			.setMessage(R.string.surePerformPretrip)
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							sendGoogleEvent("Perform PreTrip", "Confirm");

							String message = getString(R.string.sending_message);
							final ProgressDialog mProgressDialog = ProgressDialog
									.show(TwoWayCommandsActivity.this, "",
											message, true);

							mProgressDialog.setCancelable(true);
							mProgressDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											Log.v(TAG,
													"Background task cancelled.");
										}
									});

							final Handler mPretrip = new Handler() {
								@Override
								public void handleMessage(Message response) {
									Log.v(TAG, "performPreTripDialog handleMessage");
									if (response.what == 1)
										Toast.makeText(
												TwoWayCommandsActivity.this,
												"PreTrip Command Send Success",
												Toast.LENGTH_LONG).show();
									else 										
									    displayTwoWayCommandsError(response.obj.toString());

									mProgressDialog.cancel();
								}
							};

							
							mTwoWayCommandTask = new TwoWayCommandTask(
									TwoWayCommandsActivity.this,
									Constants.PERFORM_PRETRIP,
									reefer.getVehicleId(),
									userId,
									Constants.SERVER_URL,
									mBluetoothConnected,
									mBluetoothLeService);

							mTwoWayCommandTask.execute(
									mPretrip);
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							sendGoogleEvent("Perform PreTrip", "Cancel");
							if (mTwoWayCommandTask != null){
								mTwoWayCommandTask.cancel(true);
							}
						}
					});
		alert.show();
	}

	/**
	 * Unlike the other commands, the progress dialog is shown before a zone is chosen, and the
	 * zone picker itself serves as the confirmation. Every way out of the picker without sending
	 * (the Cancel item or cancelling the picker dialog) dismisses the progress dialog.
	 */
	private void initiateDefrostDialog() {

		String message = getString(R.string.sending_message);
		final ProgressDialog mProgressDialog = ProgressDialog.show(
				TwoWayCommandsActivity.this, "", message, true);

		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Log.v(TAG, "Background task cancelled.");
			}
		});

		// One Handler serves all zones, so the success toast does not name the zone that was sent.
		final Handler mInitiateDefrost = new Handler() {
			@Override
			public void handleMessage(Message response) {
				Log.v(TAG, "initiateDefrostDialog mPretrip");
				if (response.what == 1)
					Toast.makeText(TwoWayCommandsActivity.this,
							"Initiate Defrost Command Send Success",
							Toast.LENGTH_LONG).show();
				else 
					displayTwoWayCommandsError(response.obj.toString());

				mProgressDialog.cancel();

			}
		};

		// The null check comes first because comparing a null Integer would throw on unboxing; a
		// null type falls through to the multi-zone branch.
		Integer reeferType = this.reefer.getReeferType();
		if (reeferType != null && reeferType == Reefer.SINGLE_TEMP){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Initiate Defrost");
			builder.setCancelable(true);
			// Cancelling the picker, for example with the back key, leaves no task running, so the
			// waiting progress dialog is closed here.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        public void onCancel(DialogInterface dialog) {
		        	mProgressDialog.dismiss();
		        }
		    });
			
			// Single-temperature units offer only zone 1; item 0 sends INITIATE_DEFROST_1 and item
			// 1 cancels.
			final CharSequence[] items = {"Zone 1","Cancel"};
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) { 
			    	switch (item){
		                case 0:
		                	// sendGoogleEvent sends only Confirm actions, so the Cancel events in
		                	// this method produce no hit.
		                	sendGoogleEvent("Initiate Defrost", "Confirm");
							mTwoWayCommandTask = new TwoWayCommandTask(
		                			TwoWayCommandsActivity.this,
									Constants.INITIATE_DEFROST_1,
									reefer.getVehicleId(),
									userId,
									Constants.SERVER_URL,
									mBluetoothConnected,
									mBluetoothLeService);

							mTwoWayCommandTask.execute(
									mInitiateDefrost);
		                	break;
		                case 1:
		                	sendGoogleEvent("Initiate Defrost", "Cancel");
		                	mProgressDialog.dismiss();
		                	break;
			    	}
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
			
		} else {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Initiate Defrost");
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        public void onCancel(DialogInterface dialog) {
		        	mProgressDialog.dismiss();
		        }
		    });
			
			final CharSequence[] items = {"Zone 1","Zone 2","Zone 3","Cancel"};
			final CharSequence[] vpTruckItems = {"Unit","Cancel"};
			
			// VP truck data picks the two-item list with a single Unit entry; otherwise three
			// zones are offered. For example, item 2 of the zone list sends INITIATE_DEFROST_3.
			builder.setItems((reefer.getVpTruckData() != null) ? vpTruckItems : items , new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) { 
			    	// The same getVpTruckData check as above chooses how an index is read, so both
			    	// checks must stay in agreement; on the VP list, index 1 is Cancel rather than
			    	// zone 2.
			    	if (TwoWayCommandsActivity.this.reefer.getVpTruckData() == null){
				    	switch (item){
			                case 0:
			                	mTwoWayCommandTask = new TwoWayCommandTask(
			                			TwoWayCommandsActivity.this,
										Constants.INITIATE_DEFROST_1,
										reefer.getVehicleId(),
										userId,
										Constants.SERVER_URL,
										mBluetoothConnected,
										mBluetoothLeService);
			                	
								mTwoWayCommandTask.execute(
										mInitiateDefrost);
								
								// In the zone branches the task starts before the analytics event,
								// and the label names the zone, for example "Initiate Defrost 2".
								sendGoogleEvent("Initiate Defrost 1", "Confirm");
								break;
			                	
			                case 1:
			                	mTwoWayCommandTask = new TwoWayCommandTask(
			                			TwoWayCommandsActivity.this,
										Constants.INITIATE_DEFROST_2,
										reefer.getVehicleId(),
										userId,
										Constants.SERVER_URL,
										mBluetoothConnected,
										mBluetoothLeService);
			                	
								mTwoWayCommandTask.execute(
										mInitiateDefrost);								
								
								sendGoogleEvent("Initiate Defrost 2", "Confirm");
								break;
			                case 2:
			                	mTwoWayCommandTask = new TwoWayCommandTask(
			                			TwoWayCommandsActivity.this,
										Constants.INITIATE_DEFROST_3,
										reefer.getVehicleId(),
										userId,
										Constants.SERVER_URL,
										mBluetoothConnected,
										mBluetoothLeService);
			                	
								mTwoWayCommandTask.execute(
										mInitiateDefrost);								
								
								sendGoogleEvent("Initiate Defrost 3", "Confirm");
			                	break;
			                case 3:
			                	mProgressDialog.dismiss();
			                	sendGoogleEvent("Initiate Defrost", "Cancel");
			                	break;
			    	    }
			    	} else {
			    		switch (item){
		                case 0:
		                	// The single Unit entry sends the zone 1 defrost constant.
		                	mTwoWayCommandTask = new TwoWayCommandTask(
		                			TwoWayCommandsActivity.this,
									Constants.INITIATE_DEFROST_1,
									reefer.getVehicleId(),
									userId,
									Constants.SERVER_URL,
									mBluetoothConnected,
									mBluetoothLeService);
		                	
							mTwoWayCommandTask.execute(
									mInitiateDefrost);
							
							sendGoogleEvent("Initiate Defrost 1", "Confirm");
							break;
		                	
		                case 1:
		                	mProgressDialog.dismiss();
		                	sendGoogleEvent("Initiate Defrost", "Cancel");
		                	break;
			    	    }
			    	}
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		
		}

	}

	/**
	 * Confirm-then-send flow for REMOTE_OFF. Its Handler is the only one here that accepts a
	 * failure with a null obj and shows a fixed failure text instead.
	 */
	private void remoteOff(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.remoteOff)
			.setMessage(R.string.sureRemoteOff)
			.setPositiveButton(R.string.confirm,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {

					sendGoogleEvent("Remote Off", "Confirm");

					String message = getString(R.string.sending_message);
					final ProgressDialog mProgressDialog = ProgressDialog
							.show(TwoWayCommandsActivity.this, "",
									message, true);

					mProgressDialog.setCancelable(true);
					mProgressDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									Log.v(TAG,
											"Background task cancelled.");
								}
							});

					final Handler mRemoteOff = new Handler() {
						@Override
						public void handleMessage(Message response) {
							Log.v(TAG, "remoteOff mRemoteOff");
							if (response.what == 1)
								Toast.makeText(
										TwoWayCommandsActivity.this,
										"Remote Off Command Send Success",
										Toast.LENGTH_LONG).show();
							else 
								if (response.obj != null){
								    displayTwoWayCommandsError(response.obj.toString());
								} else {
								    displayTwoWayCommandsError("Remote Off Command Send Failure");
								}

							mProgressDialog.cancel();
						}
					};

					mTwoWayCommandTask = new TwoWayCommandTask(
							TwoWayCommandsActivity.this,
							Constants.REMOTE_OFF,
							reefer.getVehicleId(),
							userId,
							Constants.SERVER_URL,
							mBluetoothConnected,
							mBluetoothLeService);

					mTwoWayCommandTask.execute(mRemoteOff);
				}
			})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							sendGoogleEvent("Remote Off", "Cancel");
							if (mTwoWayCommandTask != null){
								mTwoWayCommandTask.cancel(true);
							}
						}
					});
		
			alert.show();
	}
	
	/**
	 * Confirm-then-send flow for REMOTE_ON; it mirrors remoteOff except that a failure reply must
	 * carry a non-null obj.
	 */
	private void remoteOn() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.remoteOn)
			.setMessage(R.string.sureRemoteOn)
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							sendGoogleEvent("Remote On", "Confirm");

							String message = getString(R.string.sending_message);
							final ProgressDialog mProgressDialog = ProgressDialog
									.show(TwoWayCommandsActivity.this, "",
											message, true);

							mProgressDialog.setCancelable(true);
							mProgressDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											Log.v(TAG,
													"Background task cancelled.");
										}
									});

							final Handler mRemoteOn = new Handler() {
								@Override
								public void handleMessage(Message response) {
									Log.v(TAG, "remoteOn mRemoteOn");
									if (response.what == 1)
										Toast.makeText(
												TwoWayCommandsActivity.this,
												"Remote On Command Send Success",
												Toast.LENGTH_LONG).show();
									else 										
									    displayTwoWayCommandsError(response.obj.toString());

									mProgressDialog.cancel();
								}
							};

							mTwoWayCommandTask = new TwoWayCommandTask(
									TwoWayCommandsActivity.this,
									Constants.REMOTE_ON,
									reefer.getVehicleId(),
									userId,
									Constants.SERVER_URL,
									mBluetoothConnected,
									mBluetoothLeService);

							mTwoWayCommandTask.execute(mRemoteOn);
						}
					})
			.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							sendGoogleEvent("Remote On", "Cancel");
							if (mTwoWayCommandTask != null){
								mTwoWayCommandTask.cancel(true);
							}
						}
					});
		
			alert.show();
	}
	

	/**
	 * Turns three server error keys into readable text and shows any other message unchanged in a
	 * non-cancelable dialog. For the locked-out and out-of-date password keys, pressing OK forces
	 * a logout. message must be non-null because equals is called on it.
	 */
	private void displayTwoWayCommandsError( String message ) {
		final String USER_LOCKED_OUT = "logon.error.password.userLockedOut";
		final String PASSWORD_OUT_DATE = "logon.error.password.outOfDate";
		final String USER_INACTIVE = "logon.error.user.inactive";

			String displayMessage = message;
			boolean logout = false;
		 // An inactive user only gets a message; only the two password-related keys set logout.
		 if ( message.equals( USER_INACTIVE )) {
			 displayMessage = "User is inactive on TracKing";
		 } else if (message.equals( USER_LOCKED_OUT)) {
			displayMessage = "User locked out of TKReefer for 30 minutes due to multiple failed login attempts.";
			logout = true;
		 } else if (message.equals( PASSWORD_OUT_DATE)) {
			displayMessage = "Your password for TKReefer needs to be changed\nPlease go to the TracKing website.";
			logout = true;
		 }

		 // Copied into a final local so the anonymous click listener can read it.
		 final boolean shouldLogout = logout;

		 new AlertDialog.Builder(this)
			 .setTitle("TwoWay Commands Error")
			 .setCancelable(false)
			 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
				 @Override
				 public void onClick(DialogInterface dialog, int which) {
					 if ( shouldLogout ) {
						 forceLogout ();
					 }
				 }
				 
			 })
			 .setMessage(displayMessage)
			 .show();
					 
		 
	 }

	/**
	 * Clears the login state in the stored preferences through Helper, then returns to
	 * SplashScreenActivity with explicitly null reefer and reefers extras; this screen is not
	 * finished.
	 */
	private void forceLogout(){
		Helper.forceLogout(mPrefs);
		Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
		this.reefer = null;
		intent.putExtra("reefer", this.reefer);
		intent.putExtra("reefers", (Serializable)null);
		startActivity(intent);
	}
	
	
	/**
	 * Draws one row per command label using the two_way_list_row layout; the click handler reads
	 * labels from the arrays, not from this adapter.
	 */
	protected class CommandArrayAdapter extends BaseAdapter {

		/**
		 * Initialized when the adapter is constructed, which happens inside the activity after
		 * onCreate has started, so the system service is available.
		 */
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		String[] commands;

		public CommandArrayAdapter(String[] commands) {
			this.commands = commands;
		}

		@Override
		public int getCount() {
			// A null array gives an empty list instead of throwing.
			return commands != null ? commands.length : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the label; no code shown here reads items through
			// it.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Loaded from the app assets on every getView call, including when a row view is
			// reused.
			Typeface font = Typeface.createFromAsset(getAssets(),
					"fonts/Helvetica35Thin.ttf");

			// Reuses recycled rows: a new row is inflated and its TextView cached in a ViewHolder
			// tag only when convertView is null, and later calls just fetch the holder from the
			// tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.two_way_list_row,
						parent, false);
				holder.textView = (TextView) convertView
						.findViewById(R.id.twoWayCommandName);
				holder.textView.setTypeface(font);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// position is always below commands.length, since getCount reports that length to the
			// list.
			holder.textView.setText(commands[position]);
			return convertView;
		}

		private class ViewHolder {
			TextView textView;
		}
	}

	// Menus ///////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		// Installs a factory on the activity's layout inflater that intercepts only the legacy
		// icon menu item view class and styles those items; every other view name returns null so
		// normal inflation takes over.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try { // Ask our inflater to create the view
						LayoutInflater f = LayoutInflater.from(context);
						// Passing a null prefix makes createView load the class by its full name
						// as given.
						final View view = f.createView(name, null, attrs);

						// The styling runs in a later message on the main thread rather than
						// during inflation, so it applies to the finished view.
						new Handler().post(new Runnable() {
							public void run() {
								// sets the text size and text color value of the menu item
								((TextView) view).setTextSize(15);
								Typeface font = Typeface.createFromAsset(
										getAssets(),
										"fonts/Helvetica35Thin.ttf");
								((TextView) view).setTypeface(font);
								((TextView) view).setTextColor(getResources()
										.getColor(R.color.grey_background_colour));
							}
						});
						return view;
					} catch (InflateException e) {
					} catch (ClassNotFoundException e) {
					}
				}
				// Also reached when creating the view throws, since both catch blocks are empty;
				// the default inflation is then used.
				return null;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	/* Handle item selection */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.v(TAG, "Item selected: " + item.getTitle());
		// Each destination gets the same three extras this screen received: the reefer, the
		// Bluetooth address, and the original mConnected value rather than the live
		// mBluetoothConnected.
		switch (item.getItemId()) {

		case R.id.hmi:
			Intent hmiIntent = new Intent(this, HMIActivity.class);
			hmiIntent.putExtra("reefer", this.reefer);
			hmiIntent.putExtra("bluetoothAddress", mDeviceAddress);	
			hmiIntent.putExtra("blueToothConnected", mConnected);
			startActivity(hmiIntent);
			// Only the HMI screen uses this custom slide animation; the other destinations open
			// with the default transition.
			overridePendingTransition(R.anim.slide_in_from_bottom,
					R.anim.slide_out_to_top);
			break;

		case R.id.settings:
			Intent settingsIntent = new Intent(this, UserSettingsActivity.class);
			settingsIntent.putExtra("reefer", this.reefer);
			settingsIntent.putExtra("bluetoothAddress", mDeviceAddress);
			settingsIntent.putExtra("blueToothConnected", mConnected);
			startActivity(settingsIntent);
			break;

		case R.id.tkLocations:
			Intent tkLocationsIntent = new Intent(this, DealerListActivity.class);
			tkLocationsIntent.putExtra("reefer", this.reefer);
			tkLocationsIntent.putExtra("bluetoothAddress", mDeviceAddress);
			tkLocationsIntent.putExtra("blueToothConnected", mConnected);
			startActivity(tkLocationsIntent);
			break;
		}
		
		// Returns false for every item, including the three handled above, after starting the
		// activity.
		return false;
	}
	
	 /**
	 * Sends a UI action event to Google Analytics, labelled with the category,
	 * but only when the action is "Confirm".
	 */
	private void sendGoogleEvent(String category, String action) {
		if ("Confirm".equals(action)){
			// Category and action are fixed, and only the label varies; because of the Confirm
			// check, Cancel taps across this screen send nothing.
			googleAnalytics.send(new HitBuilders.EventBuilder().setCategory("UI Action").setAction("Action").setLabel(category).build());
		}
	}
}
