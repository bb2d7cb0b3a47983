/*
 * Shows the user's vehicles (Reefer objects) as a searchable pull-to-refresh list and as markers
 * on a Google map. It also marks which vehicles a Bluetooth LE scan finds nearby, by matching
 * device names to vehicle names. The vehicle list comes from the launching intent, a retained
 * instance, a serialized file in private storage, or a GetVehiclesTask whose result returns
 * through mHandler; each non-empty list shown is written back to that file. Scanning runs on a
 * repeating 20-second cycle that onResume starts and onPause stops, and scan results fill shared
 * device lists that the row adapter reads directly. Tapping a row saves the chosen vehicle in
 * default preferences, then opens the vehicle screen over Bluetooth or data, or first asks for a
 * refresh of Bluetooth access.
 */
package com.dortanor.android.reefer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.helper.CompareVehicles;
import com.dortanor.android.reefer.helper.Helper;
import com.dortanor.android.reefer.pojo.VehicleViewHolder;
import com.dortanor.android.reefer.refresh.PullToRefreshBase;
import com.dortanor.android.reefer.refresh.PullToRefreshListView;
import com.dortanor.android.reefer.task.GetVehiclesTask;
import com.dortanor.android.reefer.task.RefreshBLEAccessTask;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;

@SuppressWarnings(value = { "unchecked" })
public class VehicleListActivity extends Activity {

	private VehicleSearchArrayAdapter adapter;

	private EditText inputSearch;
	private Button deleteButton;

	private String TAG = "VehicleListActivity";

	private ArrayList<Reefer> vehicleList;

	// Rows matched by the last non-empty search; triggerSearch empties it and the filter's
	// publishResults replaces it with the matched list.
	private List<Reefer> filteredArrList = new ArrayList<Reefer>();
	// Snapshot of the full vehicle list, taken by the first filtering pass; displayVehicles resets
	// it to null so the next search snapshots the newly shown list.
	private List<Reefer> mOriginalValues; // Original Values

	// Vehicle passed in by the launching intent; forwarded to the screens opened from the options
	// menu and only logged by displayVehicles.
	private Reefer reefer;

	private GetVehiclesTask mVehicleDataTask;
	private Context mContext;

	// BLUETOOTH
	private BluetoothAdapter mBluetoothAdapter;
	private RefreshBLEAccessTask mRefreshBLEAccessTask;
	// Device picked by the last row tap whose name matched a scanned device;
	// performConnectToDevice passes its address on, and clears it for a data connection.
	private BluetoothDevice device1 = null;

	// Named devices treated as in range now; each row compares its vehicle name against these,
	// ignoring case.
	private ArrayList<BluetoothDevice> bleVehiclesInRange = new ArrayList<BluetoothDevice>();
	// Named devices from the previous scan cycle; performRescan compares them with the cycle just
	// ended to notice vehicles that dropped out.
	private ArrayList<BluetoothDevice> previouslyDiscoveredVehicles = new ArrayList<BluetoothDevice>();
	// Named devices reported during the running scan cycle; performRescan moves them to
	// previouslyDiscoveredVehicles and empties this list before each new scan.
	private ArrayList<BluetoothDevice> currentlyDiscoveredVehicles = new ArrayList<BluetoothDevice>();

	// BLE scanner
	private BluetoothLeScanner mBLEScanner;

	// Bound to the main thread; receives GetVehiclesTask results (what 1 for success) and also
	// carries the repeating rescan runnable, so removeCallbacksAndMessages in onPause drops both.
	private Handler mHandler;
	private Handler bleRefreshAccessHandler;
	private static final int REQUEST_ENABLE_BT = 1;
	// Delay between rescans in the onResume loop: 20000 ms, so each scan cycle lasts 20 seconds.
	private static final long SCAN_PERIOD = 20000;
	// True between a startScan in performRescan and the matching stopScan; checked so that
	// stopScan is only called on a running scan.
	private boolean mScanning;
	private static final long FIFTEEN_DAYS = 1000L * 60 * 60 * 24 * 15;
	private static final long FIVE_MINUTES = 1000 * 60 * 2 +1000 * 30;
	// Thirty days in milliseconds is 2,592,000,000, above the int maximum of 2,147,483,647, so the
	// long literal 1000L keeps the product from overflowing.
	private static final long THIRTY_DAYS = 1000L * 60 * 60 * 24 * 30;

	private ScanSettings mBLESettings;
	private List<ScanFilter> mBLEFilters;

	// BLEScanCallback
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Devices without a name are ignored, since rows can only be matched by name. A named
			// device goes into the current-cycle list for the comparison in performRescan and, if
			// new, into the in-range list, which redraws the rows straight away.
			BluetoothDevice device = result.getDevice();
			if ((!currentlyDiscoveredVehicles.contains(device))
					&& (device.getName() != null))
				currentlyDiscoveredVehicles.add(device);
			if ((!bleVehiclesInRange.contains(device))
					&& (device.getName() != null)) {
				Log.i("ScanResult", "Adding: " + device.getName());
				bleVehiclesInRange.add(device);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			// A lost match drops the device from the in-range list only; it stays in the
			// current-cycle list, and no redraw is requested here.
			if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
				Log.i("ScanResult", "Removing: " + device.getName());
				bleVehiclesInRange.remove(device);
			}

		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			// Batched results are only logged and change none of the device lists.
			for (ScanResult result : results) {
				Log.i("ScanResult - Results", result.toString());
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			// SCAN_FAILED_ALREADY_STARTED comes back when a scan is requested while one runs, so
			// only other codes are logged.
			if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
				Log.e("Scan Failed", "Error Code: " + errorCode);
			}
			// On a registration failure the adapter is turned off and on again. mEnableFlag makes
			// the receiver's STATE_ON branch rebuild the scanner and rescan once the adapter is
			// back, and all three device lists are emptied so no device from before the restart
			// survives it.
			if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
				Log.e("Scan Failed",
						"Disabling & Re-enabling Bluetooth Adapter: "
								+ errorCode);
				// Disable Bluetooth and Re-Enable
				mBluetoothAdapter.disable();
				mEnableFlag = true;
				// Wait for call back to complete
				synchronized (this) {
					// Pauses for up to 1000 ms on the callback object's monitor between disabling
					// and enabling the adapter.
					try {
						// Timeout and Interrupt...this time
						// should be shortened if the Intent Filter Receiver
						// works swiftly.
						wait(1000);
					} catch (InterruptedException e) {
						// Catch Exception
						e.printStackTrace();
					}
				}
				previouslyDiscoveredVehicles.clear();
				currentlyDiscoveredVehicles.clear();
				bleVehiclesInRange.clear();
				mBluetoothAdapter.enable();
			}
		}
	};

	// Set when this screen turns the adapter on (the enable request in onCreate or the restart in
	// onScanFailed); the receiver clears it after the first STATE_ON it handles, so later
	// on-events from elsewhere start no scan.
	private boolean mEnableFlag = false;

	// Broadcast for whenever Bluetooth Adapter Enabled
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only adapter state changes are acted on; ACTION_CONNECTION_STATE_CHANGED is also in
			// the filter but falls through. A missing EXTRA_STATE reads as BluetoothAdapter.ERROR,
			// which matches no case.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					// The scanner must be fetched again because the adapter was off. The 1500 ms
					// pause on the receiver object comes before performRescan, which returns
					// without scanning if isEnabled is still false.
					if (mEnableFlag == true) {
						System.out.println("WELL WELL IN");
						// Ensure BLE Settings are intact
						enableBluetoothForDevice();
						// Wait for call back to complete
						synchronized (this) {
							try {
								wait(1500);
							} catch (InterruptedException e) {
								// Catch Exception
								e.printStackTrace();
							}
						}
						performRescan();
						mEnableFlag = false;
					}
					break;
				}
			}
		}
	};

	private PullToRefreshListView mPullRefreshListView;
	private PullToRefreshBase.OnRefreshListener<ListView> mOnRefreshListener;
	private ListView actualListView;

	private ViewFlipper viewFlipper;
	// Either "List" or "Map"; switchListMap changes it together with the ViewFlipper page, so the
	// two must stay in step.
	private String currentView;

	private ImageView changeVehicleListMap;
	private GoogleMap mMap;
	ScheduledExecutorService executorService;

	private Tracker googleAnalytics;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// REQUEST_ENABLE_BT doubles as the request code of the location permission request in
		// onCreate; the result, granted or not, is ignored.
		switch (requestCode) {
		case REQUEST_ENABLE_BT: {
			// The location permission result needs no further handling.
			return;
		}
		}
	}

	private void enableBluetoothForDevice() {
		Log.i(TAG, "Enable Bluetooth on device");
		// Without an adapter, mBLEScanner stays null; performRescan checks the adapter first, so
		// in that case it never reaches the scanner.
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "This device does not have a bluetooth adapter");

		} else {
			// Get the BLEScanner Object from the Bluetooth Adapter Class
			mBLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			// Define a Scan Mode
			mBLESettings = new ScanSettings.Builder().setScanMode(
					ScanSettings.SCAN_MODE_LOW_POWER).build();
			// Initialize the Scan Filters
			mBLEFilters = new ArrayList<ScanFilter>();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both answers to the enable-Bluetooth request set allowBluetoothAsked, so the preference
		// records that the question was asked, not what was answered. Turning the adapter on
		// reaches the receiver as STATE_ON, which starts the scan because onCreate set
		// mEnableFlag.
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			switch (resultCode) {
			case Activity.RESULT_OK:
				Log.d("BLUETOOTH R", "BLUETOOTH ENABLED");
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				prefs.edit().putBoolean("allowBluetoothAsked", true).commit();
				mBluetoothAdapter.isEnabled();
				break;
			case Activity.RESULT_CANCELED:
				Log.d("BLUETOOTH R", "BLUETOOTH DISABLED");
				SharedPreferences prefs1 = PreferenceManager
						.getDefaultSharedPreferences(this);
				prefs1.edit().putBoolean("allowBluetoothAsked", true).commit();
				break;
			default:
			}
			break;
		}

	}

	private void performRescan() {
		System.out.println("BLE// Performing Rescan ");

		// With no adapter or with Bluetooth off, only the flag is reset; no scan is stopped or
		// started.
		if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
			mScanning = false;
		} else {
			if (mScanning) {
				mBLEScanner.stopScan(mScanCallback);
				// Scan Stopped
				mScanning = false;
			}
			// Replace the in-range list when a previously seen vehicle is gone
			boolean exists = false;
			// exists becomes true if any device of the previous cycle is missing from the cycle
			// just ended. Example: previous {A, B} and current {A}: B is missing, so the in-range
			// list is replaced by {A}. Previous {A} and current {A, C}: nothing is missing, the
			// list is left alone, and C is already in it from onScanResult.
			for (BluetoothDevice device : previouslyDiscoveredVehicles) {
				if (device.getName() != null)
					Log.d("PREVIOUS:-", device.getName());
				if (!currentlyDiscoveredVehicles.contains(device)) {
					exists = true;
				}
			}
			for (BluetoothDevice device : currentlyDiscoveredVehicles) {
				if (device.getName() != null)
					Log.d("CURRENT:-", device.getName());
			}
			if (exists) {
				// The replacement only happens once an adapter exists, so before the first list is
				// shown, devices that left stay in bleVehiclesInRange.
				if (adapter != null) {
					Log.d("UPDATING LIST", "Res: UPDATING LIST");
					bleVehiclesInRange.clear();
					bleVehiclesInRange.addAll(currentlyDiscoveredVehicles);
					adapter.notifyDataSetChanged();
				}
			}
			for (BluetoothDevice device : bleVehiclesInRange) {
				if (device.getName() != null)
					Log.d("CORRECT LIST:-", "Res:-" + device.getName());
			}
			// Rotating the lists here makes each comparison span one scan period; the
			// current-cycle list starts empty for the scan begun below.
			previouslyDiscoveredVehicles.clear();
			previouslyDiscoveredVehicles.addAll(currentlyDiscoveredVehicles);
			currentlyDiscoveredVehicles.clear();

			// The scanner can be null when enableBluetoothForDevice ran while the adapter was off.
			if (mBLEScanner == null)
				mBLEScanner = mBluetoothAdapter.getBluetoothLeScanner();

			mBLEScanner.startScan(mScanCallback);

			mScanning = true;
		}
	}

	// Covers adapter state and connection state broadcasts; registered in onResume and
	// unregistered in onPause.
	private IntentFilter makeGattFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter
				.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		return intentFilter;
	}

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// On Lollipop and later, fine and coarse location are requested when fine location is
		// missing, with the same request whether or not a rationale should be shown; the answer
		// comes back through onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (ContextCompat
					.checkSelfPermission(
							this,
							Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				// Should we show an explanation?
				if (ActivityCompat
						.shouldShowRequestPermissionRationale(
								this,
								Manifest.permission.ACCESS_FINE_LOCATION)) {
					ActivityCompat
							.requestPermissions(
									this,
									new String[] {
											Manifest.permission.ACCESS_FINE_LOCATION,
											Manifest.permission.ACCESS_COARSE_LOCATION },
									REQUEST_ENABLE_BT);

				} else {

					// No explanation needed, we can request the permission.

					ActivityCompat
							.requestPermissions(
									this,
									new String[] {
											Manifest.permission.ACCESS_FINE_LOCATION,
											Manifest.permission.ACCESS_COARSE_LOCATION },
									REQUEST_ENABLE_BT);
				}
			}
		}

		Log.i("ONCREATE, mSCANNING",
				"ONCREATE=" + VehicleListActivity.this.mScanning);
		// Initializes a Bluetooth adapter.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A missing or disabled adapter triggers the system enable dialog. mEnableFlag makes the
		// receiver start scanning once the adapter reports STATE_ON, and onActivityResult records
		// that the question was asked.
		if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
			Log.i("ONCREATE", "WE HAVEA NULL");
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			mEnableFlag = true;

		}

		// Runs even while the adapter is still off, so mBLEScanner may be null here; the receiver
		// or performRescan fetches it again later.
		enableBluetoothForDevice();

		googleAnalytics = ((TKReeferApplication) getApplication())
				.getTracker(TKReeferApplication.TrackerName.APP_TRACKER);
		googleAnalytics.setScreenName("VehicleList");
		googleAnalytics.enableAutoActivityTracking(true);

		currentView = "List";

		super.onCreate(savedInstanceState);

		setContentView(R.layout.listofvehicles);

		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

		// Any extras set reefer and serverVehicleList from the intent; a missing reefers extra
		// leaves the list null, which makes onResume call fetchVehicles.
		if (getIntent().getExtras() != null) {
			reefer = (Reefer) getIntent().getSerializableExtra("reefer");
			serverVehicleList = (ArrayList<Reefer>) getIntent()
					.getSerializableExtra("reefers");
		}
		mContext = getApplicationContext();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Typeface helvetica = Typeface.createFromAsset(getAssets(),
				"fonts/Helvetica35Thin.ttf");

		// Custom Layout for ActionBar
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		View customActionBarView = inflater.inflate(
				R.layout.actionbarwithimage, null);
		TextView actionBarTitle = (TextView) customActionBarView
				.findViewById(R.id.actionBarTitle);
		actionBarTitle.setText("Select Vehicle");
		actionBarTitle.setTypeface(helvetica);
		changeVehicleListMap = (ImageView) customActionBarView
				.findViewById(R.id.globe_button);
		changeVehicleListMap.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(VehicleListActivity.this);
				// A missing bluetoothOnlyUser preference counts as Bluetooth-only here, so the map
				// stays blocked until the preference is saved as false; the 30-day check below
				// reads the same key with the opposite default.
				if (prefs.getBoolean("bluetoothOnlyUser", true)) {
					// User is Bluetooth Only
					AlertDialog.Builder bluetoothOnlyWarning = new AlertDialog.Builder(
							VehicleListActivity.this)
							.setTitle("View Vehicles on Map")
							.setPositiveButton(android.R.string.ok, null)
							.setMessage(
									"Funtionality not available to Bluetooth Only Users");
					// Show Warning
					bluetoothOnlyWarning.show();
				} else {
					switchListMap();
				}
				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});
		actionBar.setCustomView(customActionBarView);
		actionBar.setDisplayShowCustomEnabled(true);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.list_view_vehicles);
		inputSearch = (EditText) findViewById(R.id.inputSearchVehicles);
		inputSearch.setTypeface(helvetica);
		inputSearch.setBackgroundColor(getResources()
				.getColor(R.color.white));
		deleteButton = (Button) findViewById(R.id.deleteTextSearchVehicles);

		// Set up the pull to refresh mechanisms
		mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Stamps the pull-to-refresh header with the current date and time before starting
				// the refresh.
				String mLabel = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				VehicleListActivity.this.mPullRefreshListView
						.setLastUpdatedLabel(mLabel);

				triggerRefresh();
			}
		};

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputSearch.setText("");
				deleteButton.setVisibility(View.INVISIBLE);
			}
		});

		inputSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
				// Hides the clear button whenever the field is empty, including after the clear
				// button itself empties it.
				if (inputSearch.getText().toString().equals("")) {
					deleteButton.setVisibility(View.INVISIBLE);
				} else {
					deleteButton.setVisibility(View.VISIBLE);
				}
			}
		});

		// Add Text changed listener to EditText
		inputSearch.addTextChangedListener(new TextWatcher() {
			// Debounces searching: every edit cancels the pending message and posts a new one 1000
			// ms later, so triggerSearch runs once, with the latest text, after typing pauses.
			// Example: typing "ab" with 200 ms between keys queues a search for 1000 ms, cancels
			// it at 200 ms, and searches "ab" at 1200 ms.
			private final int TRIGGER_SERACH = 1;
			private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;
			private String str = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				str = s.toString();
			}

			// Created while onCreate runs, so it is bound to the main thread and triggerSearch
			// runs there.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == TRIGGER_SERACH) {
						triggerSearch(str);
					}
				}
			};

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.w(TAG, "beforeTextChanged");
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Search only once typing has paused
				handler.removeMessages(TRIGGER_SERACH);
				handler.sendEmptyMessageDelayed(TRIGGER_SERACH,
						SEARCH_TRIGGER_DELAY_IN_MS);
			}
		});

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(mOnRefreshListener);

		// Add an end-of-list listener
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {

					}
				});

		actualListView = mPullRefreshListView.getRefreshableView();

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A what of 1 is success: a non-empty serverVehicleList gets an adapter, and an
				// empty one shows the no-reefers dialog. Any other code treats msg.obj as an error
				// code string for displayGetVehiclesError. In every case displayVehicles runs
				// afterwards and, for a non-empty list, builds the adapter again and stores the
				// list to file.
				if (msg.what == 1) {
					if (serverVehicleList.size() != 0) {
						adapter = new VehicleSearchArrayAdapter(
								serverVehicleList, bleVehiclesInRange);
						actualListView.setAdapter(adapter);

						actualListView.setFastScrollEnabled(true);
					} else {
						Log.v(TAG, "No vehicles assigned to user.");
						AlertDialog.Builder noReefersDialog = new AlertDialog.Builder(
								VehicleListActivity.this)
								.setTitle("No Reefers")
								.setPositiveButton(android.R.string.ok, null)
								.setMessage("No reefers assigned to this user.");
						noReefersDialog.show();
					}
				} else {
					Log.v(TAG, "Failed to get vehicles");
					String errorCode = msg.obj.toString();
					displayGetVehiclesError(errorCode);
				}
				displayVehicles();
			}
		};

		bleRefreshAccessHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any non-zero what from RefreshBLEAccessTask is treated as success and shown as a
				// toast; zero shows nothing.
				if (msg.what != 0) {
					Toast myToast = Toast.makeText(VehicleListActivity.this,
							"BLE User Refresh & Authenticated!",
							Toast.LENGTH_SHORT);
					myToast.show();
				}
			}
		};
		// Check 30 days
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Bluetooth-only users whose last recorded access is more than THIRTY_DAYS old are asked
		// to refresh it. With no access saved, the stored 0 makes the difference the whole current
		// epoch time, so the dialog always shows in that case.
		if (prefs.getBoolean("bluetoothOnlyUser", false)) {
			// User is Bluetooth Only
			long bluetoothLastAccess = prefs.getLong("bluetoothLastAccess", 0);
			if (System.currentTimeMillis() - bluetoothLastAccess > THIRTY_DAYS) {
				new AlertDialog.Builder(this)
						.setTitle("Bluetooth User Refresh")
						.setMessage(
								"To ensure Bluetooth User is authentic,\npress confirm to Refresh Details")
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Log.d("AlertDialog", "Positive");
										dialog.dismiss();
										performRefreshBLEAccess(true, reefer);
									}
								}).show();
			}
		}
	}

	// Three known error codes get their own message; only the locked-out and out-of-date codes log
	// the user out after OK. Any other code keeps the default message about data or wifi access.
	private void displayGetVehiclesError(String errorCode) {
		String dialogMessage = "There was an error retrieving vehicles for this user.\n\nDo you have data or wifi access?";

		final boolean forceLogout;

		if (errorCode.equals("logon.error.user.inactive")) {
			dialogMessage = "User is inactive on TracKing";
			forceLogout = false;
		} else if (errorCode.equals("logon.error.password.userLockedOut")) {
			dialogMessage = "User locked out of TKReefer for 30 minutes due to multiple failed login attempts.";
			forceLogout = true;
		} else if (errorCode.equals("logon.error.password.outOfDate")) {
			dialogMessage = "Your password for TKReefer needs to be changed\nPlease go to the TracKing website.";
			forceLogout = true;
		} else {
			forceLogout = false;
		}

		// The dialog cannot be cancelled, so OK is the only way out and the logout step cannot be
		// skipped by dismissing it.
		new AlertDialog.Builder(this)
				.setTitle("Retrieve Vehicles Error")
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (forceLogout) {
									forceLogout();
								}
							}
						}).setMessage(dialogMessage).show();
	}

	// Clears the saved login through Helper.forceLogout and opens SplashScreenActivity with null
	// reefer and reefers extras.
	private void forceLogout() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		Helper.forceLogout(prefs);

		Intent intent = new Intent(getApplicationContext(),
				SplashScreenActivity.class);

		reefer = null;
		intent.putExtra("reefer", reefer);

		ArrayList<Reefer> serverVehicleList = null; // Empty so log in screen
													// reasserted.
		intent.putExtra("reefers", (Serializable) serverVehicleList);

		startActivity(intent);
	}

	// Only a non-empty list is cached, shown and mapped; otherwise the list view gets a single
	// blank row.
	protected void displayVehicles() {
		if (serverVehicleList != null && serverVehicleList.size() > 0) {
			storeReefers(serverVehicleList);

			adapter = new VehicleSearchArrayAdapter(serverVehicleList,
					bleVehiclesInRange);
			actualListView.setAdapter(adapter);
			// A new list needs a new search snapshot.
			mOriginalValues = null;

			MapFragment mapFragment = (MapFragment) getFragmentManager()
					.findFragmentById(R.id.map_view_vehicles);
			mMap = mapFragment.getMap();
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			// Markers of an earlier display are removed before the list's markers are added again
			mMap.clear();

			// Create a bounds that will contain all vehicles
			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			
			if(this.reefer != null) {
				Log.v(TAG, "CURRENT REEFER:" + reefer.getVehicleId());
			}
			
			// Each vehicle adds one marker, titled with its name and with its position text as the
			// snippet, and widens the bounds so the camera can fit every vehicle.
			for (Reefer reefer : serverVehicleList) {

				LatLng position = new LatLng(reefer.getLatitude(), reefer
						.getLongitude());
				builder.include(position);

				// Create a new marker for the Marker Options
				// Write the Marker Options and store in map element
				mMap.addMarker(new MarkerOptions().title(
						reefer.getVehicleName() + "")
						.snippet(reefer.getPosition())
											.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_map_truck))
											.position(position));
			}
			
			// The camera waits for the map's loaded callback before using the bounds, with 150
			// pixels of padding. An IllegalStateException while building the bounds or the update
			// is swallowed, and the camera stays where it was.
			try {
				// Create the Camera Object with the vehicle bounds
				final CameraUpdate cameraUpdate = CameraUpdateFactory
						.newLatLngBounds(builder.build(), 150);

				// Check if the Map has Loaded, and then move the camera
				mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						// Move the camera to show all vehicles
						mMap.moveCamera(cameraUpdate);
					}
				});
			} catch (IllegalStateException e) {

			}
		} else {
			// The local adapter shadows the field, so the field keeps any earlier
			// VehicleSearchArrayAdapter while the list view shows one empty row.
			String[] vehicles = { "" };
			List<String> vehicleList = new LinkedList<String>();
			vehicleList.addAll(Arrays.asList(vehicles));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, vehicleList);
			actualListView.setAdapter(adapter);
		}
	}

	// Serializes the whole list into the private file "reefers", replacing its previous contents;
	// any failure is only logged, leaving the older file or none.
	private void storeReefers(ArrayList<Reefer> serverVehicleList) {
		FileOutputStream fos;
		try {
			fos = mContext.openFileOutput(
					"reefers", Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(serverVehicleList);
			os.flush();
			os.close();
			fos.close();
		} catch (Exception e) {
			Log.e("InternalStorage", e.getMessage());
		}
	}

	// Reads the cached list back and sorts it with CompareVehicles. A missing file or an IO error
	// is logged and null is returned; a class that cannot be resolved while reading propagates as
	// ClassNotFoundException, which fetchVehicles catches.
	public ArrayList<Reefer> readReefersFromInternalStorage()
			throws ClassNotFoundException {

		ArrayList<Reefer> serverVehicleList = null;

		try {
			FileInputStream fis = mContext
					.openFileInput("reefers");
			ObjectInputStream is = new ObjectInputStream(fis);
			serverVehicleList = (ArrayList<Reefer>) is.readObject();
			Collections.sort(serverVehicleList, new CompareVehicles());
			is.close();
		} catch (FileNotFoundException e) {
			Log.e("InternalStorage", e.getMessage());
		} catch (IOException e) {
			Log.e("IOException  InternalStorage", "IOException");
		}
		return serverVehicleList;
	}

	// Clearing the in-range list first means rows lose their Bluetooth mark until the new scan
	// finds the device again.
	private void triggerRefresh() {

		// Refresh the Bluetooth List
		if (mBluetoothAdapter.isEnabled()) {
			// Clear List to remove out of range vehicles also ensures
			// Connect button disabled if vehicle no longer in range
			bleVehiclesInRange.clear();
			performRescan();
		}

		// Vehicles are fetched only with wifi on or, failing that, when the connectivity service's
		// getMobileDataEnabled method, reached through reflection, returns true. Any reflection
		// failure leaves enabled false and skips the fetch.
		WifiManager wifi = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		boolean enabled = wifi.isWifiEnabled();
		if (!enabled) {
			ConnectivityManager dataManager;
			dataManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			Method dataManagerMethod;
			try {
				dataManagerMethod = Class.forName(
						dataManager.getClass().getName()).getDeclaredMethod(
						"getMobileDataEnabled");
				dataManagerMethod.setAccessible(true);
				enabled = (Boolean) dataManagerMethod.invoke(dataManager);
			} catch (Exception e) {
			}
		}

		if (enabled) {
			startBackgroundTask();
		}

		// The spinner is dismissed after a fixed 2000 ms, whether or not the fetch has finished.
		mPullRefreshListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Call
				// onRefreshComplete
				// when the list
				// has been
				// refreshed.
				mPullRefreshListView.onRefreshComplete();
			}
		}, 2000);
	}

	private void triggerSearch(String searchString) {
		Log.v(TAG, "triggerSearch");
		// performFiltering collects its matches in a list of its own on the filter's thread, and
		// publishResults makes it filteredArrList, the rows shown, which are emptied here before
		// the next search. Until vehicles are shown, or when the user has none, there is no
		// adapter to search.
		if (adapter == null)
			return;
		filteredArrList.clear();
		adapter.notifyDataSetChanged();
		adapter.getFilter().filter(searchString);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		Log.v("ONRESUME", "ON RESUME Resuming: ");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();
		Configuration config = new Configuration();
		config.setToDefaults();
		Log.d("Config", config.toString());
		// Registered on each resume and unregistered in onPause, so the restart logic only reacts
		// while the screen is in front.
		registerReceiver(receiver, makeGattFilter());

		// With Bluetooth on, one scan starts now, and a runnable posted to mHandler rescans after
		// 500 ms and then re-posts itself every SCAN_PERIOD until onPause removes it. Example: a
		// resume at time 0 scans at 0, 500 ms, 20.5 s, 40.5 s and so on.
		if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
			performRescan();
			mHandler.postDelayed(new Runnable() {
					public void run() {
						// Rescan using local method which calls start Scan
						performRescan();
						mHandler.postDelayed(this, SCAN_PERIOD);
					}
				}, 500);
		}
		// Restart Bluetooth if the restart flag is set
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A set bluetoothRestart preference turns the adapter off and on once and is then cleared,
		// so the restart happens on one resume only. The adapter is then fetched again and the
		// thread pauses 250 ms on the activity's monitor.
		if (prefs.getBoolean("bluetoothRestart",
				Constants.BLUETOOTH_RESTART_DEAULT)) {
			if (mBluetoothAdapter != null) {
				Log.v("ONRESUME", "RESTARTING BLUETOOTH: ");
				mBluetoothAdapter.disable();
				mBluetoothAdapter.enable();
				prefs.edit().putBoolean("bluetoothRestart", false).commit();
				// ReGet Adaptor - Must do to capture enabled booleans
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				synchronized (this) {
					try {
						wait(250);
					} catch (InterruptedException e) {
						// Catch Exception
						e.printStackTrace();
					}
				}
			}
		}

		if (getIntent().getExtras() != null) {
			reefer = (Reefer) getIntent().getSerializableExtra("reefer");
			Log.v("--", "Resuming: ");
		}

		// A list already held is shown again; otherwise fetchVehicles looks for one.
		if ((serverVehicleList == null)) {
			fetchVehicles();
		} else {
			displayVehicles();
		}
	}

	// Sources are tried in order: the retained non-configuration instance, the file in private
	// storage, then a GetVehiclesTask. An empty list from the first two also triggers the task,
	// whose result arrives through mHandler.
	private void fetchVehicles() {
		if (serverVehicleList == null) {
			serverVehicleList = (ArrayList<Reefer>) getLastNonConfigurationInstance();
		}
		if (serverVehicleList == null) {
			try {
				// Fall back to the vehicles stored on the device
				ArrayList<Reefer> timedCachedVehicles = readReefersFromInternalStorage();
				serverVehicleList = timedCachedVehicles;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		if ((serverVehicleList != null)
				&& (serverVehicleList.size() != 0)) {
			displayVehicles();
		} else {
			startBackgroundTask();
		}
	}

	// Each call flips the ViewFlipper by one page, sends an analytics event naming the target
	// view, and swaps the action bar icon, keeping currentView in step with the page shown.
	private void switchListMap() {
		if (currentView.equals("List")) {
			// LIST VIEW SHOWING...
			googleAnalytics.send(new HitBuilders.EventBuilder()
					.setCategory("UI Action").setAction("Touch")
					.setLabel("SelectVehicleMap").build());
			viewFlipper.setInAnimation(this, R.anim.slide_in_from_left);
			viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right);
			viewFlipper.showNext();
			currentView = "Map";
			changeVehicleListMap.setImageResource(R.drawable.switch_button);
		} else {
			googleAnalytics.send(new HitBuilders.EventBuilder()
					.setCategory("UI Action").setAction("Touch")
					.setLabel("SelectVehicleList").build());
			viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
			viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
			viewFlipper.showPrevious();
			currentView = "List";
			changeVehicleListMap.setImageResource(R.drawable.globe_button);
		}
	}

	// A non-static inner class, so rows read the activity's bleVehiclesInRange, device1 and
	// preferences directly. vehicles starts as the list passed in and is replaced by each filter
	// result, so getCount and getView show the filtered rows.
	protected class VehicleSearchArrayAdapter extends BaseAdapter implements
			Filterable {
		LayoutInflater inflater = (LayoutInflater) VehicleListActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<Reefer> vehicles;
		private SharedPreferences mPrefs;

		/**
		 * Re-reads the default preferences before each tap is handled.
		 */
		private void getLatestPreferences(Context context) {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		}

		/**
		 * The bleVehiclesInRange argument is not stored; getView reads the activity's field of the
		 * same name, so later scan results appear on the next redraw.
		 */
		public VehicleSearchArrayAdapter(ArrayList<Reefer> vehicles,
				ArrayList<BluetoothDevice> bleVehiclesInRange) {
			this.vehicles = vehicles;
		}

		@Override
		public int getCount() {
			if (vehicles != null) {
				return vehicles.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the row position, not the Reefer.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a fresh row on every call and does not reuse convertView; the asset font is
			// also loaded for each row.
			View vi = convertView;
			final Reefer reefer = vehicles.get(position);

			Typeface helvetica = Typeface.createFromAsset(getAssets(),
					"fonts/Helvetica35Thin.ttf");

			ViewHolder holder = new ViewHolder();
			vi = inflater.inflate(R.layout.vehicle_row_item, parent, false);

			// Set the background colour for odd positions as per design spec
			if ((position % 2) != 0) {
				// Odd positions 1, 3, 5 and so on get the grey background; even rows keep the
				// layout's own.
				vi.setBackgroundColor(getResources().getColor(
						R.color.grey_background_colour));
			}
			final TextView vehicleName = (TextView) vi
					.findViewById(R.id.vehicle_name);
			final TextView vehicleId = (TextView) vi.findViewById(R.id.vehicleId);
			final TextView vehicleType = (TextView) vi
					.findViewById(R.id.vehicle_type);
			TextView reeferPowerTv = (TextView) vi
					.findViewById(R.id.vehicle_on_off);
			final ImageView bleVisibility = (ImageView) vi
					.findViewById(R.id.bluetooth_available);
			// Vehicles flagged for Bluetooth start with the deselected icon at 60 % scale; for
			// other vehicles the icon is hidden.
			if (reefer.isBluetoothVehicle() == false) {
				bleVisibility.setVisibility(View.INVISIBLE);
			} else {
				bleVisibility.setVisibility(View.VISIBLE);
				bleVisibility
						.setBackgroundResource(R.drawable.bluetooth_deselected_list);
				bleVisibility.setScaleX(0.6f);
				bleVisibility.setScaleY(0.6f);
			}

			String bleVehicleName = reefer.getVehicleName();
			vehicleName.setText(bleVehicleName);
			vehicleName.setTypeface(helvetica);
			vehicleId.setText(String.valueOf(reefer.getVehicleId()));
			// Known vehicle types get padded labels sized for the column; a null, empty or unknown
			// type shows a dash.
			if (reefer.getVehicleType() != null
					&& !reefer.getVehicleType().equals(""))
				if (reefer.getVehicleType().equals("Multi")) {
					vehicleType.setText("   " + reefer.getVehicleType() + "  ");
				} else if (reefer.getVehicleType().equals("Single")) {
					vehicleType.setText("  " + reefer.getVehicleType() + "  ");
				} else if (reefer.getVehicleType().equals("TouchPrint")) {
					vehicleType.setText("TPrint  ");
				} else if (reefer.getVehicleType().equals("temputrak")) {
					vehicleType.setText("Temputrak");
				} else if (reefer.getVehicleType().equals("VP Truck")) {
					vehicleType.setText("VP Truck");
				} else if (reefer.getVehicleType().equals("SP Truck")) {
					vehicleType.setText("SP Truck");
				} else
					vehicleType.setText("     -    ");
			else
				vehicleType.setText("     -    ");
			vehicleType.setTypeface(helvetica);
			// Only a value of 1 counts as powered on; any other value shows the off icon.
			if (reefer.getPowerOn() == 1)
				reeferPowerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.reefer_power_on, 0);
			else
				reeferPowerTv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.reefer_power_off, 0);
			// A scanned device whose name equals the vehicle name, ignoring case, switches the
			// icon to selected and makes it visible, even for a vehicle not flagged for Bluetooth.
			for (BluetoothDevice device : bleVehiclesInRange) {
				if (device.getName() != null) {
					if (device.getName().equalsIgnoreCase(bleVehicleName)) {
						bleVisibility.setVisibility(View.VISIBLE);
						bleVisibility
								.setBackgroundResource(R.drawable.bluetooth_selected_list);
						bleVisibility.setScaleX(0.6f);
						bleVisibility.setScaleY(0.6f);
					}
				}
			}
			VehicleViewHolder viewHolder = new VehicleViewHolder(vehicleId, vehicleName, vehicleType);
			vi.setTag(viewHolder);
			vi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id is read back from the row text, which getView filled with
					// String.valueOf of the vehicle id.
					int vehicleIdContentStr = Integer.valueOf(vehicleId.getText().toString());
					final String vehicleNameContentStr = vehicleName.getText()
							.toString();
					getLatestPreferences(mContext);
					// Match to BLE Vehicle
					BluetoothDevice selectedVehicleOverBLE = null;
					// The first in-range device whose name matches the tapped vehicle's name,
					// ignoring case, is chosen and kept in device1 for performConnectToDevice.
					for (BluetoothDevice device : bleVehiclesInRange) {
						if (device.getName() != null) {
							if (device.getName().equalsIgnoreCase(
									vehicleNameContentStr)) {
								Log.d("Bluetooth Device Selected", "Connecting "
										+ vehicleNameContentStr + ", :"
										+ device.getName() + ", "
										+ "Address:" + device.getAddress());
								selectedVehicleOverBLE = device;
								device1 = selectedVehicleOverBLE;
								break;
							}
						}
					}

					// Check if vehicle Id has changed
					if (mPrefs.getInt("vehicleID", 0) != vehicleIdContentStr) {
						// Google Analytics
						Tracker googleAnalyticsTacker = GoogleAnalytics
								.getInstance(mContext).newTracker(
										"UA-00000000-0");
						googleAnalyticsTacker.send(new HitBuilders.EventBuilder()
								.setCategory("UI Action").setAction("Action")
								.setLabel("VehicleChanged").build());
					}

					// Save the selected vehicle
					mPrefs.edit().putInt("vehicleID", vehicleIdContentStr)
							.commit();
					mPrefs.edit().putString("vehicleName", vehicleNameContentStr)
							.commit();
					
					// A null fuel tank size is stored as 0. Four cases follow. A matched device
					// with Bluetooth-by-default on connects over Bluetooth, unless a
					// Bluetooth-only user's last access is over THIRTY_DAYS old, which first asks
					// for a refresh. A matched device with the default off asks a regular user
					// whether to use Bluetooth. A Bluetooth-only user with a matched device and
					// the default off gets the same 30-day check. With no matched device, the
					// connection goes over data.
					if(reefer.getFuelTankSize() == null) 
						mPrefs.edit()
								.putInt("fuelTankSize", 0)
								.commit();
					else 
						mPrefs.edit()
								.putInt("fuelTankSize", reefer.getFuelTankSize())
								.commit();

					// Perform only if they have UseBluetooth set
					if ((selectedVehicleOverBLE != null)
							&& (mPrefs.getBoolean(Constants.BLUETOOTH_BY_DEFAULT,
									Constants.BLUETOOTH_BY_DEFAULT_DEAULT))) {
						// For a Bluetooth-only user with no saved access time, the difference from
						// 0 always exceeds THIRTY_DAYS, so the refresh dialog shows.
						if (mPrefs
								.getBoolean("bluetoothOnlyUser", false)) {
							// Bluetooth Only User
							long bluetoothLastAccess = mPrefs.getLong(
									"bluetoothLastAccess", 0);
							if (System.currentTimeMillis()
									- bluetoothLastAccess > THIRTY_DAYS) {
								// Display Dialog to refresh the Bluetooth
								// user's access
								new AlertDialog.Builder(VehicleListActivity.this)
										.setTitle("Bluetooth User Refresh")
										.setMessage(
												"To ensure Bluetooth User is authentic,\npress confirm to Refresh Details")
										.setPositiveButton(
												R.string.confirm,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														Log.d("AlertDialog",
																"Positive");
														dialog.dismiss();
														performRefreshBLEAccess(
																true, reefer);
													}
												}).show();
							} else {
								performConnectToDevice(true, reefer);
							}
						} else {
							performConnectToDevice(true, reefer);
						}
					} else if ((selectedVehicleOverBLE != null)
							&& (!mPrefs.getBoolean(Constants.BLUETOOTH_BY_DEFAULT,
									Constants.BLUETOOTH_BY_DEFAULT_DEAULT))
							&& (!mPrefs.getBoolean("bluetoothOnlyUser",
									false))) {

						// Yes connects over Bluetooth with device1 set; no connects over data,
						// which clears device1 and requires tracking mode.
						new AlertDialog.Builder(VehicleListActivity.this)
								.setTitle("Bluetooth Available")
								.setMessage(
										"Bluetooth is available for this Unit\n"
												+ "Do you wish to connect via Bluetooth?")
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Log.d("AlertDialog", "Positive");
												dialog.dismiss();
												performConnectToDevice(true,
														reefer);
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Log.d("AlertDialog", "Negative");
												dialog.dismiss();
												performConnectToDevice(false,
														reefer);
											}
										}).show();
					} else if ((selectedVehicleOverBLE != null)
							&& (mPrefs.getBoolean("bluetoothOnlyUser",
									false))) {
						// Reached only with Bluetooth-by-default off, since the first branch takes
						// every matched device when it is on.
						if (mPrefs
								.getBoolean("bluetoothOnlyUser", false)) {
							// Bluetooth Only User
							long bluetoothLastAccess = mPrefs.getLong(
									"bluetoothLastAccess", 0);
							if (System.currentTimeMillis()
									- bluetoothLastAccess > THIRTY_DAYS) {
								// Display Dialog to refresh the Bluetooth
								// user's access
								new AlertDialog.Builder(VehicleListActivity.this)
										.setTitle("Bluetooth User Refresh")
										.setMessage(
												"To ensure Bluetooth User is authentic,\npress confirm to Refresh Details")
										.setPositiveButton(
												R.string.confirm,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														Log.d("AlertDialog",
																"Positive");
														dialog.dismiss();
														performRefreshBLEAccess(
																true, reefer);
													}
												}).show();
							} else {
								performConnectToDevice(true, reefer);
							}
						}
					} else {
						// No in-range device matches the name, so the connection goes over data.
						performConnectToDevice(false, reefer);
					}

				}
			});
			// return the view to the ListView so it can be rendered onto the
			// screen
			return vi;
		}

		@Override
		public Filter getFilter() {

			Filter filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// Replacing vehicles makes getCount and getView show only the matches; an
					// empty query restores the full snapshot.
					vehicles = (ArrayList<Reefer>) results.values;
					// A query's matches become filteredArrList here, on the UI thread
					if (constraint != null && constraint.length() > 0)
						filteredArrList = vehicles;
					// The adapter in the activity field is the one notified; with zero matches the
					// list is invalidated instead.
					if (results.count > 0) {
						adapter.notifyDataSetChanged();
					} else {
						adapter.notifyDataSetInvalidated();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults fResult = new FilterResults();

					// The snapshot is taken from the rows shown at the first search after
					// displayVehicles, so later queries filter the full list rather than a
					// previous result.
					if (mOriginalValues == null) {
						mOriginalValues = new ArrayList<Reefer>(vehicles);
					}

					if ((constraint == null) || (constraint.length() == 0)) {
						fResult.count = mOriginalValues.size();
						fResult.values = mOriginalValues;
					} else {
						// Matching is a case-insensitive substring test on the vehicle name, using
						// English lowercasing. Example: the query "TR" becomes "tr" and matches a
						// vehicle named "Truck 7".
						String s = constraint.toString().toLowerCase(Locale.ENGLISH);
						ArrayList<Reefer> matches = new ArrayList<Reefer>();
						for (int i = 0; i < mOriginalValues.size(); i++) {
							Reefer vehicle = mOriginalValues.get(i);
							if (vehicle.getVehicleName().toLowerCase(Locale.ENGLISH).contains(s)) {
								matches.add(vehicle);
							}
						}
						fResult.count = matches.size();
						fResult.values = matches;
					}

					return fResult;
				}
			};
			return filter;
		}

		private class ViewHolder {
			TextView textView;
		}
	}

	@Override
	protected void onStart() {
		// Reports the activity start to Google Analytics, paired with the stop report in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.v("PAUSE", "PAUSING Res");
		// Undoes the registration made in onResume.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onPause();
		// The repeating rescan runnable and any pending vehicle messages are removed, and the scan
		// is stopped, only while Bluetooth is still on.
		if ((mBluetoothAdapter != null) && (mBluetoothAdapter.isEnabled())) {
			mHandler.removeCallbacksAndMessages(null);
			if (mScanning) {
				mBLEScanner.stopScan(mScanCallback);
				mScanning = false;
			}
		}
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.cancelDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// Each call starts a new GetVehiclesTask, whose result reaches mHandler.
	private void startBackgroundTask() {
		mVehicleDataTask = new GetVehiclesTask(this);
		mVehicleDataTask.execute(mHandler);
	}

	// Vehicles shown by the list and the map; null until read from the intent, a retained instance
	// or the cache file, or set through setServerVehicleList.
	private ArrayList<Reefer> serverVehicleList;

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		// Restyles icon menu item views: the factory creates the view through the inflater, then
		// posts the font, size and colour change to run after inflation finishes. Returning null
		// for any other name, or on failure, lets the inflater create the view itself.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {
				if (name
						.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						final LayoutInflater f = LayoutInflater.from(context);
						final View view = f.createView(name, null, attrs);
						new Handler().post(new Runnable() {
							public void run() {
								((TextView) view).setTextSize(15);
								Typeface tf = Typeface.createFromAsset(
										getAssets(),
										"fonts/Helvetica35Thin.ttf");
								((TextView) view).setTypeface(tf);
								((TextView) view).setTextColor(getResources()
										.getColor(R.color.white));
							}
						});
						return view;
					} catch (InflateException e) {
						/* view could not be created */
					} catch (ClassNotFoundException e) {
						/* class not found */
					}
				}
				return null;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		// Each item opens its screen with the current reefer; false is returned in every case.
		switch (item.getItemId()) {
		case R.id.hmi:
			intent = new Intent(this, HMIActivity.class);
			intent.putExtra("reefer", this.reefer);
			startActivity(intent);
			break;
		case R.id.settings:
			intent = new Intent(this, UserSettingsActivity.class);
			intent.putExtra("reefer", this.reefer);
			startActivity(intent);
			break;
		case R.id.tkLocations:
			intent = new Intent(this, DealerListActivity.class);
			intent.putExtra("reefer", this.reefer);
			startActivity(intent);
			break;
		}
		return false;
	}

	public void setServerVehicleList(ArrayList<Reefer> serverVehicleList) {
		this.serverVehicleList = serverVehicleList;
	}

	// bleConnect false means a data connection: device1 is cleared and only telematics modes 1 and
	// 3 may connect, while any other mode shows a dialog and stops. Bluetooth-only users never
	// connect over data. Example: a data tap on a vehicle in mode 2 only shows the dialog.
	private void performConnectToDevice(boolean bleConnect, Reefer reefer) {
		boolean vehicleConnectable = true;
		if (!bleConnect) {
			device1 = null;

			if ((reefer.getTelematicsMode() != 3)
					&& (reefer.getTelematicsMode() != 1)) {
				// Only vehicles in Tracking Mode can be connected to over data
				new AlertDialog.Builder(this)
						.setTitle("Data Connection")
						.setMessage(
								"Only Vehicles in Tracking Mode can be connected to over Data\n"
										+ "Please select a Vehicle in Tracking Mode")
						.setPositiveButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Log.d("AlertDialog", "Positive");
										dialog.dismiss();
									}
								}).show();
				vehicleConnectable = false;
			}
		}

		if (vehicleConnectable) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			// ONLY CONNECT OVER DATA IF NOT BLUETOOTH ONLY USER
			if ((bleConnect)
					|| (!prefs.getBoolean("bluetoothOnlyUser", false))) {
				int vehicleId = prefs.getInt("vehicleID", 0);
				String vehicleName = prefs.getString("vehicleName", "");

				// The vehicle passed on holds only the saved id and name, not the tapped Reefer.
				Reefer vehicle = new Reefer(vehicleId, vehicleName);

				Intent hmiIntent = new Intent(mContext, HMIActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application
				// context rather than this activity.
				hmiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				hmiIntent.putExtra("reefer", vehicle);
				hmiIntent.putExtra("blueToothConnected", false);
				// The address is sent only for a Bluetooth connection, since the data path clears
				// device1 first.
				if (device1 != null)
					hmiIntent.putExtra("bluetoothAddress", device1.getAddress());
				mContext.startActivity(hmiIntent);
			}

		}
	}

	// The task receives only bleRefreshAccessHandler, whose non-zero result shows the success
	// toast.
	private void performRefreshBLEAccess(boolean forceUpdate, Reefer reefer) {
		// Call AsyncTask to Load Asynchronously
		mRefreshBLEAccessTask = new RefreshBLEAccessTask(this);
		mRefreshBLEAccessTask.execute(bleRefreshAccessHandler);
	}
}
