package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.server.mediaprocessing.GeneralInfo;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Logger;

/**
 * Runs the dcraw executable to turn a raw file into a TIFF workfile, from which derivatives and
 * general info are produced.
 */
public class DCRawFacility extends MediaProcessingFacility
{

	private static final Logger log = Logger.getLogger(BaseClassServlet.class);

	public static void main(String [] args) throws Exception
	{
		String s = "/Users/Shared/Portfolio/cat Files/def/DSC_0005.NEF";
		convertRAWToTIFF(s, "/Users/jdoe/t.tiff", false);
	}

private DCRawFacility() {
	
}

private static DCRawFacility instance = new DCRawFacility();

static public DCRawFacility instance() {
	return instance;

}

public static String DCRAW_FACILITY_ID = "DCRAW_FACILITY";
@Override
public String facilityId() {
	return DCRAW_FACILITY_ID;
}

@Override
public Map<String, Result> process(MediaProcessorRequest request) throws Exception {

	checkProcessParameters(request);
	
	File workFolder = request.getWorkFolder();
	File file = request.getMediaFile();	
	Map<String, Task> originalTasks = request.getTasks();
	
	// Works on a copy with a random UUID name in the work folder, keeping the extension because
	// the dcraw flags are chosen by extension.
	String tempPath = workFolder.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + "." + getExtension(file.getAbsolutePath());
	File tempFile = new File(tempPath);
	FileUtils.copyFile(file, tempFile);
	
	boolean saveMetadata = false;
	boolean useHalfSize = false;
	
	// A negative maximum means no derivative needs a raster; a general-info task still forces the
	// workfile.
	int maxDerivativeSize = Utilities.getMaximumDimension(originalTasks);
	boolean createWorkfile = maxDerivativeSize >= 0;

	Map<String, Task> tasks = new HashMap<String, Task>();
	for (String name : originalTasks.keySet()) {
		
		Task task = originalTasks.get(name);
		
		// Tasks are copied, so resetting orientation below leaves the caller's tasks untouched.
		tasks.put(name, new Task(task));
		
		if (task.type == TaskType.derivative) {
			if (task.saveMetadata)
				saveMetadata = true;
		} else if (task.type == TaskType.generalInfo)
			createWorkfile = true;

	}

	// Half size is used when no derivative exceeds 1024 pixels, e.g. a 4752 x 3168 raw gives a
	// 2376 x 1584 TIFF.
	if (createWorkfile && maxDerivativeSize <= 1024)
		useHalfSize = true;

	int [] widthAndHeight = null;
	Map<String, Result> result = new HashMap<String, Result>();
	
	// Any exception in this block is logged, and the results gathered so far are returned instead
	// of being thrown.
	try
	{
		// dcraw is queried without -h, so general info reports the full output size rather than
		// the half-size TIFF's.
		if (useHalfSize)
			widthAndHeight = getOutputSize(tempFile.getAbsolutePath());

		
		if (createWorkfile) {
			
			File tiffFile = new File(workFolder.getAbsolutePath() + File.separator + UUID.randomUUID().toString() + ".tif");
			
			convertRAWToTIFF(tempFile.getAbsolutePath(), tiffFile.getAbsolutePath(), useHalfSize);
			
			// A missing TIFF is only logged; the failure that follows is caught below.
			if (!tiffFile.exists()) {
				log.error("DCRawFacility.process failed to generate TIFF");
			}
			
			if (saveMetadata) {
				// Metadata comes from the original file, not the temporary copy.
				Utilities.copyMetadataExifTool(file.getAbsolutePath(), tiffFile.getAbsolutePath()); 
			}
			
			for (Map.Entry<String, Task> entry : tasks.entrySet()) {
				
				Task task = entry.getValue();
				
				if (task.type == TaskType.generalInfo || task.type == TaskType.derivative)
					task.orientation = 1;	// DCRaw has rotated the image according to Orientation flags so don't rotate again.
			}
	
			Map<String, Result> tiffResults = Utilities.getResultsForRasterWorkfile(request, tiffFile, tasks, true, null);

				for (String name : tiffResults.keySet()) {
		
					Result r = tiffResults.get(name);
					Task t = tasks.get(name);
					
					if (t.type == TaskType.derivative) {
						
						result.put(name, r);
						
					} else if (t.type == TaskType.generalInfo) {
						
						if (widthAndHeight != null) {
							
							GeneralInfo info = new GeneralInfo();
							info.fromXml(r.getText());
							info.width = widthAndHeight[0];
							info.height = widthAndHeight[1];
							// Resolution is fixed at 72 whenever the size comes from dcraw.
							info.hres = 72;
							info.vres = 72;
							
							r.setText(info.toXml());
						}
						
						result.put(name, r);
					}
				}
				
			
		}
	}
	catch (Exception e)
	{
		log.error(e);
	}

	return result;
}


/**
 * Builds the dcraw command with flags picked by file extension, streams the TIFF from stdout into
 * tiffFile and returns dcraw's exit code.
 */
public static long convertRAWToTIFF(String rawFile, String tiffFile, boolean bUseHalfSizeOption) throws Exception
{

/* 
 * convert raw to tiff
usage:  dcraw [-v] [-w] [-c] [-a] [-s image_number]
               [-r mul0 mul1 mul2 mul3] [-b bright] [-q quality]
               [-T] raw_files...
	-v		Print verbose messages
	-c		Write image data to standard output
	-e		Extract embedded thumbnail image
	-T		Write TIFF instead of PPM
 */

	List<String> command = new ArrayList<String>();		
	command.add(getDCRawPath());

/*	-a		Average the whole image for white balance
	-w		Use camera white balance, if possible
*/
	if (isMEF(rawFile) || isDngImage(rawFile))
		{
		command.add("-a");  
		}
	else {
		if (false == isCanonEOS1DS(rawFile)) // no camera white balance for .tif files
			command.add("-w");
		}

// -p embed        Use the input profile embedded in the RAW file, if any
	command.add("-p");
	command.add("embed");

	command.add("-b"); 	// Set brightness to n (default=1.000000)
	command.add("1.72000000");

	command.add("-q"); 	// Set the interpolation quality:
						// 0 - linear interpolation
						// 1 - VNG interpolation
						// 2 - PPG interpolation
						// 3 - AHD interpolation (default)
	command.add("0"); 	// Set the interpolation quality:

	command.add("-W"); 	// Don't automatically brighten the image

	if (bUseHalfSizeOption && !isRAF(rawFile)) // not used for .raf files
		command.add("-h"); 	// Half-size color image (3x faster than -q 0)

	command.add("-T"); // Write TIFF instead of PPM

	// Standard output is redirected into the target file by the process builder.
	command.add("-c"); // Write image data to standard output

	long exitCode = invokeDcRawAndWriteOutputToFile(rawFile, tiffFile, command);
	
	return exitCode;

}

	/**
	 * Returns {width, height}; both stay 0 when the size line is missing or incomplete. A
	 * non-numeric part throws NumberFormatException.
	 */
	public static int [] getOutputSize(String rawFile) throws Exception
	{
		// If we want to determine size of output before running the command we can add next options:
		//    -i            Identify only, then exit
		//    -v            Print verbose messages
		// output will be similar to this one: "Image size: 4752 x 3168 Output size: 2376 x 1584"
	
		int [] result = new int[2];
		result[0] = 0;
		result[1] = 0;
		
		List<String> command = new ArrayList<String>();		
		command.add(getDCRawPath());
		command.add("-i");
		command.add("-v");
		    
		ByteArrayOutputStream baos = invokeDcRawAndReadOutputIntoMemory(command, rawFile);
		
		String output = baos.toString("UTF-8");

		if (output != null) {
		
			String kOutputSizeToken = "Output size:";
			int pos = output.indexOf(kOutputSizeToken);
			if (pos >= 0) {
				
				// Requires a line break after the token; a final line without one leaves the size
				// at 0.
				int pos2 = output.indexOf('\n',  pos + kOutputSizeToken.length());
				if (pos2 > 0) {
					
					// For "Output size: 2376 x 1584" this leaves "2376 x 1584", which is split on
					// spaces into 2376 and 1584.
					output = output.substring(pos + kOutputSizeToken.length(), pos2).trim();
					
					pos2 = output.indexOf(' ');
					if (pos2 > 0) {
					
						result[0] = Integer.parseInt(output.substring(0, pos2));
						pos = pos2 + 1;
						pos2 = output.indexOf(' ', pos);
						if (pos2 > 0) {
							// Height is the text after the second space, skipping the "x".
							result[1] = Integer.parseInt(output.substring(pos2 + 1).trim());
						}
	
					}
				}
				
			}

		}
		
		return result;
	}
	
	/**
	 * dcraw writes the embedded thumbnail to stdout, redirected into jpgFile; the exit code is not
	 * returned.
	 */
	public static void extractEmbeddedJPG(String dngFile, String jpgFile) throws Exception
	{
		/*	-e		Extract embedded thumbnail image
			-c		Write image data to standard output
			-T		Write TIFF instead of PPM
		 	raw_files...
		*/
		List<String> command = new ArrayList<String>();		
		command.add(getDCRawPath());
		command.add("-e");
		command.add("-c");
		command.add("-T");
		    
		invokeDcRawAndWriteOutputToFile(dngFile, jpgFile, command);
	}
	
	
	private static ByteArrayOutputStream invokeDcRawAndReadOutputIntoMemory(List<String> command, String inputFile) throws Exception
	{
		// Appends to the caller's list, so each command list serves one invocation.
		command.add(inputFile);
		
	    return ProcessUtilities.invokeProcessAndReadOutputIntoMemory(command);
	}
	
	private static int invokeDcRawAndWriteOutputToFile(String inputFile, String outputFile, List<String> command) throws Exception
	{
		// The input file must come last, after all flags.
		command.add(inputFile);
		ProcessBuilder builder = new ProcessBuilder();
		builder.redirectOutput(new File(outputFile));
		builder.command(command);

		Process process = builder.start();
		
		// Blocks until dcraw exits.
		return process.waitFor();
		
	}

	private static String getDCRawPath()
	{
		// Resolves to <server home>/applications/media-engine/Bin/dcraw/dcraw, with dcraw.exe on
		// Windows.
		return Utilities.getServerHome().getAbsolutePath() + File.separator + "applications" + File.separator + "media-engine" + File.separator + "Bin" + File.separator + "dcraw"
				+ File.separator + (SystemUtils.IS_OS_WINDOWS ? "dcraw.exe" : "dcraw");
	}
	
	/**
	 * Decided by the tif extension alone.
	 */
	static boolean isCanonEOS1DS(String path)
	{
		return isExtension(path, "tif");
	}

	static boolean isX3F(String path)
	{
		return isExtension(path, "x3f");
	}

	static boolean isFFF(String path)
	{
		return isExtension(path, "fff");
	}
	
	
	static boolean isMEF(String path)
	{
		return isExtension(path, "mef");
	}

	static boolean isRAF(String path)
	{
		return isExtension(path, "raf");
	}
	
	static boolean isDngImage(String path)
	{
		return isExtension(path, "dng");
	}
	

}
