/*
 * Reports change counters for every catalog the session can list. For each catalog it reads the
 * item, gallery, root-folder and field-definition counters from the cached catalog info and adds
 * the session's permission change number. It then appends one entry per watched root folder from
 * the watch folder manager. If that last step fails, the error is logged and the catalog's status
 * is still returned without folder entries. Each status carries its counters as name/value string
 * attributes.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.dto.Attribute;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.dto.CatalogChangeStatus;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GetCatalogChangeStatus implements Invocable<Set<CatalogChangeStatus>>
{
    private String			sessionId;

    public GetCatalogChangeStatus(String sessionId)
    {
        this.sessionId = sessionId;
    }

    @Override
    public Set<CatalogChangeStatus> invoke() throws DamEspException
    {
        Set<CatalogChangeStatus> result = new HashSet<CatalogChangeStatus>();
        // The session is checked without a catalog because the result spans all of the session's
        // catalogs.
        SessionFactory.Session session = ImplementationUtils.checkSessionId(this.sessionId, null);
        // listCatalogIds is used as a raw Set here, so each element is cast to String in the loop.
        Set catalogIds = session.listCatalogIds(false);
        for (Object o : catalogIds) {
            String catalogId = (String)o;
            CatalogChangeStatus status = new CatalogChangeStatus();
            status.setCatalogId(catalogId);
            ArrayList<Attribute> attrs = new ArrayList<Attribute>();
            // Every type read below must be present in this map, because toString is called on
            // each value directly.
            Map<ChangeStatusType,Long> changeStatusNumbers = TemporaryCacheManager.getCachedCatalogInfo(catalogId).getChangeStatusNumbers();

            attrs.add(new Attribute(ChangeStatusType.itemsAdded.toString(),changeStatusNumbers.get(ChangeStatusType.itemsAdded).toString()));
            attrs.add(new Attribute(ChangeStatusType.itemsDeleted.toString(),changeStatusNumbers.get(ChangeStatusType.itemsDeleted).toString()));
            attrs.add(new Attribute(ChangeStatusType.itemsModified.toString(),changeStatusNumbers.get(ChangeStatusType.itemsModified).toString()));

            attrs.add(new Attribute(ChangeStatusType.galleriesAdded.toString(),changeStatusNumbers.get(ChangeStatusType.galleriesAdded).toString()));
            attrs.add(new Attribute(ChangeStatusType.galleriesDeleted.toString(),changeStatusNumbers.get(ChangeStatusType.galleriesDeleted).toString()));
            attrs.add(new Attribute(ChangeStatusType.galleriesModified.toString(),changeStatusNumbers.get(ChangeStatusType.galleriesModified).toString()));

            attrs.add(new Attribute(ChangeStatusType.rootfoldersAdded.toString(),changeStatusNumbers.get(ChangeStatusType.rootfoldersAdded).toString()));
            attrs.add(new Attribute(ChangeStatusType.rootfoldersDeleted.toString(),changeStatusNumbers.get(ChangeStatusType.rootfoldersDeleted).toString()));
            attrs.add(new Attribute(ChangeStatusType.rootfoldersModified.toString(),changeStatusNumbers.get(ChangeStatusType.rootfoldersModified).toString()));

            // Permission changes come from the session rather than the catalog map, so every
            // catalog in the result gets the same value.
            attrs.add(new Attribute(ChangeStatusType.permissionsModified.toString(),String.valueOf(session.getPermissionChangeNumber())));
            attrs.add(new Attribute(ChangeStatusType.fieldDefsModified.toString(),changeStatusNumbers.get(ChangeStatusType.fieldDefsModified).toString()));
            try {
                WatchFolderManager.CatalogFolderManager folderManager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
                
                //Add the change numbers for the individual root folders in the catalog.  The keys are of the format
                //"<rootfolderStructure>:<folder path>"
                final String kFolderToken = ChangeStatusType.rootfolderStructure.toString();
                
                // A catalog without a folder manager contributes no folder entries.
                if(folderManager!=null)
                {
                	for (WatchFolder wf : folderManager.getFolders()) {
                		int changeNumber = folderManager.getFolderChangeNumber(wf.getWatchFolderId());
                		attrs.add(
                				new Attribute(
                						kFolderToken + ":" + wf.getPath(),
                						String.valueOf(changeNumber)
                		));
                	}
                }
            }
            catch (Exception e){
            		PortfolioLog.error("unable to retrieve folder structure change numbers for catalog " + catalogId, e);
            }
            // The core Attribute list is converted to the DTO attribute type before it is stored
            // on the status.
            status.setChangeNumbers(dalveza.portfolio.server.dto.Attribute.fromCoreAttributeArray(attrs.toArray(new Attribute[]{})));
            result.add(status);
        }
        return result;
    }
}
