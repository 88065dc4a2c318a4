/*
 * Replaces a catalog's path exclusion settings. Callers must be server administrators or hold
 * canAdministerCatalog. The settings are stored under the catalog's internal id, and the catalog's
 * change-status number for pathExclusionsModified is then incremented.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class SetExclusionInfo implements Invocable<Void> {

	String sessionId;
	String catalogId;
	ExclusionInfo exclusionInfo;

	public SetExclusionInfo(
			String sessionId, 
			String catalogId,
			ExclusionInfo exclusionInfo)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.exclusionInfo = exclusionInfo;
	}

	@Override
	public Void invoke() throws DamEspException {
		ImplementationUtils.checkValidCatalog(catalogId);

		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		if (!ImplementationUtils.isServerAdministrator(session)) {
			// The one-element array makes canAdministerCatalog the only permission that can
			// satisfy this check.
			ImplementationUtils.checkAnyPermission(session, catalogId, new UserPermission[] { UserPermission.canAdministerCatalog });
		}

		TemporaryCacheManager.CatalogInfo catalogInfo = TemporaryCacheManager.getCachedCatalogInfo(catalogId);

		try {
			new DB().setExclusionInfo(catalogInfo.internalId, exclusionInfo);
			// The increment runs only after the database write returns, so a failed write leaves
			// the change-status number as it was.
			TemporaryCacheManager.incrementChangeStatusNumber(catalogId, ChangeStatusType.pathExclusionsModified);
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}

		return null;
	}
}
