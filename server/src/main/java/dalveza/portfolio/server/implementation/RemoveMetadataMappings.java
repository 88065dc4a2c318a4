/*
 * Deletes a set of metadata mappings from one catalog for a catalog administrator. invoke checks
 * the catalog id, session, mapping array and permission. It then runs the inner transaction, which
 * deletes each mapping against the catalog's internal id, and bumps the metadataMappingsModified
 * counter once that succeeds.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class RemoveMetadataMappings implements Invocable<Void>
{
	String sessionId;
	String catalogGuid;
	MetadataMapping[] mappings;
	
	public RemoveMetadataMappings(String sessionId,String catalogId,MetadataMapping[] mappings)
	{
		this.sessionId = sessionId;
		this.catalogGuid = catalogId;
		this.mappings = mappings;
	}

	@Override
	public Void invoke() throws DamEspException
	{
		PortfolioLog.debug("RemoveMetadataMappings.invoke");
		// Only emptiness of the catalog id is checked here; checkValidCatalog is not called.
		ImplementationUtils.checkNullOrEmptyParameter(catalogGuid, "catalogGuid");
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogGuid);
		ImplementationUtils.checkNullParameter(mappings, "mappings");
		ImplementationUtils.checkPermission(session, catalogGuid, UserPermission.canAdministerCatalog);
		
		try {
			new RemoveMetadataMappingsTransaction().execute();
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}

		// Reached only when the transaction did not throw. An empty mappings array deletes nothing
		// but still bumps the counter.
		TemporaryCacheManager.incrementChangeStatusNumber(catalogGuid,ChangeStatusType.metadataMappingsModified);
		return null;
	}

	/**
	 * An inner class, so it reads mappings and catalogGuid from the enclosing instance. The
	 * internal id is looked up from the cache once per mapping.
	 */
	private class RemoveMetadataMappingsTransaction extends DB.Transaction<Void>
	{
		public RemoveMetadataMappingsTransaction() {
			super(new DB());
		}

		@Override
		public Void runDatabaseCommands() throws Exception {

			// delete the mappings.
			for(MetadataMapping m: mappings) {
				db.deleteMetadataMapping(TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId, m);
			}

			return null;
		}
	}
}
