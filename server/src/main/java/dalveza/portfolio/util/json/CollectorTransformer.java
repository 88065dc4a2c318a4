/*
 * Builds a tree of JSONObject and JSONArray values from json-simple's streaming parse events and
 * feeds values under chosen key paths to DataCollector instances. The value stack holds
 * containers, pending entry keys and values. The key stack mirrors the current key path, with "[]"
 * marking each array. Each push or pop on the key stack recomputes which collectors match the
 * current path. Collectors get begin on entering a matched key or array, setData for each value,
 * and done when an entry or object closes.
 */
package dalveza.portfolio.util.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.ParseException;

public class CollectorTransformer implements ContentHandler
{
	/**
	 * Containers are pushed twice: one copy stays as the entry's value and the other becomes the
	 * current parent for its children.
	 */
	private Stack valueStack = new Stack();
	private KeyStack keyStack;

	public CollectorTransformer(List<DataCollector> collectors)
	{
		keyStack = new KeyStack(collectors);
	}

	/**
	 * Caches the collectors whose path matches the current keys, so each event reads the list
	 * without recomputing it.
	 */
	static class KeyStack extends Stack
	{
		private List<DataCollector> collectors = null;
		private List<DataCollector> matchedCollectors = new ArrayList<DataCollector>();

		public KeyStack(List<DataCollector> collectors)
		{
			this.collectors = collectors;
		}

		public Object push(Object item)
		{
			Object result = super.push(item);
			matchedCollectors = findMatchedCollectors();
			return result;
		}

		public synchronized Object pop()
		{
			Object result = super.pop();
			matchedCollectors = findMatchedCollectors();
			return result;
		}

		public List<DataCollector> getMatchedCollectors()
		{
			return matchedCollectors;
		}

		// Compares each collector's path, from its last element backwards, with the current keys
		// from the innermost outwards; "*" keeps matching keys until the path element before it matches.
		private List<DataCollector> findMatchedCollectors()
		{
			List<DataCollector> matched = new ArrayList<DataCollector>();
			for (DataCollector potentialMatch : collectors) {
				List<String> matchPath = potentialMatch.getPath();
				// Only the innermost keys need to line up with the path: a path of ["c"] matches
				// keys [a, c] and outer keys are ignored.
				int keyDepth = this.size() - 1;
				while (matchPath.size() > 0 && keyDepth >= 0)
				{
					// Worked example: path [a, *, c] against keys [a, x, y, c]. Key c matches c.
					// The "*" matches y and is put back. At x the path element before "*" is a,
					// which equals the next key, so a and x are consumed together and the path
					// empties, making a match.
					String sourceKey = (String)this.get(keyDepth);
					String nextKey = (keyDepth > 0) ? (String) this.get(keyDepth - 1) : null;
					keyDepth--;
					String potentialKey = matchPath.remove(matchPath.size()-1);
					if (potentialKey.equals("*") && !matchPath.isEmpty()) {
						if (matchPath.get(matchPath.size()-1).equals(nextKey)) {
							potentialKey = matchPath.remove(matchPath.size()-1);
							sourceKey = nextKey;
							keyDepth--;
						}
					}
					if (potentialKey.equals(sourceKey) || potentialKey.equals("*"))
					{
						if (matchPath.isEmpty()) {
							matched.add(potentialMatch);
						} else if (potentialKey.equals("*")) {
							matchPath.add("*");
						}
					} else {
						break;
					}
				}
			}
			return matched;
		}
	}

	public Object getResult()
	{
		// Once the root closes, its single copy is left on the stack.
		if (valueStack == null || valueStack.size() == 0)
		{
			return null;
		}
		return valueStack.peek();
	}

	@Override
	public boolean endArray() throws ParseException, IOException {
		keyStack.pop();
		// Drops the array's working copy. Its other copy stays as the entry value or inside its
		// parent list.
		trackBack();
		return true;
	}

	@Override
	public void endJSON() throws ParseException, IOException {

	}

	@Override
	public boolean endObject() throws ParseException, IOException {
		trackBack();
		for (DataCollector collector : keyStack.getMatchedCollectors()) {
			collector.done();
		}
		return true;
	}

	@Override
	public boolean endObjectEntry() throws ParseException, IOException {
		// The stack top here is the value, then the key, then the parent object.
		Object value = valueStack.pop();
		Object key = valueStack.pop();
		Map parent = (Map) valueStack.peek();
		parent.put(key,value);

		for (DataCollector collector : keyStack.getMatchedCollectors()) {
			collector.done();
		}

		keyStack.pop();

		return true;
	}

	private void trackBack()
	{
		// The popped copy is only put back when a key String lies below it, so that entry keeps a
		// value to store.
		if (valueStack.size() > 1)
		{
			Object value = valueStack.pop();
			Object prev = valueStack.peek();
			if (prev instanceof String) {
				valueStack.push(value);
			}
		}
	}

	private void consumeValue(Object value)
	{
		List<DataCollector> matchedCollectors = keyStack.getMatchedCollectors();
		for (DataCollector matchedCollector : matchedCollectors) {
			matchedCollector.setData(value);
		}
		if (valueStack.size() == 0)
		{
			valueStack.push(value);
		}
		else
		{
			Object prev = valueStack.peek();
			if (prev instanceof List)
			{
				if (!matchedCollectors.isEmpty())
				{
					// If a value has already been handled by a collector, don't add it to any array it belongs to
				}
				else
				{
					List array = (List) prev;
					array.add(value);
				}
			}
			else
			{
				// The top of the stack is a pending key, so this value waits for endObjectEntry.
				valueStack.push(value);
			}
		}
	}

	@Override
	public boolean primitive(Object value) throws ParseException, IOException {
		consumeValue(value);
		return true;
	}

	@Override
	public boolean startArray() throws ParseException, IOException {
		JSONArray array = new JSONArray();
		consumeValue(array);
		valueStack.push(array);

		// A "[]" marker lets a collector's path reach values inside arrays.
		keyStack.push("[]");
		for (DataCollector matched : keyStack.getMatchedCollectors()) {
			matched.begin();
		}
		return true;
	}

	@Override
	public void startJSON() throws ParseException, IOException {

	}

	@Override
	public boolean startObject() throws ParseException, IOException {
		JSONObject object = new JSONObject();
		consumeValue(object);
		valueStack.push(object);
		return true;
	}

	@Override
	public boolean startObjectEntry(String key) throws ParseException, IOException {
		valueStack.push(key);
		keyStack.push(key);
		for (DataCollector matched : keyStack.getMatchedCollectors()) {
			matched.begin();
		}
		return true;
	}
}
