/*
 * Returns a watch folder's folder tree for a catalog after checking the parameters and the
 * session. The tree comes from the catalog's folder manager and is then rewritten so that each
 * folder's flags are the bitwise OR of its own flags and those of all its descendants. Each
 * folder's own flags are kept separately in folderFlags. A missing manager and an unknown watch
 * folder id both end in the same ItemNotFound error.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class GetFolderTreeForWatchFolder implements Invocable<Folder> {
	String sessionId;
	String catalogId;
	String watchFolderId;

	public GetFolderTreeForWatchFolder(String sessionId,
									   String catalogId,
									   String watchFolderId) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.watchFolderId = watchFolderId;
	}

	/**
	 * Post-order recursion: children are combined first, so the value returned for a folder
	 * already covers its whole subtree. Example: a parent with flags 1, a child with 2 and a
	 * grandchild with 4 end with flags 7, 6 and 4, and their folderFlags stay 1, 2 and 4.
	 */
	private int orFlagsOfSubfolders(Folder folder) {
		int result = folder.getFlags();

		// Keep this folder's own flags in folderFlags before overwriting flags with the "OR" result
		folder.setFolderFlags(result);

		if (folder.getSubfolders() != null) {
			for (Folder sub : folder.getSubfolders()) {
				result |= orFlagsOfSubfolders(sub);
			}
		}
		folder.setFlags(result);
		return result;
	}

	// Combine the flags of each folder with those of all its subfolders
	private void fixupFlags(Folder folder) {
		// folderFlags stores the folder's own flags without any "OR" calculation
		folder.setFolderFlags(folder.getFlags());
		// The tree must be run through this exactly once, because a second pass would store the
		// already combined flags in folderFlags.
		folder.setFlags(orFlagsOfSubfolders(folder));
	}

	@Override
	public Folder invoke() throws DamEspException {
		PortfolioLog.debug("Asset_Implementation.updateWatchFolder invoked.");

		// Check catalog id is not null
		ImplementationUtils.checkNullParameter(catalogId, "catalogId");

		// Check the session id
		ImplementationUtils.checkSessionId(sessionId, catalogId);

		// Check for watchfolder id
		ImplementationUtils.checkNullOrEmptyParameter(watchFolderId, "watchFolderId");

		Folder result = null;

		// Get the catalog folder manager
		WatchFolderManager.CatalogFolderManager manager = null;
		try {
			manager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}

		// Get the watch folder's tree
		if (null != manager) {
			result = manager.getFolderTree(watchFolderId);
		}

		if (result == null) {
			throw new DamEspException(FaultCode.ItemNotFound, "no watch folder for id " + watchFolderId);
		}

		fixupFlags(result);

		return result;
	}
}
