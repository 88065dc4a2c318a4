/*
 * Builds the tab-separated NetPublish download-frequency report, which counts how many times each
 * asset was downloaded in the date range, for one site or for all sites. It fills the title,
 * header and body hooks of NetpublishReport. The body reads download events from Elasticsearch,
 * counts them per asset and lists the most downloaded assets first.
 */
package dalveza.portfolio.server.implementation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.service.rest.RestUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetpublishDownloadFrequencyReport extends NetpublishReport {

	public NetpublishDownloadFrequencyReport(String sessionId, String siteId,
			String startingDate, String endingDate, String locale) {
		super(sessionId, siteId, startingDate, endingDate, locale);
	}

	@Override
	protected void writeReportTitle() throws IOException {

		if (isAllSitesReport) {
			writeReportLine(DamConstants.Strings.REPORT_TYPE_DOWNLOAD_TITLE_ALL_SITES.forLocale(locale));
		}
		else {
			// This sets the inherited siteName, which writeReportBody relies on in the single-site
			// case; the base class calls this title hook before the body.
			setSiteNameForSiteId(siteId);
			writeReportLine(DamConstants.Strings.REPORT_TYPE_DONWLOAD_TITLE_BY_SITE.forLocale(locale) + " " + siteName);
		}
	}

	@Override
	protected void writeColumnHeaders() throws IOException {
		String headers = "";

		if (isAllSitesReport) {
			headers = headers + DamConstants.Strings.SITE_NAME.forLocale(locale) + DELIMITER;
		}

		headers = headers + DamConstants.Strings.ASSET.forLocale(locale);
		headers = headers + DELIMITER + DamConstants.Strings.ASSET_ID.forLocale(locale);
		headers = headers + DELIMITER + DamConstants.Strings.DOWNLOADS.forLocale(locale);

		writeReportLine(headers);
	}

	@Override
	protected void writeReportBody() throws Exception {
		Map<String,String> otherCriteria = null;
		Map<String,String> siteIdToName = null;

		// For one site the events are filtered by site_id. For all sites no criteria are passed,
		// and the site name is resolved for each event, with siteIdToName passed along to
		// RestUtils.getSiteName.
		if (!isAllSitesReport) {
			otherCriteria = new HashMap<>();
			otherCriteria.put("site_id", siteId);
		} else {
			siteIdToName = new HashMap<>();
		}
		List<ObjectNode> events = ElasticSearchServer.getLogEvents("netpublish,download", startingDate, endingDate, otherCriteria, false);

		Map<String,Integer> downloadedItems = new HashMap<>();

		for(ObjectNode node : events){
			ArrayNode assets = (ArrayNode)node.get("assets");

			if (isAllSitesReport) {
				siteName = RestUtils.getSiteName(node, siteIdToName);
			}
			if (null != assets && null != siteName) {
				for (JsonNode jn : assets) {

					String assetName = jn.get("filename").asText();
					String assetId = jn.get("asset_id").asText();
					if (isAllSitesReport) {
						// The count key holds the full output columns, so the same asset under two
						// sites is counted separately. For example, three events on one site that
						// each list a.jpg with id 7 give the line a.jpg, 7, 3, separated by tabs.
						assetName = siteName + DELIMITER + assetName + DELIMITER + assetId;
					} else {
						assetName = assetName + DELIMITER + assetId;
					}
					Integer value = downloadedItems.get(assetName);

					downloadedItems.put(assetName, value == null ? 1 : value + 1);
				}
			}
		}


		Map<String,Integer> sortedItems = sortByDescendingValue(downloadedItems);

		for (Map.Entry<String, Integer> item : sortedItems.entrySet()) {
			writeReportLine(item.getKey() + DELIMITER + item.getValue().toString());
		}
	}

}
