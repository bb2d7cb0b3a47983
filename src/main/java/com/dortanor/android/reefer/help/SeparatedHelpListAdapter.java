/*
 * Flattens several child adapters into one list in the order their sections were added, each
 * section being a header row followed by that child's rows. getItem, getItemViewType and getView
 * each walk the sections and subtract each section's size (child count plus one) from the position
 * until it falls inside one. Example: sections of 2 and 3 rows give 7 positions; position 4 passes
 * the first section (size 3), becomes 1, and maps to row 0 of the second.
 */
package com.dortanor.android.reefer.help;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortanor.android.reefer.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedHelpListAdapter extends BaseAdapter {

	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	public final ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;
	public Context mContext;
	
	public boolean areAllItemsSelectable() {
		return false;
	}
	
	public SeparatedHelpListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header_help);
		mContext = context;
	}
	
	/**
	 * headers and sections must stay in step, because getView uses a section's place in the order
	 * as its header index; reusing a name keeps the map entry's place but adds a second header.
	 */
	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}
	
	public Object getItem(int position) {
		for(Object section : this.sections.keySet()){
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			if(position == 0) return section;
			if (position < size) return adapter.getItem(position - 1);
			
			position -= size;
		}
		return null;
	}
	
	public int getCount() {
		int total = 0;
		for(Adapter adapter : this.sections.values())
			total += adapter.getCount() + 1;
		return total;
	}
	
	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	/**
	 * Type 0 is reserved for headers, so each child's types are shifted past those of all earlier
	 * sections, matching the total from getViewTypeCount; positions past the end give -1.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			if (position == 0) return TYPE_SECTION_HEADER;
			if (position < size) return type + adapter.getItemViewType(position - 1);
			
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}
	
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionNumber = 0;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			Log.i("getView", "section: " + section.toString());
			
			// The font asset is loaded again for every section walked, and the returned views must
			// contain list_header_title or list_item_title.
			Typeface typeFace = Typeface.createFromAsset(mContext.getAssets(),"fonts/Helvetica35Thin.ttf");
			
			if (position == 0) {
				View view = headers.getView(sectionNumber, convertView, parent);
				TextView titleTextView = (TextView)view.findViewById(R.id.list_header_title);
				titleTextView.setTypeface(typeFace);
				
				return view;
			}
			if (position < size) {
				View view = adapter.getView(position - 1, convertView, parent);
				TextView titleTextView = (TextView)view.findViewById(R.id.list_item_title);
				titleTextView.setTypeface(typeFace);
				
				return view;
			}
			
			position -= size;
			sectionNumber++;
		}
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
}
