/*
 * Lists the net publish sites visible to a session. A server administrator receives every site.
 * Any other user receives only the sites whose catalog id is one the user holds
 * canAdministerCatalog on, taken from the session's catalog permissions. All sites are read from
 * the database first and then filtered in memory. Any failure is wrapped as a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetSites implements Invocable<List<NetPublishSite>> {
	String sessionId;

	public GetSites(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public List<NetPublishSite> invoke() throws DamEspException {
		PortfolioLog.debug("GetSites.invoke");

		// Check if the session ID is valid
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);

		try {
            // Null means no filtering, which is the server administrator case; an empty set means
            // the user sees no sites at all.
            Set<String> allowedCatalogIds = null;
            if (!ImplementationUtils.isServerAdministrator(session)) {
                // User is not server admin, so only return sites for catalogs
                // that this user has canAdministerCatalog permission for.
                allowedCatalogIds = new HashSet<>();
                Set<CatalogPermissions> perms = session.getCatalogPermissions(false);
                // A session with no catalog permissions leaves the set empty, so the result is an
                // empty list.
                if (perms != null) {
                    for (CatalogPermissions catalogPerms : perms) {
                        if (containsPermission(catalogPerms.getEnabledPermissions(), UserPermission.canAdministerCatalog)) {
                            allowedCatalogIds.add(catalogPerms.getCatalogId());
                        }
                    }
                }
            }

			List<NetPublishSite> sites = new DB().listSites();

            // The filter keeps the database order of the sites that pass.
            if (allowedCatalogIds != null) {
                List<NetPublishSite> restricted = new ArrayList<>();
                for (NetPublishSite site : sites) {
                    if (allowedCatalogIds.contains(site.getCatalogId())) {
                        restricted.add(site);
                    }
                }
                sites = restricted;
            }

            return sites;
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

    /**
     * Returns true when the array holds the permission. Enum constants are compared by identity,
     * and a null array counts as holding nothing.
     */
    private static boolean containsPermission(UserPermission[] perms, UserPermission permToCheck) {
        if (perms == null)
            return false;
        for (UserPermission perm : perms) {
            if (perm == permToCheck) {
                return true;
            }
        }
        return false;
    }
}
