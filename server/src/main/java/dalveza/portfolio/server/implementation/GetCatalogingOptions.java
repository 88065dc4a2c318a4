/*
 * Loads one catalog's cataloging options from the database. It first validates the catalog id and
 * the session's access, then uses the internal id held in the cached catalog info.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class GetCatalogingOptions implements Invocable<CatalogingOptions>
{
    private String			sessionId;
    private String			catalogId;

    public GetCatalogingOptions(String sessionId, String catalogId)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
    }

    @Override
    public CatalogingOptions invoke() throws DamEspException
    {
        PortfolioLog.debug("GetCatalogingOptions.invoke()");
        ImplementationUtils.checkValidCatalog(this.catalogId);
        ImplementationUtils.checkSessionId(this.sessionId, this.catalogId);
        // The cached info is read outside the try, so a failure there propagates as thrown rather
        // than through damEspExceptionForException.
        TemporaryCacheManager.CatalogInfo catalogInfo = TemporaryCacheManager.getCachedCatalogInfo(this.catalogId);
        CatalogingOptions result = null;
        try
        {
            DB db = new DB();
            result = db.getCatalogingOptions(catalogInfo.internalId);
        }
        catch(Exception e)
        {
            // Database failures are converted to a DamEspException.
            throw DamEspException.damEspExceptionForException(e);
        }
        return result;
    }
}
