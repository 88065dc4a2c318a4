package dalveza.portfolio.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Map;

public class HtmlContentUtils {
	
	/**
	 * Writes out the resource, substituting in the values provided by replacementText
	 * @param writer write destination
	 * @param resourceClass used to resolve relative resource names
	 * @param resourceName resource to retrieve
	 * @param replacementText (optional) value to substitute for the given key in the source text
	 * @throws IOException 
	 */
	public static void writeOutResourceAndReplaceTokens(Writer writer, Class<?> resourceClass, 
			String resourceName, Map<String,String> replacementText) throws IOException {

		// The resource is read with the platform default charset, and the caller's writer is
		// flushed but never closed.
		InputStream is = resourceClass.getResourceAsStream(resourceName);
		try (BufferedReader rdr = new BufferedReader(new InputStreamReader(is))) {

			for (String line = rdr.readLine(); line != null; line = rdr.readLine()) {
				// Each pass replaces the earliest remaining match and then rescans only the text
				// after it, so substituted values are never matched again.
				while (true) {
					int mIdx = -1;
					String mText = null;
					if (replacementText != null) {
						for (String key : replacementText.keySet()) {
							int idx = line.indexOf(key);
							if (idx >= 0) {
								// On equal positions the key met first in the map's iteration
								// order is kept.
								if (idx < mIdx || mIdx == -1) {
									mIdx = idx;
									mText = key;
								}
							}
						}
					}
					if (mIdx < 0) {
						// no more matches for this line
						writer.write(line+"\n");
						break;
					}
					// write out everything up to first replaced text
					writer.write(line.substring(0, mIdx));
					// substitute for matching string
					writer.write(replacementText.get(mText));
					// discard everything up to and including the matched string
					line = line.substring(mIdx + mText.length());
				}
			}
		}
		writer.flush();
	}

}
