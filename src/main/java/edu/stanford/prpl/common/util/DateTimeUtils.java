package edu.stanford.prpl.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

	/***
	 * UTC time zone
	 */
	public static final String XML_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Returns a calendar with the given time.
	 * 
	 * @param ts
	 */
	public static Calendar getCalendarInstance(long ts) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts);
		return cal;
	}

	/**
	 * Formats the given Java date into XML datetime format.
	 * 
	 * @param date
	 * @param timezone
	 * @return String representation of date in XML datetime format.
	 */
	public static String formatToXMLDateTime(Date date, TimeZone timezone) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. Pass UTC:
		// the Z is a literal, so other zones print local time still marked Z.
		SimpleDateFormat df = new SimpleDateFormat(XML_DATETIME_FORMAT);
		df.setTimeZone(timezone);
		return df.format(date);
	}

}
