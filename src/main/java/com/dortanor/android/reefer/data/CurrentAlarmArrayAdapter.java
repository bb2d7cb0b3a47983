/*
 * Turns a list of ReeferAlarm objects into list rows, filling each row with the alarm's
 * description, type and zone and an icon chosen from its severity string. The adapter keeps its
 * own reference to the list passed in, and getCount reads that reference, so the row count follows
 * whatever that list holds at the moment it is asked.
 */
package com.dortanor.android.reefer.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortanor.android.reefer.R;

import java.util.ArrayList;

public class CurrentAlarmArrayAdapter extends ArrayAdapter<ReeferAlarm> {
	
	
	
	private LayoutInflater inflater;

	private ArrayList<ReeferAlarm> alarms=null;
	

	private Context mContext;

	
	public CurrentAlarmArrayAdapter(Context context,ArrayList<ReeferAlarm> arraylist) {
		super(context,R.layout.current_alarm_row_item, R.id.reefer_alarmType,arraylist);

		inflater = LayoutInflater.from(context);
        this.mContext = context;
        // getCount reads this reference rather than the superclass, so a null list yields zero
        // rows.
        this.alarms = arraylist;
		}
	
	
	@Override
    public int getCount() {       
        return alarms!=null ? alarms.size() : 0;
    }
    @Override
    public long getItemId(int pos) {
        // The id is simply the position, so it changes whenever the list order changes.
        return pos;
    }
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {   
        ReeferAlarm item = getItem(pos);
        // A new row is inflated on every call and convertView is not reused, so nothing set for
        // one alarm can carry over to another; attachToRoot is false because the list view adds
        // the row itself.
        View rowView = inflater.inflate(R.layout.current_alarm_row_item, parent,false);

		// alternate rows get a grey background
		if(pos % 2 != 0){
				rowView.setBackgroundColor(mContext.getResources().getColor(R.color.grey_background_colour));
			}
		TextView zoneTextView=(TextView)rowView.findViewById(R.id.zone_text);
		ImageView alarmIcon=(ImageView)rowView.findViewById(R.id.orangeAlarm);
		TextView alarmDescriptionTextView=(TextView)rowView.findViewById(R.id.reefer_alarm_description);
		TextView alarmTypeTextView=(TextView)rowView.findViewById(R.id.reefer_alarmType);
		TextView alarmSeverityTextView=(TextView)rowView.findViewById(R.id.zone);
        alarmDescriptionTextView.setText(item.getDescription());
        // A zone of 0 hides both the zone value and its label; INVISIBLE rather than GONE keeps
        // their space, so the row layout stays aligned with rows that show a zone.
        if(item.getZone()!=0){
        	alarmSeverityTextView.setText(String.valueOf(item.getZone()));
        	
        }else{
        	alarmSeverityTextView.setVisibility(View.INVISIBLE);
        	zoneTextView.setVisibility(View.INVISIBLE);
        }
        
        alarmTypeTextView.setText(String.valueOf(item.getAlarmType()));
        
        // The severity must be non-null here; any value other than red, orange or green leaves the
        // icon background as the layout defines it.
        if(item.getSeverity().equals("red")){
        	alarmIcon.setBackgroundResource(R.drawable.reefer_alarm_red);
        	
        }else if(item.getSeverity().equals("orange")){
        	alarmIcon.setBackgroundResource(R.drawable.reefer_alarm_orange);
        	
        }else if(item.getSeverity().equals("green")){
        	alarmIcon.setBackgroundResource(R.drawable.reefer_alarm_green);
        }
         
        return rowView;
    }
  
   private class ViewHolder {
       TextView textView;
   }
	
}
