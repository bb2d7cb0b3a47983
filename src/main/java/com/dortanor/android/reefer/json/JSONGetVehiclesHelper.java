/*
 * Fetches a user's vehicle list from the server and turns the reply into sorted Reefer objects.
 * getVehicles builds a request, sends it through a JSONRequestParser and passes the reply to
 * convertReefersJSONArray. On result 1, that method stores the user's fuel, speed and Bluetooth
 * settings in the default shared preferences, then builds one Reefer per entry of vehicles. On any
 * other result it returns an empty list and records the server's message in the static
 * returnErrorMessage, which callers read after the call.
 */
package com.dortanor.android.reefer.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.helper.CompareVehicles;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONGetVehiclesHelper {
	
	private static String 			LOG_KEY = "JSONGetVehiclesHelper";
	private static JSONRequestParser jsonVehicleParser;
	/**
	 * Set when the server reports a result other than 1. getVehicles resets it at its start.
	 */
	public static String returnErrorMessage;

	
	/**
	 * Retrieves the list of vehicles
	 * @param userID
	 * @param server
	 * @param c
	 */
	public static ArrayList<Reefer> getVehicles(int userID, String server, Context c) {

		jsonVehicleParser = new JSONRequestParser();
		// Cleared first so that a message left from an earlier call is not taken as this call's
		// error.
		returnErrorMessage = "";
		
		// Remains empty when the request cannot be built or sent; conversion then fails to parse
		// it and returns null.
		String response="";
		
		try {
			JSONObject jRequest = null;
			
			JSONArray jArray = new JSONArray();
			
			JSONObject jObject = new JSONObject();
			jObject.put("mobileAppID", Constants.APPLICATION_ID);
			jObject.put("messageType", Constants.GET_VEHICLES);
			jObject.put("vID", Constants.VERSION_NAME);
			jArray.put(jObject);
			
			JSONObject jUserID = new JSONObject();
			jUserID.put("userID",userID);
			
			JSONArray jUserArray = new JSONArray();
			jUserArray.put(jUserID);
			
			jRequest = new JSONObject();
			
			// The app details and the user ID are each wrapped in a one-element array, under
			// requestDetails and userDetails.
			jRequest.put("requestDetails", jArray);
			jRequest.put("userDetails", jUserArray);
			
			response = jsonVehicleParser.sendRequest(server, jRequest);
			
			Log.i("Vehicle Response:-",response);
			
		} catch (Exception e) {
			Log.e(LOG_KEY,"Exception getVehicles",e);
		} catch (Throwable e) {
			Log.e(LOG_KEY,"Exception getVehicles",e);			
		}
		
		return convertReefersJSONArray(response,c);
	}
	
	
	/**
	 * Converts the JSON array of vehicles into an array
	 * @param response
	 * @param c
	 * @return the sorted vehicles, or null if the response could not be parsed
	 */
	public static ArrayList<Reefer> convertReefersJSONArray(String response, Context c) {
		
		ArrayList<Reefer> vehicles = new ArrayList<Reefer>();
		JSONObject jObject = null;
		
		try {
			// Any parse failure, missing required key or wrong value type below, including inside
			// the vehicle loop, is caught and returns null, discarding vehicles already built.
			jObject = new JSONObject(response);
			
			JSONArray josnResponse = (JSONArray)jObject.get("responseDetails");
			JSONObject jResponseDetail = (JSONObject) josnResponse.get(0);
			
			Integer messageType = (Integer)jResponseDetail.get("messageType");
			Integer jsonresult = (Integer)jResponseDetail.get("result");
			String jsonMessage = (String)jResponseDetail.get("message");
			
			if(jsonresult == 1) {
				
				JSONArray josnUserDetails = (JSONArray)jObject.get("userDetails");
				JSONObject jUser = (JSONObject) josnUserDetails.get(0);
				int intUserID = (Integer)jUser.get("ID");
				
				// fuelID, speedID and both Bluetooth flags are optional and default to 0 or false
				// when absent.
				int fuelID = 0;
				if( jUser.has("fuelID") ) {
					fuelID = (Integer)jUser.get("fuelID");
				}
				
				Boolean bluetoothOnly = false;
				if( jUser.has("bluetoothOnlyUser")) { 
					bluetoothOnly = (Boolean)jUser.get("bluetoothOnlyUser");
				}
				
				Boolean bluetoothReadOnly = false;
				if( jUser.has("bluetoothReadOnly") ) {
					bluetoothReadOnly = (Boolean)jUser.get("bluetoothReadOnly");
				}
				
				SharedPreferences activityPrefs = PreferenceManager.getDefaultSharedPreferences(c);
				// Each setting is written and committed through its own editor.
				// bluetoothLastAccess records the time of this successful fetch.
				activityPrefs.edit().putInt("fuelType", fuelID).commit();
				activityPrefs.edit().putBoolean("bluetoothOnlyUser", bluetoothOnly).commit();
				activityPrefs.edit().putBoolean("bluetoothReadOnly", bluetoothReadOnly).commit();
				activityPrefs.edit().putLong("bluetoothLastAccess", System.currentTimeMillis()).commit();
				
				int speedID = 0;
				if( jUser.has("speedID") ) {
					speedID = (Integer)jUser.get("speedID");
				}
				activityPrefs.edit().putInt("speedType", speedID).commit();
				
				JSONArray jArray = (JSONArray)jObject.get("vehicles");
				
				for (int i = 0; i < jArray.length(); i++) {
					jObject = (JSONObject) jArray.get(i);
					// These vehicle fields are required: each getter throws if its key is missing,
					// which ends the whole conversion with null.
					int vehicleID = jObject.getInt("vehicleID");
					String vehicleName = jObject.getString("vehicleName");
					int powerOn = jObject.getInt("powerOn");
					String vehicleType = jObject.getString("vehicleType");
					double lon = jObject.getDouble("longitude");
					double lat = jObject.getDouble("latitude");
					int fuelTankSize = jObject.getInt("fuelTankSize");
					int mode = jObject.getInt("mode");
					
					Reefer vehicle = new Reefer(Integer.valueOf(vehicleID), vehicleName, powerOn, vehicleType, fuelTankSize, mode);
					vehicle.setLatitude(lat);
					vehicle.setLongitude(lon);
					
					// JSONObject.NULL equals null, so a null value counts as not enabled
					if(!jObject.get("bluetoothEnabled").equals(null)) {
						vehicle.setBluetoothVehicle((Boolean)jObject.get("bluetoothEnabled"));
					} else {
						vehicle.setBluetoothVehicle(false);
					}
					// touchTwoWay may be absent and then defaults to false. bluetoothEnabled, by
					// contrast, must be present, since get throws on a missing key.
					if( jObject.has("touchTwoWay")) {
						vehicle.setTouchTwoWay((Boolean)jObject.get("touchTwoWay"));
					} else {
						vehicle.setTouchTwoWay(false);
					}
					vehicles.add(vehicle);
				}
				
			} else if( "logon.error.password.userLockedOut".equals(jsonMessage) ) {
				Log.e(LOG_KEY,"TwoWayCommand failed: User Locked Out");
				returnErrorMessage = "logon.error.password.userLockedOut";
			} else if( "logon.error.password.outOfDate".equals(jsonMessage) ) {
				Log.e(LOG_KEY,"TwoWayCommand failed: User Password Out of Date");
				returnErrorMessage = "logon.error.password.outOfDate";
			} else{
				Log.e(LOG_KEY,"Error converting ReeferJSON Array "+jsonMessage);
				returnErrorMessage = jsonMessage;
			}
			
		}catch(Exception ex){
			Log.e(LOG_KEY,"Error converting ReeferJSON Array "+ex);			
			return null;
		}
		
		// sort the list
		Collections.sort(vehicles, new CompareVehicles());
		
		return vehicles;
	}

}
