/*
 * Builds the change status reply. Each catalog becomes an object with its id and a map from change
 * type to change number, in the set's iteration order.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogChangeStatus;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * One {catalogId, changeNumbers: {type: number, ...}} object per catalog.
 */
public class ChangeStatusToJSONArray implements JSONMapper<Set<CatalogChangeStatus>, JSONArray> {

	@Override
	public JSONArray map(Set<CatalogChangeStatus> statuses) throws Exception {
		JSONArray result = new JSONArray();

		for (CatalogChangeStatus status : statuses) {
			JSONObject numbers = new JSONObject();
			// A null list gives an empty changeNumbers object rather than a missing key.
			if (status.getChangeNumbers() != null) {
				for (Attribute a : status.getChangeNumbers()) {
					// put overwrites, so if two attributes share a name only the later value
					// remains: asset=5 then asset=7 gives {"asset":7}.
					numbers.put(a.getName(), a.getValue());
				}
			}

			JSONObject catalog = new JSONObject();
			catalog.put(RestConstants.KEY_CATALOG_ID, status.getCatalogId());
			catalog.put("changeNumbers", numbers);
			result.put(catalog);
		}

		return result;
	}
}
