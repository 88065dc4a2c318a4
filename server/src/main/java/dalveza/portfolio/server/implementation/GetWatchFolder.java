/*
 * Looks up one watch folder of a catalog through WatchFolderManager, after checking that the
 * catalog is valid and that the session fits it. Manager failures are wrapped as DamEspException.
 * A null result becomes an ItemNotFound fault, so invoke never returns null.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class GetWatchFolder implements Invocable<WatchFolder>
{
    String sessionId;
    String catalogId;
    String folderId;

    public GetWatchFolder(String sessionId, String catalogId, String folderId)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.folderId = folderId;
    }

    public WatchFolder invoke() throws DamEspException
    {
        PortfolioLog.debug("GetWatchFolder_Impl.invoke");
        ImplementationUtils.checkValidCatalog(catalogId);
        ImplementationUtils.checkSessionId(sessionId, catalogId);

        WatchFolder result = null;

        try {
            result = WatchFolderManager.instance().folderManagerForCatalog(catalogId).getWatchFolder(folderId);
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }

        // A null from the catalog's folder manager is reported as a fault that names both the
        // catalog and the folder id.
        if (result == null) {
            throw new DamEspException(FaultCode.ItemNotFound, "The watch folder in catalog " + catalogId +
                                      " with id " + folderId + " was not found");
        }

        return result;
    }

}
