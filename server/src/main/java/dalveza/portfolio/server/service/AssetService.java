/*
 * Declares the web-service operations of the asset server: sign-in and sign-out, catalogs and
 * galleries, watch folders and subfolders, asset queries and field edits, jobs, task presets, view
 * settings, preferences and previews. Apart from login and the two extension lookups, every
 * operation takes a session id as its first argument. Every operation except those two lookups
 * declares AssetFault, which carries a fault code back to the caller. The @WebParam and @WebResult
 * part names, not the Java parameter names, form the wire contract. Renaming a Java parameter
 * leaves clients unaffected, but changing a part name changes what they must send or read.
 */
package dalveza.portfolio.server.service;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogChangeStatus;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.WatchFolder;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;

public interface AssetService 
{

	/**
	 * The result part is named session-id, the same name under which the other operations take
	 * their first argument, so the string returned here is what a client passes to them.
	 */
	@WebMethod
	@WebResult(partName="session-id")
	public String login(@WebParam(partName="user-name") String loginName, @WebParam(partName="password") String password) throws AssetFault;

	/**
	 * Takes only the session id that login returned.
	 */
	@WebMethod
	@WebResult(partName="session-id")
	public void logout(@WebParam(partName="session-id") String sessionId) throws AssetFault;
	
	/**
	 * Catalogs are identified in the catalog-scoped operations below by a plain name string, not
	 * by a Catalog object.
	 */
	@WebMethod
	@WebResult(partName="catalogs")
	public Catalog[] getCatalogs(@WebParam(partName="session-id") String sessionId) throws AssetFault;
	
	@WebMethod
	@WebResult(partName="galleries")
	public List<Gallery> getGalleries(@WebParam(partName="session-id") String sessionId,
										@WebParam(partName="catalog-name") String catalogName) throws AssetFault;
	
	/**
	 * The result part is named root-folders. getFolderTreeForWatchFolder picks a root folder by
	 * root-folder-name, while getWatchFolder and removeWatchFolder take a folder id instead.
	 */
	@WebMethod
	@WebResult(partName="root-folders")
	public WatchFolder[] getWatchFolders(@WebParam(partName="session-id") String sessionId, 
		@WebParam(partName="catalog-name") String catalogName) throws AssetFault;
	
	@WebMethod
	@WebResult(partName="folders")
	public Folder getFolderTreeForWatchFolder(@WebParam(partName="session-id") String sessionId,
		@WebParam(partName="catalog-name") String catalogName,
		@WebParam(partName="root-folder-name") String rootFolderName) throws AssetFault;
	
	
	@WebMethod
	public WatchFolder getWatchFolder(@WebParam(partName="session-id") String sessionId,
		@WebParam(partName="catalog-name") String catalogName,
		@WebParam(partName="folder-id") String watchFolderId) throws AssetFault;
	
	
	/**
	 * Besides the WatchFolder it takes two boolean parts, createFolderOnDisk and
	 * combineChildFolders, whose part names match their Java names. It returns a WatchFolder,
	 * whereas updateWatchFolder returns nothing.
	 */
	@WebMethod
	public WatchFolder addWatchFolder(@WebParam(partName="session-id") String sessionId,
							@WebParam(partName="catalog-name") String catalogName,
							@WebParam(partName="folder") WatchFolder folder,
							@WebParam(partName="createFolderOnDisk") boolean createFolderOnDisk,
							@WebParam(partName="combineChildFolders") boolean combineChildFolders) throws AssetFault;
	
	@WebMethod
	public void updateWatchFolder(@WebParam(partName="session-id") String sessionId,
							@WebParam(partName="catalog-name") String catalogName,
	    					@WebParam(partName="folder") WatchFolder folder) throws AssetFault;	
	
	@WebMethod
	public void removeWatchFolder(@WebParam(partName="session-id") String sessionId,
							@WebParam(partName="catalog-name") String catalogName,
							@WebParam(partName="folder-id") String folderId) throws AssetFault;	
	
	/**
	 * The root-folder part is bound to rootFolderID and the folder-name part to subfolderPath, so
	 * clients send a path under the name folder-name.
	 */
	@WebMethod
	public void createSubfolder(@WebParam(partName="session-id") String sessionId,
							@WebParam(partName="catalog-name") String catalogName,
							@WebParam(partName="root-folder") String rootFolderID,
							@WebParam(partName="folder-name") String subfolderPath) throws AssetFault;	
		
	/**
	 * Source and destination each take a watch folder id and a relative path as separate parts.
	 * The part names differ from the Java names; for example, sourceRelativeFolderPath is bound to
	 * currentFolderPath.
	 */
	@WebMethod
	public void moveSubfolder(@WebParam(partName="session-id") String sessionId,
                              @WebParam(partName="catalog-name") String catalogName,
                              @WebParam(partName="sourceWatchFolderId") String sourceRootID,
                              @WebParam(partName="sourceRelativeFolderPath") String currentFolderPath,
                              @WebParam(partName="destinationWatchFolderId") String targetRootID,
                              @WebParam(partName="destinationRelativeFolderPath") String newFolderPath) throws AssetFault;	
	
	/**
	 * Addresses the folder by the watchFolderId and relativePath parts, the same pair that
	 * synchronizeFolder takes.
	 */
	@WebMethod
	public void deleteSubfolder(@WebParam(partName="session-id") String sessionId,
								@WebParam(partName="catalog-name") String catalogName,
								@WebParam (partName="watchFolderId") String rootFolderID,
								@WebParam(partName="relativePath") String relativePath) throws AssetFault;	
	
	@WebMethod
	public void synchronizeFolder(@WebParam(partName="session-id") String sessionId,
								@WebParam(partName="catalog-name") String catalogName,
							 	@WebParam(partName="watchFolderId") String rootFolderID,
							 	@WebParam(partName="relativePath") String relativePath) throws AssetFault;

	/**
	 * Unlike the folder operations above it takes no catalog, only a parentPath, and returns the
	 * names as plain strings.
	 */
	@WebMethod
	@WebResult(partName="result")
	public String[] getServerFolderNames(@WebParam(partName="session-id") String sessionId,
										 @WebParam(partName="parentPath") String parentPath) throws AssetFault;
	
	/**
	 * The query and the result options travel as two separate parts.
	 */
	@WebMethod
	@WebResult(partName="assets-query-result")
	public AssetQueryResults getAssets(@WebParam(partName="session-id") String sessionId,
										@WebParam(partName="catalog-name") String catalogName,
										@WebParam(partName="assets-query-params") AssetQuery assetsQueryParams,
			        					@WebParam(partName="result-options") AssetQueryResultOptions resultOptions) throws AssetFault;
	
	/**
	 * Takes two AssetQuery parts, restriction-query-params and matching-values-query-params, where
	 * getAssets takes one, and returns the same result type under the same part name.
	 */
	@WebMethod
	@WebResult(partName="assets-query-result")
	public AssetQueryResults getAssetsWithBatchOfValues(@WebParam(partName="session-id") String sessionId,
			@WebParam(partName="catalog-name") String catalogName,
			@WebParam(partName="restriction-query-params") AssetQuery restrictionQueryParams,
			@WebParam(partName="matching-values-query-params") AssetQuery matchingValuesQueryParams,
			@WebParam(partName="result-options") AssetQueryResultOptions resultOptions) throws AssetFault;
	
	@WebMethod
	@WebResult(partName="field-defs")
	public FieldDefinition[] getFieldDefinitions(@WebParam(partName="session-id") String sessionId,
			  				@WebParam(partName="catalog-name") String catalogName,
			  				// specify this if only interested in a specific subset of fields
			  				@WebParam(partName="fieldNames") String[] fieldNames,
			  				// specify whether or not predefined field values should be included
			  				@WebParam(partName="get-predefined-values") Boolean getPredefinedValues) throws AssetFault;

	/**
	 * Takes and returns a Gallery. deleteGallery instead identifies its gallery by a galleryId
	 * string.
	 */
	@WebMethod
	@WebResult(partName="result")
	public Gallery createGallery(@WebParam(partName="session-id") String sessionId,
												@WebParam(partName="catalog-name") String catalogName,
												@WebParam(partName="gallery") Gallery catGallery) throws AssetFault;
	
	@WebMethod
	public void deleteGallery(@WebParam(partName="session-id") String sessionId,
										    @WebParam(partName="catalog-name") String catalogName,
										    @WebParam(partName="galleryId") String galleryId) throws AssetFault;
	
	@WebMethod
	@WebResult(partName="result")
	public void updateGallery(@WebParam(partName="session-id") String sessionId,
										@WebParam(partName="catalog-name") String catalogName,
										@WebParam(partName="gallery") Gallery catGallery) throws AssetFault;
	
	/**
	 * The gallery is named by the gallery-rid part and the items by an AssetQuery, not by a list
	 * of ids. removeItemsFromGallery uses the same part name, although its Java parameter is
	 * catGalleryId.
	 */
	@WebMethod
	public void addItemsToGallery(@WebParam(partName="session-id") String sessionId,
			                                @WebParam(partName="catalog-name") String catalogName,
											@WebParam(partName="gallery-rid") String catGalleryRid,
											@WebParam(partName="query-params") AssetQuery queryParams) throws AssetFault;
	
	@WebMethod
	public void removeItemsFromGallery(@WebParam(partName="session-id") String sessionId,
			                                @WebParam(partName="catalog-name") String catalogName,
											@WebParam(partName="gallery-rid") String catGalleryId,
											@WebParam(partName="query-params") AssetQuery queryParams) throws AssetFault;

	/**
	 * Takes only the session and returns an array, with no catalog-name part to narrow it.
	 */
	@WebMethod
	@WebResult(partName="result")
	public CatalogPermissions[] getCatalogPermissions(@WebParam(partName="session-id") String sessionId) throws AssetFault;
	
	/**
	 * Here the catalog part is named catalog, not catalog-name as in most operations. It takes a
	 * query and a Job object and returns a String under the result part.
	 */
	@WebMethod
	@WebResult(partName="result")
	public String runJob(@WebParam(partName="session-id") String sessionId,
  			@WebParam(partName="catalog") String catalogName,
  			@WebParam(partName="query-params") AssetQuery queryParams,
  			@WebParam(partName="job") Job jobParameters) throws AssetFault;
		
	/**
	 * Takes an array of job ids and returns a JobStatus array. getJobIDs returns such ids for a
	 * session.
	 */
	@WebMethod
	@WebResult(partName="result")	
	public JobStatus[] getStatusForJobs(@WebParam(partName="session-id") String sessionId,
  				@WebParam(partName="job-ids") String[] jobIDs) throws AssetFault;

	@WebMethod
	@WebResult(partName="result")	
	public Attribute[] getErrorDetailsForJob(@WebParam(partName="session-id") String sessionId,
  					@WebParam(partName="job-id") String jobID) throws AssetFault;

	/**
	 * The destroy part is bound to the Java destroyPart flag.
	 */
	@WebMethod
	public void cancelJob(@WebParam(partName="session-id") String sessionId,
  			@WebParam(partName="job-id") String jobID,
  			@WebParam(partName="destroy") boolean destroyPart) throws AssetFault;

	@WebMethod
	@WebResult(partName="result")	
	public String[] getJobIDs(@WebParam(partName="session-id") String sessionId) throws AssetFault;
	
	/**
	 * Create and update each take and return a Task with no catalog part. getTaskPresets alone
	 * takes a catalog name and a task-type string.
	 */
	@WebMethod
	@WebResult(partName="result")	
	public Task createTaskPreset(@WebParam(partName="session-id") String sessionId,
		@WebParam(partName="task") Task taskParams) throws AssetFault;
	
	@WebMethod
	@WebResult(partName="result")	
	public Task[] getTaskPresets(@WebParam(partName="session-id") String sessionId,
	 				 @WebParam(partName="catalog-name") String catalogName,
	 				 @WebParam(partName="task-type") String taskType) throws AssetFault;
	
	@WebMethod
	@WebResult(partName="result")	
	public Task updateTaskPreset(@WebParam(partName="session-id") String sessionId,
		@WebParam(partName="task") Task taskParams) throws AssetFault;
	
	/**
	 * Takes the whole Task rather than an id.
	 */
	@WebMethod
	public void deleteTask(@WebParam(partName="session-id") String sessionId,
		@WebParam(partName="task") Task taskParams) throws AssetFault;
	
	@WebMethod
	public void removeAssetsFromCatalog(String sessionId,
			String catalogName,
			AssetQuery queryParams,
			boolean removeAfterCopy) throws AssetFault;
	
	@WebMethod
	@WebResult(partName="result")
	public CatalogChangeStatus[] getCatalogChangeStatus(@WebParam(partName="session-id") String sessionId) throws AssetFault;
	
	@WebMethod
	public String[] getServerFeatures(String sessionId) throws AssetFault;
	
	/**
	 * View settings travel as plain strings, either for the user or as the default, and are keyed
	 * by the catalog part. Each getter has a matching setter that takes the string back under the
	 * settings part.
	 */
	@WebMethod
	public String getUserViewSettings(@WebParam(partName="session-id") String sessionId,
									  @WebParam(partName="catalog") String catalog) throws AssetFault;

	@WebMethod
	public String getDefaultViewSettings(@WebParam(partName="session-id") String sessionId,
										 @WebParam(partName="catalog") String catalog) throws AssetFault;

	@WebMethod
	public void setUserViewSettings(@WebParam(partName="session-id") String sessionId,
									@WebParam(partName="catalog") String catalog,
									@WebParam(partName="settings") String settings) throws AssetFault;

	@WebMethod
	public void setDefaultViewSettings(@WebParam(partName="session-id") String sessionId,
									   @WebParam(partName="catalog") String catalog,
									   @WebParam(partName="settings") String settings) throws AssetFault;

	/**
	 * Takes a query-cache-id string rather than a catalog or a query.
	 */
	@WebMethod
	@WebResult(partName="unmatched-values")
	public String[] getUnmatchedFieldValuesFromBatchFind(@WebParam(partName="session-id") String sessionId,
														 @WebParam(partName="query-cache-id") String queryCacheId) throws AssetFault;

	/**
	 * Preferences take no catalog part, unlike the view settings, and use the same settings part
	 * name in the setter.
	 */
	@WebMethod
	@WebResult(partName="settings")
	public String getUserPreferences(@WebParam(partName="session-id") String sessionId) throws AssetFault;

	@WebMethod
	public void setUserPreferences(@WebParam(partName="session-id") String sessionId,
								   @WebParam(partName="settings") String settings) throws AssetFault;
	
	@WebMethod
	public ExclusionInfo getExclusionInfoForCatalog(@WebParam(partName="session-id") String sessionId, 
										@WebParam(partName="catalog") String catalog) throws AssetFault;
	
	/**
	 * Takes the assets as an AssetQuery and the edits as an array of FieldValuesChange specs, plus
	 * a separate embed flag.
	 */
	@WebMethod
	public void updateAssetFieldValues(@WebParam(partName="session-id") String sessionId,
									   @WebParam(partName="catalog") String catalog,
									   @WebParam(partName="query-params") AssetQuery queryParams,
									   @WebParam(partName="change-specs") FieldValuesChange[] changeSpecs,
									   @WebParam(partName="embed") boolean embed) throws AssetFault;
	
	@WebMethod
	public String[] getAutomationScripts(@WebParam(partName="session-id") String sessionId,
  					@WebParam(partName="catalog-name") String catalogName) throws AssetFault;
		
	/**
	 * Assets are given here as numeric rids in a long array. getAssetPreview instead takes a
	 * string assetId plus a page-number part bound to the Java index.
	 */
	@WebMethod
	public void primeAssetPreviews(@WebParam(partName="session-id") String sessionId,
								   @WebParam(partName="catalog") String catalog,
								   @WebParam(partName="rids") long[] rids) throws AssetFault;
	
	@WebMethod
	@WebResult(partName="preview")
	public String getAssetPreview(@WebParam(partName="session-id") String sessionId,
								  @WebParam(partName="catalog") String catalog,
								  @WebParam(partName="page-number") int index,
								  @WebParam(partName="assetId") String assetid) throws AssetFault;
	

	/**
	 * Only the Java name timeoutSeconds states the unit; the interface enforces no unit or range
	 * on the long.
	 */
	@WebMethod
	public void setSessionInactivityTimeout(@WebParam(partName="session-id") String sessionId, 
			@WebParam(partName="timeout") long timeoutSeconds) throws AssetFault;
	
	/**
	 * These two operations take no session id and declare no AssetFault, so they need no prior
	 * login.
	 */
	@WebMethod
	public String[] getVideoExtensions();
	
	@WebMethod
	public String[] getAudioExtensions();
}
