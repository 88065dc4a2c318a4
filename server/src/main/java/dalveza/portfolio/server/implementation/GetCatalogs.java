/*
 * Lists the catalogs visible to a session as Catalog objects, each carrying the catalog id and its
 * cached name.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.HashSet;
import java.util.Set;

public class GetCatalogs implements Invocable<Set<Catalog>>
{
    String sessionId;

    public GetCatalogs(String sessionId)
    {
        this.sessionId = sessionId;
    }

    @Override
    public Set<Catalog> invoke() throws DamEspException
    {
        try
        {
            Set<Catalog> result = new HashSet<Catalog>();
            // The session is looked up directly rather than through
            // ImplementationUtils.checkSessionId. Any exception from the lookup or the loop is
            // converted by damEspExceptionForException.
            SessionFactory.Session session = SessionFactory.getInstance().getSession(this.sessionId);
            
            Set<String> catalogIds = session.listCatalogIds(false);
            
            for (String id : catalogIds)
            {
                // Names come from the temporary cache, not from the database.
                String name = TemporaryCacheManager.getCachedCatalogInfo(id).catalogName;
                Catalog catalog = new Catalog();
                result.add(catalog);
                catalog.setCatalogId(id);
                catalog.setName(name);
            }
            return result;
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
