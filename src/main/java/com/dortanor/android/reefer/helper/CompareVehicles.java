package com.dortanor.android.reefer.helper;

import com.dortanor.android.reefer.data.Reefer;

import java.util.Comparator;

/**
 * Orders vehicles by vehicle name case-insensitively by comparing lower-cased copies of both
 * names.
 */
public class CompareVehicles implements Comparator<Reefer> {

	@Override
	public int compare(Reefer a, Reefer b) {
		return a.getVehicleName().toLowerCase().compareTo(
				b.getVehicleName().toLowerCase());
	}

}
