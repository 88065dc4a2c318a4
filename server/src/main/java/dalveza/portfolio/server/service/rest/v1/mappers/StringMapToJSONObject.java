/*
 * Converts a string map into a JSON object. Values whose keys are in objectKeys are parsed as JSON
 * objects, values whose keys are in arrayKeys are parsed as JSON arrays, and all others stay
 * strings. The no-argument constructor leaves both sets null, so every value is then written as a
 * string.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.PortfolioLog;

import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class StringMapToJSONObject implements JSONMapper<Map<String, String>, JSONObject>
{
	Set<String> objectKeys;
	Set<String> arrayKeys;

	public StringMapToJSONObject()
	{
	}

	public StringMapToJSONObject(Set<String> objectKeys, Set<String> arrayKeys)
	{
		this.objectKeys = objectKeys;
		this.arrayKeys = arrayKeys;
	}

	@Override public JSONObject map(Map<String, String> map) throws RestFault
	{
		JSONObject result = new JSONObject();

		try
		{
			for (Map.Entry<String, String> entry : map.entrySet())
			{
				// The object check comes first, so a key listed in both sets is parsed as an
				// object.
				if (objectKeys != null && objectKeys.contains(entry.getKey()))
				{
					// A value that does not parse, such as "[1]" under an object key, throws. The
					// whole conversion then fails with a RestFault instead of skipping that entry.
					result.put(entry.getKey(), new JSONObject(entry.getValue()));
				}
				else if (arrayKeys != null && arrayKeys.contains(entry.getKey())) {
					result.put(entry.getKey(), new JSONArray(entry.getValue()));
				}
				else
				{
					result.put(entry.getKey(), entry.getValue());
				}
			}
		}
		catch (Exception e)
		{
			PortfolioLog.error("unable to convert Map<String, String> to JSONObject", e);
			throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
		}

		return result;
	}
}
