/*
 * Encodes byte arrays to one line of padded Base64 and decodes them back, using the JDK's basic
 * encoder and its MIME decoder.
 */
package dalveza.esp.util;

/**
 * Standard Base64 (RFC 4648, with padding) for byte arrays.
 */
public class Base64 {

	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Line breaks and other MIME white space in the text are ignored.
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
