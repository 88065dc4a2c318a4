/*
 * Helpers the media engine facilities share: paths under the server home, a scan of derivative
 * tasks for the largest size, a step that runs tasks on a converted raster file through that
 * file's own handler, and exiftool calls that read, write and copy metadata. Every exiftool call
 * goes through runExifTool, which borrows an ExifTool, runs it on one file and returns its output
 * as text. The metadata and size readers parse that output as JSON, and the XML helpers clean text
 * before writing it.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Result;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Task;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.TaskType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers of the media engine facilities.
 */
public class Utilities
{
    private static final Logger log = Logger.getLogger(BaseClassServlet.class);

    public static Logger getLogger()
    {
        return log;
    }

    /** Lower case, without the dot; "" when the name has none. */
    public static String getExtension(File file)
    {
        return MediaProcessingFacility.getExtension(file.getName());
    }

    public static File getServerHome()
    {
        return Manifest.getServerHome();
    }

    public static String getMediaEnginePath()
    {
        // With a server home of /srv this gives /srv/applications/media-engine, joined with the
        // platform's separator.
        return getServerHome().getAbsolutePath() + File.separator + "applications" + File.separator + "media-engine";
    }

    /** The ImageMagick install prefix the native processor runs with (MAGICK_HOME). */
    public static String getImageMagickHome()
    {
        // On Windows the copy under the media engine's Bin folder is used; on other systems a
        // fixed install path.
        if (SystemUtils.IS_OS_WINDOWS)
            return getMediaEnginePath() + File.separator + "Bin" + File.separator + "ImageMagick";
        return "/opt/pfo";
    }

    /**
     * The largest dimension requested by a derivative task: -1 when there is no derivative task,
     * 0 when a derivative asks for the original size.
     */
    public static int getMaximumDimension(Map<String, Task> tasks)
    {
        int result = -1;
        for (Task task : tasks.values())
        {
            // Tasks of other types carry no size, so they neither raise nor lower the result.
            if (task.type != TaskType.derivative)
                continue;
            // The larger of the two limits, rounded up: limits of 800.2 by 600 give 801.
            int dim = (int)Math.ceil(Math.max(task.maxDimensionX, task.maxDimensionY));
            if (dim > result)
                result = dim;
        }
        return result;
    }

    /**
     * Runs the tasks on a raster workfile made from the media file, through the handler for the
     * workfile's own format. With original given, its metadata is first copied into the workfile.
     * A temporary workfile is deleted afterwards unless a result holds it.
     */
    public static Map<String, Result> getResultsForRasterWorkfile(MediaProcessorRequest request, File workfile,
        Map<String, Task> tasks, boolean temporaryWorkfile, File original) throws Exception
    {
        // The copy is made before the handler is chosen, so the handler already sees the
        // original's metadata in the workfile.
        if (original != null)
            copyMetadataExifTool(original.getAbsolutePath(), workfile.getAbsolutePath());

        // The handler is picked by the workfile's format, not by the original's.
        MediaHandler handler = MediaHandler.getInstanceForFile(workfile);
        // The subrequest runs the given tasks on the workfile and uses the parent request's work
        // folder.
        MediaProcessorRequest subrequest = MediaHandler.createSubRequest(request, workfile, tasks, request.getWorkFolder());
        subrequest.description = "Raster workfile " + workfile.getName();
        Map<String, Result> results;
        try
        {
            results = handler.handleMedia(subrequest);
        }
        finally
        {
            // Done in finally so the pop follows handleMedia whether it returns or throws.
            request.popSubrequest();
        }

        if (temporaryWorkfile)
        {
            // A result may return the workfile itself as its file; deleting it then would leave
            // that result naming a missing file, so it is kept. Results without a file never
            // match.
            boolean inUse = false;
            for (Result r : results.values())
                inUse |= workfile.equals(r.getFile());
            if (!inUse)
                workfile.delete();
        }
        return results;
    }

    /** Copies all metadata that exiftool can write from src into dst. */
    public static void copyMetadataExifTool(String src, String dst) throws IOException
    {
        runExifTool(dst, new String[] { "-overwrite_original", "-TagsFromFile", src, "-all:all" });
    }

    /** The value of tag in the file, or "" when the file has none. */
    public static String readMetadataExifTool(String path, String tag) throws IOException
    {
        // -j asks for JSON and -s for short tag names, so the reply is an array with one object
        // per file, keyed by bare tag names.
        String json = runExifTool(path, new String[] { "-s", "-j", "-" + tag });
        try
        {
            JSONArray array = new JSONArray(json);
            JSONObject values = array.getJSONObject(0);
            // A group-qualified tag such as EXIF:Artist is looked up under Artist, the key the
            // short-name output uses.
            String name = tag.indexOf(':') >= 0 ? tag.substring(tag.lastIndexOf(':') + 1) : tag;
            return values.has(name) ? values.get(name).toString() : "";
        }
        catch (Exception e)
        {
            // Unparseable output or an empty array reads the same as a missing tag.
            return "";
        }
    }

    public static void updateMetadataExifTool(String path, String tag, String val) throws IOException
    {
        // -overwrite_original writes the change into the file itself without leaving a backup copy
        // beside it.
        runExifTool(path, new String[] { "-overwrite_original", "-" + tag + "=" + val });
    }

    private static String runExifTool(String path, String[] args) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExifTool exiftool = null;
        try
        {
            // acquire and release are paired in finally, so the ExifTool is handed back even when
            // executeFile throws.
            exiftool = ExifTool.acquire();
            exiftool.executeFile(path, args, out);
        }
        finally
        {
            ExifTool.release(exiftool);
        }
        // exiftool's reply is decoded as UTF-8 before parsing.
        return out.toString("UTF-8");
    }

    /** Drops the characters XML and the index cannot hold (controls other than tab and line ends). */
    public static String sanitizeDocText(String text)
    {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c >= 0x20 ? (c != 0xfffe && c != 0xffff) : (c == '\t' || c == '\n' || c == '\r'))
                sb.append(c);
        }
        return sb.toString().trim();
    }

    public static void appendSimpleXmlTag(StringBuilder sb, String tag, String value)
    {
        // The tag name is written as given, without cleaning or escaping.
        sb.append('<').append(tag).append('>');
        String text = sanitizeDocText(value);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // After sanitizing, &, < and > are replaced by entities: tag t with value a<b gives
            // <t>a&lt;b</t>.
            if (c == '&')
                sb.append("&amp;");
            else if (c == '<')
                sb.append("&lt;");
            else if (c == '>')
                sb.append("&gt;");
            else
                sb.append(c);
        }
        sb.append("</").append(tag).append('>');
    }

    /** Size of an image as its file records it: dimensions in units, resolution per inch. */
    public static class ImageSizeInformation
    {
        public double x_dimension;
        public double y_dimension;
        /**
         * Fields not read from the file keep these starting values: zero size, pixels, 72 per
         * inch.
         */
        public String units = "pixels";
        public double x_resolution = 72;
        public double y_resolution = 72;
    }

    public static ImageSizeInformation getImageSizeInformation(File file) throws IOException
    {
        ImageSizeInformation info = new ImageSizeInformation();
        // -n returns raw numbers rather than formatted text, so the values parse as doubles.
        String json = runExifTool(file.getAbsolutePath(), new String[] { "-n", "-s", "-j",
            "-ImageWidth", "-ImageHeight", "-XResolution", "-YResolution", "-ResolutionUnit" });
        try
        {
            JSONObject values = new JSONArray(json).getJSONObject(0);
            info.x_dimension = values.optDouble("ImageWidth", 0);
            info.y_dimension = values.optDouble("ImageHeight", 0);
            // ResolutionUnit 3 means per centimetre in EXIF, and multiplying by 2.54 turns it into
            // per inch: 118.11 per cm becomes about 300 per inch. Any other unit, or none, is
            // taken as per inch.
            double unitFactor = values.optInt("ResolutionUnit", 2) == 3 ? 2.54 : 1;
            info.x_resolution = values.optDouble("XResolution", 72) * unitFactor;
            // A missing YResolution falls back to XResolution, divided and then multiplied by the
            // same factor, so it ends equal to x_resolution.
            info.y_resolution = values.optDouble("YResolution", info.x_resolution / unitFactor) * unitFactor;
        }
        catch (Exception e)
        {
            // On failure the error is logged, and fields set before it keep their new values while
            // the rest keep their defaults.
            log.error("unable to read the image size of " + file.getAbsolutePath(), e);
        }
        return info;
    }

    /** Converts a dimension in pixels, inches, cm, mm or points to pixels at res per inch. */
    public static int sizeToPixels(double dim, String units, double res)
    {
        double inches;
        // Physical units are first turned into inches and then into pixels at res; pixels, or any
        // other string including null, are only rounded, and res is not used.
        if ("inches".equals(units))
            inches = dim;
        else if ("cm".equals(units))
            inches = dim / 2.54;
        else if ("mm".equals(units))
            inches = dim / 25.4;
        else if ("points".equals(units))
            inches = dim / 72;
        else
            return (int)Math.round(dim);
        // 10 cm at 300 per inch is 3.937 inches, so 1181 pixels; 36 points at 300 is half an inch,
        // so 150 pixels.
        return (int)Math.round(inches * res);
    }
}
