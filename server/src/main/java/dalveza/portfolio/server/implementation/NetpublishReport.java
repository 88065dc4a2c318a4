/*
 * Base class for the NetPublish reports, which are rendered as tab-separated UTF-8 text in memory.
 * invoke checks rights, input and licensing, then writes in this order into the shared stream os:
 * the title hook, the date-range line, a blank line, the column-header hook and the body hook.
 * Subclasses supply the three hooks. A null or empty site id makes an all-sites report, and
 * sortByDescendingValue orders count maps for the subclasses.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.license.ProductId;
import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.manager.IdentityManager;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class NetpublishReport implements Invocable<ByteArrayOutputStream> {

    protected String sessionId;
    protected String siteId;
    protected String startingDate;
    protected String endingDate;
    protected String locale;

    /**
     * A new stream is created in each invoke call; writeReportLine needs it, so the hooks only
     * work while invoke runs.
     */
    protected ByteArrayOutputStream os;

    // This boolean is set when the siteId parameter is null or empty, indicating that the report
    // should be for all sites. It is set by this constructor
    protected Boolean isAllSitesReport;
    // the site name for the requested siteId, or for the current event in an all-sites report
    protected String siteName;
    protected static String DELIMITER = "\t";

    public NetpublishReport(String sessionId, String siteId, String startingDate, String endingDate, String locale) {

        this.sessionId = sessionId;
        // Both null and empty map to null, so the flag below is true for either.
        this.siteId = (null == siteId || "".equals(siteId)) ? null : siteId;
        this.startingDate = startingDate;
        this.endingDate = endingDate;
        this.locale = locale;

        isAllSitesReport = (null == this.siteId);
    }

    protected void setSiteNameForSiteId(String siteId) throws DamEspException {

    	// ItemNotFound is thrown when no name is found and siteName was not already set.
    	NetPublishSite site = SiteManager.instance().getSiteById(siteId);
    	if (site != null) {
    		siteName = site.getSiteName();
    	}

    	if (null == siteName) {
    		throw new DamEspException(FaultCode.ItemNotFound, "site name for site id not found");
    	}
    }
    @Override
    public ByteArrayOutputStream invoke() throws DamEspException {
        checkPermissions();

        os = new ByteArrayOutputStream();
        // A failure in any hook is logged and rethrown through damEspExceptionForException, so no
        // partial report is returned.
        try {
            writeHeaderInformation();
            writeColumnHeaders();
            writeReportBody();
            os.flush();
        } catch (Exception e) {
        	PortfolioLog.error(e);
            throw DamEspException.damEspExceptionForException(e);
        }

        return os;
    }

    protected void checkPermissions() throws DamEspException {
        // The caller must be an admin or a catalog admin, and the three string arguments must be
        // non-empty.
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);
        ImplementationUtils.checkNullOrEmptyParameter(locale, "locale");
        ImplementationUtils.checkNullOrEmptyParameter(startingDate, "startingDate");
        ImplementationUtils.checkNullOrEmptyParameter(endingDate, "endingDate");

        Set<String> productCodes = IdentityManager.getLicensedProductCodes();
        boolean isProOrEntLicensed = productCodes.contains(ProductId.PortfolioEnterprise.productIdCode()) || productCodes.contains(ProductId.PortfolioProfessional.productIdCode());
        boolean isNPLicensed = productCodes.contains(ProductId.NetPublish.productIdCode());

        // Both conditions are needed: a NetPublish code, plus either the Professional or the
        // Enterprise code.
        if (! (isProOrEntLicensed && isNPLicensed)) {
            StringBuilder errorMsg = new StringBuilder()
            	.append("Portfolio NetPublish reports require a ").append(ProductId.NetPublish.productIdCode()).append(" serial number and a ").append(ProductId.PortfolioProfessional.productIdCode()).append(" or ").append(ProductId.PortfolioEnterprise.productIdCode()).append(" serial number.");
            throw new DamEspException(FaultCode.NotSerialized, errorMsg.toString());
        }
    }

    protected void writeReportLine() throws IOException {
        writeReportLine("");
    }

    /**
     * Every line ends with a single newline and is encoded as UTF-8.
     */
    protected void writeReportLine(String s) throws IOException {
        s += "\n";
        os.write(s.getBytes("UTF-8"));
    }

    protected void writeHeaderInformation() throws IOException {
        writeReportTitle();
        String dateRangeTemplate = DamConstants.Strings.DATE_RANGE.forLocale(locale);
        // The localized template receives the start and end dates as its two format arguments.
        String dateRangeLine = String.format(dateRangeTemplate, startingDate, endingDate);
        writeReportLine(dateRangeLine);
        writeReportLine();
    }

    protected abstract void writeReportTitle() throws IOException;
    protected abstract void writeColumnHeaders() throws IOException;
    protected abstract void writeReportBody() throws Exception;

    // Sorting util; entries are removed from the given map as they are moved into the result
    protected static LinkedHashMap<String, Integer> sortByDescendingValue(Map<String, Integer> unsortedMap) {

        // The method works on copies of the keys and values. Sorting the values in descending
        // order fixes the output order, and each value is then paired with the first remaining key
        // that still maps to it.
        List<String> mapKeys = new ArrayList<>(unsortedMap.keySet());
        List<Integer> mapValues = new ArrayList<>(unsortedMap.values());

        Collections.sort(mapValues, Collections.reverseOrder());

        LinkedHashMap<String, Integer> sortedMap = new LinkedHashMap<>();

        Iterator<Integer> valueIt = mapValues.iterator();
        while (valueIt.hasNext()) {
            Integer value = valueIt.next();
            Iterator<String> keyIt = mapKeys.iterator();

            while (keyIt.hasNext()) {
                String key = keyIt.next();
                Integer value2 = unsortedMap.get(key);

                // Removing the matched key stops it from being paired again on a tie. For example,
                // {a=2, b=5, c=2} gives b=5 first, then a=2 and c=2 in the map's key iteration
                // order. Each value scans the remaining keys, so the work grows with the square of
                // the entry count.
                if (value.equals(value2)) {
                    unsortedMap.remove(key);
                    mapKeys.remove(key);
                    sortedMap.put(key, value);
                    break;
                }
            }
        }

        return sortedMap;
    }
}
