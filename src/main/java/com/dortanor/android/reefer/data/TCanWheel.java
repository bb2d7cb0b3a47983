/*
 * Parses one wheel's brake lining, tyre pressure and threshold readings, position and axle from a
 * JSON object, and orders wheels by axle id. A missing or wrongly typed key stops parsing at that
 * key. That field and all later ones then keep their defaults of 0, null or false.
 */
package com.dortanor.android.reefer.data;

import android.support.annotation.NonNull;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TCanWheel implements Comparable<TCanWheel>, Serializable{

	private String BRAKE_LINING = "brakeLining";
	private String TYRE_PRESSURE_THRESHOLD = "tyrePressureThreshold";
	private String WHEEL_POSITION = "wheelPosition";
	private String TYRE_PRESSURE = "tyrePressure";
	private String AXLE_ID = "axelID";
	private String TYRE_PRESSURE_OK = "tyrePressureOK";
	private String BRAKE_LINING_OK = "brakeLiningOK";

	private int brakeLining;
	private int tyrePressureThreshold;
	private int wheelPosition;
	private String tyrePressure;
	private int axleID;
	private int tyrePressureOK;
	private boolean brakeLiningOK;

	// Constructors.

	public TCanWheel(JSONObject jsonObject){
		try {
			this.brakeLining = jsonObject.getInt(BRAKE_LINING);
			this.tyrePressureThreshold = jsonObject.getInt(TYRE_PRESSURE_THRESHOLD);
			this.wheelPosition = jsonObject.getInt(WHEEL_POSITION);
			this.tyrePressure = jsonObject.getString(TYRE_PRESSURE);
			this.axleID = jsonObject.getInt(AXLE_ID);
			this.tyrePressureOK = jsonObject.getInt(TYRE_PRESSURE_OK);
			// Only 1 maps to true; 0, 2 or any other integer gives false.
			this.brakeLiningOK = jsonObject.getInt(BRAKE_LINING_OK) == 1 ? true : false;
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	public int getBrakeLining() {
		return brakeLining;
	}

	public int getTyrePressureThreshold() {
		return tyrePressureThreshold;
	}

	public int getWheelPosition() {
		return wheelPosition;
	}

	public String getTyrePressure() {
		return tyrePressure;
	}

	public int getAxleID() {
		return axleID;
	}

	public int getTyrePressureOK() {
		return tyrePressureOK;
	}

	public boolean isBrakeLiningOK() {
		return brakeLiningOK;
	}

	@Override
	public int compareTo(@NonNull TCanWheel tCanWheel) {
		// Sorts ascending by axle: axle 1 against axle 3 gives -2, so axle 1 comes first. Wheels
		// on the same axle compare equal, so a stable sort such as Collections.sort keeps them in
		// parsed order.
		return this.axleID - tCanWheel.axleID;
	}
}
