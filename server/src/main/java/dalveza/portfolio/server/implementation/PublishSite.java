/*
 * Checks that the site and its catalog id are present, that the session is valid for that catalog
 * and has admin rights, and that the site has a name. The site and the user access changes are
 * then handed to SiteManager.createSite.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Map;

/** publish a site
 * returns the created site
 */
public class PublishSite implements Invocable<NetPublishSite> {

	private String sessionId;
	private NetPublishSite site;
	private Map<String,Boolean> userAccessChanges;

	public PublishSite(String sessionId, NetPublishSite site, Map<String,Boolean> userAccessChanges) { 
		this.sessionId = sessionId;
		this.site = site;
		this.userAccessChanges = userAccessChanges;
	}

	@Override
	public NetPublishSite invoke() throws DamEspException { 
		// The null checks come first because the session check below needs the site's catalog id.
		ImplementationUtils.checkNullParameter(site, "site");
		ImplementationUtils.checkNullParameter(site.getCatalogId(), "site.catalogId");

		// require admin
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, site.getCatalogId());
		ImplementationUtils.checkPermission(session, site.getCatalogId(), 
				UserPermission.canAdministerCatalog);

		// The name is checked only after authorization, so an unauthorized caller gets a
		// permission error even for a site with no name.
		ImplementationUtils.checkNullOrEmptyParameter(site.getSiteName(), "site.name");
		
		return SiteManager.instance().createSite(site, userAccessChanges);
	}
}
