/*
 * Stores a catalog's ingest configuration under its internal id, after checking the catalog id,
 * the session and the caller's canAdministerCatalog permission.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class SetIngestConfig implements Invocable<Void> {

	private String sessionId;
	private String catalogId;
	private IngestConfig ingestConfig;
	
	public SetIngestConfig(String sessionId, String catalogId, IngestConfig ingestConfig) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.ingestConfig = ingestConfig;
	}

	@Override
	public Void invoke() throws DamEspException {
		ImplementationUtils.checkValidCatalog(this.catalogId);

		SessionFactory.Session session =
			ImplementationUtils.checkSessionId(this.sessionId, this.catalogId);
		// No server-administrator bypass is coded here, so this permission check always runs.
		ImplementationUtils.checkPermission(session, this.catalogId, UserPermission.canAdministerCatalog);

		TemporaryCacheManager.CatalogInfo info =
			TemporaryCacheManager.getCachedCatalogInfo(catalogId);

		try {
			// Nothing in the temporary cache is touched after the write, and any failure is
			// converted through damEspExceptionForException.
			new DB().setIngestConfig(info.internalId, ingestConfig);
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}

		return null;
	}
}
