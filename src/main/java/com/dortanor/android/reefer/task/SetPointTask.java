package com.dortanor.android.reefer.task;

import android.os.AsyncTask;

/**
 * Placeholder task for the Reefer setpoint; it does no work.
 */
public class SetPointTask extends AsyncTask<Object, Integer, String> {

	
	@Override
	protected String doInBackground(Object... args) {
		return null;
	}

}
