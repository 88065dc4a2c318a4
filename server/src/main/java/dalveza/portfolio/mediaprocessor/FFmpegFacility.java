/*
 * Handles audio and video tasks by running ffprobe once per request and then ffmpeg once per
 * derivative. The ffprobe JSON yields the first video stream that is not cover art, the first
 * audio stream and the duration. These feed the general info (width and height), the movie
 * metadata XML and the derivative commands. Each task is tried on its own: an exception is logged
 * and that task simply gets no result. Task types other than general info, av metadata and
 * derivative are skipped, and derivatives go to UUID-named files in the request's work folder.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.server.mediaprocessing.GeneralInfo;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audio and video through ffmpeg and ffprobe: clips and still frames as derivatives, the movie
 * metadata and the general info.
 */
public class FFmpegFacility extends MediaProcessingFacility
{
    private static final Logger log = Logger.getLogger(BaseClassServlet.class);

    private static FFmpegFacility instance = new FFmpegFacility();

    public static FFmpegFacility instance()
    {
        return instance;
    }

    private FFmpegFacility()
    {
    }

    public static String FFMPEG_FACILITY_ID = "FFMPEG_FACILITY";

    @Override
    public String facilityId()
    {
        return FFMPEG_FACILITY_ID;
    }

    @Override
    public Map<String, Result> process(MediaProcessorRequest request) throws Exception
    {
        checkProcessParameters(request);
        File file = request.getMediaFile();
        File workFolder = request.getWorkFolder();
        Map<String, Result> results = new HashMap<String, Result>();

        JSONObject probe = probe(file);
        JSONObject video = getStream(probe, "video");
        JSONObject audio = getStream(probe, "audio");
        // A missing format or duration gives 0, which makes a still frame seek to the very start.
        double duration = probe.optJSONObject("format") == null ? 0 : probe.getJSONObject("format").optDouble("duration", 0);

        for (Map.Entry<String, Task> entry : request.getTasks().entrySet())
        {
            Task task = entry.getValue();
            try
            {
                // Without a video stream the general info keeps the values of a new GeneralInfo.
                if (task.type == TaskType.generalInfo)
                {
                    GeneralInfo info = new GeneralInfo();
                    if (video != null)
                    {
                        info.width = video.optInt("width", 0);
                        info.height = video.optInt("height", 0);
                    }
                    results.put(entry.getKey(), new Result(info.toXml()));
                }
                else if (task.type == TaskType.metadata && task.metadataType == MetadataType.av)
                {
                    results.put(entry.getKey(), new Result(movieMetadata(duration, video, audio)));
                }
                else if (task.type == TaskType.derivative)
                {
                    File output = createDerivative(file, workFolder, task, video != null, duration);
                    if (output != null)
                        results.put(entry.getKey(), new Result(output));
                }
            }
            catch (Exception e)
            {
                log.error(request.getLoggingPrefix() + ": ffmpeg failed on " + file.getAbsolutePath(), e);
            }
        }
        return results;
    }

    private static JSONObject probe(File file) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add("ffprobe");
        command.add("-v");
        command.add("error");
        command.add("-print_format");
        command.add("json");
        command.add("-show_format");
        command.add("-show_streams");
        command.add(file.getAbsolutePath());
        String output = ProcessUtilities.invokeProcessAndReadOutputIntoString(command);
        // An empty answer parses as {}, so the stream lookups return null and the duration is 0.
        return new JSONObject(output.isEmpty() ? "{}" : output);
    }

    private static JSONObject getStream(JSONObject probe, String codecType)
    {
        // Returns the first stream of the requested type, or null when there is none.
        JSONArray streams = probe.optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length(); i++)
        {
            JSONObject stream = streams.getJSONObject(i);
            // cover art in audio files is a video stream marked attached_pic
            JSONObject disposition = stream.optJSONObject("disposition");
            if (codecType.equals(stream.optString("codec_type")) && (disposition == null || disposition.optInt("attached_pic", 0) == 0))
                return stream;
        }
        return null;
    }

    /** The movie metadata element that MediaProcessingResponse.getMovieMetadata reads. */
    private static String movieMetadata(double duration, JSONObject video, JSONObject audio)
    {
        double frameRate = 0;
        int colorDepth = 0;
        if (video != null)
        {
            // avg_frame_rate is a fraction; for example "30000/1001" gives about 29.97, while a
            // zero denominator leaves the rate at 0.
            String[] rate = video.optString("avg_frame_rate", "0/1").split("/");
            double denominator = rate.length > 1 ? Double.parseDouble(rate[1]) : 1;
            if (denominator > 0)
                frameRate = Double.parseDouble(rate[0]) / denominator;
            // Bits per sample times three channels; for example 8 gives 24, and a stream without
            // bits_per_raw_sample counts as 8.
            colorDepth = video.optInt("bits_per_raw_sample", 8) * 3;
        }
        StringBuilder sb = new StringBuilder("<movie><info");
        sb.append(" duration=\"").append(duration).append('"');
        sb.append(" frame-rate=\"").append(frameRate).append('"');
        sb.append(" color-depth=\"").append(video == null ? 0 : colorDepth).append('"');
        sb.append(" channels=\"").append(audio == null ? 0 : audio.optInt("channels", 0)).append('"');
        sb.append(" sample-rate=\"").append(audio == null ? 0 : audio.optInt("sample_rate", 0)).append('"');
        sb.append(" audio-codec=\"").append(audio == null ? "" : codecName(audio)).append('"');
        sb.append(" video-codec=\"").append(video == null ? "" : codecName(video)).append('"');
        sb.append("/></movie>");
        return sb.toString();
    }

    private static String codecName(JSONObject stream)
    {
        // Prefers the long codec name, and escapes &, < and " because the value is placed inside
        // an XML attribute.
        return stream.optString("codec_long_name", stream.optString("codec_name", "")).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * A JPEG derivative is a frame from the first tenth of the clip; any other format is a clip
     * of at most maxDuration seconds, scaled to the video dimensions. Audio gives no JPEG.
     */
    private static File createDerivative(File file, File workFolder, Task task, boolean hasVideo, double duration) throws Exception
    {
        // No format means a JPEG still; the lower-cased format also becomes the extension, so
        // "MP4" writes a .mp4 file.
        String format = task.format == null ? "jpeg" : task.format.toLowerCase();
        boolean still = "jpeg".equals(format) || "jpg".equals(format);
        if (still && !hasVideo)
            return null;

        File output = new File(workFolder, UUID.randomUUID().toString() + "." + (still ? "jpg" : format));
        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.add("-v");
        command.add("error");
        command.add("-y");
        if (still)
        {
            command.add("-ss");
            // Placing -ss before -i seeks the input, here to a tenth of the duration; for example
            // a 125-second clip gives 12.5.
            command.add(String.valueOf(duration / 10));
        }
        command.add("-i");
        command.add(file.getAbsolutePath());
        if (still)
        {
            command.add("-frames:v");
            command.add("1");
            // The still's bounds are cast to int, and a side of 0 or less skips scaling.
            addScale(command, (int)task.maxDimensionX, (int)task.maxDimensionY);
        }
        else
        {
            if (task.maxDuration > 0)
            {
                command.add("-t");
                // -t caps the clip length in seconds; a value of 0 or less keeps the full length.
                command.add(String.valueOf(task.maxDuration));
            }
            if (hasVideo)
            {
                // Audio-only input gets neither scaling nor a pixel format; video clips always get
                // yuv420p.
                addScale(command, task.maxVideoDimensionX, task.maxVideoDimensionY);
                command.add("-pix_fmt");
                command.add("yuv420p");
            }
        }
        command.add(output.getAbsolutePath());
        // ffmpeg's output is discarded, and success is judged only by a non-empty output file.
        ProcessUtilities.invokeProcessAndDiscardOutput(command);
        return output.exists() && output.length() > 0 ? output : null;
    }

    // fits the picture into x by y, keeping its aspect and even sides for the video encoders
    private static void addScale(List<String> command, int x, int y)
    {
        if (x <= 0 || y <= 0)
            return;
        command.add("-vf");
        // The first scale shrinks the picture into x by y without enlarging it (min with iw and
        // ih) and keeps its aspect; the second rounds both sides down to even numbers. For example
        // 1280x720 into 500x500 gives about 500x281, then 500x280.
        command.add("scale=w='min(" + x + ",iw)':h='min(" + y + ",ih)':force_original_aspect_ratio=decrease,scale=trunc(iw/2)*2:trunc(ih/2)*2");
    }
}
