/*
 * Serializes the public key parts into JSON text. The reply carries the already rendered string
 * rather than a JSON object.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.KeySpecification;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

/**
 * The RSA public key as {"modulusBase16": hex, "exponent": decimal}.
 */
public class KeySpecificationToJSONString implements JSONMapper<KeySpecification, String> {

	@Override
	public String map(KeySpecification key) throws Exception {
		JSONObject result = new JSONObject();
		result.put("modulusBase16", key.getModulusBase16());
		result.put("exponent", key.getExponent());
		return result.toString();
	}
}
