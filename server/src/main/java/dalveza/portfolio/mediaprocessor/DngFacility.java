/*
 * Turns each derivative task of a request into a DNG by running the external dng-writer program
 * once per task, and ignores all other task types. The command is built from the media file, a
 * fresh UUID-named output in the request's work folder and the task's DNG options, each passed as
 * a name=value argument. A failed run is only logged, and a result is returned only for outputs
 * that exist afterwards, so tasks that produced nothing get no entry. One shared instance serves
 * all requests.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.util.ProcessUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

/**
 * DNG derivatives, written by the engine's dng-writer program from the media file with the
 * task's DNG settings.
 */
public class DngFacility extends MediaProcessingFacility
{
    private static final Logger log = Logger.getLogger(BaseClassServlet.class);

    private static DngFacility instance = new DngFacility();

    public static DngFacility instance()
    {
        return instance;
    }

    private DngFacility()
    {
    }

    public static String DNG_FACILITY_ID = "DNG_FACILITY";

    @Override
    public String facilityId()
    {
        return DNG_FACILITY_ID;
    }

    @Override
    public Map<String, Result> process(MediaProcessorRequest request) throws Exception
    {
        // Checked before the media file and work folder are read from the request.
        checkProcessParameters(request);
        File file = request.getMediaFile();
        Map<String, Result> results = new HashMap<String, Result>();

        for (Map.Entry<String, Task> entry : request.getTasks().entrySet())
        {
            Task task = entry.getValue();
            if (task.type != TaskType.derivative)
                continue;

            File output = new File(request.getWorkFolder(), UUID.randomUUID().toString() + ".dng");
            List<String> command = new ArrayList<String>();
            command.add(getDngWriterPath());
            command.add("inputfile=" + file.getAbsolutePath());
            command.add("outputfile=" + output.getAbsolutePath());
            // embedraw is always passed, while the optional settings below are left out when they
            // are null.
            command.add("embedraw=" + task.dngEmbedRaw);
            if (task.dngJpegPreview != null)
                command.add("jpegpreview=" + task.dngJpegPreview);
            if (task.dngCameraRawVersion != null)
                command.add("camerarawversion=" + task.dngCameraRawVersion);
            if (task.compressionType != null)
                command.add("compression=" + task.compressionType);
            try
            {
                // Whatever the program prints is only logged at debug level; success is judged by
                // the output file, not by this report.
                String report = ProcessUtilities.invokeProcessAndReadOutputIntoString(command);
                if (!report.isEmpty())
                    log.debug(file.getAbsolutePath() + ": dng-writer reports: " + report);
            }
            catch (Exception e)
            {
                log.error(request.getLoggingPrefix() + ": dng-writer failed on " + file.getAbsolutePath(), e);
            }
            // The file's existence is the only test, so a task whose run threw can still yield a
            // result if the file was written.
            if (output.exists())
                results.put(entry.getKey(), new Result(output));
        }
        return results;
    }

    private static String getDngWriterPath()
    {
        // For example <engine>/Bin/dng-writer/dng-writer.exe on Windows and
        // <engine>/Bin/dng-writer/dng-writer elsewhere.
        return Utilities.getMediaEnginePath() + File.separator + "Bin" + File.separator + "dng-writer"
            + File.separator + (SystemUtils.IS_OS_WINDOWS ? "dng-writer.exe" : "dng-writer");
    }
}
