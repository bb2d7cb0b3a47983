/*
 * Renders a list of ReeferAlarm objects as rows for a list view. The constructor's list goes to
 * the ArrayAdapter base and is also kept in the alarms field, which getCount reads. For each
 * position getView inflates a fresh row and shades odd rows grey. It fills the description, last
 * logged date, type and count in a thin custom font, and picks a red, orange or green icon from
 * the one-letter severity code.
 */
package com.dortanor.android.reefer.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dortanor.android.reefer.R;

import java.util.ArrayList;

public class ReeferAlarmArrayAdapter extends ArrayAdapter<ReeferAlarm> {

	private ArrayList<ReeferAlarm> alarms;
	private LayoutInflater inflater = null;
	private Context mContext;

	// Last known user preferences.
	private SharedPreferences mPrefs;

	private class ViewHolder {
		TextView textView;
	}

	/**
	 * The row layout and text view id are passed to the base class, but getView below inflates and
	 * fills its own rows.
	 */
	public ReeferAlarmArrayAdapter(Context context, ArrayList<ReeferAlarm> items) {
		super(context, R.layout.reefer_alarm_row_item, R.id.reefer_alarmType, items);
		inflater = LayoutInflater.from(context);
		this.mContext = context;
		this.alarms = items;
	}

	private void getLatestPreferences(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows instead of throwing.
		int count = 0;
		if (alarms != null)
			count = alarms.size();
		return count;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id only stays tied to an alarm while the list
		// order is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ReeferAlarm alarm = getItem(position);

		//Setup the custom font
		Typeface typeFaceLight =  Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica35Thin.ttf");

		// A new row is inflated on every call, so nothing carries over from a previously shown
		// row, such as the grey background that is set but never cleared.
		convertView = inflater.inflate(R.layout.reefer_alarm_row_item, parent, false);

		// Alternate row colour
		if (position % 2 != 0) {
			// Alternate background colors
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.grey_background_colour));
		} 

		// Init Views
		final TextView alarmDescription = (TextView) convertView.findViewById(R.id.reefer_alarm_description);
		final TextView alarmType = (TextView) convertView.findViewById(R.id.reefer_alarm_type);
		final TextView numberOfAlarms = (TextView) convertView.findViewById(R.id.reefer_alarm_number_of_alarms);
		final TextView lastLoggedDate = (TextView) convertView.findViewById(R.id.reefer_alarm_last_reported_date);
		final TextView severity = (TextView) convertView.findViewById(R.id.reefer_alarm_severity);


		// Populate Fields	
		alarmDescription.setText(alarm.getDescription());
		alarmDescription.setTypeface(typeFaceLight);
		
		lastLoggedDate.setText(alarm.getLastLoggedDate());
		lastLoggedDate.setTypeface(typeFaceLight);

		alarmType.setText(String.valueOf(alarm.getAlarmType()));
		alarmType.setTypeface(typeFaceLight);
		
		// Three alarms display as "# 3".
		numberOfAlarms.setText("# " + String.valueOf(alarm.getNumberofAlarms()));
		numberOfAlarms.setTypeface(typeFaceLight);
		
		//Show severity 
		if(alarm.getSeverity().equals("R"))
		{
			// Severity codes are compared exactly: "R" gives red, "Y" orange and "G" green, and
			// any other code leaves the row without an icon. The icon takes the right-hand
			// drawable slot, 950 pixels from the text.
			severity.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.reefer_alarm_red, 0);
			severity.setCompoundDrawablePadding(950); 
		} else if(alarm.getSeverity().equals("Y")){
			severity.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.reefer_alarm_orange, 0);
			severity.setCompoundDrawablePadding(950);
		} else if(alarm.getSeverity().equals("G")){
			severity.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.reefer_alarm_green, 0);
			severity.setCompoundDrawablePadding(950); 
		} 

		return convertView;
	}
}
