/*
 * Handles camera raw files; for DNG or NEF input that asks for derivatives, and no DNG conversion,
 * it renders them from the JPEG preview embedded in the raw file instead of from the raw data.
 * handleMedia extracts the preview first, then runs the inherited per-facility pipeline, during
 * which preprocessFacilityTasks moves the derivative tasks, and the general-info task if no
 * general info was read yet, into jpegPreviewTasks. Afterwards those tasks run through a handler
 * chosen for the preview file, using the orientation from the raw file's EXIF results. Their
 * results are merged over the raw ones, and the instance fields carry this state between the two
 * methods.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.MetadataType;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Result;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Task;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.TaskType;
import dalveza.portfolio.server.mediaprocessing.GeneralInfo;
import dalveza.portfolio.server.mediaprocessing.HttpConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CameraRawMediaHandler extends DefaultMediaHandler
	{
public CameraRawMediaHandler(ServiceProfile profile)
	{
	super(profile);
	}


/* (non-Javadoc)
 * @see dalveza.portfolio.mediaprocessor.DefaultMediaHandler#handleMedia(dalveza.portfolio.mediaprocessor.MediaProcessorRequest)
 */
@Override
public Map<String, Result> handleMedia(MediaProcessorRequest request)
		throws Exception
	{
	Map<String, Task> tasks = request.getTasks();
	boolean hasDerivativeTask = false;
	String exifComponentName = null;
	String generalInfoTaskName = null;

	for (Map.Entry<String, Task> entry : tasks.entrySet())
		{
		Task task = entry.getValue();
		if (task.type == TaskType.derivative)
			{
			hasDerivativeTask = true;
			// Sets the field, not a local, so preprocessFacilityTasks and the later checks see it;
			// a DNG conversion switches the preview path off.
			if (task.format.compareToIgnoreCase("DNG") == 0)
				convertToDNG = true;
			}
		else if (task.type == TaskType.generalInfo)
			generalInfoTaskName = entry.getKey();
		else if (isExtractExifTask(task))
			exifComponentName = entry.getKey();
		}

	final String kAddedExifComponentName = "surreptitiously_added_exif_task";
	String extension = Utilities.getExtension(request.getMediaFile());

	if (hasDerivativeTask && !convertToDNG && ("dng".equals(extension) || "nef".equals(extension)))
		{
		jpegPreviewResult = ExifToolFacility.getEmbeddedCameraRawPreview(request.getMediaFile(), request.getWorkFolder());
		if (jpegPreviewResult != null && generalInfoTaskName != null)
			generalInfo = ExifToolFacility.getGeneralInfo(request.getWorkFolder(), request.getMediaFile().getAbsolutePath(), false);

		// The preview tasks take their orientation from the raw file's EXIF results, so an
		// extraction task is added under a fixed name when the request has none; its result is
		// removed before returning.
		if (jpegPreviewResult != null && exifComponentName == null)
			{
			tasks.put(kAddedExifComponentName, createExtractExifTask());
			exifComponentName = kAddedExifComponentName;
			}
		}

	// The inherited pipeline calls preprocessFacilityTasks once per facility, which fills
	// jpegPreviewTasks; the preview block below depends on that having run.
	Map<String, Result> results = super.handleMedia(request);

	if (!convertToDNG && jpegPreviewTasks != null && false == jpegPreviewTasks.isEmpty())
		{
		// Falls back to 1, the upright value, when no EXIF orientation was found.
		int orientation = getOrientationFromExifTag(results, exifComponentName, 1);

		for (String name : jpegPreviewTasks.keySet())
			{
			Task task = jpegPreviewTasks.get(name);
			task.orientation = orientation;
			}

		MediaHandler jpegHandler = MediaHandler.getInstanceForFile(jpegPreviewResult.getFile());
		MediaProcessorRequest jpegRequest = new MediaProcessorRequest();
		jpegRequest.addProperty(HttpConstants.Property.mediaFile, jpegPreviewResult.getFile());
		jpegRequest.addTasks(jpegPreviewTasks);
		jpegRequest.addProperty(HttpConstants.Property.workFolder, request.getWorkFolder());
		Map<String, Result> jpegResults = jpegHandler.handleMedia(jpegRequest);
		if (generalInfoTaskName != null)
			{
			Result giResult = jpegResults.get(generalInfoTaskName);
			if (giResult != null)
				{
				generalInfo = new GeneralInfo();
				generalInfo.fromXml(giResult.getText());
				}
			else
				{
				giResult = new Result();
				results.put(generalInfoTaskName, giResult);
				}

			// EXIF orientations 5 to 8 include a quarter turn, so a 4000x3000 preview with
			// orientation 6 is reported as 3000x4000.
			if (orientation >= 5 && orientation <= 8)
				{
				int tmp = generalInfo.width;
				generalInfo.width = generalInfo.height;
				generalInfo.height = tmp;
				}

			giResult.setText(generalInfo.toXml());
			}

		// Preview results replace raw results that have the same task name.
		results.putAll(jpegResults);
		}

	results.remove(kAddedExifComponentName);
	return results;
	}

@Override
protected void preprocessFacilityTasks(MediaProcessingFacility facility, Map<String, Task> tasks)
	{
	if (!convertToDNG && jpegPreviewResult != null)
		{
		List<String> namesToRemove = new ArrayList<>();

		for (String name : tasks.keySet())
			{
			Task task = tasks.get(name);
			// Only tasks that must come from the preview are withheld from the facility; the rest
			// still run on the raw file.
			if ((generalInfo == null && task.type == TaskType.generalInfo)
					||  (task.type == TaskType.derivative))
				{
				namesToRemove.add(name);
				jpegPreviewTasks.put(name, task);
				}
			}

		for (String name : namesToRemove)
			tasks.remove(name);
		}
	}

private static Task createExtractExifTask()
	{
	Task result = new Task();

	result.type = TaskType.metadata;
	result.metadataType = MetadataType.exif;
	result.embed = false;
	return result;
	}

private Map<String, Task> jpegPreviewTasks = new HashMap<>();
private Result jpegPreviewResult = null;
private GeneralInfo generalInfo = null;
private Boolean convertToDNG = false;

	}
