package com.dortanor.android.reefer.helper;

import com.dortanor.android.reefer.application.Location;

import java.util.Comparator;

/**
 * Orders locations by name case-insensitively by comparing lower-cased copies; KMLParser uses it
 * to sort parsed locations.
 */
public class CompareLocations implements Comparator<Location> {

	@Override
	public int compare(Location a, Location b) {
		return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
	}

}
