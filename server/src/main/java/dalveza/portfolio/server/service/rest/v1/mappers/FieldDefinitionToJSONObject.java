/*
 * Describes one field definition as JSON. The common flags are always written, and extra members
 * depend on the type code and on whether the field has predefined values. Nested predefined values
 * are written as a tree by a recursive helper. The literal keys "predefinedValues" and
 * "nestedPredefinedValues" match RestConstants.KEY_PDL_VALUES and KEY_NESTED_PDL_VALUES.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class FieldDefinitionToJSONObject implements JSONMapper<FieldDefinition, JSONObject> {

	@Override
	public JSONObject map(FieldDefinition fd) throws Exception {
		JSONObject result = new JSONObject();
		
		result.put("systemName", fd.getSystemName());
		result.put("type", fd.getType());
		result.put("isSystem", fd.isSystem());
		result.put("isMultivalued", fd.isMultivalued());
		result.put("isSortable", fd.isSortable());
		result.put("isSearchable", fd.isSearchable());
		result.put("hasPredefinedValues", fd.getHasPredefinedValues());
		// usePredefinedOnly appears only when hasPredefinedValues is true and is absent otherwise.
		if (fd.getHasPredefinedValues()) {
			result.put("usePredefinedOnly", fd.getUsePredefinedOnly());
		}
		result.put("isEmbeddable", fd.isEmbeddable());
		result.put("isHierarchical", fd.isHierarchical());
		
		// type-specific properties
		switch (fd.getType()) {
		case 0:
			result.put("maxLength", fd.getMaxLength());
			break;
		case 2:
			result.put("precision", fd.getPrecision());
			break;
		case 3:
			result.put("showTime", fd.getShowTime());
			break;
		}
		
		// Null and empty default or predefined lists are both left out, not written as empty
		// arrays.
		if (fd.getDefaultValues() != null && !fd.getDefaultValues().isEmpty()) {
			JSONArray values = new JSONArray();
			for (String val : fd.getDefaultValues()) {
				values.put(val);
			}
			result.put("defaultValues", values);
		}
		
		if (fd.getHasPredefinedValues()) {
			if (fd.getPredefinedValues() != null && !fd.getPredefinedValues().isEmpty()) {
				JSONArray values = new JSONArray();
				for (String val : fd.getPredefinedValues()) {
					values.put(val);
				}
				result.put("predefinedValues", values);
			}
			if (fd.getNestedPredefinedValues() != null && !fd.getNestedPredefinedValues().isEmpty()) {
				JSONArray nestedAsJson = new JSONArray();
				for (NestedValue nested : fd.getNestedPredefinedValues()) {
					nestedAsJson.put(nestedPredefinedValueToJSONObject(nested));
				}
				result.put("nestedPredefinedValues", nestedAsJson);
			}
		}
		
		return result;
	}

	/**
	 * Writes a node's value only when it is non-empty, and its children only when at least one
	 * exists. So a leaf with value "A" becomes {value: "A"}, and a node with neither becomes {}.
	 */
	private static JSONObject nestedPredefinedValueToJSONObject(NestedValue nestedValue) throws JSONException {
		JSONObject result = new JSONObject();
		String val = nestedValue.getValue();
		if (val != null && !val.isEmpty()) {
			result.put("value", val);
		}
		if (nestedValue.getChildren() != null) {
			JSONArray children = new JSONArray();
			for (NestedValue child : nestedValue.getChildren()) {
				children.put(nestedPredefinedValueToJSONObject(child));
			}
			if (children.length() > 0) {
				result.put("children", children);
			}
		}
		return result; 
	}
	
}
