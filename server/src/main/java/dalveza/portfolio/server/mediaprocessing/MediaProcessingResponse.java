package dalveza.portfolio.server.mediaprocessing;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPIterator;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.PropertyOptions;
import com.adobe.xmp.properties.XMPPropertyInfo;

import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xmlwise.XmlElement;
import xmlwise.Xmlwise;

/**
 * Converts the XML and XMP text produced by media processing into Metadata items appended to
 * caller-supplied lists. It also holds named components, an error code and an icon-only flag. The
 * flash fields below are reset at the start of each XMP parse.
 */
public class MediaProcessingResponse {
	
	/**
	 * Attribute names read from the first child element of the movie XML; a missing attribute
	 * falls back to "0", or to "" for the codecs.
	 */
	static final String kDurationTagName = "duration";
	static final String kFrameCountTagName = "frame-count";
	static final String kFrameRateTagName = "frame-rate";
	static final String kColorDepthTagName = "color-depth";
	static final String kChannelsTagName = "channels";
	static final String kSampleRateTagName = "sample-rate";
	static final String kAudioCodecTagName = "audio-codec";
	static final String kVideoCodecTagName = "video-codec";
	
	/**
	 * Each addComponent overload sets exactly one of these fields; the other two stay null.
	 */
	public static class Component {
		public String text;
		public byte[] content;
		public File file;
	}
	
	/**
	 * Halves round down: 0.125 becomes 12.5, takes the floor and returns 0.12. 23.976 becomes
	 * 2397.6, takes the ceiling and returns 23.98.
	 */
	public static double roundToHundreths(double d) {
		d *= 100.0;
		double theFloor = Math.floor(d);
		double theCeiling = Math.ceil(d);
		if (d - theFloor <= 0.5) {
			return theFloor / 100.0;
		}
		else {
			return theCeiling / 100.0;
		}
	}
	
	/**
	 * Trims before use, so a null value throws here; in getIptcMetadata that ends the whole loop.
	 */
	private Metadata createIptcMetadata(String name, String value) {
		Metadata result = null;
		value = value.trim();

		if ("567".equals(name)) {
			result = new Metadata(name, DateUtils.stringToDate2(value));
		} else {
			result = new Metadata(name, value);

		}
		return result;
	}
	
	public void getIptcMetadata(String text, List<Metadata> metadataList) {
		try {
			XmlElement element = Xmlwise.createXml(text);
			// Tags with no IPTC label are skipped. Any exception is logged and stops the loop, but
			// items already added stay in metadataList.
			for (XmlElement el : element) {
				String tag = el.getName();
				String label = Metadata.getIptcLabelFromTag(tag);
				if (label == null) {
					continue;
				}
				XmlElement subElement = (XmlElement) el.peek();	// This is one way to see if it's a list or a single item.
				// A first child named "element" marks a repeated field; only its "element"
				// children become items, all under the same label.
				if (subElement != null && "element".equals(subElement.getName())) {
					for (XmlElement sub : el) {
						if (false == "element".equals(sub.getName())) {
							continue;
						}
						Metadata m = createIptcMetadata(label, sub.getValue());
						metadataList.add(m);
					}
				}
				else {
					metadataList.add(createIptcMetadata(label, el.getValue()));
				}
			}
		}
		catch (Exception e) {
			PortfolioLog.error("unable to parse iptc data", e);
		}
	}

	
	/**
	 * -1 and null mean that no subscript or attribute was found in the path.
	 */
	private static class XmpPathArtifacts {
		String metadataId;
		int arraySubscript;
		String attributeName;
		
		XmpPathArtifacts() {
			metadataId = null;
			arraySubscript = -1;
			attributeName = null;
		}
	}
	
	/**
	 * A path that starts with one of these is flattened to "prefix:field" before any '/' or '['
	 * split.
	 */
	private static String[] kStructElementPrefixes = {
		"Iptc4xmpCore:CreatorContactInfo", // is a struct
		"Iptc4xmpExt:LocationCreated",
		"Iptc4xmpExt:LocationShown",
		"Iptc4xmpExt:ArtworkOrObject",
		"Iptc4xmpExt:RegistryID", // [i] index specified without a name 
		"plus:Licensee", // [n] name specified
		"plus:EndUser",
		"plus:ImageSupplier",
		"plus:CopyrightOwner",
		"plus:ImageCreator",
		"plus:Licensor",
		"exif:Flash",
	};
	
	/**
	 * Example: "plus:Licensee[1]/plus:LicenseeName" gives metadataId "plus:Licensee:LicenseeName"
	 * and subscript -1. "dc:title[1]/?xml:lang" gives "dc:title", subscript 1, attribute
	 * "?xml:lang". "exif:Flash/exif:Fired" gives "exif:Flash:Fired", the name the flash handling
	 * matches.
	 */
	private static XmpPathArtifacts parseXmpPath(String xmpPath) {
		XmpPathArtifacts art = new XmpPathArtifacts();
		art.metadataId = xmpPath;
		
		// TODO: we should use the namespace instead of assuming the prefix.
		for (int i=0; i<kStructElementPrefixes.length; ++i) {
			String structPrefix = kStructElementPrefixes[i];
			if (0 != art.metadataId.indexOf(structPrefix)) {
				continue;
			}
			// ok, hit
			
			if (art.metadataId.length() > structPrefix.length()) {
				// these may not be struct elements
				int colonPos = art.metadataId.indexOf(':', structPrefix.length());
				if (-1 != colonPos) {
					// With no colon after the prefix, as in "exif:FlashpixVersion", the id is left
					// unchanged.
					if (art.metadataId.length() > colonPos+1) {
						art.metadataId = structPrefix + ":" + art.metadataId.substring(colonPos+1);
					}
				}
			}
			break;
		}
		
		
		int nameLen = art.metadataId.indexOf('/');
		if (nameLen != -1) {
			String tmp = art.metadataId.substring(nameLen+1);
			if (false == tmp.isEmpty()) {
				art.attributeName = tmp;
			}
			art.metadataId = art.metadataId.substring(0, nameLen);
		}

		int bracketPos = art.metadataId.indexOf('[');
		if (bracketPos != -1) {
			String tmp = art.metadataId.substring(bracketPos+1);
			// The id is cut at '[' even when no ']' follows; the subscript then stays -1.
			art.metadataId = art.metadataId.substring(0, bracketPos);
			bracketPos = tmp.indexOf(']');
			if (bracketPos != -1) {
				try {
					art.arraySubscript = Integer.valueOf(tmp.substring(0, bracketPos));
				}
				catch (Exception e) {
					// Not an error.  (Not all metadata will necessarily be subscripted with integers.)
				}
			}
		}		
		
		return art;
	}

	/**
	 * Only XMPException is caught here. Other exceptions reach the caller, and items already added
	 * stay in the list.
	 */
	public void getXmpMetadata(String text, List<Metadata> metadataList) {
		try {
			String lang = null;
			String langAltValue = null;
			String lastMetadataId = null;
			hasXmpExifFlashTags = false;
			xmpExifFlashFlags = 0;
			XMPMeta x = XMPMetaFactory.parseFromString(text);
			
			
			// iterate over all properties.  Exclude properties that have options that indicate they define schema nodes, arrays, and structures.
			XMPIterator iter = x.iterator();
			while (iter.hasNext()) {
				XMPPropertyInfo prop = (XMPPropertyInfo) iter.next();
				PropertyOptions options = prop.getOptions();
				
				// exclude the stuff that's generated above and beyond the leaf nodes, like 'rdf:Bag', 'rdf:Seq', 'rdf:Alt' which define arrays.
				if (options.isSchemaNode() || options.isArray() || options.isStruct()) {
					continue;
				}

				
				String path = prop.getPath();
				String val = prop.getValue();
				XmpPathArtifacts art = parseXmpPath(path);
				// "dc:title[1]" and "dc:title[2]" both reduce to "dc:title". The language state
				// therefore carries across the items of one array and resets only when the id
				// changes.
				if (!art.metadataId.equals(lastMetadataId)) {
					lastMetadataId = art.metadataId;
					lang = null;
					langAltValue = null;
				}
				
				// A language qualifier follows the value it qualifies. The first language seen for
				// an id is always taken; after that only "x-default" is taken. Either way the
				// stored value is emitted under this id. Qualifiers other than ":lang" are
				// dropped.
				if (options.isQualifier()) {
					int pos = (art.attributeName == null) ? -1 : art.attributeName.indexOf(":lang");
					if ((pos == -1) || ((null != lang) && (false == "x-default".equals(val)))) {
						// Not Language related, or non-default language we don't want.
						continue;
					}
					lang = val;
					val = langAltValue;
				}
				
				// Null, empty and whitespace-only values produce no item.
				if (null == val) {
					continue;
				}
				val = val.trim();
				if (val.isEmpty()) {
					continue;
				}

				// Held back until its language qualifier arrives.
				if (options.getHasLanguage()) {
					// Value of languaged type; it is recorded when its language qualifier is seen.
					langAltValue = val;
					continue;
				}
				
				if (art.metadataId.startsWith("xap:")) {
					art.metadataId = "xmp:" + art.metadataId.substring("xap:".length());
				}
				
				Metadata item = new Metadata(art.metadataId, val);
				// Runs before add, because it may rename item and add extra items ahead of it.
				postProcessXmpData(item, metadataList);
				metadataList.add(item);
			}
			
			if (hasXmpExifFlashTags) {
				// Example: Mode 1 (8) plus Fired (1) gives 9, masked to 1.
				xmpExifFlashFlags &= 7;	// keep only the low three bits; bits 3 and 4 (8h and 10h) are an exif internal legacy thing,
									// and they make it look like the "on" bit isn't on when auto and off are reported.
				String flashValue = Metadata.getExifFlashString(xmpExifFlashFlags);
				metadataList.add(new Metadata("exif:Flash", flashValue));
			}
			
		} catch (XMPException e) {
			PortfolioLog.error("Unable to parse xmp metadata", e);
		}
	}

	// Metadata names that apply to one image format (eg IPTC),
	// and that we want to duplicate under a name that applies to other image formats (eg XMP).
	// We do this for standard names that are defined and used by two or more metadata standards.
	private static Map<String, String[]> aliasMap = new HashMap<String, String[]>();
	
	static {
		aliasMap.put("dc:format", new String[]{"xap:Format"});
		aliasMap.put("dc:creator", new String[]{"xap:Author"});
		aliasMap.put("dc:title", new String[]{"xap:Title"});
		aliasMap.put("dc:description", new String[]{"xap:Description", "pdf:Subject"});
		aliasMap.put("dc:rights", new String[]{"xapRights:Copyright"});
		aliasMap.put("dc:subject", new String[]{"xap:Keywords"});
		aliasMap.put("xapRights:WebStatement", new String[]{"photoshop:WebStatement"});
		aliasMap.put("xmpRights:WebStatement", new String[]{"photoshop:WebStatement"});
		aliasMap.put("xap:CreatorTool", new String[]{"pdf:Creator"});
		aliasMap.put("xmp:CreatorTool", new String[]{"pdf:Creator"});
		aliasMap.put("xap:CreateDate", new String[]{"pdf:CreationDate"});
		aliasMap.put("xmp:CreateDate", new String[]{"pdf:CreationDate"});
		aliasMap.put("xap:ModifyDate", new String[]{"pdf:ModDate"});
		aliasMap.put("xmp:ModifyDate", new String[]{"pdf:ModDate"});
	}
	
	private static Set<String> dateMetadataNames = new HashSet<String>();
	
	static {
		dateMetadataNames.add("xap:CreateDate");
		dateMetadataNames.add("xmp:CreateDate");
		dateMetadataNames.add("xap:ModifyDate");
		dateMetadataNames.add("xmp:ModifyDate");
		dateMetadataNames.add("photoshop:DateCreated");
		dateMetadataNames.add("pdf:CreationDate");
		dateMetadataNames.add("pdf:ModDate");
	}
	
	
	/**
	 * Set by any exif:Flash sub-tag and reset at the start of each getXmpMetadata call, which adds
	 * one "exif:Flash" item after all properties are read.
	 */
	boolean hasXmpExifFlashTags = false;
	int xmpExifFlashFlags = 0;
	
	/**
	 * Any parse failure, including null input, returns defaultValue.
	 */
	private static int toInteger(String s, int defaultValue) {
		try {
			return Integer.valueOf(s);
		}
		catch (Exception e) {
			return defaultValue;
		}
	}
	
	public static long toLong(String s, long defaultValue) {
		long result = defaultValue;
		try {
			result = Long.valueOf(s);
		}
		catch (Exception e) {
			// no problem
		}
		return result;
	}

	
	/**
	 * Sub-tag names arrive already flattened by parseXmpPath, for example "exif:Flash:Mode". Bits
	 * from several items are OR-ed into xmpExifFlashFlags.
	 */
	private void postProcessXmpExifFlashTags(Metadata item) {
		// item is an exif flag sub value.  (ie a child tag of <exif:Flash>)
		// There is no single <exif:Flash> value, only sub-tags, so the "flash" metadata item is synthesized from them.
		
		if ("exif:Flash:Mode".equals(item.name)) {
			hasXmpExifFlashTags = true;
			int flashMode = toInteger(item.value.toString(), -1);
			switch(flashMode) {
				case 0:
					// don't do off, that is when no flag is there. (00b)
					xmpExifFlashFlags |= 0;	
					break;
				case 1:
					xmpExifFlashFlags |= 8;	// 'on' (01b)
					break;
				case 2:
					xmpExifFlashFlags |= 24;	// 'off' (forced)	(11b)
					break;
				case 3:
					xmpExifFlashFlags |= 16;	// auto (10b)
					break;
				default:
					break;
			}
		}
		else if ("exif:Flash:Fired".equals(item.name)) {
			hasXmpExifFlashTags = true;
			if ("True".equals(item.value)) {
				xmpExifFlashFlags |= 1;
			}
		}
		else if ("exif:Flash:Function".equals(item.name)) {
			hasXmpExifFlashTags = true;
			if ("True".equals(item.value)) {
				xmpExifFlashFlags |= 32;
			}
		}
		else if ("exif:Flash:RedEyeMode".equals(item.name)) {
			hasXmpExifFlashTags = true;
			if ("True".equals(item.value)) {
				xmpExifFlashFlags |= 64;
			}
		}
		else if ("exif:Flash:Return".equals(item.name)) {
			hasXmpExifFlashTags = true;
			int flashReturn = toInteger(item.value.toString(), -1);
			switch (flashReturn) {
				case 0: // No return detection feature (00b)
					xmpExifFlashFlags |= 0;
					break;
					
				case 1: // reserved (01b)
					break;
					
				case 2: // light not detected (10b)
					xmpExifFlashFlags |= 4;
					break;
					
				case 3: // light detected (11b)
					// Sets bits 1 and 2 (value 6); case 2 sets bit 2 only.
					xmpExifFlashFlags |= 6;
					break;
			};
		}
	}	
	
	private void postProcessXmpData(Metadata item, List<Metadata> metadataList) {
		
		if (item.type != Metadata.MetadataType.string) {
			return;
		}
		
		if (item.name.indexOf("exif:") == 0) {
			// This is xmp specific post-processing of exif... preprocessed after basic processing.
			item.postProcessExifForXmpData();
			postProcessXmpExifFlashTags(item);
		}
		else {
			// Create aliases
			String[] aliases = aliasMap.get(item.name);
			if (aliases != null) {
				// Each pass builds m from item and then renames item to the alias. The caller adds
				// item after this, under the last alias. For "dc:description", two items are added
				// here and item leaves as "pdf:Subject".
				for (String alias : aliases) {
					Metadata m = new Metadata(item);
					item.name = alias;
					metadataList.add(m);
				}
			}

			// Checked after aliasing, so the alias name decides whether the item becomes
			// date_string.
			if (dateMetadataNames.contains(item.name)) {
				String s = item.value.toString();
				item.value = s;
				item.type = Metadata.MetadataType.date_string;
			}
		}

		

		
	}
	
	private static boolean isDecimalDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * Skips up to the first digit or sign, then collects the digit run that follows. Example: "ISO
	 * 200 / 400" gives "200"; null gives "".
	 */
	public static String extractIntegerString(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		
		int i;
		for (i=0; i<s.length(); ++i) {
			char c = s.charAt(i);
			if (isDecimalDigit(c) || c=='-' || c=='+') {
				break;
			}
		}
		for (; i<s.length(); ++i) {
			char c = s.charAt(i);
			if (false==isDecimalDigit(c)) {
				break;
			}
			sb.append(c);
		}
		
		return sb.toString();
	}
	
	static String exifRationalToSimplifiedString(String s, int maxDecimalPoints) {
		Metadata.Rational r = Metadata.exifStringToRational(s, new Metadata.Rational());
		// A zero denominator does not throw; double division yields Infinity or NaN.
		double d = (double) r.numerator / (double) r.denominator;
		return Metadata.doubleToSimplifiedString(d, maxDecimalPoints);
	}
	
	// The exif date format is used in both exif binary file content and in the associated xmp packets.
	// *** the format looks like this:
	// <exif:DateTimeOriginal>2014:07:15T14:35:48</exif:DateTimeOriginal>
	// *** and sometimes with fractional seconds and timezone:
	// <exif:DateTimeOriginal>2013:08:13T10:45:47.70-08:00</exif:DateTimeOriginal>     
	// <exif:DateTimeDigitized>2013:08:13T10:45:47.70-08:00</exif:DateTimeDigitized>   
	// <exif:DateTimeDigitized>2014:09:29T23:08:04.805Z</exif:DateTimeDigitized>   
	static String exifDateStringToIso(String s) {
		
		// convert to ISO8601 string
		StringBuilder sb = new StringBuilder();
		sb.append(s.substring(0, 4));
		sb.append('-');
		sb.append(s.substring(5, 7));
		sb.append('-');
		sb.append(s.substring(8, 10));
		sb.append('T');
		if (s.length() >= 19) {
			sb.append(s.substring(11, 19));
		}
		else {
			sb.append("00:00:00");
		}
		
		// optional part has fractional seconds and timezone.
		if (s.length() > 19) {
			String afterSeconds = s.substring(19);
			// A suffix ending in "Z" is kept as 'Z'. Otherwise the offset is taken from the
			// first '-' or '+', or the server timezone is used when there is none.
			if (afterSeconds.endsWith("Z")) {
				sb.append('Z');
			}
			else {
				int pos = afterSeconds.indexOf('-');
				if (pos==-1) {
					pos = afterSeconds.indexOf('+');
				}
				if (pos != -1) {
					sb.append(afterSeconds.substring(pos));
				}
				else {
					sb.append(DateUtils.computeIsoUtcOffset(sb.toString()));
				}
			}
		}
		else { // no timezone. Use server timezone.
			sb.append(DateUtils.computeIsoUtcOffset(sb.toString()));
		}
		
		return sb.toString();
	}
	
	/**
	 * Walks exif XML depth-first and collects values that can only be emitted after the whole tree
	 * has been seen.
	 */
	private static class ExifMetadataRecurser {
		
		// aperture override. We may get 33437 , 37378, or both.   We like 33437.
		Metadata fNumber = null;
		Metadata apertureValue = null; // 37378. Take this if no value for 33437
	
		// exposure time. We may get 33434 , 37377, or both.   We like 33434.
		Metadata exposureTime = null;
		Metadata shutterSpeedValue = null; // 37377. Take this if no value for 33434
		
		// GPS references and degrees/minutes/seconds are collected here while recursing,
		// so they can be combined into a single gps entry per coordinate afterwards.
		String latitudeRef = "";
		List<Metadata.Rational> latitude = new ArrayList<Metadata.Rational>();
		String longitudeRef = "";
		List<Metadata.Rational> longitude = new ArrayList<Metadata.Rational>();
		
		
		List<Metadata> metadata;	// output
		
		public ExifMetadataRecurser(List<Metadata> metadata) {
			super();
			this.metadata = metadata;
		}

		/**
		 * The parent is passed along so that list children named "element" can be matched to their
		 * container.
		 */
		public void recurse(XmlElement parent) {
			for (XmlElement el : parent) {
				handleExifElement(parent, el);
				recurse(el);
			}
		}
		
		/**
		 * A leading zero reading is stepped past to the next positive integer. Example: "0 100"
		 * gives 100. A negative result yields null.
		 */
		private Metadata isoSpeedRatingsFromXmlValue(String xmlValue) {
			String sInt = extractIntegerString(xmlValue);
			long v =  Metadata.toLong(sInt, -1);
			while (v==0 && null!=xmlValue && !sInt.isEmpty()) {
				int pos = xmlValue.indexOf(sInt);
				if (-1 == pos) {
					break;
				}
				// Moving one character past the match makes each pass progress, so the loop ends.
				xmlValue = xmlValue.substring(pos + 1);
				sInt = extractIntegerString(xmlValue);
				long tmp = Metadata.toLong(sInt, -1);
				if (tmp > 0) {
					v = tmp;
				}
			}
			Metadata result = null;
			if (v >= 0) {
				result = new Metadata("34855", v, false);
			}
			return result;
		}
		
		private void handleExifElement(XmlElement parent, XmlElement el) {

			Metadata metadataItem = null;
			String tag = el.getName();
			String value = el.getValue();
			
			// ISO list children are handled before label lookup, so label stays null and the
			// override bookkeeping below is skipped.
			if ("element".equals(tag) && "ISOSpeedRatings".equals(parent.getName())) {
				metadataItem = isoSpeedRatingsFromXmlValue(value);
			}
			
			String label = null;
			
			if (null == metadataItem) {
				label = Metadata.getExifLabelFromTag(tag);
				if (label == null) {
					return;
				}
							
				if ("37122".equals(label) || // CompressedBitsPerPixel
					"37381".equals(label) || // MaxApertureValue
					"37382".equals(label) || // SubjectDistance
					"37386".equals(label) || // FocalLength
					"41486".equals(label) || // FocalPlaneXResolution
					"41487".equals(label) || // FocalPlaneYResolution
					"41989".equals(label) || // FocalLengthIn35mmFilm
					"33437".equals(label) || // FNumber
					"33434".equals(label) || // ExposureTime
					"37378".equals(label) || // ApertureValue
					"37379".equals(label) || // BrightnessValue
					"37380".equals(label) || // ExposureBiasValue
					"37377".equals(label) // ShutterSpeedValue
					) {
						
					metadataItem = Metadata.exifStringToNumericMetadata(label, value);
					
				} else if ("34855".equals(label)) {		// ISOSpeedRatings
					metadataItem = isoSpeedRatingsFromXmlValue(value);
	
				} else if ("37385".equals(label)) { // "37385" is "Flash"
					// The value is either the exif flag integer or already a text value.
					int i = toInteger(value, -1);
					// A literal "-1" is treated as text, not as a flag value.
					if (i!=-1) {
						metadataItem = new Metadata(label, Metadata.getExifFlashString(toInteger(value, -1)));
					}
					else {
						if ("Fired".equals(value)) {
							value = "Flash";
						}
						metadataItem = new Metadata(label, value);
					}
				} else if ("37383".equals(label)) { // "37383" is "MeteringMode"
					int i = toInteger(value, -1);
					if (i!=-1) {
						metadataItem = new Metadata(label, Metadata.getExifMeteringModeString(i));
					}
					else {
						if ("Evaluative".equals(value) || "Multi-segment".equals(value)) {
							value = "Pattern";
						}
						metadataItem = new Metadata(label, value);
					}
				} else if ("37384".equals(label)) {
					// light source
					metadataItem = new Metadata(label, Metadata.getExifLightSourceString(toInteger(value, -1)));
				} else if ("34850".equals(label) || // ExposureProgram
						"40961".equals(label) || // ColorSpace
						"41488".equals(label) || // FocalPlaneResolutionUnit
						"41986".equals(label) || // ExposureMode
						"40962".equals(label) || // PixelXDimension
						"40963".equals(label) // PixelYDimension
				) {
					metadataItem = new Metadata(label, toLong(value, 0), false);
				} else if ("36868".equals(label) ||	// DateTimeDigitized
						"36867".equals(label) ||	// DateTimeOriginal
						"306".equals(label)			// DateTime
						) {
					
					metadataItem = new Metadata(label, exifDateStringToIso(value), true);
					
				} else if ("41987".equals(label)) {	// "41987" is white balance
					metadataItem = new Metadata(label, toLong(value, 0), true);
				} else if ("270".equals(label) || // ImageDescription
						"271".equals(label) || // Make
						"272".equals(label) || // Model
						"305".equals(label) || // Software
						"315".equals(label) || // Artist
						"33432".equals(label) || // Copyright
						"37510".equals(label) // UserComment
				) { // value is a string already.
					metadataItem = new Metadata(label, value, false);

					
				} else if ("exif:GPSAltitude".equals(label)) {
					String simplified = exifRationalToSimplifiedString(value, 2);
					metadataItem = new Metadata(label, simplified, false);
					
					
				} else if ("GPSLongitudeRef".equals(label)) {
					longitudeRef = value;
				} else if ("GPSLatitudeRef".equals(label)) {
					latitudeRef = value;
				} else if ("GPSLongitude".equals(label)) {
					// Without child elements, the value is split on spaces and each non-empty
					// last token is added too. Otherwise each child is one rational.
					if (el.isEmpty()) {
						int pos = value.indexOf(' '); 
						while (pos >= 0) {
							longitude.add(Metadata.exifStringToRational(value.substring(0, pos), new Metadata.Rational()));
							value = value.substring(pos+1);
							pos = value.indexOf(' ');
						}
						if (!value.isEmpty()) {
							longitude.add(Metadata.exifStringToRational(value, new Metadata.Rational()));
						}
					}
					else {
						for (XmlElement child : el) {
							longitude.add(Metadata.exifStringToRational(child.getValue(), new Metadata.Rational()));
						}
					}
				} else if ("GPSLatitude".equals(label)) {
					if (el.isEmpty()) {
						int pos = value.indexOf(' '); 
						while (pos >= 0) {
							latitude.add(Metadata.exifStringToRational(value.substring(0, pos), new Metadata.Rational()));
							value = value.substring(pos+1);
							pos = value.indexOf(' ');
						}
						if (!value.isEmpty()) {
							latitude.add(Metadata.exifStringToRational(value, new Metadata.Rational()));
						}
					}
					else {
						for (XmlElement child : el) {
							latitude.add(Metadata.exifStringToRational(child.getValue(), new Metadata.Rational()));
						}
					}
				}
										
			}

			if (null != metadataItem) {
				// postProcessExifData may change the name and type. The override references below
				// keep this same object.
				if (Metadata.postProcessExifData(metadataItem)) {	// Do this (and do it first) before checking for special override codes, as key names and value types are altered here.
					metadata.add(metadataItem);
				}
				
				// Special handling for fNumber and apertureValue override
				if ("33437".equals(label)) {	// FNumber
					fNumber = metadataItem;
				}
				else if ("37378".equals(label)) {	// ApertureValue
					apertureValue = metadataItem;
				}
				// Special handling for Exposure and ShutterSpeed override
				else if ("33434".equals(label)) {	// ExposureTime
					exposureTime = metadataItem;
				}
				else if ("37377".equals(label)) {	// ShutterSpeedValue
					shutterSpeedValue = metadataItem;
				}
								
			}
		}
	}
	
	public void getExifMetadata(String text, List<Metadata> metadata) {
		ExifMetadataRecurser recurser = new ExifMetadataRecurser(metadata);
		try {
			XmlElement element = Xmlwise.createXml(text);
			recurser.recurse(element);
			
			// Special handling for fNumber and apertureValue override
			if ((recurser.fNumber != null) && (recurser.apertureValue==null)) {
				metadata.add(recurser.fNumber.copyWithNewName("37378"));	// ApertureValue
			}
			else if ((recurser.apertureValue != null) && (recurser.fNumber == null)) {
				metadata.add(recurser.apertureValue.copyWithNewName("33437"));	// FNumber
			}
			
			// Special handling for exposureTime and ShutterSpeed override
			if ((recurser.exposureTime != null) && (recurser.shutterSpeedValue==null)) {
				metadata.add(recurser.exposureTime.copyWithNewName("37377"));	// ShutterSpeed
			}
			else if ((recurser.shutterSpeedValue != null) && (recurser.exposureTime == null)) {
				metadata.add(recurser.shutterSpeedValue.copyWithNewName("33434"));	// ExposureTime
			}

			// Default missing or invalid hemisphere references.
			String formatted;
			
			// Missing or unknown hemisphere references default to "N" and "E".
			if (false == "N".equals(recurser.latitudeRef) && (false == "S".equals(recurser.latitudeRef))) {
				recurser.latitudeRef = "N";
			}
			
			if (false == "E".equals(recurser.longitudeRef) && (false == "W".equals(recurser.longitudeRef))) {
				recurser.longitudeRef = "E";
			}
			
			formatted = Metadata.formatGpsCoordinate(recurser.latitude, recurser.latitudeRef);
			// An empty formatted string adds no coordinate item.
			if (formatted.length() > 0) {
				metadata.add(new Metadata("exif:GPSLatitude", formatted));
			}
			formatted = Metadata.formatGpsCoordinate(recurser.longitude, recurser.longitudeRef);
			if (formatted.length() > 0) {
				metadata.add(new Metadata("exif:GPSLongitude", formatted));
			}
			
		} catch (Exception e) {
			PortfolioLog.error("Exception parsing exif metadata xml [" + text + "]", e);
		}
	}
	
	public void getOfficeMetadata(String text, List<Metadata> metadata) {
		
		if ((null == text) || (text.isEmpty())) {
			return;
		}
		
		try {
			XmlElement element = Xmlwise.createXml(text);
			for (XmlElement el : element) {
				String tag = el.getName();
				String label = Metadata.getOfficeLabelFromTag(tag);
				if (label == null) {
					continue;
				}
				String value = el.getValue();
				// The empty check runs before trimming, so a whitespace-only value is added as an
				// empty string.
				if ((null == value) || (value.isEmpty())) {
					continue;
				}
				value = value.trim();
				metadata.add(new Metadata(label, value));
			}
		} catch (Exception e) {
			PortfolioLog.error("Exception parsing office metadata [" + text + "]", e);
		}
	}

	public void getMovieMetadata(String text, List<Metadata> metadata) {
		
		if ((null == text) || (text.isEmpty())) {
			return;
		}
		
		try {
			XmlElement element = Xmlwise.createXml(text);
			if (element.isEmpty()) {
				return;
			}
			// Only the first child element is read.
			element = (XmlElement) element.getFirst();
			
			// All attributes are parsed before anything is added. A non-numeric attribute throws,
			// is logged, and no movie items are added.
			double duration = Double.valueOf(element.getAttribute(kDurationTagName, "0"));
			double frameRate = Double.valueOf(element.getAttribute(kFrameRateTagName, "0"));
			long colorDepth = Long.valueOf(element.getAttribute(kColorDepthTagName, "0"));
			long numChannels = Long.valueOf(element.getAttribute(kChannelsTagName, "0"));
			long sampleRate = Long.valueOf(element.getAttribute(kSampleRateTagName, "0"));
			String audioCodec = element.getAttribute(kAudioCodecTagName, "");
			String videoCodec = element.getAttribute(kVideoCodecTagName, "");

			// Movie details are only reported when there is a duration.
			if (duration > 0) {
				// duration
				double durationInSeconds = duration;
				// Example: 3725.5 seconds gives 1 h, 2 m, 5 s and 0.5 × 30 = 15, so "01:02:05.15".
				// Thirtieths range 0 to 29; hours above 99 print more than two digits.
				long hours = (long) (durationInSeconds / (60.0 * 60.0));
				durationInSeconds -= (double) (hours * (60L * 60L));
				long minutes = (long) (durationInSeconds / 60.0);
				durationInSeconds -= (double) (minutes * 60L);
				long seconds = (long) durationInSeconds;
				durationInSeconds -= (double) seconds;
				long thirtieths = (long) Math.floor(durationInSeconds * 30.0);
				DecimalFormat df = new DecimalFormat("00");
				StringBuilder sb = new StringBuilder();
				sb.append(df.format(hours));
				sb.append(":");
				sb.append(df.format(minutes));
				sb.append(":");
				sb.append(df.format(seconds));
				sb.append(".");
				sb.append(df.format(thirtieths));
				metadata.add(new Metadata("2300", sb.toString()));
				
				if (frameRate > 0) {
					metadata.add(new Metadata("2301", roundToHundreths(frameRate)));
				}
				// Unlike the frame rate, these are added even when zero or when the attribute was
				// missing.
				metadata.add(new Metadata("2303", colorDepth, false));
				metadata.add(new Metadata("2307", numChannels, false));	//2307 is Audio Channels
				metadata.add(new Metadata("2305", sampleRate, true));
				
				metadata.add(new Metadata("2304", audioCodec));	// 2304 audioCodecString
				metadata.add(new Metadata("2302", videoCodec));	// 2302 videoCodecString
			}
			
		} catch (Exception e) {
			PortfolioLog.error("Exception parsing movie metadata xml [" + text + "]", e);
		}
	}


	public void addComponent(String name, byte[] buf) {
		Component comp = new Component();
		comp.content = buf;
		// A component added under an existing name replaces it.
		components.put(name, comp);
	}
	
	public void addComponent(String name, String text) {
		Component comp = new Component();
		comp.text = text;
		components.put(name, comp);
	}
	
	public void addComponent(String name, File file) {
		Component comp = new Component();
		comp.file = file;
		components.put(name, comp);
	}
	
	public Component getComponent(String name) {
		// Returns null for a name that was never added.
		return components.get(name);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int e) {
		errorCode = e;
	}
	
	public boolean getIconOnly() {
		return iconOnly;
	}
	
	public void setIconOnly(boolean v) {
		iconOnly = v;
	}

	private int errorCode;
	private boolean iconOnly = false;
	
	private Map<String, Component> components;
	{
		components = new HashMap<String, Component>();
	}
}
