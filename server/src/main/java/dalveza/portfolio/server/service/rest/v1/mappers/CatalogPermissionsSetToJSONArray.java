/*
 * Builds the permissions reply. Each catalog becomes an object with its id and the names of its
 * enabled permissions, in the set's iteration order. The set itself must not be null.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * One {catalogId, permissions: [name, ...]} object per catalog.
 */
public class CatalogPermissionsSetToJSONArray implements JSONMapper<Set<CatalogPermissions>, JSONArray> {

	@Override
	public JSONArray map(Set<CatalogPermissions> catalogs) throws Exception {
		JSONArray result = new JSONArray();

		for (CatalogPermissions cp : catalogs) {
			JSONArray permissions = new JSONArray();
			// A catalog with a null permission list still gets an entry with an empty array, so
			// the key is present for every catalog.
			if (cp.getEnabledPermissions() != null) {
				for (UserPermission p : cp.getEnabledPermissions()) {
					// Each permission name is its toString().
					permissions.put(p.toString());
				}
			}

			JSONObject catalog = new JSONObject();
			catalog.put(RestConstants.KEY_CATALOG_ID, cp.getCatalogId());
			catalog.put(RestConstants.KEY_ENABLED_PERMISSIONS, permissions);
			result.put(catalog);
		}

		return result;
	}
}
