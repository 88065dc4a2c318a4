/*
 * Adds a subfolder under one watch folder of a catalog. invoke requires a non-empty catalog id,
 * watch folder id and relative path, a session on that catalog and the modify-folder-structure
 * permission. It then gets the catalog's folder manager from the WatchFolderManager singleton and
 * delegates addSubfolder to it.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class CreateSubfolder implements Invocable<Void>
{
    private String sessionId;
    private String catalogId;
    private String watchfolderId;
    private String relativeFolderPath;
    
    public CreateSubfolder(String sessionId, String catalogId, String watchFolderId, String relativePath)
    {
    	this.sessionId = sessionId;
    	this.catalogId = catalogId;
    	// The parameter name differs from the field only in the capital F, so this plain
    	// assignment still sets the field.
    	watchfolderId = watchFolderId;
    	this.relativeFolderPath = relativePath;
    }
    
    public Void invoke() throws DamEspException 
    { 
		PortfolioLog.debug("CreateSubfolder.invoke");
		ImplementationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
		ImplementationUtils.checkNullOrEmptyParameter(watchfolderId, "watchfolderId");
		ImplementationUtils.checkNullOrEmptyParameter(relativeFolderPath, "relativeFolderPath");
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canModifyFolderStructure);
		
		WatchFolderManager.CatalogFolderManager folderManager = null;
		try 
		{
			folderManager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
		} 
		catch (Exception e) 
		{
			// A failed lookup is wrapped as UnexpectedError, keeping the original exception as the
			// cause.
			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage(), e);
		}
		
		if (folderManager == null)
		{
			// A catalog with no folder manager is reported as ItemNotFound rather than an error
			// inside addSubfolder.
			throw new DamEspException(FaultCode.ItemNotFound, "no folder for catalog " + catalogId);
		}
		
		folderManager.addSubfolder(watchfolderId, relativeFolderPath);
        
        return null; 
    }
}
