/*
 * Returns the metadata mappings of one catalog, identified here by its guid. The guid must be
 * non-empty, and the session must be valid for that catalog. The guid is then resolved through the
 * catalog cache to an internal id, and the mappings are read from the database. The mappings are
 * returned as a set, and any failure is wrapped as a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetMetadataMappings implements Invocable<Set<MetadataMapping>> {

	String sessionId;
	String catalogGuid;

	public GetMetadataMappings(String sessionId, String catalogGuid) {
		this.sessionId = sessionId;
		this.catalogGuid = catalogGuid;
	}

	@Override
	public Set<MetadataMapping> invoke() throws DamEspException {
		PortfolioLog.debug("GetMetadataMappings.invoke");

		ImplementationUtils.checkNullOrEmptyParameter(catalogGuid, "catalogGuid");
		// The guid is used directly as the catalog id, both for the session check and for the
		// cache lookup.
		ImplementationUtils.checkSessionId(sessionId, catalogGuid);

		Set<MetadataMapping> result = new HashSet<MetadataMapping>();
		try {
			List<MetadataMapping> list = new DB().getMetadataMappings(TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId);
			// Copying into a HashSet drops entries that compare equal and loses the database
			// order.
			for (MetadataMapping mm : list)
				result.add(mm);
            return result;
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}
}
