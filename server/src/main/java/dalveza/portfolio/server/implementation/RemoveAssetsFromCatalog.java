/*
 * Removes the assets matched by a query from a catalog. invoke checks the catalog and, unless
 * disabled, the session and permissions, validates the query against the catalog's field
 * definitions, and then calls removeAssetsByQuery. That method reads each match's _id and Path
 * from the search index and tells the catalog's watch folder manager about each deleted path. It
 * optionally deletes the original files, then removes the assets from the index and the database
 * and deletes their disk previews. When originals are kept, their paths are queued with the watch
 * folder manager.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.service.PreviewUtilsServer;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.AssetFieldsReader;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RemoveAssetsFromCatalog implements Invocable<Void>
{
	String sessionId;
	String catalogGuid;
	AssetQuery assets;
	boolean deleteOriginalFromDisk;
	/**
	 * When set to false through setCheckSession, the session and permission checks are skipped,
	 * but the catalog is still checked for validity.
	 */
	boolean checkSession = true;
	
	public RemoveAssetsFromCatalog(String sessionId, String catalogId, AssetQuery assets, boolean deleteOriginalFromDisk)
	{
		this.sessionId = sessionId;
		this.catalogGuid = catalogId;
		this.assets = assets;
		this.deleteOriginalFromDisk = deleteOriginalFromDisk;
	}
	
	public void setCheckSession(boolean v) { checkSession = v; }
	
	@Override
	public Void invoke() throws DamEspException
	{
		ImplementationUtils.checkValidCatalog(catalogGuid);
        if (checkSession)
        {
		    SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId,catalogGuid);
		    ImplementationUtils.checkPermission(session, catalogGuid, UserPermission.deleteAssetFromCatalog);
		    // Removing the original files requires deleteAssetContents on top of
		    // deleteAssetFromCatalog.
		    if (deleteOriginalFromDisk)
		        ImplementationUtils.checkPermission(session, catalogGuid, UserPermission.deleteAssetContents);
        }
		
		DB db = new DB();
		Map<String,FieldDefinition> defs = null; 
		
		long catalogId = TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId;
		

		defs = db.getFieldDefinitionMap(catalogId);
		// The query is validated before anything is removed.
		AssetQuery.validate(assets,defs);
		
		removeAssetsByQuery(catalogGuid,assets,deleteOriginalFromDisk);
		
		// The itemsDeleted counter is bumped only if removeAssetsByQuery returned without
		// throwing.
		TemporaryCacheManager.incrementChangeStatusNumber(catalogGuid,ChangeStatusType.itemsDeleted);
		
		return null;		
	}
	
	public static void removeAssetsByQuery(String catalogId, AssetQuery query, boolean deleteFromDisk) throws DamEspException
	{
		List<Long> assetIds = null;
		Set<String> paths = null;
		try
		{
			AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();
			resultOptions.setStartingIndex(-1);
			resultOptions.setPageSize(-1);
			// Only the Path field is requested, but the reader also collects each hit's _id.
			resultOptions.setFieldNames(new String[]{"Path"});
			
			
			RemoveAssetsQueryReader reader = new RemoveAssetsQueryReader(); 		
			ElasticSearchServer.processAssets(catalogId,query,resultOptions,reader);
			assetIds = reader.ids;
			paths = reader.paths;
			// paths is a set, so assets that share a path are notified and deleted from disk once,
			// while ids keeps every asset.
			for (String path: paths)
			{
                try {
                    WatchFolderManager.CatalogFolderManager manager =
                        WatchFolderManager.instance().folderManagerForCatalog(catalogId);
                    if(manager != null) {
                        manager.notifyAssetDeleted(path);
                    }
                }
                catch(Exception e) {
                    // A notification failure stops the loop before the index and database
                    // deletions, but files already deleted from disk in earlier iterations stay
                    // deleted.
                    throw DamEspException.damEspExceptionForException(e);
                }
				if (deleteFromDisk)
				{
					String nativePath = NativeAgent.resolvePath(path);
					// A null or empty native path skips the disk delete, and a failed delete only
					// logs a warning, so removal continues.
					if (null != nativePath && !nativePath.isEmpty()) {
						if (false == new File(nativePath).delete())
						{
							PortfolioLog.warn("Unable to delete from disk file " + path);
						}
					}
				}
			}
		
			// The index is cleared before the database.
			ElasticSearchServer.deleteAssets(catalogId,assetIds);
		} catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		// This call is outside the wrapping try and runs only after the index deletion succeeded.
		new DB().deleteAssetsById(assetIds);
		
		try 
		{
			TemporaryCacheManager.CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfo(catalogId);
			// Previews are removed only when the cached catalog info exists and has a base preview
			// path.
			if (info != null && info.basePreviewPath != null)
			{
				for (Long assetId: assetIds)
				    PreviewUtilsServer.deleteDiskPreview(assetId, info.basePreviewPath);
			}
		}
		catch(Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}


        // When originals were deleted from disk, their paths are not queued.
        if (!deleteFromDisk) {
            try {
                WatchFolderManager.CatalogFolderManager manager =
                    WatchFolderManager.instance().folderManagerForCatalog(catalogId);
                if (manager != null) {
                    manager.queueDeletedItemPaths(paths);
                }
            } catch (Exception e) {
                throw DamEspException.damEspExceptionForException(e);
            }
        }
	}
	
	/**
	 * Collects paths and ids from the query hits for removeAssetsByQuery.
	 */
	private static class RemoveAssetsQueryReader extends AssetFieldsReader 
	{
		public Set<String> paths = new HashSet<String>();
		public List<Long> ids = new ArrayList<Long>();
		
		@Override
		protected boolean getFieldValues(String key, Object value)
		{
			if ("Path".equals(key))
			{
				paths.add((String)value);
			}
			else if ("_id".equals(key))
				ids.add(Long.valueOf(value.toString()));
			
			return true;
		}		
	}

}
