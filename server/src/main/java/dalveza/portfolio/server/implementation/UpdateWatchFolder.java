/*
 * Applies a changed watch folder to one catalog's auto-sync folder manager on behalf of a session.
 * invoke() checks, in order, that the catalog is valid, that the session belongs to it, that the
 * session holds the synchronizeAutoSyncFolder permission, and that a folder was given. Any failed
 * check stops it with a DamEspException.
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

public class UpdateWatchFolder implements Invocable<Void> {
	
	
	public UpdateWatchFolder(String sessionId, String catalogId, WatchFolder folder) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.folder = folder;
	}

	String sessionId;
	String catalogId;
	WatchFolder folder;

	public Void invoke() throws DamEspException {
		PortfolioLog.debug("Asset_Implementation.updateWatchFolder invoked.");
	
		// will throw exception if not valid
		ImplementationUtils.checkValidCatalog(catalogId);
		
		// will throw exception if not valid
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		
		// Check permissions
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.synchronizeAutoSyncFolder);
	
		// The null check runs after the permission check, so a caller without the permission gets
		// that fault even when the folder is null.
		if (null == folder) {
			throw new DamEspException(FaultCode.InvalidParameters, "folder cannot be null");
		}
		
	
		// Any exception from the folder manager is rethrown as a DamEspException.
		try {
			WatchFolderManager.CatalogFolderManager manager =
				WatchFolderManager.instance().folderManagerForCatalog(catalogId);
			  
			manager.updateWatchFolder(folder);
			return null;
			
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}
}
