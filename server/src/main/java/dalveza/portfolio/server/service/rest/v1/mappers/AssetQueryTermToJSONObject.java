/*
 * Converts a query-term tree to JSON. map delegates to a recursive helper and turns any failure
 * into an UnexpectedError RestFault after logging it.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.PortfolioLog;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AssetQueryTermToJSONObject implements JSONMapper<AssetQueryTerm, JSONObject> {

	@Override
	public JSONObject map(AssetQueryTerm term) throws RestFault {
	
		JSONObject result = null;
		try {
			
			result=new JSONObject();
			result = queryTermToJson(term);
			
		} catch(Exception e) {
			PortfolioLog.error("unable to convert AssetQueryTerm to JSONObject", e);
			throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Writes the operator for every term. and/or terms get a subqueries array built by recursing
	 * into each child, and every other operator is treated as a leaf that carries a field name and
	 * values. For example, an operatorAnd term with two leaves becomes {operator,
	 * subqueries:[{operator, field, values}, {operator, field, values}]}.
	 */
	private static JSONObject queryTermToJson(AssetQueryTerm term) throws JSONException {
		
		JSONObject result = new JSONObject();
		
		result.put(RestConstants.KEY_OPERATOR, term.getOperator().toString());
		
		
		if (term.getOperator().equals(QueryOperator.operatorAnd) || term.getOperator().equals(QueryOperator.operatorOr)) {
			
			// A null subquery list leaves the member out, while an empty list gives an empty
			// array.
			if (term.getSubqueries() != null) {
				
				JSONArray jsonSubQueries=new JSONArray();
				result.put(RestConstants.KEY_SUBQUERIES, jsonSubQueries);
				
				for (AssetQueryTerm subquery : term.getSubqueries()) {
					jsonSubQueries.put(queryTermToJson(subquery));
				}
				
			}
			
		} else {
			
			// assetsById and matchUnparsedQueryString leaves are written without a field member,
			// so only their values are sent.
			if (!term.getOperator().equals(QueryOperator.assetsById) && !term.getOperator().equals(QueryOperator.matchUnparsedQueryString)) {
				result.put(RestConstants.KEY_FIELD, term.getFieldName());
			}
			
			if (term.getValues() != null) {
				JSONArray jsonValues = new JSONArray();
				result.put(RestConstants.KEY_VALUES, jsonValues);
				for (String value : term.getValues()) {
					jsonValues.put(value);
				}
			}
			
		}
		
		return result;
	}

}
