/*
 * Checks that the server can be reached by sending a ping message and reading the result code in
 * the reply. On failure the server message is shown to the user as a Toast.
 */
package com.dortanor.android.reefer.json;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.dortanor.android.reefer.application.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONReeferFuelHelper {

	private static String LOG_KEY = "JSONPingHelper";
	private static JSONRequestParser jsonPingParser;


	public static boolean ping(String interchangeURL, Context context) {

		jsonPingParser = new JSONRequestParser();
		JSONObject json = new JSONObject();
		String jsonString = "";

		Log.i("JSON Parser class","json class method invoked");
		
		try {
			
			// Unlike the other requests, the ping puts mobileAppID and messageType at the top
			// level, with no requestDetails array and no vID.
			int messageType = 999;       // ping message
			
	        json.put("mobileAppID", Constants.APPLICATION_ID);
	        json.put("messageType", messageType);   // message type = "ping" request

			jsonString = jsonPingParser.sendRequest(interchangeURL, json);

		} catch (Exception e)
		{
			Log.e(LOG_KEY, "Exception loginUser",e);
		} 
		catch (Throwable e) {

			Log.e(LOG_KEY, "Exception loginUser",e);
		} // catch

		// After a failed send, jsonString is "", the JSONObject constructor throws, and
		// convertJSONArray returns false.
		return convertJSONArray(jsonString, context);
	}
	
	
	public static boolean convertJSONArray (String jsonString, Context context) {

		boolean success = false;
		
		try {
			JSONObject json = new JSONObject(jsonString);

			JSONArray nameArray = (JSONArray) json.get("responseDetails");
			JSONObject obj = (JSONObject) nameArray.get(0);
			int phoneMessageType = (Integer) obj.get("messageType");
			int result = (Integer) obj.get("result");
			String message = (String) obj.get("message");

			// Only result 1 counts as success; any other value is logged and the server's message
			// is shown as a short Toast.
			if (result == 1)
				success = true;
			else {
				Log.e(LOG_KEY, "The ping failed " + message );
				Toast.makeText(context, message , Toast.LENGTH_SHORT).show();
			}
		}
			catch (Exception e) {

			Log.e(LOG_KEY, "The ping failed " + e );
		} // catch
			
		return success;
	}
}
