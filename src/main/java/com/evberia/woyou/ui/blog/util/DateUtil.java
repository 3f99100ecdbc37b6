/*
 * Turns a post's creation time string into a short label: minutes or hours ago, a date for a day
 * or more, or the amonment string under a minute.
 */
package com.evberia.woyou.ui.blog.util;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static final SimpleDateFormat DATA_FORMAT_SHORT = new SimpleDateFormat("MM-dd HH:mm");
	private static final String TAG = "BlogDateUtil";
	/**
	 * date must be non-null; only 30-character strings are parsed, with Date(String), and others
	 * are logged and returned as given. Example: 90 minutes ago gives 5400 s, 0 days and 1 hour,
	 * so "1" plus how_hours_ago.
	 */
	public static String getCreateAt(String date) {
		
		if(date.length() != 30){
			Log.error(TAG, "Date format is incorrect, the invalid value is: " +
					 date );
			return date;
		}
		Date destDate = new Date(date);
		long old_time = destDate.getTime();
		long now_time = System.currentTimeMillis();
		long count = (now_time - old_time) / (1000);
		String result = date;
		long dayCount = (long)(count / (24 * 60 * 60));
		
		long hoursCount = (long)(count / (60 * 60));
		long muniteCount = (long)(count / (60 ));
		

		if(dayCount > 0){
			result = DATA_FORMAT_SHORT.format(destDate);
		}else if(hoursCount > 0){
			result = hoursCount+WoYouApp.getContext().getResources().getString(R.string.how_hours_ago);
		}else if(muniteCount > 0){
			result = muniteCount+WoYouApp.getContext().getResources().getString(R.string.how_munites_ago);
		}else{
			result = WoYouApp.getContext().getResources().getString(R.string.amonment);
		}
			
		return result;
	}
}
