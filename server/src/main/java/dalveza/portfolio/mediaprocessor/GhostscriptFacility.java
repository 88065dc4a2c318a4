/*
 * Inspects PostScript/EPS files and renders them through an external Ghostscript process, then
 * hands the rendered JPEG to the shared raster path for the requested derivatives. `process` first
 * parses DSC header comments with `getGeneralInfo` to learn the bounding box, colorspace and page
 * count. It derives a rendering resolution from that box, pipes the file to Ghostscript on stdin
 * and passes the output image to `Utilities.getResultsForRasterWorkfile`. A second pass answers
 * generalInfo tasks from the same parsed info and extracts document text with Ghostscript's
 * txtwrite device. All callers share the single instance.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.preferences.PortfolioPreferencesInitializer;
import dalveza.portfolio.server.mediaprocessing.GeneralInfo;
import dalveza.portfolio.server.mediaprocessing.HttpConstants;
import dalveza.portfolio.util.ProcessUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;

public class GhostscriptFacility extends MediaProcessingFacility
{
	//	The constructor is private in order to create a singleton.
	private	GhostscriptFacility ()
	{}
	
	private	static	GhostscriptFacility	instance = new GhostscriptFacility ();
	
	public	static	GhostscriptFacility	instance ()
	{
		return	instance;
	}
	
	public	static	String	GHOSTSCRIPT_FACILITY_ID = "GHOSTSCRIPT_FACILITY";

	@Override
	public	String	facilityId ()
	{
		return	GHOSTSCRIPT_FACILITY_ID;
	}

	/**
	 * Finds the first occurrence of commentKey and returns the trimmed text up to the next "%%" or
	 * the end of contents, or null if the key is absent; e.g. "%%BoundingBox: 0 0 612
	 * 792\n%%Title" gives "0 0 612 792".
	 */
	private	static	String	getCommentValue (String contents, String commentKey)
	{
		int	pos = contents.indexOf (commentKey);
		String	value;
		if (pos != -1)
		{
			int	pos2 = contents.indexOf ("%%", pos + commentKey.length ());
			if (pos2 == -1)
				pos2 = contents.length ();
			value = contents.substring (pos + commentKey.length (), pos2);
			return	value.trim ();
		}
		return	null;
	}

	//	We are only interested in the header and the comments,
	//	so replace every byte outside 7-bit ASCII with a space
	//	before the buffer is scanned as text.
	//
	private	static	void	ensureLowerAscii (byte [] bytes, int len)
	{
		// Java bytes are signed, so values 128–255 are negative; the <= 0 test catches them and
		// NUL as well.
		for (int i = 0; i < len; ++ i)
			if (bytes [i] <= 0)
				bytes [i] = (byte)' ';
	}

	/**
	 * Returns null for an empty file and throws if the first read yields nothing; otherwise
	 * returns info built only from DSC comments, with nimages defaulting to 1.
	 */
	private	static	GeneralInfo	getGeneralInfo (File file, File workFolder) throws Exception
	{
		String	beginning = null, ending = null;

		GeneralInfo result = new GeneralInfo ();
		
		long	len = file.length ();
		if (len == 0)
			return	null;
		
		//	To simplify matters we will just load the first 512K and the last 512K.
		try (RandomAccessFile	in = new RandomAccessFile (file, "r"))
		{
			byte	buffer [] = new byte [512000];
			int	r = buffer.length;
			if (len < r)
				r = (int)len;

			int	n = in.read (buffer, 0, r);
			if (n <= 0)
				throw (new Exception ("unable to read from file " + file.getAbsolutePath ()));
			ensureLowerAscii (buffer, n);
			beginning = new String (buffer, 0, n, "UTF-8");

			// The tail is read only when the file is larger than one buffer, and then a full
			// buffer is always read, so for files under two buffers the head and tail overlap.
			if (r < len)
			{
				r = buffer.length;
				if (len < r)
					r = (int)len;

				in.seek (len - r);
				n = in.read (buffer, 0, r);
				if (n > 0)
				{
					ensureLowerAscii (buffer, n);
					ending = new String (buffer, 0, n, "UTF-8");
				}
			}

			// A value of "(atend)" means the box is given in the trailer; that case and a missing
			// comment leave width and height untouched.
			String	box = getCommentValue (beginning, "%%BoundingBox:");
			if (box != null && !"(atend)".equals (box))
			{
				int	[]coords = new int [4];
				int	i, pos, pos2;

				// Splits on single spaces into at most four integers; any missing value stays 0,
				// e.g. "0 0 612 792" gives width 612 and height 792 points.
				for (pos = 0, i = 0; i < 4; ++ i, pos = pos2 + 1)
				{
					if (pos >= box.length ())
						break;
					pos2 = box.indexOf (' ', pos);
					if (pos2 == -1)
						pos2 = box.length ();
					coords [i] = new Integer (box.substring (pos, pos2).trim ());
				}

				result.width = coords [2] - coords [0];
				result.height = coords [3] - coords [1];
			}
			
			// Any DocumentProcessColors comment, whatever its value, marks the document as CMYK.
			String	processColors = getCommentValue (beginning, "%%DocumentProcessColors:");
			if (processColors != null)
				result.colorspace = "CMYK";
			
			result.nimages = 1;
			String	pages = "%%Pages:";
			pages = getCommentValue (beginning, "%%Pages:");
			// A page count is only taken from the trailer when the header defers it with
			// "(atend)"; otherwise nimages stays 1.
			if ("(atend)".equals (pages) && (ending != null))
			{
				pages = getCommentValue (ending, "%%Pages:");
				if (pages != null)
					result.nimages = new Integer (pages);
			}
		}
		
		return	result;
	}
	
	//	Environment used when running Ghostscript on the Mac.
	static	Map <String, String> macGhostscriptEnvironment = new HashMap <String, String> ();
	/**
	 * Runs at class load, so the Ghostscript folder and ImageMagick home must be resolvable by
	 * then; DYLD_LIBRARY_PATH lets the bundled binary find its libraries and GS_LIB points it at
	 * its init files and fonts.
	 */
	static
	{
		macGhostscriptEnvironment.put ("DYLD_LIBRARY_PATH",
			getGhostscriptFolder  () +
			":" + Utilities.getImageMagickHome () + "/lib");

		// set the ghostscript environment variables.
		macGhostscriptEnvironment.put ("GS_LIB", getGhostscriptFolder () +
			"/Resource/Init:" + getGhostscriptFolder () +
			"/Resource/Font:" + "/Library/Fonts");
	}

	/**
	 * Returns null instead of throwing when the buffered output can't be decoded, so it can be
	 * called safely inside log messages.
	 */
	private static String byteArrayOutputStreamToText(ByteArrayOutputStream baos) {
		String result = null;
                try {
                    result = new String(baos.toByteArray(), "UTF-8");
                }catch(Exception e)
                {
                    Utilities.getLogger().error("Unable to convert output to text.", e);
                }

                return result;
            }

	@Override
        public	Map <String, Result>	process (MediaProcessorRequest request) throws Exception
	{
		// Mutating the tasks in the request is avoided; work proceeds on the maps built below.
		checkProcessParameters (request);

		File	workFolder = request.getWorkFolder ();

		File	file = request.getMediaFile ();
		Map <String, Task>	tasks = request.getTasks ();

		Map <String, Result>	results = new HashMap <String, Result> ();

		//	scan for derivative tasks first
		Map <String, Task>	derivativeTasks = new HashMap <String, Task> ();
		Task	task;
		for (String key : tasks.keySet ())
		{
			task = tasks.get (key);
			// Derivative tasks are held as new Task objects built from the originals, so the
			// resolution filled in later is set on these objects and not on the request's entries.
			if (task.type == TaskType.derivative)
				derivativeTasks.put (key, new Task (task));
		}

		GeneralInfo	info = null;
		double	resolution = 200;
                ByteArrayOutputStream gsOutput;
		// DSC parsing only happens here when a derivative is requested; otherwise the generalInfo
		// branch of the later loop parses lazily.
		if (!derivativeTasks.isEmpty ())
                    info = getGeneralInfo(file, workFolder);
		if (info != null)
		{
                    // 200 dpi by default.
                    if (info.width > 0 && info.height > 0) {
                        //  The bounding box is in points (72 per inch).
                        //  Scale the resolution so the rendered image fits the largest requested dimension.

                        //
                        // now get the ghostscript resolution
                        double tmpres = 72;
                        // Example: a 612 by 792 point box and a requested maximum of 2048 give
                        // factors 3.35 and 2.59; the smaller wins, so 72 × 2.59 ≈ 186 dpi, and 792
                        // pt renders to 2048 px.
                        double dim = Utilities.getMaximumDimension(derivativeTasks);
                        // With no requested dimension the larger box side is used, which makes the
                        // factor 1 and the resolution exactly 72 dpi.
                        if (dim == 0)
                            dim = info.width > info.height ? info.width: info.height;
                        double	factor = dim/info.width;
                        double	hfactor = dim/info.height;
                        if (hfactor < factor)
                            factor = hfactor;
                        tmpres = tmpres * factor;

                        // set the resolution to something sensible
                        if (tmpres < 1)
                            tmpres = 1;
                        else if (tmpres > 300)
                            tmpres = 300;

                        resolution = tmpres;
                    }
                                       
                    String	outputFilePath = workFolder.getAbsolutePath () + File.separator + "ghostscript-output.jpg";
                    List <String>	command = new ArrayList <String> ();
                    command.add (getGhostscriptPath ());
                    command.add ("-dBATCH");
                    command.add ("-dNOPAUSE");
                    command.add ("-dNOPROMPT");
                    command.add ("-dQUIET");
                    command.add ("-dSAFER");
                    command.add ("-dDOINTERPOLATE");
                    command.add ("-dTextAlphaBits=4");
                    command.add ("-dGraphicsAlphaBits=2");
                    command.add ("-sDEVICE=jpeg");
                    command.add ("-dEPSCrop");
                    command.add ("-r" + resolution);
                    command.add ("-sOutputFile=" + outputFilePath);
                    // The trailing "-" makes Ghostscript read the program from stdin, which is why
                    // the file is streamed in below instead of passed by path.
                    command.add ("-");
		
                    // set up a byte array output stream to hold ghostscript output.
                    gsOutput  = new ByteArrayOutputStream();
                    try (InputStream	in = new FileInputStream (file))
                    {
                        Map	<String, String>	env = new HashMap <String, String> ();
                        if (SystemUtils.IS_OS_MAC)
                            env = macGhostscriptEnvironment;

                        // A failure is logged and processing continues; whether anything was
                        // rendered is decided by the existence check on the output file.
                        ProcessUtilities.invokeProcessPipeInputAndReadOutputToStream (
                                command, in,
                                gsOutput /*Note:in addition ghostscript sends some errors to stderr*/,
                                env);
                    }
                    catch(Exception e)
                    {
                        Utilities.getLogger().error("Ghostscript invocation failed. Output was " + byteArrayOutputStreamToText(gsOutput), e);
                    }

                    File	workfile = new File (outputFilePath);
                                   
                    if(!workfile.exists())
                        Utilities.getLogger().error("No workfile produced from " + file.getAbsolutePath() + ". Ghostscript output: " + byteArrayOutputStreamToText(gsOutput));
                    else
                    {
                        String kGeneralInfoTaskName = "generalInfo";
			
                        // When no bounding box supplied the size, a generalInfo task is added so
                        // the raster handler measures the rendered JPEG instead.
                        boolean	needGeneralInfoFromRaster = (info.width == 0 || info.height == 0);
                        if (needGeneralInfoFromRaster)
                        {
                            task = new Task ();
                            task.type = TaskType.generalInfo;

                            derivativeTasks.put (kGeneralInfoTaskName, task);
                        }
                        
                        // before we pass the tasks off to the raster processor
                        // put the resolution back in
                        for ( Map.Entry <String, Task> entry : derivativeTasks.entrySet () ) {
                            task = entry.getValue();
                            // Tasks that specify their own resolution keep it; others get the one
                            // Ghostscript rendered at.
                            if (task.resolution == 0)
                                task.resolution = resolution;
                        }

                        Map <String, Result>	rasterHandlerResults = Utilities.getResultsForRasterWorkfile (request, workfile, derivativeTasks, false, null);

                        //  info.nimages is already set.
                        //	info.width and info.height need to be filled in from the resulting raster info
                                                
                        Result	generalInfoResult = rasterHandlerResults.remove (kGeneralInfoTaskName);
                        if (generalInfoResult != null && needGeneralInfoFromRaster)
                        {
                            GeneralInfo	rasterGeneralInfo = new GeneralInfo ();
                            rasterGeneralInfo.fromXml (generalInfoResult.getText());

                            /// now the resolution is important...
                            info.width = (int)((rasterGeneralInfo.width / resolution)  * 72);
                            info.height = (int)((rasterGeneralInfo.height / resolution) * 72);
                        }

                        results.putAll (rasterHandlerResults);
                    }
                }

		
		for (String key : tasks.keySet ())
		{
			task = tasks.get (key);
			
			// Reuses info from the derivative pass, including sizes measured from the raster, and
			// parses only if that pass did not run; an empty file yields no result for this key.
			if (task.type == TaskType.generalInfo)
			{
				if (info == null)
					info = getGeneralInfo (file, workFolder);
				if (info != null)
					results.put (key, new Result (info.toXml ()));
			}
			else if (task.type == TaskType.metadata && task.metadataType == MetadataType.docText)
			{
				//	gs -dBATCH -dQUIET -sDEVICE=txtwrite -dTextFormat=3 -o - -
				List <String>	command = new ArrayList <String> ();
				command.add (getGhostscriptPath ());
				command.add ("-dBATCH");
				command.add ("-dQUIET");
				command.add ("-dSAFER");
				command.add ("-sDEVICE=txtwrite");
				command.add ("-dTextFormat=3");
				// "-o -" sends the extracted text to stdout, which is captured as a string; the
				// last "-" again reads the input from stdin.
				command.add ("-o");
				command.add ("-");
				command.add ("-");
				
				try (InputStream	in = new FileInputStream (file))
				{
					Map <String, String>	env = new HashMap <String, String> ();
					if (SystemUtils.IS_OS_MAC)
						env = macGhostscriptEnvironment;
					
					String	docText = ProcessUtilities.invokeProcessPipeInputAndReadOutputIntoString (
						command, in,
						env);
					results.put (key, new Result (Utilities.sanitizeDocText (docText)));
				}
			}
		}

		return	results;
	}
	
	private	static	String	getGhostscriptFolder ()
	{
		return	Utilities.getMediaEnginePath () + File.separator + "Bin" + File.separator + "gs";
	}
	
	private	static	String	getGhostscriptPath ()
	{
		return	getGhostscriptFolder () + File.separator +
			(SystemUtils.IS_OS_WINDOWS ? "gswin64c.exe" : "gs");		
	}
	
	/**
	 * Manual harness that builds one derivative, one generalInfo and one docText task for a local
	 * EPS file and prints every text result.
	 */
	public	static	void	main (String [] args) throws Exception
	{
		PortfolioPreferencesInitializer.init ();
	
		NativeMediaProcessor.initialize ();
                
		File	file = new File ("/Volumes/Groups/Engineering/Portfolio/Test Images/Assorted/EPS/photoshop.EPS");
                
		File	workfolder = new File ("/Users/tester/work-folder");
                
		Task	task;
                
		Map <String, Task>	tasks = new HashMap <String, Task> ();
		task = new Task ();
		task.type  = TaskType.derivative;
		task.colorspace = ColorSpace.rgb;
		task.maxDimensionX = 2048;
		task.maxDimensionY = 2048;
		task.format = "JPEG";
		tasks.put ("x", task);
		task = new Task ();
		task.type = TaskType.generalInfo;
		tasks.put ("y", task);
		task = new Task ();
		task.type = TaskType.metadata;
		task.metadataType = MetadataType.docText;
		tasks.put ("z", task);
		
		MediaProcessorRequest	request = new MediaProcessorRequest ();
		request.addProperty (HttpConstants.Property.mediaFile, file);
		request.addProperty (HttpConstants.Property.workFolder, workfolder);
		request.addTasks (tasks);
		
		Map <String, Result>	results = GhostscriptFacility.instance ().process (request);
		System.out.println (results.size ());
		Result	r;
		for (String key : results.keySet ())
		{
			r = results.get (key);
			if (r.getText () != null)
				System.out.println (key + ": " + r.getText ());
		}
	}
}
