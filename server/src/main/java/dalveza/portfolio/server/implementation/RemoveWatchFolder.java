/*
 * Removes an auto-sync watch folder from a catalog for a user with the synchronizeAutoSyncFolder
 * permission. It then clears ignore-list entries under the folder's path.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class RemoveWatchFolder implements Invocable<Void> {
    String sessionId;
    String catalogId;
    String folderId;

    public RemoveWatchFolder(String sessionId, String catalogId, String folderId) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.folderId  = folderId;
    }

    @Override
    public Void invoke() throws DamEspException {
        PortfolioLog.debug("Asset_Implementation.removeWatchFolder invoked.");
        ImplementationUtils.checkValidCatalog(catalogId);
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.synchronizeAutoSyncFolder);
        try {
            WatchFolderManager.CatalogFolderManager manager =
                WatchFolderManager.instance().folderManagerForCatalog(catalogId);
            // The folder is fetched before removal so its path is still known afterward. If this
            // lookup returns null, removeWatchFolder is still called, but no ignore-list cleanup
            // happens.
            WatchFolder folder = manager.getWatchFolder(folderId);
            manager.removeWatchFolder(folderId);
            if(folder != null) {
                String path = folder.getPath();
                if(path != null) {
                    // Clears ignore-list entries whose path starts with the folder path; a folder
                    // at /a/b clears /a/b/x.jpg.
                    ImplementationUtils.removeFilesInIgnoreListWithPathPrefix(path);
                }
            }
        } 
        catch (Exception e) {
            // Any failure, including one from the manager lookup, reaches the caller as a
            // DamEspException.
            throw DamEspException.damEspExceptionForException(e);
        }
        return null;
    }
}
