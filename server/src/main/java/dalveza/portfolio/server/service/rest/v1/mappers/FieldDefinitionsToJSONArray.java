/*
 * Converts a set of field definitions into a JSON array by running each one through the
 * single-definition mapper. An empty set gives [].
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Set;

import org.codehaus.jettison.json.JSONArray;

/**
 * One object per field definition, each through FieldDefinitionToJSONObject.
 */
public class FieldDefinitionsToJSONArray implements JSONMapper<Set<FieldDefinition>, JSONArray> {

	@Override
	public JSONArray map(Set<FieldDefinition> fieldDefinitions) throws Exception {
		JSONArray result = new JSONArray();
		// One mapper instance is reused for every element.
		FieldDefinitionToJSONObject fieldMapper = new FieldDefinitionToJSONObject();

		for (FieldDefinition fd : fieldDefinitions) {
			result.put(fieldMapper.map(fd));
		}

		return result;
	}
}
