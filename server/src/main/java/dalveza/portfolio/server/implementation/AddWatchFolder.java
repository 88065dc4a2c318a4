/*
 * Registers a folder as a watch folder of one catalog and returns the WatchFolder that the
 * catalog's folder manager produces. invoke rejects a missing folder, an empty path or a path that
 * PortfolioPath parses as Invalid. It then checks the session and the right to synchronize
 * auto-sync folders, lets verifyFolder check and rewrite the path, given createFolderOnDisk, and
 * hands the folder with combineChildFolders to this catalog's manager from WatchFolderManager.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;

public class AddWatchFolder implements Invocable<WatchFolder> {
    String sessionId;
    String catalogId;
    WatchFolder folder;
    boolean createFolderOnDisk;
    boolean combineChildFolders;
    
    public AddWatchFolder(String sessionId, String catalogId, WatchFolder folder, boolean createFolderOnDisk, boolean combineChildFolders) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.folder = folder;
        this.createFolderOnDisk = createFolderOnDisk;
        this.combineChildFolders = combineChildFolders;
    }

    @Override
    public WatchFolder invoke() throws DamEspException {
        PortfolioLog.debug("AddWatchFolder.invoke");
        
        ImplementationUtils.checkValidCatalog(catalogId);

        if (folder == null) {
            throw new DamEspException(FaultCode.InvalidParameters, "folder cannot be null");
        }

        ImplementationUtils.checkNullOrEmptyParameter(folder.getPath(), "folder.path");
        
        // These input checks run before the session check, so a malformed path is rejected even
        // when the session is not valid.
        PortfolioPath folderPath = new PortfolioPath(folder.getPath());
        if (folderPath.getType() == PortfolioPath.PathType.Invalid)
            throw new DamEspException(FaultCode.InvalidPath, "Watch folder path " + folder.getPath() + " is invalid.");
                
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.synchronizeAutoSyncFolder);

        // Replaces the path on the caller's own WatchFolder object, so the folder manager and the
        // caller both see the value that verifyFolder returned.
        folder.setPath(ImplementationUtils.verifyFolder(folder.getPath(), createFolderOnDisk, true));
        
        try {
            WatchFolderManager.CatalogFolderManager folderManager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
            return folderManager.addWatchFolder(folder, combineChildFolders);
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }
}
