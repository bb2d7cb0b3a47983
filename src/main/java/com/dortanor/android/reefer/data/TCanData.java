/*
 * Builds a snapshot of truck and trailer CAN data from one JSON object: coupling state, axle load,
 * both VINs, odometer and a list of wheels, each parsed by TCanWheel. Any text value containing
 * "AVAIL" is shown as "N/A". All parsing happens in the constructor. A JSONException stops it at
 * the failing key, so that field and every later one keep their defaults while earlier ones are
 * kept.
 */
package com.dortanor.android.reefer.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCanData implements Serializable{

	/**
	 * The key names are instance fields, so they are serialized along with each object.
	 */
	private String COUPLED = "coupled";
	private String AXLE_LOADED = "axleLoaded";
	private String AXLE_MEASURE = "axleMeasure";
	private String ODOMETER = "odometer";
	private String TRUCK_VIN = "truckVIN";
	private String TRAILER_VIN = "trailerVIN";
	private String ODOMETER_MEASURE = "odometerMeasure";
	private String WHEELS = "wheels";

	/**
	 * Starts empty and is filled in JSON order; getWheels returns this same list, so a caller's
	 * changes affect this object.
	 */
	ArrayList<TCanWheel> wheels = new ArrayList<TCanWheel>();

	private int coupled;
	private String axleLoaded;
	private String axleMeasure;
	private String truckVIN;
	private String trailerVIN;
	private int odometer;
	private String odometerMeasure;

	// Constructors.

	public TCanData(JSONObject jsonObject){
		try {
			this.coupled = jsonObject.getInt(COUPLED);
			this.axleLoaded = jsonObject.getString(AXLE_LOADED);
			if(this.axleLoaded.contains("AVAIL"))
				this.axleLoaded = "N/A";
			// The unit starts as "kg" but is cleared to "" when the truck VIN is unavailable, even
			// if an axle load was read.
			this.axleMeasure = "kg";
			
			this.truckVIN = jsonObject.getString(TRUCK_VIN);	
			if(this.truckVIN.contains("AVAIL")){
				this.truckVIN = "N/A";
				this.axleMeasure = "";
			}
			this.trailerVIN = jsonObject.getString(TRAILER_VIN);
			if(this.trailerVIN.contains("AVAIL")){
				this.trailerVIN = "N/A";
			}
			this.odometer = jsonObject.getInt(ODOMETER);
			this.odometerMeasure = jsonObject.getString(ODOMETER_MEASURE);

			// A missing "wheels" key throws JSONException and leaves the list empty; a non-array
			// value fails the cast with a ClassCastException, which is not caught here.
			JSONArray wheelsJsonArray = (JSONArray) jsonObject.get(WHEELS);
			for(int i=0; i < wheelsJsonArray.length(); i++){
				JSONObject wheelJsonObject = (JSONObject) wheelsJsonArray.get(i);

				TCanWheel wheel = new TCanWheel(wheelJsonObject);
				wheels.add(wheel);
			}
				
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	public ArrayList<TCanWheel> getWheels() {
		return wheels;
	}

	public String getAxleMeasure() {
		return axleMeasure;
	}

	public String getAxleLoaded() {
		return axleLoaded;
	}

	public String getTruckVIN() {
		return truckVIN;
	}

	public String getTrailerVIN() {
		return trailerVIN;
	}

	public int getCoupled() {
		return coupled;
	}

	public int getOdometer() {
		return odometer;
	}

	public String getOdometerMeasure() {
		return odometerMeasure;
	}
}
