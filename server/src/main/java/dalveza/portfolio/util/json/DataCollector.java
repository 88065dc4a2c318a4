/*
 * Base for collectors that receive one parsed JSON value: begin clears the previous value, setData
 * stores the new one, and done is a hook that subclasses override to act on it. getData reads the
 * value as a map and getStringData as text, while the static helpers read optional fields out of
 * such maps with defaults.
 */
package dalveza.portfolio.util.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects the value found at one JSON key path while CollectorTransformer parses a stream.
 * "*" in a path matches any keys, "[]" an array level. done() runs when the value is complete.
 */
public abstract class DataCollector {

	private List<String> path;
	private Object data;

	public DataCollector(List<String> path) {
		this.path = path;
	}

	// a copy: the matcher takes elements off it
	public List<String> getPath() {
		return new ArrayList<String>(path);
	}

	public void begin() {
		data = null;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void done() {
	}

	// containers (objects) are the parsed JSON maps
	@SuppressWarnings("rawtypes")
	public Map getData() {
		// Throws ClassCastException when the collected value is not a map, such as a string or a
		// list.
		return (Map) data;
	}

	public String getStringData() {
		return data == null ? null : data.toString();
	}

	/** The string at key in the map, or the default when it is absent. */
	public static String getString(String key, Map map, String defaultValue) {
		Object value = map.get(key);
		// Only a missing key or a null value gives the default; an empty string is returned as it
		// is.
		return value == null ? defaultValue : value.toString();
	}

	/** The boolean at key in the map, or the default when it is absent. */
	public static Boolean getBoolean(String key, Map map, Boolean defaultValue) {
		Object value = map.get(key);
		// Any present value whose text is not "true", ignoring case, gives false rather than the
		// default.
		return value == null ? defaultValue : Boolean.valueOf(value.toString());
	}

	/** The integer at key in the map, or the default when it is absent. */
	public static int getInteger(String key, Map map, int defaultValue) {
		Object value = map.get(key);
		// A present value that is not an integer's text, such as "1.5", throws
		// NumberFormatException instead of giving the default.
		return value == null ? defaultValue : Integer.parseInt(value.toString());
	}
}
