/*
 * Returns the permission sets for the session's catalogs by delegating to the asset facade, with
 * no session check of its own.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.service.ServiceUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Set;

public class GetCatalogPermissions implements Invocable<Set<CatalogPermissions>>
{
    private String			sessionId;

    public GetCatalogPermissions(String sessionId)
    {
        this.sessionId = sessionId;
    }

    @Override
    public Set<CatalogPermissions> invoke() throws DamEspException
    {
        try
        {
            return ServiceUtils.getAssetFacade().getCatalogPermissions(this.sessionId);
        }
        catch(Exception e)
        {
            // Any failure from the facade is converted to a DamEspException.
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
