/*
 * Reads image metadata through pooled exiftool processes and turns it into Result objects keyed by
 * task component name. process is the entry point for requests: it walks the request's tasks, runs
 * exiftool itself for EXIF tasks and hands XMP, IPTC and general-info tasks to private helpers.
 * Each exiftool use acquires an ExifTool, runs one command, releases the instance in a finally
 * block, then parses the captured output. getGeneralInfo and getEmbeddedCameraRawPreview are
 * static and can be called without a request: the first derives size, resolution, colour space and
 * image count, and the second writes a JPEG preview of a camera raw file into the work folder.
 * Paths are converted to Windows short names before they are passed to exiftool.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.preferences.PortfolioPreferencesInitializer;
import dalveza.portfolio.server.mediaprocessing.DetectFileFormat;
import dalveza.portfolio.server.mediaprocessing.GeneralInfo;
import dalveza.portfolio.server.mediaprocessing.HttpConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExifToolFacility extends MediaProcessingFacility
{
	private static final Logger log = Logger.getLogger(BaseClassServlet.class);

	/**
	 * Single shared instance created when the class loads; the private constructor keeps callers
	 * on instance().
	 */
	private static ExifToolFacility instance = new ExifToolFacility();

	public static ExifToolFacility instance()
	{
		return instance;
	}

	private ExifToolFacility()
	{
	}

	/**
	 * Prefix placed before numeric EXIF tag ids to form result keys, so id 123 becomes "tid-123".
	 */
	public final static String kTagNumber_Prefix = "tid-";

	private final static String kGroupName_EXIF = "EXIF";
	private final static String kGroupName_XMP = "XMP";
	private final static String kGroupName_MakerNotes = "MakerNotes";
	private final static String kGroupName_Composite = "Composite";

	/**
	 * The numeric keys below are built the same way as in process, so they can be compared
	 * directly with a computed tag.
	 */
	private final static String kTagName_IsoSpeedRatings = "ISOSpeedRatings";
	private final static String kTagNumber_IsoSpeedRatings = kTagNumber_Prefix + "34855";
	private final static String kTagName_DateTimeDigitized = "DateTimeDigitized";
	private final static String kTagNumber_DateTimeDigitized = kTagNumber_Prefix + "36868";
	private final static String kTagNumber_DateTimeOriginal = kTagNumber_Prefix + "36867";
	private final static String kTagName_JpgFromRaw = "JpgFromRaw";

	private static final String kTagName_ImageWidth = "ImageWidth";
	private static final String kTagName_ImageHeight = "ImageHeight";
	private static final String kTagName_XResolution = "XResolution";
	private static final String kTagName_YResolution  = "YResolution";
	private static final String kTagName_BitDepth  = "BitDepth";
	private static final String kTagName_BitsPerSample  = "BitsPerSample";
	private static final String kTagName_ColorMode  = "ColorMode";
	private static final String kTagName_ColorType  = "ColorType";
	private final static String kTagName_PhotometricInterpretation  = "PhotometricInterpretation";
	private static final String kTagName_PageNumber  = "PageNumber";
	private static final String kTagName_PageCount  = "PageCount";
	private static final String kTagName_NumChannels  = "NumChannels";
	private static final String kTagName_ColorComponents  = "ColorComponents";
	private final static String kTagName_HasCrop = "HasCrop";
	private final static String kTagName_DefaultCropSize = "DefaultCropSize";
	private final static String kTagName_CropTop = "CropTop";
	private final static String kTagName_CropLeft = "CropLeft";
	private final static String kTagName_CropBottom = "CropBottom";
	private final static String kTagName_CropRight = "CropRight";
	
	
	public static String kJpegPreviewResultName = "exiftool:jpegpreview";
	
	@Override
	public String facilityId()
	{
		return EXIFTOOL_FACILITY_ID;
	}

	public static String EXIFTOOL_FACILITY_ID = "EXIFTOOL_FACILITY";

	/**
	 * Returns one entry per handled task, keyed by component name. Tasks whose type is neither
	 * metadata nor generalInfo, and metadata tasks of any other kind, add nothing. A failure in
	 * one task is logged and does not stop the remaining tasks.
	 */
	@Override
	public Map<String, Result> process(MediaProcessorRequest request)
	{
		File workFolder = request.getWorkFolder();
		File file = request.getMediaFile();
		Map<String, Task> tasks = request.getTasks();
		String extension = Utilities.getExtension(file);
		// Only DNG files use the duplicate-tag filtering between the EXIF and MakerNotes groups
		// below.
		boolean isDng = "dng".equals(extension);

		String jpegPreviewTag = null;
		String exifData = null;

		Map<String, Result> result = new HashMap<String, Result>();

		// in case of Windows, attempt to get a short path to pass in to exiftool
		String shortPathName = getShortPath(file.getAbsolutePath());

		// Each task is handled independently, and the same converted path is reused for every
		// exiftool run.
		for (String componentName : tasks.keySet())
		{
			Task task = tasks.get(componentName);

			// For non-metadata tasks, only generalInfo is handled and everything else is skipped.
			if (TaskType.metadata != task.type)
			{
				if (TaskType.generalInfo == task.type)
				{
					processGeneralInfo(componentName, workFolder, shortPathName, result);
				}
				continue;
			}
			
			if (MetadataType.exif != task.metadataType)
			{
				if (MetadataType.xmp == task.metadataType)
				{
					processXMP(componentName, workFolder, shortPathName, result);
				}
				else if (MetadataType.iptc == task.metadataType)
				{
					processIPTC(componentName, workFolder, shortPathName, result);
				}

				continue;
			}

			
			// Output is buffered in memory because it is parsed as one JSON document after
			// exiftool finishes.
			ByteArrayOutputStream results = new ByteArrayOutputStream();
			ExifTool exiftool = null;

			try
			{
				// get a pooled exiftool instance
				exiftool = ExifTool.acquire();
				// Flash, MeteringMode and Orientation are requested as numbers, the other tags in printed form
				exiftool.executeFile(shortPathName, new String[] { "-EXIF:Flash#", "-EXIF:MeteringMode#", "-EXIF:Orientation#", "-c", "%d %d %f", "-json", "-D", "-G", "-EXIF:*", "-MakerNotes:*" }, results);
			}
			catch (IOException e)
			{
				log.error("error retrieving exif data", e);
			}
			finally
			{
				// Released in finally so the instance is handed back whether or not the run
				// failed.
				ExifTool.release(exiftool);
			}

			try
			{
				exifData = results.toString("UTF-8");
			}
			catch (Exception e)
			{
				log.error("error decoding exif data");
			}

			// The Result is registered before parsing, so a component whose output cannot be
			// parsed still gets an entry, with no tags in it.
			Result tags = new Result();
			result.put(componentName, tags);

			try
			{
				log.debug("EXIF: " + exifData);
				JSONArray jsonData = new JSONArray(exifData);
				// Only one file was passed to exiftool, so only the first array element is read.
				JSONObject mainObject = jsonData.getJSONObject(0);

				Iterator<?> iter = mainObject.keys();
				
				// if DateTimeDigitized is missing, it is filled in from DateTimeOriginal
				String dateTimeOriginal = null;
				boolean foundDateTimeDigitized = false;
				
				// if ISOSpeedRatings is missing, it is filled in from BaseISO
				String baseIsoSpeedRatings = null;
				boolean foundIsoSpeedRatings = false;
				
				// for DNG, MakerNotes tags already seen in the EXIF group are skipped,
				// so MakerNotes are kept on the side and added at the end
				Set<String> exifTagNames = new HashSet<String>();
				Map<String, String> makerNotes = new HashMap<String, String>();
				
				while (iter.hasNext())
				{
					String key = (String) iter.next();
					
					// Entries that are not objects carry no id/val pair and are skipped.
					JSONObject prop = mainObject.optJSONObject(key);
					if (prop == null)
					{
						continue;
					}
					
					// keys have the form "group:tagname"
					int pos;
					if ((pos = key.indexOf(':')) == -1)
					{
						continue;
					}
					
					String groupName = key.substring(0, pos);
					String englishTagName = key.substring(pos + 1);
					
					// A missing "val" gives an empty string, which the ISO check below treats as
					// non-numeric.
					String value = prop.optString("val", "").trim();
					
					String tag = prop.optString("id");
					
					// GPS tags are named, other EXIF tags get their tag number
					if (kGroupName_EXIF.equals(groupName))
					{
						// Example: "EXIF:GPSLatitude" is stored as "GPSLatitude", while an EXIF
						// tag with id "123" is stored as "tid-123".
						if (englishTagName.indexOf("GPS") == 0)
						{
							tag = makeIntoXmlTag(englishTagName);
						}
						else
						{
							tag = kTagNumber_Prefix + tag;
						}
						
						// keep a list of exif tag names
						if (isDng )
						{
							exifTagNames.add(englishTagName);
						}
					}
					else if (kGroupName_MakerNotes.equals(groupName))
					{
						// is the exif tag value already covered?
						if (isDng && exifTagNames.contains(englishTagName))
						{
							continue;
						}
						
						// A few maker-note names are renamed to the names used for the same values
						// elsewhere; all others are reduced to letters and digits.
						if ("CameraModelName".equals(englishTagName))
						{
							tag = "Model";
						}
						else if ("CameraISO".equals(englishTagName) || "ISO".equals(englishTagName))
						{
							tag = "ISOSpeedRatings";
						}
						else if ("ExposureCompensation".equals(englishTagName))
						{
							tag = "ExposureBiasValue";
						}
						else
						{
							tag = makeIntoXmlTag(englishTagName);
						}
						
						// The value is lowercased before the comparison, so "Natural" and
						// "natural" both match.
						if ("LightSource".equals(tag) && "natural".equals(value.toLowerCase()))
						{
							value = "9";
						}
					}
					
					// let's take note of relevant properties
					if ("DateTimeOriginal".equals(tag) || kTagNumber_DateTimeOriginal.equals(tag))
					{
						dateTimeOriginal = value;
					}
					
					if ("DateTimeDigitized".equals(tag) || kTagNumber_DateTimeDigitized.equals(tag))
					{
						foundDateTimeDigitized = true;
					}
					
					if ("BaseISO".equals(tag))
					{
						baseIsoSpeedRatings = value;
					}
					
					// Non-numeric ISO values are dropped entirely rather than stored: "Auto" is
					// skipped, while "200" is kept and counts as found.
					if ("ISOSpeedRatings".equals(tag) || kTagNumber_IsoSpeedRatings.equals(tag))
					{
						// skip values that are not numeric
						if (value.isEmpty() || false == Character.isDigit(value.charAt(0)))
						{
							continue;
						}
						
						foundIsoSpeedRatings = true;
					}
					
					
					// EXIF tags go straight into the result; maker notes wait in a separate map,
					// and tags from any other group are dropped.
					if (kGroupName_EXIF.equals(groupName))
					{
						tags.results().put(tag, new Result(value));
					}
					else if (kGroupName_MakerNotes.equals(groupName))
					{
						makerNotes.put(tag, value);
					}
				}
				
				// fix up a few tags if necessary
				if (false == foundDateTimeDigitized && dateTimeOriginal != null)
				{
					tags.results().put("DateTimeDigitized", new Result(dateTimeOriginal));
				}
				
				if (false == foundIsoSpeedRatings && baseIsoSpeedRatings != null)
				{
					tags.results().put("ISOSpeedRatings", new Result(baseIsoSpeedRatings));
				}
				
				// and add the makernotes
				for (String tag : makerNotes.keySet())
				{
					if (exifTagNames.contains(tag))
					{
						continue;
					}
					tags.results().put(tag, new Result(makerNotes.get(tag)));
				}
				
			}
			catch (Exception e)
			{
				log.error("invalid json", e);
			}

		}

		return result;
	}

	/**
	 * Returns the path unchanged on other systems, or when the conversion throws, so callers get a
	 * usable path in every case.
	 */
	private static String getShortPath(String nativePath)
	{
		String result = nativePath;
		
		if (SystemUtils.IS_OS_WINDOWS)
		{
			try
			{
				result = NativeMediaProcessor.getWindowsShortPathName(nativePath);
			}
			catch (Exception e)
			{
				log.error("unable to convert to short name: " + nativePath, e);
			}
		}
		
		return result;
	}
	
	/**
	 * using exiftool to create a jpeg preview for a given camera raw file.
	 *  
	 * @param cameraRawFile
	 * @param workFolder
	 * @return the jpeg preview, or null if none could be extracted
	 */
	public static Result getEmbeddedCameraRawPreview(File cameraRawFile, File workFolder)
	{
		// Tries two ways in order: the JpgFromRaw tag written out as binary, then a byte copy of
		// the range given by PreviewImageStart and PreviewImageLength. Both write the same fixed
		// file name in the work folder, so each call overwrites the previous preview there.
		final String kTagName_ExifPreviewImageStart = "EXIF:" + "PreviewImageStart";
		final String kTagName_ExifPreviewImageLength = "EXIF:" + "PreviewImageLength";
		
		String cameraRawPath = getShortPath(cameraRawFile.getAbsolutePath());
		String jpegPath = workFolder.getAbsolutePath() + File.separator + "jpegpreviewforcameraraw.jpg";
		File jpegFile = new File(jpegPath);

		ExifTool exiftool = null;
		Result result = null;

		try
		{
			exiftool = ExifTool.acquire();

			// if it is there, just grab the embedded preview
			try (OutputStream out = new FileOutputStream(jpegPath))
			{
				exiftool.executeFile(cameraRawPath, new String[] { "-b", "-" + kTagName_JpgFromRaw }, out);
				// The stream creates the file even when exiftool writes nothing, so the format
				// check, not existence alone, decides success.
				if (jpegFile.exists() && (DetectFileFormat.detect(jpegFile.getAbsolutePath()) == DetectFileFormat.Format.JPEG))
				{
					result = new Result(jpegFile);
				}
			}

			// if not there, lets try to extract it instead!
			if (result == null)
			{
				// Opening the stream again truncates whatever the first attempt left in the file.
				try (OutputStream out = new FileOutputStream(jpegPath))
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					exiftool.executeFile(cameraRawPath, new String[] { "-json", "-D", "-G", "-" + kTagName_ExifPreviewImageStart, "-" + kTagName_ExifPreviewImageLength }, baos);
					JSONArray jsonData = new JSONArray(baos.toString("UTF-8"));
					JSONObject mainObject = jsonData.getJSONObject(0);

					long imageStart = 0;
					long imageLength = 0;

					JSONObject imageStartObject = mainObject.optJSONObject(kTagName_ExifPreviewImageStart);
					if (imageStartObject != null)
					{
						imageStart = imageStartObject.optLong("val", 0);
					}

					JSONObject imageLengthObject = mainObject.optJSONObject(kTagName_ExifPreviewImageLength);
					if (imageLengthObject != null)
					{
						imageLength = imageLengthObject.optLong("val", 0);
					}

					// The range must lie inside the raw file. Example: start 1000 and length
					// 300000 need a file of at least 301000 bytes.
					if ((imageStart > 0) && (imageLength > 0) && ((imageStart + imageLength) <= new File(cameraRawPath).length()))
					{
						try (RandomAccessFile raf = new RandomAccessFile(cameraRawPath, "r"))
						{
							// Copies in chunks of at most 128 KiB, so a 300000-byte preview takes
							// reads of 131072, 131072 and 37856 bytes.
							final int bufferSize = 128 * 1024;
							byte[] buffer = new byte[bufferSize];
							long totalBytes = 0;
							raf.seek(imageStart);

							while (totalBytes < imageLength)
							{
								int nbytes = raf.read(buffer, 0, (int) Math.min(buffer.length, imageLength - totalBytes));
								if (nbytes > 0)
								{
									totalBytes += nbytes;
									out.write(buffer, 0, nbytes);
								}
								else
								{
									// A read that returns no data before the length is reached
									// aborts the copy; the outer catch logs it and null is
									// returned.
									throw new Exception("unable to extract preview from given exif offsets");
								}
							}
						}
						// Flushed before the format check, which reads the file back from disk.
						out.flush();

						if (DetectFileFormat.detect(jpegFile.getAbsolutePath()) == DetectFileFormat.Format.JPEG)
						{
							result = new Result(jpegFile);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("unable to write jpeg preview", e);
		}
		finally
		{
			ExifTool.release(exiftool);
		}

		return result;
	}

	
	/**
	 * Manual run: preferences and the native processor are initialised before the request is
	 * built, and the exiftool pool is shut down at the end.
	 */
	public static void main(String[] args) throws Exception
	{
		PortfolioPreferencesInitializer.init();
		NativeMediaProcessor.initialize();

		Map<String, Task> tasks = new HashMap<String, Task>();
		Task task = new Task();
		task.type = TaskType.metadata;
		task.metadataType = MetadataType.exif;
		task.embed = false;

		tasks.put("exif", task);

		File file = new File("\\\\fileserver.example\\Groups\\Engineering\\Portfolio\\Test Images\\Assorted\\Images with Exif Data\\nikon880.tif");
		MediaProcessorRequest request = new MediaProcessorRequest();
		request.addProperty(HttpConstants.Property.mediaFile, file);
		request.addProperty(HttpConstants.Property.workFolder, new File("C:\\tmp"));

		request.addTasks(tasks);
		Map<String, Result> results = ExifToolFacility.instance().process(request);

		System.out.println(results.get("exif").getText());

		ExifTool.shutdown();
	}

	/**
	 * Keeps only ASCII letters and digits, so "Caption-Abstract" becomes "CaptionAbstract" and a
	 * name with none of them becomes empty.
	 */
	private static String makeIntoXmlTag(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c >= '0' && c <= '9')
			{
				sb.append(c);
			}
			else if (c >= 'A' && c <= 'Z')
			{
				sb.append(c);
			}
			else if (c >= 'a' && c <= 'z')
			{
				sb.append(c);
			}
		}

		return StringEscapeUtils.escapeXml(sb.toString());
	}
	
	/**
	 * Unlike process, failures here are logged and rethrown to the caller. Pass isShortPath as
	 * true when the path has already been through getShortPath, so it is not converted twice.
	 */
	public static GeneralInfo getGeneralInfo(File workFolder, String path, boolean isShortPath) throws Exception 
	{
		String shortPathName = path;
		if ( !isShortPath )
			shortPathName = getShortPath(path);
		String generalData = null;

		GeneralInfo gi = new GeneralInfo();
		
		ByteArrayOutputStream results = new ByteArrayOutputStream();
		ExifTool exiftool = null;

		try
		{
			// get a pooled exiftool instance
			exiftool = ExifTool.acquire();
			// -s gives short tag names without group prefixes and -j gives JSON with plain values,
			// so the keys match the tag-name constants directly; the crop tags are limited to the
			// XMP and EXIF groups.
			exiftool.executeFile(shortPathName, 
								 new String[] { 
										 "-" + kTagName_ImageWidth, 
										 "-" + kTagName_ImageHeight, 
										 "-" + kTagName_XResolution, 
										 "-" + kTagName_YResolution, 
										 "-" + kTagName_PageNumber, 
										 "-" + kTagName_PageCount, 
										 "-" + kTagName_NumChannels, 										 
										 "-" + kTagName_ColorMode, 
										 "-" + kTagName_ColorType, 
										 "-" + kTagName_ColorComponents, 
										 "-" + kTagName_PhotometricInterpretation, 
										 "-" + kTagName_BitDepth, 
										 "-" + kTagName_BitsPerSample, 
										 
										 "-" + "XMP:" + kTagName_HasCrop, 
										 "-" + "EXIF:" + kTagName_DefaultCropSize, 
										 "-" + "XMP:" + kTagName_CropTop, 
										 "-" + "XMP:" + kTagName_CropLeft, 
										 "-" + "XMP:" + kTagName_CropBottom, 
										 "-" + "XMP:" + kTagName_CropRight, 
										 
										 "-s", "-j"},
								 results);
		}
		catch (IOException e)
		{
			log.error("error retrieving GeneralInfo data", e);
			throw e;
		}
		finally
		{
			ExifTool.release(exiftool);
		}

		try
		{
			generalData = results.toString("UTF-8");
		}
		catch (Exception e)
		{
			log.error("error decoding GeneralInfo data");
			throw e;
		}
		
		try
		{
			log.debug("GeneralInfo: " + generalData);
			JSONArray jsonData = new JSONArray(generalData);
			JSONObject mainObject = jsonData.getJSONObject(0);

			Iterator<?> iter = mainObject.keys();
			
			int pageCount = 0;
			int pageNumber = 0;
			String colorSpace = "";
			int numChannels = 0;
			int colorComponents = 0;
			int bitDepth = 0;
			
			while (iter.hasNext())
			{
				String tag = (String) iter.next();
				// Numbers and strings are both turned into text here and parsed again below. A
				// value that does not parse keeps the previous one: a BitsPerSample of "8 8 8"
				// fails, so bitDepth stays as it was.
				String value = String.valueOf(mainObject.get(tag)).trim();
				
				// check each tag and handle according to type
				if ( kTagName_ImageWidth.equals(tag) )
					gi.width = parseInteger(value, gi.width, "width");
				else if ( kTagName_ImageHeight.equals(tag) )
					gi.height = parseInteger(value, gi.height, "height");
				else if ( kTagName_XResolution.equals(tag) )
					gi.hres = parseDouble(value, gi.hres, "horizontal resolution");
				else if ( kTagName_YResolution.equals(tag) )
					gi.vres = parseDouble(value, gi.vres, "vertical resolution");
				else if ( kTagName_PageNumber.equals(tag) )
					pageNumber = parseInteger(value, pageNumber, "page number");
				else if ( kTagName_PageCount.equals(tag) )
					pageCount = parseInteger(value, pageCount, "page count");
				else if ( kTagName_NumChannels.equals(tag) )
					numChannels = parseInteger(value, numChannels, "num channels");
				else if ( kTagName_ColorComponents.equals(tag) ) 
					colorComponents = parseInteger(value, colorComponents, "color components");
				else if ( kTagName_BitDepth.equals(tag) || kTagName_BitsPerSample.equals(tag) )
					bitDepth = parseInteger(value, bitDepth, "bit depth");
				else if ( kTagName_ColorMode.equals(tag) || kTagName_ColorType.equals(tag) )
				{
					// ColorMode, ColorType and PhotometricInterpretation all write colorSpace, so
					// whichever the iteration reaches last wins; unmapped values such as "CMYK"
					// pass through unchanged.
					if ("Lab".equals(value))
					{
						value = "LAB";
					}
					else if ("Palette".equals(value))
					{
						value = "RGB";
					}
					
					colorSpace = value;
				}
				else if ( kTagName_PhotometricInterpretation.equals(tag) )
				{
					// Tiff data structure
					if ( "BlackIsWhite".equals(value) || "WhiteIsBlack".equals(value) )
						value = "Grayscale";
					else if ( "RGB Palette".equals(value) || "Color Filter Array".equals(value) || "YCbCr".equals(value) ||
							"Pixar LogL".equals(value) || "Pixar LogLuv".equals(value) || "Linear Raw".equals(value) )
						value = "RGB";
					else if ( "CIELab".equals(value) || "ICCLab".equals(value) || "ITULab".equals(value) )
						value = "LAB";
					
					// Example: "YCbCr" is stored as "RGB" and "ICCLab" as "LAB".
					colorSpace = value;
				}
			}
			
			// handle some edgecases
			
			// DNG: width and height come from the default crop size and the crop, if any
			String extension = Utilities.getExtension(new File(shortPathName));
			if ("dng".equals(extension))
			{
				// get the camera raw defaultCropSize data
				int defaultCropWidth = 0;
				int defaultCropHeight = 0;								
				
				// Without -G the key has no group prefix. A value of "4000 3000" splits into width
				// 4000 and height 3000; any other number of parts leaves both at zero.
				String defaultCrop = mainObject.optString(kTagName_DefaultCropSize, null);
				if (defaultCrop != null)
				{
					String[] parts = defaultCrop.split(" +");
					if (parts != null && parts.length == 2)
					{
						defaultCropWidth = parseInteger(parts[0], defaultCropWidth, "defaultCropWidth");
						defaultCropHeight = parseInteger(parts[1], defaultCropHeight, "defaultCropHeight" );
					}
				}
				
				// if we didn't get at least the defaultCropWidth/Height, forget it.
				if (defaultCropWidth != 0 && defaultCropHeight != 0)
				{
					
					gi.width = defaultCropWidth;
					gi.height = defaultCropHeight;
					
					// optBoolean accepts a JSON true or the string "true"; anything else counts as
					// no crop.
					boolean hasCrop = mainObject.optBoolean(kTagName_HasCrop, false);
					if (hasCrop)
					{
						double cropTop = mainObject.optDouble(kTagName_CropTop, 0.0);
						double cropBottom = mainObject.optDouble(kTagName_CropBottom, 0.0);
						double cropLeft = mainObject.optDouble(kTagName_CropLeft, 0.0);
						double cropRight = mainObject.optDouble(kTagName_CropRight, 0.0);
						if (cropBottom != 0 && cropRight != 0)
						{
							// Crop edges are fractions of the default crop size. For example, a
							// width of 4000 with left 0.1 and right 0.9 gives 3200. The crop is
							// applied only when the bottom and right edges are non-zero.
							gi.width = (int)Math.round(defaultCropWidth * (cropRight - cropLeft));
							gi.height = (int)Math.round(defaultCropHeight * (cropBottom - cropTop));
						}
					}
				}
			}

			// BlackWhite, Grayscale, CMYK, RGB handling...
			if (bitDepth == 1)
			{
				// A bit depth of 1 overrides any colour space read above.
				colorSpace = "BlackWhite";
			}
			else if (colorSpace.isEmpty())
			{
				// Reached only when no colour tag was read: 1 component gives Grayscale, 4 gives
				// CMYK, and anything else, including 0 when the tag is absent, gives RGB.
				if ( colorComponents == 1 )
					colorSpace = "Grayscale";
				else if ( colorComponents == 4 )
					colorSpace = "CMYK";
				else
					colorSpace = "RGB";
			}			
			
			gi.colorspace = colorSpace;
			
			// PageCount takes precedence, then PageNumber, then NumChannels, with 1 as the
			// fallback. Example: no page tags and NumChannels 4 gives 4.
			if ( pageCount > 0 )
				gi.nimages = pageCount;
			else if ( pageNumber > 0 )
				gi.nimages = pageNumber;
			else if ( numChannels > 0 )
				gi.nimages = numChannels;
			else
				gi.nimages = 1;
			
		}
		catch (Exception e)
		{
			log.error("invalid json", e);
			throw e;
		}
		return gi;
	}
	
	/**
	 * The path has already been converted, hence isShortPath true. On failure no entry is added
	 * for the component, unlike EXIF tasks, which get an empty one.
	 */
	private void processGeneralInfo(String componentName, File workFolder, String shortPathName, Map<String, Result> result)
	{
		try
		{
			GeneralInfo gi = getGeneralInfo(workFolder, shortPathName, true);
			Result generalInfo = new Result();
			generalInfo.setText(gi.toXml());
			result.put(componentName, generalInfo);
		}
		catch (Exception e)
		{
			log.error("Failed to read general info for file: " + shortPathName, e);
		}
	}

	/**
	 * Returns defaultValue when the text is not an integer, so callers pass the current value to
	 * keep it.
	 */
	private static int parseInteger(String value, int defaultValue, String fieldName)
	{
		int result = defaultValue;
		try
		{
			result = Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			log.error("Failed to parse " + fieldName + " value: " + value, e);
		}
		return result;
	}

	/**
	 * Same contract as parseInteger: the default comes back when the text is not a number.
	 */
	private static Double parseDouble(String value, Double defaultValue, String fieldName)
	{
		Double result = defaultValue;
		try
		{
			result = Double.parseDouble(value);
		}
		catch (NumberFormatException e)
		{
			log.error("Failed to parse " + fieldName + " value: " + value, e);
		}
		return result;
	}

	public static final String kTagName_IPTC_Caption = "Caption-Abstract";
	public static final String kTagName_IPTC_Writer = "Writer-Editor";
	public static final String kTagName_IPTC_ByLineWriter = "By-line";
	public static final String kTagName_IPTC_ByLineTitle = "By-lineTitle";
	public static final String kTagName_IPTC_State = "Province-State";
	public static final String kTagName_IPTC_CountryName = "Country-PrimaryLocationName";
	public static final String kTagName_IPTC_CountryCode = "Country-PrimaryLocationCode";

	// we are just adding specific changes to the string version of the tag names here;
	// other tag names are used as they are (made into xml tags)
	protected static Map<String, String> elementMapTagToIptcLabel = new HashMap<String, String>();

	/**
	 * Example: "Caption-Abstract" is emitted as <Caption>, while an unmapped name such as
	 * "Keywords" stays "Keywords".
	 */
	static
	{
		// very few changes here, except for pesky dashes in some of these names
		elementMapTagToIptcLabel.put(kTagName_IPTC_Caption, "Caption");
		elementMapTagToIptcLabel.put(kTagName_IPTC_Writer, "Writer");
		elementMapTagToIptcLabel.put(kTagName_IPTC_ByLineWriter, "ByLineWriter");
		elementMapTagToIptcLabel.put(kTagName_IPTC_ByLineTitle, "ByLineTitle");
		elementMapTagToIptcLabel.put(kTagName_IPTC_State, "State");
		elementMapTagToIptcLabel.put(kTagName_IPTC_CountryName, "CountryName");
		elementMapTagToIptcLabel.put(kTagName_IPTC_CountryCode, "CountryCode");
	}

	/**
	 * Builds an <iptc> element with one child per IPTC tag. An empty Result is registered first
	 * and replaced by the text result only when parsing succeeds, so a failure leaves the empty
	 * Result in place.
	 */
	private void processIPTC(String componentName, File workFolder, String shortPathName, Map<String, Result> result)
	{
		String iptcData = null;
		
		ByteArrayOutputStream results = new ByteArrayOutputStream();
		ExifTool exiftool = null;

		try
		{
			// get a pooled exiftool instance
			exiftool = ExifTool.acquire();
			// -s keeps names like "Caption-Abstract" without a group prefix, so they match the
			// keys of the label map.
			exiftool.executeFile(shortPathName, new String[] { "-IPTC:*", "-s", "-j" }, results);
		}
		catch (IOException e)
		{
			log.error("error retrieving IPTC data", e);
		}
		finally
		{
			ExifTool.release(exiftool);
		}

		try
		{
			iptcData = results.toString("UTF-8");
		}
		catch (Exception e)
		{
			log.error("error decoding IPTC data");
		}

		// now parse IPTC data into xml
		StringBuilder iptcXml = new StringBuilder();
		iptcXml.append("<iptc>");

		Result tags = new Result();
		result.put(componentName, tags);

		try
		{
			JSONArray jsonData = new JSONArray(iptcData);
			JSONObject mainObject = jsonData.getJSONObject(0);

			Iterator<?> iter = mainObject.keys();
			
			int bitDepth = 0;
			while (iter.hasNext()) 
			{
				String tag = (String) iter.next();

				// setup the tag name
				String label = tag;
				if (elementMapTagToIptcLabel.containsKey(label))
					label = elementMapTagToIptcLabel.get(label);
				// Mapped labels are also passed through makeIntoXmlTag, so every label holds only
				// letters and digits.
				label = makeIntoXmlTag(label);

				Object valueObj = mainObject.opt(tag);
				if ( valueObj != null)
				{
					// a tag with several values gets one element per value
					if (valueObj.getClass().equals(JSONArray.class))
					{
						// Example: Keywords ["a","b"] gives
						// <Keywords>a</Keywords><Keywords>b</Keywords>.
						JSONArray array = mainObject.optJSONArray(tag);
						if (array != null)
						{
							for (int i = 0; i < array.length(); i++)
							{
								String value = String.valueOf(array.get(i)).trim();
								iptcXml.append("<" + label + ">");
								// Values are XML-escaped because they can hold any text from the
								// file.
								iptcXml.append(StringEscapeUtils.escapeXml(value));
								iptcXml.append("</" + label + ">");
							}
						}
						continue;
					}

					String value = String.valueOf(mainObject.get(tag)).trim();
					iptcXml.append("<" + label + ">");
					iptcXml.append(StringEscapeUtils.escapeXml(value));
					iptcXml.append("</" + label + ">");
				}
			}

			// The closing tag is reached only when every key was written without an exception.
			iptcXml.append("</iptc>");
			
			Result iptc = new Result();
			iptc.setText(iptcXml.toString());
			result.put(componentName, iptc);
			log.debug("IPTC: " + iptc.getText());
		}
		catch (Exception e)
		{
			log.error("invalid json", e);
		}
	}

	/**
	 * Returns the XMP packet as text without parsing it. If exiftool fails, whatever bytes were
	 * captured, possibly none, are stored; if decoding fails, the text is set to null.
	 */
	private void processXMP(String componentName, File workFolder, String shortPathName, Map<String, Result> result)
	{
		String xmpData = null;
		ByteArrayOutputStream results = new ByteArrayOutputStream();
		ExifTool exiftool = null;

		try
		{
			// get a pooled exiftool instance
			exiftool = ExifTool.acquire();
			// -xmp with -b writes the XMP block as raw bytes rather than as tag lines.
			exiftool.executeFile(shortPathName, new String[] { "-xmp", "-b" }, results);
		}
		catch (IOException e)
		{
			log.error("error retrieving xmp data", e);
		}
		finally
		{
			ExifTool.release(exiftool);
		}

		try
		{
			xmpData = results.toString("UTF-8");
		}
		catch (Exception e)
		{
			log.error("error decoding xmp data");
		}

		// and hey, we'll just let the metadata come back here as the unprocessed xmp.	
		Result xmp = new Result();
		xmp.setText(xmpData);
		result.put(componentName, xmp);
		log.debug("XMP: " + xmpData);
	}
}
