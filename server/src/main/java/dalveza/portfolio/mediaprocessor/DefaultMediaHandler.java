/*
 * Runs a media request's tasks by handing each one to the facility the service profile picks for
 * it, with NullFacility as the fallback when there is no profile or no match. Tasks are grouped
 * per facility, and the facilities are then visited in the order of the inherited facilities
 * collection, each getting a sub-request that holds only its tasks. Results build up in one map
 * that later facilities can read, which is how EXIF orientation extracted earlier reaches later
 * derivative and general-info tasks. The pre- and postprocess methods are empty hooks that
 * subclasses override around each facility.
 */
package dalveza.portfolio.mediaprocessor;

import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.MetadataType;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Result;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.Task;
import dalveza.portfolio.mediaprocessor.MediaProcessingFacility.TaskType;
import dalveza.portfolio.server.mediaprocessing.HttpConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class DefaultMediaHandler extends MediaHandler
{
	/**
	 * Key under which handleMedia reads the request's media file; it equals the mediaFile property
	 * name.
	 */
	public static final String kProperty_tempFile = HttpConstants.Property.mediaFile.toString();

	public DefaultMediaHandler(ServiceProfile profile)
	{
		super();
		this.profile = profile;
	}

	@Override
	public Map<String, Result> handleMedia(MediaProcessorRequest request) throws Exception
	{
		File file = (File)request.getProperty(kProperty_tempFile);

		MediaProcessingFacility.checkProcessParameters(request);

		if (!file.exists())
		{
			throw new Exception("file " + file.getAbsolutePath() + " doesn't exist");
		}

		Map<String, Result> result = new HashMap<>();

		Map<MediaProcessingFacility, Map<String, Task>> tasksByFacility = new HashMap<>();

		Map<String, Task> tasks = request.getTasks();
		for (String name : tasks.keySet())
		{
			Task task = tasks.get(name);

			MediaProcessingFacility facility = null;
			if (profile != null)
				facility = profile.facilityForTask(task);
			if (facility == null)
				facility = NullFacility.instance();

			Map<String, Task> facilityTasks = tasksByFacility.get(facility);
			if (facilityTasks == null)
				tasksByFacility.put(facility, (facilityTasks = new HashMap<>()));
			facilityTasks.put(name, task);
		}

		File workFolder = request.getWorkFolder();
		// Found among all of the request's tasks, before any sub-request is created.
		String exifComponentName = getExifComponentName(request);
		for (MediaProcessingFacility facility : facilities)
		{
			Map<String, Task> facilityTasks = tasksByFacility.get(facility);
			// A facility with no tasks still goes through both hooks, so a subclass can act on it;
			// only its processing is skipped.
			if (facilityTasks == null)
				facilityTasks = new HashMap<>();

			preprocessFacilityTasks(facility, facilityTasks);

			Map<String, Result> facilityResults = null;

			if (!facilityTasks.isEmpty())
			{
				MediaProcessorRequest facilityRequest = createSubRequest(request, file, facilityTasks, workFolder);
				facilityRequest.description = facility.facilityId();

				// Only results from facilities already visited are available here, so an EXIF
				// result is used only if its facility comes earlier in the order.
				facilityRequest = setOrientation(facilityRequest, result, exifComponentName);

				try
				{
					facilityResults = facility.process(facilityRequest);
				}
				finally
				{
					// Runs even if process throws, so the sub-request is popped on every path.
					request.popSubrequest();
				}
			}

			postprocessFacilityTasks(facility, facilityTasks, facilityResults);

			// A later facility overwrites an earlier result that has the same task name.
			if (facilityResults != null)
				result.putAll(facilityResults);
		}

		return result;
	}

	protected static boolean isExtractExifTask(Task task)
	{
		return (task.type == TaskType.metadata && task.metadataType == MetadataType.exif && !task.embed);
	}

	/**
	 * Returns the name of the first EXIF extraction task that does not embed, in the map's
	 * iteration order, or null when there is none.
	 */
	private String getExifComponentName(MediaProcessorRequest request)
	{
		String result = null;

		Map<String, Task> allTasks = request.getTasks();
		for (Map.Entry<String, Task> entry : allTasks.entrySet())
		{
			Task task = entry.getValue();
			if (isExtractExifTask(task))
			{
				result = entry.getKey();
				break;
			}
		}
		return result;
	}

	private MediaProcessorRequest setOrientation(MediaProcessorRequest request, Map<String, Result> result, String exifComponentName)
	{
		Map<String, Task> tasks = request.getTasks();
		if (tasks != null)
		{
			for (String name : tasks.keySet())
			{
				Task task = tasks.get(name);

				if (task.type == TaskType.generalInfo || task.type == TaskType.derivative)
				{
					// The task's own orientation is the fallback only if it is 1 or more; for
					// example, 0 with no EXIF result gives 1, while an EXIF value of 6 overrides
					// either.
					int orientation = 1;

					if (task.orientation >= 1)
						orientation = task.orientation;

					task.orientation = getOrientationFromExifTag(result, exifComponentName, orientation);
				}
			}
		}

		return request;
	}

	protected int getOrientationFromExifTag(Map<String, Result> mediaProcessingResult, String exifComponentName, int defaultOrientation)
	{
		int orientation = defaultOrientation;
		Result r = null;

		if (exifComponentName != null)
			r = mediaProcessingResult.get(exifComponentName);
		if (r != null)
		{
			// EXIF tag 274 is Orientation
			r = (Result) r.results().get("tid-274");
			// A text that is not an integer makes parseInt throw NumberFormatException.
			if (r != null)
				orientation = Integer.parseInt(r.getText());
		}

		return orientation;
	}

	protected void preprocessFacilityTasks(MediaProcessingFacility facility, Map<String, Task> tasks)
	{
	}

	protected void postprocessFacilityTasks(MediaProcessingFacility facility, Map<String, Task> tasks, Map<String, Result> results)
	{
	}

	ServiceProfile profile;
}
