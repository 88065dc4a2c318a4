/*
 * Picks the media handler and service profile for a file and provides helpers that handlers use to
 * locate tasks and build subrequests. `getInstanceForFile` checks office extensions first, then
 * content-based format detection, falling back to the file extension when detection is
 * inconclusive or finds TIFF. A missing profile falls back to the default profile, and DNG and
 * camera raw extensions get a camera raw handler; every other file gets a default handler. Each
 * handler carries the shared list of facility singletons.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.mediaprocessing.DetectFileFormat;
import dalveza.portfolio.server.mediaprocessing.HttpConstants;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;

public abstract class	MediaHandler
{
	/**
	 * The facility singletons in a fixed order; every handler instance holds its own array of the
	 * same shared objects.
	 */
	public	final	MediaProcessingFacility []	facilities = new MediaProcessingFacility	[]
	{
		ExifToolFacility.instance (), NativeMediaProcessorFacility.instance (),
		TikaFacility.instance (), PortfolioFileProcessorFacility.instance (),
		DCRawFacility.instance (), DngFacility.instance (),
		FFmpegFacility.instance (),
		MuPDFFacility.instance (), PDFBoxFacility.instance (),
		GhostscriptFacility.instance (),
		PhotoshopFacility.instance (),
		NullFacility.instance ()
	};
		
	public	abstract	Map <String, MediaProcessingFacility.Result>	handleMedia (MediaProcessorRequest request) throws Exception;
	
	protected	static	MediaHandler	getInstanceForFile (File file)
	{
                String ext = Utilities.getExtension(file);
                
                // office documents are handled before format detection
                if(MediaTypes.isOfficeExtension(ext))
                    return new OfficeMediaHandler();
                
		ServiceProfile	profile = null;
		DetectFileFormat.Format	format = DetectFileFormat.detect (file.getAbsolutePath ());
                
		// Detection works on file content, so a profile chosen here can disagree with the
		// extension.
		switch (format)
		{
			case CameraRaw:
				profile = ServiceProfile.CameraRawProfile;
				break;
			case JPEG:
			case GIF:
				profile = ServiceProfile.CommonRasterProfile;
				break;
			case PSD:
				profile = ServiceProfile.PhotoshopProfile;
				break;
			case EPS:
				profile = ServiceProfile.PostscriptProfile;
				break;
			case Quark:
				// Quark files get no profile and so end up with the default profile.
				break;
			case TIFF:
				profile = getProfileFromExtension (file, true);
				break;
			default:
				profile = getProfileFromExtension (file, false);
				break;
		}

		if (profile == null)
			profile = ServiceProfile.DefaultProfile;

		// The handler type is chosen by extension alone, independent of the detected format or
		// profile.
		if ("dng".equals (ext) || MediaTypes.isCameraRawExtension (ext))
			return	new CameraRawMediaHandler (profile);
		return	new DefaultMediaHandler (profile);
	}
	
	private	static	ServiceProfile	getProfileFromExtension (File file, boolean seemsToBeTiff)
	{
		ServiceProfile	result = null;
		
		String	ext = Utilities.getExtension (file);
		switch (ext)
		{
		case "ai":
		case "pdf":
			result = ServiceProfile.PdfProfile;
			break;
		case "bmp":
		case "gif":
		case "ico":
		case "jpeg":
		case "jpe":
		case "jpg":
		case "png":
		case "ttf":
		case "tga":
			result = ServiceProfile.CommonRasterProfile;
			break;
		case "jp2":
		case "jpx":
		case "j2k":
		case "jpc":
			// JPEG 2000 maps to the raster profile only on Windows; elsewhere null leads to the
			// default profile.
			result = (SystemUtils.IS_OS_WINDOWS ? ServiceProfile.CommonRasterProfile : null);
			break;
		case "htm":
		case "html":
		case "rtf":
		case "text":
		case "txt":
			result = ServiceProfile.TextProfile;
			break;
		case "ps":
		case "eps":
			result = ServiceProfile.PostscriptProfile;
			break;
		case "dng":
			result = ServiceProfile.DngProfile;
			break;
		case "psd":
			result = ServiceProfile.PhotoshopProfile;
			break;
		case "tiff":
		case "tif":
			result = ServiceProfile.TiffProfile;
			break;
		default:
			// Unlisted extensions are tried as camera raw first, then as transcodable audio/video;
			// anything else returns null.
			if (MediaTypes.isCameraRawExtension (ext))
				result = ServiceProfile.CameraRawProfile;
			else if (MediaTypes.isExtensionSupportedForTranscode (ext))
				result = ServiceProfile.AudioVideoProfile;
                        
			break;
		}

		return	result;
	}
	
	/**
	 * Returns the first matching task name in the map's iteration order, or null when none
	 * matches.
	 */
	protected	static	String	getMetadataTask (
		Map <String, MediaProcessingFacility.Task> tasks,
		MediaProcessingFacility.TaskType type, MediaProcessingFacility.MetadataType metadataType)
	{
		MediaProcessingFacility.Task	task;
		for (String name : tasks.keySet ())
		{
			task = tasks.get (name);
			if (task.type == type)
			{
				//	The "generalinfo" task is treated as a special case.
				//	Any task of this type will do.
				if (task.type == MediaProcessingFacility.TaskType.generalInfo)
					return	name;
				
				if (task.metadataType == metadataType)
					return	name;
			}
		}
		
		return	null;
	}

	public	static	MediaProcessorRequest	createSubRequest (MediaProcessorRequest parent, File mediaFile,
		Map <String, MediaProcessingFacility.Task> tasks, File workFolder)
	{
		// The parent creates the subrequest; the media file, tasks and work folder given here are
		// then attached to it.
		MediaProcessorRequest	result = parent.createSubrequest ();
		result.addProperty (HttpConstants.Property.mediaFile, mediaFile);
		result.addTasks (tasks);
		result.addProperty (HttpConstants.Property.workFolder, workFolder);
		
		return	result;
	}
}
