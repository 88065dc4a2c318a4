/*
 * Moves a subfolder from one watch-folder location to another within a catalog. The catalog id and
 * the four location arguments must first pass the non-empty check. The session is then checked
 * against the catalog and must hold the folder-structure permission. Finally the catalog's folder
 * manager, obtained from WatchFolderManager, performs the move. Returns nothing.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class MoveSubfolder implements Invocable<Void> {

    private String sessionId;
    private String catalogId;
    private String sourceWatchFolderId, sourceRelativeFolderPath;
    private String destinationWatchFolderId, destinationRelativeFolderPath;

    public MoveSubfolder(String sessionId, String catalogId, String sourceWatchFolderId, String sourceRelativeFolderPath, String destinationWatchFolderId, String destinationRelativeFolderPath) {
        super();
        this.sessionId = sessionId;
        this.catalogId = catalogId;

        this.sourceWatchFolderId = sourceWatchFolderId;
        this.sourceRelativeFolderPath = sourceRelativeFolderPath;
        this.destinationWatchFolderId = destinationWatchFolderId;
        this.destinationRelativeFolderPath = destinationRelativeFolderPath;
    }

    @Override
    public Void invoke() throws DamEspException {
        PortfolioLog.debug("MoveSubfolder.invoke");

        // sessionId is not in this list; checkSessionId below validates it.
        ImplementationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
        ImplementationUtils.checkNullOrEmptyParameter(sourceWatchFolderId, "sourceWatchFolderId");
        ImplementationUtils.checkNullOrEmptyParameter(sourceRelativeFolderPath, "sourceRelativeFolderPath");
        ImplementationUtils.checkNullOrEmptyParameter(destinationWatchFolderId, "destinationWatchFolderId");
        ImplementationUtils.checkNullOrEmptyParameter(destinationRelativeFolderPath, "destinationRelativeFolderPath");

        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.canModifyFolderStructure);

        WatchFolderManager.CatalogFolderManager folderManager = null;
        // Any failure while looking up the manager is reported as UnexpectedError, with the
        // original exception kept as the cause.
        try {
            folderManager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
        } catch (Exception e) {
            throw new DamEspException(FaultCode.UnexpectedError, e.getMessage(), e);
        }
        // A catalog with no folder manager is reported as ItemNotFound instead of being left to
        // fail on the move call.
        if (folderManager == null) {
            throw new DamEspException(FaultCode.ItemNotFound, "no folder for catalog " + catalogId);
        }

        // This call sits outside the try, so its exceptions reach the caller without the
        // UnexpectedError wrapping.
        folderManager.moveSubfolder(sourceWatchFolderId, sourceRelativeFolderPath, destinationWatchFolderId, destinationRelativeFolderPath);

        return null;
    }
}
