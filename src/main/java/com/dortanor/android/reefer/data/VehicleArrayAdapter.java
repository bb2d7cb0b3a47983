/*
 * Shows a list of Reefer vehicles as rows and turns a tap on a row into a vehicle selection.
 * getView inflates a fresh row each time, fills in the name, id and type, shows a power icon and
 * attaches a click listener. On click, the listener reads the id and name back from the row's text
 * views and sends an analytics event if the stored vehicle id differs. It then saves both values
 * to the default shared preferences and starts HMIActivity with a Reefer built from them. mPrefs
 * is loaded only inside the click handler, just before it is read.
 */
package com.dortanor.android.reefer.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dortanor.android.reefer.HMIActivity;
import com.dortanor.android.reefer.R;
import com.dortanor.android.reefer.pojo.VehicleViewHolder;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

public class VehicleArrayAdapter extends ArrayAdapter<Reefer> {

	private LayoutInflater inflater = null;
	private Context mContext;

	// Last known user preferences.
	private SharedPreferences mPrefs;

	/**
	 * The same list the base class holds; getCount reads it and reports zero rows for null.
	 */
	private ArrayList<Reefer> vehicles;

	private class ViewHolder {
		TextView textView;
	}

	public VehicleArrayAdapter(Context context, ArrayList<Reefer> items) {
		super(context, R.layout.vehicle_row_item, R.id.vehicleId, items);
		inflater = LayoutInflater.from(context);
		this.mContext = context;
		this.vehicles = items;

	}

	private void getLatestPreferences(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public int getCount() {
		int count = 0;
		if (vehicles != null)
			count = vehicles.size();
		return count;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id matches a vehicle only while the list order
		// stays the same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Reefer vehicle = getItem(position);

		//Setup the custom font
		Typeface typeFaceLight =  Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica35Thin.ttf");

		ViewHolder holder;
		holder = new ViewHolder();

		// Inflated fresh on every call, so no row view or listener is reused across positions.
		convertView = inflater.inflate(R.layout.vehicle_row_item, parent, false);

		// Init Views
		final TextView vehicleName = (TextView) convertView.findViewById(R.id.vehicle_name);
		final TextView vehicleId = (TextView) convertView.findViewById(R.id.vehicleId);
		final TextView vehicleType = (TextView) convertView.findViewById(R.id.vehicle_type);
		final TextView vehiclePowerStatus = (TextView) convertView.findViewById(R.id.vehicle_on_off);


		// Populate Fields		
		vehicleName.setText(vehicle.getVehicleName());
		vehicleName.setTypeface(typeFaceLight);

		// onClick parses this text back with Integer.valueOf, so it must stay a plain integer or a
		// NumberFormatException is thrown.
		vehicleId.setText(String.valueOf(vehicle.getVehicleId()));

		vehicleType.setText(vehicle.getVehicleType());
		vehicleType.setTypeface(typeFaceLight);

		// Only 1 shows the power-on icon; 0 or any other value shows power-off.
		if(vehicle.getPowerOn()==1){
			vehiclePowerStatus.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.reefer_power_on, 0);
			vehiclePowerStatus.setCompoundDrawablePadding(950); 

		}else{
			vehiclePowerStatus.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.reefer_power_off, 0);
			vehiclePowerStatus.setCompoundDrawablePadding(950); 

		}

		// The tag keeps the three text views on the row, while the listener below captures its own
		// final references to them.
		convertView.setTag(new VehicleViewHolder(vehicleId, vehicleName, vehicleType));

		// Clicking a row selects the vehicle and opens its HMI screen.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = Integer.valueOf(vehicleId.getText().toString());
				String name = vehicleName.getText().toString();

				// Send an analytics event when the selected vehicle changes.
				// "UI Action" is the category and "Action" is the action.
				getLatestPreferences(mContext);
				// With no saved vehicle the default is 0, so selecting any nonzero id counts as a
				// change.
				if(mPrefs.getInt("vehicleID", 0) != id){

					GoogleAnalytics.getInstance(mContext)
							.newTracker("UA-00000000-0")
							.send(new HitBuilders.EventBuilder()
							.setCategory("UI Action")
							.setAction("Action")
							.setLabel("VehicleChanged")
							.build());
				}


				// Save the selected vehicle.
				mPrefs.edit().putInt("vehicleID", id).commit();
				// commit writes synchronously, so both values are saved before the activity
				// starts.
				mPrefs.edit().putString("vehicleName", name).commit();

				// Only the id and name are passed on, not the row's vehicle object; the object
				// goes in the "reefer" extra, so Reefer must be Serializable or Parcelable.
				Reefer reefer = new Reefer(id, name);

				Intent intent = new Intent(mContext, HMIActivity.class);
				// startActivity needs this flag when mContext is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("reefer", reefer);

				mContext.startActivity(intent);
			}
		});

		return convertView;
	}
}
