/*
 * Turns a NetPublish site on or off. The string site id is parsed as a long and the site is loaded
 * from the database. Net-publish permission is then checked against the site's catalog.
 * SiteManager is called only when the stored enabled flag differs from the requested one.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class SetSiteEnabled implements Invocable<Void> {

	String sessionId;
	String siteId;
	Boolean enabled;

	public SetSiteEnabled(String sessionId, String siteId, Boolean enabled) {
		this.sessionId = sessionId;
		this.siteId = siteId;
		this.enabled = enabled;
	}

	@Override
	public Void invoke() throws DamEspException {
		PortfolioLog.debug("SetSiteEnabled.invoke()");

		ImplementationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
		ImplementationUtils.checkNullOrEmptyParameter(siteId, "siteId");
		ImplementationUtils.checkNullParameter(enabled, "enabled");

		long internalSiteId = 0;

		try {
			// A non-numeric id such as "abc", or one outside long range, becomes
			// InvalidParameters.
			internalSiteId = Long.valueOf(siteId);
		} catch (NumberFormatException e) {
			throw new DamEspException(FaultCode.InvalidParameters, "bad site id: "+siteId);
		}

		NetPublishSite site = new DB().getSite(internalSiteId);

		ImplementationUtils.checkNetPublishPermissions(sessionId, site.getCatalogId());

		DB.clearHandle();

		// Requesting the value the site already has is a no-op, and updateSite is not called.
		if (site.getEnabled() != enabled.booleanValue()) {
			site.setEnabled(enabled);
			SiteManager.instance().updateSite(site, null, null);
		}

		return null;
	}

}
