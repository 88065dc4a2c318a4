/*
 * Wraps a string collection as a JSON array by passing it whole to the JSONArray constructor, with
 * no per-element conversion.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.Collection;

import org.codehaus.jettison.json.JSONArray;

/**
 * One string per element, in the collection's iteration order.
 */
public class StringCollectionToJSONArray implements JSONMapper<Collection<String>, JSONArray> {

	@Override
	public JSONArray map(Collection<String> strings) {
		return new JSONArray(strings);
	}
}
