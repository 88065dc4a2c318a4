/*
 * Defines the abstract contract for media processing backends, and the Task and Result types that
 * describe the work and its output. A task usually starts as an XML plan element that
 * xmlComponentToTask turns into a Task. Tasks are stored in a MediaProcessorRequest keyed by name,
 * and a subclass's process call returns Result objects under the same kind of key. taskToJson
 * turns a Task back into JSON and adds the ICC profile names, which the static initializer reads
 * once from a preferences file under the server home, with built-in defaults.
 * checkProcessParameters and the extension helpers are shared static utilities for
 * implementations.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.mediaprocessing.Parameter;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.SystemUtils;
import org.json.JSONException;
import org.json.JSONObject;

import xmlwise.XmlElement;

/**
 * Subclasses provide process and facilityId; everything else here is static and shared by all
 * implementations.
 */
public abstract class MediaProcessingFacility
{
    /**
     * Perform the tasks (i.e. generate derivatives, read/write metadata)
     * for the media file supplied in the request object.
     *
     * @param request contains the file to be processed, and the list of
     * tasks to perform (i.e. generate derivatives, read/write metadata)
     * @return A map of Result objects. The map key is the derivative spec name,
     * or in the case of metadata tasks, the metadata type (XMP, EXIF) as
     * supplied in the task object
     */
    public abstract Map<String, Result> process (MediaProcessorRequest request)
        throws Exception;

    /**
     * Returns the facility name. For debugging and logging.
     */
    public abstract String facilityId ();

    /**
     * Result object wraps all result types returned from MediaProcessingFacility.process
     */
    public static class Result
    {
        /**
         * Each value constructor fills exactly one of file, data or text and leaves the other two
         * null.
         */
        public Result (File file)
        {
            this.file = file;
        }

        public Result (byte[] data)
        {
            this.data = data;
        }

        public Result (String text)
        {
            this.text = text;
        }

        /**
         * An empty result is meant to be filled through the setters, or used only as a holder for
         * nested results via results().
         */
        public Result () { }

        public File getFile () { return file; }
        public void setFile (File file) { this.file = file; }

        public byte[] getData () { return data; }
        public void setData (byte[] data) { this.data = data; }

        public String getText () { return text; }
        public void setText (String text) { this.text = text; }

        /**
         * The nested map is created on the first call and the same instance is returned
         * afterwards, so callers can add child results straight into it.
         */
        public Map<String, MediaProcessingFacility.Result> results()
        {
            if (results == null)
            {
                results = new HashMap<String, MediaProcessingFacility.Result>();
            }

            return results;
        }

        private File file;
        private byte[] data;
        private String text;
        private Map<String,Result> results;
    }

    /**
     * ICC profiles used for color mode conversion. Read from the ICC profile
     * preferences file, falling back to defaults if not specified there.
     */
    private static final String ICC_PROFILE_RGB;
    /**
     * Both profile names are fixed when the class loads and stay the same for the life of the JVM.
     */
    private static final String ICC_PROFILE_CMYK;
    static {
        
        Properties prop = new Properties ();
        // They start as empty strings so that, if loading fails, the empty checks below still
        // switch to the defaults.
        String rgbProfile = "", cmykProfile = "";
        try 
        {
            // A missing file throws FileNotFoundException, which is an IOException, so a server
            // without the preferences file simply uses the defaults.
            prop.load (new FileInputStream (getICCProfilePreferencesPath ()));
            // getProperty returns null for an absent key, which the null checks below handle the
            // same way as an empty value.
            rgbProfile = prop.getProperty ("rgb");
            cmykProfile = prop.getProperty("cmyk");
        }
        catch (IOException ex)
        {
            // The error is logged and class loading continues, so a bad preferences file never
            // stops the class from initialising.
            PortfolioLog.error("Failed to read ICC profile preferences from file " + getICCProfilePreferencesPath() + ", using defaults");            
        }
        
        // Only a null or empty value is replaced; a value made only of spaces is kept as given.
        if (rgbProfile == null || rgbProfile.isEmpty()) {
            rgbProfile = "sRGB Color Space Profile.icm"; 
        }
        if (cmykProfile == null || cmykProfile.isEmpty()) {
            cmykProfile = "ISOcoated_v2_eci.icc";
        }
        
        // Each static final field must be assigned exactly once, which is why the values are
        // gathered in locals first.
        ICC_PROFILE_RGB = rgbProfile;
        ICC_PROFILE_CMYK = cmykProfile;
    }

    /**
     * Metadata types supported for write requests and read responses
     */
    public static enum MetadataType { xmp, exif, iptc, docText, office, av };

    /**
     * Task type
     */
    public static enum TaskType { derivative, metadata, generalInfo };

    /**
     * Color space, various meaning depending on context
     */
    public static enum ColorSpace { rgb, cmyk, grayscale, blackwhite };

    /**
     * Define a Task object which represents one metadata modify/read
     * or derivative generation request.
     */
    public static class Task
    {
        /**
         * All fields keep their initializer defaults, for example orientation 1,
         * retainTransparency true, watermarkFontSize 9 and watermarkTransparency 50.
         */
        public Task ()
        {
        }

        public Task (Task other)
        {
            // A null source gives a task with default values instead of throwing.
            if (other == null)
                return;

            this.type = other.type;
            this.metadataType = other.metadataType;
            this.format = other.format;
            this.dimensionUnits = other.dimensionUnits;
            this.maxDimensionX = other.maxDimensionX;
            this.maxDimensionY = other.maxDimensionY;
            this.jpegQuality = other.jpegQuality;
            this.colorspace = other.colorspace;
            this.colors = other.colors;
            this.retainTransparency = other.retainTransparency;
            this.embed = other.embed;
            this.text = other.text;
            this.destination = other.destination;
            this.resolution = other.resolution;
            this.saveMetadata = other.saveMetadata;
            this.orientation = other.orientation;
            this.maxVideoDimensionX = other.maxVideoDimensionX;
            this.maxVideoDimensionY = other.maxVideoDimensionY;
            this.maxDuration = other.maxDuration;
            this.resizeType = other.resizeType;
            this.resizePercent = other.resizePercent;
            this.cropToFit = other.cropToFit;
            this.cropX = other.cropX;
            this.cropY = other.cropY;
            this.cropWidth = other.cropWidth;
            this.cropHeight = other.cropHeight;
            this.upscale = other.upscale;
            this.compressionType = other.compressionType;
            this.bigEndianTiff = other.bigEndianTiff;
            this.dngEmbedRaw = other.dngEmbedRaw;
            this.dngJpegPreview = other.dngJpegPreview;
            this.dngCameraRawVersion = other.dngCameraRawVersion;
            
            // Watermark fields are copied through the shared helper, so adding a watermark field
            // means updating only copyWatermarkSettings.
            copyWatermarkSettings (other);
        }

        // media engine watermark support: copies the watermark settings of other into this task
        public void copyWatermarkSettings (Task other)
        {
            // other must be non-null here; the copy constructor calls this only after its own null
            // check.
            this.watermark = other.watermark;
            this.watermarkColor = other.watermarkColor;
            this.watermarkFont = other.watermarkFont;
            this.watermarkFontSize = other.watermarkFontSize;
            this.watermarkFontStyle = other.watermarkFontStyle;
            this.watermarkPosition = other.watermarkPosition;
            this.watermarkTransparency = other.watermarkTransparency;
            this.watermarkType = other.watermarkType;
            
        }
        
        /**
         * Stays null when the XML type attribute is not derivative, metadata or info, and
         * taskToJson calls toString on it, so it must be set before serialising.
         */
        public TaskType type;
        public MetadataType metadataType;
        public String format;
        public String dimensionUnits;
        /**
         * Stored as doubles so that fractional dimensions from the plan keep their precision.
         */
        public double maxDimensionX = 0;
        public double maxDimensionY = 0;
        /**
         * Zero when the plan supplies no value; it is still sent in the JSON.
         */
        public int jpegQuality = 0;
        public ColorSpace colorspace;
        public boolean alwaysColorCorrect = false;  // always run color correction
        public int colors = 0;
        /**
         * Transparency is kept unless the plan gives a value that Boolean.valueOf reads as false.
         */
        public boolean retainTransparency = true;
        public boolean embed = false;
        public String text;
        public String destination;
        public double resolution = 0; // applies to derivatives only
        public boolean saveMetadata = true; // applies to derivatives only
        /**
         * The XML conversion never reads this field, so it is 1 unless code sets it directly or
         * copies it from another task.
         */
        public int orientation = 1; // applies to derivatives only, 1 = no change
        public int maxVideoDimensionX = 0; // applies to derivatives only, videos only
        public int maxVideoDimensionY = 0; // applies to derivatives only, videos only
        public int maxDuration = 0; // applies to derivatives only, videos only
        public String resizeType; // applies to derivatives only
        public int resizePercent = 0; // applies to derivatives only
        public boolean cropToFit = false; // applies to derivatives only, crop to fit or fill bounding box
        public int cropX = 0; // applies only if cropToFit true
        public int cropY = 0; // applies only if cropToFit true
        public int cropWidth = 0; // applies only if cropToFit true
        public int cropHeight = 0; // applies only if cropToFit true
        public boolean upscale = false; // upscale image if needed to meet max dimension requirements
        public String compressionType; // tiff compression
        public boolean bigEndianTiff = false;
        public boolean dngEmbedRaw = false;
        public String dngJpegPreview;
        public String dngCameraRawVersion;
        
        // media engine watermark support
        public String watermark;
        public String watermarkType;
        public String watermarkPosition;
        public String watermarkFont;
        public String watermarkFontStyle;
        /**
         * These three defaults survive whenever the plan omits the matching attribute.
         */
        public int watermarkFontSize = 9;
        public int watermarkTransparency = 50;
        public int watermarkColor = 0x000000;

        /**
         * Some metadata types are only supported for specific file types. Check here before
         * executing a task that may not be allowed. If the task is not allowed it should
         * be ignored.
         */
        public boolean isAllowedForFile (File mediaFile)
        {
            // Only metadata tasks of type docText are restricted; every other task is allowed for
            // any file.
            boolean result = true;
            if (type == MediaProcessingFacility.TaskType.metadata &&
                    metadataType == MediaProcessingFacility.MetadataType.docText)
            {
                // The file's extension is checked against MediaTypes' list of document-text
                // extensions; a docText task on a file whose extension is not in that list returns
                // false and is meant to be skipped.
                String ext = Utilities.getExtension (mediaFile);
                result = MediaTypes.isDocumentTextExtension (ext);
            }
            return result;
        }
    }

    /**
     * Convert the XmlComponent representing a Task from the DTD Plan to
     * a Task object defined above.
     */
    public static MediaProcessingFacility.Task xmlComponentToTask (XmlElement component)
    {
        // Starts from a default Task, so any attribute missing from the element keeps its field
        // default.
        MediaProcessingFacility.Task result = new MediaProcessingFacility.Task ();

        // Maps "derivative", "metadata" and "info" to a task type; "info" becomes generalInfo and
        // gets no further fields, and any other value leaves type null.
        String componentType = component.getAttribute ("type");
        if ("derivative".equals (componentType))
        {
            result.type = TaskType.derivative;
        }
        else if ("metadata".equals (componentType))
        {
            result.type = TaskType.metadata;
        }
        else if ("info".equals (componentType))
        {
            result.type = TaskType.generalInfo;
        }

        // Only derivative and metadata elements get further attributes; the attribute names come
        // from the Parameter tokens, so they match the keys taskToJson writes.
        if ("derivative".equals (componentType))
        {
            // Populate the derivative Request element
            String format = component.getAttribute (Parameter.DerivativeFormat.token());
            String resolution = component.getAttribute (Parameter.Resolution.token());
            String maxDimensionX = component.getAttribute (Parameter.MaxDimensionX.token());
            String maxDimensionY = component.getAttribute (Parameter.MaxDimensionY.token());
            String maxVideoDimensionX = component.getAttribute (Parameter.MaxVideoDimensionX.token());
            String maxVideoDimensionY = component.getAttribute (Parameter.MaxVideoDimensionY.token());
            String jpegQuality = component.getAttribute (Parameter.JpegQuality.token());
            String colorspace = component.getAttribute (Parameter.Colorspace.token());
            String alwaysColorCorrect = component.getAttribute (Parameter.AlwaysColorCorrect.token());
            String colors = component.getAttribute (Parameter.Colors.token());
            String retainTransparency = component.getAttribute (Parameter.RetainTransparency.token());
            String maxDuration = component.getAttribute (Parameter.MaxDuration.token());
            String destination = component.getAttribute (Parameter.Destination.token());
            String resizeType = component.getAttribute (Parameter.ResizeType.token());
            String dimensionUnits = component.getAttribute (Parameter.DimensionUnits.token());
            String resizePercent = component.getAttribute (Parameter.ResizePercent.token());
            String cropToFit = component.getAttribute (Parameter.CropToFit.token());
            String cropX = component.getAttribute (Parameter.CropX.token());
            String cropY = component.getAttribute (Parameter.CropY.token());
            String cropWidth = component.getAttribute (Parameter.CropWidth.token());
            String cropHeight = component.getAttribute (Parameter.CropHeight.token());
            String compressionType = component.getAttribute (Parameter.CompressionType.token());
            String bigEndianTiff = component.getAttribute (Parameter.BigEndianTiff.token());
            String dngEmbedRaw = component.getAttribute (Parameter.DngEmbedRaw.token());
            String dngJpegPreview = component.getAttribute (Parameter.DngJpegPreview.token());
            String dngCameraRawVersion = component.getAttribute (Parameter.DngCameraRawVersion.token());
            
            // media engine watermark support
            String watermark             = component.getAttribute (Parameter.Watermark.token());
            String watermarkType         = component.getAttribute (Parameter.WatermarkType.token());
            String watermarkFont         = component.getAttribute (Parameter.WatermarkFont.token());
            String watermarkFontStyle    = component.getAttribute (Parameter.WatermarkFontStyle.token());
            String watermarkFontSize     = component.getAttribute (Parameter.WatermarkFontSize.token());
            String watermarkPosition     = component.getAttribute (Parameter.WatermarkPosition.token());
            String watermarkTransparency = component.getAttribute (Parameter.WatermarkTransparency.token());
            String watermarkColor        = component.getAttribute (Parameter.WatermarkColor.token());
            
            String saveMetadata = component.getAttribute (Parameter.SaveMetadata.token ());
            
            String upscale = component.getAttribute(Parameter.Upscale.token());
            
            // Format and dimension units are copied as raw strings with no checks, and may be
            // null.
            result.format = format;
            result.dimensionUnits = dimensionUnits;

            // Any value that is present is parsed; parseBoolean ignores case and gives false for
            // anything but "true", so "yes" turns metadata saving off.
            if (null != saveMetadata)
            {
                result.saveMetadata = Boolean.parseBoolean (saveMetadata);
            }
            
            // Empty strings are skipped so the default stays; a non-numeric value throws
            // NumberFormatException out of this method.
            if (resolution != null && resolution.length() > 0)
            {
                result.resolution = Double.valueOf(resolution);
            }
            // The X attribute alone decides whether both dimensions are read, so Y is parsed from
            // its own attribute whenever X is present; "1024.5" becomes 1024.5.
            if (maxDimensionX != null && maxDimensionX.length() > 0)
            {
                // read max dimensions as float rather than int
                result.maxDimensionX = Float.valueOf(maxDimensionX);
                result.maxDimensionY = Float.valueOf(maxDimensionY);
            }
            if (upscale != null && upscale.length() > 0)
            {
                result.upscale = Boolean.valueOf(upscale);
            }

            // Video dimensions follow the same pairing, with X gating both, but are parsed as
            // whole numbers.
            if (maxVideoDimensionX != null && maxVideoDimensionX.length() > 0)
            {
                result.maxVideoDimensionX = Integer.valueOf (maxVideoDimensionX);
                result.maxVideoDimensionY = Integer.valueOf (maxVideoDimensionY);
            }
            if (jpegQuality != null && jpegQuality.length() > 0)
            {
                result.jpegQuality = Integer.valueOf (jpegQuality);
            }
            // Non-empty values must be whole numbers; "30" sets maxDuration to 30.
            if (maxDuration != null && maxDuration.length() > 0)
            {
                result.maxDuration = Integer.valueOf (maxDuration);
            }
            result.destination = destination;

            // The match is case-sensitive on "RGB", "CMYK", "Grayscale" and "BlackWhite"; any
            // other value leaves colorspace null, and taskToJson then leaves the key out.
            if ("RGB".equals(colorspace))
            {
                result.colorspace = ColorSpace.rgb;
            }
            else if ("CMYK".equals(colorspace))
            {
                result.colorspace = ColorSpace.cmyk;
            }
            else if ("Grayscale".equals(colorspace))
            {
                result.colorspace = ColorSpace.grayscale;
            }
            else if ("BlackWhite".equals(colorspace))
            {
                result.colorspace = ColorSpace.blackwhite;
            }

            // parsing true/false for color correction
            result.alwaysColorCorrect = Boolean.TRUE.toString().equals (alwaysColorCorrect);

            // Only null is checked here, so any value that is present must be an integer string.
            if (colors != null)
            {
                result.colors = Integer.valueOf (colors);
            }
            if (retainTransparency != null && retainTransparency.length() > 0)
            {
                result.retainTransparency = Boolean.valueOf (retainTransparency);
            }
            // The resize type is passed through as given; the percent is read only when non-empty.
            result.resizeType = resizeType;
            if (resizePercent != null && resizePercent.length() > 0) {
                result.resizePercent = Integer.valueOf(resizePercent);
            }
            // Boolean.valueOf ignores case and gives true only for "true".
            if (cropToFit != null && cropToFit.length() > 0) {
                result.cropToFit = Boolean.valueOf(cropToFit);
                // Crop coordinates are read only when cropToFit is true; with cropToFit "false"
                // and cropX "10", cropX stays 0.
                if (result.cropToFit) {
                    if (cropX != null && cropX.length() > 0) {
                        result.cropX = Integer.valueOf(cropX);
                    }
                    if (cropY != null && cropY.length() > 0) {
                        result.cropY = Integer.valueOf(cropY);
                    }
                    if (cropWidth != null && cropWidth.length() > 0) {
                        result.cropWidth = Integer.valueOf(cropWidth);
                    }
                    if (cropHeight != null && cropHeight.length() > 0) {
                        result.cropHeight = Integer.valueOf(cropHeight);
                    }
                }
            }
            // tiff compression
            result.compressionType = compressionType;
            
            // The TIFF byte order and DNG flags are parsed with Boolean.valueOf and stay false
            // when absent or empty.
            if (bigEndianTiff != null && bigEndianTiff.length() > 0) {
                result.bigEndianTiff = Boolean.valueOf(bigEndianTiff);
            }
            
            if (dngEmbedRaw != null && dngEmbedRaw.length() > 0) {
                result.dngEmbedRaw = Boolean.valueOf(dngEmbedRaw);
            }
            // The DNG preview and camera raw version strings are passed through unchanged and may
            // be null.
            result.dngJpegPreview = dngJpegPreview;
            result.dngCameraRawVersion = dngCameraRawVersion;
            
            // media engine watermark support
            result.watermark = watermark;
            result.watermarkType = watermarkType;
            result.watermarkFont = watermarkFont;
            result.watermarkFontStyle = watermarkFontStyle;
            // Integer.valueOf reads decimal only, so font size, transparency and colour must be
            // plain base-10 integers; for example "255" becomes 255.
            if (null != watermarkFontSize) {
                result.watermarkFontSize = Integer.valueOf(watermarkFontSize);
            }
            result.watermarkPosition = watermarkPosition;
            if (null != watermarkTransparency) {
                result.watermarkTransparency = Integer.valueOf(watermarkTransparency);
            }
            // An absent colour keeps the field default.
            if (null != watermarkColor) {
                result.watermarkColor = Integer.valueOf(watermarkColor);
            }
        }
        else if ("metadata".equals (componentType))
        {
            // Populate the metadata Request element
            String modify = component.getAttribute ("modify");
            // The XML names differ from the enum names: "ms-office" maps to office, "movie" to av
            // and "doctext" to docText, and an unknown value leaves metadataType null.
            String metadataType = component.getAttribute(Parameter.MetadataType.token());

            if ("exif".equals (metadataType))
            {
                result.metadataType = MetadataType.exif;
            }
            else if ("xmp".equals (metadataType))
            {
                result.metadataType = MetadataType.xmp;
            }
            else if ("iptc".equals (metadataType))
            {
                result.metadataType = MetadataType.iptc;
            }
            else if ("ms-office".equals (metadataType))
            {
                result.metadataType = MetadataType.office;
            }
            else if ("movie".equals(metadataType))
            {
                result.metadataType = MetadataType.av;
            }
            else if ("doctext".equals(metadataType))
            {
                result.metadataType = MetadataType.docText;
            }

            // Only the exact lowercase string "true" enables embedding; "True" does not, unlike
            // the Boolean.valueOf fields above.
            result.embed = "true".equals (modify);

            // The element's text content becomes the metadata payload, and an empty body leaves
            // text null.
            String xmp = component.getValue ();
            if (xmp != null && xmp.isEmpty() != true )
            {
                result.text = xmp;
            }

        }

        return result;
    }

    /**
     * Convert the supplied Task object to the corresponding JSONObject.
     *
     * @param task
     * @return A json representation of the task object
     */
    public static JSONObject taskToJson (String name, MediaProcessingFacility.Task task) throws JSONException
    {
        JSONObject jsonComp = new JSONObject ();
        // task.type must be non-null; its enum name is written as is, so a generalInfo task is
        // sent as "generalInfo", not "info".
        String componentType = task.type.toString();

        jsonComp.put ("type", componentType);
        jsonComp.put ("name", name);

        // Every derivative field is written, defaults included; org.json's put drops a key whose
        // value is null, so unset string fields such as format are left out.
        if (task.type == TaskType.derivative) {
            jsonComp.put (Parameter.DerivativeFormat.token(), task.format);
            jsonComp.put (Parameter.Resolution.token(), task.resolution);
            jsonComp.put (Parameter.DimensionUnits.token(), task.dimensionUnits);
            jsonComp.put (Parameter.MaxDimensionX.token(), task.maxDimensionX);
            jsonComp.put (Parameter.MaxDimensionY.token(), task.maxDimensionY);
            jsonComp.put (Parameter.Upscale.token(), task.upscale);
            jsonComp.put (Parameter.JpegQuality.token(), task.jpegQuality);
            if (task.colorspace != null) {
                // The lowercase enum name is sent, for example "cmyk", not the "CMYK" spelling
                // read from XML.
                jsonComp.put (Parameter.Colorspace.token(), task.colorspace.toString());
            }
            // The flag is written only when true, so a receiver sees it absent instead of false.
            if (task.alwaysColorCorrect == true) {
                jsonComp.put (Parameter.AlwaysColorCorrect.token(), task.alwaysColorCorrect);
            }
            jsonComp.put (Parameter.Colors.token(), task.colors);
            // Every derivative task carries the profile names loaded by the static initializer,
            // whether or not it converts colour.
            jsonComp.put (Parameter.ICCProfileRGB.token(), ICC_PROFILE_RGB);
            jsonComp.put (Parameter.ICCProfileCMYK.token(), ICC_PROFILE_CMYK);
            jsonComp.put (Parameter.RetainTransparency.token(), task.retainTransparency);
            jsonComp.put (Parameter.Orientation.token(), task.orientation);
            jsonComp.put (Parameter.ResizeType.token(), task.resizeType);
            jsonComp.put (Parameter.ResizePercent.token(), task.resizePercent);
            jsonComp.put (Parameter.CropToFit.token(), task.cropToFit);
            jsonComp.put (Parameter.CropX.token(), task.cropX);
            jsonComp.put (Parameter.CropY.token(), task.cropY);
            jsonComp.put (Parameter.CropWidth.token(), task.cropWidth);
            jsonComp.put (Parameter.CropHeight.token(), task.cropHeight);
            jsonComp.put (Parameter.CompressionType.token(), task.compressionType);
            jsonComp.put (Parameter.BigEndianTiff.token(), task.bigEndianTiff);
            
            jsonComp.put (Parameter.DngEmbedRaw.token(), task.dngEmbedRaw);
            jsonComp.put (Parameter.DngJpegPreview.token(), task.dngJpegPreview);
            jsonComp.put (Parameter.DngCameraRawVersion.token(), task.dngCameraRawVersion);
            
            // media engine watermark support
            String watermarkText = task.watermark;
            // Only text watermarks are changed, and only when the watermark is set; a value
            // containing a backslash followed by n gets a real line break there, and image
            // watermarks go out unchanged.
            if ("text".equals(task.watermarkType) && (null != task.watermark))
            {
               // Translate literal '\n' sequences in text watermarks into actual new lines.
               watermarkText = watermarkText.replace("\\n", "\n");
            }
            jsonComp.put (Parameter.Watermark.token(), watermarkText);
            jsonComp.put (Parameter.WatermarkType.token(), task.watermarkType);
            jsonComp.put (Parameter.WatermarkPosition.token(), task.watermarkPosition);
            jsonComp.put (Parameter.WatermarkFont.token(), task.watermarkFont);
            jsonComp.put (Parameter.WatermarkFontStyle.token(), task.watermarkFontStyle);
            jsonComp.put (Parameter.WatermarkFontSize.token(), task.watermarkFontSize);
            jsonComp.put (Parameter.WatermarkTransparency.token(), task.watermarkTransparency);
            jsonComp.put (Parameter.WatermarkColor.token(), task.watermarkColor);
        }
        else if (task.type == TaskType.metadata)
        {
            // modify is always written, even when false, while the metadata type and content
            // appear only when set.
            boolean modify = task.embed;
            if (task.metadataType != null) {
                jsonComp.put (Parameter.MetadataType.token(), task.metadataType.toString());
            }
            jsonComp.put("modify", modify);
            String xmp = task.text;
            // Empty content is left out, in the same way as during XML parsing.
            if (xmp != null && !xmp.isEmpty())
            {
                jsonComp.put (Parameter.MetadataContent.token(), xmp);
            }
        }

        return jsonComp;
    }

    /**
     * Throws if parameters to process() method are incorrect (null)
     * @param request the request whose media file, tasks and work folder are checked
     */
    public static void checkProcessParameters (MediaProcessorRequest request) throws Exception
    {
        // The request itself must be non-null; only the three values below are checked.
        File file = request.getMediaFile();
        Map<String,Task> tasks = request.getTasks ();
        File workFolder = request.getWorkFolder ();

        // A missing media file, task map or work folder gives the same generic exception, while an
        // empty task map passes.
        if (file == null ||
                tasks == null ||
                workFolder == null)
        {
            throw new Exception ("bad parameters for process method");
        }
    }

    static String getExtension (String path)
    {
        // The last dot in the whole string is used; "photo.JPG" gives "jpg" and "archive.tar.gz"
        // gives "gz".
        int pos = path.lastIndexOf ('.');
        if (pos == -1)
        {
            return "";
        }
        return path.substring (pos + 1).toLowerCase();
    }

    static boolean isExtension (String path, String ext)
    {
        // Only the path side is lowercased, so ext must be given in lowercase without a dot:
        // ("a.JPG", "jpg") is true and ("a.jpg", "JPG") is false.
        return getExtension(path).toLowerCase().equals(ext);
    }
    
    /**
     * Returns the full path of the ICC profile preferences 
     * file for Portfolio media engine applications, which 
     * is used to set ICC profiles if they are not explicitly 
     * defined 
     * @return full path of the ICC profile preferences file
     */
    private static String getICCProfilePreferencesPath () {
        
        File serverHome = null;
        
        try {
            
            // Any failure to look up the server home is ignored so that the fixed fallback
            // location below is used.
            serverHome = Manifest.getServerHome();
            
        } catch (Exception e) { }
        
        if (serverHome == null) {
        
            // The fallback is a fixed install folder that depends only on whether the OS is
            // Windows.
            if (SystemUtils.IS_OS_WINDOWS) {
            
                serverHome = new File("C:\\Program Files (x86)\\Dalveza\\Portfolio Server");
            
            } else {
                
                serverHome = new File("/Applications/Dalveza/Portfolio Server");
            }
            
        }
        
        // The file sits at applications/media-engine/Bin/ICCProfilePreferences.properties under
        // the server home, joined with the platform's separator.
        String path = serverHome.getAbsolutePath() +
                      File.separator +
                      "applications" + 
                      File.separator + 
                      "media-engine" + 
                      File.separator +
                      "Bin" +
                      File.separator +
                      "ICCProfilePreferences.properties";
        
        return path;
    }
}
