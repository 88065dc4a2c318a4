package dalveza.portfolio.license;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.util.ProductImplLookup;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.PortfolioLog;

import java.util.Collection;
import java.util.Date;

/**
 * Central place for license checks and the per-license asset caps below.
 */
public class LicenseUtils
{
	public static int ASSET_CAP_FOR_PRO_LICENSE = 500000;
	public static int ASSET_CAP_FOR_STUDIO_LICENSE = 100000;
	public static int CATALOG_CAP_FOR_STUDIO_LICENSE = 1;

	/**
	 * Returns true if the first Portfolio Enterprise license found is not an
	 * expired demo license.
	 */
	public static boolean isLicensedForApi() throws DamEspException, SerialNumberException
		{
		boolean result = false;
		try
			{
			// A SerialNumberException while reading licenses is logged here and the method returns
			// false.
			Collection<License>lics = ProductImplLookup.getLicenseManagerIF().getLicenses();
			if (null != lics)
				{
				for (License l: lics)
					{
					if (ProductId.PortfolioEnterprise.equals(l.getProductId()))
						{
						if (l.isDemoMode() && 0 == l.getDaysRemaining())  result = false; // Expired demo license
						else result = true;
						break; // Only the first Enterprise license is considered
						}
					}
				}
			}
		catch (SerialNumberException sne)
			{
			PortfolioLog.error("Failed when checking isLicensedForAPI.");
			}
		return result;
		}


	public static ProductId getProductIdFromSerialNumber(String serialNumber)
		{
		ProductId result = ProductId.Unknown;
		// Strings shorter than two characters map to Unknown. Otherwise the first two characters
		// after trimming and upper-casing are validated, e.g. "ab12" gives "AB".
		if (serialNumber.length() > 1)
			{
			String productIdCode = serialNumber.trim().toUpperCase().substring(0, 2);
			result = ProductId.validateIdCode(productIdCode);
			}
		return result;
		}


	/**
	 * Throws unless there is an existing license or the requested product is a main product.
	 */
	public static void checkLicenseCompatibility(Collection<ProductId>existing, ProductId requested) throws SerialNumberException
		{
		// Passes when at least one existing license is present or the requested product is a main
		// product. A null collection counts as empty.
		if (!((null != existing && !existing.isEmpty()) || ProductImplLookup.getLicenseManagerIF().isMainProduct(requested)))
			{
			throw new SerialNumberException("Existing Portfolio Server license required");
			}
		}


	public static boolean isLicensedForPortfolioMobile() throws SerialNumberException
		{
		// If the user has a Portfolio Professional and/or Enterprise license, then PortfolioMobile
		// should be allowed to work against this Server.

		LicenseManagerIF licenseManager = ProductImplLookup.getLicenseManagerIF();
		return licenseManager.isLicensed(ProductId.PortfolioProfessional) || licenseManager.isLicensed(ProductId.PortfolioEnterprise);
		}


	public static boolean isLicensedForLiteDesktop() throws SerialNumberException
		{
		// If the user has a Portfolio Professional and/or Enterprise license, then Lite Desktop
		// should be allowed to work against this Server.

		LicenseManagerIF licenseManager = ProductImplLookup.getLicenseManagerIF();
		return licenseManager.isLicensed(ProductId.PortfolioProfessional) || licenseManager.isLicensed(ProductId.PortfolioEnterprise);
		}
	
	// Caching the total number of assets so we don't have to query so frequently:
	private static long totalAssetCount = 0;
	private static long lastTimeTotalAssetCountUpdated = 0;		// millis
	private static final int kAssetCountTimeInterval = 1000;	// millis; must wait 1 second between asset count updates

	/**
	 * Synchronized so concurrent callers share one refresh. The first call always queries because
	 * the timestamp starts at 0. After that, the count is re-queried at most once per second and
	 * may lag by up to that interval.
	 */
	static public synchronized long getTotalAssetCount() throws Exception {

		long now = new Date().getTime();
		if (now > lastTimeTotalAssetCountUpdated + kAssetCountTimeInterval) {

			totalAssetCount = ElasticSearch.countAssets(null);
			lastTimeTotalAssetCountUpdated = now;
		}
		
		return totalAssetCount;
		
	}
	
	private static ProductId mainServerProductId = null;
	private static long lastTimemainServerProductIdUpdated = 0;		// millis
	private static final int kMainServerProductIdUpdateInterval = 3000;	// millis; must wait 3 seconds between updates

	static private synchronized void updateMainServerProductId() throws Exception {
	
		long now = new Date().getTime();
		// Refreshes at most every 3 seconds. The timestamp is set before the license checks, so an
		// exception there still postpones the next attempt.
		if (now > lastTimemainServerProductIdUpdated + kMainServerProductIdUpdateInterval) {
			
				lastTimemainServerProductIdUpdated = now;

				LicenseManagerIF licenseManager = ProductImplLookup.getLicenseManagerIF();
				// Checked in this order, so the highest licensed tier wins. If none is licensed,
				// the previous value stays; it starts as null.
				ProductId[] mainProdIds = {ProductId.PortfolioEnterprise, ProductId.PortfolioProfessional, ProductId.PortfolioStudio};
				for (ProductId id : mainProdIds) {
					if (licenseManager.isLicensed(id)) {
						mainServerProductId = id;
						break;
					}
				}

		}
	}
	
	static public boolean isAssetCapReached() throws Exception {

		long totalNumAssets = getTotalAssetCount();
		return isAssetCapReached(totalNumAssets);
	}

	/**
	 * Enterprise has no cap. Professional caps at 500000 assets and Studio at 100000, and reaching
	 * the limit exactly counts as capped. With no main product (null) the cap always counts as
	 * reached.
	 */
	static public boolean isAssetCapReached(long totalNumAssets) throws Exception {
	
		updateMainServerProductId();
		
		boolean assetCapReached = false;
		
		if (mainServerProductId != ProductId.PortfolioEnterprise) {
		
			if (mainServerProductId == ProductId.PortfolioProfessional) {
				
				if (totalNumAssets >= ASSET_CAP_FOR_PRO_LICENSE)
					assetCapReached = true;
			
			} else if (mainServerProductId == ProductId.PortfolioStudio) {
				
				if (totalNumAssets >= ASSET_CAP_FOR_STUDIO_LICENSE)
					assetCapReached = true;				
			
			} else if (mainServerProductId == null) {
				
				assetCapReached = true;
			}

		}

		return assetCapReached;
	}
}
