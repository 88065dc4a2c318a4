/*
 * Converts a Base64 text result into raw bytes for a binary reply. A null result stays null
 * instead of being decoded.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.esp.util.Base64;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

/**
 * Decodes a Base64 result (such as a preview from GetAssetPreview) into its bytes. An empty
 * string (preview still pending) gives an empty array.
 */
public class Base64StringToByteArray implements JSONMapper<String, byte[]> {

	@Override
	public byte[] map(String value) {
		return value == null ? null : Base64.decode(value);
	}
}
