/*
 * Holds one reefer event as a plain serializable bean: zone, event id, date text, old and new set
 * points, fuel values and a message. Each field has a matching getter and setter. Nothing is
 * parsed or checked here, so callers fill every field themselves.
 */
package com.dortanor.android.reefer.data;

import java.io.Serializable;

/**
 * Reefer event point.
 */
public class ReeferEvent implements Serializable {
    
    /**
     * Fixed serialization id; changing it makes earlier serialized events fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2221975446315812433L;

	/**
	 * zone and eventID start at 0, and date and message start at null until set.
	 */
	private int zone;
	private int eventID;
	private String date;
	/**
	 * Set points and fuel values start at zero, so an event whose setters were never called
	 * reports 0 rather than a distinct unset value.
	 */
	private float oldSetPoint	= 0;
	private float newSetPoint	= 0;
	private int oldFuel = 0;
	private int newFuel = 0;
	private int timeFuel = 0;
	private String message;

	
	private final static int DORTANOR_BASE_ALARM_CODE = 9000;

	public int getZone() {
		return zone;
	}
	public void setZone(int zone) {
		this.zone = zone;
	}
	public int getEventID() {
		return eventID;
	}
	public void setEventID(int eventID) {
		this.eventID = eventID;
	}
	
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public float getOldSetPoint() {
		return oldSetPoint;
	}
	public void setOldSetPoint(float oldSetPoint) {
		this.oldSetPoint = oldSetPoint;
	}
	public float getNewSetPoint() {
		return newSetPoint;
	}
	public void setNewSetPoint(float newSetPoint) {
		this.newSetPoint = newSetPoint;
	}
	public int getOldFuel() {
		return oldFuel;
	}
	public void setOldFuel(int oldFuel) {
		this.oldFuel = oldFuel;
	}
	public int getNewFuel() {
		return newFuel;
	}
	public void setNewFuel(int newFuel) {
		this.newFuel = newFuel;
	}
	public int getTimeFuel() {
		return timeFuel;
	}
	public void setTimeFuel(int timeFuel) {
		this.timeFuel = timeFuel;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}


}
