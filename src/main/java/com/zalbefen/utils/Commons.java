/*
 * Formats epoch milliseconds as the day, short month, year and 12-hour time, using the default
 * locale and time zone.
 */
package com.zalbefen.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Commons {

	public static String millsToDateTime(long mills) {
		return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(mills));
	}
}
