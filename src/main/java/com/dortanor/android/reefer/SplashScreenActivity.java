/*
 * Presents a login dialog and, on success, hands the vehicle list returned by the server to
 * VehicleListActivity. onCreate gets the analytics tracker, loads the default SharedPreferences
 * and calls createLoginDialog. That method warns when no Wi-Fi or mobile network is active and
 * builds the dialog. Its OK button validates both fields and runs LoginTask with a Handler. The
 * handler's message then decides between two outcomes: storing the username and moving on, or
 * showing a translated server error and reopening the dialog. The "loginSuccessful" flag written
 * there is read by onDestroy to decide whether to start this screen again.
 */
package com.dortanor.android.reefer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.task.LoginTask;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * Activity that authenticates REEFER Alert app the first time it runs
 */
public class SplashScreenActivity extends Activity {

	private String LOG_KEY = SplashScreenActivity.class.getSimpleName();
	/**
	 * Loaded by getLatestPreferences in onCreate; the login handler and onDestroy both rely on it
	 * being non-null.
	 */
	private SharedPreferences preferences;

	/**
	 * Non-null only while the dialog from showSplashScreen is up; removeSplashScreen dismisses it
	 * and sets it back to null.
	 */
	protected Dialog mSplashDialog;
	/**
	 * Filled from msg.obj on a successful login and passed on as the "reefers" extra.
	 */
	private ArrayList<Reefer> reefers;
	private Tracker googleAnalytics;
	
	/**
	 * Analytics event labels; the login handler picks one of the first two based on the
	 * bluetoothOnlyUser preference.
	 */
	private static final String TRACKING_LOGIN = "Tracking User Login";
	private static final String BLUETOOTH_LOGIN = "Bluetooth User Login";
	private static final String INCOMPLETE_DATA = "Incomplete Data";
	private static final String ENTER_USERNAME = "Please enter Username";
	private static final String ENTER_PASSWORD = "Please enter Password";

	/**
	 * Returned from onRetainNonConfigurationInstance to record whether the splash dialog was
	 * showing at that moment.
	 */
	private static class MyStateSaver {
		public boolean showSplashScreen = false;
	}
	
	private EditText mUserText;
	private EditText mPasswordText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The tracker is fetched before super.onCreate, and the screen is reported under the name
		// "Login".
		googleAnalytics = ((TKReeferApplication) getApplication())
				.getTracker(TKReeferApplication.TrackerName.APP_TRACKER);
		googleAnalytics.setScreenName("Login");
		googleAnalytics.enableAutoActivityTracking(true);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Order matters here: the handler built inside createLoginDialog reads preferences, so
		// preferences are loaded first.
		getLatestPreferences();
		createLoginDialog();
	}

	/**
	 * The back key sends the user to the home screen and exits the app.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 reacts only to the first back press, not to auto-repeat events while
		// the key is held.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startMain);

			finish();
			System.exit(0);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// Release the receiver and task, then start the login screen again unless the user has logged in
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// unregisterReceiver throws when the receiver was never registered; the catch turns that
		// into a log line.
		try {
			if (mHandleMessageReceiver != null) {
				unregisterReceiver(mHandleMessageReceiver);
			}
		} catch (Exception e) {
			Log.e(LOG_KEY, "mHandleMessageReceiver not registered");
		}
		
		// cancel(true) asks the task to stop and allows its worker thread to be interrupted if it
		// is running.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		
		Intent mainActivity = new Intent(SplashScreenActivity.this,
				SplashScreenActivity.class);

		// While "loginSuccessful" is false or absent, this screen starts a fresh copy of itself as
		// it is destroyed.
		if (!preferences.getBoolean("loginSuccessful", false))
			startActivity(mainActivity);

		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
		
	// save if splash screen is shown
	@Override
	public Object onRetainNonConfigurationInstance() {
		// When the splash dialog is up, the flag is recorded and removeSplashScreen runs, which
		// also starts VehicleListActivity.
		final MyStateSaver myStateSaver = new MyStateSaver();
		if (mSplashDialog != null) {
			myStateSaver.showSplashScreen = true;
			removeSplashScreen();
		}
		return myStateSaver;
	}

	/** broadcast receiver that removes the splash screen */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		// The intent's content is ignored; any broadcast that reaches this receiver dismisses the
		// splash and opens the vehicle list.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(LOG_KEY, "in BroadcastReceiver mHandleMessageReceiver ");
			removeSplashScreen();
		}
	};

	private AsyncTask<Void, Void, Void> mRegisterTask;
	
	/**
	 * The dialog is dismissed only if present, but VehicleListActivity is started on every call;
	 * reefers is still null if no login has succeeded.
	 */
	protected void removeSplashScreen() {
		if (mSplashDialog != null) {
			mSplashDialog.dismiss();
			mSplashDialog = null;
		}

		Intent mainActivity = new Intent(SplashScreenActivity.this,
				VehicleListActivity.class);

		mainActivity.putExtra("reefers", reefers);
		startActivity(mainActivity);
	}

	protected void showSplashScreen() {
		// Non-cancelable and uses the same splash layout as the activity itself.
		mSplashDialog = new Dialog(this, R.style.SplashScreen);
		mSplashDialog.setContentView(R.layout.splash);
		mSplashDialog.setCancelable(false);
		mSplashDialog.show();

		// keep the splash screen up for a while
		try {
			// Blocks the calling thread for 3000 ms after showing the dialog.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void getLatestPreferences() {
		
		// Get the previous state of the application
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
	}

	/**
	 * Copied from the text fields on each OK click and passed to LoginTask.
	 */
	private String mUserName = "";
	private String mPassword = "";

	/**
	 * Reused across attempts: it is hidden while a login runs and shown again after a failure.
	 */
	Dialog dialog = null;

	private void createLoginDialog() {
		
		// first check if phone has a data connection, as login needs the server
		boolean doesUserHaveDataConnect = checkDoesDeviceHaveDataConnection();
		// The warning does not stop the dialog from being built; the OK button repeats this check
		// before logging in.
		if (!doesUserHaveDataConnect) {
			new AlertDialog.Builder(this)
			.setTitle("Data Connection Issue")
			.setPositiveButton(android.R.string.ok, null)
			.setMessage(
					"You will not be able to login to the App as you don't have data coverage.\n\nPlease turn on Data or connect over wifi")
					.show();
		}

		dialog = new Dialog(this);
		dialog.setContentView(R.layout.login);
		
        mUserText = (EditText) dialog.findViewById(R.id.username_login);
        mPasswordText = (EditText) dialog.findViewById(R.id.password_login);
        
		dialog.setTitle("Login");
		dialog.setCancelable(true);
		// Cancelling the dialog goes to the home screen and ends the process, the same as the back
		// key.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg) {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startMain);

				finish();
				System.exit(0);
			}
		});

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// what == 1 means success, with msg.obj holding the ArrayList of Reefer; any other
				// value is treated as a failure.
				boolean hasLoggedIn = (msg.what == 1);

				SharedPreferences.Editor ed = preferences.edit();
				// The flag is written in both branches, and each branch commits its own edits.
				ed.putBoolean("loginSuccessful", hasLoggedIn);

				if (hasLoggedIn) {
					reefers = (ArrayList<Reefer>) msg.obj;
					Toast.makeText(SplashScreenActivity.this,
							"Login Successful", Toast.LENGTH_LONG).show();

					// Store Username; no password is kept, and one an earlier version stored is removed
					ed.putString("username", mUserText.getText().toString());
					ed.remove("password");
					ed.commit();
					
					String analyticsLabel = "";

					// The preference defaults to false, so the tracking label is sent unless it is
					// set.
					if (preferences.getBoolean("bluetoothOnlyUser", false)) {
						analyticsLabel = BLUETOOTH_LOGIN;
					} else {
						analyticsLabel = TRACKING_LOGIN;
					}

					googleAnalytics
							.send(new HitBuilders.EventBuilder().setCategory(
									"UI Action").setAction("Action").setLabel(
									analyticsLabel).build());

					dialog.dismiss();
					removeSplashScreen();

				} else {
					// The stored error code is removed after reading so it cannot resurface on a
					// later failure. For example, "logon.error.user.inactive" becomes "User is
					// inactive on TracKing", and an unknown code is shown unchanged.
					String errorResultFromServer = preferences.getString(
							"loginErrorMessage", "Error logging in");
					
					String errorMessageResponse = errorResultFromServer;
					

					ed.remove("loginErrorMessage");
					ed.commit();

					if (errorResultFromServer.equals("logon.error.password.mismatch")) {
						errorMessageResponse = "Incorrect Password for User";
					} else if (errorResultFromServer.equals("logon.error.user.nonExistent")) {
						errorMessageResponse = "User does not exist on TracKing";
					} else if (errorResultFromServer.equals("logon.error.user.inactive")) {
						errorMessageResponse = "User is inactive on TracKing";
					} else if (errorResultFromServer.equals("logon.error.password.userLockedOut")) {
						errorMessageResponse = "User locked out of TKReefer for 30 minutes due to multiple failed login attempts.";
					} else if (errorResultFromServer.equals("logon.error.password.willBeLocked")) {
						errorMessageResponse = "You will be locked out of TKReefer for 30 minutes on next failed login attempt.";
					} else if (errorResultFromServer.equals("logon.error.password.outOfDate")) {
						errorMessageResponse = "Your password for TKReefer needs to be changed\nPlease go to the TracKing website.";
					}

					new AlertDialog.Builder(SplashScreenActivity.this)
							.setTitle("Login Unsuccessful")
							.setMessage(errorMessageResponse)
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										// Reopens the same dialog that was hidden during the
										// attempt, so its fields still hold the typed text.
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											/*
											 * Show the login dialog again
											 */
											SplashScreenActivity.this.dialog.show();
										}
									}).show();
				}
			}
		};

		Button dialogOk = (Button) dialog.findViewById(R.id.dialog_ok);
		dialogOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.i("SIGN IN", "Do Sign In Code Here");

				mUserName = mUserText.getText().toString();
				mPassword = mPasswordText.getText().toString();

				// Both fields must be non-empty. Username is checked before password, so when both
				// are empty only "Please enter Username" is shown.
				if ((!mUserText.getText().toString().equals(""))
						&& (!mPasswordText.getText().toString().equals(""))) {
					googleAnalytics
							.send(new HitBuilders.EventBuilder().setCategory(
									"UI Action").setAction("Action").setLabel(
									"Login").build());

					// before we do login lets check internet conn again
					boolean doesUserHaveDataConnect = checkDoesDeviceHaveDataConnection();
					if (doesUserHaveDataConnect) {
						// The dialog is hidden rather than dismissed so a failure can show it
						// again; the handler receives the outcome.
						new LoginTask().execute(handler, mUserName, mPassword,
								preferences, SplashScreenActivity.this);
						dialog.hide();
					} else {
						new AlertDialog.Builder(SplashScreenActivity.this)
								.setTitle("Data Connection Issue")
								.setPositiveButton(android.R.string.ok, null)
								.setMessage(
										"You can't login to the App as you don't have data coverage.\n\nPlease turn on Data or connect over wifi")
								.show();
					}
				} else if (mUserName.isEmpty() || mUserName.equals("")) {
					new AlertDialog.Builder(SplashScreenActivity.this)
							.setTitle(INCOMPLETE_DATA)
							.setPositiveButton(android.R.string.ok, null)
							.setMessage(ENTER_USERNAME).show();
				} else if ((mPassword.isEmpty() || mPassword.equals(""))) {
					new AlertDialog.Builder(SplashScreenActivity.this)
							.setTitle(INCOMPLETE_DATA)
							.setPositiveButton(android.R.string.ok, null)
							.setMessage(ENTER_PASSWORD).show();
				}
			}
		});

		dialog.show();
	}

	/**
	 * Returns true only when an active network exists and its type is Wi-Fi or mobile; any other
	 * type, or none at all, gives false.
	 */
	public boolean checkDoesDeviceHaveDataConnection() {

		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infoMobile = conMgr.getActiveNetworkInfo();
		if (infoMobile != null) {
			// Check if network is Available
			if (infoMobile.getType() == ConnectivityManager.TYPE_WIFI
					|| infoMobile.getType() == ConnectivityManager.TYPE_MOBILE)
				return true;
			else {
				return false;
			}
		} else {
			return false;
		}
	}
}
