/*
 * Deletes one subfolder beneath a catalog's watch folder on behalf of a session. invoke first
 * rejects empty catalog, watch folder and path arguments, then resolves the session for the
 * catalog and requires the canModifyFolderStructure permission. Only after those checks does it
 * fetch the catalog's folder manager from the WatchFolderManager singleton and hand it the watch
 * folder id and relative path to delete.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class DeleteSubfolder implements Invocable<Void>
{
    private String sessionId;
    private String catalogId;
    private String watchfolderId;
    private String relativeFolderPath;
    
    public DeleteSubfolder(String sessionId, String catalogId, String watchFolderId, String relativePath)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.watchfolderId = watchFolderId;
        this.relativeFolderPath = relativePath;
    }

    @Override
    public Void invoke() throws DamEspException 
    {
        PortfolioLog.debug("DeleteSubfolder.invoke");
        ImplementationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
        ImplementationUtils.checkNullOrEmptyParameter(watchfolderId, "watchfolderId");
        ImplementationUtils.checkNullOrEmptyParameter(relativeFolderPath, "relativeFolderPath");

        // The session must be resolved first because the permission check on the next line reads
        // it, so swapping these two calls would not compile.
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.canModifyFolderStructure);
        
        WatchFolderManager.CatalogFolderManager folderManager = null;
        // Any exception from the folder manager lookup is rethrown as UnexpectedError, keeping its
        // message and cause.
        try {
            folderManager = WatchFolderManager.instance().folderManagerForCatalog(
                    catalogId);
        } catch(Exception e) {
            throw new DamEspException(FaultCode.UnexpectedError, e.getMessage(), e);
        }

        // A null manager means the catalog has no watch folders, which is reported as ItemNotFound
        // instead of failing later on a null call.
        if(folderManager == null) {
            throw new DamEspException(FaultCode.ItemNotFound, "no folder for catalog "+catalogId);
        }      

        folderManager.deleteSubfolder(watchfolderId, relativeFolderPath);
        
        // Invocable<Void> requires a return value, so null is the only possible result.
        return null;
    }

    
}
