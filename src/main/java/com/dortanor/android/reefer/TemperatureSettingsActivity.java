/*
 * Lets the user view and store display preferences: temperature unit, refresh rate in minutes, and
 * two on/off display options. onCreate binds and styles the views, then registers listeners that
 * write each change straight to the default SharedPreferences and send an analytics event.
 * onResume reads those preferences back into the controls, so the screen reflects what is stored
 * each time it returns to the foreground. The options menu opens three other screens and forwards
 * the reefer, Bluetooth address and connection flag that arrived in the launching intent.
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
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.data.Reefer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TemperatureSettingsActivity extends Activity {
	
	private String TAG = "SettingsActivity";
	
    /**
     * Reefer, address and connection flag are only carried through from the incoming intent to the
     * menu's target screens; they stay null when the intent has no extras.
     */
    private Reefer reefer;
    private String mDeviceAddress;
    private Boolean mConnected;
    /**
     * Set by getLatestPreferences in onCreate; every listener and onResume depend on it being
     * assigned before they run.
     */
    private SharedPreferences mPrefs;
    private TextView tvSelectedRefreshRate;
    private SeekBar sbRefreshRate;
    private RadioButton rbF;
    private RadioButton rbC;
    private TextView tempType;
    private TextView refreshRate;
    private TextView independentSensors;
    private TextView displayDAValue;
    private Tracker googleAnalytics;
    
    Switch independentSensorsSwitch;
    Switch displayDAValueSwitch;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		
        // The tracker is fetched before super.onCreate so it exists before any listener below can
        // send an event.
        TKReeferApplication application = (TKReeferApplication) getApplication();
    	googleAnalytics = application.getTracker(TKReeferApplication.TrackerName.APP_TRACKER);
    	googleAnalytics.setScreenName("TemperatureSettings");
    	googleAnalytics.enableAutoActivityTracking(true);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temperature_settings);
		
        if(getIntent().getExtras() != null){
        	reefer = (Reefer) getIntent().getSerializableExtra("reefer");
			mDeviceAddress = (String) getIntent().getSerializableExtra("bluetoothAddress");
			mConnected = (Boolean) getIntent().getSerializableExtra("blueToothConnected");
        }
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        final ActionBar actionBar = getActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(false);
    	actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        // Passing only DISPLAY_SHOW_CUSTOM replaces the whole option mask, so the custom actionbar
        // layout is what shows and its actionBarTitle view carries the title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar);
        
        TextView tv = (TextView) findViewById(R.id.actionBarTitle);
        tv.setText(this.getApplicationContext().getString(R.string.hmiSettings));
	    
	    // Must run before onResume and before any listener fires, since both read or write mPrefs.
	    getLatestPreferences();
	    
	    Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Helvetica35Thin.ttf");
	    
	    tvSelectedRefreshRate = (TextView) findViewById(R.id.tvSelectedRefreshRate);
	    tempType = (TextView) findViewById(R.id.tempType);
	    tempType.setTypeface(font);	    
	    refreshRate = (TextView) findViewById(R.id.refreshRate);
	    refreshRate.setTypeface(font);
	    independentSensors  = (TextView) findViewById(R.id.displayIndepedentSensors);
	    independentSensors.setTypeface(font);
	    displayDAValue  = (TextView) findViewById(R.id.displayDAValue);
	    displayDAValue.setTypeface(font);
	    
	    sbRefreshRate = (SeekBar) findViewById(R.id.sbRefreshRate);
	    rbC = (RadioButton) findViewById(R.id.rbCelsius);
	    rbF = (RadioButton) findViewById(R.id.rbFahrenheit);
	    
	    tvSelectedRefreshRate.setTypeface(font);	    
	    rbC.setTypeface(font);
	    rbF.setTypeface(font);
	    
	    rbC.setOnClickListener(new View.OnClickListener(){
	    	@Override
			public void onClick(View v) {
				Log.v(TAG, "rbC onClick");
				// setTempSetting sends its own analytics event as well as storing "C"; this
				// listener then sends a second one.
				setTempSetting("C");
				googleAnalytics.send(new HitBuilders.EventBuilder()
				.setCategory("UI Action").setAction("Touch").setLabel("Celsius").build());
			}
	    });
	    
	    rbF.setOnClickListener(new View.OnClickListener(){
	    	@Override
			public void onClick(View v) {
				Log.v(TAG, "rbF onClick");
				setTempSetting("F");
				googleAnalytics.send(new HitBuilders.EventBuilder()
				.setCategory("UI Action").setAction("Touch").setLabel("Farenheit").build());
			}
	    });
	    
	    // Seek bar progress 0 stands for a refresh rate of 5 minutes
	    sbRefreshRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.v(TAG, "onStopTrackingTouch");
				// Maps bar position to minutes by adding 5, e.g. progress 10 gives 15; only the
				// final value on release is committed, while dragging merely updates the label.
				int progress = seekBar.getProgress() + 5;
				String text = Integer.toString(progress);
				tvSelectedRefreshRate.setText(text + " " + getApplicationContext().getString(R.string.minutes));
				mPrefs.edit().putInt("refreshRate", progress).commit();
				googleAnalytics.send(new HitBuilders.EventBuilder()
				.setCategory("UI Action").setAction("Touch").setLabel("RefreshRate").setValue(progress).build());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.v(TAG, "onStartTrackingTouch");
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Log.v(TAG, "onProgressChanged.  progress = " + progress);
				// Uses seekBar.getProgress() rather than the progress argument; both hold the same
				// value here. This also runs when onResume calls setProgress, so the label updates
				// there too.
				int progressVal = seekBar.getProgress() + 5;
				String text = Integer.toString(progressVal);
				tvSelectedRefreshRate.setText(text + " " + getApplicationContext().getString(R.string.minutes));
			}
	    });

	    independentSensorsSwitch = (Switch) findViewById(R.id.independentSensorSwitch);
	    independentSensorsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				String label = "independentSensorsOn";
				// Calling setChecked with the state the switch already has does not fire the
				// listener again, so these calls do not recurse.
				if(isChecked){
					independentSensorsSwitch.setChecked(true);
					mPrefs.edit().putBoolean("independentSensors", true).commit();
				}else{
					label = "independentSensorsOff";
					independentSensorsSwitch.setChecked(false);
					mPrefs.edit().putBoolean("independentSensors", false).commit();
				}
				googleAnalytics.send(new HitBuilders.EventBuilder()
				.setCategory("UI Action").setAction("Touch").setLabel(label).build());
			}
	    	
	    });
	    
	    displayDAValueSwitch = (Switch) findViewById(R.id.displayDAValueSwitch);
	    displayDAValueSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				String label = "displayDAValueOn";
				if(isChecked){
					displayDAValueSwitch.setChecked(true);
					mPrefs.edit().putBoolean("displayDAValue", true).commit();
				}else{
					label = "displayDAValueOff";
					displayDAValueSwitch.setChecked(false);
					mPrefs.edit().putBoolean("displayDAValue", false).commit();
				}
				googleAnalytics.send(new HitBuilders.EventBuilder()
				.setCategory("UI Action").setAction("Touch").setLabel(label).build());
			}
	    	
	    });
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Any stored unit other than "C" (compared ignoring case) checks the Fahrenheit button; a
		// missing value defaults to Celsius.
		String tempSetting = mPrefs.getString("tempSetting", "C");
		int refreshRate = mPrefs.getInt("refreshRate", Constants.TKREEFER_REFRESH_RATE_DEFAULT);
		boolean independentSensors = mPrefs.getBoolean("independentSensors", Constants.DISPLAY_INDEPENDENT_SENSORS_DEAULT);
		boolean displayDAValue = mPrefs.getBoolean("displayDAValue", Constants.DISPLAY_DA_VALUE_DEFAULT);
		
		String selectedTextItem = Integer.toString(refreshRate);
		if (tempSetting.equalsIgnoreCase("C") ){
			rbC.setChecked(true);
		}else{
			rbF.setChecked(true);
		}
		// Inverse of the +5 mapping in the seek bar listener: a stored 15 minutes puts the bar at
		// 10.
		sbRefreshRate.setProgress(refreshRate - 5);
		tvSelectedRefreshRate.setText(selectedTextItem + " " + getApplicationContext().getString(R.string.minutes));
		
		// Resetting to false before applying the stored value means that when the switch state
		// actually changes, the listener registered in onCreate fires, rewriting the same
		// preference and sending an analytics event.
		independentSensorsSwitch.setChecked(false);
		if(independentSensors){
			independentSensorsSwitch.setChecked(true);
		}
		
		displayDAValueSwitch.setChecked(false);
		if(displayDAValue){
			displayDAValueSwitch.setChecked(true);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflator = getMenuInflater();
        menuInflator.inflate(R.menu.menu, menu);
        
		// The factory intercepts inflation of legacy icon-menu item views so their text can be
		// restyled; every other view name gets null, which leaves it to the inflater's normal
		// handling.
		getLayoutInflater().setFactory(new LayoutInflater.Factory(){
			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				if ( name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView") ) {
					try {
				        LayoutInflater inflater = LayoutInflater.from(context);
						final View view = inflater.createView(name, null, attrs);
			            // Styling is deferred with a posted Runnable so it runs after the inflater
			            // has finished applying the view's XML attributes, which would otherwise
			            // override these settings.
			            new Handler().post(new Runnable(){
							public void run() {
								((TextView) view).setTextSize(15);
					            // Loads the font asset again on each menu item view, separately
					            // from the copy created in onCreate.
					            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Helvetica35Thin.ttf");
					            ((TextView) view).setTypeface(font);
					            ((TextView) view).setTextColor(getResources().getColor(R.color.dark_blue_guage));
							}
			            });
						return view;
					} catch (InflateException e)	{
						
					} catch (ClassNotFoundException e) {
					}
				}
				// Reached for non-matching names and after either caught exception, so a failed
				// custom inflation falls back to default creation.
				return null;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "Item selected: " + item.getTitle());
		
		// Each case launches its screen with the same three extras, so the target keeps the reefer
		// and Bluetooth state. Item ids outside these three do nothing.
		switch (item.getItemId()){
			case R.id.tkLocations:
				Intent i = new Intent(this, DealerListActivity.class);
				i.putExtra("reefer", reefer);
				i.putExtra("bluetoothAddress", mDeviceAddress);
				i.putExtra("blueToothConnected", mConnected);
				startActivity(i);
				break;
			case R.id.settings:
				Intent i1 = new Intent(this, UserSettingsActivity.class);
				i1.putExtra("reefer", reefer);
				i1.putExtra("bluetoothAddress", mDeviceAddress);
				i1.putExtra("blueToothConnected", mConnected);
				startActivity(i1);
				break;
			case R.id.hmi:
				Intent i2 = new Intent(this, HMIActivity.class);
				i2.putExtra("reefer", reefer);
				i2.putExtra("bluetoothAddress", mDeviceAddress);
				i2.putExtra("blueToothConnected", mConnected);
				startActivity(i2);
				break;
		}	
		// Returns false whether or not an item was handled.
		return false;
	}
	
	private void setTempSetting(String tempSetting){
		Log.v(TAG, "setTempSetting.  tempSetting = " + tempSetting);
		String label = "Celsius";
		// Only exactly "F" yields the Fahrenheit label; any other value, including null, is
		// labelled Celsius, though the value is stored as given.
		if ( "F".equals(tempSetting) ){
			label = "Farenheit";
		}
		googleAnalytics.send(new HitBuilders.EventBuilder()
		.setCategory("UI Action").setAction("Touch").setLabel(label).build());
		// commit writes synchronously, so the unit is on disk before onResume or another screen
		// reads "tempSetting".
		mPrefs.edit().putString("tempSetting", tempSetting).commit();	
	}
	
	private void getLatestPreferences(){
		Log.v(TAG, "getLatestPreferences");
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}
}
