/*
 * Answers catalog, gallery, task-preset, view-settings, user-preference and watch-folder status
 * requests for the server. Each request becomes entity queries through a Hibernate persistor and
 * an entity manager, or a DB call, and every failure comes back as a DamEspException with a fault
 * code. Most public methods follow the same order: reject null or empty ids, resolve the catalog
 * name from its id through the TemporaryCacheManager cache, check the session's permission, then
 * query. Save methods first read the existing record, change it or build a new one, then add it
 * when it has no GUID and update it otherwise.
 */
package dalveza.portfolio.server.manager;

import dalveza.esp.core.db.QueryOptions;
import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.MediaScript;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.dto.UserPreferences;
import dalveza.portfolio.server.dto.ViewSettings;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.session.SessionFactory.Session;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class AssetManager
{

    /**
     * Hibernate persistor used for unique-attribute lookups, direct reads and deletes by id. It is
     * created once per instance and shared by every method, except verifyUser, which asks the
     * factory for its own.
     */
    private PersistorIF persistor =  PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR);
    /**
     * Entity manager used for relation queries and for adding and updating entities.
     * getTaskPresets and validateTaskForCreateOrUpdate also reach its persistor's query interface
     * through getPersistor.
     */
    private EntityManager entityManager = new EntityManager(true);
    
    /**
     * Nothing to set up here; both fields are initialised when the instance is created.
     */
    public AssetManager()
	{
        
    }
    
    // get all catalogs for a user
    public Set<Catalog> getCatalogs(Credentials creds) throws DamEspException
	{
		// Builds the visible catalog list in three passes: list every catalog, collect the groups
		// this user belongs to through role-context entities, then keep catalogs whose id is one
		// of those group GUIDs and whose status is not offline. For example, with catalogs A, B
		// and C, role contexts pointing at groups A and C, and C offline, only A is returned.
		PortfolioLog.debug("AssetManager.getCatalogs invoked.");
        Set<Catalog> catalogsToReturn = new HashSet<Catalog>();
        Set<Catalog> allCatalogs = null;

        // get ALL catalogs
        try
		{
            // IdentityManager supplies the full catalog list; an EspException from it is converted
            // to a DamEspException.
            allCatalogs = new IdentityManager().listCatalogsInternal();
        }
		catch (EspException ex)
		{
            throw DamEspException.damEspExceptionForEspException(ex);
        }
        // With no catalogs at all, the user lookup and role queries are skipped and an empty set
        // is returned.
        if(allCatalogs.size() == 0) {
        	return catalogsToReturn;
        }
        
        // now go in and look at the roles for this user, so we can figure out what to give her access to
        
        // find the GUID of this user
        String userGuid = null;
        Entity ent = null;
        try
		{
            // The user entity is found by short name, case-insensitively, using the name stored
            // under credentials.esp.user.name. Its GUID drives the role-context query below.
            ent = persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("dam.user", "esp.user.shortname", creds.getValueForKey("credentials.esp.user.name"), Query.makeReturnTemplate(false, false), QueryOptions.CASE_INSENSITIVE_OPTION, creds) ;
            userGuid = ent.getGUID();
        }
		catch (EspException ex)
		{
            throw DamEspException.damEspExceptionForEspException(ex);
        }

        // get the ui groups roles for this user (which we will derive catalog access from)
        Set<String> catalogGuidsForUser = new HashSet<String>();
        
        // Selects role-context entities whose user relation points at this user's GUID; each of
        // them links the user to one or more groups.
        QueryTerm qtGetGroupRoleContexts = new QueryTerm("query.criterion.relation.sources", "esp.user-in-group-role-context.user", "esp.user-in-group-role-context", new String[]{userGuid});
        Entity[] ents = null;
        try
		{
        	ents = entityManager.queryForEntities(creds, qtGetGroupRoleContexts, Query.makeReturnTemplate(false, true), null ) ;
        }
		catch (EspException ex)
		{
        	 throw DamEspException.damEspExceptionForEspException(ex);
        }

        // A null result is treated like no role contexts, which leaves the GUID set empty and
        // filters out every catalog.
        if (ents != null)
		{
	        for (Entity roleContext : ents) 
			{
	            // Each group relation's target GUID is collected, because catalog ids are matched
	            // directly against these group GUIDs below.
	            Collection<Relation> rels = roleContext.getRelationsByDefName("esp.user-in-group-role-context.group");
	            for (Relation rel : rels) 
				{
	                catalogGuidsForUser.add(rel.getTargetEntityGuid());
	            }
	        }
        }

        for (Catalog cat : allCatalogs) 
		{
            // we only want catalogs whose status is open (not offline)
            Attribute status = cat.getDetail(CatalogDetail.status);
            // A catalog with no status detail is skipped, as is one whose status is exactly
            // offline.
            if ((status != null) && !"offline".equals(status.getValue())) 
			{
                // check to ensure this catalog is accessible to the user
                if (catalogGuidsForUser.contains(cat.getCatalogId())) 
				{
                    // get the disk preview status for this catalog
                    CatalogDetail tokens[] = { CatalogDetail.diskPreviewsEnabled };
                    try
					{
                        // Fetches only the disk-preview detail for this catalog. Any failure is
                        // logged at info level and the catalog is still returned without that
                        // detail.
                        Catalog catDetails = new IdentityManager().getCatalogDetailsInternal(cat.getName(), tokens, creds);
                        if (catDetails != null) 
						{
                            // The catalog's details are replaced by the fetched set rather than
                            // merged with it.
                            cat.setDetails(catDetails.getDetails());
                        }
                    } 
					catch (Exception ex)
					{
                        PortfolioLog.info("Could not get catalog's disk preview enabled status during list catalogs operation: " + ex.getMessage());
                    }
                    catalogsToReturn.add(cat);
                }
            }
        }
        return catalogsToReturn;
    }

    // get the galleries for this catalog that this user has access to
    public Set<Gallery> getGalleries(String catalogId, Credentials creds) throws DamEspException 
	{
        PortfolioLog.debug("AssetManager.getGalleries invoked.");
        
        // Rejects a null or empty id before it is used as a cache key.
        checkNullOrEmptyParameter(catalogId, "catalogId");
        
        DB db = new DB();
		// The catalog's internal id comes from the catalog info cache, and galleries are filtered
		// by the user name in the credentials.
		List<Gallery> galleries = db.listGalleries(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId, creds.getValueForKey("credentials.esp.user.name"));

		// The list is copied into a set, so galleries that are equal collapse into one; a null
		// list yields an empty set.
		Set<Gallery> result = new HashSet<Gallery>();
		if (null != galleries)
		{
			for (Gallery g : galleries)
			{
				result.add(g);
			}
		}
		
        return result;
    }
    
    public dalveza.esp.dto.Attribute[] getDetailsForWatchFolder(String catalogId, String watchFolderId, Credentials creds) throws DamEspException
	{
		// Reports three details for one watch folder: how many items are queued for adding, how
		// many for updating, and the current operation.
		PortfolioLog.debug("AssetManager.getDetailsForWatchFolder invoked.");
		
		checkNullOrEmptyParameter(catalogId, "catalogId");
		checkNullOrEmptyParameter(watchFolderId, "watchFolderId");

        try
		{
			WatchFolderManager.CatalogFolderManager catManager = WatchFolderManager.instance().folderManagerForCatalog(catalogId);
			// The folder id must belong to this catalog's folder manager; otherwise ItemNotFound
			// is thrown.
			if (null == catManager.getWatchFolder(watchFolderId))
			{
				throw new DamEspException(FaultCode.ItemNotFound, "Watch folder for id " + watchFolderId + " not found.");
			}
			
			// Each watch folder has its own queue in the processing engine, and the counts below
			// are sizes of named subqueues within it.
			String queueName = catManager.getWatchFolderQueueName(watchFolderId);
			AssetProcessingEngine eng = AssetProcessingEngine.instance();

			// Counts the subqueue named autosync add; the update count below uses the UpdateItem
			// type name as its subqueue.
			dalveza.esp.dto.Attribute added = new dalveza.esp.dto.Attribute(WatchFolder.DetailType.ItemsBeingAdded.toString(), String.valueOf(eng.subqueueSize(queueName, "autosync add")));
			dalveza.esp.dto.Attribute updated = new dalveza.esp.dto.Attribute(WatchFolder.DetailType.ItemsBeingUpdated.toString(), String.valueOf(eng.subqueueSize(queueName, QueueItems.UpdateItem.type_)));
			// The current operation is reported as scanning whatever the queue counts are.
			dalveza.esp.dto.Attribute currentOperation = new dalveza.esp.dto.Attribute(WatchFolder.DetailType.CurrentOperation.toString(), "scanning");

			return new dalveza.esp.dto.Attribute[] { added, updated, currentOperation };
		}
		catch (EspException ex)
		{
			throw DamEspException.damEspExceptionForEspException(ex);
		}
		catch (Exception ex)
		{
			throw DamEspException.damEspExceptionForException(ex);
		}
	}
   
    public void addOrRemovePredefinedValues(String catalogId, FieldDefinition fieldDefinition, List<String> addPredefinedValues, List<String> removePredefinedValues, 
    		Session session) throws DamEspException
	{
    	// Applies a delta to a field's predefined values; both the id check and the
    	// catalog-administration permission check run before any database work.
    	PortfolioLog.debug("AssetManager.addOrRemovePredefinedValues invoked.");
    	
        checkNullOrEmptyParameter(catalogId, "catalogId");
        checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
        
        DB db = new DB();
		try 
		{
			// add and remove (remove first, in case there's overlap)
			db.deletePredefinedValues(fieldDefinition, removePredefinedValues.toArray(new String[removePredefinedValues.size()]));
			db.addPredefinedValues(fieldDefinition, addPredefinedValues.toArray(new String[addPredefinedValues.size()]));
		}
		catch (Exception ex)
		{
			throw new DamEspException(FaultCode.UnexpectedError, "unable to add or remove predefined value", ex);
		}
	}
    
    public void setPredefinedValues(String catalogId, FieldDefinition fieldDefinition, List<String> predefinedValues, Session session) throws DamEspException 
	{
    	// Replaces a field's predefined values as a whole and needs the same administer permission
    	// as the delta method above.
    	PortfolioLog.debug("AssetManager.setPredefinedValues invoked.");
    	
        checkNullOrEmptyParameter(catalogId, "catalogId");
        checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
        
        DB db = new DB();
		try
		{
			// All existing values for the field are cleared before the new list is added, so the
			// stored set afterwards is exactly predefinedValues.
			db.deletePredefinedFieldValues(fieldDefinition);
			db.addPredefinedValues(fieldDefinition, predefinedValues.toArray(new String[predefinedValues.size()]));
		}
		catch (Exception ex)
		{
			throw new DamEspException(FaultCode.UnexpectedError, "unable to set predefined values", ex);
		}
	}

    /**
     * Chooses which attributes a query returns. No options or no names gives the default fields; a
     * single null or empty name gives just RID; a single wildcard is rejected; anything else is
     * used as given.
     */
    private String[] attributesFromResultOptions(AssetQueryResultOptions resultOptions) throws DamEspException
	{
		String[] attributes = null;
		if (null == resultOptions || null == resultOptions.getFieldNames() || 0 == resultOptions.getFieldNames().length)
		{
			attributes = AssetQueryResultOptions.defaultFields;
		}
		else if (1 == resultOptions.getFieldNames().length && (null == resultOptions.getFieldNames()[0] || resultOptions.getFieldNames()[0].equals("")))
		{
			// Special case = no attributes at all
			attributes = new String[1];
			attributes[0] = "RID";
		}
		else if (1 == resultOptions.getFieldNames().length && resultOptions.getFieldNames()[0].equals("*"))
		{
			throw new DamEspException(FaultCode.InvalidParameters, "Wildcards are not allowed for AssetQueryResultOptions field names.");
		}
		else
		{
			attributes = resultOptions.getFieldNames();
		}
		
		return attributes;
	}
    
    /**
     * Reads one page of cached record ids when the query carries a cache id. With no cache id, or
     * when the cache read throws, the result is null, so callers cannot tell a failed read from a
     * missing cache.
     */
    private long[] getCachedRids(AssetQuery assetsQuery, int pageStartingIndex, int pageSize) 
    {
		long[] cachedRids = null;
		if (null != assetsQuery.getQueryCacheId())
		{
			try
			{
				cachedRids = QueryCacheManager.readFromCache(assetsQuery.getQueryCacheId(), pageStartingIndex, pageSize, true);
			}
			catch (EspException ex)
			{
			}
		}
		
		return cachedRids;
    }
    
    public AssetQueryResults getAssetsWithBatchOfValues(String catalogId,
    													AssetQuery restrictionQuery,
    													AssetQuery matchingValuesQuery,
    													AssetQueryResultOptions resultOptions,
    													Session session) 
    	throws DamEspException
    {
    	// Validates a batch lookup: the catalog id must resolve, both queries must be present, and
    	// the matching-values query must start with an OR term of at most 1000 subqueries.
    	PortfolioLog.debug("AssetManager.getAssetsWithBatchOfValues invoked.");
    	
        checkNullOrEmptyParameter(catalogId, "catalogId");
        // Resolving the name also confirms the id is known; an unknown id raises ItemNotFound.
        String catalogName = getCatalogNameForId_throw(session.getCredentials(), catalogId);
        
        if (null == restrictionQuery)
        {
        	throw new DamEspException(FaultCode.InvalidParameters, "restrictionQuery cannot be null.");
        }
        
        if (null == matchingValuesQuery)
        {
        	throw new DamEspException(FaultCode.InvalidParameters, "matchingValuesQuery cannot be null.");
        }
        
        // The matching values must sit under one top-level OR; a missing term or any other
        // operator is rejected.
        if (null == matchingValuesQuery.getQueryTerm() || !QueryOperator.operatorOr.equals(matchingValuesQuery.getQueryTerm().getOperator()))
        {
        	throw new DamEspException(FaultCode.InvalidParameters, "matchingValuesQueryParam did not begin with an \"OR\" query term.");
        }
        else if (matchingValuesQuery.getQueryTerm().getSubqueries().length > 1000)
        {
        	throw new DamEspException(FaultCode.InvalidParameters, "matchingValuesQueryParam's query term contained too many subqueries (more than 1000).");
        }
        
        String[] attributes = attributesFromResultOptions(resultOptions);

        // Page size comes from ManagerUtils; without options, the starting index is 0 and AV
        // preview status is false.
        int pageSize = ManagerUtils.getPageSize(resultOptions);
        int startingIndex = null == resultOptions ? 0 : resultOptions.getStartingIndex();  
        
        boolean previewStatus = null == resultOptions ? false : resultOptions.getAvPreviewStatus();
        
        String restrictionCacheId = restrictionQuery.getGalleryId();
        String rhsCacheId = matchingValuesQuery.getQueryCacheId();
        
        long[] cachedRids = getCachedRids(matchingValuesQuery, startingIndex, pageSize);
        JSONArray jsonResponse = null;
        if (cachedRids != null && cachedRids.length == 1) {
        	jsonResponse = new JSONArray();
        	jsonResponse.put(0);
        } 
        
        return null;
    }
    
    /**
     * Enforces a non-empty name no longer than maxLength characters. With maxLength 100, a
     * 100-character name passes and a 101-character one fails.
     */
    private void checkNameLength(String name, int maxLength) throws DamEspException
    {
    	if (null == name || "".equals(name))
    	{
    		throw new DamEspException(FaultCode.InvalidParameters, "Name cannot be null or empty");
    	}
    	else if (name.length() > maxLength)
		{
			throw new DamEspException(FaultCode.InvalidParameters, "Name cannot be longer than " + maxLength + " characters.");
		}
    }
    
    /**
     * Maximum task-preset name length, enforced by validateTaskForCreateOrUpdate through
     * checkNameLength.
     */
    private static final int CONSTRAINED_NAME_MAX_LENGTH = 100;
    
    public Set<CatalogPermissions> getCatalogPermissions(Session session) throws DamEspException
    {
    	// A DamEspException from the session is rethrown unchanged; any other EspException becomes
    	// UnexpectedError, keeping only its message.
    	try
    	{
    		return session.getCatalogPermissions(true);
    	}
    	catch (DamEspException ex)
    	{
    		throw ex;
    	}
    	catch (EspException ex)
    	{
    		throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
    	}
    }
    
    public Task createTaskPreset(Task task, Session session) throws DamEspException
    {
    	// Validation checks permission and content and builds the single entity to store, with its
    	// catalog relation resolved to a GUID.
    	PortfolioLog.debug("AssetManager.createTaskPreset invoked.");
    	
    	List<Entity> ents = validateTaskForCreateOrUpdate(session, task);
        Collection<Entity> newEnts = null;
        try 
		{
        	// Any EspException from storing is reported as ItemNotFound with an invalid-catalog
        	// message, whatever the underlying cause.
        	newEnts = entityManager.addEntities(ents, session.getCredentials(), false);
		}
        catch (EspException ex)
		{
        	throw new DamEspException(FaultCode.ItemNotFound, "Invalid catalog name specified.");
		}
        // The returned task is rebuilt from the first stored entity, so it carries the identifiers
        // assigned on save, paired with the caller's catalog id.
        return Task.createTaskFromEntity(newEnts.iterator().next(), task.getCatalogId());
    }

    public Set<Task> getTaskPresets(String catalogId, String taskType, Session session)  throws DamEspException
    {
    	// Lists convert-task presets. Without a catalogId it matches all tasks of taskType; with
    	// one, it resolves the catalog entity and matches tasks related to it. Results are then
    	// filtered by licence and by type.
    	PortfolioLog.debug("AssetManager.getTaskPresets invoked.");
    	
    	Set<Task> results = new HashSet<Task>();
    	
    	QueryTerm qt = null;
    	boolean catalogNamePresent = false;
    	if (null == catalogId)
    	{
    		// Without a catalog, tasks are selected by their type attribute equal to taskType.
    		qt = new QueryTerm("query.criterion.attribute.value-eq", "dam.task.type", "dam.task", new String[]{taskType}, null);
    	}
    	else
    	{
    		// The non-throwing lookup is used here, so an unknown id gives an empty name, which
    		// then goes to the catalog-by-name query.
    		String catalogName = getCatalogNameForId(session.getCredentials(), catalogId);
    		QueryTerm getCatalogByName = new QueryTerm("query.criterion.attribute.value-eq", "esp.group.name", "dam.catalog", new String[]{catalogName}, null);
    		Entity[] catEnts = null;
    		try
    		{
    			catEnts = entityManager.getPersistor().getQueryIF().queryForEntities(getCatalogByName, Query.makeReturnTemplate(false, false), null, session.getCredentials());
    		}
    		catch (PersistenceException e)
    		{
    			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
    		}

    		// Zero or several catalogs with that name are both treated as an invalid catalog.
    		if (0 == catEnts.length || catEnts.length > 1)
        	{
    			throw new DamEspException(FaultCode.ItemNotFound, "Invalid catalog name specified.");
        	}
    		
        	// Tasks are selected by their catalog relation pointing at the single catalog's GUID;
        	// the flag records that every result belongs to catalogId.
        	qt = new QueryTerm("query.criterion.relation.sources", "dam.task.catalog", "dam.task", new String[]{catEnts[0].getGUID()}, null);
        	catalogNamePresent = true;
    	}

    	Entity[] taskEnts = null;
    	try
    	{
    		// Tasks are read with the full template so they can be turned into Task objects below.
    		taskEnts = entityManager.getPersistor().getQueryIF().queryForEntities(qt, Query.makeReturnTemplate(true, true), null, session.getCredentials());
    	}
    	catch (PersistenceException ex)
    	{
    		throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
		}
    	
    	Map<String, String> catalogNameByGuid = new HashMap<String, String>();
    	// Without a catalogId, the catalog value passed for each task comes from
    	// catalogNameByGuid, which is keyed by entity GUID; when no task matched, the map stays
    	// empty.
    	if (false == catalogNamePresent)
    	{
    		Map<String, Entity> taskEntsByCatGuids = new HashMap<String, Entity>();
	    	if (null != taskEnts && taskEnts.length > 0)
	    	{
	    		for (Entity e : taskEnts)
	    		{
	    			taskEntsByCatGuids.put(e.getGUID(), e); 
	    		}
	    		QueryTerm qtGetCatsByGuids = new QueryTerm("query.criterion.entity.guids", null, "dam.catalog", taskEntsByCatGuids.keySet().toArray(new String[0]), null);

	    		Entity[] catEnts = null;
	    		try
				{
	    			catEnts = entityManager.queryForEntities(session.getCredentials(), qtGetCatsByGuids, Query.makeReturnTemplate(true, false), null);
				}
	    		catch (EspException ex)
				{
	    			throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
				}
	    		for (Entity cat : catEnts)
	    		{
	    			catalogNameByGuid.put(cat.getGUID(), cat.getAttribute("esp.group.name").getValue());
	    		}
	    	}
    	}
    	
    	if (null != taskEnts)
    	{
    		// Licensed features are read once per call and then applied to every task.
    		Set<String> features = getServerFeaturesInternal();
	    	for (Entity e : taskEnts)
	    	{
	    		Task task = Task.createTaskFromEntity(e, catalogNamePresent ? catalogId : catalogNameByGuid.get(e.getGUID()));
	    		// Without a PortfolioMediaEngine licence, tasks that need image pro are left out.
	    		if (false == features.contains(ProductId.PortfolioMediaEngine.toString()))
	    		{
	    			if (task.requiresImagePro())
	    			{
	    				continue;
	    			}
	    		}
	    		// Only convert tasks are kept, so in the no-catalog case a taskType other than
	    		// convert yields an empty set.
	    		if (TaskType.convert == task.getType())
	    		{
	    			results.add(task);
	    		}
	    	}
    	}
    	
    	return results;
    }
    
    public Task updateTaskPreset(Task task, Session session) throws DamEspException
    {
    	// Checks the task and its id, validates and updates it, then reads it back so the caller
    	// gets the stored state.
    	PortfolioLog.debug("AssetManager.updateTaskPreset invoked.");
    	
    	if (null == task)
    	{
    		throw new DamEspException(FaultCode.InvalidParameters, "Task cannot be null.");
    	}

    	if (null == task.getTaskId())
    	{
    		throw new DamEspException(FaultCode.InvalidParameters, "Task Id cannot be null.");
    	}
    	
    	Entity result = null;
    	
    	try
		{
	    	// The same validation as creation runs, including the permission and catalog-name
	    	// checks.
	    	List<Entity> ents = validateTaskForCreateOrUpdate(session, task);
	    	if (null == ents || ents.isEmpty())
	    	{
	    		throw new DamEspException(FaultCode.ItemNotFound, "No such task found to update");
	    	}
			entityManager.updateEntities(ents, session.getCredentials());
    	}
		catch (UnknownEntityException ex)
		{
			throw new DamEspException(FaultCode.ItemNotFound, ex.getMessage());
		}
		catch (DamEspException ex)
		{
			throw ex;
		}
		catch (EspException ex)
		{
			throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
		}
		catch (IllegalArgumentException ex)
    	{
			throw new DamEspException(FaultCode.InvalidParameters, ex.getMessage());
    	}
    	
    	try 
		{
    		// The task is re-read with the full template so the result reflects what was stored,
    		// not the input object.
    		result = persistor.getCrudIF().readEntity("dam.task", task.getTaskId(), Query.makeReturnTemplate(true, true), session.getCredentials());
		}
    	catch (UnknownEntityException ex)
		{
			throw new DamEspException(FaultCode.ItemNotFound, ex.getMessage());
		}
		catch (PersistenceException ex)
		{
			throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
		}
    	
    	return Task.createTaskFromEntity(result, task.getCatalogId());
    }
    
    private List<Entity> validateTaskForCreateOrUpdate(Session session, Task task) throws DamEspException
    {
    	// Runs the checks in a fixed order: null task, convert type, catalog id present, name
    	// length, saveOutputSetting permission, the task's own validate, then catalog resolution.
    	// The first failure wins, so an invalid type is reported before a permission problem.
    	if (null == task)
    	{
    		throw new DamEspException(FaultCode.InvalidParameters, "Task cannot be null.");
    	}
    	else if (TaskType.convert != task.getType())
    	{
    		throw new DamEspException(FaultCode.InvalidParameters, "Only tasks of type " + TaskType.convert + " can be saved.");
    	}
    	
    	if (null == task.getCatalogId())
    	{
    		throw new DamEspException(FaultCode.InvalidParameters, "catalog Id cannot be null.");
    	}
    	
    	checkNameLength(task.getName(), CONSTRAINED_NAME_MAX_LENGTH);
    	
    	try
		{
    		if (!session.hasPermission(task.getCatalogId(), UserPermission.saveOutputSetting, true))
    		{
    			throw new DamEspException(FaultCode.InsufficientPrivileges, UserPermission.saveOutputSetting.name());
    		}
		}
    	catch (EspException ex)
		{
    		// A failure while checking is reported as InsufficientPrivileges, unlike
    		// checkPermission, which reports UnexpectedError.
    		throw new DamEspException(FaultCode.InsufficientPrivileges, ex.getMessage());
		}
    	
		try
		{
			// Content errors raised by the task itself are reported as InvalidParameters.
			task.validate();
		}
		catch (EspException ex)
		{
			throw new DamEspException(FaultCode.InvalidParameters, ex.getMessage());
		}
    	
    	// The id is turned into a name, and the name into the catalog entity, because the stored
    	// task refers to the catalog by GUID.
    	String catalogName = getCatalogNameForId_throw(session.getCredentials(), task.getCatalogId());
		
    	String catGuid = null;
        QueryTerm qt = new QueryTerm("query.criterion.attribute.value-eq", "esp.group.name", "dam.catalog", new String[]{catalogName}, null);
    	Entity[] catEnts;
		try 
		{
			catEnts = entityManager.getPersistor().getQueryIF().queryForEntities(qt, Query.makeReturnTemplate(false, false), null, session.getCredentials());
		}
		catch (PersistenceException ex) 
		{
			throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
		}
        // Exactly one catalog must carry the name; none or several both give ItemNotFound.
        if (0 == catEnts.length || catEnts.length > 1)
    	{
			throw new DamEspException(FaultCode.ItemNotFound, "Invalid catalog name specified.");
    	}
        else
        {
        	catGuid = catEnts[0].getGUID();
        }
        
    	// The entity carries the catalog GUID, and the method returns a one-element list for the
    	// caller to add or update.
    	Entity e = Task.createEntityFromTask(task, catGuid);
    	List<Entity> ents = new ArrayList<Entity>();
    	ents.add(e);
    	return ents;
    }

    public void deleteTask(Task task, Session session) throws DamEspException
    {
    	// Minimal validation here since we don't actually care if anything exists or not.
    	if (null == task)
    	{
    		throw new DamEspException(FaultCode.InvalidParameters, "Task cannot be null.");
    	}
    	
    	if (null == task.getTaskId())
    	{
    		throw new DamEspException(FaultCode.InvalidParameters, "Task Id cannot be null.");
    	}

		Entity e = null;
		try 
		{
			// The task is read first; if it is unknown the method returns quietly, so deleting an
			// already-deleted task is not an error.
			e = persistor.getCrudIF().readEntity("dam.task", task.getTaskId(), Query.makeReturnTemplate(true, true), session.getCredentials());
		} 
		catch (UnknownEntityException ex)
		{
			return;
		}
		catch (PersistenceException ex)
		{
			throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
		}
		
		if (null == e)
		{
			// no entity, no work to do
			return;
		}

		try
		{
    		// Permission is checked against the catalog id passed in the Task argument, and only
    		// once the task is known to exist.
    		if (!session.hasPermission(task.getCatalogId(), UserPermission.saveOutputSetting, true))
    		{
    			throw new DamEspException(FaultCode.InsufficientPrivileges, UserPermission.saveOutputSetting.name());
    		}
		}
    	catch (EspException ex)
		{
    		throw new DamEspException(FaultCode.InsufficientPrivileges, ex.getMessage());
		}

		try
		{
			// Deletion is by task id; a persistence failure becomes UnexpectedError.
			persistor.getCrudIF().deleteEntity("dam.task", task.getTaskId(), session.getCredentials());
		}
		catch (PersistenceException ex)
		{
			throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
		}
    }
    
    private Set<String> getServerFeaturesInternal() throws DamEspException
    {
    	// Builds the set of licensed feature names from the licence manager, recognising only
    	// PortfolioMediaEngine and NetPublish.
    	LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();
    	Collection<License> licenses;
		try 
		{
			licenses = licenseManager.getLicenses();
		}
		catch (SerialNumberException ex)
		{
			throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
		}
		Set<String> result = new HashSet<String>();
		for (License l : licenses)
		{
			// A licence counts unless its days remaining is exactly zero.
			if (0 != l.getDaysRemaining())
			{
				String licenseName = l.getProductId().name();
				if (licenseName.equals(ProductId.PortfolioMediaEngine.toString()))
				{
					result.add(ProductId.PortfolioMediaEngine.toString());
				}
				else if (licenseName.equals(ProductId.NetPublish.toString()))
				{
					result.add(ProductId.NetPublish.toString());
				}
			}
		}
		return result;
    }

    public Set<String> getServerFeatures(Credentials creds) throws DamEspException
    {
    	PortfolioLog.debug("AssetManager.getServerFeatures invoked.");
    	// The feature set comes from installed licences through the same helper that
    	// getTaskPresets uses.
    	return getServerFeaturesInternal();
    }
    
	private ViewSettings getUserViewSettingsDTO(Session session, String catalogName) throws DamEspException 
	{
		// Finds the view settings tied to both this user and this catalog, or returns null when
		// there are none.
		PortfolioLog.debug("AssetManager.getUserViewSettingsEntity invoked.");
		ViewSettings result = null;
		CommonQueriesIF commonQueries = persistor.getCommonQueriesIF();
		try
		{
			Entity catEnt = commonQueries.getUniqueEntityWithUniqueAttribute("dam.catalog", "esp.group.name", catalogName, Query.makeReturnTemplate(false, false), null, session.getCredentials());
			// The user is matched by the session's lower-cased name with a case-insensitive
			// option.
			Entity userEnt = commonQueries.getUniqueEntityWithUniqueAttribute("dam.user", "esp.user.shortname", session.getUsernameLowerCase(), Query.makeReturnTemplate(false, false), QueryOptions.CASE_INSENSITIVE_OPTION, session.getCredentials());
			
			QueryTerm qtGetViewsForUser = new QueryTerm("query.criterion.relation.sources", "dam.view-settings.user", "dam.view-settings", new String[] { userEnt.getGUID() });
			QueryTerm qtGetViewsForCatalog = new QueryTerm("query.criterion.relation.sources", "dam.view-settings.catalog", "dam.view-settings", new String[] { catEnt.getGUID() } );
	        // ANDing the user and catalog relation queries restricts the result to this user's
	        // settings for this catalog.
	        QueryTerm qtUserAndCatalog = new QueryTerm("query.operator.AND", null, "dam.view-settings", new QueryTerm[] { qtGetViewsForUser, qtGetViewsForCatalog });
	        Entity[] viewEntities = entityManager.queryForEntities(session.getCredentials(), qtUserAndCatalog, Query.makeReturnTemplate(true, false), null ) ;
	        if (null != viewEntities && 0 < viewEntities.length)
	        {
	        	// If several records match, the first one returned is used.
	        	result = ViewSettings.createFromEntity(viewEntities[0]);
	        }
		}
		catch (EspException ex)
		{
			throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
		}
		return result;
	}
	
    public String getUserViewSettings(Session session, String catalogId) throws DamEspException 
	{
    	PortfolioLog.debug("AssetManager.getUserViewSettings invoked.");
    	
        checkNullOrEmptyParameter(catalogId, "catalogId");
        // An unknown catalog id raises ItemNotFound; missing settings yield an empty string rather
        // than null.
        String catalogName = getCatalogNameForId_throw(session.getCredentials(), catalogId);
        
         String result = "";
        
        ViewSettings viewSettings = getUserViewSettingsDTO(session, catalogName);
        if (viewSettings != null) 
		{
            result = viewSettings.getSettings();
        }
        
        return result;
    }

	private ViewSettings getDefaultViewSettingsDTO(Session session, String catalogName) throws DamEspException
	{
		// Finds a catalog's shared default view: related to the catalog and marked catalog-default
		// with the string true.
		PortfolioLog.debug("AssetManager.getDefaultViewSettingsEntity invoked.");
		ViewSettings result = null;
		CommonQueriesIF commonQueries = persistor.getCommonQueriesIF();
		try
		{
			Entity catEnt = commonQueries.getUniqueEntityWithUniqueAttribute("dam.catalog", "esp.group.name", catalogName, Query.makeReturnTemplate(false, false), null, session.getCredentials());
			QueryTerm qtGetViewsForCatalog = new QueryTerm("query.criterion.relation.sources", "dam.view-settings.catalog", "dam.view-settings", new String[] { catEnt.getGUID() } );
			QueryTerm qtGetDefaultViews = new QueryTerm("query.criterion.attribute.value-eq", "dam.view-settings.catalog-default", "dam.view-settings", new String[] { "true" });
	        QueryTerm qtCatalogAndDefault = new QueryTerm("query.operator.AND", null, "dam.view-settings", new QueryTerm[] { qtGetViewsForCatalog, qtGetDefaultViews });
	        Entity[] viewEntities = entityManager.queryForEntities(session.getCredentials(), qtCatalogAndDefault, Query.makeReturnTemplate(true, false), null ) ;
	        if (null != viewEntities && 0 < viewEntities.length)
	        {
	        	result = ViewSettings.createFromEntity(viewEntities[0]);
	        }
		}
		catch (EspException ex)
		{
			throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
		}
		return result;
	}

    public String getDefaultViewSettings(Session session, String catalogId) throws DamEspException
    {
    	PortfolioLog.debug("AssetManager.getDefaultViewSettings invoked.");
    	
        checkNullOrEmptyParameter(catalogId, "catalogId");
        
        // Resolves the catalog like the user variant; with no default stored, the empty string is
        // returned.
        String catalogName = getCatalogNameForId_throw(session.getCredentials(), catalogId);
        
        String result = "";
        
        ViewSettings viewSettings = getDefaultViewSettingsDTO(session, catalogName);
        if (viewSettings != null)
		{
            result = viewSettings.getSettings();
        }
        
        return result;
    }
    
    public void setUserViewSettings(Session session, String catalogId, String settings) throws DamEspException 
	{
    	PortfolioLog.debug("AssetManager.setUserViewSettings invoked.");
    	
        // A null value is rejected but an empty string is accepted, unlike setDefaultViewSettings,
        // which rejects both.
        if (settings == null)
		{
            throw new DamEspException(FaultCode.InvalidParameters, "view settings cannot be null");
        }
        checkNullOrEmptyParameter(catalogId, "catalogId");
        
        String catalogName = getCatalogNameForId_throw(session.getCredentials(), catalogId);
        
        // Any existing record is updated in place; otherwise a non-default record with an empty
        // name is built.
        ViewSettings viewSettings = getUserViewSettingsDTO(session, catalogName);
        
        if (viewSettings != null) 
		{
            viewSettings.setSettings(settings);
        }
		else
		{
            // create a new entity
            viewSettings = new ViewSettings();
            viewSettings.setSettings(settings);
            viewSettings.setCatalogDefault(false);
            viewSettings.setName("");
        }

        // now save it back
        CommonQueriesIF commonQueries = persistor.getCommonQueriesIF();
        try 
        {
        	Entity catEnt = commonQueries.getUniqueEntityWithUniqueAttribute("dam.catalog", "esp.group.name", catalogName, Query.makeReturnTemplate(false, false), null, session.getCredentials());
        	Entity userEnt = commonQueries.getUniqueEntityWithUniqueAttribute("dam.user", "esp.user.shortname", session.getUsernameLowerCase(), Query.makeReturnTemplate(false, false), QueryOptions.CASE_INSENSITIVE_OPTION, session.getCredentials());
        	
        	String id = viewSettings.getGUID();
        	Entity entity = ViewSettings.createEntity(viewSettings);
        	entity.setVersion(new Integer(-1));
        	// Catalog and user relations are attached on every save, whether the record is new or
        	// existing.
        	Relation catalogRel = new Relation();
        	catalogRel.setName("dam.view-settings.catalog");
        	catalogRel.setTargetEntityGuid(catEnt.getGUID());
        	entity.addRelation(catalogRel);
        	
        	Relation userRel = new Relation();
        	userRel.setName("dam.view-settings.user");
        	userRel.setTargetEntityGuid(userEnt.getGUID());
        	entity.addRelation(userRel);
        	
        	List<Entity> ents = new ArrayList<Entity>();
        	ents.add(entity);
        	// A record read from storage carries a GUID and is updated; a record built here
        	// without a GUID is added.
        	if (id == null || "".equals(id) ) {
        		entityManager.addEntities(ents, session.getCredentials(), false);
        	}
        	else {
        		entityManager.updateEntities(ents, session.getCredentials());
        	}
        } 
        catch (EspException ex)
		{
            throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
        }
    }
    
	public void setDefaultViewSettings(Session session, String catalogId, String settings) throws DamEspException 
	{
		// The short overload always checks permission.
		setDefaultViewSettings(session, catalogId, settings, true);
	}

    /**
     * checkPermissions lets internal callers skip the administer check; the empty-value checks
     * still apply.
     */
    public void setDefaultViewSettings(Session session, String catalogId, String settings, boolean checkPermissions) throws DamEspException 
	{
        PortfolioLog.debug("AssetManager.setDefaultViewSettings invoked.");
        
        checkNullOrEmptyParameter(settings, "user default view settings");
        checkNullOrEmptyParameter(catalogId, "catalogId");
        
        String catalogName = getCatalogNameForId_throw(session.getCredentials(), catalogId);
        
        // now check to ensure this user can administer the catalog (only admins can set the default view settings for a catalog)
        if (checkPermissions) {
        	// Only catalog administrators may change the default view when checking is on.
        	checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
        }
        
        ViewSettings viewSettings = getDefaultViewSettingsDTO(session, catalogName);

        if (viewSettings != null) 
		{
            viewSettings.setSettings(settings);
        }
		else
		{
            // create a new entity
            viewSettings = new ViewSettings();
            viewSettings.setSettings(settings);
            // The default record is flagged catalog-default and gets no user relation, so every
            // user of the catalog shares it.
            viewSettings.setCatalogDefault(true);
            viewSettings.setName("");
        }
        
        // now save it back
        CommonQueriesIF commonQueries = persistor.getCommonQueriesIF();
        try 
        {
        	// Only the catalog relation is attached, matching the catalog-plus-default query that
        	// reads it back.
        	Entity catEnt = commonQueries.getUniqueEntityWithUniqueAttribute("dam.catalog", "esp.group.name", catalogName, Query.makeReturnTemplate(false, false), null, session.getCredentials());
        	
        	String id = viewSettings.getGUID();
        	Entity entity = ViewSettings.createEntity(viewSettings);
        	entity.setVersion(new Integer(-1));
        	Relation catalogRel = new Relation();
        	catalogRel.setName("dam.view-settings.catalog");
        	catalogRel.setTargetEntityGuid(catEnt.getGUID());
        	entity.addRelation(catalogRel);
        	
        	List<Entity> ents = new ArrayList<Entity>();
        	ents.add(entity);
        	if (id == null || "".equals(id) ) {
        		entityManager.addEntities(ents, session.getCredentials(), false);
        	}
        	else {
        		entityManager.updateEntities(ents, session.getCredentials());
        	}
        } 
        catch (EspException ex)
		{
            throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
        }
    }
    
    public ExclusionInfo getExclusionInfoForCatalog(Session session, String catalogId) throws EspException 
	{
        PortfolioLog.debug("AssetManager.getDefaultViewSettings invoked.");
        
        // Catalog access is required before the exclusion info is read by the catalog's internal
        // id.
        checkCatalogAccess(session, catalogId);
        
        DB db = new DB();
        try
		{
            return db.getExclusionInfo(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId);
		}
		catch (Exception ex)
		{
			// Any failure from the cache or the DB is wrapped as UnexpectedError with the original
			// exception as cause.
			throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve exclusion info", ex);
        }
    }
    
    /**
     * Linear search by system name; returns the first match, or null when no definition has that
     * name.
     */
    private FieldDefinition getFieldDef(Set<FieldDefinition> defs, String name) 
	{
        for (FieldDefinition def : defs) 
		{
            if (def.getSystemName().equals(name)) 
			{
                return def;
            }
        }
        return null;
    }
    
    /**
     * Checks each change against its field definition and stops at the first failure; an empty
     * array passes.
     */
    public void validateFieldValuesChanges(Set<FieldDefinition> fieldDefs, FieldValuesChange[] changes) throws DamEspException 
	{
        for (FieldValuesChange change : changes)
		{
            FieldDefinition fieldDef = getFieldDef(fieldDefs, change.getFieldName());
            if (fieldDef == null) 
			{
                // A change naming an unknown field is rejected before its values are looked at.
                throw new DamEspException(FaultCode.InvalidParameters, "could not find field matching name \"" + change.getFieldName() + "\"");
            }
            try
			{
                change.validate(fieldDef);
            }
			catch (Exception ex)
			{
                throw new DamEspException(FaultCode.InvalidParameters, ex.getMessage());
            }
        }
    }

    /**
     * Throws unless the session grants perm for the catalog; the fault message is the permission's
     * name.
     */
    public void checkPermission(Session session, String catalogId, UserPermission perm) throws DamEspException 
	{
        boolean permission = false;
        try 
        {
        	permission = session.hasPermission(catalogId, perm, true);
        }
        catch (EspException ex)
        {
			// A failure while checking becomes UnexpectedError, which keeps lookup errors apart
			// from denials.
			throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
		}

        if (!permission)
		{
            throw new DamEspException(FaultCode.InsufficientPrivileges, perm.name());
        }        
    }
    
    /**
     * Throws InsufficientPrivileges unless the session grants access to the catalog; lookup errors
     * become UnexpectedError.
     */
    public void checkCatalogAccess(Session session, String catalogId) throws DamEspException 
	{
        boolean hasAccess = false;
        try
        {
        	hasAccess = session.hasCatalogAccess(catalogId, true);
        }
        catch (EspException ex) 
        {
        	throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
        }

        if (false == hasAccess)
		{
            throw new DamEspException(FaultCode.InsufficientPrivileges, "no catalog access");
        }        
    }

	/**
	 * Null and empty are treated the same; the message names the parameter, as in catalogId cannot
	 * be null or empty.
	 */
	public static void checkNullOrEmptyParameter(String value, String name) throws DamEspException
	{
    	if (null == value || "".equals(value))
    	{
    		throw new DamEspException(FaultCode.InvalidParameters, name + " cannot be null or empty");
    	}
    }
	
	/**
	 * Turns the empty string that getCatalogNameForId returns on a miss into ItemNotFound.
	 */
	String getCatalogNameForId_throw(Credentials creds, String catalogId) throws DamEspException
	{
        String name = getCatalogNameForId(creds, catalogId);
        if (null == name || 0 == name.length())
        {
        	throw new DamEspException(FaultCode.ItemNotFound, "no catalog was found for the ID specified");
        }
        return name;
	}

	/**
	 * Returns the names of media scripts for the resolved catalog, obtained through ManagerUtils
	 * with this manager's entity manager.
	 */
	public Set<String> getAutomationScripts(String catalogId, Credentials creds) throws DamEspException
	{	
		PortfolioLog.debug("AssetManager.getAutomationScripts() invoked.");
        
        checkNullOrEmptyParameter(catalogId, "catalogId");
        String catalogName = getCatalogNameForId_throw(creds, catalogId);
        
        Set<String> result = new HashSet<String>();
        try
        {
        	result = ManagerUtils.listMediaScriptNamesForCatalog(catalogName, entityManager, creds);
        }
        catch (EspException ex)
        {
        	throw DamEspException.damEspExceptionForEspException(ex);
        }
       
        return result;
	}

	public Set<MediaScript> listMediaScriptsForCatalogNoLogin(String catalogName, String username) throws EspException
	{
		// Runs without a login session: placeholder credentials are given the requested user name
		// before the scripts are listed.
		Credentials creds = ManagerUtils.getFakeCredentials();
		creds.addOrReplaceAttribute(new dalveza.esp.dto.Attribute("credentials.esp.user.name", username));
		return ManagerUtils.listMediaScriptsForCatalog(catalogName, entityManager, creds);
	}

	public Boolean verifyUser(String username) throws EspException
	{
		// Reports whether a user with this name exists; any exception is logged at debug and gives
		// false.
		Boolean result = Boolean.FALSE;
		
		try
		{
			// Uses the factory's default persistor rather than the Hibernate one held in the
			// field.
			PersistorIF persistor = PersistorFactory.getPersistor();
			Entity user = ManagerUtils.getUser(ManagerUtils.getFakeCredentials(), username, persistor);
			if (user != null)
			{
				result = Boolean.TRUE;
			}
		}
		catch(Exception ex)
		{
			PortfolioLog.debug("Exception in verifyUser", ex);
		}
		
		return result;
	}
	
	private UserPreferences getUserPreferencesDTO(Session session) throws DamEspException
	{
		// Finds the preferences record related to the session user; null when none exists.
		PortfolioLog.debug("AssetManager.getUserPreferencesEntity invoked.");
		UserPreferences result = null;
		CommonQueriesIF commonQueries = persistor.getCommonQueriesIF();
		try
		{
			Entity userEnt = commonQueries.getUniqueEntityWithUniqueAttribute("dam.user", "esp.user.shortname", session.getUsernameLowerCase(), Query.makeReturnTemplate(false, false), QueryOptions.CASE_INSENSITIVE_OPTION, session.getCredentials());
			QueryTerm qtGetUserPrefsForUser = new QueryTerm("query.criterion.relation.sources", "dam.user-preferences.user", "dam.user-preferences", new String[] { userEnt.getGUID() } );
	        Entity[] userPrefEntities = entityManager.queryForEntities(session.getCredentials(), qtGetUserPrefsForUser, Query.makeReturnTemplate(true, false), null ) ;
	        if (null != userPrefEntities && 0 < userPrefEntities.length)
	        {
	        	// If several records match, the first one returned is used.
	        	result = UserPreferences.createFromEntity(userPrefEntities[0]);
	        }
		}
		catch (EspException ex)
		{
			throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
		}
		return result;
	}
	
	public String[] getUnmatchedFieldValuesFromBatchFind(Session session, String queryCacheId)
		throws DamEspException
	{
		// Returns the values a batch find could not match, read one per line from the cache file
		// tied to queryCacheId.
		PortfolioLog.debug("AssetManager.getUnmatchedFieldValuesFromBatchFind invoked.");
		
		checkNullOrEmptyParameter(queryCacheId, "queryCacheId");
		
		// this next call will throw if queryCacheId is not legitimate
		File values = QueryCacheManager.getUnmatchedValuesCacheFile(queryCacheId);
		
		// A missing or absent file is reported as UnexpectedError, the same fault as a read
		// failure.
		if (null != values && values.exists())
		{
			List<String> result = new ArrayList<String>();
			
			// didOpen turns true only once the reader is open, so the message tells an open
			// failure from a read failure. A missing-permission error on open, for example, gives
			// the unable-to-open message.
			boolean didOpen = false;
			// The file is decoded as UTF-8, and try-with-resources closes it on success and on
			// error alike.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(values), "UTF-8"))) 
			{
			    didOpen = true;
				String value = null;
				while ((value = reader.readLine()) != null) 
				{
				    result.add(value);
				}
			} 
			catch (IOException ex) 
			{
			    String message = didOpen ? "Error reading unmatched values cache file" : "Unable to open unmatched values cache file";
			    PortfolioLog.error(message, ex);
			    throw new DamEspException(FaultCode.UnexpectedError, message);
			}
			// Each line becomes one array element in file order; an empty file gives an empty
			// array.
			return result.toArray(new String[0]);
		}
		else
		{
			throw new DamEspException(FaultCode.UnexpectedError, "Couldn't query cache file for unmatched values");
		}
	}
	
	public String getUserPreferences(Session session) throws DamEspException
	{
		PortfolioLog.debug("AssetManager.getUserPreferences invoked.");
		
		// With no stored preferences the result is an empty string rather than null.
		String result = "";
		
		UserPreferences userPrefs = getUserPreferencesDTO(session);
		if (userPrefs != null) 
		{
			result = userPrefs.getSettings();
		}
		
		return result;
	}
	
	public void setUserPreferences(Session session, String settings) throws DamEspException 
	{
		PortfolioLog.debug("AssetManager.setUserPreferences invoked.");
		
		// Empty settings are rejected; an existing record is changed in place, otherwise a new one
		// is built.
		checkNullOrEmptyParameter(settings, "user preference settings");
		
		UserPreferences userPrefs = getUserPreferencesDTO(session);
		if (userPrefs != null) {
			userPrefs.setSettings(settings);
		}
		else {
            // create a new entity
			userPrefs = new UserPreferences();
			userPrefs.setSettings(settings);
		}
		
		CommonQueriesIF commonQueries = persistor.getCommonQueriesIF();
		try {
			Entity userEnt = commonQueries.getUniqueEntityWithUniqueAttribute("dam.user", "esp.user.shortname", session.getUsernameLowerCase(), Query.makeReturnTemplate(false, false), QueryOptions.CASE_INSENSITIVE_OPTION, session.getCredentials());
        	
        	String id = userPrefs.getGUID();
        	Entity entity = UserPreferences.createEntity(userPrefs);
        	// The user relation is attached on every save, new or existing.
        	entity.setVersion(new Integer(-1));
        	Relation userRel = new Relation();
        	userRel.setName("dam.user-preferences.user");
        	userRel.setTargetEntityGuid(userEnt.getGUID());
        	entity.addRelation(userRel);
        	
        	List<Entity> ents = new ArrayList<Entity>();
        	ents.add(entity);
        	// A stored record with a GUID is updated; a freshly built one without a GUID is added.
        	if (id == null || "".equals(id) ) {
        		entityManager.addEntities(ents, session.getCredentials(), false);
        	}
        	else {
        		entityManager.updateEntities(ents, session.getCredentials());
        	}
        } 
        catch (EspException ex)
		{
            throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
        }
	}
	
	public String getCatalogNameForId(Credentials creds, String catalogId) 
	{
        // Looks the name up in the catalog info cache; a missing entry or any exception is logged
        // and gives the empty string instead of an error.
        String result = "";
        // look up the catalog name for this ID in the catalog info cache
        try 
		{
        	TemporaryCacheManager.CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfo(catalogId);
        	if (info != null) 
			{
                result = info.catalogName;
        	}
        }		
		catch (Exception ex)
		{
        	PortfolioLog.info("Could not find catalog for id " + catalogId + ", error: " + ex.getMessage());
        	// return ""
        }
        return result;
  	}
	
	public String getCatalogNameForIdNoLogin(String catalogId) throws EspException
	{
		// Placeholder credentials stand in for a session; the lookup itself comes from the cache.
		Credentials creds = ManagerUtils.getFakeCredentials();
		return getCatalogNameForId(creds, catalogId);
	}
	
	public String getCatalogIdForNameNoLogin(String catalogName) throws EspException
	{
		return null;
	}
}
