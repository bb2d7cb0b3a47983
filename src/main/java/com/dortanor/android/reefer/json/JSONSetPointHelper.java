/*
 * Sends a set-point change for one zone of a vehicle and reports whether the server accepted it.
 * updateSetpoint builds the request, sends it through JSONRequestParser, then passes the reply to
 * convertJSONArray. When a request fails, the reason is left in the static returnErrorMessage for
 * the caller to read. The caller should read returnErrorMessage right after the call, because the
 * next call clears it.
 */
package com.dortanor.android.reefer.json;

import android.content.Context;
import android.util.Log;

import com.dortanor.android.reefer.application.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONSetPointHelper {
private static String LOG_KEY = "JSONSetPointHelper";
private static JSONRequestParser jsonSetPointParser;
/**
 * Shared static state: it is "" after success or a parse failure, and holds either a known logon
 * error key or the server's message text after a rejected update.
 */
public static String returnErrorMessage;

	public static boolean updateSetpoint(int SetPointType, int SetPointZone, int SetPoint, int temperatureType, int VehicleID, int UserID, String interchangeURL, Context context) {

		jsonSetPointParser = new JSONRequestParser();
		// Cleared first so that a message from an earlier failed call is not reported for this
		// one.
		returnErrorMessage = "";
		JSONObject json = new JSONObject();
		String jsonString = "";

		Log.i("JSON Parser class","json class method invoked");
		
		try {
			
			JSONArray reqArray = new JSONArray();
			JSONObject reqObject = new JSONObject();
			reqObject.put("mobileAppID", Constants.APPLICATION_ID);
			// The caller's SetPointType is sent as the message type, so the caller decides which
			// set-point message the server gets.
			reqObject.put("messageType", SetPointType);
			reqObject.put("vID", Constants.VERSION_NAME);				
			reqArray.put(reqObject);
			
			JSONArray twoWayArray = new JSONArray();
			JSONObject twoWayObject = new JSONObject();
			twoWayObject.put("userID", UserID);
			twoWayObject.put("vehicleID", VehicleID);
			twoWayObject.put("setPointZone", SetPointZone);
			twoWayObject.put("setPointValue", SetPoint);
                        twoWayObject.put("tempType", temperatureType);
			twoWayArray.put(twoWayObject);
			

			json.put("requestDetails", reqArray);
			json.put("setPointUpdateCommandDetails", twoWayArray);
			
			// If sending fails, jsonString stays "" and convertJSONArray throws while parsing it,
			// so the result is false with returnErrorMessage still "".
			jsonString = jsonSetPointParser.sendRequest(interchangeURL, json);
			
		} catch (Exception e) 
		{
			Log.e(LOG_KEY, "Exception UpdateSetPoint",e);
			   
		} 
		catch (Throwable e) {

			Log.e(LOG_KEY, "Exception UpdateSetPoint",e);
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
		
			if (result == 1)
				success = true;
			else {
				// The two password error keys are stored as they are and logged with their own
				// text; any other message is stored as it is.
				if ("logon.error.password.userLockedOut".equals(message)) {
					Log.e(LOG_KEY, "Update SetPoint failed: User Locked Out");	
					returnErrorMessage = "logon.error.password.userLockedOut";
				}
				else if ("logon.error.password.outOfDate".equals(message)) {
					Log.e(LOG_KEY, "Update SetPoint failed: User Password Out of Date");	
					returnErrorMessage = "logon.error.password.outOfDate";
				}
				else {
					Log.e(LOG_KEY, "The Update SetPoint failed: " + message);
					// A substring over the full length gives the same text as message.
					returnErrorMessage = message.substring(0, message.length());
				}
			}
		}
			catch (Exception e) {

			Log.e(LOG_KEY, "The SetPoint Update failed " + e );
		} // catch
			
		return success;
	}
}
