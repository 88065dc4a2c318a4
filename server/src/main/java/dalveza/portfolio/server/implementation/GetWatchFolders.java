/*
 * Returns all watch folders of a catalog as a set, after checking the catalog and the session. The
 * list from the catalog's folder manager is copied into a new HashSet. Entries that are equal as
 * WatchFolder objects collapse into one, and list order is not kept. Manager failures are rethrown
 * as DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GetWatchFolders implements Invocable<Set<WatchFolder>>
{
    String sessionId;
    String catalogId;

    public GetWatchFolders(String sessionId, String catalogId)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
    }

    public Set<WatchFolder> invoke() throws DamEspException
    {
        PortfolioLog.debug("getWatchFolders invoked.");
        ImplementationUtils.checkValidCatalog(catalogId);
        ImplementationUtils.checkSessionId(sessionId, catalogId);

        // Filled from the manager's list below; the returned set is this new HashSet.
        Set<WatchFolder> result = new HashSet<WatchFolder>();
        List<WatchFolder> folders = null;
        try {
            folders = WatchFolderManager.instance().folderManagerForCatalog(catalogId).getFolders();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }

        for (WatchFolder f : folders) {
            result.add(f);
        }
        return result;
    }
}
