/*
 * Parses a Job request body: description, optional client locale, time zone offset, optional
 * source image and a tasks array. Each task goes through getJsonTask, which reads its name,
 * catalog id, optional type and settings. Unknown enum names and missing required arrays throw.
 * They end up logged and rethrown as a RestFault with UnexpectedError.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.Locale;
import dalveza.portfolio.server.dto.SourceImage;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.PortfolioLog;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JsonObjectToJob implements JSONMapper<JSONObject, Job>
{
	@Override public Job map(JSONObject json) throws RestFault
	{
		try
		{
			Job result = new Job();
			result.setDescription(json.optString("description"));

			String localeString = json.optString("clientLocale");
			// The empty check matters because Locale.valueOf("") would throw. A missing or empty
			// locale leaves the Job's own default in place.
			if (localeString != null && !localeString.isEmpty())
			{
				result.setClientLocale(Locale.valueOf(localeString));
			}
			// The job's current offset is used as the fallback, so an absent key keeps whatever
			// value the new Job started with.
			result.setClientTimeZoneOffset(json.optInt("clientTimeZoneOffset", result.getClientTimeZoneOffset()));

			String sourceString = json.optString("sourceImage");
			if (sourceString != null && !sourceString.isEmpty())
			{
				result.setSourceImage(SourceImage.valueOf(sourceString));
			}

			// "tasks" is required: getJSONArray throws when it is absent, and the whole job fails
			// to map.
			JSONArray jsonTasks = json.getJSONArray("tasks");
			if (jsonTasks != null)
			{
				int len = jsonTasks.length();
				Task[] tasks = new Task[len];
				for (int i = 0; i < len; ++i)
				{
					tasks[i] = getJsonTask(jsonTasks.getJSONObject(i));
				}
				result.setTasks(tasks);
			}

			return result;
		}
		catch (Exception e)
		{
			PortfolioLog.error("unable to convert json to Job", e);
			throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
		}
	}

	/**
	 * Builds one Task. Name and catalog id take optString's default when absent, and the type is
	 * set only for a non-empty string. "settings" must be present, like "tasks". Each settings
	 * entry must be an object and becomes an Attribute from its "name" and "value".
	 */
	private static Task getJsonTask(JSONObject json) throws JSONException
	{
		Task task = new Task();

		task.setName(json.optString("name"));
		task.setCatalogId(json.optString("catalogId"));

		String typeString = json.optString("type");
		if (typeString != null && !typeString.isEmpty())
		{
			task.setType(TaskType.valueOf(typeString));
		}

		JSONArray jsonSettings = json.getJSONArray("settings");
		if (jsonSettings != null)
		{
			int len = jsonSettings.length();
			Attribute[] settings = new Attribute[len];
			for (int i = 0; i < len; ++i)
			{
				JSONObject jsonAttribute = jsonSettings.getJSONObject(i);
				settings[i] = new Attribute(jsonAttribute.optString("name"), jsonAttribute.optString("value"));
			}
			task.setSettings(settings);
		}

		return task;
	}
}
