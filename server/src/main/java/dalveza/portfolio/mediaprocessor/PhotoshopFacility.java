/*
 * Handles PSD files by rendering them to a JPEG workfile with the external quicktime-imager tool
 * and sending the tasks down the raster workfile path. process chooses the largest pixel size the
 * tasks ask for, or the image's own larger side when none asks, and converts at that size into the
 * request's work folder. It then fills in the PSD's horizontal resolution on derivative tasks that
 * ask for 0.0 and passes everything to Utilities.getResultsForRasterWorkfile. convertPSDToJPG
 * builds the tool's command line around getQTImagerPath, and resizeJPG runs one task against a
 * JPEG through a sub-request.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

// Reads in Photoshop (psd) files, and delegates further processing to other facilities

// this code requires the quicktime-imager tool

public class PhotoshopFacility extends MediaProcessingFacility {

    private static final Logger log = Logger.getLogger(BaseClassServlet.class);

    public static void main(String[] args) throws Exception {
        
    }
    
    private PhotoshopFacility() {
    }
    private static PhotoshopFacility instance = new PhotoshopFacility();
    public static PhotoshopFacility instance() {
        return instance;
    }
    /**
     * Identifier returned by facilityId.
     */
    public static String PHOTOSHOP_FACILITY_ID = "PHOTOSHOP_FACILITY";

    @Override
    public String facilityId() {
        return PHOTOSHOP_FACILITY_ID;
    }

    // Handle PSD file!  Convert to JPG here, then delegate tasks.

    @Override
    public Map<String, Result> process(MediaProcessorRequest request) throws Exception {
        checkProcessParameters(request);
        final File file = request.getMediaFile();
        final File workFolder = request.getWorkFolder();
        final Map<String, Task> tasks = request.getTasks();
        if (file == null || tasks == null || workFolder == null) {
            throw new Exception("bad parameters");
        }
        Map<String, Result> result = new HashMap<>();
        Utilities.ImageSizeInformation sizeInfo = null;

        //  First generate a temporary JPG file using the largest 
        //  dimension found in the task list
        //  then create a new task list based on that temporary file
        //  and then hand the new task list off for raster workfile
        //  processing.
        int maxPixelDimension = Utilities.getMaximumDimension(tasks);
        // A maximum of zero means no task asks for a size, so the PSD's own size is converted to
        // pixels along each axis and the larger side is used: for 3000 by 2400 pixels the maximum
        // is 3000.
        if (maxPixelDimension == 0) {
            // The size information read here is reused in the loop below, so the PSD is read for
            // its size at most once.
            sizeInfo = Utilities.getImageSizeInformation(file);
            int originalPixelWidth = Utilities.sizeToPixels(sizeInfo.x_dimension, sizeInfo.units, sizeInfo.x_resolution);
            int originalPixelHeight = Utilities.sizeToPixels(sizeInfo.y_dimension, sizeInfo.units, sizeInfo.y_resolution);
            maxPixelDimension = (originalPixelWidth > originalPixelHeight) ? originalPixelWidth : originalPixelHeight;
        }

        try {
            // The JPEG gets a random name inside the work folder, so several conversions can share
            // the folder; it is not deleted here.
            File workfile = new File(workFolder.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + ".jpg");
            convertPSDToJPG(Utilities.getServerHome().getAbsolutePath(), file.getAbsolutePath(), workfile.getAbsolutePath(), maxPixelDimension);

            //  If any of the derivative tasks originally specified for the psd file
            //  include a resolution parameter of 0.0, then this is a signal that these
            //  tasks should use the resolution as found in the size information of
            //  the psd file -- ie., the resolution of the object from which the
            //  workfiles are derived.
            Map<String, Task> workfileTasks = new HashMap<>();
            // Builds a separate task map with the same keys, so the results can be matched to the
            // caller's component names.
            for (Map.Entry<String, Task> entry : tasks.entrySet()) {
                Task task = entry.getValue();
                // A resolution of exactly 0.0 on a derivative task means "use the PSD's own
                // resolution".
                if (task.type == TaskType.derivative && task.resolution == 0.0) {
                    // The task is copied before it is changed, so the caller's task objects stay
                    // as they were; all other tasks are passed on as the same objects.
                    task = new Task(task);
                    if (sizeInfo == null) {
                        sizeInfo = Utilities.getImageSizeInformation(file);
                    }
                    // Only the horizontal resolution is taken, and it stands for both axes.
                    task.resolution = sizeInfo.x_resolution;
                }
                workfileTasks.put(entry.getKey(), task);
            }
            
            // The original PSD file is passed along with the JPEG workfile and the adjusted tasks.
            result = Utilities.getResultsForRasterWorkfile(request, workfile, workfileTasks, true, file);
            
        } catch (Exception e) {
            // The exception is logged and then rethrown unchanged, so the caller sees the original
            // error.
            log.error(e);
            throw e;
        }
        
        return result;

    }

    /**
     * Runs the tool with -i input, -o output, -m maximum dimension and -s the given server home.
     * The tool's text output is discarded, and a failure to launch or read it is logged and
     * rethrown. The executable's own location comes from getQTImagerPath, not from serverHome.
     */
    public static void convertPSDToJPG(String serverHome, String psdFile, String jpgFile, int maxDimension) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(getQTImagerPath());
        command.add("-i");
        command.add(psdFile);
        command.add("-o");
        command.add(jpgFile);
        command.add("-m");
        command.add(Integer.toString(maxDimension));
        command.add("-s");
        command.add(serverHome);
        try {
            log.debug("PhotoshopFacility.convertPSDToJPG command: " + command);
            ProcessUtilities.invokeProcessAndReadOutputIntoString(command);
        } catch (Exception ex) {
            log.error("Failed to read output of quicktime-imager", ex);
            throw ex;
        }
    }

    /**
     * Any exception from Manifest.getServerHome is ignored and treated like a null result.
     */
    private static String getQTImagerPath() {
        File serverHome = null;
        try {
            serverHome = Manifest.getServerHome();
        } catch (Exception ex) {
            //Intentionally ignored
        }
        // Without a server home, a fixed install folder for the current OS is used instead.
        if (serverHome == null) {
            if (SystemUtils.IS_OS_WINDOWS) {
                serverHome = new File("C:\\Program Files (x86)\\Dalveza\\Portfolio Server");
            } else {
                serverHome = new File("/Applications/Dalveza/Portfolio Server");
            }
        }
        // The executable lives under applications/media-engine/Bin/quicktime-imager below the
        // server home, with .exe added on Windows.
        return serverHome.getAbsolutePath()
                + File.separator + "applications"
                + File.separator + "media-engine"
                + File.separator + "Bin"
                + File.separator + "quicktime-imager"
                + File.separator + "quicktime-imager" + (SystemUtils.IS_OS_WINDOWS ? ".exe" : "");
    }

    /**
     * Runs a copy of one task against a JPEG and returns that task's Result, or null if the
     * handler left none under its key.
     */
    public static Result resizeJPG(MediaProcessorRequest request, Task task, File jpg) throws Exception {
        final MediaHandler jpgHandler = MediaHandler.getInstanceForFile(jpg);
        final Map<String, Task> tasks = new HashMap<>();
        final Task t = new Task(task);
        final String name = UUID.randomUUID().toString();
        tasks.put(name, t);
        // The sub-request works on the JPEG but keeps the parent request's work folder.
        final MediaProcessorRequest jpgRequest = MediaHandler.createSubRequest(request, jpg, tasks, request.getWorkFolder());
        jpgRequest.description = "Resizing JPG derivative";
        Map<String, Result> imgResults = null;
        try {
            imgResults = jpgHandler.handleMedia(jpgRequest);
        } finally {
            // popSubrequest runs in finally so that it follows createSubRequest even when handling
            // throws.
            request.popSubrequest();
        }
        final Result result = imgResults.get(name);
        return result;
    }

}
