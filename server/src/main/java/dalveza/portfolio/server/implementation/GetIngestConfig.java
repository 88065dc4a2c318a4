/*
 * Returns the ingest configuration of one catalog. It checks the catalog and the session, and
 * requires the session to hold either the add-asset permission or the catalog administration
 * permission on that catalog. It then resolves the catalog's internal id from the cache and reads
 * the configuration from the database, optionally including predefined values. Database errors are
 * wrapped as DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class GetIngestConfig implements Invocable<IngestConfig> {
    private String sessionId;
    private String catalogId;
    private boolean getPredefinedValues;

    public GetIngestConfig(String sessionId, String catalogId, boolean getPredefinedValues) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.getPredefinedValues = getPredefinedValues;
    }

    @Override
    public IngestConfig invoke() throws DamEspException {
        PortfolioLog.debug("GetIngestConfig.invoke()");

        // Check catalog ID
        ImplementationUtils.checkValidCatalog(catalogId);

        // Check session has permission to ingest in this catalog
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);

        // checkAnyPermission takes a list of alternatives, so holding just one of these two
        // permissions is enough.
        UserPermission[] requiredPermissions = new UserPermission[] { UserPermission.addAsset, UserPermission.canAdministerCatalog };
        ImplementationUtils.checkAnyPermission(session, catalogId, requiredPermissions);

        // Read only after both checks pass, so a rejected request never touches the cache.
        TemporaryCacheManager.CatalogInfo catalogInfo = TemporaryCacheManager.getCachedCatalogInfo(catalogId);

        IngestConfig result = null;
        try {
            DB db = new DB();
            // getPredefinedValues is passed through to the database unchanged; this class does not
            // read or filter the values itself.
            result = db.getIngestConfig(catalogInfo.internalId, getPredefinedValues);
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
        return result;
    }
}
