/*
 * Writes a NetPublishSite as JSON, the reverse of JsonObjectToNetPublishSite: core fields, the
 * asset query via AssetQueryToJSONObject, then the site properties. siteId and urlName are left
 * out when null. Properties found in knownSiteProperties get typed values; any other property is
 * copied as a plain string.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.PortfolioLog;

import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class NetPublishSiteToJSONObject implements JSONMapper<NetPublishSite, JSONObject>
{
	@Override
	public JSONObject map(NetPublishSite site) throws RestFault
	{
		try
		{
			JSONObject result = new JSONObject();

			result.put("catalogId", site.getCatalogId());
			result.put("siteName", site.getSiteName());
			if (site.getSiteId() != null) { result.put("siteId", site.getSiteId()); }
			if (site.getUrlName() != null) { result.put("urlName", site.getUrlName()); }
			result.put("enabled", site.getEnabled());
			if (site.getAssetQuery() != null)
			{
				JSONObject assetQuery = new AssetQueryToJSONObject().map(site.getAssetQuery());
				result.put("assetQuery", assetQuery);
			}

			// Properties are written after the core fields, so a property whose key equals a core
			// key such as "siteName" overwrites it.
			for (Map.Entry<String, String> entry : site.getSiteProperties().entrySet())
			{
				if (!addKnownProperty(entry.getKey(), entry.getValue(), result))
				{
					result.put(entry.getKey(), entry.getValue());
				}
			}

			return result;
		}
		catch (Exception e)
		{
			PortfolioLog.error("unable to convert json to NetPublishSite", e);
			throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
		}
	}

	/**
	 * Returns false for an unknown name so the caller writes the raw string. For a known name it
	 * writes a typed value. A boolean is true only for the exact string "true", so "TRUE" becomes
	 * false. Object and array properties are parsed from their stored text, and malformed text
	 * throws JSONException, which turns the whole mapping into a RestFault.
	 */
	private static boolean addKnownProperty(String propName, String value, JSONObject json) throws JSONException
	{
		NetPublishSite.Property prop = NetPublishSite.knownSiteProperties.get(propName);
		boolean result = (prop != null);

		if (result)
		{
			switch (prop.type)
			{
				case typeBoolean:
				{
					json.put(prop.name, Boolean.TRUE.toString().equals(value));
					break;
				}
				case typeObject:
				{
					JSONObject o = new JSONObject(value);
					json.put(propName, o);
					break;
				}
				case typeArray:
				{
					JSONArray a = new JSONArray(value);
					json.put(propName, a);
					break;
				}
				default:
				{
					json.put(prop.name, value);
					break;
				}
			}
		}

		return result;
	}
}
