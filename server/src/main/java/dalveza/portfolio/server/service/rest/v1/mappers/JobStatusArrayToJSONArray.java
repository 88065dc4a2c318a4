/*
 * Converts an array of job statuses into a JSON array holding one object per status. Each object
 * carries the status name, a "current/total" progress string and a failure count. When a download
 * location exists, it also carries a one-element results array. A null input gives an empty array,
 * not null.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.JobDetailType;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.JobStatusType;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JobStatusArrayToJSONArray implements JSONMapper<JobStatus[], JSONArray>
{
	@Override public JSONArray map(JobStatus[] statuses) throws JSONException
	{
		JSONArray result = new JSONArray();

		if (statuses != null)
		{
			for (JobStatus status : statuses)
			{
				JSONObject o = new JSONObject();
				JobStatusType type = status.getStatus();

				o.put("status", type.toString());

				// The progress string joins the current-index detail and the total-files detail as
				// read, so details "3" and "10" give "3/10". A missing current index counts as 0.
				String total = status.detail(JobDetailType.totalFiles);
				String sCurrentIndex = status.detail(JobDetailType.currentIndex);
				int currentIndex = 0;
				if (sCurrentIndex != null) {
					currentIndex = Integer.valueOf(sCurrentIndex);
				}

				o.put("progress", currentIndex + "/" + total);

				String sFailureCount = status.detail(JobDetailType.filesWithErrors);
				int failureCount = 0;
				if (sFailureCount != null)
				{
					// A failure count that is not numeric makes Integer.valueOf throw
					// NumberFormatException out of map.
					failureCount = Integer.valueOf(sFailureCount);
				}
				o.put("failureCount",  failureCount);

				String downloadLocation = status.detail(JobDetailType.downloadLocation);
				// The "results" key is left out entirely when the status has no download location.
				if (downloadLocation != null) {
					JSONArray a = new JSONArray();
					a.put(downloadLocation);
					
					o.put("results", a);
				}
				result.put(o);
			}
		}

		return result;
	}
}
