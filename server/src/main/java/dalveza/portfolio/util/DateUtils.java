package dalveza.portfolio.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parses and formats the ISO-like date strings used by the engine. Parsing returns null (or the
 * current time) instead of throwing on bad input.
 */
public class DateUtils {

	/**
	 * Lengths come from the pattern text: 10, 16, 19 and 22 characters. The parsers branch on
	 * these exact counts.
	 */
	public static final int DATE_STRING_LENGTH = "yyyy-MM-dd".length();
	public static final int DATE_HOURS_MINS_STRING_LENGTH = "yyyy-MM-ddTHH:mm".length();
	public static final int DATETIME_STRING_LENGTH = "yyyy-MM-ddTHH:mm:ss".length();
	public static final int DATETIME_GMT_HOURS_STRING_LENGTH = "yyyy-MM-ddTHH:mm:ss+HH".length();

    private static final String DATE_FORMAT_NO_OFFSET = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String DATE_FORMAT_GMT_OFFSET = "yyyy-MM-dd'T'HH:mm:ssz";

	private static final String DATE_FORMAT_MILLISECONDS_NO_OFFSET = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	private static final String DATE_FORMAT_MILLISECONDS_GMT_OFFSET = "yyyy-MM-dd'T'HH:mm:ss.SSSz";

    /**
     * Picks a pattern from the input length alone. Length 19 has no offset. Length 20 is an offset
     * of one character. 22 or more has a numeric offset. Any other length, or a parse failure,
     * returns null; null input throws.
     */
    public static Date stringToDate(String dateString) {

        String dateFormat = null;
        String massagedString = dateString;

        if (dateString.length()==DATETIME_STRING_LENGTH) {

            dateFormat = DATE_FORMAT_NO_OFFSET;

        } else if (dateString.length()==DATETIME_STRING_LENGTH+1) {

            // "Z" is rewritten as "GMT-00:00" for the z pattern. Other 20-character strings are
            // parsed unchanged.
            if (dateString.endsWith("Z")) {
                // convert to magic date style we need in case it works
                massagedString = dateString.substring(0, DATETIME_STRING_LENGTH) + "GMT-00:00";
            }

            dateFormat = DATE_FORMAT_GMT_OFFSET;

        } else if (dateString.length()>=DATETIME_STRING_LENGTH+3) {

            // Inserts "GMT" before the sign so z accepts it, e.g. "2008-04-16T09:51:03-07:00"
            // becomes "...09:51:03GMT-07" and then gets ":00" appended.
            massagedString = dateString.substring(0, DATETIME_STRING_LENGTH) + "GMT" + dateString.substring(DATETIME_STRING_LENGTH, DATETIME_GMT_HOURS_STRING_LENGTH);
            if (dateString.length()>DATETIME_GMT_HOURS_STRING_LENGTH) {

                // A length of 24 means "+HHmm", e.g. "+0700" becomes "GMT+07:00".
                if (dateString.length()==DATETIME_GMT_HOURS_STRING_LENGTH+2) {

                    // offset given as "+HHmm" without a colon, insert one before the minutes
                    massagedString += ":";

                }

                massagedString += dateString.substring(DATETIME_GMT_HOURS_STRING_LENGTH);
            } else {
                // offset given as hours only, eg. "+HH", append ":mm" which needs to be "00" according to simple date format
                massagedString += ":00";
            }

            dateFormat = DATE_FORMAT_GMT_OFFSET;

        }

        Date result = null;
        if (null!=dateFormat) {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            try {
                result = sdf.parse(massagedString);
            } catch (Exception e) {
                // ignored
            }
        }

        return result;
    }

    /** lets do this again, with fractions of a second support. Sheesh!
		parse anything below
			2008-04-16T09:51:03.830767005-07:00
			2008-04-16T09:51:03.830767005+07:00
    */
	public static Date stringToDate2(String dateString) {
		// The one-argument form falls back to the current time when parsing fails.
		return stringToDate2(dateString, true);
	}

	/**
	  see stringToDate2 docs, with this you get to decide whether or not to fall back to the
	  current time when parsing fails
	*/
	public static Date stringToDate2(String dateString, boolean defaultToCurrentTime) {

		Date result = null;

		String day = null;

		// With no 'T' the whole string is the day, and the time is local midnight.
		int pos = dateString.indexOf('T');
		day = -1 == pos? dateString : dateString.substring(0, pos);

		String time = "00:00:00"; // default time of 0
		String gmtOffset = "";

		double milliseconds = 0;

		if (-1 != pos) {
			// Offset signs are searched only after the 'T', so the hyphens in the date are never
			// taken as an offset.
			dateString = dateString.substring(pos+1);
			pos = dateString.indexOf('Z');
			if(-1 == pos){
				pos = dateString.indexOf('-');
			}
			if(-1 == pos){
				pos = dateString.indexOf('+');
			}
			if (-1 != pos) {
				// E.g. "09:51:03.830767005-07:00" splits into time "09:51:03.830767005" and offset
				// "-07:00".
				time = dateString.substring(0, pos);
				gmtOffset = dateString.substring(pos);
			} else {
				time = dateString;
			}

			String fraction = "";

			pos = time.indexOf('.');
			if (-1 == pos) {
				pos = time.indexOf(',');
			}
			if (-1 != pos) {
				fraction = time.substring(pos+1);
				time = time.substring(0, pos);
			}

			// Stays at seconds unless the time is "HHmm" or "HH:mm". Only those two forms spread
			// the fraction over seconds.
			int smallestTimeUnit = 2; // 0 = hour, 1 = minute, 2 = second

			// add seconds offset if necessary
			if (2 == time.length()) {
				time = time + ":00:00";
			} else if (4 == time.length()) {
				// "0930" becomes "09:30:00".
				time = time.substring(0, 2) + ":" + time.substring(2) + ":00";
				smallestTimeUnit = 1;
			} else if (5 == time.length()) {
				time = time + ":00";
				smallestTimeUnit = 1;
			} else if (6 == time.length()) {
				time = time.substring(0, 2) + ":" + time.substring(2, 4) + ":" +
					   time.substring(4);
			} else if (8 == time.length()) {
				smallestTimeUnit = 2;
			} // else, assume time.hms == dateString after pos at this point

			// in case we need to set it, we're going to need a formatter that always has
			// leadings zeros
			DecimalFormat formatter = new DecimalFormat("00");

			if (fraction.length() > 0) {
				// Only the digits after '.' or ',' are read, e.g. "830767005" gives 0.830767005.
				double dFraction = Double.valueOf("0." + fraction);

				// in case we lose the least significant unit, we need to keep
				// the remainder, and convert it
				// into milliseconds for the SimpleDateFormat to use

				if (0 == smallestTimeUnit) { // truncate minutes, seconds and milliseconds

					double minutes = dFraction * 60.0;

					// for our fraction-ness
					double seconds = (minutes - Math.floor(minutes)) * 60.0;

					minutes = Math.floor(minutes);

					// set milliseconds
					milliseconds = (seconds - Math.floor(seconds)) * 1000.0;
					seconds = Math.floor(seconds);
					milliseconds = Math.floor(milliseconds);

					time = time.substring(0, 3) + formatter.format(minutes) + ":" + formatter.format(seconds);

				} else if (1 == smallestTimeUnit) { // truncate seconds and milliseconds

					// for our fraction-ness
					double seconds = dFraction * 60.0;

					// set milliseconds
					milliseconds = (seconds - Math.floor(seconds)) * 1000.0;
					seconds = Math.floor(seconds);
					milliseconds = Math.floor(milliseconds);

					// Keeps "HH:mm:" and replaces the seconds, e.g. "09:30" with fraction .5
					// becomes "09:30:30", 0 ms.
					time = time.substring(0, 6) + formatter.format(seconds);

				} else if (2 == smallestTimeUnit) { // truncate milliseconds

					// set milliseconds
					milliseconds = Math.floor(1000.0 * dFraction);

				}

			}

			// ISO 8601 "Z" designator means UTC
			if("Z".equals(gmtOffset)){
				// Normalised so every offset ends up as "GMT±HH:mm", which the z pattern accepts.
				gmtOffset = "+00:00";
			}

			if (5 == gmtOffset.length()) {

				// add colon to standard offset so we can prepend with GMT
				gmtOffset = gmtOffset.substring(0, 3) + ":" + gmtOffset.substring(3);

			} else if (3 == gmtOffset.length()) {

				// for some reason we have just the offset to the hour
				gmtOffset += ":00";

			}

			if (!gmtOffset.isEmpty()) {
				// TO DO could probably better generalize the case where we don't have seconds

				// prepend with GMT, will go right into date format
				gmtOffset = "GMT"+gmtOffset;

			}

		}

		// Converts the basic form "20130101" to "2013-01-01".
		if (8 == day.length()) {
			// convert 20130101 to 2013-01-01
			day = day.substring(0, 4) + "-" + day.substring(4, 6) + "-" + day.substring(6);
		}

		String format = "yyyy-MM-dd'T'HH:mm:ss.SSS";
		if (gmtOffset.length() > 0) {
			format = "yyyy-MM-dd'T'HH:mm:ss.SSSz";
		}

		DecimalFormat formatter = new DecimalFormat("000");
		// Pads to three digits, e.g. 5 becomes "005", so the .SSS field reads it as milliseconds.
		String sMilliseconds = formatter.format(Math.round(milliseconds));

		String dateInFormat = day + "T" + time + "." + sMilliseconds + gmtOffset;
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			result = sdf.parse(dateInFormat);
		} catch (Exception e) {
			// Returns null on failure unless the fallback is requested.
			if(defaultToCurrentTime){
			result = new Date();
		}
		}

		return result;
	}

	/**
	  helper method for comparing dates where we don't care about millis
	*/
	public static long truncateMilliseconds(long time) {
		// The result is in seconds, not milliseconds. 1500 and 1999 both give 1, so times in the
		// same second compare equal.
		return time / 1000;
	}

    /**
     * Return a date format to be used with the provided locale.
     */
    public static SimpleDateFormat getDateFormatterForLocale(String locale, boolean showTime, boolean showSeconds, boolean useGMT) {

        SimpleDateFormat sdf = null;
        // The locale string is matched exactly, ignoring case; "en-GB" falls to the US pattern. A
        // null locale throws.
        if (locale.equalsIgnoreCase("en_GB") || 
			locale.equalsIgnoreCase("it_IT") ||
            locale.equalsIgnoreCase("es_ES")) {

            // "hh ... a" is a 12-hour clock with an AM/PM marker.
            sdf = new SimpleDateFormat(showTime
										? showSeconds ? "dd/MM/yyyy hh:mm:ss a" : "dd/MM/yyyy hh:mm a"
										: "dd/MM/yyyy");

        } else if (locale.equalsIgnoreCase("fr_FR")) {

            sdf = new SimpleDateFormat(showTime
										? showSeconds ? "dd-MM-yyyy hh:mm:ss a" : "dd-MM-yyyy hh:mm a"
										: "dd-MM-yyyy");

        } else if (locale.equalsIgnoreCase("de_DE")) {

            sdf = new SimpleDateFormat(showTime
										? showSeconds ? "dd.MM.yyyy hh:mm:ss a" : "dd.MM.yyyy hh:mm a"
										: "dd.MM.yyyy");

		} else if (locale.equalsIgnoreCase("ja_JP")) {

            sdf = new SimpleDateFormat(showTime
										? showSeconds ? "yyyy-MM-dd hh:mm:ss a" : "yyyy-MM-dd hh:mm a"
										: "yyyy-MM-dd");

        } else {

            // NOTE this code makes the assumption that unknown locale reverts to EN_US

            sdf = new SimpleDateFormat(showTime
										? showSeconds ? "MM/dd/yyyy hh:mm:ss a" : "MM/dd/yyyy hh:mm a"
										: "MM/dd/yyyy");

        }

        // Otherwise the JVM default time zone is used. A new instance on each call means callers
        // never share a SimpleDateFormat.
        if (useGMT) {
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        return sdf;

    }

    /**
     * Common date format used with the dalveza portfolio engine.
     */
    public static SimpleDateFormat getDateFormatter() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NO_OFFSET);

        return sdf;
    }

    public static String dateToString(Date date, boolean withLocalOffset) {
        String result = null;
        SimpleDateFormat sdf = getDateFormatter();

        // The GMT form ends in "Z" (20 characters). The local form ends in "Z", "±HH" or
        // "±HH:mm" (20, 22 or 25). All are lengths stringToDate accepts.
        if (false==withLocalOffset) {

            sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));

            result = sdf.format(date) + "" + "Z";

        } else {

            result = sdf.format(date) + computeIsoUtcOffset(date);

        }

        return result;
    }

    /**
     * Expects "yyyy-MM-ddTHH:mm:ss" at fixed positions. Shorter input throws
     * StringIndexOutOfBoundsException and non-digits throw NumberFormatException. The default zone
     * decides whether DST applies at that wall-clock time.
     */
    public static String computeIsoUtcOffset(String dateTimeString) {

        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);

        int year = Integer.valueOf(dateTimeString.substring(0, "yyyy".length()));
        // Calendar months start at 0.
        int month = Integer.valueOf(dateTimeString.substring("yyyy-".length(), "yyyy-mm".length())) - 1;
        int day = Integer.valueOf(dateTimeString.substring("yyyy-mm-".length(), "yyyy-mm-dd".length()));

        int hour = Integer.valueOf(dateTimeString.substring("yyyy-mm-ddT".length(), "yyyy-mm-ddThh".length()));
        int minute = Integer.valueOf(dateTimeString.substring("yyyy-mm-ddThh:".length(), "yyyy-mm-ddThh:mm".length()));
        int second = Integer.valueOf(dateTimeString.substring("yyyy-mm-ddThh:mm:".length(), "yyyy-mm-ddThh:mm:ss".length()));

        cal.set(year, month, day, hour, minute, second);

        return computeIsoUtcOffset(cal);
    }

    public static String computeIsoUtcOffset(Date date) {

        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(date);

        return computeIsoUtcOffset(cal);

    }

    public static String computeIsoUtcOffset(Calendar cal) {

        StringBuilder sb = new StringBuilder();

        // The standard offset plus DST, in milliseconds, e.g. -8h + 1h gives -7h, output "-07".
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

        // milliseconds -> minutes
        offset = offset / (60 * 1000);

        if (0 == offset) {
            sb.append('Z');
        } else {

            if (offset > 0) {
                sb.append('+');
            } else {
                sb.append('-');
            }

            offset = Math.abs(offset);
            int minutes = offset % 60;
            offset = offset / 60;
            if (offset < 10) {
                sb.append('0');
            }

            sb.append(offset);

            if (0 != minutes) {
                sb.append(':');
                if (minutes < 10) {
                    sb.append('0');
                }
                sb.append(minutes);
            }

        }

        return sb.toString();

    }

}
