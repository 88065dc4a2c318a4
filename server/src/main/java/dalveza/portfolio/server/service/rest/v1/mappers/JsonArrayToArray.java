/*
 * Generic mapper that turns a JSON array of objects into a typed Java array, applying the element
 * mapper to each entry in order. A null input returns null rather than an empty array.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.lang.reflect.Array;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class JsonArrayToArray<T> implements JSONMapper<JSONArray, T[]>
{
	/**
	 * Generics are erased at runtime, so this class object is what lets Array.newInstance build a
	 * real T[] that callers can use as, say, a Task[].
	 */
	private Class<T> elementClass;
	private JSONMapper<JSONObject, T> elementMapper;

	public JsonArrayToArray(Class<T> elementClass, JSONMapper<JSONObject, T> elementMapper)
	{
		this.elementClass = elementClass;
		this.elementMapper = elementMapper;
	}

	@Override public T[] map(JSONArray t) throws Exception
	{
		T[] result = null;

		if (t != null)
		{
			T[] tmp = (T[]) Array.newInstance(elementClass, t.length());
			result = tmp;

			for (int i = 0; i < result.length; ++i)
			{
				// An entry that is not a JSON object makes getJSONObject throw, and the exception
				// passes straight out of map.
				result[i] = elementMapper.map(t.getJSONObject(i));
			}
		}

		return result;
	}
}
