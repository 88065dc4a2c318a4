/*
 * Turns a set of catalogs into a JSON array of {id, name} objects in the set's iteration order,
 * and an empty set gives an empty array. The literal keys match RestConstants.KEY_ID and KEY_NAME.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class CatalogsToJSONArray implements JSONMapper<Set<dalveza.portfolio.server.dto.Catalog>, JSONArray> {

	@Override
	public JSONArray map(Set<Catalog> catalogs) throws Exception {
		
		JSONArray result = new JSONArray();
		
		for (Catalog cat : catalogs) {
			
			JSONObject catalog = new JSONObject();
			
			catalog.put("id", cat.getCatalogId());
			catalog.put("name", cat.getName());
			
			result.put(catalog);
			
		}
		
		return result;
	}
}
