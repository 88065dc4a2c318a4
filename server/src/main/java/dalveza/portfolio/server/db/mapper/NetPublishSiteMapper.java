/*
 * Builds a NetPublishSite from one row, copying plain columns and then parsing two optional JSON
 * text columns: the asset query, converted through JsonObjectToAssetQuery, and a flat properties
 * object copied into the site's property map. A JSONException is logged and that part is left
 * unset, while the row still maps.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;
import dalveza.portfolio.util.PortfolioLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class NetPublishSiteMapper implements ResultSetMapper<NetPublishSite>
{
	@Override
	public NetPublishSite map(int index, ResultSet resultSet, StatementContext ctx) throws SQLException
	{
		NetPublishSite result = new NetPublishSite();
		
		result.setSiteId(resultSet.getString("id"));
		result.setCatalogId(resultSet.getString("dam_catalog_guid"));
		result.setSiteName(resultSet.getString("site_name"));
		result.setUrlName(resultSet.getString("site_url"));
		result.setSiteSession(resultSet.getString("site_session"));
		result.setEnabled(resultSet.getBoolean("enabled"));

		// Parse out the asset query json string into an object.
		String jsonAssetQuery = resultSet.getString("asset_query");
		if (jsonAssetQuery != null)
		{
			JSONObject tmp = null;
			try
			{
				tmp = new JSONObject(jsonAssetQuery);
				// If parsing or the conversion throws a JSONException, setAssetQuery is skipped
				// and the site keeps whatever asset query a new object holds.
				result.setAssetQuery( new JsonObjectToAssetQuery().map(tmp) );
			}
			catch (JSONException e)
			{
				PortfolioLog.error("Unable to parse json asset query: " + jsonAssetQuery, e);
			}
		}

		// Parse out the properties json string into an object.
		String jsonProperties = resultSet.getString("properties");
		if (jsonProperties != null)
		{
			JSONObject tmp = null;
			try
			{
				tmp = new JSONObject(jsonProperties);

				Iterator<?> keys = tmp.keys();
				while(keys.hasNext())
				{
					String key = (String)keys.next();
					// Every value is stored as its toString form, e.g. {"a":1} stores "1" under
					// "a"; entries copied before a failure stay in the map.
					result.getSiteProperties().put(key, tmp.get(key).toString());
				}
			}
			catch (JSONException e)
			{
				PortfolioLog.error("Unable to parse json properties: " + jsonProperties, e);
			}
		}

		return result;
	}
}
