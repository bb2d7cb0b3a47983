/*
 * Logs a user in, refreshes that user's Bluetooth access over HTTP, and stores the user settings
 * from the reply in the default shared preferences. Each public request method builds a JSON body
 * with a "requestDetails" header array and a "userDetails" array, then sends it through
 * JSONRequestParser.sendRequest. The reply string goes to a matching parser method, so a parser
 * can also be called on its own with a saved response. Both parsers write the same preference keys
 * (userID, fuelType, speedType, the two Bluetooth flags and bluetoothLastAccess). Only the login
 * parser also reads and returns the vehicle list.
 */
package com.dortanor.android.reefer.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.encryption.Encryption;
import com.dortanor.android.reefer.helper.CompareVehicles;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONLoginUserHelper {
	
	private static String LOG_KEY = "UserHelper";
	/**
	 * Both request methods replace this with a new parser on every call, so nothing is carried
	 * from one request to the next.
	 */
	private static JSONRequestParser jsonLoginParser;

	public static ArrayList<Reefer> loginUser(String username, String password, String interchangeURL, Context context) {

		jsonLoginParser = new JSONRequestParser();
		JSONObject json = new JSONObject();
		String jsonString = "";

		Log.i("JSON Parser class","json class method invoked");
		
		try {

			// The header object is the same in every request here; only messageType tells the
			// server which operation to run.
			int messageType = Constants.LOGIN;		// login message
			
			JSONArray reqArray = new JSONArray();
			JSONObject reqObject = new JSONObject();
			reqObject.put("mobileAppID", Constants.APPLICATION_ID);
			reqObject.put("messageType", messageType);
			reqObject.put("vID", Constants.VERSION_NAME);				
			reqArray.put(reqObject);
	
			// Username and password are encrypted one at a time, so the body becomes
			// {"requestDetails":[header],"userDetails":[{"userName":enc,"password":enc}]}.
			Encryption encryption = new Encryption();
			String encryptedUsername = encryption.encryptData(username);			// Encrypt login data
			String encryptedPassword = encryption.encryptData(password);
			
			JSONObject userObj = new JSONObject();
			userObj.put("userName", encryptedUsername);
			userObj.put("password", encryptedPassword);
			
			JSONArray userObjArr = new JSONArray();
			userObjArr.put(userObj);

			json.put("requestDetails", reqArray);
			json.put("userDetails", userObjArr);
			
			// An exception from encryption, JSON building or the network is only logged and leaves
			// jsonString as "", which convertJSONArray turns into an empty list, not null.
			jsonString = jsonLoginParser.sendRequest(interchangeURL, json);

		} catch (Exception e)
		{
			Log.e(LOG_KEY, "Exception loginUser",e);
		} 
		catch (Throwable e) {

			Log.e(LOG_KEY, "Exception loginUser",e);
		} // catch

		return convertJSONArray(jsonString, context);
	}
	
	/**
	 * Sends only the numeric user ID with the refresh message type and returns
	 * processBLERefreshAccessResponse's verdict on the reply.
	 */
	public static boolean refreshBLEAccess(int UserID, String interchangeURL, Context context) {


		jsonLoginParser = new JSONRequestParser();
		JSONObject json = new JSONObject();
		String jsonString = "";

		try {

			int messageType = Constants.REFRESH_BLE_ACCESS;	// BLE refresh access message
			
			JSONArray reqArray = new JSONArray();
			JSONObject reqObject = new JSONObject();
			reqObject.put("mobileAppID", Constants.APPLICATION_ID);
			reqObject.put("messageType", messageType);
			reqObject.put("vID", Constants.VERSION_NAME);				
			reqArray.put(reqObject);
			
			JSONObject userObj = new JSONObject();
			userObj.put("userID", UserID);
			
			JSONArray userObjArr = new JSONArray();
			userObjArr.put(userObj);

			json.put("requestDetails", reqArray);
			json.put("userDetails", userObjArr);
			
			// If this throws, jsonString stays "" and processBLERefreshAccessResponse returns true
			// for that empty string.
			jsonString = jsonLoginParser.sendRequest(interchangeURL, json);

		} catch (Exception e)
		{
			Log.e(LOG_KEY, "Exception refreshBLEAccess",e);
		} 
		catch (Throwable e) {

			Log.e(LOG_KEY, "Exception refreshBLEAccess",e);
		} // catch

		return processBLERefreshAccessResponse(jsonString, context);	// return true for success, false otherwise
	}
	
	
	/**
	*	convert JSON string to Array
	**/
	
	public static ArrayList<Reefer> convertJSONArray(String jsonVehicleDetails, Context context) {
		
		int messageType;
		int result;
		String message;
		// Returns the sorted vehicles on success, an empty list for an empty string or a result
		// other than 1, and null if parsing fails at any step.
		ArrayList<Reefer> Reefers = new ArrayList<Reefer>();
		Reefer Reefer;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		try {
			// An empty reply skips all parsing, so the method falls through to the sort and
			// returns an empty list.
			if (!jsonVehicleDetails.equals("")) {
				
				System.out.println(jsonVehicleDetails);

				JSONObject json = new JSONObject(jsonVehicleDetails);

				JSONArray nameArray = (JSONArray) json.get("responseDetails");
				JSONObject obj = (JSONObject) nameArray.get(0);
				// The Integer and String casts need exactly those JSON types; a missing key or
				// another number type throws and the method returns null.
				messageType = (Integer) obj.get("messageType");
				result = (Integer) obj.get("result");
				message = (String) obj.get("message");
				
				// When result is not 1, the server message is stored under loginErrorMessage and
				// an empty list is returned.
				if (result == 1) {
						
					// These defaults are written to preferences whenever the optional keys are
					// absent, so they replace values saved at an earlier login.
					int UserID = 0;
					boolean bluetoothOnlyUser = false;
					boolean bluetoothReadOnly = false;
					int speedType = 0;
                    int fuelType = 0;

					nameArray = (JSONArray) json.get("userDetails");
					obj = (JSONObject) nameArray.get(0);
					UserID = (Integer) obj.get("ID");
					if (obj.has("fuelID"))
						fuelType = (Integer) obj.get("fuelID");
					if (obj.has("bluetoothOnlyUser"))
						bluetoothOnlyUser = (Boolean) obj.get("bluetoothOnlyUser");
					if (obj.has("bluetoothReadOnly"))
						bluetoothReadOnly = (Boolean) obj.get("bluetoothReadOnly");
					
					Log.d(LOG_KEY, "USER ID UPDATE:" + UserID);
					// Each key is written with its own synchronous commit, and bluetoothLastAccess
					// stamps this successful login in epoch milliseconds.
					prefs.edit().putInt("userID", UserID).commit();
					prefs.edit().putInt("fuelType", fuelType).commit();
					prefs.edit().putBoolean("bluetoothOnlyUser", bluetoothOnlyUser).commit();
					prefs.edit().putBoolean("bluetoothReadOnly", bluetoothReadOnly).commit();
					prefs.edit().putLong("bluetoothLastAccess", System.currentTimeMillis()).commit();
					
					if (obj.has("speedID"))
						speedType = (Integer) obj.get("speedID");
					
					prefs.edit().putInt("speedType", speedType).commit();
					
					// With result 1 the "vehicles" array is required; if it is missing, get throws
					// and the whole login returns null.
					JSONArray vehicleDetails = (JSONArray) json.get("vehicles");
					
					for (int i = 0; i < vehicleDetails.length(); i++) {
					
						obj = (JSONObject) vehicleDetails.get(i);
				
						// getInt, getString and getDouble throw on a missing key, so a single
						// incomplete vehicle makes the method return null, not a shorter list.
						int vID = obj.getInt("vehicleID");
						String vehicleName = obj.getString("vehicleName");
						int isRunning = obj.getInt("powerOn");
						String status = obj.getString("vehicleType");
						double longitude = obj.getDouble("longitude");
						double latitude = obj.getDouble("latitude");
						int fuelTankSize = obj.getInt("fuelTankSize");
						int default_mode = obj.getInt("mode");
						
						Reefer = new Reefer(vID, vehicleName, isRunning, status, fuelTankSize, default_mode);
						Reefer.setLatitude(latitude);
						Reefer.setLongitude(longitude);
						// In org.json, JSONObject.NULL equals null, so an explicit JSON null gives
						// false here, while a missing key throws from get.
						if (!obj.get("bluetoothEnabled").equals(null))
							Reefer.setBluetoothVehicle((Boolean)obj.get("bluetoothEnabled"));
						else {
							Reefer.setBluetoothVehicle(false);
						}
						
						// If touchTwoWay is absent it defaults to true, unlike the Bluetooth flag.
						if (obj.has("touchTwoWay"))
							Reefer.setTouchTwoWay((Boolean)obj.get("touchTwoWay"));
						else
							Reefer.setTouchTwoWay(true);
						
						Reefers.add(Reefer);
								
						} // for
					} // if
					else {

						Log.e(LOG_KEY, "The login failed for user? " + message );
						prefs.edit().putString("loginErrorMessage", message).commit();
					} // else
				} // if
			} // try
		 catch (Exception e) {
			Log.e(LOG_KEY, "The login failed for user " + e );
			return null;
		} // catch

		// Sorting runs only after a parse that did not fail, so the caller always gets the list in
		// CompareVehicles order.
		Collections.sort(Reefers, new CompareVehicles());

		return Reefers;

	}
	
	/**
	 * Example:
	 * {"responseDetails":[{"messageType":1,"result":1,"message":""}],"userDetails":[{"ID":42}]}
	 * stores userID 42, zero fuel and speed types and false flags, then returns true. Only a
	 * result other than 1 or a parse exception returns false.
	 */
	public static boolean processBLERefreshAccessResponse(String jsonResponse, Context context) {

		int messageType;
		int result;
		String message;
		
		try {
			if (!jsonResponse.equals("")) {
						
						// The same preference keys as in the login parser are written, but no
						// vehicles are read, so a refresh reply needs no "vehicles" array.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						
						JSONObject json = new JSONObject(jsonResponse);
		
						JSONArray nameArray = (JSONArray) json.get("responseDetails");
						JSONObject obj = (JSONObject) nameArray.get(0);
						messageType = (Integer) obj.get("messageType");
						result = (Integer) obj.get("result");
						message = (String) obj.get("message");
						
						if (result == 1) {
								
							int UserID = 0;
							boolean bluetoothOnlyUser = false;
							boolean bluetoothReadOnly = false;
							int speedType = 0;
			                int fuelType = 0;
		
							nameArray = (JSONArray) json.get("userDetails");
							obj = (JSONObject) nameArray.get(0);
							UserID = (Integer) obj.get("ID");
							if (obj.has("fuelID"))
								fuelType = (Integer) obj.get("fuelID");
							if (obj.has("bluetoothOnlyUser"))
								bluetoothOnlyUser = (Boolean) obj.get("bluetoothOnlyUser");
							if (obj.has("bluetoothReadOnly"))
								bluetoothReadOnly = (Boolean) obj.get("bluetoothReadOnly");
							
									
							prefs.edit().putInt("userID", UserID).commit();
							prefs.edit().putInt("fuelType", fuelType).commit();
							prefs.edit().putBoolean("bluetoothOnlyUser", bluetoothOnlyUser).commit();
							prefs.edit().putBoolean("bluetoothReadOnly", bluetoothReadOnly).commit();
							prefs.edit().putLong("bluetoothLastAccess", System.currentTimeMillis()).commit();
							
							if (obj.has("speedID"))
								speedType = (Integer) obj.get("speedID");
							
							prefs.edit().putInt("speedType", speedType).commit();
		
						}
						else 
							return false;		// not access granted
			}
		}
			catch (Exception e) {
			Log.e(LOG_KEY, "BLE Refresh Access failed for user " + e );
			return false;
		} // catch
	
		return true;		// empty response or access granted for given user

	}

}
