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
		return (Map) data;
	}

	public String getStringData() {
		return data == null ? null : data.toString();
	}
}
