/*
 * Builds the JSON form of an AssetQuery from up to three optional members: sort options, the query
 * term converted by AssetQueryTermToJSONObject, and a gallery id. Any part that is null is left
 * out, so an empty query gives {}. Any failure is logged and rethrown as an UnexpectedError
 * RestFault. That includes a RestFault from the term mapper, which is wrapped again.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.PortfolioLog;

import org.codehaus.jettison.json.JSONObject;

public class AssetQueryToJSONObject implements JSONMapper<AssetQuery, JSONObject> {

	@Override
	public JSONObject map(AssetQuery assetQuery) throws RestFault {
		AssetQueryTermToJSONObject qTermMapper=new AssetQueryTermToJSONObject();
		
		JSONObject result;
		try {
			result = new JSONObject();
		
			// Sort options become a nested object. For example, a descending sort on a field
			// called name gives {field: "name", order: "desc"}.
			if (assetQuery.getSortOptions()!=null) {
				JSONObject sortOptions = new JSONObject();
				sortOptions.put(RestConstants.KEY_FIELD, assetQuery.getSortOptions().getSortFieldName());
				sortOptions.put(RestConstants.KEY_ORDER, assetQuery.getSortOptions().getSortOrderAscending()?RestConstants.VALUE_ASCENDING:RestConstants.VALUE_DESCENDING);
				result.put(RestConstants.KEY_SORT_OPTIONS, sortOptions);
			}
		
			if (assetQuery.getQueryTerm()!=null) {
				result.put(RestConstants.KEY_TERM, qTermMapper.map(assetQuery.getQueryTerm()));
			}
			
			if (assetQuery.getGalleryId()!=null) {
				result.put(RestConstants.KEY_GALLERY_ID, assetQuery.getGalleryId());
			}
			
			
		} catch(Exception e) {
			PortfolioLog.error("unable to convert AssetQuery to JSONObject", e);
			throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
		}
		
		return result;
	}

}
