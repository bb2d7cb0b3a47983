/*
 * Fills a grid from a list of strings, where six fixed label strings become label cells and every
 * other string becomes a value cell in a thinner font. Value cells at positions 3 to 11 also show
 * three icons taken from one of three icon-id lists, with the column choosing the list and the row
 * choosing which three indexes are read. Cells are recycled through a ViewHolder kept in each
 * view's tag, and getItemViewType keeps label and value cells in separate recycle pools so each
 * kind only ever reuses its own kind.
 */
package com.dortanor.android.reefer.data;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortanor.android.reefer.R;

import java.util.ArrayList;
import java.util.Arrays;

public class HMIGridviewAdapter extends BaseAdapter {
	/**
	 * Cell texts in grid order; its size is the cell count, and the label test compares these
	 * strings exactly.
	 */
	private ArrayList<String> listTemp;
	/**
	 * tempIcon1, tempIcon2 and tempIcon3 hold drawable resource ids for the value cells at
	 * positions 3/6/9, 4/7/10 and 5/8/11 respectively; the three rows read indexes 0-2, 3-5 and
	 * 6-8, so a list needs nine ids once the grid reaches its third row.
	 */
	private ArrayList<Integer> tempIcon1;
	private ArrayList<Integer> tempIcon2;
	private ArrayList<Integer> tempIcon3;
	private Activity activity;
	

	public HMIGridviewAdapter(Activity activity,ArrayList<String> temp,ArrayList<Integer> tempIcon1,ArrayList<Integer> tempIcon2,ArrayList<Integer> tempIcon3) {
		this.listTemp = temp;
		this.tempIcon1 = tempIcon1;
		this.tempIcon2 = tempIcon2;
		this.tempIcon3 = tempIcon3;
		this.activity = activity;
	}
	/**
	 * Caches the child views of one inflated cell so a recycled cell skips the findViewById
	 * lookups.
	 */
	public static class ViewHolder {
		public TextView hmiTxtViewtTemp;
		public ImageView hmiImgViewIcon1;
		public ImageView hmiImgViewIcon2;
		public ImageView hmiImgViewIcon3;
		
	}
	@Override
	public int getCount() {
		return listTemp.size();
	}

	@Override
	public String getItem(int position) {
		return listTemp.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every cell reports id 0, so ids cannot tell cells apart.
		return 0;
	}

	// Label cells and value cells are recycled apart, so a label's styling never reaches a value cell
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Exact, case-sensitive match against the six label strings: 0 marks a label cell, 1 a
		// value cell, and the same number selects the recycle pool.
		return Arrays.asList("SP", "RA", "DA", "S1", "S2", "S3").contains(listTemp.get(position)) ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		ViewHolder holder = null;
		LayoutInflater layoutInflater = activity.getLayoutInflater();
	      // A null convertView means nothing can be reused, so a cell is inflated and its child
	      // views are looked up once and stored in the tag; a reused view already carries its
	      // holder.
	      if (convertView == null) {
	    	  holder = new ViewHolder();
	    	   // Inflated with no parent, so the grid supplies the cell's layout parameters when
	    	   // it adds it.
	    	   rowView = layoutInflater.inflate(R.layout.hmigridview_row, null);
	            holder.hmiTxtViewtTemp = (TextView) rowView.findViewById(R.id.hmiTempText);
	            holder.hmiImgViewIcon1 = (ImageView) rowView.findViewById(R.id.hmiImage1);
	            holder.hmiImgViewIcon2 = (ImageView) rowView.findViewById(R.id.hmiImage2);
	            holder.hmiImgViewIcon3 = (ImageView) rowView.findViewById(R.id.hmiImage3);
	            rowView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	            rowView = convertView;
	        }
	      // label cells (SP, RA, DA, S1-S3) have no icons
	      if(getItemViewType(position) == 0){
		  		holder.hmiTxtViewtTemp.setText(listTemp.get(position));
				holder.hmiTxtViewtTemp.setTextColor(activity.getResources().getColor(R.color.white));
				holder.hmiTxtViewtTemp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
				// The typeface is read from the assets on every bind, not held between calls.
				Typeface myFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Helvetica47LightCondensed.ttf");
				holder.hmiTxtViewtTemp.setTypeface(myFont);
				holder.hmiTxtViewtTemp.setGravity(Gravity.LEFT);
				holder.hmiTxtViewtTemp.setPadding(0, 0, 0, 0);
				holder.hmiImgViewIcon1.setVisibility(View.INVISIBLE);
				holder.hmiImgViewIcon2.setVisibility(View.INVISIBLE);
				holder.hmiImgViewIcon3.setVisibility(View.INVISIBLE);
				// Clearing the bitmaps as well as hiding the icons leaves a label cell holding no
				// images.
				holder.hmiImgViewIcon1.setImageBitmap(null);
				holder.hmiImgViewIcon2.setImageBitmap(null);
				holder.hmiImgViewIcon3.setImageBitmap(null);
		}else{
			  		// Only the text and font are set for value cells; size, colour and gravity
			  		// stay as the inflated layout gives them.
			  		holder.hmiTxtViewtTemp.setText(listTemp.get(position));
					Typeface myFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Helvetica35Thin.ttf");
					holder.hmiTxtViewtTemp.setTypeface(myFont);
					// The list is tempIcon1, tempIcon2 or tempIcon3 when position modulo 3 is 0, 1
					// or 2, and the first index is 3 × ((position − 3) / 3) in integer division.
					// For position 7: 7 mod 3 = 1 picks tempIcon2, and (7 − 3) / 3 = 1 gives
					// indexes 3, 4 and 5, matching the branch below.
					if (position == 3) {
						holder.hmiImgViewIcon1.setImageResource(tempIcon1.get(0));
						holder.hmiImgViewIcon2.setImageResource(tempIcon1.get(1));
						holder.hmiImgViewIcon3.setImageResource(tempIcon1.get(2));
					}
					if (position == 4) {
						holder.hmiImgViewIcon1.setImageResource(tempIcon2.get(0));
						holder.hmiImgViewIcon2.setImageResource(tempIcon2.get(1));
						holder.hmiImgViewIcon3.setImageResource(tempIcon2.get(2));
					}
					if (position == 5) {
						holder.hmiImgViewIcon1.setImageResource(tempIcon3.get(0));
						holder.hmiImgViewIcon2.setImageResource(tempIcon3.get(1));
						holder.hmiImgViewIcon3.setImageResource(tempIcon3.get(2));
					}
					if (position == 6) {
						holder.hmiImgViewIcon1.setImageResource(tempIcon1.get(3));
						holder.hmiImgViewIcon2.setImageResource(tempIcon1.get(4));
						holder.hmiImgViewIcon3.setImageResource(tempIcon1.get(5));
					}
					if (position == 7) {
						holder.hmiImgViewIcon1.setImageResource(tempIcon2.get(3));
						holder.hmiImgViewIcon2.setImageResource(tempIcon2.get(4));
						holder.hmiImgViewIcon3.setImageResource(tempIcon2.get(5));
					}
					if (position == 8) {
						holder.hmiImgViewIcon1.setImageResource(tempIcon3.get(3));
						holder.hmiImgViewIcon2.setImageResource(tempIcon3.get(4));
						holder.hmiImgViewIcon3.setImageResource(tempIcon3.get(5));
					}
					
					if (position == 9) {
						holder.hmiImgViewIcon1.setImageResource(tempIcon1.get(6));
						holder.hmiImgViewIcon2.setImageResource(tempIcon1.get(7));
						holder.hmiImgViewIcon3.setImageResource(tempIcon1.get(8));
					}
					if (position == 10) {
						holder.hmiImgViewIcon1.setImageResource(tempIcon2.get(6));
						holder.hmiImgViewIcon2.setImageResource(tempIcon2.get(7));
						holder.hmiImgViewIcon3.setImageResource(tempIcon2.get(8));
					}
					if (position == 11) {
						holder.hmiImgViewIcon1.setImageResource(tempIcon3.get(6));
						holder.hmiImgViewIcon2.setImageResource(tempIcon3.get(7));
						holder.hmiImgViewIcon3.setImageResource(tempIcon3.get(8));
					}
		}
		return rowView;
	}
}
