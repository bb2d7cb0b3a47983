package com.dortanor.android.reefer.task;

import android.os.AsyncTask;

/**
 * Placeholder task for the Reefer fuel value; it does no work.
 * 
 */
public class ReeferFuelTask extends AsyncTask<Object, Integer, String> {

	
	@Override
	protected String doInBackground(Object... args) {
		return null;
	}

}
