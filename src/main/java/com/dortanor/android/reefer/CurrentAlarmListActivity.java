/*
 * Shows the alarms that are currently active on one reefer, sorted, with its last reported
 * position and download date. All the data comes from the launching Intent. onCreate copies the
 * reefer's current alarms into currentAlarmList, loads the default preferences and calls
 * displayAlarms once; nothing is fetched or refreshed later. displayAlarms reads the speedType
 * preference to decide whether the position text goes through Helper.convertPositiontoMiles. The
 * Bluetooth address and connection flag are held only so the options menu can forward them.
 */
package com.dortanor.android.reefer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortanor.android.reefer.data.CurrentAlarmArrayAdapter;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.data.ReeferAlarm;
import com.dortanor.android.reefer.helper.CompareAlarms;
import com.dortanor.android.reefer.helper.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CurrentAlarmListActivity extends Activity{
	
	private String TAG = "CurrentAlarmListActivity";
	/**
	 * This is a separate list, so sorting it here leaves the order of the reefer's own list
	 * untouched. It is null when the Intent had no extras.
	 */
	private ArrayList<ReeferAlarm> currentAlarmList;
	private Reefer reefer;
	private Context mContext;
	private ArrayAdapter<ReeferAlarm> alarmsList;
	private SharedPreferences mPrefs;
	private String mDeviceAddress;
	private Boolean mConnected;
	private ListView actualListView;
	/**
	 * The speedType preference value that selects miles. Any other value, including the default 0,
	 * leaves the position text as reported.
	 */
	private static int MPH_IDENTIFIER = 2;
	
	@Override
	public void onCreate(Bundle icicle){
		Log.v(TAG, "onCreate");
		super.onCreate(icicle);
		
		setContentView(R.layout.currentreeferalarms_list);
		
		//Check to see if reefer data was passed as Extra information within this Intent
		if(getIntent().getExtras() != null){
			//Get the Reefer Object
			reefer = (Reefer) getIntent().getSerializableExtra("reefer");
			mDeviceAddress = (String) getIntent().getSerializableExtra("bluetoothAddress");
			mConnected = (Boolean) getIntent().getSerializableExtra("blueToothConnected");
			//Init the array list.
			currentAlarmList = new ArrayList<ReeferAlarm>(reefer.getCurrentAlarms());
		}
		// This must run before displayAlarms, which reads speedType from mPrefs.
		getLatestPreferences();
		
		mContext = getApplicationContext();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//initiate action bar and set default view parms 
		final ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar);
        TextView mTitleTxt = (TextView)findViewById(R.id.actionBarTitle);
		mTitleTxt.setText("Current Alarms");
		
		displayAlarms();
	} // End of onCreate
	
	protected void displayAlarms() {
		if ((currentAlarmList != null) && (currentAlarmList.size() > 0)){
			// The list is sorted in place with CompareAlarms before the adapter is built, so the
			// rows appear in that comparator's order.
			Collections.sort(currentAlarmList, new CompareAlarms());
			
			alarmsList = new CurrentAlarmArrayAdapter(mContext,currentAlarmList);
			actualListView = (ListView) findViewById(R.id.list_current_alarms);
			actualListView.setAdapter(alarmsList);
			// The position and date fields are filled only when there is at least one alarm; the
			// empty branch leaves them as the layout defines them.
			TextView locationValTxt = (TextView)findViewById(R.id.lastReportedLocationValue);
			String location = reefer.getPosition();
			// For example, a stored speedType of 2 converts the position text, while 0 or 1 shows
			// it unchanged.
			if (mPrefs.getInt("speedType", 0) == MPH_IDENTIFIER)
				location = Helper.convertPositiontoMiles(location);
			locationValTxt.setText(location);
			TextView dateTxt = (TextView)findViewById(R.id.lastReportedDate);
			dateTxt.setText(reefer.getDownloadDate());
		} else {
			// The placeholder holds a single empty string, so the list shows one blank row when
			// there are no current alarms.
			String[] words = {""};
			List<String> wordList = new LinkedList<String>();
			wordList.addAll(Arrays.asList(words));
			ArrayAdapter<String> arrayAdapter = 
					new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, wordList);
			actualListView = (ListView) findViewById(R.id.list_current_alarms);
			actualListView.setAdapter(arrayAdapter);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        // For icon-menu item views only, the view is created here and its font, size and colour
        // are set in a posted Runnable after inflation. Returning null hands every other view back
        // to the default inflater.
        getLayoutInflater().setFactory(new LayoutInflater.Factory() {
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                if(name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")){
                   try { 
                       LayoutInflater f = LayoutInflater.from(context);
                       final View view = f.createView(name, null, attrs);
                       new Handler().post(new Runnable() {
                           public void run() {
                        	   ((TextView) view).setTextSize(15);
                        	   Typeface myTypeface = Typeface.createFromAsset(CurrentAlarmListActivity.this.getAssets(), "fonts/Helvetica35Thin.ttf");
                        	   ((TextView) view).setTypeface(myTypeface);
                        	   ((TextView) view).setTextColor(getResources().getColor(R.color.dark_blue_guage));
                           }
                       });
                       return view;
                   }
                   catch ( InflateException e ) {} 
                   catch ( ClassNotFoundException e ) {}
                }
                return null;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
	
	private void getLatestPreferences() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each entry opens another screen with the reefer and both Bluetooth extras exactly as
		// received; false is returned in every case.
		switch (item.getItemId()) 
		{
			case R.id.hmi:
                Intent intent = new Intent(CurrentAlarmListActivity.this, HMIActivity.class);
                intent.putExtra("reefer", reefer);
                intent.putExtra("bluetoothAddress", mDeviceAddress);
                intent.putExtra("blueToothConnected", mConnected);
                startActivity(intent);
				break;

			case R.id.tkLocations:
                Intent dealerIntent = new Intent(CurrentAlarmListActivity.this, DealerListActivity.class);
                dealerIntent.putExtra("reefer", reefer);
                dealerIntent.putExtra("bluetoothAddress", mDeviceAddress);
                dealerIntent.putExtra("blueToothConnected", mConnected);
                startActivity(dealerIntent);
				break;

			case R.id.settings:
                Intent settingsIntent = new Intent(CurrentAlarmListActivity.this, UserSettingsActivity.class);
                settingsIntent.putExtra("reefer", reefer);
                settingsIntent.putExtra("bluetoothAddress", mDeviceAddress);
                settingsIntent.putExtra("blueToothConnected", mConnected);
                
                startActivity(settingsIntent);
	            break;
		}
		return false;
	}
}
