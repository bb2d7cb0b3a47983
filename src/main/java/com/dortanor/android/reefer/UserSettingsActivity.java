/*
 * Shows the app's settings screen and passes the current unit, Bluetooth address and connection
 * flag on to every screen it opens. UserSettingsActivity reads those three values from its
 * launching intent and hosts MyPreferenceFragment. The fragment reads the same values back through
 * getActivity() whenever a row opens another screen. The Analytics tracker sits in a static field
 * that the activity fills in onCreate and the fragment's listeners use, so the activity must be
 * created before any listener runs. Checkbox rows copy their saved state into separate app-wide
 * keys that the rest of the app reads.
 */
package com.dortanor.android.reefer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.help.HelpActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UserSettingsActivity extends PreferenceActivity {

	/**
	 * Static so the static nested fragment can reach it; it is assigned in onCreate and stays null
	 * until then.
	 */
	private static Tracker googleAnalytics;
	
	/**
	 * Passed on unchanged to each screen launched from here under the extra "reefer".
	 */
	private Reefer reefer;
	
	private String mDeviceAddress;
	
	/**
	 * A Boolean rather than a boolean, so it stays null when the launching intent carried no
	 * extras at all.
	 */
	private Boolean mConnected;
	
	public void setReefer(Reefer reefer) {
		this.reefer = reefer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

        // The tracker is set before super.onCreate, so it exists before any fragment that super
        // restores is created.
        TKReeferApplication application = (TKReeferApplication) getApplication();
        googleAnalytics = application.getTracker(TKReeferApplication.TrackerName.APP_TRACKER);
        googleAnalytics.setScreenName("GeneralSettings");
        googleAnalytics.enableAutoActivityTracking(true);
		
		super.onCreate(savedInstanceState);

		// With no extras, reefer, mDeviceAddress and mConnected all stay null and are forwarded as
		// null.
		if(getIntent().getExtras() != null) {
			reefer = (Reefer)getIntent().getSerializableExtra("reefer");
			mDeviceAddress = (String)getIntent().getSerializableExtra("bluetoothAddress");
			// An intent that has extras but no "blueToothConnected" gets false here rather than
			// null; for example, extras holding only "reefer" give mConnected = false.
			if(getIntent().getSerializableExtra("blueToothConnected") == null) {
				mConnected = false;
			}
			else {
				mConnected = (Boolean)getIntent().getSerializableExtra("blueToothConnected");
			}
		}
		
		// Display the fragment as the main content.
	    getFragmentManager().beginTransaction()
	            .replace(android.R.id.content, new MyPreferenceFragment())
	            .commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflating the menu comes before the factory is installed; the item views themselves are
		// built later, when the menu is shown.
		getMenuInflater().inflate(R.menu.menu, menu);

		// tap into setFactory to override the font of the options menu items
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			// Called for each view this inflater creates; returning null leaves that view to the
			// default inflation.
			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				// Only the old icon-menu item view is restyled; every other view name falls
				// through to return null.
				if(name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try { // Ask our inflater to create the view
						LayoutInflater f = LayoutInflater.from(context);
						// Creating the view here, with a null prefix, gives the code a reference
						// it can restyle once the view has been set up.
						final View view = f.createView(name, null, attrs);
						/* Apply our own text style after the view has been set up,
						 * using a handler. */
						new Handler().post(new Runnable() {
							public void run() {
								(( TextView) view ).setTextSize(15.0F);
								Typeface font = Typeface.createFromAsset( getAssets(),"fonts/Helvetica35Thin.ttf");
								(( TextView) view ).setTypeface(font);
								((TextView) view ).setTextColor(getResources().getColor(R.color.white));
							}
						}) ;
						// On InflateException or ClassNotFoundException the catch blocks fall
						// through to return null, so the item is inflated the default way and
						// loses only the custom style.
						return view;
					} catch (InflateException e) { } 
					catch (ClassNotFoundException e) { }
				}
				return null ;
			}
		});
		
		// LayoutInflater accepts a single factory, so this method should run at most once per
		// inflater.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each launch forwards the same three extras this activity received, so the next screen sees
	 * the same unit and connection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		// Handle item selection
		switch (item.getItemId()) {
	        
	    // Launch HMI screen.
	    case R.id.hmi:
	    	intent = new Intent(this, HMIActivity.class);
	    	intent.putExtra("reefer", reefer);
	    	intent.putExtra("bluetoothAddress", mDeviceAddress);
	    	intent.putExtra("blueToothConnected", mConnected);
	    	startActivity(intent);
	    	break;
	    
	    // Launch Dealer Locator Activity.
	    case R.id.tkLocations:
	        intent = new Intent(this, DealerListActivity.class);
	        intent.putExtra("reefer", reefer);
	    	intent.putExtra("bluetoothAddress", mDeviceAddress);
	    	intent.putExtra("blueToothConnected", mConnected);
	        startActivity(intent);
	        break;
        
		}
		
		// Returns false in every case, including for ids that match neither case.
		return false;
	}
	
	/**
	 * This fragment shows the application settings.
	 */
	public static class MyPreferenceFragment extends PreferenceFragment {
		
		/**
		 * Wires each settings row to an action. Checkbox rows start from the app-wide keys and
		 * write back to them on click. The account, temperature and help rows open screens and
		 * forward the activity's three values. The feedback, terms and reset rows call the private
		 * helpers below.
		 */
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // The keys passed to findPreference below must exist in R.xml.settings; if one is
	        // missing, that call returns null and the next line fails.
	        addPreferencesFromResource(R.xml.settings);
	        
	        // The cast needs this fragment to be hosted by UserSettingsActivity; any other host
	        // throws ClassCastException.
	        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences((UserSettingsActivity)getActivity());
	        
	        // Handle Google Analytics checkbox.
	        boolean googleAnalyticsStateChecked = appPrefs.getBoolean("googleAnalytics", Constants.GOOGLE_ANALYTICS_DEAULT);
	        final CheckBoxPreference googleAnalyticsCheckBoxPreference = (CheckBoxPreference)findPreference("googleAnalyticsPref");
	        // The checkbox stores its own state under "googleAnalyticsPref". Setting it from
	        // "googleAnalytics" here keeps the two keys equal whenever the screen opens.
	        googleAnalyticsCheckBoxPreference.setChecked(googleAnalyticsStateChecked);
	        googleAnalyticsCheckBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
	        	@Override
	        	public boolean onPreferenceClick(Preference preference) {
	        		// By the time the click listener runs, the checkbox has already toggled and
	        		// saved its new state under its own key, and updateGoogleAnalytics reads that
	        		// saved value.
	        		updateGoogleAnalytics();
	        		return true;
	        	}
	        });
	    	
	    	Preference accountPref = findPreference("accountPref");
	    	// An empty or absent username leaves the summary defined in the XML.
	    	if(!appPrefs.getString("username", "").equals("")) {
		    	accountPref.setSummary(appPrefs.getString("username", ""));
	    	}
		    	accountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), AccountSettingsActivity.class);
					// The nested class can read the activity's private fields directly, so no
					// getters are needed.
					UserSettingsActivity uSA = (UserSettingsActivity)getActivity();
		        	intent.putExtra("reefer",  uSA.reefer);
		        	intent.putExtra("bluetoothAddress",  uSA.mDeviceAddress);
		        	intent.putExtra("blueToothConnected", uSA.mConnected);
		        	startActivity(intent);
		        	return true;
				}
		    });
	    	
	    	
	    	Preference hmiPref = findPreference("hmiPref");
	    	hmiPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					// Go to temperature settings screen.
					Intent intent = new Intent(getActivity(), TemperatureSettingsActivity.class);
					UserSettingsActivity uSA = (UserSettingsActivity)getActivity();
					// The event is sent before the screen starts; it needs the static tracker set
					// in the activity's onCreate.
					googleAnalytics.send(new HitBuilders.EventBuilder()
					.setCategory("UI Action")
					.setAction("Display")
					.setLabel("HMISettings")
			        .build());
		        	intent.putExtra("reefer",  uSA.reefer);
		        	intent.putExtra("bluetoothAddress",  uSA.mDeviceAddress);
		        	intent.putExtra("blueToothConnected", uSA.mConnected);
		        	startActivity(intent);
		        	return true;
				}
		    });
	        
	        // Handle connect by default functionality.
	        boolean bluetoothByDefaultStateChecked = appPrefs.getBoolean("bluetoothDefault", Constants.BLUETOOTH_BY_DEFAULT_DEAULT);
	        // The same two-key pattern as the Analytics row: the app-wide "bluetoothDefault" seeds
	        // the checkbox stored under "bluetoothByDefaultPref".
	        final CheckBoxPreference bluetoothByDefaultCheckBoxPreference = (CheckBoxPreference)findPreference("bluetoothByDefaultPref");
	        bluetoothByDefaultCheckBoxPreference.setChecked(bluetoothByDefaultStateChecked);
	        bluetoothByDefaultCheckBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
	        	@Override
	        	public boolean onPreferenceClick(Preference preference) {
	        		updateBluetoothByDefault();
	        		return true;
	        	}
	        });
	        
	        // Handle bluetooth notifications functionality.
	        boolean bluetoothNotificationsStateChecked = appPrefs.getBoolean("bluetoothNotifications", Constants.BLUETOOTH_NOTIFICATIONS_DEAULT);
	        // Seeded from "bluetoothNotifications"; clicks are copied back there by
	        // updateBluetoothNotifications.
	        final CheckBoxPreference bluetoothNotificationsCheckBoxPreference = (CheckBoxPreference)findPreference("bluetoothNotificationsPref");
	        bluetoothNotificationsCheckBoxPreference.setChecked(bluetoothNotificationsStateChecked);
	        bluetoothNotificationsCheckBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
	        	@Override
	        	public boolean onPreferenceClick(Preference preference) {
	        		updateBluetoothNotifications();
	        		return true;
	        	}
	        });
	    	
	    	Preference helpPref = findPreference("helpPref");
	    	helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					// Launch help activity.
					Intent intent = new Intent(getActivity(), HelpActivity.class);
					UserSettingsActivity uSA = (UserSettingsActivity)getActivity();
					googleAnalytics.send(new HitBuilders.EventBuilder()
					.setCategory("UI Action")
					.setAction("Display")
					.setLabel("Help")
			        .build());
	        		intent.putExtra("reefer",  uSA.reefer);
		        	intent.putExtra("bluetoothAddress",  uSA.mDeviceAddress);
		        	intent.putExtra("blueToothConnected", uSA.mConnected);
	        		startActivity(intent);
					return true;
				}
		    });
	    	
	    	Preference feedbackPref = findPreference("feedbackPref");
	    	feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					// Send email
					performEmail();
					return true;
				}
		    });
	    	
	    	Preference termsOfUsePref = findPreference("termsOfUsePref");
	    	termsOfUsePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					// Display terms of use dialog
					displayTermsOfUseDialog();
					return true;
				}
		    });
	    	
	    	Preference restoreAppDefaultsPref = findPreference("restoreAppDefaultsPref");
	    	restoreAppDefaultsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				public boolean onPreferenceClick(Preference preference) {
					// Display factory reset dialog.
					doFactoryResetDialog();
					return true;
				}
		    });
	    }
		
		/**
		 * Copies the checkbox's saved state into "googleAnalytics" and opts the app in or out of
		 * Analytics to match. For example, unticking saves false, which stores false and calls
		 * setAppOptOut(true).
		 */
		private void updateGoogleAnalytics() {
			// Update the appropriate application preferences
			SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences((UserSettingsActivity)getActivity());
			boolean googleAnalyticsEnabled = true;
			
			// The default of true applies only if the checkbox key was never written.
			boolean googleAnalyticsRecording = appPrefs.getBoolean( "googleAnalyticsPref", googleAnalyticsEnabled);
			appPrefs.edit().putBoolean("googleAnalytics", googleAnalyticsRecording).commit();
			GoogleAnalytics.getInstance(getActivity()).setAppOptOut(!googleAnalyticsRecording);
		}
		
		private void updateBluetoothByDefault() {
			// Update the appropriate application preferences
			SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences((UserSettingsActivity)getActivity());
			boolean bluetoothDefaultEnabled = true;
			
			boolean bluetoothDefaultRecording = appPrefs.getBoolean( "bluetoothByDefaultPref", bluetoothDefaultEnabled);
			String googleTag;
			// The tag records the new state; a ticked box sends "BluetoothBuDefaultOn".
			if ( bluetoothDefaultRecording )
				googleTag = "BluetoothBuDefaultOn";
			else
				googleTag = "BluetoothBuDefaultOff";
			
			googleAnalytics.send(new HitBuilders.EventBuilder()
	        .setCategory("UI Action")
	        .setAction("action")
	        .setLabel(googleTag)
	        .build());

			// Written after the event is sent, so a failure in send leaves the app-wide key
			// unchanged.
			appPrefs.edit().putBoolean("bluetoothDefault", bluetoothDefaultRecording).commit();
		}
		
		/**
		 * Same flow as updateBluetoothByDefault, with "bluetoothNotificationsPref" copied into
		 * "bluetoothNotifications" and an On or Off tag logged first.
		 */
		private void updateBluetoothNotifications() {
			// Update the appropriate application preferences
			SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences((UserSettingsActivity)getActivity());
			boolean bluetoothNotificationsEnabled = true;
			
			boolean bluetoothNotificationsRecording = appPrefs.getBoolean( "bluetoothNotificationsPref", bluetoothNotificationsEnabled);
			String googleTag;
			if ( bluetoothNotificationsRecording )
				googleTag = "BluetoothEventNotificationsOn";
			else
				googleTag = "BluetoothEventNotificationsOff";
			
			googleAnalytics.send(new HitBuilders.EventBuilder()
	        .setCategory("UI Action")
	        .setAction("action")
	        .setLabel(googleTag)
	        .build());

			appPrefs.edit().putBoolean("bluetoothNotifications", bluetoothNotificationsRecording).commit();
		}
		
		private void performEmail() {
			// Trigger Google Analytics Report
			googleAnalytics.send(new HitBuilders.EventBuilder()
	        .setCategory("UI Action")
	        .setAction("Display")
	        .setLabel("SendEmail")
	        .build());

			// SENDTO with a mailto URI limits the choice to apps that handle mailto links.
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL, "helpdesk@mail.example");
			intent.putExtra(Intent.EXTRA_SUBJECT, "TK Reefer Android");
			
			intent.setData(Uri.parse("mailto:helpdesk@mail.example"));
			
			// The chooser lets the user pick the mail app each time instead of using a saved
			// default.
			startActivity(Intent.createChooser(intent, "Send email..."));
		}
		
		/**
		 * Logs the view, then shows a one-button dialog that only informs; nothing is stored.
		 */
		private void displayTermsOfUseDialog() {
			
			// Trigger Google Analytics Report
			googleAnalytics.send(new HitBuilders.EventBuilder()
	        .setCategory("UI Action")
	        .setAction("Display")
	        .setLabel("TermsOfUse")
	        .build());

			// Handle the terms of use dialog button clicks
			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			// Every button, whatever its id, simply dismisses the dialog.
			public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						default:
							dialog.dismiss();
							break;
					}
				}
			};
			
			// Initialize the terms of use dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("The user of this Android application 'TK Reefer' is" +
						"\nbound by the same Terms & Conditions as per" +
						"\nthe Fleetview Tracking website." +
						"\n" +
						"\nPlease refer to those Terms & Conditions for details")
					   .setPositiveButton("Ok", dialogListener);
				
			// Show the alert dialog
			builder.show();
		}
		
		/**
		 * Asks for confirmation, then clears every preference except the four account values, so
		 * the user stays signed in. The three checkbox rows fall back to their Constants defaults
		 * the next time this fragment is built.
		 */
		private void doFactoryResetDialog() {
			
			// Handle the reset app defaults dialog button clicks
			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					// Only the positive button changes data; the negative button just dismisses.
					switch(which) {
						
						// Yes option.
						case DialogInterface.BUTTON_POSITIVE:
							// Clear application preferences
							SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
							
							// Preserve account information.
							String username = appPrefs.getString("username", "");
							// Absent keys are read with defaults and then written back. For
							// example, with no saved username, "" is stored, and a missing userID
							// becomes 0 after the reset.
							String password = appPrefs.getString("password", "");
							boolean loginSuccessful = appPrefs.getBoolean("loginSuccessful", false);
							// All four values are read before the clear below, since reading them
							// afterwards would give only the defaults.
							int userID = appPrefs.getInt("userID", 0);
							
							// Erase application preferences.
							appPrefs.edit().clear().commit();
							
							// Restore account information.
							appPrefs.edit().putString("username", username).commit();
							// Each value is committed in its own edit, one after another; a single
							// edit would have the same result.
							appPrefs.edit().putString("password", password).commit();
							appPrefs.edit().putBoolean("loginSuccessful", loginSuccessful).commit();
							appPrefs.edit().putInt("userID", userID).commit();
							
							// Dismiss reset app defaults dialog.
							dialog.dismiss();
							
							break;
		
							// No option.
						case DialogInterface.BUTTON_NEGATIVE:
							// Dismiss reset app defaults dialog.
							dialog.dismiss();
							break;
					}
				}
			};
			
			// Display reset app defaults dialog.
			new AlertDialog.Builder(getActivity()).setMessage("This will clear all app data & settings from the device")
				.setPositiveButton("Reset App Defaults", dialogListener)
				.setNegativeButton("Cancel", dialogListener)
				.show();
		}
	}
}
