/*
 * Exposes the asset service as a SOAP web service and turns every request into a call on a worker
 * object whose failures come back to the client as AssetFault. Two dispatch styles are used. Most
 * operations build an implementation object and run it through
 * ImplementationMethodWrapper.execute, which logs the call, maps any exception to an AssetFault
 * and always clears the DB handle. The others build a private AssetServiceMethod subclass whose
 * doIt reaches the asset facade, AsyncJobManager, the session factory or the cataloger pool, and
 * the caller returns invoke's result. Nearly every operation takes a session ID from an earlier
 * login call; the enum listings, media extensions and the RSA key need none.
 */
package dalveza.portfolio.server.service;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogChangeStatus;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.KeySpecification;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.ejb.AssetFacadeIF;
import dalveza.portfolio.server.implementation.AddItemsToGallery;
import dalveza.portfolio.server.implementation.AddNestedPredefinedValues;
import dalveza.portfolio.server.implementation.AddOrRemovePredefinedValues;
import dalveza.portfolio.server.implementation.AddWatchFolder;
import dalveza.portfolio.server.implementation.ChangeNestedPredefinedValue;
import dalveza.portfolio.server.implementation.CreateGallery;
import dalveza.portfolio.server.implementation.CreateSubfolder;
import dalveza.portfolio.server.implementation.DeleteGallery;
import dalveza.portfolio.server.implementation.DeleteNestedPredefinedValues;
import dalveza.portfolio.server.implementation.DeleteSubfolder;
import dalveza.portfolio.server.implementation.GetAssetPreview;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetAssetsWithBatchOfValues;
import dalveza.portfolio.server.implementation.GetCatalogChangeStatus;
import dalveza.portfolio.server.implementation.GetCatalogingOptions;
import dalveza.portfolio.server.implementation.GetCompletionTerms;
import dalveza.portfolio.server.implementation.GetFieldDefinitions;
import dalveza.portfolio.server.implementation.GetFolderTreeForWatchFolder;
import dalveza.portfolio.server.implementation.GetGalleries;
import dalveza.portfolio.server.implementation.GetIngestConfig;
import dalveza.portfolio.server.implementation.GetRsaPublicKey;
import dalveza.portfolio.server.implementation.GetServerFolderNames;
import dalveza.portfolio.server.implementation.GetServerSystemInformation;
import dalveza.portfolio.server.implementation.GetWatchFolder;
import dalveza.portfolio.server.implementation.GetWatchFolders;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.Login;
import dalveza.portfolio.server.implementation.Logout;
import dalveza.portfolio.server.implementation.MoveNestedPredefinedValue;
import dalveza.portfolio.server.implementation.MoveSubfolder;
import dalveza.portfolio.server.implementation.PrimeAssetPreviews;
import dalveza.portfolio.server.implementation.RemoveAssetsFromCatalog;
import dalveza.portfolio.server.implementation.RemoveItemsFromGallery;
import dalveza.portfolio.server.implementation.RemoveWatchFolder;
import dalveza.portfolio.server.implementation.RunJob;
import dalveza.portfolio.server.implementation.SynchronizeFolder;
import dalveza.portfolio.server.implementation.UpdateAssetFieldValues;
import dalveza.portfolio.server.implementation.UpdateGallery;
import dalveza.portfolio.server.implementation.UpdateWatchFolder;
import dalveza.portfolio.server.manager.AssetManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.UploadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Asset service end point interface implementation of AssetService.
 */
@WebService(targetNamespace = "http://portfolio.dalveza/service/asset", name = "AssetSEI")
@SOAPBinding
public class AssetSEI implements AssetService {
	
	
	/**
	 * Add assets from disk to a given catalog identified by a file system path.
	 * 
	 * <p>Parameters:</p>
	 * <ul>
	 * <li>sessionId</li>
	 * <li>catalogId</li>
	 * <li>assetPaths</li>
	 * </ul>
	 * <p>Parameter constraints:</p>
	 * <ul>
	 * <li>catalogId must be the IRI for a catalog to which the session has permission to add assets</li>
	 * <li>assetPaths is a non-empty list of pathnames, each of which should identify a file on the server's file system</li>
	 * </ul>
	 * <p>Existing assets at the same path are updated.</p>
	 * <p>Returned Value:</p>
	 * <ul>
	 * <li>list of asset IDs for the given paths</li>
	 * </ul>
	 * 
	 * @throws AssetFault
	 */
	public String[] addAssetsByPath(@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
		@WebParam(partName="catalogId", name="catalogId") String catalogId,
		@WebParam(partName="assetPaths", name="assetPaths") String[] assetPaths) throws AssetFault {
		
		// The work is done in AddAssetsByPathMethod.doIt below; the returned IDs follow the order
		// of assetPaths, one per path.
		AssetServiceMethod<String[]> m = new AddAssetsByPathMethod(sessionId, catalogId, assetPaths);
		return m.invoke();
		
	}
	
	

	/**
	 * Runs AddItemsToGallery in the wrapper; the Object result is ignored, and any failure reaches
	 * the client as an AssetFault.
	 */
	@Override
	public void addItemsToGallery(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "catalogId", name = "catalogId") String catalogId,
		@WebParam(partName="galleryId", name="galleryId") String galleryId, @WebParam(partName="assets", name="assets") AssetQuery assets) throws AssetFault {
		
		new ImplementationMethodWrapper<Object>("addItemsToGallery").execute(new AddItemsToGallery(sessionId, catalogId, galleryId, assets));
		
	} // addItemsToGallery
	
	
	/**
	 * Cancels through CancelJobServiceMethod, which finds the job under the lower-cased user name
	 * of the session, so only that user's jobs can be matched by jobId.
	 */
	@Override
	public void cancelJob(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "jobId", name = "jobId") String jobId,
		@WebParam(partName = "deleteJob", name = "deleteJob") boolean deleteJob) throws AssetFault {
		
		AssetServiceMethod<Object> m = new CancelJobServiceMethod(sessionId, jobId, deleteJob);
		m.invoke();
		
	}
	
	

	/**
	 * Returns the gallery produced by CreateGallery unchanged; the Gallery passed in is only
	 * handed over, never changed here.
	 */
	@Override
	public Gallery createGallery(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName = "catalogId", name = "catalogId") String catalogId,
		@WebParam(partName="gallery", name="gallery") Gallery gallery) throws AssetFault {
		
		return new ImplementationMethodWrapper<Gallery>("createGallery").execute(new CreateGallery(sessionId, catalogId, gallery));
		
	} // createGallery
	
	
	/**
	 * Looks up one watch folder through the wrapper; a failed lookup turns into an AssetFault
	 * rather than a null return from this method.
	 */
	@Override
	public WatchFolder getWatchFolder(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="catalogId", name="catalogId") String catalogId,
			@WebParam(partName="folderId", name="folderId") String folderId) throws AssetFault {
		
		return new ImplementationMethodWrapper<WatchFolder>("getWatchFolder").execute(new GetWatchFolder(sessionId, catalogId, folderId));
		
	}
	
	
	/**
	 * Both flags go unchanged to AddWatchFolder, which decides whether to create the folder on
	 * disk and merge child folders; the wrapper returns its WatchFolder.
	 */
	@Override
	public WatchFolder addWatchFolder(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="catalogId", name="catalogId") String catalogId,
			@WebParam(partName="folder", name="folder") WatchFolder folder, @WebParam(partName="createFolderOnDisk", name="createFolderOnDisk") boolean createFolderOnDisk,
			@WebParam(partName="combineChildFolders", name="combineChildFolders") boolean combineChildFolders) throws AssetFault {
		
		return new ImplementationMethodWrapper<WatchFolder>("AssetSEI.addWatchFolder").execute(new AddWatchFolder(sessionId, catalogId, folder, createFolderOnDisk, combineChildFolders));
		
	} // addWatchFolder
	
	
	/**
	 * Void as the type parameter documents that UpdateWatchFolder produces no result; execute's
	 * return value is dropped.
	 */
	@Override
	public void updateWatchFolder(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="catalogId", name="catalogId") String catalogId,
			@WebParam(partName="folder", name="folder") WatchFolder folder) throws AssetFault {
		
		new ImplementationMethodWrapper<Void>("AssetSEI.updateWatchFolder").execute(new UpdateWatchFolder(sessionId, catalogId, folder));
		
	} // updateWatchFolder
	
	
	/**
	 * Removal is identified only by folderId within catalogId; no other checks are made in this
	 * method.
	 */
	@Override
	public void removeWatchFolder(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="catalogId", name="catalogId") String catalogId, @WebParam(partName="folderId", name="folderId") String folderId) throws AssetFault {
		
		new ImplementationMethodWrapper<Void>("AssetSEI.removeWatchFolder").execute(new RemoveWatchFolder(sessionId, catalogId, folderId));
		
	} // removeWatchFolder
	
	
	/**
	 * Create a folder (directory) on disk.
	 * @param sessionId contains authentication and user info
	 * @param catalogId the catalog iri
	 * @param watchFolderId the watchfolder iri
	 * @param relativeSubfolderPath the relative path of the new subfolder
	 * @throws AssetFault
	 */
	@Override
	public void createSubfolder(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="catalogId", name="catalogId") String catalogId,
			@WebParam(partName="watchFolderId", name="watchFolderId") String watchFolderId, @WebParam(partName="relativeSubfolderPath", name="relativeSubfolderPath") String relativeSubfolderPath) throws AssetFault {
		
		// The subfolder path is passed on as given, relative to the watch folder, without being
		// normalised or checked here.
		new ImplementationMethodWrapper<Void>("AssetSEI.createSubfolder").execute(new CreateSubfolder(sessionId, catalogId, watchFolderId, relativeSubfolderPath));
		
	} // createSubfolder
	
	
	/**
	 * Delete a gallery.
	 * @param sessionId contains authentication and user info
	 * @param catalogId the catalog iri
	 * @param galleryId the gallery iri
	 * @throws AssetFault
	 */
	@Override
	public void deleteGallery(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="catalogId", name="catalogId") String catalogId,
			@WebParam(partName="galleryId", name="galleryId") String galleryId) throws AssetFault {
		
		// The wrapper name is just a log label, so the differing "AssetSEI." prefixes across
		// methods affect only debug output.
		new ImplementationMethodWrapper<Object>("AssetSEI.deleteGallery").execute(new DeleteGallery(sessionId, catalogId, galleryId));
		
	} // deleteGallery
	

	/**
	 * Delete a folder (directory) on disk.
	 * @param sessionId contains authentication and user info
	 * @param catalogId the catalog iri
	 * @param watchFolderId the watchfolder iri
	 * @param relativePath the relative path of the subfolder to delete
	 * @throws AssetFault
	 */
	@Override
	public void deleteSubfolder(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="catalogId", name="catalogId") String catalogId,
			@WebParam(partName="watchFolderId", name="watchFolderId") String watchFolderId, @WebParam(partName="relativePath", name="relativePath") String relativePath) throws AssetFault {
		
		// Like createSubfolder, the relative path goes straight to DeleteSubfolder; any bad path
		// surfaces as an AssetFault from the wrapper.
		new ImplementationMethodWrapper<Void>("AssetSEI.deleteSubfolder").execute(new DeleteSubfolder(sessionId, catalogId, watchFolderId, relativePath));
		
	} // deleteSubfolder
	
	
	/**
	 * Return the AssetFacadeIF from ServiceUtils
	 * @return The AssetFacadeIF from ServiceUtils
	 * @throws Exception
	 */
	private AssetFacadeIF getAssetFacade() throws Exception {
		// Fetches the facade from ServiceUtils on every call rather than caching it; it declares
		// Exception, so it is called only inside doIt methods, where the base invoke deals with
		// failures.
		return ServiceUtils.getAssetFacade();
	}
	
	
	/**
	 * Get the preview data for an asset.
	 * @param sessionId contains user & authentication info
	 * @param catalogId the catalog iri to search in
	 * @param pageNumber the page number of the asset to preview
	 * @param assetId the iri of the asset to retrieve
	 * @return the preview of the asset specified by assetId
	 * @throws AssetFault
	 */
	@Override
	public String getAssetPreview(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="catalogId", name="catalogId") String catalogId,
			@WebParam(partName="pageNumber", name="pageNumber") int pageNumber, @WebParam(partName="assetId", name="assetId") String assetId) throws AssetFault {
		
		// pageNumber is not range-checked in this method; GetAssetPreview gets it unchanged, and
		// the preview comes back as a String.
		return new ImplementationMethodWrapper<String>("AssetSEI.getAssetPreview").execute(new GetAssetPreview(sessionId, catalogId, pageNumber, assetId));
		
	} // getAssetPreview
	
	
	/**
	 * Retrieves assets based on a search criteria.
	 * @param sessionId contains auth info & user context
	 * @param catalogId the catalog iri
	 * @param assets contains search criteria
	 * @param resultOptions contains properties to order search results on & pagination info
	 * @return the AssetQueryResults which contain the search results
	 * @throws AssetFault
	 */
	@Override
	public AssetQueryResults getAssets(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="catalogId", name="catalogId") String catalogId,
			@WebParam(partName="assets", name="assets") AssetQuery assets, @WebParam(partName="resultOptions", name="resultOptions") AssetQueryResultOptions resultOptions) throws AssetFault {
		
		// The query and result options go to GetAssets as they arrive; paging and sorting are
		// whatever resultOptions asks for.
		return new ImplementationMethodWrapper<AssetQueryResults>("AssetSEI.getAssets").execute(new GetAssets(sessionId, catalogId, assets, resultOptions));
		
	} // getAssets
	
	
	/**
	 * Retrieves a list of available automation scripts.
	 * @param sessionId contains authentication info
	 * @param catalogId the catalog iri
	 * @return an array of names of automation scripts found on the server
	 * @throws AssetFault
	 */
	@Override
	public String[] getAutomationScripts(@WebParam(partName="sessionId", name="sessionId") String sessionId,
		@WebParam(partName = "catalogId", name = "catalogId") String catalogId) throws AssetFault {
		
		// The facade returns a Set, so script names have no duplicates and follow the set's
		// iteration order.
		AssetServiceMethod<Set<String>> m = new GetAutomationScriptsMethod(sessionId, catalogId);
		// toArray with a zero-length array makes Java allocate one of the right size, for example
		// three names give a three-element array; an empty set gives an empty array.
		return m.invoke().toArray(new String[0]);
		
	}
	
	
	/**
	 * Get permissions on a catalog.
	 * @param sessionId contains authentication info
	 * @return a list of catalog permissions (as an array)
	 * @throws AssetFault
	 */
	@Override
	public CatalogPermissions[] getCatalogPermissions(@WebParam(partName="sessionId", name="sessionId") String sessionId) throws AssetFault {
		
		// Not tied to a catalog; the facade returns permissions for every catalog the session can
		// see, as a Set.
		AssetServiceMethod<Set<CatalogPermissions>> m = new GetCatalogPermissionsServiceMethod(sessionId);
		// Same Set-to-array conversion as getAutomationScripts; array order is the set's iteration
		// order.
		return m.invoke().toArray(new CatalogPermissions[0]);
		
	}
	
	
	/**
	 * Get a list of available catalogs.
	 * @param sessionId contains authentication info
	 * @return a list of catalogs (as an array)
	 * @throws AssetFault
	 */
	@Override
	public Catalog[] getCatalogs(@WebParam(partName="sessionId", name="sessionId") String sessionId) throws AssetFault {
		
		// Catalogs come back as a Set from the facade and are copied into an array for the SOAP
		// response.
		AssetServiceMethod<Set<Catalog>> m = new GetCatalogsMethod(sessionId);
		// An empty set of catalogs gives a zero-length array, never null, as long as the facade
		// returns a set.
		return m.invoke().toArray(new Catalog[0]);
		
	}
	
	
	/**
	 * Get Attributes for a Watch Folder.
	 * @param sessionId contains authentication info
	 * @param catalogId the catalog iri
	 * @param watchFolderId the watch folder iri
	 * @return an array of the Attributes for the Watch Folder
	 * @throws AssetFault
	 */
	public Attribute[] getDetailsForWatchFolder(@WebParam(partName="sessionId", name="sessionId") String sessionId,
		@WebParam(partName="catalogId", name="catalogId") String catalogId,
		@WebParam(partName="watchFolderId", name="watchFolderId") String watchFolderId) throws AssetFault {
		
		// The facade's core attributes are converted to service Attribute objects inside
		// GetDetailsForWatchFolderMethod.doIt.
		AssetServiceMethod<Attribute[]> m = new GetDetailsForWatchFolderMethod(sessionId, catalogId, watchFolderId);
		return m.invoke();
		
	}
	
	
	@Override
	public Attribute[] getErrorDetailsForJob(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "jobId", name = "jobId") String jobId) throws AssetFault {
		// Error details come from AsyncJobManager, keyed by the lower-cased user name of the
		// session and the jobId.
		AssetServiceMethod<Attribute[]> m = new GetErrorDetailsForJobServiceMethod(sessionId, jobId);
		return m.invoke();
	}
	
	
	@Override
	public FieldDefinition[] getFieldDefinitions(@WebParam(partName="sessionId", name="sessionId") String sessionId,
		@WebParam(partName="catalogId", name="catalogId") String catalogId, @WebParam(partName="fieldNames", name="fieldNames") String[] fieldNames,
		@WebParam(partName="getPredefinedValues", name="getPredefinedValues") Boolean getPredefinedValues) throws AssetFault {
		
		// Uses the raw wrapper type, so the result is an unchecked cast to Set of FieldDefinition;
		// a different result type would fail here with ClassCastException.
		Set<FieldDefinition> defs = (Set<FieldDefinition>)new ImplementationMethodWrapper("getFieldDefinitions").execute(new GetFieldDefinitions(sessionId, catalogId, fieldNames, getPredefinedValues));
		// Converts the set to an array; order is the set's iteration order.
		return defs.toArray(new FieldDefinition[0]);
		
	} // getFieldDefinitions
	
	
	/**
	 * Add or remove predefined field values of a field.
	 * @param sessionId contains authentication and user info
	 * @param catalogId the catalog iri
	 * @param fieldDefinition the field to be modified
	 * @param addPredefinedValues list of values to add to the field definition
	 * @param removePredefinedValues list of values to remove from the field definition
	 * @throws AssetFault
	 */
	public void addOrRemovePredefinedValues(@WebParam(partName="sessionId", name="sessionId") String sessionId,
			@WebParam(partName="catalogId", name="catalogId") String catalogId, @WebParam(partName="fieldDefinition", name="fieldDefinition") FieldDefinition fieldDefinition,
			@WebParam(partName="addPredefinedValues", name="addPredefinedValues") List<String> addPredefinedValues, @WebParam(partName="removePredefinedValues", name="removePredefinedValues") List<String> removePredefinedValues) throws AssetFault {
		
		
		// This check runs outside any wrapper, because fieldDefinition.getId() below would
		// otherwise be called on null before GetAddOrRemovePredefinedValues could report it.
		try {
			ImplementationUtils.checkNullParameter(fieldDefinition, "fieldDefinition");
		} catch (DamEspException e) {
			// Keeps the fault code and message of the DamEspException so the client sees the same
			// fault it would get through the wrapper.
			throw damEspExceptionToFaultCode(e);
		}
		
		// A null list stays null instead of becoming an empty array, so
		// AddOrRemovePredefinedValues can tell "nothing given" from "empty list"; the remove list
		// is treated the same way.
		String[] addValuesArray = (addPredefinedValues == null ? null : addPredefinedValues.toArray(new String[]{}));
		String[] removeValuesArray = (removePredefinedValues == null ? null : removePredefinedValues.toArray(new String[]{}));
		
		// Only the field's ID is passed on, not the whole FieldDefinition, so other fields of the
		// definition sent by the client are ignored here.
		new ImplementationMethodWrapper<Object>("addOrRemovePredefinedValues").execute(new AddOrRemovePredefinedValues(
				sessionId, catalogId, fieldDefinition.getId(), addValuesArray, removeValuesArray));
			
	} // addOrRemovePredefinedValues
	
	
	/**
	 * Replaces the predefined values through the facade in SetPredefinedValuesMethod; unlike
	 * addOrRemovePredefinedValues there is no null check on fieldDefinition at this level.
	 */
	public void setPredefinedValues(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "fieldDefinition", name = "fieldDefinition") FieldDefinition fieldDefinition, @WebParam(partName = "predefinedValues", name = "predefinedValues") List<String> predefinedValues) throws AssetFault {
		
		// The whole FieldDefinition and the list go to the facade as they arrive; the Object
		// result of invoke is discarded.
		AssetServiceMethod<Object> m = new SetPredefinedValuesMethod(sessionId, catalogId, fieldDefinition, predefinedValues);
		m.invoke();
		
	}
	
	
	/**
	 * Adds nested values under parentId and returns the list AddNestedPredefinedValues produces,
	 * presumably with server-assigned details.
	 */
	public List<NestedValue> addNestedPredefinedValues(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "fieldDefinitionId", name = "fieldDefinitionId") String fieldDefinitionId, @WebParam(partName = "newValueList", name = "newValueList") List<NestedValue> newValueList,
			@WebParam(partName = "parentId", name = "parentId") String parentId) throws AssetFault {
		
		return new ImplementationMethodWrapper<List<NestedValue>>("addNestedPredefinedValues").execute(new AddNestedPredefinedValues(sessionId, catalogId, fieldDefinitionId, newValueList, parentId));
	}
	
	
	/**
	 * Renames one nested value, found by nestedValueId within fieldDefinitionId, to newValue.
	 */
	public void changeNestedPredefinedValue(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "fieldDefinitionId", name = "fieldDefinitionId") String fieldDefinitionId, @WebParam(partName = "nestedValueId", name = "nestedValueId") String nestedValueId,
			@WebParam(partName = "newValue", name = "newValue") String newValue) throws AssetFault {
		
		new ImplementationMethodWrapper<Object>("changeNestedPredefinedValue").execute(new ChangeNestedPredefinedValue(sessionId, catalogId, fieldDefinitionId, nestedValueId, newValue));
	}
	
	
	/**
	 * Reparents one nested value under newParentId; any structural rule is enforced inside
	 * MoveNestedPredefinedValue, not here.
	 */
	public void moveNestedPredefinedValue(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "fieldDefinitionId", name = "fieldDefinitionId") String fieldDefinitionId, @WebParam(partName = "nestedValueId", name = "nestedValueId") String nestedValueId,
			@WebParam(partName = "newParentId", name = "newParentId") String newParentId) throws AssetFault {
		
		new ImplementationMethodWrapper<Object>("moveNestedPredefinedValue").execute(new MoveNestedPredefinedValue(sessionId, catalogId, fieldDefinitionId, nestedValueId, newParentId));
	}
	
	
	/**
	 * Deletes every nested value listed in nestedValueIds in a single implementation call.
	 */
	public void deleteNestedPredefinedValues(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "fieldDefinitionId", name = "fieldDefinitionId") String fieldDefinitionId, @WebParam(partName = "nestedValueIds", name = "nestedValueIds") List<String> nestedValueIds) throws AssetFault {
		
		new ImplementationMethodWrapper<Object>("deleteNestedPredefinedValues").execute(new DeleteNestedPredefinedValues(sessionId, catalogId, fieldDefinitionId, nestedValueIds));
	}
	
	
	/**
	 * Returns the folder tree rooted at the given watch folder as one Folder object.
	 */
	@Override
	public Folder getFolderTreeForWatchFolder(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="catalogId", name="catalogId") String catalogId,
			@WebParam(partName="watchFolderId", name="watchFolderId") String watchFolderId) throws AssetFault {
		
		return new ImplementationMethodWrapper<Folder>("getFolderTreeForWatchFolder").execute(new GetFolderTreeForWatchFolder(sessionId, catalogId, watchFolderId));
		
	}
	

	/**
	 * Returns galleries as a List, not an array, unlike most other listing methods in this class.
	 */
	@Override
	public List<Gallery> getGalleries(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="catalogId", name="catalogId") String catalogId) throws AssetFault {
		
		return new ImplementationMethodWrapper<List<Gallery>>("AssetSEI.getGalleries").execute(new GetGalleries(sessionId, catalogId));
		
	} // getGalleries
	
	
	/**
	 * Job IDs are scoped to the session's user through GetJobIDsServiceMethod, which asks
	 * AsyncJobManager with the lower-cased user name.
	 */
	@Override
	public String[] getJobIDs(@WebParam(partName = "sessionId", name = "sessionId") String sessionId) throws AssetFault {
		AssetServiceMethod<String[]> m = new GetJobIDsServiceMethod(sessionId);
		return m.invoke();
	}
	
	
	/**
	 * Needs no session, so a client can fetch the key before calling login, which expects a
	 * password encrypted with it.
	 */
	public KeySpecification getRSAPublicEncryptionKey() throws AssetFault {
		
		return new ImplementationMethodWrapper<KeySpecification>("AssetSEI.getRSAPublicEncryptionKey").execute(new GetRsaPublicKey());
		
	} // getRSAPublicEncryptionKey
	
	
	/**
	 * Return the features supported by the server.
	 * @param sessionId contains authentication and user info
	 * @return an array of Strings, which are the server-supported features
	 * @throws AssetFault
	 */
	@Override
	public String[] getServerFeatures(@WebParam(partName = "sessionId", name = "sessionId") String sessionId) throws AssetFault {
		// Feature names come from the facade as a collection and are converted to an array in
		// GetServerFeaturesServiceMethod.doIt.
		AssetServiceMethod<String[]> m = new GetServerFeaturesServiceMethod(sessionId);
		return m.invoke();
	}


	/**
	 * Gets basic information about the system running Portfolio.
	 * @param sessionId contains authentication and user info
	 * @return an array of Attributes containing system-specific information
	 * @throws AssetFault
	 */
	public Attribute[] getServerSystemInformation(@WebParam(partName = "sessionId", name = "sessionId") String sessionId) throws AssetFault {
		
		// The wrapper is kept in a local only for readability; it behaves the same as the one-line
		// form used elsewhere.
		ImplementationMethodWrapper<Attribute[]> wrapper = new ImplementationMethodWrapper<Attribute[]>("AssetSEI.getServerSystemInformation");
		return wrapper.execute(new GetServerSystemInformation(sessionId));
		
	}
	
	
	/**
	 * Resolves a session ID to its Session for the job methods, which need the user name; it
	 * throws AssetFault directly, so callers do not have to map faults.
	 */
	private SessionFactory.Session getSession(String sessionId) throws AssetFault {
		try {
			SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
			// A missing session, for instance after expiry, is reported as SessionExpired so the
			// client can tell it apart from other failures.
			if (session == null) {
				throw new AssetFault(FaultCode.SessionExpired, "session was null");
			}
			return session;
		} catch (EspException e) {
			// Any EspException from the lookup becomes UnexpectedError, keeping only its message.
			throw new AssetFault(FaultCode.UnexpectedError, e.getMessage());
		}
	}
	
	
	/**
	 * Get status for jobs having the given IDs.
	 * @param sessionId the Portfolio server SOAP service session ID
	 * @param jobIds an array of the job IDs for which to return the status
	 * @throws AssetFault
	 */
	@Override
	public JobStatus[] getStatusForJobs(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "jobIds", name = "jobIds") String[] jobIds) throws AssetFault {
		// Status for each given job ID is gathered by AsyncJobManager, scoped to the session's
		// lower-cased user name.
		AssetServiceMethod<JobStatus[]> m = new GetStatusForJobsServiceMethod(sessionId, jobIds);
		return m.invoke();
	}


	/**
	 * Get a list of WatchFolders for a Catalog.
	 * @param sessionId contains authentication and user info
	 * @param catalogId the catalog iri
	 * @return an array of WatchFolders for the specified Catalog
	 * @throws AssetFault
	 */
	@Override
	public WatchFolder[] getWatchFolders(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName="catalogId", name="catalogId") String catalogId) throws AssetFault {
		
		// Watch folders come back as a Set, so the array built below has no duplicates.
		ImplementationMethodWrapper<Set<WatchFolder>> wrapper = new ImplementationMethodWrapper<Set<WatchFolder>>("AssetSEI.getWatchFolders");
		// The empty array literal only sets the element type; toArray allocates the correctly
		// sized result.
		return wrapper.execute(new GetWatchFolders(sessionId, catalogId)).toArray(new WatchFolder[]{});
		
	}
	

	/**
	 * Generates a new session.
	 * @param userName the username to log in as
	 * @param encryptedPassword an RSA encrypted password (see getRSAPublicEncryptionKey)
	 * @return a unique session ID that can be submitted to other service methods
	 * @throws AssetFault
	 */
	@Override
	public String login(@WebParam(partName="userName", name="userName") String userName,
		@WebParam(partName="encryptedPassword", name="encryptedPassword") String encryptedPassword) throws AssetFault {
	
		// The third argument true is passed to Login unchanged; the returned session ID is what
		// every other session-based method expects.
		return new ImplementationMethodWrapper<String>("AssetSEI.login").execute(new Login(userName, encryptedPassword, true));
		
	} // login


	/**
	 * Logs out of a session, invalidating the session ID.
	 * @param sessionId ID for the session to be invalidated
	 * @throws AssetFault
	 */
	@Override
	public void logout(@WebParam(partName="sessionId", name="sessionId") String sessionId) throws AssetFault {
		
		// After this call the session ID is invalid, so later calls that use it can fail, for
		// example with SessionExpired from getSession.
		new ImplementationMethodWrapper<Object>("AssetSEI.logout").execute(new Logout(sessionId));
		
	} // logout
		

	/**
	 * Move a folder (and its contained assets) from one watch folder to another.
	 * @param sessionId contains authentication and user info
	 * @param catalogId the catalog iri
	 * @param sourceWatchFolderId the watch folder iri which contains the folder that will be moved
	 * @param sourceRelativeFolderPath the relative path of the folder that will be moved
	 * @param destinationWatchFolderId the watch folder iri which will contain the folder's new location
	 * @param destinationRelativeFolderPath the relative path of the folder's new location
	 * @throws AssetFault
	 */
	@Override
	public void moveSubfolder(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="catalogId", name="catalogId") String catalogId,
		@WebParam(partName="sourceWatchFolderId", name="sourceWatchFolderId") String sourceWatchFolderId, @WebParam(partName="sourceRelativeFolderPath", name="sourceRelativeFolderPath") String sourceRelativeFolderPath,
		@WebParam(partName="destinationWatchFolderId", name="destinationWatchFolderId") String destinationWatchFolderId, @WebParam(partName="destinationRelativeFolderPath", name="destinationRelativeFolderPath") String destinationRelativeFolderPath) throws AssetFault {
		
		// All four location parameters go to MoveSubfolder unchanged; the source and destination
		// can be in different watch folders.
		new ImplementationMethodWrapper<Object>("AssetSEI.moveSubfolder").execute(new MoveSubfolder(sessionId, catalogId,
			sourceWatchFolderId, sourceRelativeFolderPath, destinationWatchFolderId, destinationRelativeFolderPath));
		
	}

	
	/**
	 * These WebParam annotations set only name, not partName, unlike the other methods in the
	 * class.
	 */
	@Override
	public void removeAssetsFromCatalog(@WebParam(name="sessionId") String sessionId,
			@WebParam(name="catalogId") String catalogId,
			@WebParam(name="assets") AssetQuery assets,
			@WebParam(name="deleteOriginalFromDisk") boolean deleteOriginalFromDisk
			) throws AssetFault {
		
		// deleteOriginalFromDisk is passed to RemoveAssetsFromCatalog, which decides whether files
		// on disk are deleted as well as catalog entries.
		new ImplementationMethodWrapper<Object>("AssetSEI.removeAssetsFromCatalog").execute(new RemoveAssetsFromCatalog(sessionId, catalogId, assets, deleteOriginalFromDisk));
		
	}
	
	
	@Override
	public void removeItemsFromGallery(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "catalogId", name = "catalogId") String catalogId,
		@WebParam(partName = "galleryId", name = "galleryId") String galleryId, @WebParam(partName = "assets", name = "assets") AssetQuery assets) throws AssetFault
	{
	
		// The assets to remove are chosen by an AssetQuery rather than a list of IDs, the same as
		// addItemsToGallery.
		new ImplementationMethodWrapper<Object>("removeItemsFromGallery").execute(new RemoveItemsFromGallery(sessionId, catalogId, galleryId, assets));
	} // removeItemsFromGallery


	/**
	 * Runs a job - catalogs assets and performs specified Tasks (Automations) on the assets.
	 * @param sessionId contains authentication or user info
	 * @param catalogId the catalog iri where the assets will be cataloged
	 * @param assets list of files to be cataloged
	 * @param job contains list of asset properties that need to be extracted from each file and cached as well as a list of tasks that have to be performed on each file
	 * @return the ID of the newly created job. Progress can be checked by using getStatusForJobs.
	 * @throws AssetFault
	 */
	@Override
	public String runJob(@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId, @WebParam(partName = "assets", name = "assets") AssetQuery assets,
			@WebParam(partName = "job", name = "job") Job job) throws AssetFault {
		
		// Checking the debug level first avoids building the parameter string, which calls
		// toString on the query and job, when debug logging is off.
		if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
			PortfolioLog.debug("[AssetSEI.runJob]"
					+ " params={sessionId=" + sessionId
					+ ", catalogId=" + catalogId
					+ ", query=" + assets
					+ ", job=" + job
					+ "}.",
					AssetSEI.class);
		}
		
		// Returns the new job's ID at once; the job itself runs asynchronously, and its progress
		// is read through getStatusForJobs.
		return new ImplementationMethodWrapper<String>("AssetSEI.runJob").execute(new RunJob(sessionId, catalogId, assets, job));
	} // runJob
	
	
	/**
	 * Returns Cataloging Options for a user.
	 * The objects of this Class type show the user the valid options they can set.
	 * @param sessionId contains user and authentication info
	 * @param catalogId the catalog iri
	 * @return a CatalogingOptions object that contains the valid options
	 * @throws AssetFault
	 */
	public CatalogingOptions getCatalogingOptions(@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId) throws AssetFault {
		
		// Same guarded debug logging as runJob, so string building costs nothing unless debug is
		// enabled.
		if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
			PortfolioLog.debug("[AssetSEI.getCatalogingOptions]"
					+ " params={sessionId=" + sessionId
					+ ", catalogId=" + catalogId
					+ "}.",
					AssetSEI.class);
		}
		
		// The result is stored in a local only to be returned; nothing else is done with it.
		ImplementationMethodWrapper<CatalogingOptions> method = new ImplementationMethodWrapper<CatalogingOptions>("AssetSEI.getCatalogingOptions");
		CatalogingOptions result = method.execute(new GetCatalogingOptions(sessionId, catalogId));
			
		return result;
	} // getCatalogingOptions


	/**
	 * Returns the ingest configuration for a user.
	 * @param sessionId contains user and authentication info
	 * @param catalogId the catalog iri
	 * @param getPredefinedValues true if predefined values are to be sent along with the IngestConfig object
	 * @return an IngestConfig object
	 * @throws AssetFault
	 */
	public IngestConfig getIngestConfig(@WebParam(partName="sessionId", name="sessionId") String sessionId,
			@WebParam(partName="catalogId", name="catalogId") String catalogId, @WebParam(partName="getPredefinedValues", name="getPredefinedValues") boolean getPredefinedValues) throws AssetFault {
		
		// Logs all three parameters when debug is on; the boolean controls whether predefined
		// values are included in the returned configuration.
		if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
			PortfolioLog.debug("[AssetSEI.getIngestConfig]"
					+ " params={sessionId=" + sessionId
					+ ", catalogId=" + catalogId
					+ ", getPredefinedValues=" + getPredefinedValues
					+ "}.",
					AssetSEI.class);
		}
		
		// Returns the IngestConfig built by GetIngestConfig unchanged.
		return new ImplementationMethodWrapper<IngestConfig>("AssetSEI.getIngestConfig").execute(new GetIngestConfig(sessionId, catalogId, getPredefinedValues));

	}
	
	
	@Override
	public void synchronizeFolder(@WebParam(partName="sessionId", name="sessionId") String sessionId,
			@WebParam(partName="catalogId", name="catalogId") String catalogId,
			@WebParam(partName="watchFolderId", name="watchFolderId") String watchFolderId,
			@WebParam(partName="relativeFolderPath", name="relativeFolderPath") String relativeFolderPath) throws AssetFault {
		
		// Synchronises one folder, named by its path relative to the watch folder, with the
		// catalog; the result is discarded.
		new ImplementationMethodWrapper<Object>("AssetSEI.synchronizeFolder").execute(new SynchronizeFolder(sessionId, catalogId, watchFolderId, relativeFolderPath));
		
	}
	
	
	@Override
	public String[] getServerFolderNames(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="parentPath", name="parentPath") String parentPath) throws AssetFault {
		
		// Lists folder names under parentPath on the server's file system, scoped by the session;
		// no catalog is involved.
		return new ImplementationMethodWrapper<String[]>("AssetSEI.getServerFolderNames").execute(new GetServerFolderNames(sessionId, parentPath));
		
	}
	
	
	@Override
	public void updateAssetFieldValues(@WebParam(partName="sessionId", name="sessionId") String sessionId,
			@WebParam(partName="catalogId", name="catalogId") String catalogId,
			@WebParam(partName="assets", name="assets") AssetQuery assets,
			@WebParam(partName="changes", name="changes") FieldValuesChange[] changes,
			@WebParam(partName="embedChangesInOriginal", name="embedChangesInOriginal") boolean embedChangesInOriginal) throws AssetFault {
		
		// Applies every FieldValuesChange to all assets matched by the query;
		// embedChangesInOriginal asks for the changes to be written into the original files too.
		new ImplementationMethodWrapper<Object>("AssetSEI.updateAssetFieldValues").execute(new UpdateAssetFieldValues(sessionId, catalogId, assets, changes, embedChangesInOriginal));
		
	}
	
	
	@Override
	public void updateGallery(@WebParam(partName="sessionId", name="sessionId") String sessionId,
			@WebParam(partName="catalogId", name="catalogId") String catalogId,
			@WebParam(partName="gallery", name="gallery") Gallery gallery) throws AssetFault {
		
		// Updates the gallery whose data is in the given Gallery object; the wrapper's result is
		// dropped.
		new ImplementationMethodWrapper<Object>("AssetSEI.updateGallery").execute(new UpdateGallery(sessionId, catalogId, gallery));
		
	}
	
	
	@Override
	public Task createTaskPreset(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "task", name = "task") Task task) throws AssetFault{
		// Creates a task preset through the facade and returns the Task it gives back, not the one
		// passed in.
		AssetServiceMethod<Task> m = new CreateTaskPresetServiceMethod(sessionId, task);
		return m.invoke();
	}
	
	
	/**
	 * Lists every TaskSetting constant; needs no session and cannot fail, so it throws no
	 * AssetFault.
	 */
	public TaskSetting[] listTaskSettings() {
		// values() returns a fresh array on each call, so a caller changing it cannot affect later
		// calls.
		TaskSetting[] theTasks = TaskSetting.values();
		return theTasks;
	}
	
	
	/**
	 * Same pattern as listTaskSettings for the colour mode enum; the order is the enum's
	 * declaration order.
	 */
	public Task.ColorMode[] listColorMode() {
		Task.ColorMode[] theModes = Task.ColorMode.values();
		return theModes;
	}
	
	
	/**
	 * Returns all output file format constants in declaration order.
	 */
	public Task.OutputFileFormat[] listOutputFileFormat() {
		Task.OutputFileFormat[] theFormats = Task.OutputFileFormat.values();
		return theFormats;
	}
	
	
	/**
	 * Returns all output destination constants in declaration order.
	 */
	public Task.OutputDestination[] listOutputDestination() {
		Task.OutputDestination[] theDestinations = Task.OutputDestination.values();
		return theDestinations;
	}
	
	
	/**
	 * Returns all rename type constants in declaration order.
	 */
	public Task.RenameType[] listRenameType() {
		Task.RenameType[] theTypes = Task.RenameType.values();
		return theTypes;
	}
	
	
	/**
	 * Returns all DNGEmbedRawFile constants in declaration order.
	 */
	public Task.DNGEmbedRawFile[] listDNGEmbedRawFile() {
		Task.DNGEmbedRawFile[] theValues = Task.DNGEmbedRawFile.values();
		return theValues;
	}
	
	
	/**
	 * Returns all watermark type constants in declaration order.
	 */
	public Task.WatermarkType[] listWatermarkType() {
		Task.WatermarkType[] theValues = Task.WatermarkType.values();
		return theValues;
	}
	
	
	/**
	 * Returns all watermark position constants in declaration order.
	 */
	public Task.WatermarkPosition[] listWatermarkPosition() {
		Task.WatermarkPosition[] theValues = Task.WatermarkPosition.values();
		return theValues;
	}
	
	
	/**
	 * Returns all AddToCatalog constants in declaration order.
	 */
	public Task.AddToCatalog[] listAddToCatalog() {
		Task.AddToCatalog[] theValues = Task.AddToCatalog.values();
		return theValues;
	}
	
	
	/**
	 * Returns all compression type constants in declaration order.
	 */
	public Task.CompressionType[] listCompressionType() {
		Task.CompressionType[] theCompTypes = Task.CompressionType.values();
		return theCompTypes;
	}
	
	
	/**
	 * Returns all DngCameraRawVersion constants in declaration order.
	 */
	public Task.DngCameraRawVersion[] listDngCameraRawVersion() {
		Task.DngCameraRawVersion[] theRawTypes = Task.DngCameraRawVersion.values();
		return theRawTypes;
	}
	
	
	/**
	 * Returns all DngJpegPreviewType constants in declaration order.
	 */
	public Task.DngJpegPreviewType[] listDngJpegPreviewType() {
		Task.DngJpegPreviewType[] theJpgTypes = Task.DngJpegPreviewType.values();
		return theJpgTypes;
	}
	
	
	/**
	 * Returns all resize type constants in declaration order.
	 */
	public Task.ResizeType[] listResizeType() {
		Task.ResizeType[] theResizeType = Task.ResizeType.values();
		return theResizeType;
	}
	
	
	/**
	 * Returns all unit constants in declaration order; like the other listings it needs no
	 * session.
	 */
	public Task.Unit[] listUnit() {
		Task.Unit[] theUnits = Task.Unit.values();
		return theUnits;
	}
	
	/**
	 * Deletes a task through the facade; the Task object is passed whole, not just its ID.
	 */
	@Override
	public void deleteTask(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "task", name = "task") Task task) throws AssetFault {
		AssetServiceMethod<Object> m = new DeleteTaskServiceMethod(sessionId, task);
		m.invoke();
	}
	
	
	/**
	 * Takes two queries: restrictionQuery limits the asset set and matchingValuesQuery supplies
	 * the values to match, and both go to GetAssetsWithBatchOfValues unchanged.
	 */
	@Override
	public AssetQueryResults getAssetsWithBatchOfValues(@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId, 
			@WebParam(partName = "restrictionQuery", name = "restrictionQuery") AssetQuery restrictionQuery,
			@WebParam(partName = "matchingValuesQuery", name = "matchingValuesQuery") AssetQuery matchingValuesQuery,
			@WebParam(partName = "resultOptions", name = "resultOptions") AssetQueryResultOptions resultOptions) throws AssetFault {
		
		return new ImplementationMethodWrapper<AssetQueryResults>("AssetSEI.getAssetsWithBatchOfValues").execute(
				new GetAssetsWithBatchOfValues(sessionId, catalogId, restrictionQuery, matchingValuesQuery, resultOptions));
	}
	
	
	@Override
	public CatalogChangeStatus[] getCatalogChangeStatus(@WebParam(name = "sessionId") String sessionId) throws AssetFault {
		// Raw wrapper plus an unchecked cast to Set of CatalogChangeStatus, then conversion to an
		// array in the set's iteration order.
		return ((Set<CatalogChangeStatus>)new ImplementationMethodWrapper("AssetSEI.getCatalogChangeStatus").execute(new GetCatalogChangeStatus(sessionId))).toArray(new CatalogChangeStatus[0]);
	}
	
	
	@Override
	public String getDefaultViewSettings(@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
		@WebParam(partName = "catalogId", name = "catalogId") String catalogId) throws AssetFault {
		
		// Reads the catalog's default view settings as a single String from the facade.
		AssetServiceMethod<String> m = new GetDefaultViewSettingsServiceMethod(sessionId, catalogId);
		return m.invoke();
	}
	
	
	@Override
	public ExclusionInfo getExclusionInfoForCatalog(@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId) throws AssetFault {
		
		// Returns the ExclusionInfo the facade gives for the catalog, without changing it.
		AssetServiceMethod<ExclusionInfo> m = new GetExclusionInfoForCatalogServiceMethod(sessionId, catalogId);
		return m.invoke();
	}
	
	
	@Override
	public Task[] getTaskPresets(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "taskType", name = "taskType") String taskType) throws AssetFault {
		
		// taskType is passed to the facade as a plain String filter; the Set of presets is
		// converted to an array below.
		AssetServiceMethod<Set<Task>> m = new GetTaskPresetsServiceMethod(sessionId, catalogId, taskType);
		// An empty set of presets gives an empty array.
		return m.invoke().toArray(new Task[0]);
	}
	
	
	@Override
	public String[] getUnmatchedFieldValuesFromBatchFind(@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "queryCacheId", name = "queryCacheId") String queryCacheId) throws AssetFault {
		
		// The queryCacheId identifies earlier cached query results; the facade returns the
		// unmatched values as an array.
		AssetServiceMethod<String[]> m = new GetUnmatchedFieldValuesFromBatchFindServiceMethod(sessionId, queryCacheId);
		return m.invoke();
	}
	
	
	@Override
	public String getUserPreferences(@WebParam(partName = "sessionId", name = "sessionId") String sessionId) throws AssetFault {
		
		// User preferences come back as one String from the facade, scoped by the session alone.
		AssetServiceMethod<String> m = new GetUserPreferencesServiceMethod(sessionId);
		return m.invoke();
	}
	
	
	@Override
	public String getUserViewSettings(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "catalogId", name = "catalogId") String catalogId) throws AssetFault {
		
		// View settings for this user and catalog come back as one String.
		AssetServiceMethod<String> m = new GetUserViewSettingsServiceMethod(sessionId, catalogId);
		return m.invoke();
	}
	
	
	@Override
	public void primeAssetPreviews(@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
			@WebParam(partName = "catalogId", name = "catalogId") String catalogId, @WebParam(partName = "rids", name = "rids") long[] rids) throws AssetFault {
		
		// rids is a long array of record IDs handed to PrimeAssetPreviews as given; nothing is
		// returned.
		new ImplementationMethodWrapper<Object>("AssetSEI.primeAssetPreviews").execute(new PrimeAssetPreviews(sessionId, catalogId, rids));
	}
	
	
	@Override
	public void setDefaultViewSettings(@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
		@WebParam(partName = "catalogId", name = "catalogId") String catalogId, @WebParam(partName = "settings", name = "settings") String settings) throws AssetFault {
		
		// Stores the settings string as the catalog's default view settings through the facade.
		AssetServiceMethod<Object> m = new SetDefaultViewSettingsServiceMethod(sessionId, catalogId, settings);
		m.invoke();
	}


	@Override
	public void setSessionInactivityTimeout(@WebParam(partName="sessionId", name="sessionId") String sessionId, @WebParam(partName="timeoutInSeconds", name="timeoutInSeconds") long timeoutInSeconds) throws AssetFault {
		// The timeout is applied to this session only, through SetSessionsInactivityTimeoutMethod.
		AssetServiceMethod<Object> m = new SetSessionsInactivityTimeoutMethod(sessionId, timeoutInSeconds);
		m.invoke();
	}
	
	
	@Override
	public void setUserPreferences(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "settings", name = "settings") String settings) throws AssetFault {
		
		// Stores the settings string as the user's preferences through the facade.
		AssetServiceMethod<Object> m = new SetUserPreferencesServiceMethod(sessionId, settings);
		m.invoke();
	}
	
	
	@Override
	public void setUserViewSettings(@WebParam(partName = "sessionId", name = "sessionId") String sessionId,
		@WebParam(partName = "catalogId", name = "catalogId") String catalogId, @WebParam(partName = "settings", name = "settings") String settings) throws AssetFault {
		
		// Stores the settings string as this user's view settings for the catalog.
		AssetServiceMethod<Object> m = new SetUserViewSettingsServiceMethod(sessionId, catalogId, settings);
		m.invoke();
	}
	
	
	@Override
	public Task updateTaskPreset(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "task", name = "task") Task task) throws AssetFault {
		// Returns the Task the facade gives back after the update, which may differ from the one
		// sent.
		AssetServiceMethod<Task> m = new UpdateTaskPresetServiceMethod(sessionId, task);
		return m.invoke();
	}
	
	
	/**
	 * Parameters carry no WebParam annotations, so under JAX-WS defaults their SOAP part names are
	 * generated rather than matching these Java names.
	 */
	public int uploadFile(String sessionId, 
			String catalogId, 
			String destinationFolder,
			String fileName, 
			byte[] upload) throws AssetFault {
		
		// catalogId is handed to UploadFileMethod, which stores it as catalogName and passes it to
		// UploadUtils.
		AssetServiceMethod<Integer> m = new UploadFileMethod(sessionId, catalogId, destinationFolder, fileName, upload);
		// Unboxes the Integer from UploadUtils.uploadFile into the int returned to the client.
		return m.invoke().intValue();
	}
	
	
	/**
	 * Reads the video extensions from MediaTypes; needs no session and throws no AssetFault.
	 */
	@Override
	public String[] getVideoExtensions() {
		String[] extensions = MediaTypes.getVideoExtensions();
		return extensions;
	}
	
	
	/**
	 * Reads the audio extensions from MediaTypes in the same way as getVideoExtensions.
	 */
	@Override
	public String[] getAudioExtensions() {
		String[] extensions = MediaTypes.getAudioExtensions();
		return extensions;
	}
	
	
	/**
	 * Returns the completion terms GetCompletionTerms finds for completionTerm in the catalog, as
	 * a Collection.
	 */
	public Collection<String> completion(@WebParam(partName = "sessionId", name = "sessionId") String sessionId, @WebParam(partName = "catalogId", name = "catalogId") String catalogId,
			@WebParam(partName = "completionTerm", name = "completionTerm") String completionTerm) throws AssetFault {
		
		return new ImplementationMethodWrapper<Collection<String>>("AssetSEI.completion").execute(
				new GetCompletionTerms(sessionId, catalogId, completionTerm));
		
	}
	
	
	/**
	 * Catalogs each file path into the catalog, adding it or updating an existing asset, and
	 * returns the asset IDs in path order.
	 */
	private class AddAssetsByPathMethod extends AssetServiceMethod<String[]> {
		
		/**
		 * Operation name passed to the base class, along with the session ID.
		 */
		private static final String NAME = "addAssetsByPath";
		
		private String catalogId;
		private String[] assetPaths;

		public AddAssetsByPathMethod(String sessionId, String catalogId, String[] assetPaths) {
			super(sessionId, NAME, true);
			this.catalogId = catalogId;
			this.assetPaths = assetPaths;
		}

		/**
		 * Steps run in order: session lookup, catalogId check, empty-path check, permission check,
		 * then cataloging; any check that fails stops the call before a cataloger is taken from
		 * the pool.
		 */
		@Override
		protected String[] doIt() throws Exception {
			
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[addAssetsByPath] params={sessionId=" + sessionId + ", catalogId=" + catalogId + ", assetPaths=" + assetPaths + "}.", AssetSEI.class);
			}
			// Fetched straight from SessionFactory, not through getSession, so the SessionExpired
			// check there is not applied here.
			SessionFactory.Session session = SessionFactory.getInstance().getSession(sessionId);
			AssetManager.checkNullOrEmptyParameter(catalogId, "catalogId");
			// An empty array is refused with InvalidParameters rather than returning an empty
			// result.
			if (assetPaths.length == 0){
				throw new DamEspException(FaultCode.InvalidParameters, "asset paths was empty.");
			}
			// The session must hold the addAsset permission on this catalog before any file is
			// touched.
			ImplementationUtils.checkPermission(session, catalogId, UserPermission.addAsset);
			List<String> assetIds = new ArrayList<String>();
			Cataloger cataloger;
			try {
				// Borrows a cataloger bound to this catalog; if borrowing fails, the inner try is
				// never entered and nothing is returned to the pool.
				cataloger = Cataloger.Pool.catalogerForCatalog(catalogId);
				try {
					// Paths are handled one at a time in array order; the first failure ends the
					// loop. For example, with paths a, b and c where b fails, a has already been
					// cataloged, c is never tried, and no IDs are returned.
					for (String path : assetPaths) {
						try {
							// alwaysUpdate means a path that is already cataloged has its asset
							// updated rather than refused, which matches the rule that existing
							// assets at the same path are updated.
							String assetId = cataloger.addOrUpdateAsset(path, Cataloger.EHandleExistence.alwaysUpdate, false);
							// Clears the DB handle after each successful add, before its ID is
							// recorded; a path that throws skips this call.
							DB.clearHandle();
							assetIds.add(assetId);
						} catch (Exception e) {
							// Logs the failing path at info level with the exception, because the
							// fault sent to the client carries only the message.
							PortfolioLog.info("AssetSEI, addAssetsByPath: Error adding asset at path [" + path + "].", e);
							// This fault is caught by the outer catch below and wrapped again, so
							// the client sees UnexpectedError with the original message.
							throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
						}
					}
				} finally {
					// Runs whether the loop finished or failed, so a borrowed cataloger always
					// goes back to the pool.
					Cataloger.Pool.returnCataloger(cataloger);
				}
			} catch (Exception e) {
				// Wraps every failure from borrowing or cataloging into UnexpectedError; the
				// InvalidParameters and permission failures above are thrown before this try and
				// keep their own codes.
				throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
			}

			// Builds an array sized to the number of IDs, which equals the number of paths because
			// any failure stops with an exception first.
			return assetIds.toArray(new String[0]);
			
		}
		
	}
	
	
	/**
	 * Cancels a running job and, when deleteJob is true, asks AsyncJobManager to delete it too.
	 */
	private class CancelJobServiceMethod extends AssetServiceMethod<Object> {
		
		private static final String NAME = "cancelJob";
		
		private String jobId;
		private boolean deleteJob;
		
		public CancelJobServiceMethod(String sessionId, String jobId, boolean deleteJob) {
			super(sessionId, NAME, true);
			this.jobId = jobId;
			this.deleteJob = deleteJob;
		}

		@Override
		public Object doIt() throws Exception {
			
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[cancelJob] params={sessionId=" + sessionId + ", jobId=" + jobId + ", deleteJob=" + deleteJob + "}.", AssetSEI.class);
			}
			// Uses getSession, so an unknown or expired session fails with SessionExpired before
			// the job manager is called.
			SessionFactory.Session session = getSession(sessionId);
			// Jobs are addressed by the lower-cased user name plus jobId, so user names differing
			// only in case reach the same jobs.
			AsyncJobManager.cancelJob(session.getUsernameLowerCase(), jobId, deleteJob);
			
			// Returns null because the operation has no result; the caller ignores it.
			return null;
			
		}
		
	}
	
	
	/**
	 * Creates a task preset by passing the session ID and the task to the facade.
	 */
	private class CreateTaskPresetServiceMethod extends AssetServiceMethod<Task> {
	
		private static final String NAME = "createTaskPreset";
		private Task task;

		CreateTaskPresetServiceMethod(String sessionId, Task task) {
			super(sessionId, NAME, true);
			this.task = task;
		}

		@Override
		protected Task doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[createTaskPreset]"
					+ " params={sessionId=" + sessionId
					+ ", task=" + task
					+ "}.", AssetSEI.class);
			}
			// The inherited sessionId, not a Session object, is given to the facade, which
			// resolves and checks it itself.
			return getAssetFacade().createTaskPreset(sessionId, task);
		}
		
	}
	

	/**
	 * Deletes a task through the facade; returns null because there is no result.
	 */
	private class DeleteTaskServiceMethod extends AssetServiceMethod<Object> {
		
		private static final String NAME = "deleteTask";
		private Task task;

		DeleteTaskServiceMethod(String sessionId, Task task) {
			super(sessionId, NAME, true);
			this.task = task;
		}

		@Override
		protected Object doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[deleteTask]"
						+ " params={sessionId=" + sessionId
						+ ", task=" + task
						+ "}.", AssetSEI.class);
			}
				// The whole Task is handed over; which of its fields identify the task is up to
				// the facade.
				getAssetFacade().deleteTask(sessionId, task);
				return null;
		}
		
	}
	
	
	/**
	 * Fetches the automation script names available for a catalog from the facade.
	 */
	private class GetAutomationScriptsMethod extends AssetServiceMethod<Set<String>> {
		
		private static final String NAME = "getAutomationScripts";
		
		private String catalogId;
		
		public GetAutomationScriptsMethod(String sessionId, String catalogId) {
			super(sessionId, NAME, true);
			this.catalogId = catalogId;
		}

		@Override
		protected Set<String> doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[getAutomationScripts] params={sessionId=" + sessionId + ", catalogId=" + catalogId + "}.", AssetSEI.class);
			}
			// Returns the facade's Set directly; the outer method turns it into an array.
			return getAssetFacade().getAutomationScripts(sessionId, catalogId);
		}
		
	}
	

	/**
	 * Fetches catalog permissions for the session's user; takes no catalog ID.
	 */
	private class GetCatalogPermissionsServiceMethod extends AssetServiceMethod<Set<CatalogPermissions>> {
		
		private static final String NAME = "getCatalogPermissions";

		GetCatalogPermissionsServiceMethod(String sessionId) {
			super(sessionId, NAME, true);
		}

		@Override
		protected Set<CatalogPermissions> doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[getCatalogPermissions]"
						+ " params={sessionId=" + sessionId + "}.", AssetSEI.class);
			}
			// The Set goes back to getCatalogPermissions, which copies it into an array.
			return getAssetFacade().getCatalogPermissions(sessionId);
		}
		
	}
	
	
	/**
	 * Fetches the catalogs visible to the session's user from the facade.
	 */
	private class GetCatalogsMethod extends AssetServiceMethod<Set<Catalog>> {
		
		private static final String NAME = "getCatalogs";

		GetCatalogsMethod(String sessionId) {
			super(sessionId, NAME, true);
		}

		@Override
		protected Set<Catalog> doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[getCatalogs]"
						+ " params={sessionId=" + sessionId + "}.", AssetSEI.class);
			}
			return getAssetFacade().getCatalogs(sessionId);
		}
		
	}
	
	
	/**
	 * Reads the default view settings for a catalog from the facade.
	 */
	private class GetDefaultViewSettingsServiceMethod extends AssetServiceMethod<String> {
		
		private static final String NAME = "getDefaultViewSettings";
		private String catalogId;
		
		public GetDefaultViewSettingsServiceMethod(String sessionId, String catalogId) {
			super(sessionId, NAME, true);
			this.catalogId = catalogId;
		}

		@Override
		protected String doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[getDefaultViewSettings] params={sessionId=" + sessionId + ", catalogId=" + catalogId + "}.", AssetSEI.class);
			}
			return getAssetFacade().getDefaultViewSettings(sessionId, catalogId);
		}
		
	}
	

	/**
	 * Fetches watch folder attributes from the facade and converts them to service Attribute
	 * objects.
	 */
	private class GetDetailsForWatchFolderMethod extends AssetServiceMethod<Attribute[]> {
		
		private static final String NAME = "getDetailsForWatchFolder";
		
		/**
		 * These fields are package-private rather than private like most others; they are only
		 * read by doIt.
		 */
		String catalogId;
		String watchFolderId;
		
		GetDetailsForWatchFolderMethod(String sessionId, String catalogId, String watchFolderId) {
			super(sessionId, NAME, true);
			this.catalogId = catalogId;
			this.watchFolderId = watchFolderId;
		}

		@Override
		protected Attribute[] doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[getDetailsForWatchFolder] params={sessionId=" + sessionId + ", catalogId=" + catalogId + ", watchFolderId=" + watchFolderId + "}.", AssetSEI.class);
			}
			// fromCoreAttributeArray turns the facade's core attribute array into the Attribute
			// array sent to the client.
			return Attribute.fromCoreAttributeArray(getAssetFacade().getDetailsForWatchFolder(sessionId, catalogId, watchFolderId));
		}
		
	}
	
	
	/**
	 * Reads error details for one job of the session's user from AsyncJobManager.
	 */
	private class GetErrorDetailsForJobServiceMethod extends AssetServiceMethod<Attribute[]> {
		
		private static final String NAME = "getErrorDetailsForJob";
		
		private String jobId;
		
		public GetErrorDetailsForJobServiceMethod(String sessionId, String jobId) {
			super(sessionId, NAME, true);
			this.jobId = jobId;
		}

		@Override
		public Attribute[] doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[getErrorDetailsForJob] params={sessionId=" + sessionId + ", jobId=" + jobId + "}.", AssetSEI.class);
			}

			// getSession turns a missing session into SessionExpired before AsyncJobManager is
			// called.
			SessionFactory.Session session = getSession(sessionId);
			// As with cancelJob, the job is found by lower-cased user name and jobId.
			return AsyncJobManager.getErrorDetailsForJob(session.getUsernameLowerCase(), jobId);
		}
		
	}
	
	
	/**
	 * Reads the catalog's exclusion information from the facade.
	 */
	private class GetExclusionInfoForCatalogServiceMethod extends AssetServiceMethod<ExclusionInfo> {
		
		private static final String NAME = "getExclusionInfoForCatalog";
		
		private String catalogId;

		public GetExclusionInfoForCatalogServiceMethod(String sessionId, String catalogId) {
			super(sessionId, NAME, true);
			this.catalogId = catalogId;
		}

		@Override
		public ExclusionInfo doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				// Builds the log tag from NAME, so renaming the constant also changes the log
				// text.
				PortfolioLog.debug("[" + NAME + "] params={sessionId=" + sessionId + ", catalogId=" + catalogId + "}.");
			}
			return getAssetFacade().getExclusionInfoForCatalog(sessionId, catalogId);
		}
		
	}
	

	/**
	 * Replaces a field's predefined values through the facade with the given list.
	 */
	private class SetPredefinedValuesMethod extends AssetServiceMethod<Object> {
		
		private static final String NAME = "setPredefinedValues";
		
		String catalogId;
		FieldDefinition fieldDefinition;
		List<String> predefinedValues;
		
		public SetPredefinedValuesMethod(String sessionId, String catalogId, FieldDefinition fieldDefinition, List<String> predefinedValues) {
			super(sessionId, NAME, true);
			this.catalogId = catalogId;
			this.fieldDefinition = fieldDefinition;
			this.predefinedValues = predefinedValues;
		}
		
		@Override
		protected Object doIt() throws Exception {
			
			// Uses the no-argument debug check, unlike the class-scoped checks in the other
			// methods, so a different logger setting decides whether this line is built.
			if (PortfolioLog.isDebugEnabled()) {
				PortfolioLog.debug("[setPredefinedValues] params={sessionId=" + sessionId + ", catalogId=" + catalogId + ", fieldDefinition=" + fieldDefinition + ", predefinedValues=" + predefinedValues + "}.", AssetSEI.class);
			}
			// Passes the full FieldDefinition and list to the facade; the result is null because
			// there is none.
			getAssetFacade().setPredefinedValues(sessionId, catalogId, fieldDefinition, predefinedValues);
			return null;
		}
	} // SetPredefinedValuesMethod
	

	/**
	 * Lists the IDs of the session user's jobs held by AsyncJobManager.
	 */
	private class GetJobIDsServiceMethod extends AssetServiceMethod<String[]> {
		
		private static final String NAME = "getJobIDs";

		GetJobIDsServiceMethod(String sessionId) {
			super(sessionId, NAME, true);
		}

		@Override
		protected String[] doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[getJobIDs]"
					+ " params={sessionId=" + sessionId + "}.", AssetSEI.class);
			}
			// A missing session fails here with SessionExpired before the job list is read.
			SessionFactory.Session session = getSession(sessionId);
			return AsyncJobManager.getJobIDs(session.getUsernameLowerCase());
		}
		
	}
	

	/**
	 * Reads the server's feature names from the facade.
	 */
	private class GetServerFeaturesServiceMethod extends AssetServiceMethod<String[]> {
		
		private static final String NAME = "getServerFeatures";

		public GetServerFeaturesServiceMethod(String sessionId) {
			super(sessionId, NAME, true);
		}

		@Override
		public String[] doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[getServerFeatures]" + " params={sessionId=" + sessionId + "}.", AssetSEI.class);
			}
			// The facade's collection is copied into a String array; the cast follows from the
			// array type passed to toArray.
			return (String[]) getAssetFacade().getServerFeatures(sessionId).toArray(new String[0]);
		}
		
	}
	

	/**
	 * Reads the status of each requested job for the session's user.
	 */
	private class GetStatusForJobsServiceMethod extends AssetServiceMethod<JobStatus[]> {
		
		private static final String NAME = "getStatusForJobs";
		
		private String[] jobIds;
		
		public GetStatusForJobsServiceMethod(String sessionId, String[] jobIds) {
			super(sessionId, NAME, true);
			this.jobIds = jobIds;
		}

		@Override
		public JobStatus[] doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[getStatusForJobs]" + " params={sessionId=" + sessionId + ", jobIds=" + jobIds + "}.", AssetSEI.class);
			}
			// As in the other job methods, the session is resolved first so the user name can
			// scope the lookup.
			SessionFactory.Session session = getSession(sessionId);
			// jobIds goes to AsyncJobManager unchanged; the returned array's contents and order
			// come from there.
			return AsyncJobManager.getStatusForJobs(session.getUsernameLowerCase(), jobIds);
		}
		
	}
	

	/**
	 * Reads task presets for a catalog, filtered by taskType, from the facade.
	 */
	private class GetTaskPresetsServiceMethod extends AssetServiceMethod<Set<Task>> {
		
		private static final String NAME = "getTaskPresets";
		
		private String taskType;
		private String catalogId;

		GetTaskPresetsServiceMethod(String sessionId, String catalogId, String taskType) {
			super(sessionId, NAME, true);
			this.taskType = taskType;
			this.catalogId = catalogId;
		}

		@Override
		protected Set<Task> doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[getTaskPresets]"
						+ " params={sessionId=" + sessionId
						+ ", catalogId=" + catalogId
						+ ", taskType=" + taskType
						+ "}.", AssetSEI.class);
			}
			// Returns the facade's Set; the outer method turns it into an array.
			return getAssetFacade().getTaskPresets(sessionId, catalogId, taskType);
		}
		
	}
	
	
	/**
	 * Reads field values that found no match in an earlier batch find, identified by queryCacheId.
	 */
	private class GetUnmatchedFieldValuesFromBatchFindServiceMethod extends AssetServiceMethod<String[]> {
		
		private static final String NAME = "getUnmatchedFieldValuesFromBatchFind";
		
		private String queryCacheId;
		
		public GetUnmatchedFieldValuesFromBatchFindServiceMethod(String sessionId, String queryCacheId) {
			super(sessionId, NAME, true);
			this.queryCacheId = queryCacheId;
		}

		@Override
		protected String[] doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[getUnmatchedFieldValuesFromBatchFind]"
						+ " params={sessionId=" + sessionId + "}.", AssetSEI.class);
			}
			// The facade gets the session ID and the cache ID; the returned array goes back
			// unchanged.
			return getAssetFacade().getUnmatchedFieldValuesFromBatchFind(sessionId, queryCacheId);
		}
		
	}
	

	/**
	 * Reads the user's preferences string from the facade.
	 */
	private class GetUserPreferencesServiceMethod extends AssetServiceMethod<String> {
		
		private static final String NAME = "getUserPreferences";
		
		public GetUserPreferencesServiceMethod(String sessionId) {
			super(sessionId, NAME, true);
		}

		@Override
		protected String doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[getUserPreferences] params={sessionId=" + sessionId + "}.", AssetSEI.class);
			}
			return getAssetFacade().getUserPreferences(sessionId);
		}
		
	}
	

	/**
	 * Reads the user's view settings for one catalog from the facade.
	 */
	private class GetUserViewSettingsServiceMethod extends AssetServiceMethod<String> {
		
		private static final String NAME = "getUserViewSettings";
		
		private String catalogId;
		
		public GetUserViewSettingsServiceMethod(String sessionId, String catalogId) {
			super(sessionId, NAME, true);
			this.catalogId = catalogId;
		}

		@Override
		protected String doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[getUserViewSettings] params={sessionId=" + sessionId + ", catalogId=" + catalogId + "}.", AssetSEI.class);
			}
			return getAssetFacade().getUserViewSettings(sessionId, catalogId);
		}
		
	}
	

	/**
	 * Stores a catalog's default view settings string through the facade.
	 */
	private class SetDefaultViewSettingsServiceMethod extends AssetServiceMethod<Object> {
		
		private static final String NAME = "setDefaultViewSettings";
		
		private String catalogId;
		private String settings;
		
		public SetDefaultViewSettingsServiceMethod(String sessionId, String catalogId, String settings) {
			super(sessionId, NAME, true);
			this.catalogId = catalogId;
			this.settings = settings;
		}

		@Override
		protected Object doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				// The settings string itself is left out of the debug line; only the session and
				// catalog are logged.
				PortfolioLog.debug("[setDefaultViewSettings] params={sessionId=" + sessionId + ", catalogId=" + catalogId + "}.", AssetSEI.class);
			}
			getAssetFacade().setDefaultViewSettings(sessionId, catalogId, settings);
			return null;
		}
		
	}


	/**
	 * Changes the inactivity timeout of the calling session itself.
	 */
	private class SetSessionsInactivityTimeoutMethod extends AssetServiceMethod<Object> {

		private static final String NAME = "setSessionInactivityTimeout";
		
		private long inactivityTimeout;
		
		public SetSessionsInactivityTimeoutMethod(String sessionId, long inactivityTimeout) {
			super(sessionId, NAME, true);
			this.inactivityTimeout = inactivityTimeout;
		}

		@Override
		protected Object doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[" + NAME + "] params={sessionId=" + sessionId + ", inactivityTimeout=" + inactivityTimeout + "}.", AssetSEI.class);
			}
			// Works on the session object directly instead of going through the facade, so the new
			// timeout applies to this session only.
			SessionFactory sessionFactory = SessionFactory.getInstance();
			SessionFactory.Session session = sessionFactory.getSession(sessionId);
			// The value is passed on as given, in the seconds the service method's parameter name
			// describes.
			session.setInactivityTimeout(inactivityTimeout);
			return null;
		}
		
	}


	/**
	 * Stores the user's preferences string through the facade.
	 */
	private class SetUserPreferencesServiceMethod extends AssetServiceMethod<Object> {
		
		private static final String NAME = "setUserPreferences";
		
		private String settings;
		
		public SetUserPreferencesServiceMethod(String sessionId, String settings) {
			super(sessionId, NAME, true);
			this.settings = settings;
		}

		@Override
		protected Object doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				// As with the other settings methods, the settings text is not logged, only the
				// session ID.
				PortfolioLog.debug("[setUserPreferences] params={sessionId=" + sessionId + "}.", AssetSEI.class);
			}
			getAssetFacade().setUserPreferences(sessionId, settings);
			return null;
		}
		
	}
	

	/**
	 * Stores the user's view settings for one catalog through the facade.
	 */
	private class SetUserViewSettingsServiceMethod extends AssetServiceMethod<Object> {
		
		private static final String NAME = "setUserViewSettings";
		
		private String catalogId;
		private String settings;
		
		public SetUserViewSettingsServiceMethod(String sessionId, String catalogId, String settings) {
			super(sessionId, NAME, true);
			this.catalogId = catalogId;
			this.settings = settings;
		}

		@Override
		protected Object doIt() throws Exception {
			
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
				PortfolioLog.debug("[setUserViewSettings] params={sessionId=" + sessionId + ", catalogId=" + catalogId + "}.", AssetSEI.class);
			}
			// Hands the session, catalog and settings string to the facade; the result is null.
			getAssetFacade().setUserViewSettings(sessionId, catalogId, settings);
			return null;
			
		}
		
	}
	

	/**
	 * Updates a task preset through the facade and returns the Task it gives back.
	 */
	private class UpdateTaskPresetServiceMethod extends AssetServiceMethod<Task> {
		
		private static final String NAME = "updateTaskPreset";
		
		private Task task;
		
		UpdateTaskPresetServiceMethod(String sessionId, Task task) {
			super(sessionId, NAME, true);
			this.task = task;
		}

		@Override
		protected Task doIt() throws Exception {
			if (PortfolioLog.isDebugEnabled(AssetSEI.class)){
				PortfolioLog.debug("[updateTaskPreset]"
						+ " params={sessionId=" + sessionId
						+ ", task=" + task
						+ "}.", AssetSEI.class);
			}
			return getAssetFacade().updateTaskPreset(sessionId, task);
		}
		
	}
	
	
	/**
	 * Writes uploaded bytes to a file through UploadUtils and returns its int result boxed as an
	 * Integer.
	 */
	private class UploadFileMethod extends AssetServiceMethod<Integer> {
		
		/**
		 * Holds the catalogId given to uploadFile, under a different name.
		 */
		private String catalogName;
		private String destinationFolder;
		private String fileName;
		private byte[] upload;
		
		public UploadFileMethod(String sessionId, String catalogName, String destinationFolder, String fileName, byte[] upload) {
			// Passes the operation name inline rather than through a NAME constant like the other
			// method classes.
			super(sessionId, "uploadFile", true);
			this.catalogName = catalogName;
			this.destinationFolder = destinationFolder;
			this.fileName = fileName;
			this.upload = upload;
		}

		/**
		 * Unlike the other doIt methods this one does no debug logging and does not call the
		 * facade.
		 */
		@Override
		protected Integer doIt() throws Exception {
			// UploadUtils gets the catalog, the destination folder, the file name and the raw
			// bytes; the session ID is not passed on.
			return UploadUtils.uploadFile(catalogName, destinationFolder, fileName, upload);
		}
		
	}
	

	/**
	 * Builds an AssetFault carrying the same fault code and message, for code paths that catch
	 * DamEspException outside the wrapper.
	 */
	private AssetFault damEspExceptionToFaultCode(DamEspException e) {
		return new AssetFault(e.getFaultCode(), e.getMessage());
	}
	
	
	/**
	 * Runs an implementation and converts any exception it throws into an AssetFault.
	 */
	public static class ImplementationMethodWrapper<T> {

		/**
		 * Used only in the "invoked" debug line, so it needs no particular format.
		 */
		private String serviceMethodName;
		
		public ImplementationMethodWrapper(String serviceMethodName) {
			this.serviceMethodName = serviceMethodName;
		}

		/**
		 * Runs the implementation and returns its result; every exception leaves as an AssetFault,
		 * and the DB handle is cleared on success and failure alike.
		 */
		public T execute(Invocable<? extends T> method) throws AssetFault {
			
			// Logged on every call, before invoke, so a failing call still shows that it was
			// entered.
			PortfolioLog.debug(serviceMethodName + " invoked.");
			try {
				T result = method.invoke();
				return result;
			} catch (Exception e) {

				// Logs the full stack trace at debug level, or only the message at info level,
				// before the exception is mapped.
				if (PortfolioLog.isDebugEnabled()) {
					PortfolioLog.debug(e.getMessage(), e);
				} else if (PortfolioLog.isInfoEnabled()){
					PortfolioLog.info(e.getMessage());
				}

				// Compares class names, so only an exception whose class is exactly AssetFault is
				// rethrown as it is; any other type falls through to the checks below.
				if (e.getClass().toString().equals(AssetFault.class.toString())) {
					throw (AssetFault) e;
				}

				// Keeps the DamEspException's own fault code and message; this check comes before
				// the EspException branch, so a DamEspException that is also an EspException keeps
				// its code.
				if (e instanceof DamEspException) {
					DamEspException dee = (DamEspException) e;
					throw new AssetFault(dee.getFaultCode(), dee.getMessage(), null);
				}

				// Other EspException types are mapped by AssetFault.assetFaultForEspException,
				// which picks the fault code.
				if (EspException.class.isAssignableFrom(e.getClass())) {
					throw AssetFault.assetFaultForEspException((EspException) e);
				}
				
				// Anything else, such as a runtime exception, becomes UnexpectedError with only
				// its message; for example an IllegalStateException with message "x" reaches the
				// client as UnexpectedError "x".
				throw new AssetFault(FaultCode.UnexpectedError, e.getMessage(), null);
				
			} finally {
				// Runs after both the return and every throw, so a DB handle left by the
				// implementation never outlives the call.
				DB.clearHandle();
			}
		
		} // execute

	} // ImplementationMethodWrapper

} // AssetSEI
