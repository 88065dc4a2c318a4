/*
 * Reads one catalog's exclusion info from the database, keyed by the internal id from the cached
 * catalog info, after checking the catalog id and the session.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetExclusionInfo implements Invocable<ExclusionInfo>
{
    String sessionId;
    String catalogId;
    public GetExclusionInfo(String sessionId, String catalogId)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
    }

    @Override
    public ExclusionInfo invoke() throws DamEspException
    {
        ImplementationUtils.checkValidCatalog(this.catalogId);
        ImplementationUtils.checkSessionId(this.sessionId, this.catalogId);
        TemporaryCacheManager.CatalogInfo catalogInfo = TemporaryCacheManager.getCachedCatalogInfo(this.catalogId);
        try
        {
            DB db = new DB();
            return db.getExclusionInfo(catalogInfo.internalId);
        }
        catch (Exception e)
        {
            // Database failures are converted to a DamEspException. The checks above throw their
            // own faults outside this try.
            throw DamEspException.damEspExceptionForException(e);
        }
    }

}
