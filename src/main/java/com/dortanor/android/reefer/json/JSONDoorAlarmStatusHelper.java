/*
 * Asks a server whether it answers by sending a ping request, then turns the reply into a boolean.
 * ping builds the request and hands it to a JSONRequestParser. It passes the raw reply to
 * convertJSONArray, which reads the first entry of responseDetails and returns true only when its
 * result is 1.
 */
package com.dortanor.android.reefer.json;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dortanor.android.reefer.application.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONDoorAlarmStatusHelper {
	
	private static String 			LOG_KEY = "JSONDoorAlarmStatusHelper";
	
	
	private static JSONRequestParser jsonPingParser;


	/*
	 * Pings the server and reports whether it answered successfully
	 */
	public static boolean ping(String server, Context c) {

		jsonPingParser = new JSONRequestParser();

		// Stays empty if building or sending the request fails; convertJSONArray then cannot parse
		// it and returns false.
		String response="";
		
		Log.i("JSON Parser class", "json class method invoked");
		try {
			JSONObject jObject = new JSONObject();

			jObject.put("mobileAppID", Constants.APPLICATION_ID);
			jObject.put("messageType", 999);
			response = jsonPingParser.sendRequest(server, jObject);
		} catch (Exception e) {
			Log.e(LOG_KEY,"Exception loginUser",e);
		} catch (Throwable e) {
			Log.e(LOG_KEY,"Exception loginUser",e);			
		}       
		return convertJSONArray(response, c);
	}


	
	
	/** 
	 * Converts the JSON array to a boolean, if anything fails convert to false
	 */
	public static boolean convertJSONArray(String response,Context c) {
		
		JSONObject jObject = null;
		boolean success = false;
		
		try {
			// An empty reply, a missing key, or a value of the wrong type throws here or below and
			// is caught, giving false.
			jObject = new JSONObject(response);
			JSONArray josnResponse = (JSONArray)jObject.get("responseDetails");
			jObject = (JSONObject) josnResponse.get(0);
			
			Integer messageType = (Integer)jObject.get("messageType");
			Integer jsonresult = (Integer)jObject.get("result");
			String jsonMessage = (String)jObject.get("message");
			
			// Any result other than 1 also shows the server's message to the user as a toast
			// through c.
			if(jsonresult == 1) {
				success = true;
			} else {
				Log.e(LOG_KEY,"The ping failed "+jsonMessage);
				Toast.makeText(c,jsonMessage,Toast.LENGTH_SHORT).show();
				success = false;
			}
			
		}catch(Exception ex){
			Log.e(LOG_KEY,"The ping failed "+ex);			
			return false;
		}
		
		return success;
		
	}
	 
}
