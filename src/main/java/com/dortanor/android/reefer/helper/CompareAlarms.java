package com.dortanor.android.reefer.helper;

import com.dortanor.android.reefer.data.ReeferAlarm;

import java.util.Comparator;

/**
 * Orders alarms by getSortable in descending order, since b is compared to a, so higher values
 * come first.
 */
public class CompareAlarms implements Comparator<ReeferAlarm> {

	@Override
	public int compare(ReeferAlarm a, ReeferAlarm b) {
		return Integer.valueOf(b.getSortable()).compareTo(Integer.valueOf(a.getSortable()));
	}

}
