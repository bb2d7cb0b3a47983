/*
 * Holds the three text views of one vehicle row, set once in the constructor and exposed as final
 * fields for the code that fills the row.
 */
package com.dortanor.android.reefer.pojo;

import android.widget.TextView;

/**
 * Holds the text views of one vehicle row.
 */
public class VehicleViewHolder {

	public final TextView vehicleId;
	public final TextView vehicleName;
	public final TextView vehicleType;

	public VehicleViewHolder(TextView vehicleId, TextView vehicleName, TextView vehicleType) {
		this.vehicleId = vehicleId;
		this.vehicleName = vehicleName;
		this.vehicleType = vehicleType;
	}
}
