/*
 * Parses a presentation date string in abbreviated-month, day, year and 12-hour-clock form,
 * returning the current time whenever parsing fails.
 */
package com.velvibex.wristpresenter.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	
	public static Date parsePresentationDate(String dateStr) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy h:mm a");
			return format.parse(dateStr);
		}
		catch (ParseException e) {
			return new Date();
		}
	}
}
