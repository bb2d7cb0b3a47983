/*
 * Holds static helpers: one rewrites a position text from kilometres to miles, the other clears
 * stored login and vehicle data from preferences. convertPositiontoMiles converts only the number
 * just before the first " km ", multiplying it by 0.625 and printing two decimals. It returns the
 * input unchanged when that marker is absent.
 */
package com.dortanor.android.reefer.helper;

import android.content.SharedPreferences;
import android.util.Log;

import java.text.DecimalFormat;

public class Helper {
	private static String TAG = "Helper";
	private static final String SPACE = " ";
	private static String COMMASEPERATOR = ", ";
	private static final String APPROXIMATION_INDICATOR = "~";

	private static String KM = " km ";
	private static String MILES = " miles";
	private static final String SP_SPACE_PREFIX = SPACE;
	private static final double KILTOMETRE_TO_MILES_CONVERSION_RATE = 0.625;
	private static DecimalFormat FORMATTER = new DecimalFormat("#0.00");

	private static final int MAX_RID_LENGTH = 7;

	public static String convertPositiontoMiles(String originalPositionString) {
		String convertedPositionString = originalPositionString;
		// expecting format similar to: ~5.659390651501871 km north of Surrey
		// Research Park, BC (CA)
		int kilometreTextIndicatorIndex = originalPositionString.indexOf(KM);
		if (kilometreTextIndicatorIndex != -1) {
			try {
				String distancePositionString = originalPositionString.substring(0,
						kilometreTextIndicatorIndex);
	
				// expecting format similar to: (latitude,longitude) ~5.659390651501871
				// km
				// OR Drawbridge ~5.659390651501871 km
				int seperatorIndicatorIndex = distancePositionString.lastIndexOf(COMMASEPERATOR);
				// With a comma, the number follows the last ", ": "Drawbridge, 10 km north"
				// becomes "Drawbridge, 6.25 miles north", with the suffix starting at the space
				// after "km".
				if (seperatorIndicatorIndex != -1) {
					StringBuffer newString = new StringBuffer(
							distancePositionString.substring(0, seperatorIndicatorIndex));
					String kilometreDistance = distancePositionString.substring(seperatorIndicatorIndex + 2);
					double kilometreDistanceValue = Double.parseDouble(kilometreDistance);
					double milesDistanceValue = kilometreDistanceValue
							* KILTOMETRE_TO_MILES_CONVERSION_RATE;
					String milesDistance = FORMATTER.format(milesDistanceValue);
					newString.append(COMMASEPERATOR).append(milesDistance).append(MILES);
					// keep the trailing space of " km "
					convertedPositionString = newString.append(
							originalPositionString.substring(kilometreTextIndicatorIndex + 3))
							.toString();
				} else {
					// Without a comma, the text must start with the number, optionally after ~.
					// The marker index was found before the ~ was removed, so the suffix then
					// starts one char later and an explicit space is added: "~10 km north" gives
					// "~6.25 miles north".
					boolean approximation = false;
					if (originalPositionString.startsWith(APPROXIMATION_INDICATOR)) {
						originalPositionString = originalPositionString.substring(1);
						approximation = true;
					}
	
					double kilometreDistanceValue = Double.parseDouble(originalPositionString.substring(0,
							kilometreTextIndicatorIndex).trim());
					double milesDistanceValue = kilometreDistanceValue
							* KILTOMETRE_TO_MILES_CONVERSION_RATE;
					StringBuffer newString = new StringBuffer(FORMATTER.format(milesDistanceValue));
					if (approximation) {
						newString.append(MILES).append(SPACE);
						convertedPositionString = APPROXIMATION_INDICATOR
								+ newString.append(
										originalPositionString.substring(kilometreTextIndicatorIndex + 3))
										.toString();
					} else {
						newString.append(MILES);
						convertedPositionString = newString.append(
								originalPositionString.substring(kilometreTextIndicatorIndex + 3))
								.toString();
					}
				}
			} catch (Throwable t) {
				// When the number cannot be parsed, the result falls back to
				// originalPositionString, which in the ~ branch has already lost its first
				// character.
				Log.e(TAG, t.getMessage());
				convertedPositionString = originalPositionString;
			}
		}
		return convertedPositionString;
	}
	
	/**
	 * Each key is removed in its own edit, committed synchronously, so all listed keys are gone
	 * when this returns.
	 */
	public static void forceLogout(SharedPreferences sp) {
		sp.edit().remove("loginSuccessful").commit();
		sp.edit().remove("password").commit();
		sp.edit().remove("username").commit();
		Log.d("ACCOUNTSETTINGS","USER ID UPDATE:(REMOVE)");
		sp.edit().remove("userID").commit();
		sp.edit().remove("vehicleName").commit();
		sp.edit().remove("vehicleID").commit();
		sp.edit().remove("EULA").commit();
		sp.edit().remove("eula.accepted").commit();
		sp.edit().remove("eula").commit();
	}

}
