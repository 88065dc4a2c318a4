/*
 * Checks that the catalog and watch folder ids are present, then the session and the
 * synchronizeAutoSyncFolder permission. It then finds the catalog's folder manager through
 * WatchFolderManager and asks it to synchronize the given path below the given watch folder.
 * relativeFolderPath is not checked and is passed on as given, null included.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * Queues a manual synchronization of a folder below one of the catalog's watch folders.
 * Requires synchronizeAutoSyncFolder.
 */
public class SynchronizeFolder implements Invocable<Void>
{
    private String sessionId;
    private String catalogId;
    private String watchFolderId;
    private String relativeFolderPath;

    public SynchronizeFolder(String sessionId, String catalogId, String watchFolderId, String relativeFolderPath)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.watchFolderId = watchFolderId;
        this.relativeFolderPath = relativeFolderPath;
    }

    @Override
    public Void invoke() throws DamEspException
    {
        ImplementationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
        ImplementationUtils.checkNullOrEmptyParameter(watchFolderId, "watchFolderId");
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.synchronizeAutoSyncFolder);

        try
        {
            WatchFolderManager.CatalogFolderManager folderManager =
                WatchFolderManager.instance().folderManagerForCatalog(catalogId);

            // A catalog with no folder manager is reported as ItemNotFound instead of failing on a
            // null reference.
            if (folderManager == null)
            {
                throw new DamEspException(FaultCode.ItemNotFound, "no folder for catalog " + catalogId);
            }

            folderManager.synchronizeWatchFolder(watchFolderId, relativeFolderPath);
        }
        catch (Exception e)
        {
            // Every exception in the try block, the ItemNotFound thrown above included, goes
            // through damEspExceptionForException before it reaches the caller.
            throw DamEspException.damEspExceptionForException(e);
        }

        return null;
    }
}
