package com.dortanor.android.reefer.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.json.JSONLoginUserHelper;

import java.util.ArrayList;

/**
 * Logs the user in to the server.
 * <p>
 * 
 */
public class LoginTask extends AsyncTask<Object, Integer, String> {
	
	private SharedPreferences mPrefs;
	private String LOG_KEY = "LoginTask";
	private ArrayList<Reefer> reefers;

	@Override
	protected String doInBackground(Object... args) {
		
		Log.v(LOG_KEY,"doInBackground");
		
		boolean loginSuccessful = false;
		
		String username = String.valueOf(args[1]);
		String password = String.valueOf(args[2]);

		mPrefs = (SharedPreferences) args[3];
		
		// PERFORM LOGIN!!!
		loginSuccessful = login(username, password, (Context)args[4]);
				
		// We need a reference to the handler object to be able to pass messages back 
		// to the UI Thread
		Handler handler = (Handler) args[0];

		// Create the message for passing back to the Handler on the UI Thread
		Message message = new Message();
		
		message.obj = reefers;
		
		// Tell the Handler whether the Login was successful or not
		if (loginSuccessful)
			message.what=1;
		else
			message.what=0;
		
		handler.sendMessage(message);
		
		return "";
	}
	
	@Override
	protected void onPostExecute(String result) {
		Log.i(LOG_KEY, "####### Finishing ######");
	}
	
	/**
	 * Attempts to log into the server
	 * @param username
	 * @param password
	 * @param context The context of the application
	 * @return <code>true</code> if authentication is successful; <code>false</code> otherwise
	 */
	private boolean login(String username, String password, Context context) {
		
		// whether or not the login was successful or not
		boolean connected = false;
		// the user ID, given to this user based on the DB
		int userId = 0;
		// whether the data processing was successful or not
		boolean dataSuccess = false;

		try {
			
			reefers = JSONLoginUserHelper.loginUser(username, password, Constants.SERVER_URL, context);
			
			// get the user id that was stored in the shared preferences
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			userId = settings.getInt("userID", 0);
			if (userId==0) {
				Log.e(LOG_KEY, "The login failed for user " + username);

				Log.d(LOG_KEY, "USER ID UPDATE(REMOVE)");
				mPrefs.edit().remove("userID").commit();
				mPrefs.edit().remove("username").commit();
				mPrefs.edit().remove("password").commit();
			} else {
				Log.v(LOG_KEY,"Successfully retrieved a result from the login service");

				try {

					Log.v(LOG_KEY, "Finished Processing the response");
					Log.v(LOG_KEY, "Received login response with user id! : " + userId);
					
					dataSuccess = true;
					
					// Save the username in the shared preferences; the password is not kept
					mPrefs.edit().putString("username", username).commit();
					mPrefs.edit().remove("password").commit();

					connected = true;
				} catch (Exception e) {
					Log.e(LOG_KEY, "Exception getting ProtocolBuffer data", e);
					connected = false;
					dataSuccess = false;
				}
			}
				
		} catch (Exception e) {
			Log.e(LOG_KEY, "Error logging in", e);
			connected = false;
			return connected;
		}

		try {
			mPrefs.edit().putBoolean("loginSuccessful", connected).commit();
		} catch (Exception e) {
			Log.e(LOG_KEY, "Error logging in", e);
		}
		
		return connected;
	}

}
