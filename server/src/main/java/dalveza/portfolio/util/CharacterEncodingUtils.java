/*
 * Builds a UTF-8 decoder that reports malformed or unmappable input. A new one is made per call
 * because a CharsetDecoder keeps state and must not be shared between threads.
 */
package dalveza.portfolio.util;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Strict decoders: bad input raises MalformedInputException instead of being replaced.
 */
public class CharacterEncodingUtils {

	public static CharsetDecoder utf8Decoder() {
		return StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
	}
}
