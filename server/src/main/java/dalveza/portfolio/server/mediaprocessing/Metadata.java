/*
 * Each item holds a name, a value and a type. The numeric constructors keep whole numbers as Long
 * and others as Double, and dates are held either as ISO strings or as Date objects. Static
 * tables, filled once in static blocks and only read afterwards, turn IPTC, EXIF and office tag
 * names into labels. Static helpers turn EXIF code numbers into text, parse rational strings into
 * a Rational, and format numbers and GPS coordinates; postProcessExifForXmpData reuses the same
 * helpers on XMP items.
 */
package dalveza.portfolio.server.mediaprocessing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One extracted metadata item: a label (the name a metadata mapping matches), a value and its
 * type. Also holds the label tables and value conversions for IPTC, EXIF and office metadata.
 * IPTC labels are 512 + the IIM record 2 dataset number (DateCreated 2:55 is "567"), EXIF labels
 * are tag numbers, movie labels are 2300 to 2307.
 */
public class Metadata {

	/**
	 * rational: a number, held as a Long when whole, else a Double. date_string: an ISO 8601
	 * string. date: a java.util.Date.
	 */
	public enum MetadataType {
		string, rational, date_string, date
	}

	/**
	 * An EXIF rational. Both parts are 0 until a string is parsed into it.
	 */
	public static class Rational {
		/**
		 * A denominator of 0 marks a Rational with no number; callers check it before dividing.
		 */
		public long numerator;
		public long denominator;
	}

	public String name;
	public Object value;
	public MetadataType type;

	public Metadata(String name, String value) {
		this(name, value, false);
	}

	/**
	 * isIsoDate marks value as an ISO 8601 date string.
	 */
	public Metadata(String name, String value, boolean isIsoDate) {
		this.name = name;
		this.value = value;
		this.type = isIsoDate ? MetadataType.date_string : MetadataType.string;
	}

	public Metadata(String name, Date value) {
		this.name = name;
		this.value = value;
		this.type = MetadataType.date;
	}

	/**
	 * A whole number is kept as a Long, so an integer field reads "30" rather than "30.0".
	 */
	public Metadata(String name, double value) {
		this.name = name;
		this.type = MetadataType.rational;
		// 30.0 is stored as Long 30 and 2.8 as Double 2.8. The 1e15 bound keeps the cast to long
		// within the range where doubles hold whole numbers exactly, and NaN fails the equality
		// and stays a Double.
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			this.value = Long.valueOf((long) value);
		} else {
			this.value = Double.valueOf(value);
		}
	}

	/**
	 * asString stores the number as its decimal string, of type string.
	 */
	public Metadata(String name, long value, boolean asString) {
		this.name = name;
		if (asString) {
			this.value = String.valueOf(value);
			this.type = MetadataType.string;
		} else {
			this.value = Long.valueOf(value);
			this.type = MetadataType.rational;
		}
	}

	public Metadata(Metadata other) {
		// The value reference is shared, so a Date value is the same object in both items.
		this.name = other.name;
		this.value = other.value;
		this.type = other.type;
	}

	public MetadataType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Throws NumberFormatException when a string value is not a number.
	 */
	public double asDouble() {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// A string such as "2.8" parses; a Date value is turned into its text and throws.
		return Double.parseDouble(String.valueOf(value));
	}

	/**
	 * Type and value carry over; only the name differs, and the original item is left as it was.
	 */
	public Metadata copyWithNewName(String newName) {
		Metadata m = new Metadata(this);
		m.name = newName;
		return m;
	}

	private static final Set<String> xmpExifDateNames = new HashSet<String>();

	static {
		xmpExifDateNames.add("exif:DateTimeOriginal");
		xmpExifDateNames.add("exif:DateTimeDigitized");
	}

	/**
	 * For a string item named "exif:..." from an XMP packet: the dates become date_string, the
	 * metering mode and light source codes become their text as in the EXIF path, and a plain
	 * "n/d" rational becomes a number. The exif:Flash sub-items are left as they are.
	 */
	public void postProcessExifForXmpData() {
		String s = String.valueOf(value);
		// Only the first matching case applies, so a date name is never parsed as a rational; its
		// value stays the same string.
		if (xmpExifDateNames.contains(name)) {
			type = MetadataType.date_string;
		} else if ("exif:MeteringMode".equals(name) && s.matches("\\d+")) {
			value = getExifMeteringModeString(Integer.parseInt(s));
		} else if ("exif:LightSource".equals(name) && s.matches("\\d+")) {
			value = getExifLightSourceString(Integer.parseInt(s));
		} else if (s.matches("[-+]?\\d+/\\d+")) {
			Rational r = exifStringToRational(s, new Rational());
			if (r.denominator != 0) {
				Metadata m = new Metadata(name, (double) r.numerator / (double) r.denominator);
				value = m.value;
				type = m.type;
			}
		}
	}

	// IPTC IIM record 2 dataset numbers by the tag names the IPTC extraction writes.
	private static final Object[][] kIptcDatasets = {
		{"ObjectTypeReference", 3}, {"ObjectAttributeReference", 4}, {"ObjectName", 5},
		{"EditStatus", 7}, {"EditorialUpdate", 8}, {"Urgency", 10}, {"SubjectReference", 12},
		{"Category", 15}, {"SupplementalCategories", 20}, {"FixtureIdentifier", 22},
		{"Keywords", 25}, {"ContentLocationCode", 26}, {"ContentLocationName", 27},
		{"ReleaseDate", 30}, {"ReleaseTime", 35}, {"ExpirationDate", 37}, {"ExpirationTime", 38},
		{"SpecialInstructions", 40}, {"ActionAdvised", 42}, {"ReferenceService", 45},
		{"ReferenceDate", 47}, {"ReferenceNumber", 50}, {"DateCreated", 55}, {"TimeCreated", 60},
		{"DigitalCreationDate", 62}, {"DigitalCreationTime", 63}, {"OriginatingProgram", 65},
		{"ProgramVersion", 70}, {"ObjectCycle", 75}, {"ByLineWriter", 80}, {"ByLineTitle", 85},
		{"City", 90}, {"Sublocation", 92}, {"State", 95}, {"CountryCode", 100},
		{"CountryName", 101}, {"OriginalTransmissionReference", 103}, {"Headline", 105},
		{"Credit", 110}, {"Source", 115}, {"CopyrightNotice", 116}, {"Contact", 118},
		{"Caption", 120}, {"LocalCaption", 121}, {"Writer", 122}, {"ImageType", 130},
		{"ImageOrientation", 131}, {"LanguageIdentifier", 135},
	};

	private static final Map<String, String> iptcLabels = new HashMap<String, String>();

	static {
		for (Object[] d : kIptcDatasets) {
			// Keywords, dataset 25, gets the label "537".
			iptcLabels.put((String) d[0], String.valueOf(512 + (Integer) d[1]));
		}
	}

	/**
	 * Returns null for a tag with no label, and the item is then skipped.
	 */
	public static String getIptcLabelFromTag(String tag) {
		return iptcLabels.get(tag);
	}

	/**
	 * Named EXIF tags (maker notes and fill-ins) by their standard tag number; GPS tags keep
	 * their names except the altitude, which takes its XMP name.
	 */
	private static final String[][] kExifTags = {
		{"ImageDescription", "270"}, {"Make", "271"}, {"Model", "272"}, {"Software", "305"},
		{"DateTime", "306"}, {"Artist", "315"}, {"Copyright", "33432"},
		{"ExposureTime", "33434"}, {"FNumber", "33437"}, {"ExposureProgram", "34850"},
		{"ISOSpeedRatings", "34855"}, {"DateTimeOriginal", "36867"},
		{"DateTimeDigitized", "36868"}, {"CompressedBitsPerPixel", "37122"},
		{"ShutterSpeedValue", "37377"}, {"ApertureValue", "37378"},
		{"BrightnessValue", "37379"}, {"ExposureBiasValue", "37380"},
		{"MaxApertureValue", "37381"}, {"SubjectDistance", "37382"},
		{"MeteringMode", "37383"}, {"LightSource", "37384"}, {"Flash", "37385"},
		{"FocalLength", "37386"}, {"UserComment", "37510"}, {"ColorSpace", "40961"},
		{"PixelXDimension", "40962"}, {"PixelYDimension", "40963"},
		{"FocalPlaneXResolution", "41486"}, {"FocalPlaneYResolution", "41487"},
		{"FocalPlaneResolutionUnit", "41488"}, {"ExposureMode", "41986"},
		{"WhiteBalance", "41987"}, {"FocalLengthIn35mmFilm", "41989"},
		{"GPSLatitude", "GPSLatitude"}, {"GPSLatitudeRef", "GPSLatitudeRef"},
		{"GPSLongitude", "GPSLongitude"}, {"GPSLongitudeRef", "GPSLongitudeRef"},
		{"GPSAltitude", "exif:GPSAltitude"},
	};

	private static final Map<String, String> exifLabels = new HashMap<String, String>();

	static {
		for (String[] t : kExifTags) {
			exifLabels.put(t[0], t[1]);
		}
	}

	private static final String kTagNumberPrefix = "tid-";

	/**
	 * "tid-33437" gives "33437"; a named tag is looked up; anything else gives null.
	 */
	public static String getExifLabelFromTag(String tag) {
		// "tid-x" fails the digit test and falls through to the named lookup, which has no such
		// key and returns null.
		if (tag.startsWith(kTagNumberPrefix) && tag.substring(kTagNumberPrefix.length()).matches("\\d+")) {
			return tag.substring(kTagNumberPrefix.length());
		}
		return exifLabels.get(tag);
	}

	// The keys the office metadata extraction writes; each is its own label.
	private static final Set<String> officeLabels = new HashSet<String>();

	static {
		for (String s : new String[] {"Manager", "Company", "Title", "Subject", "Author",
				"Keywords", "Comment", "Template", "LastEditedBy"}) {
			officeLabels.add(s);
		}
	}

	public static String getOfficeLabelFromTag(String tag) {
		return officeLabels.contains(tag) ? tag : null;
	}

	/**
	 * Bit 0 of the EXIF Flash value tells whether the flash fired.
	 */
	public static String getExifFlashString(int flags) {
		// 25 (binary 11001) has bit 0 set and gives "Flash"; 16 gives "No Flash".
		return ((flags & 1) != 0) ? "Flash" : "No Flash";
	}

	// EXIF MeteringMode codes.
	public static String getExifMeteringModeString(int mode) {
		switch (mode) {
			case 1: return "Average";
			case 2: return "Center Weighted Average";
			case 3: return "Spot";
			case 4: return "Multi Spot";
			case 5: return "Pattern";
			case 6: return "Partial";
			case 255: return "Other";
			// Codes not listed, 0 included, give "Unknown".
			default: return "Unknown";
		}
	}

	// EXIF LightSource codes.
	public static String getExifLightSourceString(int source) {
		// As with metering mode, 0 and unlisted codes give "Unknown", and 255 gives "Other".
		switch (source) {
			case 1: return "Daylight";
			case 2: return "Fluorescent";
			case 3: return "Tungsten";
			case 4: return "Flash";
			case 9: return "Fine Weather";
			case 10: return "Cloudy Weather";
			case 11: return "Shade";
			case 12: return "Daylight Fluorescent";
			case 13: return "Day White Fluorescent";
			case 14: return "Cool White Fluorescent";
			case 15: return "White Fluorescent";
			case 16: return "Warm White Fluorescent";
			case 17: return "Standard Light A";
			case 18: return "Standard Light B";
			case 19: return "Standard Light C";
			case 20: return "D55";
			case 21: return "D65";
			case 22: return "D75";
			case 23: return "D50";
			case 24: return "ISO Studio Tungsten";
			case 255: return "Other";
			default: return "Unknown";
		}
	}

	/**
	 * Reads the leading number of s, "1/125", "+1/3", "2.8" or "50.0 mm", into r and returns r.
	 * A string without one leaves r unchanged.
	 */
	public static Rational exifStringToRational(String s, Rational r) {
		// A null string returns r with whatever it already held.
		if (s == null) {
			return r;
		}
		s = s.trim();
		int end = 0;
		// Only the leading run of sign, digit, dot and slash characters is kept: "50.0 mm" becomes
		// "50.0", and "f/2.8" becomes "" because f stops the scan.
		while (end < s.length() && "+-0123456789./".indexOf(s.charAt(end)) >= 0) {
			++end;
		}
		s = s.substring(0, end);
		try {
			int slash = s.indexOf('/');
			if (slash >= 0) {
				// The numerator goes into a local first, so that a bad denominator, as in "1/2/3"
				// or "3/", leaves both fields of r untouched. "1/0" is stored as is, with
				// denominator 0.
				long n = Long.parseLong(s.substring(0, slash));
				r.denominator = Long.parseLong(s.substring(slash + 1));
				r.numerator = n;
			} else {
				BigDecimal bd = new BigDecimal(s);
				// "50.0" has scale 1, so the denominator is 10 and the numerator 500; "2" gives
				// 2/1.
				r.denominator = BigDecimal.TEN.pow(Math.max(bd.scale(), 0)).longValue();
				r.numerator = bd.movePointRight(Math.max(bd.scale(), 0)).longValue();
			}
		} catch (NumberFormatException e) {
			// no number; r stays as it was
		}
		return r;
	}

	/**
	 * Rounds half up to at most maxDecimalPoints and drops trailing zeros: 2.50 gives "2.5".
	 * NaN and infinity give "".
	 */
	public static String doubleToSimplifiedString(double d, int maxDecimalPoints) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return "";
		}
		// Locale.US fixes "." as the decimal point whatever the server locale, and the "0" pattern
		// prints at least one integer digit and no grouping.
		DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
		df.setMaximumFractionDigits(maxDecimalPoints);
		df.setRoundingMode(RoundingMode.HALF_UP);
		// 1.23456 with 4 places gives "1.2346", and 3.0 gives "3".
		return df.format(d);
	}

	public static long toLong(String s, long defaultValue) {
		return MediaProcessingResponse.toLong(s, defaultValue);
	}

	/**
	 * A numeric item from an EXIF value such as "1/125"; null when the value holds no number.
	 */
	public static Metadata exifStringToNumericMetadata(String label, String value) {
		Rational r = exifStringToRational(value, new Rational());
		// A value with no number, or a zero denominator such as "1/0", leaves denominator 0 and
		// gives no item.
		if (r.denominator == 0) {
			return null;
		}
		return new Metadata(label, (double) r.numerator / (double) r.denominator);
	}

	/**
	 * False drops the item: a missing value, an empty string or a number that is not finite.
	 */
	public static boolean postProcessExifData(Metadata item) {
		if (item.value == null) {
			return false;
		}
		// Only a Double can be NaN or infinite; a Long or a Date is kept whatever its value.
		if (item.value instanceof Double) {
			double d = (Double) item.value;
			return !Double.isNaN(d) && !Double.isInfinite(d);
		}
		// A string of only spaces counts as empty.
		return !item.value.toString().trim().isEmpty();
	}

	/**
	 * Degrees, minutes and seconds as XMP writes a GPS coordinate, "40,26.7717N". An empty list,
	 * or a part with no number, gives "".
	 */
	public static String formatGpsCoordinate(List<Rational> coordinate, String ref) {
		double degrees = 0;
		double unit = 1;
		for (Rational r : coordinate) {
			// The parts are divided by 1, 60 and 3600 in turn: 40/1, 26/1 and 4630/100 give 40 +
			// 0.43333 + 0.01286, about 40.44619 degrees.
			degrees += (double) r.numerator / (double) r.denominator / unit;
			unit *= 60;
		}
		// A zero denominator makes the sum NaN or infinite, which returns "".
		if (coordinate.isEmpty() || Double.isNaN(degrees) || Double.isInfinite(degrees)) {
			return "";
		}
		long whole = (long) Math.floor(degrees);
		// The minutes are the fraction times 60: 0.44619 × 60 gives 26.7717, so with ref "N" the
		// result is "40,26.7717N".
		return whole + "," + doubleToSimplifiedString((degrees - whole) * 60.0, 4) + ref;
	}
}
