/*
 * Deletes a NetPublish site by numeric id. invoke parses the id and loads the site. If the site
 * exists, it checks net-publish permissions against the site's catalog and has SiteManager delete
 * it. An id with no site returns without error.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class DeleteSite implements Invocable<Void>
{
    private String sessionId;
	private String siteId;
	
	public DeleteSite(String sessionId, String siteId)
	{
		this.sessionId = sessionId;
		this.siteId = siteId;
	}
	
	public Void invoke() throws DamEspException
	{
		// check input
		ImplementationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
		ImplementationUtils.checkNullOrEmptyParameter(siteId, "siteId");
		
		long internalSiteId = 0;
		try
		{
			// A non-numeric id such as "abc" makes Long.valueOf throw, which is reported as
			// InvalidParameters with the cause attached.
			internalSiteId = Long.valueOf(siteId).longValue();
		}
		catch (Exception ex)
		{
			throw new DamEspException(FaultCode.InvalidParameters, "bad site id: " + siteId, ex);
		}
		
		NetPublishSite site = new DB().getSite(internalSiteId);
		DB.clearHandle();
		
		// Permission is checked only once the site is found, because the check needs the site's
		// catalog id.
		if (null != site)
		{
			// check permissions
			ImplementationUtils.checkNetPublishPermissions(sessionId, site.getCatalogId());
			DB.clearHandle();
		
			// delete site
			SiteManager.instance().deleteSite(site);
		}
		
		return null;
	}
}
