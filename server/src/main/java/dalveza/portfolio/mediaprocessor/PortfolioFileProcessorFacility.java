/*
 * Converts files of many formats into a JPEG workfile with the external portfolio-file-processor
 * tool, then sends the derivative and generalInfo tasks to the JPEG handler through a sub-request.
 * Plain-text inputs are first cut down to a copy of about the first 64 KB in the work folder, and
 * that copy is deleted as soon as the tool finishes. The tool renders page 1 within a square bound
 * equal to the largest size any task asks for. If a forwarded task wants metadata saved,
 * copyMetadataExifTool is applied to the JPEG before the handoff. The facility is a singleton
 * reached through instance().
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

// Converts a file to a JPEG workfile with portfolio-file-processor, and delegates
// further processing to the JPEG handler

public class PortfolioFileProcessorFacility extends MediaProcessingFacility {

    private static final Logger log = Logger.getLogger(PortfolioFileProcessorFacility.class);
    private static PortfolioFileProcessorFacility instance = new PortfolioFileProcessorFacility();

    public static PortfolioFileProcessorFacility instance() {
        return instance;
    }

    // Use the Singleton pattern
    private PortfolioFileProcessorFacility() {
    }

    /**
     * Identifier returned by facilityId.
     */
    public static String PORTFOLIO_FILE_PROCESSOR_FACILITY_ID = "PORTFOLIO_FILE_PROCESSOR_FACILITY";

    @Override
    public String facilityId() {
        return PORTFOLIO_FILE_PROCESSOR_FACILITY_ID;
    }

    // Handle various formats!  Convert to JPG here, then delegate tasks.
    @Override
    public Map<String, Result> process(MediaProcessorRequest request) throws Exception {
        checkProcessParameters(request);
        final File originalFile = request.getMediaFile();
        String extension = Utilities.getExtension(originalFile);
        File file = originalFile;
        final File workFolder = request.getWorkFolder();

        // Only inputs whose extension counts as plain text get a shortened working copy; every
        // other file goes to the tool as it is.
        if (MediaTypes.isPlainTextExtension(extension)) {
            // plain text files are processed from a working copy
            // holding at most the first 64 KB of the original
            file = new File(workFolder.getAbsolutePath() + File.separator +  UUID.randomUUID().toString() + "." + extension);
            try (InputStream is = new FileInputStream(originalFile); OutputStream os = new FileOutputStream(file)) {
                byte[] buffer = new byte[32768];
                int nbytes;
                int totalBytes = 0;
                int MAX_WORKING_FILE_SIZE = 64 * 1024;
                // The cap is checked before each read, so the copy can run past it by up to one
                // buffer. Reads of 32768 bytes stop after two reads at exactly 65536, but a short
                // first read of 40000 lets a second read add up to 32768 more.
                while (totalBytes < MAX_WORKING_FILE_SIZE && (nbytes = is.read(buffer)) > 0) {
                    totalBytes += nbytes;
                    os.write(buffer, 0, nbytes);
                }
            }
        }

        final Map<String, Task> tasks = request.getTasks();
        // Note what tasks need to be passed off to the JPEG handler:
        // 1. All derivative tasks
        // 2. All generalInfo tasks

        final Map<String, Task> tasksForJpegHandler = new HashMap<>();
        // The bound is taken over all tasks, including those that are not forwarded below.
        final int maxPixelDimension = Utilities.getMaximumDimension(tasks);
        boolean saveMetadata = false;
        for (String componentName : tasks.keySet()) {
            final Task task = tasks.get(componentName);
            // Tasks of any other type are neither run here nor forwarded, so they get no result.
            if (TaskType.derivative == task.type || TaskType.generalInfo == task.type) {
                tasksForJpegHandler.put(componentName, task);
                // One forwarded task asking to save metadata is enough to copy metadata onto the
                // shared workfile.
                if (task.saveMetadata) {
                    saveMetadata = true;
                }
            }
        }

        // Create the workfile

        final List<String> command = new ArrayList<>();
        command.add(getPortfolioFileProcessorPath());
        command.add("inputfile=" + file.getAbsolutePath());
        String tempFilePath = workFolder.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + ".jpg";
        File tempFile = new File(tempFilePath);
        command.add("outputfile=" + tempFilePath);
        // Only the first page is rendered, fitted within a square bound on both axes.
        command.add("pagenumber=1");
        command.add("maxwidth=" + maxPixelDimension);
        command.add("maxheight=" + maxPixelDimension);
        String commandOutput = null;
        try {
            // The tool's text output is captured, but success is judged below only by whether the
            // JPEG exists.
            commandOutput = ProcessUtilities.invokeProcessAndReadOutputIntoString(command);
        } finally {
            // clean up the temporary version of a plain text file
            if (file != originalFile) {
                // Only the shortened copy is deleted, and it is deleted even if the tool fails;
                // the original file is never removed.
                file.delete();
            }
        }

        if (!commandOutput.isEmpty()) {
            log.debug(file.getAbsolutePath() + ": portfolio-file-processor reports: " + commandOutput);
        }
        // A missing output file is the one failure check on the tool.
        if (!tempFile.exists()) {
            throw new Exception("portfolio-file-processor failed to produce output for file " + file.getAbsolutePath());
        }
        if (saveMetadata) {
            Utilities.copyMetadataExifTool(file.getAbsolutePath(), tempFilePath);
        }
        // Pass the workfile and JPEG task list off to the JPEG handler
        final MediaHandler jpegHandler = MediaHandler.getInstanceForFile(tempFile);
        if (jpegHandler == null) {
            throw new Exception("no jpeg handler found very bad");
        }
        // The sub-request reuses the parent's work folder, and the matching popSubrequest runs in
        // finally.
        final MediaProcessorRequest jpegRequest = MediaHandler.createSubRequest(request, tempFile, tasksForJpegHandler, workFolder);
        jpegRequest.description = "Processing JPEG from portfolio-file-processor";
        Map<String, Result> results;
        try {
            results = jpegHandler.handleMedia(jpegRequest);
        } finally {
            request.popSubrequest();
        }

        // The forwarded tasks keep their original component names as keys, so the JPEG handler's
        // results map directly back to the caller's tasks.
        return results;
    }

    /**
     * The executable lives under applications/media-engine/Bin/portfolio-file-processor below the
     * server home, with .exe added on Windows.
     */
    private static String getPortfolioFileProcessorPath() {
        return Utilities.getServerHome().getAbsolutePath()
                + File.separator + "applications"
                + File.separator + "media-engine"
                + File.separator + "Bin"
                + File.separator + "portfolio-file-processor"
                + File.separator + (SystemUtils.IS_OS_WINDOWS ? "portfolio-file-processor.exe" : "portfolio-file-processor");
    }

}
