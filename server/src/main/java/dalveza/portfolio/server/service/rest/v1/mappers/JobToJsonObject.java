/*
 * Serializes a Job into JSON with its description, client locale, time zone offset and source
 * image. A tasks array lists each task's name, catalog id, type and a settings array of name/value
 * objects. The keys match the ones JsonObjectToJob reads.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class JobToJsonObject implements JSONMapper<Job, JSONObject>
{
	@Override public JSONObject map(Job job) throws Exception
	{
		JSONObject result = new JSONObject();

		result.put("description", job.getDescription());
		result.put("clientLocale", job.getClientLocale());
		result.put("clientTimeZoneOffset", job.getClientTimeZoneOffset());
		// The source image and each task type are written through toString, so the job must have a
		// source image and every task a type, or this throws.
		result.put("sourceImage", job.getSourceImage().toString());
		
		JSONArray tasks = new JSONArray();
		for (Task task : job.getTasks())
		{
			JSONObject jsonTask = new JSONObject();
			jsonTask.put("name", task.getName());
			jsonTask.put("catalogId", task.getCatalogId());
			jsonTask.put("type", task.getType().toString());

			JSONArray jsonSettings = new JSONArray();
			for (Attribute setting : task.getSettings())
			{
				JSONObject jsonSetting = new JSONObject();
				jsonSetting.put("name", setting.getName());
				jsonSetting.put("value", setting.getValue());
				jsonSettings.put(jsonSetting);
			}	
			jsonTask.put("settings", jsonSettings);

			tasks.put(jsonTask);
		}
		result.put("tasks", tasks);

		return result;
	}
}
