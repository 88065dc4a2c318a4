/*
 * Routes each media-processing task to the facility that should perform it, with one preset
 * profile per family of file types. Each profile's fields hold a facility for derivatives, for
 * extracting and embedding each kind of metadata, and for general info. facilityForTask reads a
 * task's type, format, embed flag and metadata type to pick one of those fields. The presets are
 * filled in static blocks at class initialization, each block right after its field is created. A
 * field left unset or set to null means the profile has no facility for that task, and
 * facilityForTask then returns null.
 */
package dalveza.portfolio.mediaprocessor;

class ServiceProfile
{
	/**
	 * derivativeFacility serves derivative tasks in general; dngDerivativeFacility is chosen only
	 * when the task's requested format is DNG, compared case-insensitively.
	 */
	MediaProcessingFacility derivativeFacility, dngDerivativeFacility;
	/**
	 * One extraction facility per metadata kind; facilityForTask picks among them by
	 * task.metadataType when the task's embed flag is false.
	 */
	MediaProcessingFacility xmpExtractionFacility, exifExtractionFacility, iptcExtractionFacility, officeMetadataExtractionFacility, avMetadataExtractionFacility, docTextExtractionFacility;
	/**
	 * Only XMP embedding has a slot, so an embed task for any other metadata kind resolves to
	 * null.
	 */
	MediaProcessingFacility xmpEmbeddingFacility;
	
	MediaProcessingFacility generalInfoFacility;
	
	/**
	 * Returns the facility configured for the task, or null when the profile has none; callers
	 * must handle null. The task type chooses the branch, then format, embed flag or metadata type
	 * chooses the field. Example: a derivative task with format "dng" on TiffProfile yields
	 * DngFacility, while the same task on PostscriptProfile yields null.
	 */
	MediaProcessingFacility facilityForTask(final MediaProcessingFacility.Task task)
	{
		MediaProcessingFacility result = null;
		if (task.type == MediaProcessingFacility.TaskType.derivative) {
			// format must be non-null for derivative tasks because compareToIgnoreCase is called
			// on it; "Dng", "dng" and "DNG" all match.
			if (task.format.compareToIgnoreCase("DNG") ==0)
				result =  dngDerivativeFacility;
			else
				result = derivativeFacility;
		}
		else if (task.type == MediaProcessingFacility.TaskType.metadata) {
			// Embedding and extraction read different fields, so the same xmp task lands on
			// xmpEmbeddingFacility or xmpExtractionFacility depending on this flag.
			if (task.embed) {
				if (task.metadataType == MediaProcessingFacility.MetadataType.xmp)
					result =  xmpEmbeddingFacility;
			}
			else { // extract
				// A metadata type with no case here leaves result null, and a null metadataType
				// makes this enum switch throw NullPointerException.
				switch (task.metadataType)
				{
				case xmp:
					result = xmpExtractionFacility;
					break;
				case exif:
					result = exifExtractionFacility;
					break;
				case iptc:
					result = iptcExtractionFacility;
					break;
				case docText:
					result = docTextExtractionFacility;
					break;
				case av:
					result = avMetadataExtractionFacility;
					break;
				case office:
					result = officeMetadataExtractionFacility;
					break;
				}
			}
		}
		else if (task.type == MediaProcessingFacility.TaskType.generalInfo) {
			result =  generalInfoFacility;
		}
		// A task type other than derivative, metadata or generalInfo also falls through to null.
		return result;
	}

/**
 * Fields not assigned below, such as dngDerivativeFacility, exifExtractionFacility,
 * iptcExtractionFacility, officeMetadataExtractionFacility and avMetadataExtractionFacility, keep
 * their default null, so those tasks resolve to nothing for this profile.
 */
public static ServiceProfile DefaultProfile = new ServiceProfile();
	/**
	 * Static blocks run in textual order during class initialization, each after the field just
	 * above it is created, so every block works on a fresh profile object.
	 */
	static
	{
		DefaultProfile.derivativeFacility = PortfolioFileProcessorFacility.instance();
		DefaultProfile.generalInfoFacility = PortfolioFileProcessorFacility.instance();
		
		DefaultProfile.xmpExtractionFacility = NativeMediaProcessorFacility.instance();
		DefaultProfile.docTextExtractionFacility = TikaFacility.instance();
		
		DefaultProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();
	}
	
	public static ServiceProfile CommonRasterProfile = new ServiceProfile();
	static
	{
		CommonRasterProfile.derivativeFacility = NativeMediaProcessorFacility.instance();
		// Raster files send DNG-format derivatives to a separate facility from all other
		// derivatives.
		CommonRasterProfile.dngDerivativeFacility = DngFacility.instance();
		
		CommonRasterProfile.xmpExtractionFacility = NativeMediaProcessorFacility.instance();
		CommonRasterProfile.exifExtractionFacility = ExifToolFacility.instance();
		CommonRasterProfile.iptcExtractionFacility = NativeMediaProcessorFacility.instance();
		// These explicit nulls equal the field default; they mark the extractions this profile
		// does not support.
		CommonRasterProfile.officeMetadataExtractionFacility = null;
		CommonRasterProfile.avMetadataExtractionFacility = null;
		CommonRasterProfile.docTextExtractionFacility = null;
		
		CommonRasterProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();
		
		CommonRasterProfile.generalInfoFacility = NativeMediaProcessorFacility.instance();
	}
	
	public static ServiceProfile PostscriptProfile = new ServiceProfile();
	static
	{
		// Ghostscript covers derivatives, document text and general info for Postscript, and DNG
		// output has no facility.
		PostscriptProfile.derivativeFacility = GhostscriptFacility.instance();
		PostscriptProfile.dngDerivativeFacility = null;
		
		PostscriptProfile.xmpExtractionFacility = NativeMediaProcessorFacility.instance();
		PostscriptProfile.exifExtractionFacility = null;
		PostscriptProfile.iptcExtractionFacility = null;
		PostscriptProfile.officeMetadataExtractionFacility = null;
		PostscriptProfile.avMetadataExtractionFacility = null;
		PostscriptProfile.docTextExtractionFacility = GhostscriptFacility.instance();
		
		PostscriptProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();
		
		PostscriptProfile.generalInfoFacility = GhostscriptFacility.instance();
	}
	
	public static ServiceProfile TiffProfile = new ServiceProfile();
	static
	{
		TiffProfile.derivativeFacility = NativeMediaProcessorFacility.instance();
		TiffProfile.dngDerivativeFacility = DngFacility.instance();
		
		TiffProfile.xmpExtractionFacility = NativeMediaProcessorFacility.instance();
		TiffProfile.exifExtractionFacility = ExifToolFacility.instance();
		TiffProfile.iptcExtractionFacility = NativeMediaProcessorFacility.instance();
		TiffProfile.officeMetadataExtractionFacility = null;
		TiffProfile.avMetadataExtractionFacility = null;
		TiffProfile.docTextExtractionFacility = null;
		
		TiffProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();
		
		TiffProfile.generalInfoFacility = NativeMediaProcessorFacility.instance();
	}
	
	public static ServiceProfile CameraRawProfile = new ServiceProfile();
	static
	{
		// Camera raw uses DCRaw for derivatives and general info, and ExifTool for both XMP and
		// EXIF extraction.
		CameraRawProfile.derivativeFacility = DCRawFacility.instance();
		CameraRawProfile.dngDerivativeFacility = DngFacility.instance();
		
		CameraRawProfile.xmpExtractionFacility = ExifToolFacility.instance();
		CameraRawProfile.exifExtractionFacility = ExifToolFacility.instance();
		CameraRawProfile.iptcExtractionFacility = null;
		CameraRawProfile.officeMetadataExtractionFacility = null;
		CameraRawProfile.avMetadataExtractionFacility = null;
		CameraRawProfile.docTextExtractionFacility = null;
		
		// No XMP embedding for camera raw, so embed tasks on this profile resolve to null.
		CameraRawProfile.xmpEmbeddingFacility = null;
		
		CameraRawProfile.generalInfoFacility = DCRawFacility.instance();
	}
	
	public static ServiceProfile DngProfile = new ServiceProfile();
	static
	{
		// Same as camera raw except that XMP extraction and embedding go to the native facility.
		DngProfile.derivativeFacility = DCRawFacility.instance();
		DngProfile.dngDerivativeFacility = DngFacility.instance();
		
		DngProfile.xmpExtractionFacility = NativeMediaProcessorFacility.instance();
		DngProfile.exifExtractionFacility = ExifToolFacility.instance();
		DngProfile.iptcExtractionFacility = null;
		DngProfile.officeMetadataExtractionFacility = null;
		DngProfile.avMetadataExtractionFacility = null;
		DngProfile.docTextExtractionFacility = null;
		
		DngProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();
		
		DngProfile.generalInfoFacility = DCRawFacility.instance();
	}
	
	public static ServiceProfile OfficeProfile = new ServiceProfile();
	static
	{
		// Office documents get Tika for both office metadata and document text;
		// xmpEmbeddingFacility and dngDerivativeFacility stay null.
		OfficeProfile.derivativeFacility = PortfolioFileProcessorFacility.instance();
		OfficeProfile.generalInfoFacility = PortfolioFileProcessorFacility.instance();
		
		OfficeProfile.xmpExtractionFacility = null;
		OfficeProfile.exifExtractionFacility = null;
		OfficeProfile.iptcExtractionFacility = null;
		OfficeProfile.officeMetadataExtractionFacility = TikaFacility.instance();
		OfficeProfile.avMetadataExtractionFacility = null;
		OfficeProfile.docTextExtractionFacility = TikaFacility.instance();
	}
	
	public static ServiceProfile PdfProfile = new ServiceProfile();
	static
	{
		PdfProfile.derivativeFacility = MuPDFFacility.instance();
		// DNG-format derivatives of a PDF go to the same facility as every other PDF derivative.
		PdfProfile.dngDerivativeFacility = MuPDFFacility.instance();
		
		// Tika handles XMP extraction, text and general info for PDFs, while embedding XMP goes to
		// a separate PDFBox facility.
		PdfProfile.xmpExtractionFacility = TikaFacility.instance();
		PdfProfile.exifExtractionFacility = null;
		PdfProfile.iptcExtractionFacility = null;
		PdfProfile.officeMetadataExtractionFacility = null;
		PdfProfile.avMetadataExtractionFacility = null;
		PdfProfile.docTextExtractionFacility = TikaFacility.instance();
		
		PdfProfile.xmpEmbeddingFacility = PDFBoxFacility.instance();
		
		PdfProfile.generalInfoFacility = TikaFacility.instance();
	}
	
	public static ServiceProfile TextProfile = new ServiceProfile();
	static
	{
		// Plain text uses the same facility as DefaultProfile for derivatives and general info,
		// and Tika for document text.
		TextProfile.derivativeFacility = PortfolioFileProcessorFacility.instance();
		TextProfile.generalInfoFacility = PortfolioFileProcessorFacility.instance();
		
		TextProfile.xmpExtractionFacility = null;
		TextProfile.exifExtractionFacility = null;
		TextProfile.iptcExtractionFacility = null;
		TextProfile.officeMetadataExtractionFacility = null;
		TextProfile.avMetadataExtractionFacility = null;
		TextProfile.docTextExtractionFacility = TikaFacility.instance();
	}
	
	public static ServiceProfile AudioVideoProfile = new ServiceProfile();
	static
	{
		// dngDerivativeFacility is left null here, so DNG-format derivative tasks for audio or
		// video resolve to null.
		AudioVideoProfile.derivativeFacility = FFmpegFacility.instance();
		
		AudioVideoProfile.xmpExtractionFacility = NativeMediaProcessorFacility.instance();
		AudioVideoProfile.exifExtractionFacility = ExifToolFacility.instance();
		AudioVideoProfile.iptcExtractionFacility = null;
		AudioVideoProfile.officeMetadataExtractionFacility = null;
		AudioVideoProfile.avMetadataExtractionFacility = FFmpegFacility.instance();
		AudioVideoProfile.docTextExtractionFacility = null;
		
		AudioVideoProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();
		
		AudioVideoProfile.generalInfoFacility = FFmpegFacility.instance();
	}
	
	public static ServiceProfile PhotoshopProfile = new ServiceProfile();
	static
	{
		// Photoshop files take derivatives from their own facility, while ExifTool answers general
		// info plus XMP, EXIF and IPTC extraction.
		PhotoshopProfile.derivativeFacility = PhotoshopFacility.instance();
		PhotoshopProfile.generalInfoFacility = ExifToolFacility.instance();
		PhotoshopProfile.dngDerivativeFacility =  DngFacility.instance();
		
		PhotoshopProfile.xmpExtractionFacility = ExifToolFacility.instance();
		PhotoshopProfile.exifExtractionFacility = ExifToolFacility.instance();
		PhotoshopProfile.iptcExtractionFacility = ExifToolFacility.instance();
		PhotoshopProfile.officeMetadataExtractionFacility = null;
		PhotoshopProfile.avMetadataExtractionFacility = null;
		PhotoshopProfile.docTextExtractionFacility = null;
		
		PhotoshopProfile.xmpEmbeddingFacility = NativeMediaProcessorFacility.instance();
	}

}
