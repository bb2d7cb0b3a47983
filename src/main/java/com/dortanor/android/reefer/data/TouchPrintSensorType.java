/*
 * Lists the sensor types, each with a numeric code and display text, and lookup maps a code back
 * to its constant.
 */
package com.dortanor.android.reefer.data;

public enum TouchPrintSensorType {

	DISABLED(0,"Disabled"),
	SWITCH(1,"Switch"),
	STATE(2,"State"),
	DOOR(3,"Door"),
	DEFROST(4,"Defrost"),
	TEMPERATURE(5,"Temperature"),
	HUMIDITY(6,"Humidty");

	private Integer id;
	private String description;

	TouchPrintSensorType(Integer id, String description) {
		this.id = id;
		this.description = description;
	}

	TouchPrintSensorType(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	/**
	 * These setters change the shared enum constant, so the change is seen process-wide and also
	 * alters what lookup matches.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Scans in declaration order and returns the first match: with the declared ids, 5 gives
	 * TEMPERATURE and any code outside 0 to 6 gives null.
	 */
	public static TouchPrintSensorType lookup(int id){
		for(TouchPrintSensorType value : TouchPrintSensorType.values()){
			if(value.getId().equals(id)){
				return value;
			}
		}
		return null;
	}
}
