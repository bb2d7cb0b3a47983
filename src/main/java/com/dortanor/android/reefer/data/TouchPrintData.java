/*
 * Holds one logger reading with six sensor slots, plus version, logger type, sensor count and
 * digital input. The JSON constructor fills only the sensor slots, so the four numeric fields stay
 * 0 unless their setters are called. The no-arg constructor leaves every field at its default so
 * the object can be filled only through setters. Each slot is parsed by TouchPrintSensor, which
 * catches its own JSON errors, so a filled slot can still hold a sensor whose type or value is
 * null.
 */
package com.dortanor.android.reefer.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchPrintData  implements Serializable{

    /**
     * The keys are static, so they are shared by all instances and are not part of the serialized
     * form.
     */
    private static String SENSOR1 = "sensor1";
    private static String SENSOR2 = "sensor2";
    private static String SENSOR3 = "sensor3";
    private static String SENSOR4 = "sensor4";
    private static String SENSOR5 = "sensor5";
    private static String SENSOR6 = "sensor6";
    
	private int version;
	private int loggerType;
	/**
	 * Nothing here ties this count to how many sensor slots are non-null.
	 */
	private int numberOfSensors;
	private int digitalInput;
	private TouchPrintSensor sensor1;
	private TouchPrintSensor sensor2;
	private TouchPrintSensor sensor3;
	private TouchPrintSensor sensor4;
	private TouchPrintSensor sensor5;
	private TouchPrintSensor sensor6;

	public TouchPrintData() {
		
	}

	public TouchPrintData(JSONObject jsonObject) {
			
		// Keys are read in order, sensor1 to sensor6. The first missing key throws JSONException
		// and stops parsing. That sensor and all later ones stay null, while earlier ones are
		// kept. A JSON null or non-object value fails the cast with ClassCastException, which
		// stops parsing the same way.
		try {
			JSONObject sensor1JsonObject = (JSONObject) jsonObject.get(SENSOR1);
			this.sensor1 = new TouchPrintSensor(sensor1JsonObject);
			
			JSONObject sensor2JsonObject = (JSONObject) jsonObject.get(SENSOR2);
			this.sensor2 = new TouchPrintSensor(sensor2JsonObject);
			
			JSONObject sensor3JsonObject = (JSONObject) jsonObject.get(SENSOR3);
			this.sensor3 = new TouchPrintSensor(sensor3JsonObject);
	
			JSONObject sensor4JsonObject = (JSONObject) jsonObject.get(SENSOR4);
			this.sensor4 = new TouchPrintSensor(sensor4JsonObject);
	
			JSONObject sensor5JsonObject = (JSONObject) jsonObject.get(SENSOR5);
			this.sensor5 = new TouchPrintSensor(sensor5JsonObject);
	
			JSONObject sensor6JsonObject = (JSONObject) jsonObject.get(SENSOR6);
			this.sensor6 = new TouchPrintSensor(sensor6JsonObject);
		} catch (JSONException | ClassCastException e) {
			// Errors are only printed and the object is still built, so callers must null-check
			// each getSensorN result.
			e.printStackTrace();
		}		
		
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getLoggerType() {
		return loggerType;
	}

	public void setLoggerType(int loggerType) {
		this.loggerType = loggerType;
	}

	public int getNumberOfSensors() {
		return numberOfSensors;
	}

	public void setNumberOfSensors(int numberOfSensors) {
		this.numberOfSensors = numberOfSensors;
	}

	public int getDigitalInput() {
		return digitalInput;
	}

	public void setDigitalInput(int digitalInput) {
		this.digitalInput = digitalInput;
	}

	/**
	 * Returns null when this slot was neither parsed nor set.
	 */
	public TouchPrintSensor getSensor1() {
		return sensor1;
	}

	public void setSensor1(TouchPrintSensor sensor1) {
		this.sensor1 = sensor1;
	}

	public TouchPrintSensor getSensor2() {
		return sensor2;
	}

	public void setSensor2(TouchPrintSensor sensor2) {
		this.sensor2 = sensor2;
	}

	public TouchPrintSensor getSensor3() {
		return sensor3;
	}

	public void setSensor3(TouchPrintSensor sensor3) {
		this.sensor3 = sensor3;
	}

	public TouchPrintSensor getSensor4() {
		return sensor4;
	}

	public void setSensor4(TouchPrintSensor sensor4) {
		this.sensor4 = sensor4;
	}

	public TouchPrintSensor getSensor5() {
		return sensor5;
	}

	public void setSensor5(TouchPrintSensor sensor5) {
		this.sensor5 = sensor5;
	}

	public TouchPrintSensor getSensor6() {
		return sensor6;
	}

	public void setSensor6(TouchPrintSensor sensor6) {
		this.sensor6 = sensor6;
	}
	
	
}
