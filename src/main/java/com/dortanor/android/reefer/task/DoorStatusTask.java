package com.dortanor.android.reefer.task;

import android.os.AsyncTask;

/**
 * Placeholder task for the Reefer door status; it does no work.
 */
public class DoorStatusTask extends AsyncTask<Object, Integer, String> {

	
	@Override
	protected String doInBackground(Object... args) {
		return null;
	}
	
}
