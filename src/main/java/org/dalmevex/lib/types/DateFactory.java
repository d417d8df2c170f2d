package org.dalmevex.lib.types;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as text for persistence, in ISO 8601 form with milliseconds and time zone offset, e.g.
 * "2024-05-17T13:45:00.000+0200"; parseDate reads back what toString writes.
 */
public class DateFactory {

	private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	private DateFactory() {
	}

	/**
	 * Throws IllegalArgumentException for text in another form.
	 */
	public static Date parseDate(String s) {
		try {
			// A new format per call, because SimpleDateFormat is not thread-safe. Locale.US keeps
			// the digits ASCII whatever the device locale.
			return new SimpleDateFormat(FORMAT, Locale.US).parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid date " + s, e);
		}
	}

	public static String toString(Date d) {
		return new SimpleDateFormat(FORMAT, Locale.US).format(d);
	}
}
