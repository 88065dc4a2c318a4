/*
 * Turns one JSON field change request into a FieldValuesChange. The action token and field name
 * are required; the two value lists are optional.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.service.rest.RestUtils;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Parses {action, field, existingValues, newValues}. action is a FieldValuesChangeAction token
 * ("add", "replace-all-values", ...); a missing or null value array stays null.
 */
public class JsonObjectToFieldValuesChange implements JSONMapper<JSONObject, FieldValuesChange> {

	@Override
	public FieldValuesChange map(JSONObject json) throws Exception {
		// getString throws a JSONException when action or field is missing, so such a request
		// fails here before any object is built.
		FieldValuesChangeAction action = FieldValuesChangeAction.fromToken(json.getString(RestConstants.KEY_ACTION));
		String field = json.getString(RestConstants.KEY_FIELD);

		return new FieldValuesChange(field, action, toArray(json.optJSONArray(RestConstants.KEY_EXISTING_VALUES)),
			toArray(json.optJSONArray(RestConstants.KEY_NEW_VALUES)));
	}

	private static String[] toArray(JSONArray values) throws Exception {
		// optJSONArray gives null both for an absent key and for a value that is not an array.
		// Either case yields a null String[], not an empty one.
		return values == null ? null : RestUtils.jsonArrayOfStringsToList(values).toArray(new String[0]);
	}
}
