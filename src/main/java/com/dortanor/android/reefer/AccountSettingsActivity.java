/*
 * Shows the signed-in user's name, lets the user log out, and opens other screens from the options
 * menu. onCreate reads a reefer, a Bluetooth address and a connection flag from the launching
 * Intent. It then loads the default shared preferences and fills the username field from them. The
 * three extras are kept only so the options menu can hand them on unchanged. Logout clears the
 * stored login, vehicle and licence-acceptance keys and opens the splash screen, and onResume also
 * sends the user there whenever loginSuccessful is absent or false.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortanor.android.reefer.data.Reefer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AccountSettingsActivity extends Activity{

	String TAG = "SettingsActivity";
	private Tracker googleAnalytics;
	private Reefer reefer;
	private SharedPreferences mPrefs;
	/**
	 * Passed through from the launching Intent to the next screen; stays null when the Intent
	 * carried no extras.
	 */
	private String mDeviceAddress;
	private Boolean mConnected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The analytics tracker comes from the application object and is labelled with this
		// screen's name; auto activity tracking lets it report the activity's starts itself.
		googleAnalytics = ((TKReeferApplication) getApplication()).getTracker(TKReeferApplication.TrackerName.APP_TRACKER);
		googleAnalytics.setScreenName("AccountSettings");
		googleAnalytics.enableAutoActivityTracking(true);
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_settings);
		
		final ActionBar actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        // setDisplayOptions replaces the whole set of display flags with DISPLAY_SHOW_CUSTOM, so
        // the custom actionbar layout is shown and its own title view carries the text set below.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar);
        TextView mTitleTxt = (TextView)findViewById(R.id.actionBarTitle);
		mTitleTxt.setText("Account Settings");
		
		//Check to see if reefer data was passed as Extra information within this Intent
		if(getIntent().getExtras() != null){
			//Get the Reefer Object
			reefer = (Reefer) getIntent().getSerializableExtra("reefer");
			
			//Get the passed blue tooth device address
			mDeviceAddress = (String) getIntent().getSerializableExtra("bluetoothAddress");
			
			// The value is cast from Serializable; a missing key gives null, which
			// onOptionsItemSelected forwards as it is.
			mConnected = (Boolean) getIntent().getSerializableExtra("blueToothConnected");
		}
		
		TextView titleTxt = (TextView)findViewById(R.id.username_txt);
		Typeface myTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Helvetica35Thin.ttf");
		titleTxt.setTypeface(myTypeface);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// This must run before the username field is filled below, because that step reads mPrefs;
		// an absent username shows as empty text.
		getLatestPreferences();
		
		Button btnLogout = (Button)findViewById(R.id.btnLogout);
		EditText usernameTxt = (EditText)findViewById(R.id.username);
		//set custom font
		usernameTxt.setTypeface(myTypeface);
		btnLogout.setTypeface(myTypeface);
		usernameTxt.setText(mPrefs.getString("username", ""));
		btnLogout.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
			   Log.v(TAG, "btnLogout onClick");
			   googleAnalytics.send(new HitBuilders.EventBuilder().setCategory("UI Action").setAction("Action").setLabel("Logout").build());
			   // Each key is removed with its own synchronous commit, and removing a key that was
			   // never stored does nothing. Clearing loginSuccessful is what makes onResume
			   // redirect if the user comes back to this screen.
			   mPrefs.edit().remove("loginSuccessful").commit();
			   mPrefs.edit().remove("password").commit();
			   mPrefs.edit().remove("username").commit();
			   Log.d("ACCOUNTSETTINGS", "USER ID UPDATE:(REMOVE)");
			   mPrefs.edit().remove("userID").commit();
			   mPrefs.edit().remove("vehicleName").commit();
			   mPrefs.edit().remove("vehicleID").commit();
			   mPrefs.edit().remove("EULA").commit();
			   mPrefs.edit().remove("eula.accepted").commit();
			   mPrefs.edit().remove("eula").commit();
		       // The splash screen starts without this activity being finished, so it stays on the
		       // back stack; the login check in onResume handles a return to it.
		       launchSplashScreenActivity();
		   }
		});
	}
	
	/**
	 * Shared route to the splash screen, used both by logout and by a failed login check.
	 */
	private void launchSplashScreenActivity() {
		Intent i = new Intent(this, SplashScreenActivity.class);
		this.startActivity(i);
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();
		
		// A missing preference store, or a loginSuccessful flag that is absent or false, sends the
		// user to the splash screen.
		if(mPrefs != null) {
			//	If the account is not valid, redirect to login
			if(!mPrefs.getBoolean("loginSuccessful", false)) {
				launchSplashScreenActivity();
			}
		}
		else {
			launchSplashScreenActivity();
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        // For the icon-menu item view name only, the factory creates the view itself and posts the
        // font, size and colour changes to a Handler, so they run after inflation has finished.
        // Any other name, or a failed creation, returns null so the inflater builds the view
        // normally.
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
                        	   Typeface myTypeface = Typeface.createFromAsset(AccountSettingsActivity.this.getAssets(), "fonts/Helvetica35Thin.ttf");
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "Item selected: " + item.getTitle());
		// Each menu entry opens another screen with the three extras received in onCreate; the
		// method returns false in every case.
		switch (item.getItemId()) 
		{
			case R.id.hmi:
                Intent intent = new Intent(AccountSettingsActivity.this, HMIActivity.class);
                intent.putExtra("reefer", reefer);
                intent.putExtra("bluetoothAddress", mDeviceAddress);
                intent.putExtra("blueToothConnected", mConnected);
                startActivity(intent);
				break;
	
			case R.id.tkLocations:
				Intent dealerIntent = new Intent(AccountSettingsActivity.this, DealerListActivity.class);
				dealerIntent.putExtra("reefer", reefer);
                dealerIntent.putExtra("bluetoothAddress", mDeviceAddress);
                dealerIntent.putExtra("blueToothConnected", mConnected);
                startActivity(dealerIntent);
				break;
		
			case R.id.settings:
				Intent settingsIntent = new Intent(AccountSettingsActivity.this, UserSettingsActivity.class);
				settingsIntent.putExtra("reefer", reefer);
                settingsIntent.putExtra("bluetoothAddress", mDeviceAddress);
                settingsIntent.putExtra("blueToothConnected", mConnected);
                startActivity(settingsIntent);
				break;
		}
		return false;
	}
	
	/**
	 * Loads the app-wide default SharedPreferences into mPrefs, which logout and onResume use
	 * later.
	 */
	private void getLatestPreferences() {
		Log.v(TAG, "getLatestPreferences");
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	}
}
