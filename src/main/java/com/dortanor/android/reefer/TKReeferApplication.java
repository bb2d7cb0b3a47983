package com.dortanor.android.reefer;

import android.app.Application;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dortanor.android.reefer.application.Constants;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Application class that holds the Google Analytics trackers
 * 
 */
public class TKReeferApplication extends Application {

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 * 
	 * A single tracker is usually enough
	 * for most purposes. In case you do need multiple trackers, storing them
	 * all in Application object helps ensure that they are created only once
	 * per application instance.
	 */
	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg:
						// roll-up tracking.
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a
							// company.
	}

	public static final String PROPERTY_ID = "UA-00000000-0";

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	synchronized Tracker getTracker(TrackerName trackerId) {
		Log.v("Application", "Getting Tracker Details for Analytics");
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.setAppOptOut(!PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean(Constants.GOOGLE_ANALYTICS, Constants.GOOGLE_ANALYTICS_DEAULT));
			Tracker t = null;

			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(PROPERTY_ID);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.global_tracker);
			}
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}
}
