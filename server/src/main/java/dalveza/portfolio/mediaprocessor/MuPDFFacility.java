package dalveza.portfolio.mediaprocessor;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Singleton facility that renders only the first page of a PDF to a temporary PNG with mudraw,
 * then builds every requested derivative from that one raster.
 */
public class MuPDFFacility extends MediaProcessingFacility {

  public static String MUPDF_FACILITY_ID = "MUPDF";

  private static final Logger log = Logger.getLogger(MuPDFFacility.class);
  
  private MuPDFFacility() {}

  private static final MuPDFFacility instance = new MuPDFFacility();

  public static MuPDFFacility instance() { return instance; }

  @Override
  public Map<String, Result> process(MediaProcessorRequest request) throws Exception {

    checkProcessParameters(request);

    File workFolder = request.getWorkFolder();
    
    File source = request.getMediaFile();
    
    Map<String, Task> tasks = request.getTasks();

    // The same value is passed as both width and height, so the PNG fits a square box sized to the
    // largest dimension any task asks for.
    int maxPixelDimension = Utilities.getMaximumDimension(tasks);

    boolean transparent = true;

    for (Map.Entry<String, Task> entry : request.getTasks().entrySet())
    {
      Task t = entry.getValue();
      if (t.type != TaskType.derivative)
        throw new Exception("Unsupported task type " + t.type);
      if (t.format.equals("DNG") || t.format.equals("PDF"))
        throw new Exception("Unsupported derivative format specified: " + t.format);
      else if ("JPEG".equals(t.format) || t.format.equals("BMP") || t.format.equals("EPS")) {
        // if the output format of any task doesn't support transparency, don't bother asking mudraw to produce an alpha channel
        transparent = false;
      }
    }

    File png = null;

    png = new File(workFolder, UUID.randomUUID().toString() + ".png");

    int mupdfResult = createPNGFromPDF(source, maxPixelDimension, maxPixelDimension, png, transparent);
    // A nonzero exit code, including -1 when the invocation threw, is logged and reported as a
    // failure instead of building results from the PNG path.
    if (mupdfResult != 0) {
      String path = source == null ? "null source" : source.getAbsolutePath();
      log.error("mupdf returned " + mupdfResult + " for file " + path);
      throw new Exception("mupdf returned " + mupdfResult + " for file " + path);
    }
    
    return Utilities.getResultsForRasterWorkfile(request, png, request.getTasks(), false, null);
  }

  @Override
  public String facilityId() {
    return MUPDF_FACILITY_ID;
  }

  /**
   * Create an image from a PDF using MuDraw. MuDraw behavior is controlled with a number of options:
   * -o specifies the output file location
   * -w specifies the desired maximum width of the output (automatic if omitted)
   * -h specifies the desired maximum height of the output (automatic if omitted)
   * -c specifies the desired colorspace
   *
   * @param source Source PDF file.
   * @param maxWidth Maximum width of the resulting image
   * @param maxHeight Maximum height of the resulting image
   * @param target Resulting image location
   * @param transparent specifies if the drawing should have an alpha channel or not
   * @return int exit code
   */
  public static int createPNGFromPDF (File source, int maxWidth, int maxHeight, File target, boolean transparent) {

    if (null == source)
      throw new IllegalArgumentException ("source cannot be null.");

    if (null == target)
      throw new IllegalArgumentException ("target cannot be null.");

    List<String> command = new ArrayList<String>();

    command.add(getMudrawPath());
    command.add("-o");
    command.add(target.getAbsolutePath());

    // Zero or a negative value leaves this option out, so mudraw picks the size on its own.
    if (maxWidth > 0) {
      command.add("-w");
      command.add(Integer.toString(maxWidth));
    }

    if (maxHeight > 0) {
      command.add("-h");
      command.add(Integer.toString(maxHeight));
    }

    // Without transparency no -c option is passed and mudraw uses its default colorspace.
    if (transparent) {
      command.add("-c");
      command.add("rgba");
    }

    command.add(source.getAbsolutePath());

    // Only the first page is rendered; mupdf starts page numbering at 1
    command.add("1");

    // Stays -1 if the invocation throws; the exception is logged, not rethrown.
    int result = -1;

    try {
      result = invokeMuDrawAndWriteOutputToFile(command);
    } catch (Exception ioe) {
      log.error(ioe);
    }

    return result;

  }

  /**
   * Run MuDraw with the given command line, discarding its console output.
   * @param command command to execute.
   * @return int exit code of the command.
   * @throws Exception MuDraw threw an exception as it executed.
   */
  private static int invokeMuDrawAndWriteOutputToFile (List<String> command) throws Exception {

    ProcessBuilder builder = new ProcessBuilder();

    builder.command(command);

    return ProcessUtilities.invokeProcessAndDiscardOutput(command);
  }

  private static String getMudrawPath()
  {
    File serverHome = null;
    
    try {
      serverHome = Manifest.getServerHome();
    } catch (Exception e) {
    }

    // Falls back to the fixed install folder when the server home lookup throws or returns null.
    if (serverHome == null)
      serverHome = new File("/Applications/Dalveza/Portfolio Server");

    return serverHome.getAbsolutePath() + File.separator + "applications" + File.separator + "media-engine" + File.separator + "Bin" + File.separator + (SystemUtils.IS_OS_WINDOWS ? "mudraw.exe" : "mudraw");  
  }
}
