/*
 * Parses truck battery and power readings from JSON: state of charge, state of health, estimated
 * autonomy, maintenance hours and a power source. The constructor reduces the raw power source
 * text to a short display word by substring matching. The no-arg constructor and the setters let
 * the object be filled without JSON.
 */
package com.dortanor.android.reefer.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VPTruck implements Serializable {

    private String BATTERY_STATE_OF_CHARGE = "batteryStateOfCharge";
    private String BATTERY_STATE_OF_HEALTH = "batteryStateOfHealth";
    private String ESTIMATED_AUTONOMY = "estimatedAutonomy";
    private String POWER_SOURCE = "powerSource";
    private String MAINTENANCE_HOURS = "maintenanceHours";
	
	private int batteryStateOfCharge;
	private int batteryStateOfHealth;
	private int estimatedAutonomy;
	private String powerSource;
	private int maintenanceHours;

	public VPTruck() {
		
	}

	public VPTruck(JSONObject jsonObject) {
		
		try {
			// Keys are read in this order, and a missing or non-integer value throws JSONException
			// and stops here. If only maintenanceHours fails, powerSource keeps its raw text,
			// because the mapping below is skipped.
			this.batteryStateOfCharge = jsonObject.getInt(BATTERY_STATE_OF_CHARGE);			
			this.batteryStateOfHealth = jsonObject.getInt(BATTERY_STATE_OF_HEALTH);			
			this.estimatedAutonomy = jsonObject.getInt(ESTIMATED_AUTONOMY);
			this.powerSource =  jsonObject.getString(POWER_SOURCE);
			this.maintenanceHours = jsonObject.getInt(MAINTENANCE_HOURS);
			
			// Checks run in this order and the first match wins, so text containing both "VEHICLE"
			// and "BATTERY" becomes "Vehicle". Matching is case-sensitive, so "battery" falls
			// through to "-".
			if(this.powerSource.contains("VEHICLE")){
				this.powerSource = "Vehicle";
			} else if(this.powerSource.contains("BATTERY")){
				this.powerSource = "Battery";
			} else if(this.powerSource.contains("DIESEL")){
				this.powerSource = "Diesel";
			} else if(this.powerSource.contains("SHORE")){
				this.powerSource = "Shore";
			} else if(this.powerSource.contains("AUX")){
				this.powerSource = "Aux";
			} else {
				this.powerSource = "-"; 
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}	
	
	public int getBatteryStateOfCharge() {
		return batteryStateOfCharge;
	}

	public int getBatteryStateOfHealth() {
		return batteryStateOfHealth;
	}

	public int getEstimatedAutonomy() {
		return estimatedAutonomy;
	}

	public String getPowerSource() {
		return powerSource;
	}

	public int getMaintenanceHours() {
		return maintenanceHours;
	}

	public void setBatteryStateOfCharge(int batteryStateOfCharge) {
		this.batteryStateOfCharge = batteryStateOfCharge;
	}

	public void setBatteryStateOfHealth(int batteryStateOfHealth) {
		this.batteryStateOfHealth = batteryStateOfHealth;
	}

	public void setEstimatedAutonomy(int estimatedAutonomy) {
		this.estimatedAutonomy = estimatedAutonomy;
	}

	/**
	 * Stores the text as given, without the mapping the constructor applies.
	 */
	public void setPowerSource(String powerSource) {
		this.powerSource = powerSource;
	}

	public void setMaintenanceHours(int maintenanceHours) {
		this.maintenanceHours = maintenanceHours;
	}
}
