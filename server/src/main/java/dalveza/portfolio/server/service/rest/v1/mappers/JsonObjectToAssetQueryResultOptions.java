/*
 * Reads result-shaping options for an asset query: an optional list of field names, a page size
 * defaulting to 20 and a starting index defaulting to 0. Any exception is logged and rethrown as a
 * RestFault.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.PortfolioLog;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class JsonObjectToAssetQueryResultOptions implements JSONMapper<JSONObject, AssetQueryResultOptions>
{
	@Override
	public AssetQueryResultOptions map(JSONObject json) throws RestFault
	{
		try
		{
			AssetQueryResultOptions options = new AssetQueryResultOptions();

			JSONArray fields = json.optJSONArray("fields");
			// Without a "fields" array the field names stay unset rather than becoming an empty
			// array.
			if (fields != null)
			{
				List<String> fieldList = new ArrayList<String>();

				for (int i = 0; i < fields.length(); ++i)
				{
					// Each entry is turned into its string form, so a numeric entry 5 is taken as
					// the field name "5".
					fieldList.add(fields.get(i).toString());
				}
				options.setFieldNames(fieldList.toArray(new String[0]));
			}

			// Both paging values fall back to their defaults when the key is absent, so {} gives
			// page size 20 starting at index 0.
			int pageSize = json.optInt("pageSize", 20);
			options.setPageSize(pageSize);

			int startingIndex = json.optInt("startingIndex", 0);
			options.setStartingIndex(startingIndex);

			return options;
		}
		catch (Exception e)
		{
			PortfolioLog.error("unable to convert json to AssetQueryResultOptions", e);
			throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
		}
	}
}
