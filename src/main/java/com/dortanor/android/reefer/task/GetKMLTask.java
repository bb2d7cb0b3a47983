package com.dortanor.android.reefer.task;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dortanor.android.reefer.DealerListActivity;
import com.dortanor.android.reefer.MapActivity;
import com.dortanor.android.reefer.application.Location;
import com.dortanor.android.reefer.helper.KMLParser;

import java.util.ArrayList;

/**
 * Reads the locations from the KML resource
 * 
 */
public class GetKMLTask extends AsyncTask<Object, Void, ArrayList<Location>> {
	
	private String TAG = "GetKMLTask";

	private DealerListActivity _tkDealerLocationActivity;
	private Resources _resources;
	private ArrayList<Location> locations;
	private MapActivity _mapActivity;
	
	public GetKMLTask(DealerListActivity dealerLocationActivity) {
		super();
		_tkDealerLocationActivity = dealerLocationActivity;
		_resources = _tkDealerLocationActivity.getResources();
	}
	
	public GetKMLTask(MapActivity mapActivity) {
		super();
		_mapActivity = mapActivity;
		_resources = _mapActivity.getResources();
	}

	@Override
	protected ArrayList<Location> doInBackground(Object... args) {

		Log.v(TAG,"doInBackground");
		
		// get the locations from the KML file
		locations = KMLParser.getLocationsFromKml(_resources);
		
		// Create the message for passing back to the Handler on the UI Thread
		Message message = new Message();
		
		message.obj = locations;
		
		// Tell the Handler whether the locations were successfully set or not
		if (locations.size()>0) {
			message.what=1;
			message.obj = locations;
			
			// pass the locations back to the activity
			if (_mapActivity!=null) {
				_mapActivity.setLocations(locations);
			} else {
				if (_tkDealerLocationActivity!=null) {
					_tkDealerLocationActivity.setLocations(locations);
				}
			}
			
		} else {
			message.what=0;
		}
		
		((Handler) args[0]).sendMessage(message);

		return locations;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
}
