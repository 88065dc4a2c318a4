/*
 * Builds a NetPublishSite from JSON: the core fields, an optional nested asset query and each
 * known updatable site property. The asset query is parsed by JsonObjectToAssetQuery. Properties
 * go into the site's property map through addProperty, which picks boolean or string handling by
 * the property's type. Any exception is logged and rethrown as a RestFault.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.PortfolioLog;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JsonObjectToNetPublishSite implements JSONMapper<JSONObject, NetPublishSite>
{
	@Override
	public NetPublishSite map(JSONObject json) throws RestFault
	{
		try
		{
			NetPublishSite result = new NetPublishSite();

			result.setCatalogId(json.optString("catalogId", null));
			result.setSiteName(json.optString("siteName", null));
			result.setSiteId(json.optString("siteId", null));
			result.setUrlName(json.optString("urlName", null));
			// A site is enabled unless the JSON explicitly says otherwise.
			result.setEnabled(json.optBoolean("enabled", true));

			JSONObject queryJson = json.optJSONObject("assetQuery");
			if (null != queryJson)
			{
				// A RestFault from the nested mapper is caught by this method's own catch and
				// rethrown with the same message.
				result.setAssetQuery(new JsonObjectToAssetQuery().map(queryJson));
			}

			for (NetPublishSite.Property prop: NetPublishSite.knownUpdatableSiteProperties)
			{
				addProperty(prop, json, result);
			}

			return result;
		}
		catch (Exception e)
		{
			PortfolioLog.error("unable to convert json to NetPublishSite", e);
			throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
		}
	}

	private static void addProperty(NetPublishSite.Property prop, JSONObject json, NetPublishSite site)
	{
		switch(prop.type)
		{
			case typeBoolean:
				// The boolean default is derived from the property's string default, so only a
				// default of exactly "true" counts as true.
				addBooleanProperty(prop.name, new Boolean(true).toString().equals(prop.defaultValue), json, site);
				break;
			default:
				addStringProperty(prop.name, prop.defaultValue, json, site);
				break;
		}
	}

	/**
	 * Stores the JSON value as a string, or the default when the key is missing or null. For
	 * example, with default "x", a missing key stores "x" and a value 5 stores "5". When both
	 * value and default are null, nothing is written.
	 */
	private static void addStringProperty(String propName, String defaultValue, JSONObject json, NetPublishSite site)
	{
		String value = defaultValue;
		if (!json.isNull(propName))
		{
			Object o = json.opt(propName);
			if (null != o)
			{
				value = o.toString();
			}
		}
		if (null != value)
		{
			site.getSiteProperties().put(propName, value);
		}
	}

	/**
	 * The property is written only when the key is present and readable as a boolean. Anything
	 * else is logged at debug and skipped, so one bad value does not fail the whole site.
	 */
	private static void addBooleanProperty(String propName, boolean defaultValue, JSONObject json, NetPublishSite site)
	{
		if (json.has(propName))
		{
			try
			{
				boolean value = json.getBoolean(propName);
				site.getSiteProperties().put(propName, Boolean.toString(value));
			}
			catch (JSONException e) {
				PortfolioLog.debug("Cannot update Netpublish property for " + propName + " as a boolean value.");
			}
		}
	}
}
