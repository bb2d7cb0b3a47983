/*
 * Asks the server to run a two-way command on a vehicle for a user and reports whether the server
 * accepted it. performCommand clears the shared error text, posts the request through
 * JSONRequestParser and passes the reply to convertJSONArray. convertJSONArray sets the result
 * and, on rejection, fills returnErrorMessage.
 */
package com.dortanor.android.reefer.json;

import android.content.Context;
import android.util.Log;

import com.dortanor.android.reefer.application.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONTwoWayCommandHelper {
private static String LOG_KEY = "JSONInitiateHelper";
private static JSONRequestParser jsonPingParser;
/**
 * Static and shared by every caller: it holds the rejection reason from the most recent call, or
 * "" after success, a parse failure or a send failure.
 */
public static String returnErrorMessage;

	public static boolean performCommand(int TwoWayCommandID, int VehicleID, int UserID, String interchangeURL, Context context) {

		jsonPingParser = new JSONRequestParser();
		// Cleared on each call so that a failure from an earlier command is not reported for this
		// one.
		returnErrorMessage = "";
		JSONObject json = new JSONObject();
		String jsonString = "";

		Log.i("JSON Parser class","json class method invoked");
		
		try {

	        // The message type is fixed here, while the specific command goes in twoWayCommandID
	        // inside twoWayCommandDetails.
	        int MessageType = Constants.TWO_WAY_COMMAND_MESSAGE; // TwoWayCommand
			
			JSONArray reqArray = new JSONArray();
			JSONObject reqObject = new JSONObject();
			reqObject.put("mobileAppID", Constants.APPLICATION_ID);
			reqObject.put("messageType", MessageType);
			reqObject.put("vID", Constants.VERSION_NAME);				
			reqArray.put(reqObject);
			
			JSONArray twoWayArray = new JSONArray();
			JSONObject twoWayObject = new JSONObject();
			twoWayObject.put("userID", UserID);
			twoWayObject.put("vehicleID", VehicleID);
			twoWayObject.put("twoWayCommandID", TwoWayCommandID);
			twoWayArray.put(twoWayObject);
			

			json.put("requestDetails", reqArray);
			json.put("twoWayCommandDetails", twoWayArray);
			
			// If sending fails, jsonString stays "" and convertJSONArray returns false without
			// setting any error text.
			jsonString = jsonPingParser.sendRequest(interchangeURL, json);
			
		} catch (Exception e) 
		{
			Log.e(LOG_KEY, "Exception performCommand",e);
			   
		} 
		catch (Throwable e) {

			Log.e(LOG_KEY, "Exception performCommand",e);
		} // catch
		

		return convertJSONArray(jsonString, context);
	}

	/**
	*	convert JSON string to Array
	**/
	
	public static boolean convertJSONArray (String jsonString, Context context) {
		boolean success = false;
		int result;
		String message;

		try {
			JSONObject json = new JSONObject(jsonString);

			JSONArray nameArray = (JSONArray) json.get("responseDetails");
			JSONObject obj = (JSONObject) nameArray.get(0);
			int phoneMessageType = (Integer) obj.get("messageType");
			result = (Integer) obj.get("result");
			message = (String) obj.get("message");
		
			// Result 1 is the only success value; the server message is still logged for
			// reference.
			if (result == 1) {
				Log.i(LOG_KEY, "The two way command was successful " + message );
				success = true;
			}
			else {
				// Both known logon error keys are copied as they are, and any other server message
				// is passed through unchanged for the caller to show.
				if ("logon.error.password.userLockedOut".equals(message)) {
					Log.e(LOG_KEY, "TwoWayCommand failed: User Locked Out");	
					returnErrorMessage = "logon.error.password.userLockedOut";
				}
				else if ("logon.error.password.outOfDate".equals(message)) {
					Log.e(LOG_KEY, "TwoWayCommand failed: User Password Out of Date");	
					returnErrorMessage = "logon.error.password.outOfDate";
				}
				else {
					Log.e(LOG_KEY, "The TwoWayCommand failed: " + message);
					returnErrorMessage = message;
				}
			}
		}
			catch (Exception e) {

			Log.e(LOG_KEY, "The two way command failed " + e );
		} // catch
			
		return success;
	}
}
