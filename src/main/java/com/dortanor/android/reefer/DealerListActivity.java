/*
 * Shows a searchable list of dealer locations and opens a map screen for the one the user taps.
 * onCreate reads the reefer and Bluetooth extras, builds the search UI and starts a GetKMLTask
 * with a Handler. When that Handler gets message 1, it writes the activity's locations field to
 * the private file "locations" and wraps the list in a DealerArrayAdapter. Typing in the search
 * box waits one second after the last key, then filters the adapter by dealer name and address.
 * The filter shares its matches with the click handler through filteredArrList, and the reefer,
 * Bluetooth address and connection flag go to every screen this one starts.
 */
package com.dortanor.android.reefer;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.dortanor.android.reefer.TKReeferApplication.TrackerName;
import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.application.Location;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.helper.CompareLocations;
import com.dortanor.android.reefer.task.GetKMLTask;
import com.google.android.gms.analytics.Tracker;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DealerListActivity extends Activity {
	private String TAG = "DealerListActivity";
	private Context mContext;
	private ListView lv;
	private EditText inputSearch;
	/**
	 * Stays null when the intent carries no extras at all, and is then forwarded as null.
	 */
	private Boolean mConnected;
	private Button deleteButton;
	private DealerArrayAdapter adapter;
	private Reefer reefer;
	private Handler mDealerArrayHandler;
	/**
	 * The full dealer list that the Handler stores and wraps once the task succeeds. In the shown
	 * code only setLocations assigns it, and item clicks fall back to it when no search has
	 * matched.
	 */
	private ArrayList<Location> locations;
	private GetKMLTask mGetKMLTask;
	private String mDeviceAddress;
	/**
	 * Holds the matches of the latest non-empty search. triggerSearch empties it before each
	 * search and publishResults refills it, so while it is empty a tapped position indexes the
	 * full list instead.
	 */
	private List<Location> filteredArrList = new ArrayList<Location>();
	/**
	 * An unfiltered copy of the adapter's list, taken on the first filter run and reused by every
	 * later run. Because of this, each search starts from all dealers rather than from the
	 * previous matches.
	 */
	private List<Location> mOriginalValues;
	private Tracker googleAnalytics;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only the storage request code is handled, and both outcomes leave the screen unchanged.
		switch (requestCode) {
		case Constants.MY_PERMISSIONS_REQUEST_STORAGE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			} else {

			}
			return;
		}
		}
	}

	/**
	 * The request is sent when either read-storage or call-phone is missing. Both branches send
	 * the same three permissions with MY_PERMISSIONS_REQUEST_STORAGE, which is the code
	 * onRequestPermissionsResult switches on.
	 */
	private void checkPermissions() {

		// On API levels below 21, no permission is requested at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
					Manifest.permission.CALL_PHONE)
					!= PackageManager.PERMISSION_GRANTED) {

				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.READ_EXTERNAL_STORAGE)) {

					ActivityCompat
							.requestPermissions(
									this,
									new String[] {
											Manifest.permission.READ_EXTERNAL_STORAGE,
											Manifest.permission.WRITE_EXTERNAL_STORAGE,
									  Manifest.permission.CALL_PHONE},
									Constants.MY_PERMISSIONS_REQUEST_STORAGE);

				} else {

					// No explanation needed, we can request the permission.

					ActivityCompat
							.requestPermissions(
									this,
									new String[] {
											Manifest.permission.READ_EXTERNAL_STORAGE,
											Manifest.permission.WRITE_EXTERNAL_STORAGE,
									  Manifest.permission.CALL_PHONE},
									Constants.MY_PERMISSIONS_REQUEST_STORAGE);
				}
			}
		}
	}

	/**
	 * Returns true when Wi-Fi or mobile data is connected or connecting, checking Wi-Fi first; it
	 * returns false only when neither is up.
	 */
	private boolean checkDataStatus() {
		boolean connected = true;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (wifiInfo.isConnectedOrConnecting()) {
			Log.d(TAG, "Wifi");
		} else if (mobileInfo.isConnectedOrConnecting()) {
			Log.d(TAG, "Mobile 3G ");
		} else {
			Log.d(TAG, "No Network ");
			connected = false;
		}
		return connected;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The screen name is set on the shared app tracker before the activity's own setup runs.
		TKReeferApplication application = (TKReeferApplication) getApplication();
		googleAnalytics = application.getTracker(TrackerName.APP_TRACKER);
		googleAnalytics.setScreenName("DealerList");

		googleAnalytics.enableAutoActivityTracking(true);
		checkPermissions();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_dealer);
		// With extras but no connection flag, mConnected becomes false. With no extras, reefer,
		// mDeviceAddress and mConnected all stay null.
		if (getIntent().getExtras() != null) {
			reefer = (Reefer) getIntent().getSerializableExtra("reefer");
			mDeviceAddress = (String) getIntent().getSerializableExtra(
					"bluetoothAddress");
			if (getIntent().getSerializableExtra("blueToothConnected") == null) {
				mConnected = false;
			} else {
				mConnected = (Boolean) getIntent().getSerializableExtra(
						"blueToothConnected");
			}
		}
		mContext = getApplicationContext();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		// setDisplayOptions with one flag replaces the whole option set, so only the custom view
		// configured next is shown.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		actionBar.setCustomView(R.layout.actionbar);
		// The title view belongs to the custom action bar layout, so it can be found only after
		// setCustomView.
		TextView titleTextView = (TextView) findViewById(R.id.actionBarTitle);
		titleTextView.setText("TK Dealer List");
		Typeface myTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/Helvetica35Thin.ttf");
		lv = (ListView) findViewById(R.id.list_view_dealers);
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		inputSearch.setTypeface(myTypeface);
		inputSearch.setBackgroundColor(getResources()
				.getColor(R.color.white));
		deleteButton = (Button) findViewById(R.id.deleteText);

		// Created on the main thread, so its messages run on the UI thread; it is handed to
		// GetKMLTask, and what == 1 marks success. The list is saved to internal storage before
		// the adapter is built from that same list.
		mDealerArrayHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.v(TAG, "onCreate handleMessage");
				if (msg.what == 1) {
					Log.i(TAG, "Got Map Dealers");
					storeLocations(locations);
					adapter = new DealerArrayAdapter(locations);
					lv.setAdapter(adapter);
					lv.setFastScrollEnabled(true);
				} else {
					Log.e(TAG, "There was a problem retrieving KML data.");
				}
			}
		};

		// This must run after mDealerArrayHandler exists, because the handler is the task's
		// argument.
		startBackgroundGetKMLTask();
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
			
				// Clearing the text fires both watchers, so the delayed search runs again with an
				// empty query and restores the full list.
				inputSearch.setText("");
				deleteButton.setVisibility(View.INVISIBLE);
			}
		});

		// Show the clear button only while there is search text
		inputSearch.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				if (inputSearch.getText().toString().equals("")) {
					deleteButton.setVisibility(View.INVISIBLE);
				} else {
					deleteButton.setVisibility(View.VISIBLE);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			public void afterTextChanged(Editable s) {

			}
		});
		// Run the search once typing has paused for the delay
		inputSearch.addTextChangedListener(new TextWatcher() {

			// str keeps the latest text, and the search reads it when the delayed message fires,
			// not when it was queued.
			private final int TRIGGER_SERACH = 1;
			private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;
			private String str = "";

			private Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == TRIGGER_SERACH) {
						triggerSearch(str);
					}
				}
			};

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// get user input text
				str = s.toString();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Log.w(TAG, "beforeTextChanged");
			}

			public void afterTextChanged(Editable s) {
				// Each edit cancels the pending message and queues a new one. For example, typing
				// "abc" quickly runs a single search for "abc", 1000 ms after the last key.
				handler.removeMessages(TRIGGER_SERACH);
				handler.sendEmptyMessageDelayed(TRIGGER_SERACH,
						SEARCH_TRIGGER_DELAY_IN_MS);
			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Location currentLoc = null;
				// During a search, the adapter shows filteredArrList, so the tapped position must
				// index that list rather than the full one.
				if (filteredArrList.size() > 0)
				    currentLoc = filteredArrList.get(position);
				else
				    currentLoc = locations.get(position);
				Intent myIntent = new Intent(DealerListActivity.this,
						DealerMapActivity.class);
				myIntent.putExtra("location", currentLoc);
				myIntent.putExtra("reefer", reefer);
				myIntent.putExtra("blueToothConnected", mConnected);
				myIntent.putExtra("bluetoothAddress", mDeviceAddress);
				startActivity(myIntent);
			}
		});
	}

	private void startBackgroundGetKMLTask() {
		Log.v(TAG, "startBackgroundTask GetKMLTask");
		mGetKMLTask = new GetKMLTask(DealerListActivity.this);
		mGetKMLTask.execute(mDealerArrayHandler);
	}

	/**
	 * Displays its own locations list, which the filter replaces with the results, while the
	 * activity's locations field keeps pointing at the full list.
	 */
	protected class DealerArrayAdapter extends BaseAdapter implements Filterable {
		ArrayList<Location> locations;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public DealerArrayAdapter(ArrayList<Location> inputLocations) {
			locations = inputLocations;
		}

		
		public int getCount() {
			if (locations != null) {
				return locations.size();
			} else {
				return 0;
			}
		}

		
		/**
		 * Returns the position itself, not the Location; click handling reads the lists directly
		 * instead.
		 */
		public Object getItem(int arg0) {
			return arg0;
		}

		
		public long getItemId(int arg0) {
			return arg0;
		}

		
		public View getView(int arg0, View view, ViewGroup arg2) {
			ViewHolder vh;
			Typeface myTypeface = Typeface.createFromAsset(getAssets(),
					"fonts/Helvetica35Thin.ttf");

			// A new row is inflated on every call and the passed-in view is ignored. Odd positions
			// get the grey background: position 3 gives 3 % 2 = 1 and is grey, position 4 is not.
			view = inflater.inflate(R.layout.locationrowlayout, arg2, false);
			if (!((arg0 % 2) == 0))
				view.setBackgroundColor(getResources().getColor(R.color.grey_background_colour));

			vh = new ViewHolder();
			vh.title = (TextView) view.findViewById(R.id.dealerTitle);
			vh.address = (TextView) view.findViewById(R.id.dealerAddress);
			vh.title.setTypeface(myTypeface);
			vh.address.setTypeface(myTypeface);
			view.setTag(vh);
			ViewHolder vh2 = (ViewHolder) view.getTag();
			String nameOne = locations.get(arg0).getName();
			String address = locations.get(arg0).getAddress();
			vh2.title.setText(nameOne);
			vh2.address.setText(address);

			return view;
		}

		private class ViewHolder {
			TextView title, address;
		}
		
		/**
		 * Each call returns a new Filter. Filter runs performFiltering on a worker thread and
		 * publishResults on the UI thread.
		 */
		public Filter getFilter() {
			return new Filter() {

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// From here on the adapter shows the result list: the originals for an empty
					// query, the matches otherwise.
					locations = (ArrayList<Location>) results.values;
					// A query's matches become filteredArrList here, on the UI thread
					if (constraint != null && constraint.length() > 0)
						filteredArrList = locations;
					// With zero results, the list view is invalidated instead of only refreshed.
					if (results.count > 0) {
						adapter.notifyDataSetChanged();
					} else {
						adapter.notifyDataSetInvalidated();
					}
				}

				@Override
				protected FilterResults performFiltering(
						CharSequence constraint) {
					FilterResults results = new FilterResults();
					// if original values are null then make the copy
					if (mOriginalValues == null) {
						// Copied from whatever the adapter shows on the first run, before any
						// results have replaced it.
						mOriginalValues = new ArrayList<Location>(locations);
					}

					if (constraint == null || constraint.length() == 0) {
						// we set orginal values again if there is no constraint
						results.count = mOriginalValues.size();
						results.values = mOriginalValues;

					} else {
						// Matching is a case-insensitive substring test using English case rules,
						// so "ber" matches a name such as "Berlin Dealer".
						String comparedString = constraint.toString().toLowerCase(
								Locale.ENGLISH);
						ArrayList<Location> matches = new ArrayList<Location>();

						// match on the dealer name
						for (int i = 0; i < mOriginalValues.size(); i++) {
							Location contacts = mOriginalValues
									.get(i);
							if (contacts.getName().toLowerCase(Locale.ENGLISH)
									.contains(comparedString)) {
								// Results collect in a list of this run's own, which publishResults
								// hands to the adapter and to filteredArrList.
								matches.add(contacts);
							}
						}

						// match on the address, skipping dealers already added
						for (int i = 0; i < mOriginalValues.size(); i++) {
							Location contacts = mOriginalValues
									.get(i);

							if (contacts.getAddress()
									.toLowerCase(Locale.ENGLISH)
									.contains(comparedString)) {
								if (!matches.contains(contacts)) {
									matches.add(contacts);
								}
							}
						}

						results.count = matches.size();
						results.values = matches;
					}
					return results;
				}
			};
		}
	}
	
	/**
	 * Reads the list that storeLocations last wrote to the same private file and sorts it with
	 * CompareLocations. Returns null if the file is missing or an IOException occurs; a
	 * ClassNotFoundException from readObject goes to the caller.
	 */
	public ArrayList<Location> readLocationsFromInternalStorage() throws ClassNotFoundException {

		FileInputStream fis;
		ArrayList<Location> dealers = null;
		try {
			fis = mContext.openFileInput("locations");
			ObjectInputStream is = new ObjectInputStream(fis);
			dealers = (ArrayList<Location>) is.readObject();
			Collections.sort(dealers, new CompareLocations());
			is.close();
		} catch (FileNotFoundException e) {
			Log.e("InternalStorage", e.getMessage());
		} catch (IOException e) {
			Log.e("InternalStorage", e.getMessage());
		}
		return dealers;
	}

	/**
	 * Overwrites the private file "locations" with the serialized list; any exception, such as an
	 * element that cannot be serialized, is caught rather than thrown.
	 */
	private void storeLocations(ArrayList<Location> locations) {
		try {
			FileOutputStream fos = mContext.openFileOutput("locations",
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(locations);
			oos.flush();
			oos.close();
			fos.close();
		} catch (Exception e) {
			Log.e("InternalStorage", e.getMessage());
		}
	}

	/**
	 * @param locations
	 *            the locations to set
	 */
	public void setLocations(ArrayList<Location> locations) {
		this.locations = locations;
	}
	/**
	 * Called on the UI thread by the search handler. Emptying filteredArrList first means that,
	 * for an empty query, publishResults leaves it empty and clicks use the full list.
	 */
	private void triggerSearch(String query) {
		Log.v(TAG, "triggerSearch: " + query);
		try {
			filteredArrList.clear();
			adapter.notifyDataSetChanged();
			// If the adapter has not been built yet, the resulting exception ends in the catch
			// block and no search runs.
			adapter.getFilter().filter(query);
		} catch (Exception e) {
			Log.e("TriggerSearch", e.getMessage());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.menu, menu);
		// Styles icon menu items. For that one view class, the view is created here and a posted
		// Runnable sets its size, font and colour once inflation is done. Returning null for other
		// names, or when creation fails, leaves inflation to the default path.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {
				if (name
						.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						final LayoutInflater li = LayoutInflater
								.from(context);
						final View view = li.createView(name, null, attrs);

						new Handler().post(new Runnable() {
							
							public void run() {
								((TextView) view).setTextSize(15.0f);
								Typeface myTypeface = Typeface
										.createFromAsset(getAssets(),
												"fonts/Helvetica35Thin.ttf");
								((TextView) view).setTypeface(myTypeface);
								((TextView) view).setTextColor(getResources()
										.getColor(R.color.dark_blue_guage));
							}

						});
						return view;
					} catch (InflateException e) {
					} catch (ClassNotFoundException e) {
					}
				}
				return null;
			}
		});
		return super.onCreateOptionsMenu(menu);
	    }

	
	/**
	 * Both items forward the reefer and Bluetooth extras, and the method returns false even for
	 * the items it handles.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "Item selected: " + item.getTitle());
		Intent intent;
		switch (item.getItemId()) {
		case R.id.settings:
			intent = new Intent(DealerListActivity.this,
					UserSettingsActivity.class);
			intent.putExtra("reefer", reefer);
			intent.putExtra("bluetoothAddress", mDeviceAddress);
			intent.putExtra("blueToothConnected", mConnected);
			startActivity(intent);
			break;
		case R.id.hmi:
			intent = new Intent(DealerListActivity.this, HMIActivity.class);
			intent.putExtra("reefer", reefer);
			intent.putExtra("bluetoothAddress", mDeviceAddress);
			intent.putExtra("blueToothConnected", mConnected);
			startActivity(intent);
			break;
			
		}
		return false;
	}


}
