/*
 * Builds the tab-separated NetPublish usage report: one row per download event in the date range,
 * showing user, time and asset, plus a site column when the report covers all sites. Events come
 * from Elasticsearch, filtered by the criteria given to the constructor. When an event lists
 * several assets, the extra assets go on extra rows.
 */
package dalveza.portfolio.server.implementation;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.service.rest.RestUtils;
import dalveza.portfolio.util.DateUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetpublishUsageReport extends NetpublishReport {

	private Map<String,String> otherCriteria;

	public NetpublishUsageReport(String sessionId, String siteId,
			String startingDate, String endingDate, String locale, Map<String, String> otherCriteria) {
		super(sessionId, siteId, startingDate, endingDate, locale);
		this.otherCriteria = otherCriteria;
	}

	@Override
	protected void writeReportTitle() throws IOException {

		if (isAllSitesReport) {
			writeReportLine(DamConstants.Strings.REPORT_TYPE_USAGE_TITLE_ALL_SITES.forLocale(locale));
		}
		else {
			setSiteNameForSiteId(siteId);
			writeReportLine(DamConstants.Strings.REPORT_TYPE_USAGE_TITLE_BY_SITE.forLocale(locale) + " " + siteName);
		}
	}

	@Override
	protected void writeColumnHeaders() throws IOException {
		String headers = "";

		if (isAllSitesReport) {
			headers = headers + DamConstants.Strings.SITE_NAME.forLocale(locale) + DELIMITER;
		}

		headers = headers + DamConstants.Strings.USER.forLocale(locale);
		headers = headers + DELIMITER + DamConstants.Strings.DATE_TIME.forLocale(locale);
		headers = headers + DELIMITER + DamConstants.Strings.ASSET.forLocale(locale);
		headers = headers + DELIMITER + DamConstants.Strings.ASSET_ID.forLocale(locale);

		writeReportLine(headers);
	}

	@Override
	protected void writeReportBody() throws Exception {
		List<ObjectNode> events = ElasticSearchServer.getLogEvents("netpublish,download", startingDate, endingDate, otherCriteria, true);
	
			Map<String,String> siteIdToName = new HashMap<>();
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			for (ObjectNode n : events) { 

				// This local name shadows the inherited siteName; events whose site cannot be
				// resolved are skipped.
				String siteName = RestUtils.getSiteName(n, siteIdToName);
				if (siteName == null) { continue; }
					String timestamp = RestUtils.getTextValueForNodeKey(n, "timestamp");
					// The stored timestamp is parsed with DateUtils.stringToDate2 and rewritten as
					// MM/dd/yyyy HH:mm:ss.
					timestamp = format.format(DateUtils.stringToDate2(timestamp));
					String username = RestUtils.getTextValueForNodeKey(n, "username");
					
					// Events with no username are shown under the localized anonymous label.
					if (username == null) { 
						username = DamConstants.Strings.ANONYMOUS.forLocale(locale);
					}
					
					ArrayNode assets = (ArrayNode)n.get("assets");

					// The first asset shares the event's row; when there are no assets, both
					// columns are empty strings.
					String firstFilename = assets != null && assets.size() > 0 ? assets.get(0).get("filename").asText() : "";
					String firstAssetId = assets != null && assets.size() > 0 ? assets.get(0).get("asset_id").asText() : "";

					String line = "";
					if (isAllSitesReport) {
						line = line + siteName + DELIMITER;
					}
					line = line + username + DELIMITER + timestamp + DELIMITER + firstFilename + DELIMITER + firstAssetId;

					writeReportLine(line);
					if (assets != null && assets.size() > 1) {
						for (int ix = 1; ix < assets.size(); ix++) {
							String filename = assets.get(ix).get("filename").asText();
							String assetId = assets.get(ix).get("asset_id").asText();
							// Blank cells keep later assets under the Asset column: two tabs skip
							// User and Date/Time, and three tabs also skip Site. For example, a
							// second asset b.png with id 9 in an all-sites report is written as
							// three tabs, b.png, a tab and 9.
							String skippedCols = isAllSitesReport ? DELIMITER + DELIMITER + DELIMITER : DELIMITER + DELIMITER;
							writeReportLine(skippedCols + filename + DELIMITER + assetId);
						}
					}
		}
	}
}
