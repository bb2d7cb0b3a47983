/*
 * Sends a JSON object as the body of an HTTP POST with the Apache client and returns the whole
 * reply body as one string. Each top-level key of the given object is written again into a
 * JSONStringer. Socket errors and every other failure are thrown to the caller, and the helper
 * classes catch them and treat the reply as empty.
 */
package com.dortanor.android.reefer.json;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JSONRequestParser {

	static InputStream is = null;
	static JSONObject jObj = null;
	static String json = "";

	// constructor
	public JSONRequestParser() {

	}

	public String sendRequest(String url, JSONObject obj)throws Throwable {

		HttpPost httppost = new HttpPost(url);

		JSONStringer postData = new JSONStringer();

		StringBuilder str = new StringBuilder();
		
		if (obj != null) {
			
			// Top-level keys are copied one by one in iterator order, and nested arrays are
			// written as their own JSON values.
			Iterator<String> itr = obj.keys();

			if (itr.hasNext()) {
				postData.object();
			}

			while (itr.hasNext()) {

				String string = itr.next();

				postData.key(string).value(obj.get(string));

				Log.v("keys " + string , "value " + obj.get(string).toString());

			}

		}

		postData.endObject();

		StringEntity tmp = new StringEntity(postData.toString());
		// The same content type is set on the entity and also attached as its content-encoding
		// header.
		tmp.setContentType("application/*;charset=UTF-8");

		Header repromptHeader = new BasicHeader(
				"Content-Type",
				"application/*;charset=UTF-8");

		tmp.setContentEncoding(repromptHeader);

		httppost.setHeader("Accept", "application/*");
		httppost.setEntity(tmp);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = null;

		HttpParams httpParameters = httpClient.getParams();

		// The client waits up to 100000 ms (100 s) to connect and up to 120000 ms (120 s) without
		// data once it is connected.
		int timeoutConnection = 100000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 120000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		try {
			response = httpClient.execute(httppost);
		} catch (SocketException e) {

			Log.e("SocketException", "" + e);
			// The socket error is logged and rethrown, so the caller's catch still sees the
			// failure.
			throw e;
		}

		HttpEntity entity = response.getEntity();
		
		InputStream content = entity.getContent();

		// convert response to string
		 BufferedReader reader = new BufferedReader(new
		 InputStreamReader(content));
		 String line = null;

		 // Lines are joined with no separator; a JSON reply stays parseable because line breaks in
		 // it can only be whitespace between tokens.
		 while ((line = reader.readLine()) != null)
		 {
		 str.append(line); }
		 
		 return str.toString();
		
	}
}
