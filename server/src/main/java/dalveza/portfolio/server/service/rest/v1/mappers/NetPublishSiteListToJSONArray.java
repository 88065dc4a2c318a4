/*
 * Converts a list of publishing sites into a JSON array through the single-site mapper, keeping
 * list order. An empty list gives [].
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;

/**
 * One object per site, in list order, each through NetPublishSiteToJSONObject.
 */
public class NetPublishSiteListToJSONArray implements JSONMapper<List<NetPublishSite>, JSONArray> {

	@Override
	public JSONArray map(List<NetPublishSite> sites) throws Exception {
		JSONArray result = new JSONArray();
		// A single mapper instance serves every site in the list.
		NetPublishSiteToJSONObject siteMapper = new NetPublishSiteToJSONObject();

		for (NetPublishSite site : sites) {
			result.put(siteMapper.map(site));
		}

		return result;
	}
}
