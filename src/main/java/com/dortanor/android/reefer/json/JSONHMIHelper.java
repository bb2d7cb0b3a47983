/*
 * Builds reefer-detail and alarm-list requests as JSON, posts them through a JSONRequestParser,
 * and decodes the replies into Reefer and ReeferAlarm objects. Each get method puts a
 * requestDetails array and a reeferDetails array into one body, sends it, and passes the raw reply
 * straight to the matching convert method, which can also be called on its own. Both converters
 * read result from the first responseDetails entry and decode the payload only when it equals 1.
 * Server timestamps go through parseLocalDateFromServer, which turns them into date and time text
 * in the device's formats. Decoding exceptions are logged and turned into a null return.
 */
package com.dortanor.android.reefer.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dortanor.android.reefer.application.Constants;
import com.dortanor.android.reefer.data.Reefer;
import com.dortanor.android.reefer.data.ReeferAlarm;
import com.dortanor.android.reefer.data.TCanData;
import com.dortanor.android.reefer.data.TouchPrintData;
import com.dortanor.android.reefer.data.VPTruck;
import com.dortanor.android.reefer.helper.CompareVehicles;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON HMI helper
 * 
 */
public class JSONHMIHelper {

	// Defines the Log Key
	private static String LOG_KEY = "JSONHMIHelper";

	/**
	 * Shared by all calls: each get method replaces it with a new parser before sending, so it
	 * only ever holds the parser of the latest request.
	 */
	private static JSONRequestParser jsonReeferParser;

	/**
	 * Pattern that parseLocalDateFromServer expects server timestamps to follow; text in any other
	 * shape fails to parse.
	 */
	private static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

	/**
	 * Get a reefer details
	 * 
	 * @param webServiceUrl
	 * @param context
	 * @param vehicleID
	 * @param vehicleName
	 * @return
	 */
	public static Reefer getReeferDetails(String webServiceUrl,
			Context context, int vehicleID, String vehicleName) {
		jsonReeferParser = new JSONRequestParser();

		// Stays empty if building or sending the request throws; convertReeferJSON then fails to
		// parse the empty text and returns null.
		String json = "";

		// Set log display
		Log.i("JSON Parser class", "json class method invoked");

		try {

			// Retrieve the user ID
			int userID = PreferenceManager.getDefaultSharedPreferences(context)
					.getInt("userID", 0);

			// Header entry carrying the app id, the message type and the app version name.
			JSONArray jArray = new JSONArray();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("mobileAppID", Constants.APPLICATION_ID);
			jsonObj.put("messageType", Constants.GET_REEFER_DETAILS);
			jsonObj.put("vID", Constants.VERSION_NAME); 

			jArray.put(jsonObj);
			// The vehicle and user ids go in a separate array under reeferDetails.
			JSONArray jArray2 = new JSONArray();
			JSONObject jsonObj2 = new JSONObject();
			jsonObj2.put("vehicleID", vehicleID);
			jsonObj2.put("userID", userID);

			jArray2.put(jsonObj2);

			JSONObject finalObj = new JSONObject();
			finalObj.put("requestDetails", jArray);
			finalObj.put("reeferDetails", jArray2);
			json = jsonReeferParser.sendRequest(webServiceUrl, finalObj);

		} catch (Exception e) {
			Log.e(LOG_KEY, "Exception get Reefer Details", e);
		} catch (Throwable t) {
			Log.e(LOG_KEY, "Exception get Reefer Details", t);
		}
		if (json != null) {
			// vehicleName is never sent; it is only copied onto the decoded Reefer.
			return convertReeferJSON(json, context, vehicleID, vehicleName);
		}
		return null;
	}

	/**
	 * Converting the reefer json
	 * 
	 * @param json
	 * @param context
	 * @param vehicleID
	 * @param vehicleName
	 * @return
	 */
	public static Reefer convertReeferJSON(String json, Context context,
			int vehicleID, String vehicleName) {

		// Instantiate a new reefer with matching id
		Reefer reefer = new Reefer(vehicleID, null);
		try {
			// Trailer assist starts off and is switched on only when tCANDetails is present.
			reefer.setTrailerAsist(false);
			// From here on, any JSON error, missing required key or failed cast ends in the outer
			// catch, and the method returns null.
			JSONObject jsonObj = new JSONObject(json);
			JSONArray jResponseDetailsArray = (JSONArray) jsonObj
					.get("responseDetails");

			JSONObject ResponseDetailsObj = (JSONObject) jResponseDetailsArray
					.get(0);
			int mess = (Integer) ResponseDetailsObj.get("messageType");
			int result = (Integer) ResponseDetailsObj.get("result");
			String message = (String) ResponseDetailsObj.get("message");
			// Only result 1 produces a Reefer; any other value falls through to the error-message
			// handling below.
			if (result == 1) {
				JSONObject jReeferDetailsObj = (JSONObject) jsonObj
						.get("reeferDetails");

				reefer.setVehicleId(vehicleID);
				reefer.setVehicleName(vehicleName);

				// Get the touch2way value
				ArrayList<Reefer> vehicles = null;
				try {
					// Reads the cached vehicle list only to copy the touch-two-way flag for the
					// same vehicle id; a missing file leaves the flag at its default. A
					// ClassNotFoundException from readObject is not caught here, so it ends the
					// whole decode with null.
					FileInputStream fis = context.openFileInput("reefers");
					ObjectInputStream is = new ObjectInputStream(fis);
					vehicles = (ArrayList<Reefer>) is.readObject();
					Collections.sort(vehicles, new CompareVehicles());
					is.close();
				} catch (FileNotFoundException e) {
					Log.e("InternalStorage", e.getMessage());
				} catch (IOException e) {
					Log.e("InternalStorage", e.getMessage());
				}
				if (vehicles != null) {
					for (Reefer r : vehicles) {
						// The first cached entry with a matching id wins.
						if (r.getVehicleId() == vehicleID) {
							reefer.setTouchTwoWay(r.isTouchTwoWay());
							break;
						}
					}
				}

				reefer.setPosition("Unknown Location");
				if (jReeferDetailsObj.has("position")
						&& !jReeferDetailsObj.get("position").equals(null)) {

					reefer.setPosition((String) jReeferDetailsObj
							.get("position"));
				}

				// Power stays 0 unless the type branch below finds HMI readings.
				reefer.setPowerOn(0);

				// downloadDate, longitude, latitude, alarmDetails, type and hmiDetails are read
				// without has(), so a reply missing any of them ends the decode with null;
				// equals(null) is true for a JSON null value.
				if (!jReeferDetailsObj.get("downloadDate").equals(null)) {

					String downloadDate = (String) jReeferDetailsObj
							.get("downloadDate");

					if (downloadDate != null && !"".equals(downloadDate)) {
						reefer.setDownloadDate(parseLocalDateFromServer(
								downloadDate, context));
					} else {
						reefer.setDownloadDate("");
					}

				}

				if (!jReeferDetailsObj.get("longitude").equals(null)) {
					// The value must arrive as a Double; any other numeric type fails the cast and
					// the decode returns null.
					reefer.setLongitude((Double) jReeferDetailsObj
							.get("longitude"));
				}
				if (!jReeferDetailsObj.get("latitude").equals(null)) {
					reefer.setLatitude((Double) jReeferDetailsObj
							.get("latitude"));
				}
				if (!jReeferDetailsObj.get("alarmDetails").equals(null)) {
					JSONArray jAlamDetails = (JSONArray) jReeferDetailsObj
							.get("alarmDetails");

					// The array holds the alarm code at index 0 and its text at index 1.
					if (jAlamDetails != null && jAlamDetails.length() > 0) {
						reefer.setAlarmCode1(jAlamDetails.getInt(0));
						reefer.setAlarmText1(jAlamDetails.getString(1));
					}
				}

				JSONArray jDoorDetails = null;

				if (jReeferDetailsObj.has("doorDetails")
						&& !jReeferDetailsObj.get("doorDetails").equals(null)) {
					jDoorDetails = (JSONArray) jReeferDetailsObj
							.get("doorDetails");

				}

				// Everything below, including doors, sensors, alarms and readings, is decoded only
				// when type is not JSON null.
				if (!jReeferDetailsObj.get("type").equals(null)) {
					int reeferType = (Integer) jReeferDetailsObj.get("type");
					reefer.setReeferType(reeferType);

					// Raw codes 10 and 20 are stored as the VP_TRUCK and SP_TRUCK constants. The
					// local reeferType keeps the raw code, so the branch choice further down is
					// unaffected by this or by the later type overrides.
					if (reeferType == 10) {
						reefer.setReeferType(Constants.VP_TRUCK);
					}

					if (reeferType == 20) {
						reefer.setReeferType(Constants.SP_TRUCK);
					}

					// The array alternates numbers and text: a substatus at 0, 2 and 4 and a door
					// code at 1, 3 and 5. Three empty codes mean no door data came back; a single
					// "Open" marks the reefer as open.
					if (jDoorDetails != null && jDoorDetails.length() > 0) {
						String door1 = jDoorDetails.getString(1);
						String door2 = jDoorDetails.getString(3);
						String door3 = jDoorDetails.getString(5);
						if (door1.equals("") && door2.equals("")
								&& door3.equals("")) {
							reefer.setDoorReturned(false);
							reefer.setDoorOpen(false);
						} else {
							reefer.setDoorReturned(true);
							if (door1.equals("Open") || door2.equals("Open")
									|| door3.equals("Open")) {
								reefer.setDoorOpen(true);
							} else {
								reefer.setDoorOpen(false);
							}
							int substatus1 = jDoorDetails.getInt(0);
							int substatus2 = jDoorDetails.getInt(2);
							int substatus3 = jDoorDetails.getInt(4);
							reefer.setDoor1(substatus1);
							reefer.setDoor2(substatus2);
							reefer.setDoor3(substatus3);
							reefer.setDoorCode1(door1);
							reefer.setDoorCode2(door2);
							reefer.setDoorCode3(door3);
						}
					}

					// Setting the independent sensors
					JSONArray jIndependentSensorDetails = new JSONArray();
					if (jReeferDetailsObj.has("independentSensorDetails")
							&& !jReeferDetailsObj.get("independentSensorDetails").equals(null)) {
						jIndependentSensorDetails = (JSONArray) jReeferDetailsObj
								.get("independentSensorDetails");
					}

					List<Double> sensorValueList = new ArrayList<Double>();

					// Always fills six slots. A non-empty array must hold at least six entries or
					// get(i) throws; an empty or absent array gives -99999.0 in every slot, the
					// same value used below for missing readings.
					for (int i = 0; i < 6; i++) {
						if (jIndependentSensorDetails.length() > 0
								&& !jIndependentSensorDetails.get(i)
										.equals(null)) {

							sensorValueList.add(jIndependentSensorDetails
									.getDouble(i));

						} else {
							sensorValueList.add(-99999.0);
						}

					}
					if (sensorValueList.size() > 0) {
						reefer.setIndependentSensor1(sensorValueList.get(0));
						reefer.setIndependentSensor2(sensorValueList.get(1));
						reefer.setIndependentSensor3(sensorValueList.get(2));
						reefer.setIndependentSensor4(sensorValueList.get(3));
						reefer.setIndependentSensor5(sensorValueList.get(4));
						reefer.setIndependentSensor6(sensorValueList.get(5));
					}

					JSONArray jAlarmDetails = null;

					if (jReeferDetailsObj.has("vehicleAlarmDetails")
							&& !jReeferDetailsObj.get("vehicleAlarmDetails").equals(null)) {
						jAlarmDetails = (JSONArray) jReeferDetailsObj
								.get("vehicleAlarmDetails");
					}

					List<ReeferAlarm> alarmList = new ArrayList<ReeferAlarm>();
					// Each entry is passed whole to the ReeferAlarm constructor; a missing array
					// leaves an empty current-alarm list rather than null.
					if (jAlarmDetails != null) {
						for (int i = 0; i < jAlarmDetails.length(); i++) {
							JSONObject jreeferAlarm = (JSONObject) jAlarmDetails
									.get(i);
							ReeferAlarm reeferAlarm = new ReeferAlarm(jreeferAlarm);
							alarmList.add(reeferAlarm);
						}
					}
					reefer.setCurrentAlarms(alarmList);

					JSONArray jHmiDetails = null;
					if (!jReeferDetailsObj.get("hmiDetails").equals(null)) {
						jHmiDetails = (JSONArray) jReeferDetailsObj
								.get("hmiDetails");
					}
					if (jReeferDetailsObj.has("ambientTemperature") && !jReeferDetailsObj
							.get("ambientTemperature").equals(null)) {
						reefer.setAmbientTemperature((Double) jReeferDetailsObj
								.get("ambientTemperature"));
					}
					if (jReeferDetailsObj.has("totalHours")
							&& !jReeferDetailsObj.get("totalHours").equals(null)) {
						reefer.setTotalHours((Double) jReeferDetailsObj
								.get("totalHours"));
					}

					if (jReeferDetailsObj.has("voltage")
							&& !jReeferDetailsObj.get("voltage").equals(null)) {
						// Set the voltage
						reefer.setVoltage((Double) jReeferDetailsObj
								.get("voltage"));
					}

					if (jReeferDetailsObj.has("electricHours")
							&& !jReeferDetailsObj.get("electricHours").equals(
									null)) {
						// Set the electric hours
						reefer.setElectricHours((Integer) jReeferDetailsObj
								.get("electricHours"));
					}

					if (jReeferDetailsObj.has("engineHours")
							&& !jReeferDetailsObj.get("engineHours").equals(null)) {
						reefer.setEngineHours((Integer) jReeferDetailsObj
								.get("engineHours"));
					}

					// A "-" profile counts the same as no profile.
					if ( jReeferDetailsObj.has("optisetProfile")
							&& !jReeferDetailsObj.get("optisetProfile").equals(null)
							&& !jReeferDetailsObj.get("optisetProfile").equals("-") ) {
						reefer.setOptisetProfile((String) jReeferDetailsObj
								.get("optisetProfile"));
						reefer.setOptisetPresent(true);
					}
					else { 
						reefer.setOptisetPresent(false);
					}
					if (jReeferDetailsObj.has("optisetMinSetPoint") && !jReeferDetailsObj
							.get("optisetMinSetPoint").equals(null)) {

						// The raw value is divided by 32, so 160 becomes 5.0.
						double OptisetMin = ((Double) jReeferDetailsObj
								.get("optisetMinSetPoint") / 32.0d);
						reefer.setOptisetMin(OptisetMin);

					}
					if (jReeferDetailsObj.has("optisetMaxSetPoint") && !jReeferDetailsObj
							.get("optisetMaxSetPoint").equals(null)) {
						double OptisetMax = ((Double) jReeferDetailsObj
								.get("optisetMaxSetPoint") / 32.0d);
						reefer.setOptisetMax(OptisetMax);

					}
					if (jReeferDetailsObj.has("humidity") && !jReeferDetailsObj
							.get("humidity").equals(null)) {
						// The raw value is divided by 10, so 655 becomes 65.5.
						double humidity = ((Double) jReeferDetailsObj
								.get("humidity") / 10.0d);
						reefer.setHumidity(humidity);

					}
					// Get the touch print data if available
					if (jReeferDetailsObj.has("touchPrintSensorDetails")
							&& !jReeferDetailsObj.get("touchPrintSensorDetails").equals(null)) {

						JSONObject jsonObj1 = (JSONObject) jReeferDetailsObj
								.get("touchPrintSensorDetails");

						TouchPrintData tpData = new TouchPrintData(jsonObj1);
						reefer.setTouchPrintData(tpData);

						// Touch print data turns a SINGLE_TEMP reefer into type 6; other types
						// keep their value.
						if (reefer.getReeferType()
								.intValue() == Reefer.SINGLE_TEMP) {
							reefer.setReeferType(6);
						}

					}

					if (jReeferDetailsObj.has("tCANDetails")
							&& !jReeferDetailsObj.get("tCANDetails").equals(null)) {

						JSONObject jsonObj1 = (JSONObject) jReeferDetailsObj
								.get("tCANDetails");

						TCanData tcData = new TCanData(jsonObj1);
						reefer.settCanData(tcData);
						// Only present tCAN data switches trailer assist on.
						reefer.setTrailerAsist(true);
					}

					if (jReeferDetailsObj.has("vpTruckDetails")
							&& !jReeferDetailsObj.get("vpTruckDetails").equals(null)) {

						JSONObject jsonObj1 = (JSONObject) jReeferDetailsObj
								.get("vpTruckDetails");

						VPTruck vpTruckData = new VPTruck(jsonObj1);
						reefer.setVpTruckData(vpTruckData);
						// VP Truck data has been set
						PreferenceManager
								.getDefaultSharedPreferences(context).edit()
								.putBoolean("displayDAValue", false).commit();
						// VP truck data overrides any type set above, but the branches below still
						// test the raw reeferType.
						reefer.setReeferType(Constants.VP_TRUCK);

					}

					// Codes 5, 10 and 20 share the fuel, cycle sentry and HMI decoding of the
					// named types; within this branch cycleSentry, fuel, fuelTankSize and
					// opModeDetails are required keys.
					if (reeferType == Reefer.SINGLE_TEMP
							|| reeferType == Reefer.MULTI_TEMP
							|| reeferType == Reefer.TOUCHPRINT
							|| reeferType == 5
							|| reeferType == 10
							|| reeferType == 20) {
						if (!jReeferDetailsObj.get("cycleSentry").equals(null)) {
							reefer.setCycleSentry(((Integer) jReeferDetailsObj
									.get("cycleSentry")).intValue());
						}
						// Both stay 0 when the server sends null, which makes the percentage below
						// fall back to -1.0.
						int fuel = 0;
						int fuelTankSize = 0;
						if (!jReeferDetailsObj.get("fuel").equals(null)) {
							fuel = (Integer) jReeferDetailsObj.get("fuel");
							reefer.setFuel(fuel);
						}
						if (!jReeferDetailsObj.get("fuelTankSize").equals(null)) {
							fuelTankSize = (Integer) jReeferDetailsObj
									.get("fuelTankSize");
							reefer.setFuelTankSize(fuelTankSize);
						}
						// Set the Fuel Remaining
						if (fuelTankSize > 0
								&& !jReeferDetailsObj.get("fuel").equals(null)) {
							// Percentage rounded to a whole number, e.g. fuel 45 with a 120 tank
							// gives 37.5, stored as 38.0. A tank size of 0 or a null fuel value
							// stores -1.0 instead, which also avoids dividing by zero.
							double fuelRemainingPercentage = Math
									.round((((double) fuel
											/ (double) fuelTankSize) * 100));
							reefer.setFuelRemaining(fuelRemainingPercentage);

						} else {
							reefer.setFuelRemaining(-1.0);
						}

						JSONArray jOperatingModeDetails = null;

						if (!jReeferDetailsObj.get("opModeDetails").equals(null)) {
							jOperatingModeDetails = (JSONArray) jReeferDetailsObj
									.get("opModeDetails");

						}

						// Single-zone layout: set point, return air and discharge air at indexes
						// 0, 1 and 2, with one operating mode at index 0.
						if (reeferType == Reefer.SINGLE_TEMP
								|| reeferType == Reefer.TOUCHPRINT
								|| reeferType == 10
								|| reeferType == 20) {
							Log.i(LOG_KEY, "Type 0 - SINGLE-TEMP");
							if (jHmiDetails != null && jHmiDetails.length() > 0) {
								reefer.setSetPoint1(jHmiDetails.getDouble(0));

								reefer.setReturnAir1(jHmiDetails.getDouble(1));

								reefer.setDischargeAir1(jHmiDetails
										.getDouble(2));

								reefer.setPowerOn(1);

							} else {
								// With no HMI data the set point is null and both air readings get
								// the -99999.0 placeholder.
								reefer.setSetPoint1(null);
								reefer.setReturnAir1(-99999.0);
								reefer.setDischargeAir1(-99999.0);
							}
							if (jOperatingModeDetails != null
									&& jOperatingModeDetails.length() > 0) {
								reefer.setOperatingMode1(jOperatingModeDetails
										.getInt(0));

							}
						} else {
							Log.i(LOG_KEY, "Type 1 - MULTI-TEMP");
							// Three-zone layout: nine values as three triples of set point, return
							// air and discharge air, and three operating modes; a non-empty array
							// shorter than nine throws and the decode returns null.
							if (jHmiDetails != null && jHmiDetails.length() > 0) {

								reefer.setPowerOn(1);
								reefer.setSetPoint1(jHmiDetails.getDouble(0));
								reefer.setReturnAir1(jHmiDetails.getDouble(1));
								reefer.setDischargeAir1(jHmiDetails
										.getDouble(2));

								reefer.setSetPoint2(jHmiDetails.getDouble(3));
								reefer.setReturnAir2(jHmiDetails.getDouble(4));
								reefer.setDischargeAir2(jHmiDetails
										.getDouble(5));

								reefer.setSetPoint3(jHmiDetails.getDouble(6));
								reefer.setReturnAir3(jHmiDetails.getDouble(7));
								reefer.setDischargeAir3(jHmiDetails
										.getDouble(8));
							} else {
								reefer.setSetPoint1(null);
								reefer.setReturnAir1(-99999.0);
								reefer.setDischargeAir1(-99999.0);

								reefer.setSetPoint2(null);
								reefer.setReturnAir2(-99999.0);
								reefer.setDischargeAir2(-99999.0);

								reefer.setSetPoint3(null);
								reefer.setReturnAir3(-99999.0);
								reefer.setDischargeAir3(-99999.0);
							}
							if (jOperatingModeDetails != null
									&& jOperatingModeDetails.length() > 0) {
								int opMode1 = jOperatingModeDetails.getInt(0);
								int opMode2 = jOperatingModeDetails.getInt(1);
								int opMode3 = jOperatingModeDetails.getInt(2);
								reefer.setOperatingMode1(opMode1);
								reefer.setOperatingMode2(opMode2);
								reefer.setOperatingMode3(opMode3);

							}
						}
					} else if (reeferType == Reefer.SINGLE_TEMPUTRAC || reeferType == Reefer.MULTI_TEMPUTRAC) {
						// TempuTrac replies carry only return-air readings, one for the single
						// variant and three for the multi variant; set points and discharge air
						// stay unset.
						Log.i(LOG_KEY, "Type 2 or 3 - TEMPUTRAC");

						// TempuTrac
						if (reeferType == Reefer.SINGLE_TEMPUTRAC) {
							if (jHmiDetails != null && jHmiDetails.length() > 0) {
								reefer.setPowerOn(1);
								reefer.setReturnAir1(jHmiDetails.getDouble(0));
							}
						} else if (reeferType == Reefer.MULTI_TEMPUTRAC) {
							if (jHmiDetails != null && jHmiDetails.length() > 0) {
								reefer.setPowerOn(1);
								reefer.setReturnAir1(jHmiDetails.getDouble(0));
								reefer.setReturnAir2(jHmiDetails.getDouble(1));
								reefer.setReturnAir3(jHmiDetails.getDouble(2));
							}
						}
					}
				}

				// Types outside both groups still return a Reefer with the common fields filled
				// in.
				return reefer;

			} else {
				// Store the error message for the failed request
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				// Known failure messages are stored under reeferDetailsErrorMessage for the UI to
				// read; the inactive-user case matches by substring, the two password cases by
				// exact text.
				if (message.contains("User is no longer active")) {
					Log.e(LOG_KEY, "User no longer Active");
					prefs.edit()
							.putString("reeferDetailsErrorMessage",
									"logon.error.user.inactive").commit();
				} else if ("logon.error.password.userLockedOut"
						.equals(message)) {
					Log.e(LOG_KEY, "User Locked Out");
					prefs.edit()
							.putString("reeferDetailsErrorMessage",
									"logon.error.password.userLockedOut")
							.commit();
				} else if ("logon.error.password.outOfDate".equals(message)) {
					Log.e(LOG_KEY, "User Password Out of Date");
					prefs.edit()
							.putString("reeferDetailsErrorMessage",
									"logon.error.password.outOfDate").commit();
				} else {
					// Other messages are only logged and leave the stored error message as it was.
					Log.e(LOG_KEY, "The reefer decode failed for user? "
							+ message);
				}
			}

			// Reached only for a result other than 1.
			return null;

		} catch (Exception ex) {
			Log.e(LOG_KEY, "The reefer decode failed for user " + ex);
			return null;
		}

	}

	/**
	 * Get the alarm details for the reefers
	 * 
	 * @param webServiceUrl
	 * @param context
	 * @param vehicleID
	 * @return
	 */
	public static ArrayList<ReeferAlarm> getAlarmsDetails(String webServiceUrl,
			Context context, int vehicleID) {
		// Unlike the reefer-detail request, this body carries no user id and no version name.
		jsonReeferParser = new JSONRequestParser();

		String json = "";

		// Set log display
		Log.i("JSON Parser class", "json class method invoked");

		try {

			JSONArray jArray = new JSONArray();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("mobileAppID", Constants.APPLICATION_ID);
			jsonObj.put("messageType", Constants.GET_REEFER_ALARMS);

			jArray.put(jsonObj);
			JSONArray jArray2 = new JSONArray();
			JSONObject jsonObj2 = new JSONObject();
			jsonObj2.put("vehicleID", vehicleID);

			jArray2.put(jsonObj2);

			JSONObject finalObj = new JSONObject();
			finalObj.put("requestDetails", jArray);
			finalObj.put("reeferDetails", jArray2);
			json = jsonReeferParser.sendRequest(webServiceUrl, finalObj);

		} catch (Exception e) {
			Log.e(LOG_KEY, "Exception getAlarmsDetails", e);
		} catch (Throwable t) {
			Log.e(LOG_KEY, "Exception getAlarmsDetails", t);
		}

		// On a send failure json is still empty, so the converter's parse fails and null is
		// returned.
		return convertAlarmsJSON(json, context);
	}

	/**
	 * Convert an alarm list JSON
	 * 
	 * @param json
	 * @param context
	 * @return
	 */
	public static ArrayList<ReeferAlarm> convertAlarmsJSON(String json,
			Context context) {
		ArrayList<ReeferAlarm> ret = new ArrayList<ReeferAlarm>();
		try {

			// A JSON null in any field read below fails its cast or getter and makes the whole
			// call return null.
			ReeferAlarm reeferAlarm = new ReeferAlarm();

			JSONObject jsonObj = new JSONObject(json);

			JSONArray jResponseDetailsArray = (JSONArray) jsonObj
					.get("responseDetails");

			JSONObject ResponseDetailsObj = (JSONObject) jResponseDetailsArray
					.get(0);

			int mess = (Integer) ResponseDetailsObj.get("messageType");

			int result = (Integer) ResponseDetailsObj.get("result");
			String message = (String) ResponseDetailsObj.get("message");
			// Only result 1 fills the list; otherwise the empty list is returned, not null.
			if (result == 1) {
				JSONArray jReeferAlarmsArray = (JSONArray) jsonObj
						.get("reeferAlarms");
				for (int i = 0; i < jReeferAlarmsArray.length(); i++) {
					JSONObject jreeferAlarmObj = (JSONObject) jReeferAlarmsArray
							.get(i);
					ReeferAlarm alarm = new ReeferAlarm();
					alarm.setSeverity(jreeferAlarmObj.getString("severity"));

					alarm.setNumberofAlarms(jreeferAlarmObj
							.getInt("numberOfAlarms"));
					alarm.setDescription(jreeferAlarmObj
							.getString("description"));

					alarm.setAlarmType(jreeferAlarmObj.getInt("alarmType"));

					// The cast needs a string; a JSON null here throws and the whole list is lost.
					String lastLoggedDate = (String) jreeferAlarmObj
							.get("lastLoggedDate");

					if (lastLoggedDate != null && !"".equals(lastLoggedDate)) {
						alarm.setLastLoggedDate(parseLocalDateFromServer(
								lastLoggedDate, context));
					} else {
						alarm.setLastLoggedDate("");
					}

					String firstLoggedDate = (String) jreeferAlarmObj
							.get("firstLoggedDate");

					if (firstLoggedDate != null && !"".equals(firstLoggedDate)) {
						alarm.setFirstLoggedDate(parseLocalDateFromServer(
								firstLoggedDate, context));
					} else {
						alarm.setFirstLoggedDate("");
					}

					ret.add(alarm);
				}
			} else {
				Log.e(LOG_KEY, "The get Alarms List failed for user? "
						+ message);
			}
			return ret;
		} catch (Exception ex) {
			Log.e(LOG_KEY, "The get Alarms List failed for user " + ex);
			// null means the reply could not be decoded, unlike the empty list returned for a
			// non-1 result.
			return null;
		}
	}

	/**
	 * Converts a date from the server into a localized date and time string
	 * 
	 * @param date
	 * @param context
	 * @return
	 */
	private static String parseLocalDateFromServer(String date, Context context) {

		// Both parsing and formatting use the device's default time zone.
		TimeZone timezone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();

		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		dateFormat.setTimeZone(timezone);

		String dateStringReturn = "";
		String timeStringReturn = "";

		Date localDownloadDate = null;
		try {

			// The server text is read as local wall time, e.g. 10:00:00 on a device at UTC+2
			// becomes 08:00 UTC.
			localDownloadDate = dateFormat.parse(date);

			Log.v("localDownloadDate ->", localDownloadDate.toString());

		} catch (Exception e) {
			// On a parse failure localDownloadDate stays null and the getTime call below throws a
			// NullPointerException, which the calling converter catches and turns into a null
			// return.
			e.printStackTrace();
		}

		// Now get the date format
		Calendar futureCal = new GregorianCalendar();
		// Adding the zone offset at that instant shifts the time back, so the example above shows
		// as 12:00 local; the net effect is that the server text is treated as UTC.
		Integer offset = TimeZone.getDefault().getOffset(
				localDownloadDate.getTime());
		futureCal.setTimeInMillis((localDownloadDate.getTime() + offset));
		// The date and time formats follow the device's own settings, such as its 12- or 24-hour
		// clock.
		DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);

		df.setCalendar(futureCal);
		df.setTimeZone(TimeZone.getDefault());

		tf.setCalendar(futureCal);
		tf.setTimeZone(TimeZone.getDefault());

		// Save for display
		dateStringReturn = df.format(futureCal.getTime());
		// Date and time are formatted separately and joined with one space.
		timeStringReturn = tf.format(futureCal.getTime());

		// Combine to correct format
		return dateStringReturn + " " + timeStringReturn;

	}
}
