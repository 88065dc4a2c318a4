/*
 * Saves a catalog's cataloging options after checking the catalog id, the options, the session and
 * the caller's rights, then bumps the catalog's catalogingOptionsModified number. A server
 * administrator passes without the canAdministerCatalog permission; every other caller needs it
 * for this catalog.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * Saves a catalog's cataloging options; catalog administrators only. The change number lets
 * running catalogers pick the new options up.
 */
public class UpdateCatalogingOptions implements Invocable<Void>
{
    private String sessionId;
    private String catalogId;
    private CatalogingOptions catalogingOptions;

    public UpdateCatalogingOptions(String sessionId, String catalogId, CatalogingOptions catalogingOptions)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.catalogingOptions = catalogingOptions;
    }

    @Override
    public Void invoke() throws DamEspException
    {
        ImplementationUtils.checkValidCatalog(catalogId);
        ImplementationUtils.checkNullParameter(catalogingOptions, "catalogingOptions");
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        if (!ImplementationUtils.isServerAdministrator(session))
        {
            ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
        }

        try
        {
            TemporaryCacheManager.CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfo(catalogId);
            // The number is bumped only after the save transaction returns, so pollers never see a
            // bump for options that failed to save.
            new ImportFetchCatalog.SaveCatalogingOptionsTransaction(info.internalId, catalogingOptions).execute();
            TemporaryCacheManager.incrementChangeStatusNumber(info.catalogGuid, ChangeStatusType.catalogingOptionsModified);
        }
        catch (Exception e)
        {
            // Failures from the cache lookup, the transaction or the bump all go through
            // damEspExceptionForException.
            throw DamEspException.damEspExceptionForException(e);
        }

        return null;
    }
}
