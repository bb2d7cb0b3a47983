package com.dortanor.android.reefer.application;

import java.io.Serializable;

/**
 * A dealer location read from the dealer KML: name, street address, phone number and position.
 * Serializable, because it is passed as an intent extra and cached in a file.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String address;
	private String phone;
	private Double longitude;
	private Double latitude;
	private String iconUrl;
	private String coordinates;

	public Location(String name, String address, String phone, Double longitude, Double latitude,
			String iconUrl, String coordinates) {
		this.name = name;
		this.address = address;
		this.phone = phone;
		this.longitude = longitude;
		this.latitude = latitude;
		this.iconUrl = iconUrl;
		this.coordinates = coordinates;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getLatitude() {
		return latitude;
	}
}
