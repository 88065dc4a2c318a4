/*
 * Wraps a string in one-key JSON text; key "id" and value abc give { "id":"abc"}.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;

public class SingleValueMapper implements JSONMapper<String, String>
{
	private String key = null;

	public SingleValueMapper(String key)
	{
		this.key = key;
	}

	@Override public String map(String t) throws Exception
	{
		return "{ \"" + key + "\":\"" + t + "\"}";
	}
}
