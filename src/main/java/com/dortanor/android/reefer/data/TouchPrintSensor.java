/*
 * Represents one logger sensor: a type looked up from its numeric code, a zone and an optional
 * reading. An absent or JSON null "value" leaves value null, which keeps "no reading" distinct
 * from 0.0.
 */
package com.dortanor.android.reefer.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchPrintSensor implements Serializable {

	private String TYPE = "type";
	private String ZONE = "zone";
	private String VALUE = "value";

	private TouchPrintSensorType type;
	private int zone;
	private Double value = null;

	public TouchPrintSensor() {

	}

	public TouchPrintSensor(JSONObject jsonObject) {

		try {
			// An unknown code makes lookup return null instead of throwing; a missing "type" or
			// "zone" key stops parsing and leaves the rest unset.
			this.type = TouchPrintSensorType.lookup(jsonObject.getInt(TYPE));
			this.zone = jsonObject.getInt(ZONE);
			
			if(!jsonObject.isNull(VALUE)){
				this.value = jsonObject.getDouble(VALUE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	public TouchPrintSensorType getType() {
		return type;
	}

	public void setType(TouchPrintSensorType type) {
		this.type = type;
	}

	public int getZone() {
		return zone;
	}

	public void setZone(int zone) {
		this.zone = zone;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	/**
	 * A null argument keeps the current type, and an unknown code sets it to null.
	 */
	public void setSensorType(Integer sensor1Val) {
		if(sensor1Val != null){
			this.type = TouchPrintSensorType.lookup(sensor1Val);
		}
	};
}
