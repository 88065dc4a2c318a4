/*
 * Converts Dates to and from one fixed UTC millisecond text form, building a new SimpleDateFormat
 * on each call since that class is not thread-safe.
 */
package dalveza.esp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * ISO 8601 date texts in UTC with milliseconds, e.g. "2008-03-17T14:05:09.123Z".
 */
public class ISO8601 {

	private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat(PATTERN);
		// UTC is what makes the literal 'Z' in the pattern true; with the JVM's own zone the text
		// would carry local time under a UTC marker.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	public static String dateToString(Date date) {
		return format().format(date);
	}

	/**
	 * @throws IllegalArgumentException if the text is not in the format dateToString writes
	 */
	public static Date stringToDate(String text) {
		try {
			return format().parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not an ISO 8601 date: " + text, e);
		}
	}
}
