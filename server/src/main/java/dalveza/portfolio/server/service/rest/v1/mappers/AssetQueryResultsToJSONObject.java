/*
 * Builds the JSON for one page of query results: the total asset count plus an array of assets,
 * each converted by AssetToJsonObject. The catalog id given at construction is resolved to an
 * internal id through TemporaryCacheManager's cached catalog info. That internal id is then used
 * to load the field definitions that decide how each attribute value is typed.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;

import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class AssetQueryResultsToJSONObject implements JSONMapper<AssetQueryResults,JSONObject> {

	private String catalogId;
	
	public AssetQueryResultsToJSONObject(String catalogId) {
	
		this.catalogId=catalogId;
		
	}
	
	@Override
	public JSONObject map(AssetQueryResults queryResults) throws Exception {
		
		DB db=new DB();
		
		Map<String,FieldDefinition> fieldDefs = db.getFieldDefinitionMap(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId);
		JSONObject result = new JSONObject();
		
		result.put(RestConstants.KEY_TOTAL_NUMBER_OF_ASSETS, queryResults.getTotalNumberOfAssets());
		
		Asset[] assets=queryResults.getAssets();
		// When the results carry no asset array, the assets member is left out entirely instead of
		// being written as an empty array. An empty array still produces an empty JSON array.
		if (assets!=null) {
			
			JSONArray jsonAssets = new JSONArray();
			
			result.put(RestConstants.KEY_ASSETS, jsonAssets);
			
			JSONMapper<Asset,JSONObject> mapper = new AssetToJsonObject(fieldDefs);
			
			JSONObject jsonAsset;
			for (Asset asset : assets) { 
				jsonAsset = mapper.map(asset);
				jsonAssets.put(jsonAsset);
			}
			
		}
		
		return result;
	}

}
