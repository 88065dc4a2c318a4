/*
 * Manages catalogs, users, roles, permissions, media engines, media scripts and catalog types for
 * the server. Almost every public operation first calls validateCreds, which admits the user named
 * "administrator" or anyone who can administer at least one catalog. Identity data moves through
 * EntityManager and the persistor as Entity objects: a catalog is a dam.catalog group, and
 * membership is an esp.group.user relation plus an esp.user-in-group-role-context entity that ties
 * user, catalog and role together. Catalog contents live in DB and an ElasticSearch index, built
 * by createCatalog from plist settings under the data directory. Membership and permission changes
 * end by invalidating SessionFactory caches and, for directory-service users, by updating identity
 * service mappings.
 */
package dalveza.portfolio.server.manager;

import dalveza.esp.core.db.QueryOptions;
import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityModelIF;
import dalveza.esp.core.identity.IdentityServiceConnectionIF;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceUpdateDelegate;
import dalveza.esp.core.identity.IdentityServiceUpdateDelegate.UserGroupMembership;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.manager.transaction.AddAuthIdentitiesTransaction;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UniqueAttributeValueAlreadyExistsException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.db.persistor.hibernate.CredentialsHandler;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.InvalidParameterDataException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.UUID;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.CatalogType;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.Collation;
import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryAccessType;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.dto.MetadataType;
import dalveza.portfolio.server.dto.MultiValueType;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.dto.UserCatalogInternalInfo;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import xmlwise.Plist;

public class IdentityManager implements IdentityModelIF
{

	/**
	 * Hibernate persistor used for credential checks, identity-service connections and catalog
	 * guid lookups; several other methods fetch PersistorFactory.getPersistor() on each call
	 * instead of using this field.
	 */
	private PersistorIF persistor;
	/**
	 * Shared EntityManager that performs the add, update, delete and query calls on identity
	 * entities; it is built with the flag true, while deleteUser uses a fresh default instance.
	 */
	private EntityManager entityManager;
	/**
	 * Process-wide SystemManager that owns login identities (user name plus password), user-name
	 * checks, identity service descriptions and identity mappings.
	 */
	private SystemManager systemManager;
	
	//catalog creation settings folders
	private static final String CATALOG_SETTINGS_DIR_NAME = "catalog-settings";
	/**
	 * Settings folders are laid out as <data dir>/catalog-settings/<locale full
	 * name>/catalog-types/<type>/ and <data dir>/catalog-settings/<locale full name>/default/.
	 * Each holds the plist files named below, and the default folder supplies any file that a type
	 * folder lacks.
	 */
	private static final String CATALOG_TYPES_DIR_NAME = "catalog-types";
	private static final String DEFAULT_DIR_NAME = "default";
	public static final String CATALOG_PROPERTIES_PLIST_FILE_NAME = "CatalogProperties.plist";
	public static final String CUSTOM_FIELDS_PLIST_FILE_NAME = "CustomFields.plist";
	public static final String MAPPINGS_PLIST_FILE_NAME = "Mappings.plist";
	private static final String METADATA_ITEMS_PLIST_FILE_NAME = "MetadataItems.plist";
	public static final String SYSTEM_FIELDS_PLIST_FILE_NAME = "SystemFields.plist";
	
	/**
	 * Resolves all three collaborators once per instance; instances hold no other state, so every
	 * call works against the shared stores.
	 */
	public IdentityManager() {
		persistor = PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR);
		entityManager = new EntityManager(true);
		systemManager = SystemManager.getInstance();
	}

	/**
	 * Sends a partial dam.catalog entity that carries only the guid and the new esp.group.name.
	 * Version -1 is the form this class uses for every partial update that has not read the stored
	 * version.
	 */
	private void updateCatalogName(String guid, String newname, Credentials creds) throws EspException {
		Entity ent = new Entity(guid, "dam.catalog");
		ent.setVersion(-1);
		ent.addAttribute(new Attribute("esp.group.name", newname));
		ArrayList<Entity> ents = new ArrayList<Entity>();
		ents.add(ent);
		entityManager.updateEntities(ents, creds);
	}

	//collect the catalog attributes needed for catalog creation, with defaults
	Map<String, String> getSqlCatalogAttributeMap(Catalog cat) {
		// Keys are "name" plus the detail tokens. For a catalog named "Photos" with no details,
		// the map holds name, collation set to Collation.DEFAULT_COLLATION and catalogTypeLocale
		// set to the default locale's short code; there is no catalogType key, because its default
		// is null and catalogTokenToAttributes skips null values.
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("name", cat.getName());
		catalogTokenToAttributes(cat, attributes, CatalogDetail.collation, Collation.DEFAULT_COLLATION.toString());
		catalogTokenToAttributes(cat, attributes, CatalogDetail.catalogType, null);
		catalogTokenToAttributes(cat, attributes, CatalogDetail.catalogTypeLocale, CatalogDetail.Locale.getDefaultLocale().locale());

		return attributes;
	}
	
	/**
	 * Renames a catalog that is identified by its catalog id. The new name must not belong to any
	 * other catalog, and a rename to the current name succeeds without writing to the entity
	 * store.
	 */
	public Catalog updateDatabase(Catalog catalog, Credentials creds) throws EspException 
	{
		PortfolioLog.debug("IdentityManager.updateDatabase() invoked.");
		validateCreds(creds);

		// The name and the id are both required: the id finds the catalog and the name is the
		// rename target.
		if (null == catalog || null == catalog.getName() || null == catalog.getCatalogId()) {
			throw new InvalidParameterDataException("catalog is null or invalid");
		}
		
		// The catalog list comes from DB rather than from the entity store, so a catalog entity
		// that has no internal catalog counts as nonexistent here.
		Set<Catalog> cats = listCatalogsInternal();
		Catalog existingCat = null;
		for (Catalog cat : cats) {
			if (catalog.getCatalogId().equals(cat.getCatalogId())) {
				existingCat = cat;
			}
		}
	
		if (null == existingCat) {
			throw new InvalidParameterDataException("The catalog does not exist");
		}

		// The identity check (cat != existingCat) excludes the catalog being renamed, so
		// resubmitting its current name passes this loop.
		for (Catalog cat : cats) {
			if (cat != existingCat && catalog.getName().equals(cat.getName())) {
				throw new InvalidParameterDataException("A catalog with the new name already exists.");
			}
		}
		
		String originalName = existingCat.getName();
		// The entity rename runs while holding the class-wide lock, and is skipped when the name
		// is unchanged.
		synchronized (IdentityManager.class) {
			if (!originalName.equals(catalog.getName())) {
				updateCatalogName(existingCat.getCatalogId(), catalog.getName(), creds);
			}
		}
		
		// The cache entry is refreshed even when the name did not change, which keeps
		// TemporaryCacheManager in step with the returned catalog.
		TemporaryCacheManager.updateCatalogName(catalog.getCatalogId(), catalog.getName());
		return catalog;
	}

	/**
	 * Checks credentials and then hands the path and both flags to
	 * ImplementationUtils.verifyFolder, which produces the returned string.
	 */
	public String verifyFolder(String path, boolean doCreate, boolean doReturnInternalPath, Credentials creds) throws EspException
	{
		PortfolioLog.debug("IdentityManager.verifyFolder() invoked, doCreate = " + doCreate + ", doReturnInternalPath = " + doReturnInternalPath + ", path = " + path);
		validateCreds(creds);
		return ImplementationUtils.verifyFolder(path, doCreate, doReturnInternalPath);
	}
	
	public Set<MediaEngine> listMediaEngines(Credentials creds) throws EspException 
	{
		PortfolioLog.debug("IdentityManager.listMediaEngines() invoked.");
		validateCreds(creds);
		return listMediaEnginesInternal();
	}
	
	/**
	 * Reads engines from DB and wraps any failure in EspException. Built-in engines get their
	 * address rewritten to "localhost", so the address keys built by addressIdentifier compare
	 * them as localhost:port.
	 */
	protected Set<MediaEngine> listMediaEnginesInternal() throws EspException {

		List<MediaEngine> engineList = null;
		try {
			DB db = new DB();
			engineList = db.getMediaEngines();
		} catch (Exception e) {
			throw new EspException(e);
		}

		Set<MediaEngine> engineSet = new HashSet<MediaEngine>();
	    
		for (MediaEngine engine : engineList) {
			if (MediaEngine.eType.BuiltIn.toString().equals(engine.getType())) {
				engine.setAddress("localhost");
			}
			engineSet.add(engine);
		}

		return engineSet;
	}
	
	/**
	 * Builds the case-insensitive key that is used to detect duplicate engines; for example,
	 * address "Render-01" on port 8080 gives "render-01:8080".
	 */
	private String addressIdentifier(MediaEngine engine) {
		String address = engine.getAddress() + ":" + engine.getPort();
	    return address.toLowerCase();		
	}
	
	/**
	 * Adds non-built-in engines whose address:port key is not already taken by an existing engine
	 * or by an earlier engine in the same array. All checks run before the single addEntities
	 * call, so a rejected batch writes nothing.
	 */
	public Set<MediaEngine> addMediaEngines(MediaEngine[] engines, Credentials creds) throws EspException 
	{
		PortfolioLog.debug("IdentityManager.addMediaEngines() invoked.");
		validateCreds(creds);

		HashSet<String> addresses = new HashSet<String>();
		Set<MediaEngine> existingEngines = listMediaEnginesInternal();
		
		for(MediaEngine engine : existingEngines) {
			addresses.add(addressIdentifier(engine));
		}

		ArrayList<Entity> ents = new ArrayList<Entity>();
		for (MediaEngine engine : engines) {
			// HashSet.add returns false for a key that is already present. For example, if
			// "host:9000" exists and the batch holds "HOST:9000", the second key collides and the
			// whole call fails.
			if (!addresses.add(addressIdentifier(engine))) {
				throw new EspException("duplicate address");
			}
			
			if (MediaEngine.eType.BuiltIn.toString().equals(engine.getType())) {
				throw new EspException("can't add built-in media engine");
			}
			ents.add(MediaEngine.createEntity(engine));
		}

		// The returned engines are rebuilt from the persisted entities, so they carry the
		// store-assigned identifiers rather than the caller's input.
		Collection<Entity> newEntities = entityManager.addEntities(ents, creds, false);
		HashSet<MediaEngine> result = new HashSet<MediaEngine>();
		for (Entity ent: newEntities) {
			result.add(MediaEngine.createFromEntity(ent));
		}

		// Engine lookups elsewhere go through MediaEngineManager's cache, which is cleared here
		// after every successful add.
		MediaEngineManager.invalidateMediaEngineCache();
		
		return result;
	}
	/**
	 * Deletes the given engines. The built-in check covers the whole array before deleteEntities
	 * runs, so one built-in engine aborts the batch with nothing deleted.
	 */
	public void deleteMediaEngines(MediaEngine[] engines, Credentials creds) throws EspException 
	{
		PortfolioLog.debug("IdentityManager.deleteMediaEngines() invoked.");
		validateCreds(creds);

		ArrayList<Entity> ents = new ArrayList<Entity>();
		for (MediaEngine engine : engines) {
			if (MediaEngine.eType.BuiltIn.toString().equals(engine.getType())) {
				throw new EspException("can't delete built-in media engine");
			}
			
			ents.add(MediaEngine.createEntity(engine));
		}

		entityManager.deleteEntities(ents, creds);
		MediaEngineManager.invalidateMediaEngineCache();			
	}
	
	/**
	 * Updates engines matched by uuid. A null or empty array returns after the credential check,
	 * and every engine must carry a non-empty uuid.
	 */
	public void updateMediaEngines(MediaEngine[] engines, Credentials creds) throws EspException 
	{
		PortfolioLog.debug("IdentityManager.updateMediaEngines() invoked.");
		validateCreds(creds);
		if (null == engines || 0 == engines.length) {
			return;
		}

		// Maps each existing address key to its engine, so that an update which keeps an engine's
		// own address passes and only an address held by a different uuid is rejected.
		Map<String, MediaEngine> addresses = new HashMap<String, MediaEngine>();
		Set<MediaEngine> existingEngines = listMediaEnginesInternal();
		for (MediaEngine engine : existingEngines) {
			addresses.put(addressIdentifier(engine), engine);
		}

		ArrayList<Entity> entsToUpdate = new ArrayList<Entity>();
		for (MediaEngine engine : engines) {
			String uuid = engine.getUuid();
			if(null == uuid || "".equals(uuid)) throw new EspException("uuid cannot be null or empty.");

			String address = addressIdentifier(engine);
			MediaEngine me = addresses.get(address);
			if (null != me && !uuid.equals(me.getUuid())) {
				throw new EspException("duplicate address");
			}

			// The whole engine is converted, so each entity sent to updateEntities carries the
			// full field set of the caller's object.
			Entity e = MediaEngine.createEntity(engine);
			entsToUpdate.add(e);
		}

		entityManager.updateEntities(entsToUpdate, creds);
		MediaEngineManager.invalidateMediaEngineCache();
	}

	/**
	 * Returns one Role per dam.role entity, each paired with its permission set. An empty store
	 * gives an empty set.
	 */
	public Set<Role> listRoles(Credentials creds) throws EspException {
		PortfolioLog.debug("IdentityManager.listCatalogRolePermissionsForCatalog() invoked.");
		validateCreds(creds);
		Set<Role> retRoles = new HashSet<Role>();
		CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();
		Set<Entity> roleEntities = 
			commonQueries.getEntitiesForDefname("dam.role", 
					Query.makeReturnTemplate(true, true), creds);

		if (roleEntities == null || roleEntities.size() == 0) {
			return retRoles;
		}
		
		// All permission sets are fetched in one relation query over every role guid, and are then
		// matched to roles in memory.
		Entity[] permsets = getPermsetsForRoleEntities(roleEntities, creds);
		for (Entity role : roleEntities) {
			Entity permsetForRole = null;
			// The break leaves only the relation loop, so scanning goes on over later permsets: if
			// two permsets point at the same role, the last one wins. A role with no matching
			// permset gets null.
			for (Entity permset : permsets) {
				Collection<Relation> relations = permset.getRelationsByDefName("esp.permset.role");
				for (Relation relation : relations) {
					if (relation.getTargetEntityGuid().equals(role.getGUID())) {
						permsetForRole = permset;
						break;
					}
				}
			}

			Role roleDTO = Role.createRoleFromEntity(role, permsetForRole);
			retRoles.add(roleDTO);
		}

		return retRoles;
	}

	/**
	 * Sets permission attributes on the single dam.permissions entity linked to the named role.
	 * enabledPerms become "true" and disabledPerms become "false".
	 */
	public void updateRole(String roleName, 
						   UserPermission[] enabledPerms,
						   UserPermission[] disabledPerms,
						   Credentials creds) throws EspException {
		PortfolioLog.debug("IdentityManager.addCatalogRolePermissions() invoked.");
		validateCreds(creds);
		if (null == roleName || "".equals(roleName)) {
			throw new EspException("roleName cannot be null or empty.");
		}

		CommonQueriesIF cq = PersistorFactory.getPersistor().getCommonQueriesIF();
		Entity roleEnt = 
			cq.getUniqueEntityWithUniqueAttribute("dam.role",
				"esp.role.name", roleName, Query.makeReturnTemplate(false, false), 
				null, creds);

		// The role lookup happens before the no-op check, so an unknown role name fails even when
		// both permission arrays are null.
		if (null == roleEnt) {
			throw new EspException("There is no role associated with \"" + roleName + "\"");
		}

		if (null == enabledPerms && null == disabledPerms) {
			return;
		}

		QueryTerm qt = 
			new QueryTerm("query.criterion.relation.sources",
						  "esp.permset.role", "dam.permissions", 
						  new String[] {roleEnt.getGUID()});
		
		Entity[] ents = entityManager.queryForEntities(creds, qt, 
				Query.makeReturnTemplate(true, true), null);
		// Exactly one permset must point at the role; zero or several is treated as an error,
		// because the update below targets a single entity.
		if (null == ents || 0 == ents.length || ents.length > 1) {
			throw new EspException("Error retrieving permset.");
		}
		
		Entity permset = ents[0];
		Set<Attribute> perms = new HashSet<Attribute>();
		// A non-null enabledPerms replaces the empty set, and the disabled attributes are added
		// after it, so both arrays land in one update.
		if (null != enabledPerms) {
			perms = createPermAttributes(enabledPerms, true);
		}
		if (null != disabledPerms) {
			perms.addAll(createPermAttributes(disabledPerms, false));
		}

		List<Entity> entsToUpdate = new ArrayList<Entity>();
		// The update entity carries the version read from the fetched permset, so updateEntities
		// receives the same version that was just read.
		Entity entToUpdate = new Entity();

		entToUpdate.setGUID(permset.getGUID());
		entToUpdate.setVersion(permset.getVersion());
		entToUpdate.setEntityDef("dam.permissions");
		entToUpdate.addAttributes(perms);
		entsToUpdate.add(entToUpdate);

		entityManager.updateEntities(entsToUpdate, creds);
		//invalidate all cached catalog data
		SessionFactory.getInstance().invalidateCatalogDataCache(null, null);

	}

	/**
	 * Returns the names of all media scripts known to MediaScriptManager, read through the shared
	 * entityManager.
	 */
	public Set<String> listMediaScripts(Credentials creds)
			throws EspException {
		PortfolioLog.debug("IdentityManager.updateMediaEngines() invoked.");
		validateCreds(creds);
		return MediaScriptManager.listMediaScriptNames(entityManager, creds);
	}

	/**
	 * Returns the script names linked to the named catalog; ManagerUtils resolves them.
	 */
	public Set<String> listMediaScriptsForCatalog(String catalogName, Credentials creds) throws EspException {
		PortfolioLog.debug("IdentityManager.listMediaScriptsForCatalog() invoked.");
		validateCreds(creds);
		return ManagerUtils.listMediaScriptNamesForCatalog(catalogName, entityManager, creds);
	}
	
	/**
	 * Links or unlinks named media scripts to or from each named catalog through the
	 * dam.media-script.catalog relation. Every name is resolved before any write, so an unknown
	 * catalog or script fails the call with nothing changed.
	 */
	public void updateMediaScriptsForCatalogs(String[] catalogNames, String[] scriptsToEnable, String[] scriptsToDisable, Credentials creds) throws EspException 
	{
		PortfolioLog.debug("IdentityManager.updateMediaScriptsForCatalogs() invoked.");
		validateCreds(creds);

		// An empty catalog list, or two empty script lists, is a no-op that returns once
		// credentials have been checked.
		if (catalogNames == null || catalogNames.length == 0) {
			return;
		} else if ((scriptsToEnable == null || scriptsToEnable.length == 0) &&
				   (scriptsToDisable == null || scriptsToDisable.length == 0)) {
			return;
		}

		// Rejects a script that appears in both lists, because it would be linked and unlinked in
		// the same call; the check compares every pair.
		if (scriptsToEnable != null && scriptsToDisable != null) {
			for (String en : scriptsToEnable) {
				for (String dis : scriptsToDisable) {
					if (dis.equals(en)) {
						throw new InvalidParameterDataException("Same script to be both enabled and disabled.");
					}
				}
			}
		}

		// Refreshes MediaScriptManager's cache before the script queries below.
		MediaScriptManager.updateCache(entityManager, creds);
		Set<String> catGuids = new HashSet<String>();
		// Each catalog name is looked up by exact esp.group.name value; when several entities
		// match, the first one returned is used.
		for (String catName : catalogNames) {
			QueryTerm qt = new QueryTerm("query.criterion.attribute.value-eq", 
					 					 "esp.group.name", "dam.catalog", 
					 					 new String[] {catName}, null);
			
			Entity[] catEnts = 
				entityManager.getPersistor().getQueryIF()
							.queryForEntities(qt, Query.makeReturnTemplate(false, false),
											  null, creds);
			
			if (catEnts.length == 0) {
				throw new InvalidParameterDataException("Invalid catalog name specified.");
			}
			catGuids.add(catEnts[0].getGUID());
		}

		HashMap<String, Entity> nameToScript = new HashMap<String, Entity>();
		String[] allScripts = null;
		// Builds one lookup list: both arrays joined when both are present, otherwise whichever
		// one is non-null.
		if (scriptsToEnable != null && scriptsToDisable != null) {
			ArrayList<String> tmp = new ArrayList<String>();
			for (String s : scriptsToEnable) {
				tmp.add(s);
			}
			for (String s : scriptsToDisable) {
				tmp.add(s);
			}
			allScripts = tmp.toArray(new String[0]);
		} else if (scriptsToEnable != null) {
			allScripts = scriptsToEnable;
		} else {
			allScripts = scriptsToDisable;
		}
		
		for (String script : allScripts) {
			QueryTerm qt = new QueryTerm("query.criterion.attribute.value-eq", 
										 "dam.media-script.name", "dam.media-script", 
										 new String[] {script}, null);
			
			Entity[] ents = 
				entityManager.getPersistor().getQueryIF()
							.queryForEntities(qt, Query.makeReturnTemplate(true, true),
											  null, creds);
			
			if (ents.length == 0) {
				throw new InvalidParameterDataException("Invalid script name specified.");
			}

			Attribute a = ents[0].getAttribute("dam.media-script.name");
			// Scripts are keyed by the name stored on the entity, and the enable and disable loops
			// below look them up by the caller's string.
			nameToScript.put(a.getValue(), ents[0]);				
		}

		// For each script to enable, a relation to every target catalog is added to the fetched
		// entity when missing. Only scripts that gained at least one relation are sent, all in one
		// updateEntities call.
		if (scriptsToEnable != null && scriptsToEnable.length > 0) {
			ArrayList<Entity> entitiesWithRelsToAdd = new ArrayList<Entity>();
			for (String s : scriptsToEnable) {
				boolean wasModified = false;

				Entity scriptEnt = nameToScript.get(s);
				for (String catGuid : catGuids) {
					Relation rel  = new Relation("dam.media-script.catalog",
										  		 scriptEnt, catGuid);
					// getRelation returns non-null when the script already links to that catalog,
					// so re-enabling a linked script adds nothing.
					if (scriptEnt.getRelation(rel) == null) {
						scriptEnt.addRelation(rel);
						wasModified = true;
					}
				}
				if (wasModified) {
					entitiesWithRelsToAdd.add(scriptEnt);
				}
			}
			if (entitiesWithRelsToAdd.size() > 0) {
				entityManager.updateEntities(entitiesWithRelsToAdd, creds);
			}
		}

		// For each script to disable, a slim entity is built that carries the script's guid,
		// version and only the relations that exist now. Catalogs the script is not linked to are
		// skipped.
		if (scriptsToDisable != null && scriptsToDisable.length > 0) {
			ArrayList<Entity> entitiesWithRelsToDelete = new ArrayList<Entity>();
			for (String s : scriptsToDisable) {
				Entity scriptEnt = nameToScript.get(s);
				Entity tmpEnt = null;
				for (String catGuid : catGuids) {
					Relation rel = new Relation("dam.media-script.catalog", scriptEnt, catGuid);
					if (scriptEnt.getRelation(rel) != null) {
						if (tmpEnt == null) {
							tmpEnt = new Entity(scriptEnt.getGUID(), "dam.media-script");
							tmpEnt.setVersion(scriptEnt.getVersion());
						}
						tmpEnt.addRelation(rel);
					}
				}
				if (tmpEnt != null) {
					entitiesWithRelsToDelete.add(tmpEnt);
				}
			}

			if (entitiesWithRelsToDelete.size() > 0) {
				// The batch of slim entities, each listing the relations to drop, is handed to
				// deleteAttributesFromEntities with the flag true; a script linked to none of the
				// catalogs is left out.
				entityManager.deleteAttributesFromEntities(entitiesWithRelsToDelete, creds, true);
			}
		}
	}
	
	/**
	 * Copies one catalog detail into the map under tok.token(). The caller's value wins over
	 * defaultVal, and a key is left absent when both are null.
	 */
	private void catalogTokenToAttributes(Catalog cat, Map<String, String> attributes, CatalogDetail tok, String defaultVal) {
		dalveza.portfolio.server.dto.Attribute attr = cat.getDetail(tok);
		String val = defaultVal;
		if (null != attr) {
			val = attr.getValue();
		}
		if (null != val) {
			attributes.put(tok.token(), val);
		}
	}
	
	/**
	 * Maps a short locale code to the full locale name used as a folder name; unknown or null
	 * codes fall back to the default locale.
	 */
	private String shortLocaleNameToLongLocaleName(String sh) {
		CatalogDetail.Locale locale =
			CatalogDetail.Locale.valueFromLocale(sh);
		if (null == locale) {
			locale = CatalogDetail.Locale.getDefaultLocale();
		}

		return locale.fullName();
	}
	
	/**
	 * Maps a plist "Field Type" string to the integer type stored on FieldDefinition. Unrecognised
	 * or null strings give 1, the same as "Number". The order differs from the list: "URL" gives 4
	 * and "Text Block" gives 5.
	 */
	private int to_datatype(String s) {
		int result = 1;

		if ("Text".equals(s)) {
			result = 0;
		} else if ("Number".equals(s)) {
			result = 1;
		} else if ("Decimal".equals(s)) {
			result = 2;
		} else if ("DateTime".equals(s))  {
			result = 3;
		} else if ("Text Block".equals(s)) {
			result = 5;
		} else if ("URL".equals(s))  {
			result = 4;
		} else if ("Blob".equals(s))  {
			result = 6;
		} else if ("Boolean".equals(s))  {
			result = 7;
		}

		return result;
	}

	/**
	 * Turns a plist hierarchy into NestedValue trees: each string becomes a node, and a list that
	 * follows a string becomes that node's children, built recursively. For example, ["A", ["a1",
	 * "a2"], "B"] gives A with children a1 and a2, then B. A list that comes before any string is
	 * dropped.
	 */
	@SuppressWarnings("unchecked")
	private List<NestedValue> objectListToNestedValueList(List<?> list) {
		List<NestedValue> nestedValueList = new ArrayList<NestedValue>();
		for(int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			if (o instanceof String) {
				nestedValueList.add(new NestedValue((String) o));
			}
			else {
				if (nestedValueList.size() > 0) {
					nestedValueList.get(nestedValueList.size() - 1).setChildren(objectListToNestedValueList((List<Object>) o));
				}
			}
		}
		
		return nestedValueList;
	}

	/**
	 * Builds a FieldDefinition from one plist field dictionary and inserts it for the catalog;
	 * isSystem marks it as a system field. "Field Name" and "Field Type" must be present, because
	 * toString is called on them; every other key is optional and defaults to 0 or false.
	 */
	@SuppressWarnings("unchecked")
	private void insertFieldDefinition(Map<String, Object> field, long catalogId, boolean isSystem, DB db) throws Exception {
		Object o = null;

		String name = field.get("Field Name").toString();
		int datatype = to_datatype(field.get("Field Type").toString());
		boolean multivalued = false;
		o = field.get("Multiple Values Flag");
		if (o != null) {
			multivalued = Boolean.valueOf(o.toString());
		}
		int textLength = 0;
		int decimalDigits = 0;
		boolean displayTime = false;
		boolean predefOnly = false;
		boolean hierarchical = false;

		o = field.get("Text Length");
		if (o != null) {
			textLength = Integer.valueOf(o.toString());
		}

		o = field.get("Decimal Digits");
		if (o != null) {
			decimalDigits = Integer.valueOf(o.toString());
		}

		o = field.get("Display Time Flag");
		if (o != null) {
			displayTime = Boolean.valueOf(o.toString());
		}
	
		o = field.get("Predefined List Only");
		if (o != null) {
			predefOnly = Boolean.valueOf(o.toString());
		}	

		o = field.get("IsHierarchical");
		if (null != o) {
			hierarchical = Boolean.valueOf(o.toString());
		}	

		FieldDefinition fd = new FieldDefinition();
		// A hierarchical field is flagged as having predefined values even when the dictionary
		// lists none.
		if (hierarchical) {
			fd.setHasPredefinedValues(true);
		}
		o = field.get("Predefined Values");
		if (o != null) {
			if (hierarchical) {
				List<NestedValue> nestedValueList = objectListToNestedValueList((List<Object>) (o));
				fd.setNestedPredefinedValues(nestedValueList);
			} else {
				// In a flat field, "Predefined Values" is cast to a list of strings; it also sets
				// the predefined flag, so any non-null list turns it on.
				List<String> predefinedValues = (List<String>)o;
				fd.setPredefinedValues(predefinedValues);
				fd.setHasPredefinedValues(true);
			}
		}

		o = field.get("Default Values");
		if (o != null) {
			List<String> defaultValues = (List<String>) o;
			fd.setDefaultValues(defaultValues);
		}

		fd.setSystemName(name);
		fd.setType(datatype);
		fd.setMultivalued(multivalued);
		fd.setMaxLength(textLength);
		fd.setPrecision(decimalDigits);
		fd.setShowTime(displayTime);
		fd.setUsePredefinedOnly(predefOnly);
		fd.setHierarchical(hierarchical);

		db.insertFieldDefinition(catalogId, fd, isSystem);
	}
	
	/**
	 * Runs initializeGlobalDataInternal inside one DB.Transaction that is bound to a new DB
	 * handle.
	 */
	private static class InitializeGlobalDataTransaction extends DB.Transaction<Void> {
		public InitializeGlobalDataTransaction() {
			super(new DB());
		}

		/**
		 * Returns null because the work is done for its side effects on db.
		 */
		@Override
		public  Void runDatabaseCommands() throws Exception {
			initializeGlobalDataInternal(db);
			return null;
		}
	}

	/**
	 * Seeds or refreshes global metadata definitions and then starts ElasticSearchServer. Failures
	 * are logged rather than thrown, and ElasticSearch is not initialized when the transaction
	 * fails.
	 */
	public static void initializeGlobalData() {
		try {
			new InitializeGlobalDataTransaction().execute();
			ElasticSearchServer.initialize();
		} catch (Exception e) {
			PortfolioLog.error("error initializing global data", e);
		} finally {
			// Clears the DB handle on every path, so a later caller on this thread does not reuse
			// it.
			DB.clearHandle();
		}
	}

	
	/**
	 * Upserts metadata definitions from the English default MetadataItems.plist, keyed by the
	 * "Metadata Label" tag. Existing definitions are updated in place; new ones are inserted along
	 * with their per-language display names from metadata-translation.xml.
	 */
	@SuppressWarnings("unchecked")
	private static void initializeGlobalDataInternal(DB db) throws Exception {
		// The folder is fixed to "English" whatever the server locale is, so global metadata items
		// come from a single plist.
		String settingsDir = Manifest.getDataDirectory() + File.separator + CATALOG_SETTINGS_DIR_NAME + File.separator + "English";
		String defaultDir = settingsDir + File.separator + DEFAULT_DIR_NAME;
		
		//metadata items, which includes metadata definitions and creates global data
		String metadataItemsPath = defaultDir + File.separator + METADATA_ITEMS_PLIST_FILE_NAME;
		Map<String, Object> metadataItems = Plist.load(metadataItemsPath);
		//get translations
		final Map<String, Map<String, String>> metadataDefinitionNames = new HashMap<String, Map<String, String>>();
		// The translation resource is read from the same package as this class; each <item
		// key="..."> holds <tran lang="..." value="..."/> children, which become a
		// language-to-name map per key.
		try(InputStream in = IdentityManager.class.getResourceAsStream("metadata-translation.xml")) {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = docBuilder.parse(in);
			NodeList list = doc.getElementsByTagName("item");
			for(int i = 0; i < list.getLength(); i++) {
				Element el = (Element)list.item(i);
				String tag = el.getAttribute("key");
				Map<String, String> translations = new HashMap<String, String>();

				metadataDefinitionNames.put(tag, translations);
				NodeList translationsXml = el.getElementsByTagName("tran");
				for (int j = 0; j < translationsXml.getLength(); j++) {
					Element trans = (Element)translationsXml.item(j);
					String lang = trans.getAttribute("lang");
					String value = trans.getAttribute("value");
					translations.put(lang, value);
				}
			}
		}

		//load metadata definitions
		List<MetadataDefinition> originalDefs = db.getMetadataDefinitions();
		// Existing definitions are indexed by tag, so a plist item whose label matches an existing
		// tag updates that definition instead of adding a duplicate.
		Map<String, MetadataDefinition> labelToDef = new HashMap<String, MetadataDefinition>();
		for (MetadataDefinition md : originalDefs) {
			labelToDef.put(md.getTag(), md);
		}
		List<Map<String, Object>> itemList = (List<Map<String, Object>>)metadataItems.get("Metadata Mappings");
		for (Map<String,Object> item : itemList) {
			String label = item.get("Metadata Label").toString();
			String displayName = item.get("Metadata Name").toString();

			PortfolioLog.debug("adding metadata item: " + displayName + ", " + label);

			Object tmp = item.get("Data Type");
			// Missing plist keys default to DataType.String, MetadataType.XMP and
			// MultiValueType.NotMultiValued. valueOf below throws for names those enums do not
			// define.
			String dataType = null; if (null != tmp) { dataType = tmp.toString(); }
			if (null == dataType) dataType = DataType.String.toString();

			String metadataType = null;
			tmp = item.get("Metadata Type");
			if (null != tmp) { metadataType = tmp.toString(); }
			if (null == metadataType) metadataType = MetadataType.XMP.toString();

			String multiValueType = null; 
			tmp = item.get("MultiValue Type");
			if (null != tmp) { multiValueType = tmp.toString(); }
			if (null == multiValueType) multiValueType = MultiValueType.NotMultiValued.toString();
			
			String metadataCategory = ""; tmp = item.get("Metadata Category"); if (null != tmp) { metadataCategory = tmp.toString(); }
            // The category becomes a prefix: category "EXIF" with name "Aperture" gives "EXIF -
            // Aperture", and no category gives " - Aperture".
            displayName = metadataCategory + " - " + displayName;
            
            boolean doUpdate = false;
            // A non-null m is the stored definition, so its identity is kept and only the fields
            // set below change.
            MetadataDefinition m = labelToDef.get(label);
            if (null != m) {
            	doUpdate = true;
            } else {
            	m = new MetadataDefinition();
            }
            
			m.setDisplayName(displayName);
			m.setTag(label);
			m.setMetadataType(MetadataType.valueOf(metadataType));
			m.setDataType(DataType.valueOf(dataType));
			m.setMultiValueType(MultiValueType.valueOf(multiValueType));
			// Definitions loaded from the plist are marked non-editable, whether they are inserted
			// or updated.
			m.setIsEditable(false);
			
			if (doUpdate) {
				db.updateMetadataDefinition(m);
			} else {
				// Translated display names are attached only to new definitions; updated ones keep
				// whatever display names they already had.
				Map<String, String> translationsMap = metadataDefinitionNames.get(m.getTag());
				if (null != translationsMap) {
					List<dalveza.portfolio.server.dto.Attribute> attributes = new ArrayList<dalveza.portfolio.server.dto.Attribute>();
					for (Map.Entry<String, String> entry : translationsMap.entrySet()) {
						attributes.add(new dalveza.portfolio.server.dto.Attribute(entry.getKey(), entry.getValue()));
					}
					m.setDisplayNames(attributes.toArray(new dalveza.portfolio.server.dto.Attribute[attributes.size()]));
				}
			
				db.insertMetadataDefinition(m);
			}
		}

	}
	
	/**
	 * Creates a catalog in three stages. It finds or adds the dam.catalog entity, creates the
	 * internal DB catalog and its ElasticSearch index, and then loads settings, fields and
	 * metadata mappings from the plist folder chosen by the requested type and locale.
	 */
	@SuppressWarnings("unchecked")
	public Catalog createCatalog(Catalog newCat, Credentials creds) throws EspException 
	{	
		PortfolioLog.debug("IdentityManager.createCatalog invoked.");
		validateCreds(creds);

		//check if a catalog entity with this name already exists without an internal catalog
		Catalog result = null;
		try {
			// The lookup uses ManagerUtils.getFakeCredentials, so it does not depend on the
			// caller's rights; an UnknownEntityException means no entity has this name yet.
			Entity existingCat = entityManager.getPersistor().getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("dam.catalog", "esp.group.name", newCat.getName(), 
					Query.makeReturnTemplate(true, false), null, ManagerUtils.getFakeCredentials());
			result = Catalog.createCatalogFromEntity(existingCat);
			
			//Check that it is EMPTY
			try {
				// An existing entity may be reused only when it has no internal catalog. If this
				// lookup succeeds, the NotAllowed exception thrown next passes through the catch
				// below, because its fault code is not ItemNotFound.
				new DB().getInternalCatalogIdFromGuid(existingCat.getGUID());
				throw new DamEspException(FaultCode.NotAllowed, "catalog " + newCat.getName() + " is not empty");
			} catch (DamEspException e) {
				if (e.getFaultCode() != FaultCode.ItemNotFound) {
					throw e;
				}
			}
		} catch (UnknownEntityException e) {
			// no catalog entity with this name yet; it is created below
		}
		
		//if catalog entity was not found in db
		if (null == result) {
			// A fresh dam.catalog entity is created with only the name, and the returned Catalog
			// is built from the persisted copy so that it carries the assigned guid.
			Entity catEnt = new Entity();
			catEnt.setEntityDef("dam.catalog");
			catEnt.addAttribute(new Attribute("esp.group.name", newCat.getName()));
			Set<Entity> catEnts = new HashSet<Entity>();
			catEnts.add(catEnt);
			Collection<Entity> newEnts = entityManager.addEntities(catEnts, creds, false);
			result = Catalog.createCatalogFromEntity(newEnts.iterator().next());
		}
		
		//we have a catalog entity to "import", now import it from settings folders into database
		DB db = null;
		try {
			db = new DB();
			// The internal catalog must exist before its numeric id can be read; that id names the
			// ElasticSearch index and keys every DB call that follows.
			db.createInternalCatalog(result);
			
			long internalCatId = db.getInternalCatalogIdFromGuid(result.getCatalogId());
			ElasticSearchServer.createIndex(ElasticSearchServer.indexNameFromCatalogId(internalCatId));
			ElasticSearchServer.createCatalogInfo(result.getCatalogId());

			//read the catalog attributes into a map so we can read them easily
			Map<String, String> am = getSqlCatalogAttributeMap(newCat);

			//figure out which catalog settings folder to use
			String shortLocale = am.get(CatalogDetail.catalogTypeLocale.token());		
			// The short locale picks the settings folder through its full name; for example, an
			// unknown code resolves to the default locale's folder.
			String locale = shortLocaleNameToLongLocaleName(shortLocale);
			String catalogType = am.get(CatalogDetail.catalogType.token());
			String settingsDir = Manifest.getDataDirectory() + File.separator + CATALOG_SETTINGS_DIR_NAME + File.separator + locale;
			String catalogTypesDir = settingsDir + File.separator + CATALOG_TYPES_DIR_NAME;
			String catalogTypeDir = catalogTypesDir + File.separator + catalogType;
			// Canonical paths are compared, so a catalogType such as "../default" that resolves
			// outside catalog-types is rejected before any file is read.
			if (!isWithinFolder(new File(catalogTypesDir), new File(catalogTypeDir))) {
				throw new InvalidParameterDataException("invalid catalog type");
			}
			String defaultDir = settingsDir + File.separator + DEFAULT_DIR_NAME;

			//system fields
			Map<String, Object> systemFields = null;
			// Each of the four plists is looked for in the type folder first; only a
			// FileNotFoundException switches to the same file name in the locale's default folder,
			// and other load errors end the creation.
			try {
				String systemFieldsPath = catalogTypeDir + File.separator + SYSTEM_FIELDS_PLIST_FILE_NAME;
				systemFields = Plist.load(systemFieldsPath);
			} catch (FileNotFoundException e) {
				String defaultSystemFieldsPath = defaultDir + File.separator + SYSTEM_FIELDS_PLIST_FILE_NAME;
				systemFields = Plist.load(defaultSystemFieldsPath);
			}
			
			//catalog properties
			Map<String, Object> catalogProperties = null;
			try {
				String catalogPropertiesPath = catalogTypeDir + File.separator + CATALOG_PROPERTIES_PLIST_FILE_NAME;
				catalogProperties = Plist.load(catalogPropertiesPath);
			} catch (FileNotFoundException e) {
				String defaultCatalogPropertiesPath = defaultDir + File.separator + CATALOG_PROPERTIES_PLIST_FILE_NAME;
				catalogProperties = Plist.load(defaultCatalogPropertiesPath);
			}

			//custom fields
			Map<String, Object> customFields = null;
			try {
				String customFieldsPath = catalogTypeDir + File.separator + CUSTOM_FIELDS_PLIST_FILE_NAME;
				customFields = Plist.load(customFieldsPath);
			} catch (FileNotFoundException e) {
				String defaultCustomFieldsPath = defaultDir + File.separator + CUSTOM_FIELDS_PLIST_FILE_NAME;
				customFields = Plist.load(defaultCustomFieldsPath);
			}
			
			//metadata mappings
			Map<String, Object> mappings = null;
			try {
				String mappingsPath = catalogTypeDir + File.separator + MAPPINGS_PLIST_FILE_NAME;
				mappings = Plist.load(mappingsPath);
			} catch (FileNotFoundException e) {
				String defaultMappingsPath = defaultDir + File.separator + MAPPINGS_PLIST_FILE_NAME;
				mappings = Plist.load(defaultMappingsPath);
			}

			// Options may sit under a "Catalog Options" dictionary or at the top level of
			// CatalogProperties.plist; both layouts are accepted.
			Map<String, Object> propertyMap = (Map<String, Object>)catalogProperties.get("Catalog Options");
			if (null == propertyMap) {
				propertyMap = catalogProperties;
			}

			//cataloging options
			CatalogingOptions options = new CatalogingOptions();
			options.setLocale(shortLocale);
			if (propertyMap.containsKey("Extract Metadata")) {
				// Only a plist boolean true enables the option; a string "true" counts as false.
				options.setExtractMetadata(propertyMap.get("Extract Metadata").equals(Boolean.TRUE));
			}
			if (propertyMap.containsKey("Index Document Text")) {
				options.setIndexDocumentText(propertyMap.get("Index Document Text").equals(Boolean.TRUE));
			}
			// "Path Keywords Criteria" is read without a containsKey check, so the properties
			// plist must define it.
			options.setKeywordsFromPathStyle(Integer.valueOf(propertyMap.get("Path Keywords Criteria").toString()));
			
			if (propertyMap.containsKey("Thumbnail Size")) {
				int thumbnailSize = Integer.valueOf(propertyMap.get("Thumbnail Size").toString());
				// Sizes 0 and 1 stand for the two presets, 112 and 256; any other number is taken
				// as the size itself, for example 180 stays 180.
				switch(thumbnailSize) {
				case 0:
					thumbnailSize = 112;
					break;
				case 1:
					thumbnailSize = 256;
					break;
				// If it's actual value, use it
				}
				options.setThumbnailSize(thumbnailSize);
			}
			
			// When "Master Keywords" is present, its nested dictionary must contain "Parse
			// Phrases".
			if (propertyMap.containsKey("Master Keywords")) {
				Map<String, Object> masterKeywordsPropertyMap = (Map<String, Object>)propertyMap.get("Master Keywords");
				options.setParseKeywords(masterKeywordsPropertyMap.get("Parse Phrases").equals(Boolean.TRUE));
			}
			db.saveCatalogingOptions(internalCatId, options);
						
			//path exclusions
			List<Object> pathExclusionPlistData = (List<Object>)propertyMap.get("Excluded File Names");
			// Excluded file names are passed through as the raw plist list, which is null when the
			// key is absent.
			db.savePathExclusions(internalCatId, pathExclusionPlistData);
			
			//collation
			Collation collation = Collation.fromString(am.get(CatalogDetail.collation.name()));
			// The collation is saved now so that the ElasticSearch mapping below can be built with
			// its name.
			db.saveCollation(internalCatId, collation);

			//system fields
			List<Map<String,Object>> fieldList = (List<Map<String,Object>>)systemFields.get("System Fields");
			// System fields are inserted before custom fields; both need their lists present in
			// the plists, and the field-name cache is refreshed once both are stored.
			for (Map<String,Object> field : fieldList) {
				insertFieldDefinition(field, internalCatId, true, db);
			}
			
			//custom fields
			fieldList = (List<Map<String,Object>>)customFields.get("Custom Fields");
			for (Map<String,Object> field : fieldList) {
				insertFieldDefinition(field, internalCatId, false, db);
			}
			TemporaryCacheManager.updateFieldDefintionNameMaps(result.getCatalogId());
			
			//query table for field definitions to get ids that have been assigned
			List<FieldDefinition> fieldDefs = db.getFieldDefinitions(internalCatId);
			
			// The field definitions are read back after insert so that the ElasticSearch "asset"
			// mapping uses the ids the database assigned.
			JSONObject esMapping = ElasticSearchServer.elasticSearchMappingsForFieldDefinitions(fieldDefs, collation.name());
			ElasticSearchServer.createType(ElasticSearchServer.indexNameFromCatalogId(internalCatId), "asset", esMapping.toString());
			
			// create the 'collection' type
			JSONObject jsonCollectionType = new JSONObject();
			JSONObject fields = new JSONObject();
			// Builds
			// {"collection":{"_parent":{"type":"asset"},"properties":{"collection_id":{"type":"string","store":"yes"},"elementType":{"type":"string","store":"yes"}}}},
			// which makes "collection" a child type of "asset" in the same index.
			jsonCollectionType.put("collection", fields);
				JSONObject parentField = new JSONObject();
				fields.put("_parent", parentField);
					parentField.put("type", "asset");
				JSONObject propertiesField = new JSONObject();
				fields.put("properties", propertiesField);
					JSONObject propertyDef = new JSONObject();
					propertyDef.put("type", "string");
					propertyDef.put("store", "yes");
					propertiesField.put("collection_id", propertyDef);
					propertyDef = new JSONObject();
					propertyDef.put("type", "string");
					propertyDef.put("store", "yes");
					propertiesField.put("elementType", propertyDef);
			ElasticSearchServer.createType(ElasticSearchServer.indexNameFromCatalogId(internalCatId), "collection", jsonCollectionType.toString());
			
			//build up lookup maps
			Map<String, Long> fieldDefIds = db.getFieldDefinitionNameToIdMap(internalCatId);
			Map<String, Long> metadataDefIds = db.getMetadataDefinitionNameToIdMap();

			//load and look up metadata mappings and associate fields from each with Metadata definitions
			Set<String> labels = metadataDefIds.keySet();

			// Each default mapping links a field (by "Field Name") to a metadata definition (by
			// "Code"); entries whose code or field is unknown are logged and skipped.
			List<Map<String, Object>> mappingList = (List<Map<String, Object>>)mappings.get("Default Mappings");
			for (Map<String, Object> item : mappingList) {
				String label = item.get("Code").toString();
				String field = item.get("Field Name").toString();
				
				PortfolioLog.info("adding metadata mapping: " + field + ", " + label);
				if (!labels.contains(label)) {
					PortfolioLog.info(label + " in mappings is not defined in metadata items");
					continue;
				}

				Long fd_id = fieldDefIds.get(field);
				if (null == fd_id) {
					PortfolioLog.info(field + " in mappings is not defined");
					continue;
				}

				Long md_id = metadataDefIds.get(label);
				if (null == md_id) {
					PortfolioLog.info(label + " in mappings is not defined");
				}
				
				MetadataMapping mapping = new MetadataMapping();
				mapping.setFieldDefinitionId(fd_id.toString());
				mapping.setMetadataDefinitionId(md_id.toString());
				
				// Both flags must be plist booleans. Import inserts an extract mapping, export
				// inserts an embed mapping, and when both are set, two rows are written, the
				// second from a clone.
				boolean isImport = Boolean.TRUE.equals(item.get("Import Flag"));
				boolean isExport = Boolean.TRUE.equals(item.get("Export Flag"));
				
				if (isImport) {
					mapping.setType(MetadataMappingType.extract);
					db.insertMetadataMapping(internalCatId, mapping);
				}

				if (isExport) {
					mapping = mapping.clone();
					mapping.setType(MetadataMappingType.embed);
					db.insertMetadataMapping(internalCatId, mapping);
				}
			}
		} catch (Exception e) {
			// FIXME if the creation of the db catalog fails we must remove the domain object
			PortfolioLog.error(e);
			// Any failure after the entity stage is logged and rethrown wrapped, so the caller
			// sees an EspException whatever the cause.
			throw new EspException(e);
		}
		
		return result;
	}

	/**
	 * Creates one user and, if that user is from the directory service, adds them to the
	 * ImportOnly workgroup.
	 */
	public User createUser(User u, Credentials creds) throws EspException {
		return createUser(u, true, creds);
	}
		
	/**
	 * Wraps the single user in a list for createUsersInternal and returns the one user it
	 * produced.
	 */
	public User createUser(User u, boolean addToImportOnlyWorkgroup, Credentials creds)
			throws EspException {
		validateCreds(creds);

		List<User> users = new ArrayList<User>();
		users.add(u);

		Collection<User> result = createUsersInternal(users, false, null, addToImportOnlyWorkgroup, creds);

		return result.iterator().next();
	}

	/**
	 * Creates users in batch order: every user is checked and converted first, then entities,
	 * login identities, catalog memberships and ImportOnly mappings are written, so a rejected
	 * user stops the batch before any write.
	 */
	private Set<User> createUsersInternal(Collection<User> users, boolean addToAllCatalogs, 
										  String accessLevel, boolean addToImportOnlyWorkgroup, Credentials creds) 
	throws EspException {
		validateCreds(creds);

		if (null == users || 0 == users.size()) {
			throw new IllegalArgumentException("Users parameter was null or empty.");
		}

		// Adding to all catalogs needs the role name that each new membership will carry.
		if (addToAllCatalogs && (null == accessLevel || 0 == accessLevel.length())) {
			throw new IllegalArgumentException("access level must be present in order to add users to all catalogs.");
		}

		List<Entity> userEntsToAdd = new ArrayList<Entity>();
		List<AuthenticationIdentity> authsToAdd = new ArrayList<AuthenticationIdentity>();
		List<UserCatalogInfo> catalogMemberships = new ArrayList<UserCatalogInfo>();
		Set<Catalog> allCatalogs = new HashSet<Catalog>();
		if (addToAllCatalogs) {
			allCatalogs = listCatalogs(creds);
		}
		
		IdentityServiceConnectionIF idsvcConnection = null;
		Set<User> ldapUsers = new HashSet<User>();
		
		for (User u : users) {
			stampUserForCreate(u, creds);
			// checkUserName returns a non-empty string when the name is already taken, which
			// rejects the batch.
			String checkedUserName = systemManager.checkUserName(creds, u.getName());
			if (null != checkedUserName && checkedUserName.length() > 0) {
				throw new UniqueAttributeValueAlreadyExistsException("userName already exists");
			}
			// A single identity-service connection is opened lazily and shared by every directory
			// user in the batch; ManagerUtils fills each user from the directory before
			// conversion.
			if (Boolean.TRUE.equals(u.isFromLDAP())) {
				//connect to service if we have not already done so
				if (null == idsvcConnection) {
					idsvcConnection = ManagerUtils.getIdentityServiceConnection(creds, persistor);
				}
				ManagerUtils.updateUserForDirectoryService(idsvcConnection, u);
				ldapUsers.add(u);
			}
			Entity userEntity = User.createEntityFromUser(u);
			// A user that converts to a null entity is skipped entirely: no login identity and no
			// membership is created for it.
			if (null != userEntity) {
				userEntsToAdd.add(userEntity);
				AuthenticationIdentity ident = new AuthenticationIdentity();
				ident.setIdentity(u.getName());
				ident.setCredential(u.getPassword());
				authsToAdd.add(ident);
				if (addToAllCatalogs) {
					for (Catalog c : allCatalogs) {
						catalogMemberships.add(new UserCatalogInfo(u.getName(), c.getName(), accessLevel));
					}
				} else {
					if (null != u.getDefaultCatalog() && !"".equals(u.getDefaultCatalog())) {
						// Without addToAllCatalogs, a user with a default catalog becomes a
						// "Reader" member of it; addToAllCatalogs gives membership in every
						// catalog at accessLevel instead.
						catalogMemberships.add(new UserCatalogInfo(u.getName(), u.getDefaultCatalog(), "Reader"));
					}
				}
			}
		}
		
		// The returned users are rebuilt from the persisted entities, with uuids included.
		Collection<Entity> ents = entityManager.addEntities(userEntsToAdd, creds, false);
		Set<User> result = new HashSet<User>();
		if (null != ents) {
			for (Entity e : ents) {
				result.add(User.createUserFromEntity(e, true));
			}
		}
		
		if (null != authsToAdd && authsToAdd.size() > 0) {
			// Login identities pair each user name with the password from the DTO and are stored
			// by SystemManager separately from the user entity.
			systemManager.addAuthIdentities(creds, authsToAdd.toArray(new AuthenticationIdentity[] {}));
		} 

		if (null != catalogMemberships && 0 < catalogMemberships.size()) {
			addOrUpdateUserCatalogInfo(catalogMemberships.toArray(new UserCatalogInfo[] {}), creds);
		}
		
		//add LDAP users to the ImportOnly workgroup if requested
    	if (!ldapUsers.isEmpty() && addToImportOnlyWorkgroup) {
	    	// Each directory user gets a membership in the ImportOnly workgroup with a null role,
	    	// applied in one mapping update.
	    	Collection<UserGroupMembership> importOnlyMemberships = new ArrayList<UserGroupMembership>();
	    	for (User u : ldapUsers) {
	    		importOnlyMemberships.add(new UserGroupMembership(u.getName(), IdentityMapping.kImportOnlyWorkgroupGuid, null));
	    	}
	    	updateIdentityServiceMappingsFromGroupMembershipInfo(creds, importOnlyMemberships, null);
    	}
    	
		return result;
	}

	
	/**
	 * Batch form of createUser, with ImportOnly workgroup membership enabled for directory users.
	 */
	public Set<User> createUsers(Collection<User> users, Credentials creds)
			throws EspException {
		PortfolioLog.debug("IdentityManager.createUser(User) invoked.");

		return createUsersInternal(users, false, null, true, creds);
	}

	/**
	 * Deletes a named catalog: its watch folders, its entity and user-in-group-role contexts, its
	 * internal DB catalog and its ElasticSearch index. Cache, mobile-upload and session cleanup
	 * follow.
	 */
	public void deleteCatalog(String catalogName, Credentials creds) throws EspException 
	{
		PortfolioLog.debug("IdentityManager.deleteCatalog() invoked.");
		validateCreds(creds);

		// Remove any watch folders for this catalog.
		String catalogId = getCatalogGuid(catalogName);
		// Watch folders are removed by guid first, before the catalog is torn down.
		WatchFolderManager.instance().removeCatalog(catalogId);

		String guid = getCatalogGuid(catalogName);
		String uploadsGuid = GlobalSettingsManager.getMobileUploadsCatalog();
		
		try {
			ArrayList<Entity> ents = new ArrayList<Entity>();
			Entity ent = new Entity();
			ent.setEntityDef("dam.catalog");
			ent.setGUID(catalogId);
			ent.setVersion(-1);
			ents.add(ent);
			
			// The catalog's user-in-group-role contexts are deleted in the same call as the
			// catalog entity.
			Entity[] contexts = getUserInGroupContextsForCatalog(catalogId, creds);
			for (Entity e : contexts) {
				ents.add(e);
			}
			entityManager.deleteEntities(ents, creds);
			// The internal id is read before the internal catalog is deleted, because the index
			// name is derived from it.
			long internalId = new DB().getInternalCatalogIdFromGuid(catalogId);
			new DB().deleteInternalCatalogByGuid(catalogId);
			ElasticSearchServer.deleteIndex(ElasticSearchServer.indexNameFromCatalogId(internalId));
		} catch(Exception e) {
			// Errors in the store, DB or index steps are logged and not rethrown, so the cache and
			// session cleanup below still runs.
			PortfolioLog.error("unable to delete catalog", e);
		}
		
		TemporaryCacheManager.onDeleteCatalog(catalogId);
		
		//If this was the mobile uploads catalog, undo it.
		if (null != guid && guid.equals(uploadsGuid)) {
			// An empty string unsets the mobile uploads catalog when it pointed at the deleted
			// catalog.
			GlobalSettingsManager.setMobileUploadsCatalog("");
		}
		
		//we do this in case, even though the catalog has been deleted from database, 
		//there are users with this catalog set as their default
		Set<String> catalogSet = new HashSet<String>();
		catalogSet.add(catalogId);
		SessionFactory.getInstance().invalidateCatalogDataCache(catalogSet, null);		
	}

	/**
	 * The two gallery-cleanup choices for deleted users; toString gives the phrase that callers
	 * send and that deleteUser compares against.
	 */
	private enum CleanupToken {
		makePrivateGalleriesPublic("make private galleries public"), 
		deletePrivateGalleries("delete private galleries, make read-only galleries public");

		String token;
		CleanupToken(String token) {
			this.token = token;
		}

		public String toString() {
			return token;
		}

	}

	public void deleteUsers(Set<String> userNames, Set<String> cleanupTokens,
			boolean updateIdentityMappings, Credentials creds) throws EspException {
		PortfolioLog.debug("IdentityManager.deleteUsers(Set<String>, Set<String>) invoked.");
		validateCreds(creds);

		// Defaults to making private galleries public; only the delete phrase switches the mode.
		String cleanupToken = CleanupToken.makePrivateGalleriesPublic.toString();

		// Only the first token the iterator yields is examined, and any other value keeps the
		// default.
		if (cleanupTokens != null && cleanupTokens.size() >= 1) {
			Iterator tokenIterator = cleanupTokens.iterator();
			if (tokenIterator.hasNext()) {
				String token = (String) tokenIterator.next();
				if (CleanupToken.deletePrivateGalleries.toString().equals(token)) {
					cleanupToken = CleanupToken.deletePrivateGalleries.toString();
				}
			}
		}

		// Users are deleted one at a time with the same cleanup mode, and the session caches for
		// all of them are invalidated once at the end.
		for (String name : userNames) {
			deleteUser(name, cleanupToken, updateIdentityMappings, creds);
		}

		SessionFactory.getInstance().invalidateCatalogDataCache(null, userNames);
	}

	/**
	 * Returns the asset count of a named catalog from DB, using the internal id in the cached
	 * catalog info; the long count is cast to int.
	 */
	public int getAssetCount(String catalogName, Credentials creds) throws EspException {
		PortfolioLog.debug("IdentityManager.getAssetCount() invoked.");
		validateCreds(creds);

		DB db = null;
		try {
			db = new DB();
			TemporaryCacheManager.CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfoByName(catalogName);
			if (info == null) {
				throw new Exception("CatalogInfo not available");
			}
			int count = (int)db.getAssetCount(info.internalId);
			return count;
		} catch (Exception e) {
			// Any failure, including a catalog missing from the cache, is reported as
			// UnexpectedError.
			throw new DamEspException(FaultCode.UnexpectedError, "Unable to retrieve asset count", e);
		}
	}

	/**
	 * Returns the catalogs for which the caller's session has canAdministerCatalog enabled;
	 * without a session it throws InvalidCredentials.
	 */
	private Set<Catalog> listCatalogsForCatalogAdmin(Credentials creds) throws EspException {
		PortfolioLog.debug("IdentityManager.listCatalogsForCatalogAdmin() invoked.");

		SessionFactory.Session session = SessionFactory.getInstance().getSessionForCredentials(creds);
		if (null == session) {
			throw new DamEspException(FaultCode.InvalidCredentials, "Unable to retrieve session for credentials");
		}

		Set<Catalog> allCatalogs = listCatalogsInternal();
		Set<Catalog> catalogsToReturn = new HashSet<Catalog>();
		Set<CatalogPermissions> catalogPerms = session.getCatalogPermissions(false);

		if (null == allCatalogs || 0 == allCatalogs.size()) {
			return catalogsToReturn;
		}

		// Every catalog is checked against every permission entry; the break stops scanning that
		// entry's permissions once the admin right is found.
		for (Catalog cat : allCatalogs) {
			for (CatalogPermissions catalogPerm : catalogPerms) {
				if (!catalogPerm.getCatalogId().equals(cat.getCatalogId())) {
					continue;
				}
				UserPermission[] userPerms = catalogPerm.getEnabledPermissions();
				for (UserPermission userPerm : userPerms) {
					if (UserPermission.canAdministerCatalog == userPerm) {
						catalogsToReturn.add(cat);
						break;
					}
				}
			}
		}

		return catalogsToReturn;
	}

	/**
	 * Returns the short names of users that have a user-in-group-role context in the named
	 * catalog, using two queries: contexts by catalog, then users by guid.
	 */
	private Set<String> listUsernamesForCatalog(String catalog, Credentials creds)
		throws EspException {
		Set<String> result = new HashSet<String>();
		
		Entity catEnt = PersistorFactory.getPersistor()
		.getCommonQueriesIF()
		.getUniqueEntityWithUniqueAttribute("dam.catalog", 
						 					"esp.group.name", catalog, 
						 					Query.makeReturnTemplate(false, false), 
						 					null, creds);
		QueryTerm qtGetUserInGroupRoleContexts = 
			new QueryTerm("query.criterion.relation.sources",
					      "esp.user-in-group-role-context.group",
					      "esp.user-in-group-role-context",
					      new String[] {catEnt.getGUID()});
		Entity[] uigrContexts = 
			entityManager.queryForEntities(creds, qtGetUserInGroupRoleContexts, 
				Query.makeReturnTemplate(false, true), null);

		Set<String> userGuids = new HashSet<String>();
		if (null != uigrContexts) {
			for (Entity e : uigrContexts) {
				Relation userRelation = e.getSoleRelationByDefName("esp.user-in-group-role-context.user");
				if (null != userRelation) {
					userGuids.add(userRelation.getTargetEntityGuid());
				}
			}
		}
		// The user query runs only when at least one context names a user; names keep their stored
		// case.
		if (userGuids.size() > 0) {
			QueryTerm qtGetUsersForGuids =
				new QueryTerm("query.criterion.entity.guids", null, "dam.user", 
					userGuids.toArray(new String[] {}));
			Entity[] users =
				entityManager.queryForEntities(creds, qtGetUsersForGuids,
					Query.makeReturnTemplate(true, false), null);
			
			for (Entity ent : users) {
				Attribute attr = ent.getAttribute("esp.user.shortname");
				if (attr != null) {
					result.add(attr.getValue());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the requested details for a catalog; catalogs that are not in the cache come back as
	 * "offline".
	 */
	public Catalog getCatalogDetails(String catalogName, CatalogDetail[] detailTokens, Credentials creds) throws EspException 
	{
		PortfolioLog.debug("IdentityManager.getCatalogDetails invoked.");
		validateCreds(creds);

		return getCatalogDetailsInternal(catalogName, detailTokens, creds);
	}

	/**
	 * Fills details only for requested tokens that have a value, and always appends status.
	 * Collation, locale, creation date and disk-preview state are read only when
	 * TemporaryCacheManager holds the catalog, which is also what makes status "online".
	 */
	Catalog getCatalogDetailsInternal(String catalogName, CatalogDetail[] detailTokens, Credentials creds) throws EspException {
		String status = "offline";
		String catalogTypeLocale = null;
		String collation = null;
		String sizeOnDisk = "1"; // TODO -- must calculate sizes in ES and store them it in catalog-info
		String creationDate = null;
		String lastModifiedDate = null;
		String diskPreviewsEnabled = String.valueOf(false);
		int numberOfUsersConnectedWithDesktopClient = 0;

		if (detailTokens == null) {
			throw new IllegalArgumentException("detailTokens parameter was null.");
		}

		Catalog result = new Catalog();

		//status and disk previews status
		try {
			//if we have a cached catalog info, the catalog exists and is online
			TemporaryCacheManager.CatalogInfo catalogInfo = TemporaryCacheManager.getCachedCatalogInfoByName(catalogName);

			DiskPreviewInfo dpi = null;
			if (null != catalogInfo) {
				status = "online";
				dpi = catalogInfo.dpi;
				// Disk previews count as enabled only when the cache has DiskPreviewInfo and it
				// reports them enabled; otherwise the value stays "false".
				diskPreviewsEnabled = String.valueOf(null != dpi && dpi.isDiskPreviewsEnabled());
				collation = new DB().getCollationForCatalog(catalogInfo.internalId);
				CatalogingOptions options = new DB().getCatalogingOptions(catalogInfo.internalId);
				if (null != options) {
					catalogTypeLocale = options.getLocale();
				}
				creationDate = ElasticSearchServer.getCatalogInfoField(catalogInfo.catalogGuid, "date_created");
			}
		} catch(Exception e) {
			throw new DamEspException(FaultCode.UnexpectedError, "error getting catalog details", e);
		}

		int numberOfCatalogMembers = 0;
		// The connected count starts from numberOfUsersConnectedWithDesktopClient, which is 0
		// here, and seated sessions are added to it below.
		int numberOfConnectedUsers = numberOfUsersConnectedWithDesktopClient;
		List<CatalogDetail> detailsList = Arrays.asList(detailTokens);

		//number of members and number of users connected
		if (detailsList.contains(CatalogDetail.numberOfMembers) ||
		    detailsList.contains(CatalogDetail.numberOfUsersConnected)) {
			// Membership is queried only when a member or connected-user count was requested. A
			// connected user is a seated session whose name matches a member name exactly; for
			// example, 3 members with 2 of them seated give 3 and 2.
			Set<String> catalogMembers = listUsernamesForCatalog(catalogName, creds);
			numberOfCatalogMembers = catalogMembers.size();
			
			List<String> webClientUsers = SessionFactory.getInstance().listUsersWithSeatedSessions();
			for (String user : webClientUsers) {
				if (catalogMembers.contains(user)) {
					numberOfConnectedUsers++;
				}
			}	
		}
		result.setName(catalogName);
		ArrayList<dalveza.portfolio.server.dto.Attribute> details = new ArrayList<dalveza.portfolio.server.dto.Attribute>();
		// Each detail is keyed by the enum constant name; numberOfUsersConnected and
		// numberOfMembers are added even when they were not computed, in which case they read 0.
		for (CatalogDetail t : detailTokens) {
			if (t == CatalogDetail.collation && collation != null) {
				details.add(new dalveza.portfolio.server.dto.Attribute(t.name(), collation));
			} else if (t == CatalogDetail.sizeOnDisk && sizeOnDisk != null) {
				details.add(new dalveza.portfolio.server.dto.Attribute(t.name(), sizeOnDisk));
			} else if (t == CatalogDetail.creationDate && creationDate != null) {
				details.add(new dalveza.portfolio.server.dto.Attribute(t.name(), creationDate));
			} else if (t == CatalogDetail.lastModifiedDate && lastModifiedDate != null) {
				details.add(new dalveza.portfolio.server.dto.Attribute(t.name(), lastModifiedDate));
			} else if (t == CatalogDetail.numberOfUsersConnected) {
				details.add(new dalveza.portfolio.server.dto.Attribute(t.name(), String.valueOf(numberOfConnectedUsers)));
			} else if (t == CatalogDetail.numberOfMembers) {
				details.add(new dalveza.portfolio.server.dto.Attribute(t.name(), String.valueOf(numberOfCatalogMembers)));
			} else if (t == CatalogDetail.diskPreviewsEnabled && diskPreviewsEnabled != null) {
				details.add(new dalveza.portfolio.server.dto.Attribute(t.name(), diskPreviewsEnabled));
			} else if (t == CatalogDetail.catalogTypeLocale && catalogTypeLocale != null) {
				details.add(new dalveza.portfolio.server.dto.Attribute(t.name(), catalogTypeLocale));
			}

		}

		details.add(new dalveza.portfolio.server.dto.Attribute(CatalogDetail.status.name(), status));

		result.setDetails(details.toArray(new dalveza.portfolio.server.dto.Attribute[details.size()]));
		return result;
	}


	/**
	 * Lists the user-to-catalog-role memberships of the named catalogs, with default-catalog flag
	 * and online status. Names that do not resolve to exactly one catalog are skipped, and an
	 * empty result comes back when nothing resolves or no user is found.
	 */
	public Set<UserCatalogInfo> getUserCatalogInfoForCatalogs(String[]catalogNames, Credentials creds) throws EspException {
		validateCreds(creds);
		if (null == catalogNames || 0 == catalogNames.length) {
			throw new EspException("At least one catalog name must be provided.");
		}

		List<Entity> catalogs = new ArrayList<Entity>();
		Set<String> catalogGuids = new HashSet<String>();
		QueryTerm qtGetCatalogsForNames = null;
		Entity[] ents = null;
		
		for (String catalogName : catalogNames) {
			qtGetCatalogsForNames = new QueryTerm("query.criterion.attribute.value-eq", 
												  "esp.group.name", "dam.catalog", 
												  new String[] {catalogName});
			ents = 
				entityManager.queryForEntities(creds, qtGetCatalogsForNames, 
					Query.makeReturnTemplate(true, false), null);
			if (null != ents && 1 == ents.length) {
				catalogs.add(ents[0]);			
				catalogGuids.add(ents[0].getGUID());
			}
		}
		
		if (0 == catalogGuids.size()) {
			return new HashSet<UserCatalogInfo>();
		}

		// One relation query collects the contexts of every resolved catalog together.
		QueryTerm qtGetUserInGroupRoleContexts = 
			new QueryTerm("query.criterion.relation.sources",
						  "esp.user-in-group-role-context.group",
						  "esp.user-in-group-role-context",
						  catalogGuids.toArray(new String[] {}));

		Entity[] uigrContexts = entityManager.queryForEntities(creds, qtGetUserInGroupRoleContexts,
    														   Query.makeReturnTemplate(false, true), null);

		Set<String> roleGuids = new HashSet<String>();
		Set<String> userGuids = new HashSet<String>();
		if (null != uigrContexts) {
			for (Entity e : uigrContexts) {
				Relation roleRelation = e.getSoleRelationByDefName("esp.user-in-group-role-context.role");
				Relation userRelation = e.getSoleRelationByDefName("esp.user-in-group-role-context.user");
				if (null != roleRelation) {
					roleGuids.add(roleRelation.getTargetEntityGuid());
				}
				if (null != userRelation) {
					userGuids.add(userRelation.getTargetEntityGuid());
				}
			}
		}
		
		if (0 == userGuids.size()) {
			return new HashSet<UserCatalogInfo>();
		}
		
		QueryTerm qtGetUsersForGuids = 
			new QueryTerm("query.criterion.entity.guids", null, "dam.user", 
						  userGuids.toArray(new String[] {}));
		Entity[] users = 
			entityManager.queryForEntities(creds, qtGetUsersForGuids,
										   Query.makeReturnTemplate(true, false), null);

		QueryTerm qtGetRolesForGuids =
			new QueryTerm("query.criterion.entity.guids", null, "dam.role",
						  roleGuids.toArray(new String[] {}));
		Entity[] roles =
			entityManager.queryForEntities(creds, qtGetRolesForGuids,
				Query.makeReturnTemplate(true, false), null);

		// namesByGuid holds catalog names, role names and lower-cased user names in one map, all
		// keyed by entity guid; user names in their stored case go to namesByGuidWithCase.
		Map<String, String> namesByGuid = new HashMap<String, String>();
		Map<String, String> namesByGuidWithCase = new HashMap<String, String>();
		Map<String, Entity> usersByName = new HashMap<String, Entity>();

		if (null != catalogs) {
			for (Entity e : catalogs) {
				Attribute a = e.getAttribute("esp.group.name");
				if (null != a) {
					namesByGuid.put(e.getGUID(), a.getValue());
				}
			}
		}
		if (null != roles) {
			for (Entity e : roles) {
				Attribute a = e.getAttribute("esp.role.name");
				if (null != a) {
					namesByGuid.put(e.getGUID(), a.getValue());
				}
			}
		}
		Set<String> onlineUsers = new HashSet<String>();
		if (null != users) {
			for (Entity e : users) {
				Attribute a = e.getAttribute("esp.user.shortname");
				if (null != a) {
					namesByGuidWithCase.put(e.getGUID(), a.getValue());
					// Lower-cased names key the user map and the session check, so "Alice" and
					// "alice" count as the same user.
					String s = a.getValue().toLowerCase();
					namesByGuid.put(e.getGUID(), s);
					usersByName.put(s, e);
					
					//check if user has an active session
					if (SessionFactory.getInstance().hasSessionOfType(s, SessionFactory.SessionType.Regular)) {
						onlineUsers.add(s);
					}
				}
			}
		}
		Set<UserCatalogInfo> result = new HashSet<UserCatalogInfo>();
		if (null != uigrContexts) {
			String roleName = null;
			Relation roleRelation = null;
			for (Entity e : uigrContexts) {
				Relation catalogRelation = e.getSoleRelationByDefName("esp.user-in-group-role-context.group");
				Relation userRelation = e.getSoleRelationByDefName("esp.user-in-group-role-context.user");
				roleRelation = e.getSoleRelationByDefName("esp.user-in-group-role-context.role");
				
				String userNameWithCase = namesByGuidWithCase.get(userRelation.getTargetEntityGuid());
				String userName = namesByGuid.get(userRelation.getTargetEntityGuid());
				String catalogName = namesByGuid.get(catalogRelation.getTargetEntityGuid());
				roleName = namesByGuid.get(roleRelation.getTargetEntityGuid());
					
				boolean defaultCat = false;
				Entity userEnt = usersByName.get(userName);
				Attribute a = userEnt.getAttribute("dam.user.defaultCatalog");
				// The default flag is set only when the user's defaultCatalog equals the catalog
				// name exactly.
				if (null != a && catalogName.equals(a.getValue())) {
					defaultCat = true;
				}
				// The reported name keeps the stored case, while the lookups above use the
				// lower-cased form.
				UserCatalogInfo catInfo = new UserCatalogInfo(userNameWithCase, catalogName, roleName, defaultCat);
				String status = UserCatalogInfo.UserStatus.offline.toString();
				if (onlineUsers.contains(userName)) {
					status = UserCatalogInfo.UserStatus.online.toString();
				}
				catInfo.setUserStatus(status);
				result.add(catInfo);
			}
		} 
		return result;
	}

	/**
	 * Maps user guids to short names in one lookup; a null collection gives an empty set.
	 */
	public Set<String> getUserNamesForUserGuids(Collection<String> userGuids, Credentials creds) throws EspException {
		Set<String> results = new HashSet<String>();
		Set<String> users = new HashSet<String>();
		if (null != userGuids) {
			users.addAll(userGuids);
		}
		CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();
		if (null != userGuids) {
			Set<Entity> usersFromDb =
				commonQueries.getEntitiesForGuids("dam.user", users, 
												  Query.makeReturnTemplate(true, false), true, creds);
			if (null != usersFromDb) {
				for (Entity e : usersFromDb) {
					results.add(e.getAttributeValueString("esp.user.shortname"));
				}
			}
		}
		
		return results;
	}
	
	/**
	 * Finds the guids of the dam.catalog entities whose esp.group.user relation points at the
	 * user.
	 */
	public List<String> getGroupGuidsForUserGuid(String userGuid, Credentials creds) throws EspException {
		QueryTerm qt = new QueryTerm("query.criterion.relation.sources",
									 "esp.group.user","dam.catalog",
									 new String[] {userGuid});
		String[] groupGuids = getEntityManager().queryForGuids(creds, qt, null);
		return Arrays.asList(groupGuids);
	}
	
	/**
	 * Directory users made by the identity service update: each dam.user entity carries its
	 * password hash as "pw", which becomes the user's login identity.
	 */
	public Collection<Entity> addUsers(Credentials creds, Collection<Entity> entities) throws EspException {
		// Each identity pairs esp.user.shortname with "pw", and "pw" is cleared before the
		// entities are added, so the stored user entity does not carry it.
		validateCreds(creds);
		List<AuthenticationIdentity> auths = new ArrayList<AuthenticationIdentity>();
		for (Entity e : entities) {
			AuthenticationIdentity ident = new AuthenticationIdentity();
			ident.setIdentity(e.getAttributeValueString("esp.user.shortname"));
			ident.setCredential(e.getAttributeValueString("pw"));
			e.clearAttribute("pw");
			auths.add(ident);
		}
		Collection<Entity> added = entityManager.addEntities(entities, creds, false);
		// the update runs as the administrator without a login session, which the system
		// manager's access check would ask for
		new AddAuthIdentitiesTransaction(persistor, auths.toArray(new AuthenticationIdentity[] {}), creds).doTransaction();
		return added;
	}

	/**
	 * Adds the given entity as-is, after the credential check, and returns the persisted copy.
	 */
	public Entity createGroup(Credentials creds, Entity creatingGroup) throws EspException {
		validateCreds(creds);
		return entityManager.addEntity(creatingGroup, creds, false);
	}

	/**
	 * A user added with a "role" relation becomes a member of the catalog in that role; without
	 * one, only a member of the group.
	 */
	public void updateUsersInGroup(Credentials creds, String groupGuid, Collection<Entity> addEntities,
			Set<String> removeGuids) throws EspException {
		// Removals run before additions, so a user in both lists ends up added.
		removeUsersFromGroup(creds, groupGuid, removeGuids);
		if (null == addEntities) {
			return;
		}
		List<UserCatalogInternalInfo> infos = new ArrayList<UserCatalogInternalInfo>();
		Entity groupUpdate = new Entity();
		groupUpdate.setGUID(groupGuid);
		groupUpdate.setEntityDef("dam.catalog");
		groupUpdate.setVersion(-1);
		for (Entity e : addEntities) {
			// The relation def named by DEFAULT_ROLE_MOCK_USER_RELATIONDEF carries the role; when
			// it is present, the first such relation's target becomes the role guid of a
			// user-catalog-role record.
			Collection<Relation> roles = e.getRelationsByDefName(DEFAULT_ROLE_MOCK_USER_RELATIONDEF);
			if (null == roles || roles.isEmpty()) {
				groupUpdate.addRelation(new Relation("esp.group.user", null, e.getGUID()));
			} else {
				UserCatalogInternalInfo info = new UserCatalogInternalInfo();
				info.setUserUuid(e.getGUID());
				info.setCatalogUuid(groupGuid);
				info.setRoleUuid(roles.iterator().next().getTargetEntityGuid());
				infos.add(info);
			}
		}
		// The catalog update is sent only when at least one role-less user was added as a plain
		// group member.
		if (null != groupUpdate.getRelations() && groupUpdate.getRelations().length > 0) {
			entityManager.updateEntities(Collections.singletonList(groupUpdate), creds);
		}
		addOrUpdateUserCatalogInternalInfo(infos.toArray(new UserCatalogInternalInfo[] {}), creds);
	}

	/**
	 * Removes users by guid from the catalog without touching identity mappings; null or empty
	 * input does nothing.
	 */
	public void removeUsersFromGroup(Credentials creds, String groupGuid, Collection<String> removePrincipals)
			throws EspException {
		if (null != removePrincipals && !removePrincipals.isEmpty()) {
			removeUsersByUuidFromCatalog(groupGuid, removePrincipals.toArray(new String[] {}), false, creds);
		}
	}

	/**
	 * Returns the catalogs whose group relation points at the user; the result is the same whether
	 * or not includeNested is set.
	 */
	public Collection<String> getGroupsForUser(Credentials creds, String userGuid, boolean includeNested)
			throws EspException {
		return getGroupGuidsForUserGuid(userGuid, creds);
	}

	/**
	 * Resolves guids to short names and deletes those users with the default gallery cleanup and
	 * without identity-mapping changes.
	 */
	public void deleteUsers(Credentials creds, Collection<String> removePrincipals) throws EspException {
		deleteUsers(getUserNamesForUserGuids(removePrincipals, creds), null, false, creds);
	}

	/**
	 * Removes named users from a catalog and adds directory-service exclusions for the removed
	 * directory users. Names that do not match exactly one user are skipped, and an empty name
	 * array returns before the catalog name is checked.
	 */
	public void removeUsersFromCatalog(String catalogName, String[] userNames, Credentials creds) throws EspException {
		validateCreds(creds);
		if(null == userNames || 0 == userNames.length) return;

		if(null == catalogName) throw new EspException("catalogName must be provided.");

		Entity catalogEntity = 
			PersistorFactory.getPersistor().getCommonQueriesIF()
							.getUniqueEntityWithUniqueAttribute("dam.catalog", "esp.group.name", catalogName, 
															    Query.makeReturnTemplate(true, false), null, creds);

		Set<Entity> users = new HashSet<Entity>();
		Entity[] ents = null;
		QueryTerm qtGetUsersForName = null;
		for (String userName : userNames) {
			qtGetUsersForName = 
				new QueryTerm("query.criterion.attribute.value-eq", "esp.user.shortname", 
							  "dam.user", new String[] {userName});
			ents = 
				entityManager.queryForEntities(creds, qtGetUsersForName, 
										       Query.makeReturnTemplate(true, false), null);
			if (null != ents && 1 == ents.length) {
				users.add(ents[0]);
			}
		}
		removeUsersFromCatalogInternal(catalogEntity, users, true, creds);
	}

	/**
	 * Guid-based form of removeUsersFromCatalog; adjustIdentityMappings decides whether removed
	 * directory users get exclusion mappings.
	 */
	public void removeUsersByUuidFromCatalog(String catalogGuid, String[] userGuids, 
											 boolean adjustIdentityMappings, Credentials creds) throws EspException {
		validateCreds(creds);
		if(null == userGuids || 0 == userGuids.length) return;

		if(null == catalogGuid) throw new EspException("catalogGuid must be provided.");

		CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();
		Entity catalogEntity = 
			commonQueries.getEntityForGuid("dam.catalog", catalogGuid, 
                                           Query.makeReturnTemplate(true, false), true, creds);

		Set<String> s = new HashSet<String>();
		for (String guid : userGuids) {
			s.add(guid);
		}
		Set<Entity> ents = 
			commonQueries.getEntitiesForGuids("dam.user", s, 
											  Query.makeReturnTemplate(true, false), true, creds);

		removeUsersFromCatalogInternal(catalogEntity, ents, adjustIdentityMappings, creds);
	}
	

	/**
	 * Clears the default catalog of each user whose default is this catalog, deletes their
	 * contexts for this catalog, drops the matching esp.group.user relations, optionally records
	 * directory exclusions, and invalidates those users' cached data.
	 */
	private void removeUsersFromCatalogInternal(Entity catalogEntity, Set<Entity> ents, 
												boolean adjustIdentityMappings, Credentials creds) throws EspException {
		Collection<UserGroupMembership> exclusions = new ArrayList<UserGroupMembership>();

		String catalogName = catalogEntity.getAttributeValueString("esp.group.name");
		if (null != ents) {
			//check if a user's default catalog is being removed - if so, remove that info as well
			Set<Entity> defaultCatalogUpdate = new HashSet<Entity>();
			for (Entity e : ents) {
				Attribute a = e.getAttribute("dam.user.defaultCatalog");
				if (null != a && catalogName.equals(a.getValue())) {
					Entity update = new Entity();
					update.setGUID(e.getGUID());
					update.setVersion(e.getVersion());
					update.setEntityDef(e.getEntityDef());
					// The update carries the attribute with a null value; this set is later passed
					// to deleteAttributesFromEntities.
					update.addAttribute(new Attribute("dam.user.defaultCatalog", null));
					defaultCatalogUpdate.add(update);
				}		

				//we aren't going to update this yet, but if a removed user is an ldap user,
				//we are going to want to auto-add them to an exclusion workgroup
				if ("true".equals(e.getAttributeValueString("dam.user.fromLdap"))) {
					String accountName = e.getAttributeValueString("esp.user.shortname");
					UserGroupMembership ugm = new UserGroupMembership(accountName, catalogEntity.getGUID(), null);
					exclusions.add(ugm);
				}
			}
			String[] userGuids = new String[ents.size()];
			
			int i = 0;
			for (Entity user : ents) {
				userGuids[i++] = user.getGUID();
			}
			
			QueryTerm qtGetUIGRContextsByUserGuids =
				new QueryTerm("query.criterion.relation.sources", 
							  "esp.user-in-group-role-context.user", "esp.user-in-group-role-context", 
							  userGuids);
			QueryTerm qtGetUIGRContextsByCatalogGuid =
				new QueryTerm("query.criterion.relation.sources",
							  "esp.user-in-group-role-context.group", "esp.user-in-group-role-context",
							  new String[] {catalogEntity.getGUID()});
			// The AND of the two relation queries selects the contexts that belong both to one of
			// these users and to this catalog.
			QueryTerm qtAnd = 
				new QueryTerm("query.operator.AND", null, "esp.user-in-group-role-context",
							  new QueryTerm[] {qtGetUIGRContextsByUserGuids, qtGetUIGRContextsByCatalogGuid});
			
			Entity[] contextEntities = 
				entityManager.queryForEntities(creds, qtAnd, 
											   Query.makeReturnTemplate(false, false), null);
			// Group relations are removed only when at least one context was found, and then for
			// every user in the set.
			if (null != contextEntities && 0 < contextEntities.length) {
				entityManager.deleteEntities(Arrays.asList(contextEntities), creds);
				
				Entity catRemoveRelations = new Entity();
				catRemoveRelations.setGUID(catalogEntity.getGUID());
				catRemoveRelations.setVersion(-1);
				catRemoveRelations.setEntityDef("dam.catalog");
				for (String userGuid : userGuids) {
					Relation r = new Relation("esp.group.user", catRemoveRelations, userGuid);
					catRemoveRelations.addRelation(r);
				}
				
				Collection<Entity> catRemoveRelationsCollection = new ArrayList<Entity>();
				catRemoveRelationsCollection.add(catRemoveRelations);
				entityManager.deleteAttributesFromEntities(catRemoveRelationsCollection, creds, true);				
			}
			if (null != defaultCatalogUpdate && 0 < defaultCatalogUpdate.size()) {
				entityManager.deleteAttributesFromEntities(defaultCatalogUpdate, creds);
			}
			
			//add workgroup exclusions for removed LDAP users
			if (adjustIdentityMappings && exclusions.size() > 0) {
				try {
					// Mapping failures are logged and do not undo the removal.
					updateIdentityServiceMappingsFromGroupMembershipInfo(creds, null, exclusions);
				} catch (Exception e) {
					PortfolioLog.error("Unable to add identity mapping exclusions", e);
				}
			}
		
			Set<String> userSet = new HashSet<String>();
			for (Entity e : ents) {
				userSet.add(e.getAttributeValueString("esp.user.shortname"));
			}
			SessionFactory.getInstance().invalidateCatalogDataCache(null, userSet);		
		}
	}
	
	/**
	 * Updates users found by uuid or, failing that, by name case-insensitively. It applies
	 * renames, password changes, default catalogs and moves into or out of directory-service
	 * management, then returns the users as re-read from the store.
	 */
	public Set<User> updateUsers(User[] users, Credentials creds) throws EspException {
		validateCreds(creds);
		if (null == users || 0 == users.length) {
			throw new EspException("No users specified to update.");
		}
		
		List<Entity> usersToUpdate = new ArrayList<Entity>();
		Map<String, AuthenticationIdentity> identsToUpdate = new HashMap<String, AuthenticationIdentity>();
		Set<String> userGuids = new HashSet<String>();
		Set<UserCatalogInfo> ucis = new HashSet<UserCatalogInfo>();
		IdentityServiceConnectionIF idsvcConnection = null;
		Set<Entity> promotedUsers = new HashSet<Entity>();
		Set<Entity> demotedUsers = new HashSet<Entity>();

		for (User u : users) {
			String guid = u.getUuid();
			String userName = u.getName();
			String password = u.getPassword();
			if (null == guid && null == userName) {
				throw new EspException("Guid or username must be specified in order to update a user.");
			}
			
			// The DTO's modifier and timestamp are stamped before conversion, so they are included
			// in the entity update.
			stampUserForUpdate(u, creds);
			
			CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();
			Entity entFromDb = null;
			if (null != guid) {
				// A user is looked up by uuid when one is given, or else by a case-insensitive
				// name match.
				entFromDb = commonQueries.getEntityForGuid("esp.user", u.getUuid(), 
														   Query.makeReturnTemplate(true, false), true, 
														   creds);
			} else {
				entFromDb =
					commonQueries.getUniqueEntityWithUniqueAttribute("dam.user",
							"esp.user.shortname", u.getName(), Query.makeReturnTemplate(true, false), 
							QueryOptions.CASE_INSENSITIVE_OPTION, creds);
			}

			Attribute userNameAttr = entFromDb.getAttribute("esp.user.shortname");
			String nameFromDb = null != userNameAttr ? userNameAttr.getValue() : null;

			// Each stored user may appear once per call; a second entry with the same guid rejects
			// the call.
			if (!userGuids.add(entFromDb.getGUID())) {
				throw new EspException("You cannot update the same user twice in the same updateUsers transaction.");
			}
			
			//check if administrator is being renamed
			if ("administrator".equals(nameFromDb) && null != userName && !userName.equals("administrator")) {
				throw new EspException("administrator user name cannot be changed.");
			}
			
			//determine whether the user is being promoted to LDAP or demoted from LDAP
			boolean wasLdapUser = ("true".equals(entFromDb.getAttributeValueString("dam.user.fromLdap")));
			// isFromLDAP is a Boolean, so null means neither promotion nor demotion; for example,
			// an existing directory user sent with null stays a directory user.
			boolean isPromotingToLdap = ((false == wasLdapUser) && (Boolean.TRUE.equals(u.isFromLDAP())));
			boolean isDemotingFromLdap = ((true == wasLdapUser) && (Boolean.FALSE.equals(u.isFromLDAP())));
			boolean isChangingName = ((null != userName) && (false == userName.equals(nameFromDb)));
			
			if (isChangingName) {
				String checkedUserName = systemManager.checkUserName(creds, u.getName());
				if (null != checkedUserName && checkedUserName.length() > 0) {
					throw new UniqueAttributeValueAlreadyExistsException("userName already exists");
				}
			}
			
			// prevent renaming a directory service user
			if (wasLdapUser && false == isDemotingFromLdap && isChangingName) {
				throw new EspException("Changing the name of a directory service user is not allowed.");
			}
			
			if (isPromotingToLdap) {
				//connect to service if we have not already done so
				if (null == idsvcConnection) {
					idsvcConnection = ManagerUtils.getIdentityServiceConnection(creds, persistor);
				}
				ManagerUtils.updateUserForDirectoryService(idsvcConnection, u);
			}

			Entity userEntity = User.createEntityFromUser(u);
			if (null == userEntity) {
				throw new IllegalArgumentException("User translated to a null entity");
			}
			usersToUpdate.add(userEntity);

			//we are only changing the password or username if we have a delta, otherwise nothing to do
			if ((null != password || null != userName) && (null != password || isChangingName)) {
				AuthenticationIdentity ident = new AuthenticationIdentity();
				ident.setCredential(password); //might be null and that's ok
				ident.setIdentity(userName);
				identsToUpdate.put(nameFromDb, ident);
			}
			
			if (null != u.getDefaultCatalog() && !"".equals(u.getDefaultCatalog())) {
				// A default catalog also makes the user a "Reader" member flagged as default,
				// using the new name when one is given.
				ucis.add(new UserCatalogInfo(null != userName ? userName : nameFromDb, u.getDefaultCatalog(), "Reader", true));
			}
			
			if (isPromotingToLdap) {
				promotedUsers.add(entFromDb);
			} else if (isDemotingFromLdap) {
				demotedUsers.add(entFromDb);
			}
			
			
		}
		
		//update the entities first
		entityManager.updateEntities(usersToUpdate, creds);
		
		//handle demotions by removing dam.user.ldapSourceDN and dam.user.identSvcUuid
		Collection<Entity> entitiesForDeleteAttributes = new HashSet<Entity>();
		// Demoted users get a slim entity that lists dam.user.ldapSourceDN and
		// dam.user.identSvcUuid for attribute removal.
		for (Entity entity : demotedUsers) {
			Entity e = new Entity();
			e.setEntityDef("dam.user");
			e.setGUID(entity.getGUID());
			e.addAttribute(new Attribute("dam.user.ldapSourceDN", ""));
			e.addAttribute(new Attribute("dam.user.identSvcUuid", ""));
			e.setVersion(-1);
			entitiesForDeleteAttributes.add(e);
		}
		if (!entitiesForDeleteAttributes.isEmpty()) {
			entityManager.deleteAttributesFromEntities(entitiesForDeleteAttributes, creds);
		}
		
		// Catalog info is written after the entity update, and login identities are updated after
		// that.
		addOrUpdateUserCatalogInfo(ucis.toArray(new UserCatalogInfo[] {}), creds);
		if (null != identsToUpdate && 0 < identsToUpdate.size()) {
			systemManager.updateAuthIdentities(creds, identsToUpdate);
		}
		
		//handle promotions and demotions after entitities updated
		adjustMappingsForUpdatedUsers(creds, promotedUsers, demotedUsers);
		
		QueryTerm qtGeEntsForGuids = 
			new QueryTerm("query.criterion.entity.guids", null, "dam.user", 
						  userGuids.toArray(new String[] {}));
		Entity[] ents = entityManager.queryForEntities(creds, qtGeEntsForGuids, 
				Query.makeReturnTemplate(true, false), null);
		Set<User> result = new HashSet<User>();
		for (Entity e : ents) {
			result.add(User.createUserFromEntity(e, true));
		}
		return result;
	}
	
	/**
	 * 
	 * @param uigc a dam.user-in-group-context entity with may have group and role relationships
	 * @param user the dam.user entity, must have esp.user.shortname attribute
	 * @return a UserGroupMembership build with data from the UIGC, using the user's shortname
	 */
	private UserGroupMembership createUserGroupMembershipFromEntities(Entity uigc, Entity user) {
		return new UserGroupMembership(user.getAttributeValueString("esp.user.shortname"), 
								       uigc.getSoleRelationTargetGUID("esp.user-in-group-role-context.group"), 
								       uigc.getSoleRelationTargetGUID("esp.user-in-group-role-context.role"));
	}
	
	private UserGroupMembership createRemoveFromAllUserGroupMembership(Entity user) {
		return new UserGroupMembership(user.getAttributeValueString("esp.user.shortname"),
									   "*", "");
	}
	
	/**
	 * Promoted users get a mapping for each catalog context they already hold plus ImportOnly.
	 * Demoted users lose "*" along with the AllWorkgroups and ImportOnly workgroups. Failures are
	 * logged so that the user update still stands.
	 */
	private void adjustMappingsForUpdatedUsers(Credentials creds, Set<Entity> promotedUsers, Set<Entity> demotedUsers) throws EspException {
		Set<UserGroupMembership> toAdd = new HashSet<UserGroupMembership>();
		Set<UserGroupMembership> toDelete = new HashSet<UserGroupMembership>();
		
		//for promoted users, add a mapping in the Import-Only workgroup and 
		//for each existing user->catalog mapping in user->group mappings, add a workgroup mapping
		for (Entity user : promotedUsers) {
			// Contexts are fetched with relations, because the memberships are built from their
			// group and role targets.
			Entity[] UIGCs = getUserInGroupContextsForUser(user.getGUID(), true, creds);
			if (UIGCs == null) {
				continue;
			}
			for (Entity uigc : UIGCs) {
				toAdd.add(createUserGroupMembershipFromEntities(uigc, user));
			}
			String accountName = user.getAttributeValueString("esp.user.shortname");
			toAdd.add(new UserGroupMembership(accountName, IdentityMapping.kImportOnlyWorkgroupGuid, ""));
		}
		
		//for demoted users, remove all mappings for all workgroups
		for (Entity user : demotedUsers) {
			toDelete.add(createRemoveFromAllUserGroupMembership(user));
			String accountName = user.getAttributeValueString("esp.user.shortname");
			toDelete.add(new UserGroupMembership(accountName, IdentityMapping.kAllWorkgroupsWorkgroupGuid, ""));
			toDelete.add(new UserGroupMembership(accountName, IdentityMapping.kImportOnlyWorkgroupGuid, ""));
		}
		
		if (!toAdd.isEmpty() || !toDelete.isEmpty()) {
			try {
				updateIdentityServiceMappingsFromGroupMembershipInfo(creds, toAdd, toDelete);
			} catch (Exception e) {
				PortfolioLog.error("Unable to update identity mappings", e);
			}
		}
	}
	
	/**
	 * Returns the user's user-in-group-role contexts; getRelations controls whether relations come
	 * back.
	 */
	private Entity[] getUserInGroupContextsForUser(String userUUID, boolean getRelations, 
			Credentials creds) throws EspException {
		if (userUUID == null) {
			throw new IllegalArgumentException("user UUIS cannot be null");
		}
		
		QueryTerm qtGetGroupRoleContexts =
			new QueryTerm("query.criterion.relation.sources",
						  "esp.user-in-group-role-context.user",
						  "esp.user-in-group-role-context",
						  new String[] {userUUID});
		Entity[] results = 
			entityManager.queryForEntities(creds, qtGetGroupRoleContexts, 
										   Query.makeReturnTemplate(true, getRelations), null);
		return results;
	}
	
	/**
	 * Returns the contexts that point at the catalog; an empty Entity is passed as the return
	 * template.
	 */
	private Entity[] getUserInGroupContextsForCatalog(String catGuid, Credentials creds) throws EspException {
		QueryTerm qt =
			new QueryTerm("query.criterion.relation.sources",
						  "esp.user-in-group-role-context.group",
						  "esp.user-in-group-role-context",
						  new String[] {catGuid});
		
		return entityManager.queryForEntities(creds, qt, new Entity(), null);
	}

	/**
	 * Deletes one user by name: their contexts, their ownership of galleries in every catalog,
	 * their directory mappings, the user entity and the login identity, in that order. An unknown
	 * name returns silently.
	 */
	private void deleteUser(String userName, String cleanupToken, boolean updateIdentityMappings, 
			                Credentials creds) throws EspException 
	{
		// Only the user named "administrator" may delete users; this is stricter than
		// validateCreds, which also admits catalog administrators.
		if (!isServerAdministrator(creds)) {
			throw new EspException("InsufficientPrivilegesException");
		}

		if (null == creds) {
			throw new IllegalArgumentException("Credentials parameter was null.");
		}
		if (null == userName) {
			throw new IllegalArgumentException("userName parameter was null.");
		}

		CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();
		
		Entity userFromDb = null;
		// The lookup is case-insensitive and returns only the three attributes needed below.
		try {
			userFromDb = 
				commonQueries.getUniqueEntityWithUniqueAttribute("esp.user", 
																 "esp.user.shortname", userName,
																 Query.makeReturnTemplate(
																		new String[] {"esp.user.shortname",
																					  "dam.user.fromLdap",
																					  "dam.user.ldapSourceDN"},
																					   null),
																 QueryOptions.CASE_INSENSITIVE_OPTION, creds);
		} catch (UnknownEntityException e) {
			return;
		}
		
		// The administrator check runs after the lookup, so a missing "Administrator" returns
		// silently instead of throwing.
		if(userName.equalsIgnoreCase("administrator")) {
			throw new EspException("IllegalOperation - cannot delete administrator user");
		}

		Entity userEntity = new Entity();
		userEntity.setEntityDef("dam.user");
		userEntity.setGUID(userFromDb.getGUID());
		userEntity.setVersion(-1);

		ArrayList<Entity> entitiesToDelete = new ArrayList<Entity>();
		entitiesToDelete.add(userEntity);
		
		Set<String> guidsOfCatalogsUserIsMemberOf = new HashSet<String>();
		// Get the dam.user-in-group-role-context so that they can be deleted
		// and processed.
		Entity[] contexts = getUserInGroupContextsForUser(userEntity.getGUID(),
														  true, creds);
		// The catalog guids taken from the contexts are kept for the directory-mapping cleanup
		// below.
		if (null != contexts && contexts.length > 0) {
			for (Entity context : contexts) {
				entitiesToDelete.add(context);
				// handle user to catalog mapping in ldap case
				String catalogGuid = null;
				Relation rel = context.getSoleRelationByDefName("esp.user-in-group-role-context.group");
				if (rel != null) {
					catalogGuid = rel.getTargetEntityGuid();
				}
				if (catalogGuid != null) {
					guidsOfCatalogsUserIsMemberOf.add(catalogGuid);
				}
			}
		}

		final String kMakePrivateGalleriesPublic = "make private galleries public";
		final String kDeletePrivateGalleries = "delete private galleries, make read-only galleries public";

		// check the users galleries
		DB db = new DB();
		try {
			Set<String> guidsOfAllCatalogs = new HashSet<>();
			List<Catalog> allCatalogs = db.listCatalogs();
			for (Catalog cat : allCatalogs) {
				guidsOfAllCatalogs.add(cat.getCatalogId());
			}

			// Galleries are scanned in every catalog in DB, not only those the user belongs to;
			// each catalog must be in TemporaryCacheManager to get its internal id.
			for (String catalogGuid : guidsOfAllCatalogs) {
				long internalCatalogId = TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId;
				List<Gallery> galleries = db.listGalleries(internalCatalogId, userName);
				for (Gallery gallery : galleries) {
					// Ownership is compared case-insensitively, and the owner is cleared before
					// any other change.
					if (!userName.equalsIgnoreCase(gallery.getOwner()))
						continue;
					gallery.setOwner(null);

					if (gallery.isPublic()) {
						// if already public, no edits are needed
						db.updateGallery(internalCatalogId, gallery);
					} else if (kMakePrivateGalleriesPublic.equals(cleanupToken)) {
						gallery.setAccessType(GalleryAccessType.publicAccess);
						db.updateGallery(internalCatalogId, gallery);
					} else if (kDeletePrivateGalleries.equals(cleanupToken)) {
						if (GalleryAccessType.privateAccess.equals(gallery.getAccessType()))
							db.deleteGallery(internalCatalogId, gallery.getGalleryId());
						else if (GalleryAccessType.lockedAccess.equals(gallery.getAccessType())) {
							gallery.setAccessType(GalleryAccessType.publicAccess);
							db.updateGallery(internalCatalogId, gallery);
						}
					}
				}
			}
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
		
		//If the user exists in LDAP, make sure any user to workgroup mappings have a corresponding user exclusion for that workgroup
		Attribute fromLDAPAttr = userFromDb.getAttribute("dam.user.fromLdap");
		// Mapping cleanup runs only when asked for, only for users marked fromLdap "true" (any
		// case), and only when a source DN is stored.
		if (updateIdentityMappings && null != fromLDAPAttr && null != fromLDAPAttr.getValue() && 
				fromLDAPAttr.getValue().equalsIgnoreCase("true")) {
			String ldapSourceDN = userFromDb.getAttributeValueString("dam.user.ldapSourceDN");
			if (null != ldapSourceDN) {
				for (String catalogGuid : guidsOfCatalogsUserIsMemberOf) {
					removeLdapUserFromGroup(ldapSourceDN, catalogGuid, creds);
				}
				removeLdapUserFromGroup(ldapSourceDN, IdentityMapping.kImportOnlyWorkgroupGuid, creds);
				removeLdapUserFromGroup(ldapSourceDN, IdentityMapping.kAllWorkgroupsWorkgroupGuid, creds);
			}
		}

		// A new default EntityManager deletes the user entity and its contexts in one call.
		new EntityManager().deleteEntities(entitiesToDelete, creds);

		AuthenticationIdentity ident = new AuthenticationIdentity();
		ident.setIdentity(userName);
		AuthenticationIdentity[] idents = { ident };
		// The login identity is deleted under the name as the caller gave it.
		systemManager.deleteAuthIdentities(creds, idents);
	}
	
	/**
	 * For each identity mapping of the first identity service, removes entries whose source DN is
	 * the user's. When an entry of source type 1 or 2 remains, it adds a type-4 entry holding the
	 * user's DN, and a mapping is saved only when it changed.
	 */
	private void removeLdapUserFromGroup(String userSourceDN, String catalogUuid, Credentials creds) throws EspException {
		IdentityServiceDescription[] descriptions = systemManager.getIdentityServiceDescription(creds);
		if (null == descriptions || descriptions.length < 1 || null == descriptions[0]) {
			throw new EspException("No IdentityServiceDescription retrieved, can't remove LDAP user");
		}
		IdentityServiceDescription desc = descriptions[0];

		IdentityMapping[] mappings = systemManager.getIdentityMappingsForService(creds, desc.getUuid());
		if (null == mappings) {
			return;
		}
		
		for (IdentityMapping mapping : mappings) {
			boolean madeChanges = false;
			// The iterator's remove is used so that entries can be dropped while the list is being
			// scanned.
			Iterator<IdentityMappingEntry> iter = mapping.getEntries().iterator();
			while (iter.hasNext()) {
				if ((iter.next().getSourceDN().equals(userSourceDN))) {
					iter.remove();
					madeChanges = true;
				}
			}
			
			boolean groupOrOuMappingExists = false;
			for (IdentityMappingEntry entry : mapping.getEntries()) {
				if (entry.getSourceType().intValue() == 2 || entry.getSourceType().intValue() == 1) {
					groupOrOuMappingExists = true;
					break;
				} 
			}
			
			if (groupOrOuMappingExists) {
				//add exclusion for this user's DN
				IdentityMappingEntry entry = new IdentityMappingEntry();
				entry.setSourceType(4);
				entry.setSourceDN(userSourceDN);
				mapping.getEntries().add(entry);
				madeChanges = true;
			}
			
			if (madeChanges) {
				systemManager.updateIdentityMapping(creds, mapping);
			}
		}
	}

	/**
	 * An empty or null catalog name lists every dam.user; otherwise it lists the targets of the
	 * catalog's esp.group.user relations. The requested data tokens shape the return template and
	 * decide whether uuids are filled.
	 */
	private Set<User> listUsersInternal(String catalogName, String userDataToReturn[], Credentials creds) 
	throws EspException 
	{
		CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();
		Set<Entity> entities = null;
		Entity returnTemplate =
			User.makeReturnTemplate(userDataToReturn);
		if (null == catalogName || 0 == catalogName.length()) {
			entities =
				commonQueries.getEntitiesForDefname("dam.user", returnTemplate, creds);
		} else {
			Entity catEnt = 
				commonQueries.getUniqueEntityWithUniqueAttribute("dam.catalog", "esp.group.name", catalogName, 
																 Query.makeReturnTemplate(false, false), null, 
																 creds);
			entities =
				commonQueries.getTargetEntitiesOfRelationsForSourceGuidAndRelationName(catEnt.getGUID(), "esp.group.user", 
																					   returnTemplate, creds);
		}
		
		Set<User> userList = new HashSet<User>();
		boolean doReturnUuid = User.containsUuidToken(userDataToReturn);
		
		for (Entity e : entities) {
			userList.add(User.createUserFromEntity(e, doReturnUuid));
		}
		return userList;
	}
	
	/**
	 * Credential-checked entry point for listUsersInternal.
	 */
	public Set<User> listUsers(String catalogName, String userDataToReturn[], 
			Credentials creds) throws EspException 
	{
		PortfolioLog.debug("IdentityManager.listUsers(Set<User>) invoked.");
		validateCreds(creds);
		return listUsersInternal(catalogName, userDataToReturn, creds);
	}
	
	/**
	 * Collects the product code of each installed license; if an exception occurs, the codes
	 * gathered so far are returned, possibly none.
	 */
	public static Set<String> getLicensedProductCodes() 
	{
		Set<String> result = new HashSet<String>();
		LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();
		try {
			Collection<License> licenses = licenseManager.getLicenses();
			for (License license : licenses) {
				result.add(license.getProductId().productIdCode());
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	static class UserCatalogRoleData {
		public String userGuid;
		public Catalog cat;
		public String roleName;
	}
	
	/**
	 * The server administrator sees every catalog in DB, and others see only the catalogs they
	 * administer.
	 */
	public Set<Catalog> listCatalogs(Credentials creds)
	throws EspException 
	{	
		PortfolioLog.debug("IdentityManager.listCatalogs() invoked.");
		validateCreds(creds);
		
		if (isServerAdministrator(creds)) {
			return listCatalogsInternal();
		}
		
		return listCatalogsForCatalogAdmin(creds);
	}

	/**
	 * Reads every catalog from DB; failures are logged and wrapped.
	 */
	Set<Catalog> listCatalogsInternal() throws EspException {
		DB db = null;
		try {
			db = new DB();
			return new HashSet<Catalog>(db.listCatalogs());
		} catch (Exception e) {
			PortfolioLog.error(e);
			throw new EspException("error listing catalogs", e);
		}
	}

	/**
	 * Same mapping as shortLocaleNameToLongLocaleName: short locale code to folder name, with the
	 * default locale for unknown codes.
	 */
	private String localeToCatalogTypeFolder(String strLocale) {
		CatalogDetail.Locale locale = 
			CatalogDetail.Locale.valueFromLocale(strLocale);
		return null == locale ? CatalogDetail.Locale.getDefaultLocale().fullName() : locale.fullName();
	}

	/**
	 * Null array or string gives false, so a directory that cannot be listed counts as lacking
	 * every file.
	 */
	private boolean containsStringIgnoreCase(String[] a, String s) {
		if (null == a || null == s) return false;
		for (String as : a) {
			if (s.equalsIgnoreCase(as)) {
				return true;
			}
		}
		return false;
	}
	
	//return true if this dir is has a properly formed catalog type directory
	private boolean isValidCatalogTypeDir(File typeDir, File defaultTypeDir) {
		// A type folder is valid when CatalogProperties, CustomFields and Mappings plists are each
		// found, matching names case-insensitively, in it or in the default folder. For example, a
		// folder holding only CatalogProperties.plist passes if the default folder has the other
		// two; SystemFields.plist is not required.
		String[] files = typeDir.list();
		String[] defaultFiles = null;
		if (null != defaultTypeDir) {
			defaultFiles = defaultTypeDir.list();
		}
		return (containsStringIgnoreCase(files, CATALOG_PROPERTIES_PLIST_FILE_NAME) ||
				containsStringIgnoreCase(defaultFiles, CATALOG_PROPERTIES_PLIST_FILE_NAME)) &&
			   (containsStringIgnoreCase(files, CUSTOM_FIELDS_PLIST_FILE_NAME) ||
			    containsStringIgnoreCase(defaultFiles, CUSTOM_FIELDS_PLIST_FILE_NAME)) &&
			   (containsStringIgnoreCase(files, MAPPINGS_PLIST_FILE_NAME) ||
			    containsStringIgnoreCase(defaultFiles, MAPPINGS_PLIST_FILE_NAME));
	}

	/**
	 * SAX handler that picks the "Name" and "Description" string values from the root dictionary
	 * of a plist.
	 */
	static class MyHandler extends DefaultHandler {
		public String name = null;
		public String description = null;
		String keyName = null;
		
		boolean inRootDict() {
			return ((elementStack.size() == 2) && "dict".equals(elementStack.get(elementStack.size() - 1)));
		}
		/**
		 * Stack of open element names; depth 2 is plist/dict, and depth 3 is a key or string
		 * directly inside the root dict.
		 */
		ArrayList<String> elementStack = new ArrayList<String>();

		/**
		 * Pushes each opening tag so that characters can tell how deep it is.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			elementStack.add(qName);
		}

		/**
		 * Pops the matching tag; the size check keeps an empty stack from throwing.
		 */
		@Override
		public void endElement(String uri, String localName, String qName) {
			if (elementStack.size() > 0) {
				elementStack.remove(elementStack.size() - 1);
			}
		}
		
		/**
		 * A key element sets keyName, and the next string element is stored under it when the key
		 * is "Name" or "Description".
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (elementStack.size() == 3 && "key".equals(elementStack.get(elementStack.size() - 1))) {
				keyName = new String(ch, start, length);
			} else if (elementStack.size() == 3 && "string".equals(elementStack.get(elementStack.size() - 1))) {
				String value = new String(ch, start, length);
				if ("Name".equals(keyName)) {
					name = value;
				} else if ("Description".equals(keyName)) {
					description = value;
				}
				// Once both values are found, a SAXException with the message "all done" ends the
				// parse early; getCatalogType treats that message as success.
				if (null != name && null != description) {
					throw new SAXException("all done");
				}
			}
		}
	}
	
	/**
	 * Builds a CatalogType from a valid type folder, reading CatalogProperties.plist from it or,
	 * when absent there, from defaultTypeDir. Returns null when the folder is invalid, no
	 * properties file exists or parsing fails.
	 */
	private CatalogType getCatalogType(File typeDir, File defaultTypeDir, boolean readNameFromPlist) {
		CatalogType result = null;
		if (isValidCatalogTypeDir(typeDir, defaultTypeDir)) {
			File catProps = new File(typeDir.getAbsolutePath(), CATALOG_PROPERTIES_PLIST_FILE_NAME);

			if (!catProps.exists()) {
				if (null == defaultTypeDir) {
					PortfolioLog.error("Unable to parse CatalogProperties.plist, and no default dir provided.");
				}
				catProps = new File(defaultTypeDir.getAbsolutePath(), CATALOG_PROPERTIES_PLIST_FILE_NAME);
				if (!catProps.exists()) {
					PortfolioLog.error("Neither primary nor default CatalogProperties.plist exist.");
					catProps = null;
				}
			}

			if (null != catProps) {
				try {
					MyHandler handler = new MyHandler();
					try {
						ManagerUtils.getSAXParser().parse(catProps, handler);
					} catch(SAXException e) {
						//this force exit from the parser.parse()
						if (!"all done".equals(e.getMessage())) {
							throw e;
						}
					}
					// The type name comes from the plist "Name" when readNameFromPlist is set,
					// otherwise from the folder name; the description always comes from the plist.
					result = new CatalogType();
					
					//the name comes from the plist or, otherwise, from the directory name
					result.setName(readNameFromPlist ? handler.name : typeDir.getName());
					result.setDescription(handler.description);
				} catch (Exception e) {
					PortfolioLog.error("Unable to parse CatalogProperties.plist", e);
				}
			}
		}
		return result;
	}

	/**
	 * Root of all locale settings folders under the data directory.
	 */
	private static String getCatalogSettingsFolder() {
		return Manifest.getDataDirectory() + File.separator + CATALOG_SETTINGS_DIR_NAME;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the separator suffix stops a sibling
	 * such as "/data/types-x" from counting as inside "/data/types".
	 */
	private static boolean isWithinFolder(File base, File child) throws IOException {
		String basePath = base.getCanonicalPath();
		String childPath = child.getCanonicalPath();
		return childPath.equals(basePath) || childPath.startsWith(basePath + File.separator);
	}
	
	/**
	 * Gathers catalog types from three places: each subfolder of the locale's catalog-types
	 * folder, named after the folder; the locale's default folder as the plain type, named from
	 * its plist; and custom template folders under the custom locale, named from their plist.
	 */
	public Set<CatalogType> listCatalogTypes(String locale, Credentials creds)
	throws EspException {
		PortfolioLog.debug("IdentityManager.listCatalogTypes() invoked.");
		validateCreds(creds);

		Set<CatalogType> result = new HashSet<CatalogType>();
		File typesDir = new File(getCatalogSettingsFolder()
								+ File.separator + localeToCatalogTypeFolder(locale)
								+ File.separator + CATALOG_TYPES_DIR_NAME);
		File defaultTypesDir = new File(getCatalogSettingsFolder() + File.separator + localeToCatalogTypeFolder(locale) + File.separator + DEFAULT_DIR_NAME);

		// Entries that are not directories list as null, fail validation and are skipped.
		String[] typeDirs = typesDir.list();
		if (null != typeDirs) {
			for (String dir : typeDirs) {
				CatalogType type = getCatalogType(new File(typesDir.getAbsolutePath(), dir), new File(defaultTypesDir.getAbsolutePath()), false);
				if (type != null) {
					result.add(type);
				}
			}
		}
		
		//The simple case is translatable by adding a resource bundle to the factory settings.
		File simpleTypeDir = new File(getCatalogSettingsFolder() + File.separator + localeToCatalogTypeFolder(locale) + File.separator + DEFAULT_DIR_NAME);
		CatalogType type = getCatalogType(simpleTypeDir, null, true);
		if (type != null) {
			result.add(type);
		}
		
		File customTypesDir = new File(getCatalogSettingsFolder()
				+ File.separator + localeToCatalogTypeFolder(CatalogDetail.Locale.custom.locale())
				+ File.separator + CATALOG_TYPES_DIR_NAME);
		
		String[] customTypeDirs = customTypesDir.list();
		if (null != customTypeDirs) {
			for (String dir : customTypeDirs) {
				File temp = new File(customTypesDir.getAbsolutePath(), dir);
				if (temp.isDirectory()) {
				
					// Only custom folders named by a valid UUID count; the name becomes the type's
					// template guid.
					if (UUID.isValidUUID(dir)) {
						CatalogType customType = getCatalogType(new File(customTypesDir.getAbsolutePath(), dir), null, true);
						if (customType != null) {
							customType.setCustomTemplateGuid(dir);
							result.add(customType);
						}
					} else {
						PortfolioLog.info("Custom catalog template directory name '" + dir + "' is not a valid GUID and has been skipped.");	
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Opens an admin session for the name, with surrounding spaces trimmed, and checks the
	 * password against it. A failed check invalidates the session and rethrows; a valid user who
	 * is neither the server administrator nor a catalog administrator also has the session
	 * invalidated, with InsufficientPrivileges.
	 */
	public String login(String userName, String password) throws EspException 
	{
		PortfolioLog.debug("IdentityManager.login(String, String) invoked.");

		userName = userName.trim();
		// The session is created first because the credentials to check are read back from it.
		String newSessionId = SessionFactory.getInstance().newSession(userName, password, SessionFactory.SessionType.Admin);
		boolean success = false;
		Credentials creds = SessionFactory.getInstance().getCredentialsForSessionId(newSessionId);

		try {
			CredentialsHandler.checkUsernameAndPassword(creds, persistor);
			success = true;
		} finally {
			if (!success) {
				SessionFactory.getInstance().invalidateSession(newSessionId);
			} else if (!isServerAdministrator(creds)) {
				Set<Catalog> catalogs =
					listCatalogsForCatalogAdmin(creds);
				if (catalogs == null || catalogs.size() == 0) {
					SessionFactory.getInstance().invalidateSession(newSessionId);
					throw new DamEspException(FaultCode.InsufficientPrivileges, "User '" + userName + "' is not a catalog administrator.");
				}
			}
		}
		return newSessionId;
	}

	public void serveCatalog(String catalogName, Credentials creds) 
	throws EspException 
	{
		PortfolioLog.debug("IdentityManager.serveCatalog() invoked.");
		validateCreds(creds);
		// Serving invalidates every catalog data cache; no other state changes.
		SessionFactory.getInstance().invalidateCatalogDataCache(null, null);
	}

	public void unserveCatalog(String catalogName, Credentials creds) 
	throws EspException 
	{
		PortfolioLog.debug("IdentityManager.unserveCatalog() invoked.");
		validateCreds(creds);

		// Only the named catalog's cached data is invalidated.
		Set<String> invalidCatalogs = new HashSet<String>();
		invalidCatalogs.add(catalogName);

		SessionFactory.getInstance().invalidateCatalogDataCache(invalidCatalogs, null);
	}

	/**
	 * Checks a name and password without creating a session; the credentials are placed in the
	 * all-users group, and InvalidCredentialsException propagates on failure.
	 */
	public void verifyCredentials(String userName, String password) 
	throws InvalidCredentialsException 
	{
		PortfolioLog.debug("IdentityManager.verifyCredentials(String, String) invoked.");
		Credentials creds = new Credentials();
		Attribute name = new Attribute("credentials.esp.user.name", userName);
		Attribute pass = new Attribute("credentials.esp.password", password);
		Attribute group = new Attribute("credentials.esp.group.name", "esp.default.all-users");
		creds.addOrReplaceAttribute(name);
		creds.addOrReplaceAttribute(pass);
		creds.addOrReplaceAttribute(group);
		CredentialsHandler.checkUsernameAndPassword(creds, persistor);
	}
	
	/**
	 * Throws when SessionFactory reports that no session was invalidated, for example for an
	 * unknown id.
	 */
	public void logout(String sessionId) throws InvalidCredentialsException {
		if (!SessionFactory.getInstance().invalidateSession(sessionId))
			throw new InvalidCredentialsException();
	}


	/**
	 * Returns the cached disk-preview settings; an uncached catalog name causes an exception that
	 * is reported as UnexpectedError.
	 */
	public DiskPreviewInfo getDiskPreviewInfo(String catalogName,
			Credentials creds) throws EspException 
	{
		PortfolioLog.debug("IdentityManager.getDiskPreviewInfo() invoked.");
		validateCreds(creds);
		try {
			TemporaryCacheManager.CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfoByName(catalogName);
			return info.dpi;
		} catch (Exception e) {
			throw new DamEspException(FaultCode.UnexpectedError, "error retrieving disk preview settings", e);
		}
	}

	/**
	 * Appends "<catalog name>_previews" to the global preview folder; for example, "Photos" gives
	 * <previews folder>/Photos_previews.
	 */
	public static String createDiskPreviewFolderPath(String catalogName)
	{
		PortfolioPath previewPath = new PortfolioPath(GlobalSettingsManager.getSavePreviewsFolder());
		previewPath = previewPath.append(catalogName + "_previews");
            
        return previewPath.getPath();
	}
	
	/**
	 * Looks up the catalog guid by exact name, using fake credentials; an unknown name throws.
	 */
	private String getCatalogGuid(String catalogName) throws EspException {
		Entity catEnt = persistor.getCommonQueriesIF()
							     .getUniqueEntityWithUniqueAttribute("dam.catalog", "esp.group.name", catalogName, Query.makeReturnTemplate(false, false), null, ManagerUtils.getFakeCredentials());
		return catEnt.getGUID();
	}
	
	/**
	 * Lists catalog members without a login session; any EspException gives null instead of a set.
	 */
	public Set<User> listUsersForCatalogNoLogin(String catalog) {
		try {
			CommonQueriesIF commonQueries = persistor.getCommonQueriesIF();
			Set<Entity> entities = commonQueries.getTargetEntitiesOfRelationsForSourceGuidAndRelationName(getCatalogGuid(catalog), "esp.group.user",
				Query.makeReturnTemplate(true, false), ManagerUtils.getFakeCredentials());
	
			Set<User> userList = new HashSet<User>();
			for (Entity e : entities) {
				userList.add(User.createUserFromEntity(e, false));
			}
			return userList;
		} catch (EspException e) {
		}
		
		return null;
	}
	
	/**
	 * Returns one level per guid in input order, using "" when the user has no role or the role
	 * maps to no level; on EspException the result is null.
	 */
	public Collection<String> getLevelsForUserGuidsNoLogin(List<String> userGuids, String catalog) {
		try {
			Collection<String> retval = new ArrayList<String>();
			String catGuid = getCatalogGuid(catalog);
			for (String userGuid : userGuids) {
				String roleName = ManagerUtils.getRoleNameForUserAndCatalog(userGuid, catGuid);
				String level = null;
				if (null != roleName) {
					level = ManagerUtils.roleNameToLevel(roleName);
				}
				
				if (null == level) level = "";
				retval.add(level);
			}
			return retval;
		} catch (EspException e) {
		}
		return null;
	}

	/**
	 * Guid-based form of addOrUpdateUserCatalogInfo. For each record it validates the guids, loads
	 * user, catalog and role through per-call caches, and sets or clears the user's default
	 * catalog. It then adds group membership plus a context, or replaces the existing context with
	 * one for the new role.
	 */
	public void addOrUpdateUserCatalogInternalInfo(
			UserCatalogInternalInfo[] infos, Credentials creds)
			throws EspException {
		validateCreds(creds);
		if (null == infos || 0 == infos.length) {
			return;
		}
		CommonQueriesIF commonQueries = PersistorFactory.getPersistor()
				.getCommonQueriesIF();
		Map<String, Entity> userCache = new HashMap<String, Entity>();
		Map<String, Entity> catalogCache = new HashMap<String, Entity>();
		Map<String, Entity> roleCache = new HashMap<String, Entity>();
		Set<Entity> usersForUpdate = new HashSet<Entity>();
		Set<Entity> usersForAttrRemoval = new HashSet<Entity>();

		// All three guids are required; blank or whitespace-only values are rejected before any
		// lookup.
		for (UserCatalogInternalInfo info : infos) {
			String userGuid = info.getUserUuid();
			String catalogGuid = info.getCatalogUuid();
			String roleGuid = info.getRoleUuid();
			if (null == userGuid || "".equals(userGuid.trim())) {
				throw new EspException("userGuid cannot be null or empty.");
			}
			if (null == catalogGuid || "".equals(catalogGuid.trim())) {
				throw new EspException("catalogGuid cannot be null or empty.");
			}
			if (null == roleGuid || "".equals(roleGuid.trim())) {
				throw new EspException("roleGuid cannot be null or empty.");
			}
			Entity returnTemplate = null;

			Entity userEnt = null;
			// The per-call caches mean that a batch naming the same user, catalog or role several
			// times queries it only once.
			if (null != userCache.get(userGuid)) {
				userEnt = userCache.get(userGuid);
			} else {
				try {
					returnTemplate = Query.makeReturnTemplate(
							new String[] { "esp.user.shortname",
									"dam.user.defaultCatalog" }, null);
					userEnt = (Entity) commonQueries.getEntityForGuid(
							"dam.user", userGuid, returnTemplate, false, creds);
				} catch (UnknownEntityException uee) {
					throw new EspException(uee.getMessage(), uee);
				} catch (PersistenceException pe) {
					throw new EspException(pe.getMessage(), pe);
				}
				userCache.put(userGuid, userEnt);
			}
			if (null == userEnt) {
				throw new UnknownEntityException("No user found for userGuid: "
						+ userGuid);
			}
			Entity catalogEnt = null;
			if (null != catalogCache.get(catalogGuid)) {
				catalogEnt = catalogCache.get(catalogGuid);
			} else {
				try {
					returnTemplate = Query.makeReturnTemplate(
							new String[] { "esp.group.name" },
							new String[] { "esp.group.user" });
					catalogEnt = (Entity) commonQueries.getEntityForGuid(
							"dam.catalog", catalogGuid, returnTemplate, false,
							creds);
				} catch (UnknownEntityException uee) {
					throw new EspException(uee.getMessage(), uee);
				} catch (PersistenceException pe) {
					throw new EspException(pe.getMessage(), pe);
				}
				catalogCache.put(catalogGuid, catalogEnt);
			}
			if (null == catalogEnt) {
				throw new UnknownEntityException(
						"No catalog found for catalogGuid: " + catalogGuid);
			}
			Entity roleEnt = null;
			if (null != roleCache.get(roleGuid)) {
				roleEnt = roleCache.get(roleGuid);
			} else {
				try {
					returnTemplate = Query.makeReturnTemplate(
							new String[] { "esp.role.name" }, null);
					roleEnt = (Entity) commonQueries.getEntityForGuid(
							"dam.role", roleGuid, returnTemplate, false, creds);
				} catch (UnknownEntityException uee) {
					throw new EspException(uee.getMessage(), uee);
				} catch (PersistenceException pe) {
					throw new EspException(pe.getMessage(), pe);
				}
				roleCache.put(roleGuid, roleEnt);
			}
			if (null == roleEnt) {
				throw new UnknownEntityException("No role found for roleGuid: "
						+ roleGuid);
			}

			boolean userNeedsToBeAddedToGroup = false;
			Collection<Relation> groupMembership = catalogEnt
					.getRelationsByDefName("esp.group.user");
			Attribute defaultCatalogAttribute = userEnt
					.getAttribute("dam.user.defaultCatalog");
			String catalogName = catalogEnt
					.getAttributeValueString("esp.group.name");
			// Defaults are decided per record: set when requested, cleared when this catalog is
			// the current default and not requested, and otherwise left alone.
			if (null == defaultCatalogAttribute) {
				if (info.isDefaultCatalog()) {
					usersForUpdate.add(entityForDefaultCatalogUpdate(userEnt,
							catalogName));
				}
			} else {
				if (catalogName.equals(defaultCatalogAttribute.getValue())) {
					if (info.isDefaultCatalog()) {
						usersForUpdate.add(entityForDefaultCatalogUpdate(
								userEnt, catalogName)); // We are already the
														// default catalog. This
														// should never happen,
														// but just in case.
					} else {
						usersForAttrRemoval
								.add(entityForDefaultCatalogUpdate(userEnt,
										catalogName));
					}
				} else {
					if (info.isDefaultCatalog()) {
						usersForUpdate.add(entityForDefaultCatalogUpdate(
								userEnt, catalogName));
					}
				}
			}
			// The user needs adding when the catalog has no members or none of its group relations
			// targets this user.
			if (null == groupMembership || 0 == groupMembership.size()) {
				userNeedsToBeAddedToGroup = true;
			} else {
				for (Relation r : groupMembership) {
					if (r.getTargetEntityGuid().equals(userEnt.getGUID())) {
						userNeedsToBeAddedToGroup = false;
						break;
					}
					userNeedsToBeAddedToGroup = true;
				}
			}
			// A new member gets an esp.group.user relation on the catalog and a fresh context.
			if (userNeedsToBeAddedToGroup) {
				Entity catalogUpdate = new Entity();
				catalogUpdate.setGUID(catalogEnt.getGUID());
				catalogUpdate.setEntityDef(catalogEnt.getEntityDef());
				catalogUpdate.setVersion(-1);
				Relation r = new Relation();
				r.setName("esp.group.user");
				r.setTargetEntityGuid(userEnt.getGUID());
				catalogUpdate.addRelation(r);

				List<Entity> ents = new ArrayList<Entity>();
				ents.add(catalogUpdate);
				entityManager.updateEntities(ents, creds);
				createUserInGroupRoleContext(userEnt.getGUID(),
						catalogEnt.getGUID(), roleEnt.getGUID(), creds);
			} else {
				QueryTerm qtGetUIGRForUser = new QueryTerm(
						"query.criterion.relation.sources",
						"esp.user-in-group-role-context.user",
						"esp.user-in-group-role-context",
						new String[] { userEnt.getGUID() });
				QueryTerm qtGetUIGRForCatalog = new QueryTerm(
						"query.criterion.relation.sources",
						"esp.user-in-group-role-context.group",
						"esp.user-in-group-role-context",
						new String[] { catalogEnt.getGUID() });
				QueryTerm qtAnd = new QueryTerm("query.operator.AND", null,
						"esp.user-in-group-role-context", new QueryTerm[] {
								qtGetUIGRForUser, qtGetUIGRForCatalog });
				Entity[] entities = entityManager.queryForEntities(creds,
						qtAnd, Query.makeReturnTemplate(true, true), null);
				// An existing member gets a new context; any old one is deleted first, and more
				// than one matching context is an error.
				if (null == entities || 0 == entities.length) {
					createUserInGroupRoleContext(userEnt.getGUID(),
							catalogEnt.getGUID(), roleEnt.getGUID(), creds);
				} else {
					if (entities.length > 1) {
						throw new EspException(
								"More than one user-in-group-context objects were returned.");
					}
					Entity uigrCtx = entities[0];
					List<Entity> ents = new ArrayList<Entity>();
					ents.add(uigrCtx);
					entityManager.deleteEntities(ents, creds);
					createUserInGroupRoleContext(userEnt.getGUID(),
							catalogEnt.getGUID(), roleEnt.getGUID(), creds);
				}
			}
		}
		// Default-catalog sets and clears are written once, after every record is processed.
		if (null != usersForUpdate && 0 < usersForUpdate.size()) {
			entityManager.updateEntities(usersForUpdate, creds);
		}
		if (null != usersForAttrRemoval && 0 < usersForAttrRemoval.size()) {
			entityManager.deleteAttributesFromEntities(usersForAttrRemoval,
					creds);
		}
		
		Set<String> updatedUsers = new HashSet<String>();
		// Short names are read from the user cache to invalidate those users' cached catalog data.
		for (UserCatalogInternalInfo uci : infos) {
			updatedUsers.add(userCache.get(uci.getUserUuid()).getAttributeValueString("esp.user.shortname"));
		}
		SessionFactory.getInstance().invalidateCatalogDataCache(null, updatedUsers);	

	}

	
	/**
	 * Applies memberships given by account, catalog and role names, with the same default-catalog
	 * and context rules as the guid form. Users are matched case-insensitively and catalogs and
	 * roles exactly; directory users who were newly added to a catalog also get an identity
	 * mapping.
	 */
	public void addOrUpdateUserCatalogInfo(UserCatalogInfo[] infos, Credentials creds) throws EspException {
		validateCreds(creds);
		if (null == infos || 0 == infos.length) {
			return;
		}
		CommonQueriesIF commonQueries = PersistorFactory.getPersistor().getCommonQueriesIF();
		Collection<UserGroupMembership> userGroupMemberships = new ArrayList<UserGroupMembership>();
		Map<String, Entity> userCache = new HashMap<String, Entity>();
		Map<String, Entity> catalogCache = new HashMap<String, Entity>();
		Map<String, Entity> roleCache = new HashMap<String, Entity>();
		Set<Entity> usersForUpdate = new HashSet<Entity>();
		Set<Entity> usersForAttrRemoval = new HashSet<Entity>();
		
		for (UserCatalogInfo info : infos) {
			String userName = info.getAccountName();
			String catalogName = info.getCatalogName();
			String roleName = info.getRoleName();
			if (null == userName || "".equals(userName.trim())) {
				throw new EspException("userName cannot be null or empty.");
			}
			if (null == catalogName || "".equals(catalogName.trim())) {
				throw new EspException("catalogName cannot be null or empty.");
			}
			if (null == roleName || "".equals(roleName.trim())) {
				throw new EspException("roleName cannot be null or empty.");
			}
			
			Entity returnTemplate = null;
			
			Entity userEnt = null;
			if (null != userCache.get(userName)) {
				userEnt = userCache.get(userName);
			} else {
				try {
					returnTemplate = Query.makeReturnTemplate(new String[] {
							"esp.user.shortname", "dam.user.fromLdap",
							"dam.user.defaultCatalog" }, null);
					// The fetch includes dam.user.fromLdap, which decides below whether an
					// identity mapping is needed.
					userEnt = commonQueries.getUniqueEntityWithUniqueAttribute(
							"dam.user", "esp.user.shortname", userName,
							returnTemplate,
							QueryOptions.CASE_INSENSITIVE_OPTION, creds);
				} catch (UnknownEntityException uee) {
					throw new EspException(uee.getMessage(), uee);
				} catch (PersistenceException pe) {
					throw new EspException(pe.getMessage(), pe);
				}
				userCache.put(userName, userEnt);
			}
			if (null == userEnt) {
				throw new UnknownEntityException("No user found for userName: "
						+ userName);
			}
			Entity catalogEnt = null;
			if (null != catalogCache.get(catalogName)) {
				catalogEnt = catalogCache.get(catalogName);
			} else {
				try {
					returnTemplate = Query.makeReturnTemplate(
							new String[] { "esp.group.name" },
							new String[] { "esp.group.user" });
					catalogEnt = (Entity) commonQueries
							.getUniqueEntityWithUniqueAttribute("dam.catalog",
									"esp.group.name", catalogName,
									returnTemplate, null, creds);
				} catch (UnknownEntityException uee) {
					throw new EspException(uee.getMessage(), uee);
				} catch (PersistenceException pe) {
					throw new EspException(pe.getMessage(), pe);
				}
				catalogCache.put(catalogName, catalogEnt);
			}
			if (null == catalogEnt) {
				throw new UnknownEntityException(
						"No catalog found for catalogName: " + catalogName);
			}
			Entity roleEnt = null;
			if (null != roleCache.get(roleName)) {
				roleEnt = roleCache.get(roleName);
			} else {
				try {
					returnTemplate = Query.makeReturnTemplate(
							new String[] { "esp.role.name" }, null);
					roleEnt = (Entity) commonQueries
							.getUniqueEntityWithUniqueAttribute("dam.role",
									"esp.role.name", roleName, returnTemplate,
									null, creds);
				} catch (UnknownEntityException uee) {
					throw new EspException(uee.getMessage(), uee);
				} catch (PersistenceException pe) {
					throw new EspException(pe.getMessage(), pe);
				}
				roleCache.put(roleName, roleEnt);
			}
			if (null == roleEnt) {
				throw new UnknownEntityException("No role found for roleName: "
						+ roleName);
			}

			boolean userNeedsToBeAddedToGroup = false;
			Collection<Relation> groupMembership = catalogEnt
					.getRelationsByDefName("esp.group.user");
			Attribute defaultCatalogAttribute = userEnt.getAttribute("dam.user.defaultCatalog");
			if (null == defaultCatalogAttribute) {
				if (info.isDefaultCatalog()) {
					usersForUpdate.add(entityForDefaultCatalogUpdate(userEnt,
							catalogName));
				}
			} else {
				if (catalogName.equals(defaultCatalogAttribute.getValue())) {
					if (info.isDefaultCatalog()) {
						usersForUpdate.add(entityForDefaultCatalogUpdate(
								userEnt, catalogName)); // We are already the
														// default catalog. This
														// should never happen,
														// but just in case.
					} else {
						usersForAttrRemoval.add(entityForDefaultCatalogUpdate(userEnt, catalogName));
					}
				} else {
					if (info.isDefaultCatalog()) {
						usersForUpdate.add(entityForDefaultCatalogUpdate(userEnt, catalogName));
					}
				}
			}
			if (null == groupMembership || 0 == groupMembership.size()) {
				userNeedsToBeAddedToGroup = true;
			} else {
				for (Relation r : groupMembership) {
					if (r.getTargetEntityGuid().equals(userEnt.getGUID())) {
						userNeedsToBeAddedToGroup = false;
						break;
					}
					userNeedsToBeAddedToGroup = true;
				}
			}
			if (userNeedsToBeAddedToGroup) {
				Entity catalogUpdate = new Entity();
				catalogUpdate.setGUID(catalogEnt.getGUID());
				catalogUpdate.setEntityDef(catalogEnt.getEntityDef());
				catalogUpdate.setVersion(-1);
				Relation r = new Relation();
				r.setName("esp.group.user");
				r.setTargetEntityGuid(userEnt.getGUID());
				catalogUpdate.addRelation(r);

				List<Entity> ents = new ArrayList<Entity>();
				ents.add(catalogUpdate);
				entityManager.updateEntities(ents, creds);
				createUserInGroupRoleContext(userEnt.getGUID(), catalogEnt.getGUID(), roleEnt.getGUID(), creds);

				// Mappings are recorded only when the user joins the catalog; a role change for an
				// existing member adds none.
				if ("true".equals(userEnt.getAttributeValueString("dam.user.fromLdap"))) {
					UserGroupMembership ugm = new UserGroupMembership(userName, catalogEnt.getGUID(), roleCache.get(roleName).getGUID());
					userGroupMemberships.add(ugm);
				}
			} else {
				QueryTerm qtGetUIGRForUser = 
					new QueryTerm("query.criterion.relation.sources",
								  "esp.user-in-group-role-context.user",
								  "esp.user-in-group-role-context",
								  new String[] {userEnt.getGUID()});
				QueryTerm qtGetUIGRForCatalog =
					new QueryTerm("query.criterion.relation.sources",
								  "esp.user-in-group-role-context.group",
								  "esp.user-in-group-role-context",
								  new String[] {catalogEnt.getGUID()});
				QueryTerm qtAnd =
					new QueryTerm("query.operator.AND", null, 
								  "esp.user-in-group-role-context",
								  new QueryTerm[] {qtGetUIGRForUser, 
												   qtGetUIGRForCatalog});
				Entity[] entities =
					entityManager.queryForEntities(creds, qtAnd, 
												   Query.makeReturnTemplate(true, true),
												   null);
				if (null == entities || 0 == entities.length) {
					createUserInGroupRoleContext(userEnt.getGUID(), catalogEnt.getGUID(), roleEnt.getGUID(), creds);
				} else {
					if (entities.length > 1) {
						throw new EspException("More than one user-in-group-context objects were returned.");
					}
					Entity uigrCtx = entities[0];

					List<Entity> ents = new ArrayList<Entity>();
					ents.add(uigrCtx);
					entityManager.deleteEntities(ents, creds);

					createUserInGroupRoleContext(userEnt.getGUID(), catalogEnt.getGUID(), roleEnt.getGUID(), creds);
				}
			}
		}
		if (null != usersForUpdate && 0 < usersForUpdate.size()) {
			entityManager.updateEntities(usersForUpdate, creds);
		}
		if (null != usersForAttrRemoval && 0 < usersForAttrRemoval.size()) {
			entityManager.deleteAttributesFromEntities(usersForAttrRemoval, creds);
		}
		if (userGroupMemberships.size() > 0) {
			try {
				// Mapping failures are logged and do not undo the membership changes.
				updateIdentityServiceMappingsFromGroupMembershipInfo(creds, userGroupMemberships, null);
			} catch (Exception e) {
				PortfolioLog.error("Unable to update identity mappings", e);
			}
		}
		
		Set<String> updatedUsers = new HashSet<String>();
		for (UserCatalogInfo uci : infos) {
			// Caches are invalidated under the account names as given, not the stored names.
			updatedUsers.add(uci.getAccountName());
		}
		SessionFactory.getInstance().invalidateCatalogDataCache(null, updatedUsers);	
	}
	
	/**
	 * Makes the named user a "Catalog Administrator" member of the catalog guid through the
	 * guid-based membership update.
	 */
	public void setUserAsCatalogAdmin(Credentials creds, String catalogId, String username) 
	throws EspException {
		validateCreds(creds);
		ImplementationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
		ImplementationUtils.checkNullOrEmptyParameter(username, "username");
		UserCatalogInternalInfo info = new UserCatalogInternalInfo();
		info.setCatalogUuid(catalogId);
		Entity ent = ManagerUtils.getUser(creds, username, persistor);
		info.setUserUuid(ent.getGUID());
		info.setRoleUuid(getRoleForName("Catalog Administrator").getUuid());
		addOrUpdateUserCatalogInternalInfo(new UserCatalogInternalInfo[] { info }, creds);
	}
	
	/**
	 * Sends membership additions and removals to the first configured identity service; either
	 * collection may be null.
	 */
	private void updateIdentityServiceMappingsFromGroupMembershipInfo(Credentials creds, 
			Collection<UserGroupMembership> toAdd, Collection<UserGroupMembership> toRemove) throws EspException {
		IdentityServiceUpdateDelegate delegate = 
			new IdentityServiceUpdateDelegate(creds);
		IdentityServiceDescription[] descriptions = systemManager.getIdentityServiceDescription(creds);
		delegate.updateIdentityServiceMappingsFromGroupMembershipInfo(descriptions[0], toAdd, toRemove);
	}

	public void addWatchFolder(String catalogName, WatchFolder watchFolder, final boolean doCreate,
			Credentials creds) throws EspException {
		PortfolioLog.debug("IdentityManager.addWatchFolder() invoked, path = " + watchFolder.getPath());
		PortfolioLog.error("IdentityManager.addWatchFolder() not implemented");
	}

	/**
	 * Removes every watch folder of the named catalog whose path equals the given path exactly,
	 * together with ignore-list entries under that path; failures are converted by
	 * DamEspException.
	 */
	public void removeWatchFolder(String catalogName, String path, Credentials creds) throws EspException {
		validateCreds(creds);
		try {
			TemporaryCacheManager.CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfoByName(catalogName);
			if (info == null) {
				throw new DamEspException(FaultCode.ItemNotFound, "catalog " + catalogName + " not found");
			}
			WatchFolderManager.CatalogFolderManager manager = WatchFolderManager.instance().folderManagerForCatalog(info.catalogGuid);
			for (WatchFolder folder : manager.getFolders()) {
				if (folder.getPath().equals(path)) {
					manager.removeWatchFolder(folder.getWatchFolderId());
					ImplementationUtils.removeFilesInIgnoreListWithPathPrefix(path);
				}
			}
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	/**
	 * Looks up a role by name with fake credentials, so no caller rights are needed, and pairs it
	 * with the first permset linked to it.
	 */
	public Role getRoleForName(String roleName) throws EspException {
		PortfolioLog.debug("IdentityManager.getRoleForName() invoked.");
		CommonQueriesIF commonQueries = 
			PersistorFactory.getPersistor().getCommonQueriesIF();
		Entity roleEntity =
			commonQueries.getUniqueEntityWithUniqueAttribute("dam.role", "esp.role.name", 
															  roleName, Query.makeReturnTemplate(true, false), null, 
			                                                  ManagerUtils.getFakeCredentials());


		List<Entity> l = new ArrayList<Entity>();
		l.add(roleEntity);
		Entity[] rolePermset = getPermsetsForRoleEntities(l, ManagerUtils.getFakeCredentials());
		Role r = Role.createRoleFromEntity(roleEntity, rolePermset[0]);
		return r;
	}

	/**
	 * Builds a partial user entity with version -1 that carries only dam.user.defaultCatalog; the
	 * same shape is used for both setting and clearing.
	 */
	private Entity entityForDefaultCatalogUpdate(Entity userEnt, String defaultCatalogName) {
		Entity e = new Entity();
		e.setGUID(userEnt.getGUID());
		e.setVersion(-1);
		e.setEntityDef(userEnt.getEntityDef());
		Attribute a = new Attribute("dam.user.defaultCatalog", defaultCatalogName);
		e.addAttribute(a);
		
		return e;
	}
	
	/**
	 * Creates the context entity that ties one user, one catalog and one role together through
	 * three relations.
	 */
	private void createUserInGroupRoleContext(String userGuid, String catalogGuid,
			String roleGuid, Credentials creds) throws EspException {
		Entity userInGroupRoleContext = new Entity();
		userInGroupRoleContext.setEntityDef("esp.user-in-group-role-context");
		Relation userRelation =
			new Relation("esp.user-in-group-role-context.user", null, userGuid);
		Relation catalogRelation =
			new Relation("esp.user-in-group-role-context.group", null, catalogGuid);
		Relation roleRelation =
			new Relation("esp.user-in-group-role-context.role", null, roleGuid);
		userInGroupRoleContext.addRelation(userRelation);
		userInGroupRoleContext.addRelation(catalogRelation);
		userInGroupRoleContext.addRelation(roleRelation);

		entityManager.addEntity(userInGroupRoleContext, creds, false);		
	}

	
	public void updateCatalogsNoLogin() {
	}

	/**
	 * Stamps creation fields with the caller's name and the current ISO 8601 time, and clears the
	 * modification fields.
	 */
	private void stampUserForCreate(User user, Credentials creds) {
		String nowString = ISO8601.dateToString(new Date(System.currentTimeMillis()));
		String uName = creds.getValueForKey("credentials.esp.user.name");
		user.setCreatedBy(uName);
		user.setModifiedBy(null);
		user.setCreationDate(nowString);
		user.setLastModifiedDate(null);
	}

	/**
	 * Stamps modification fields and clears the creation fields on the DTO before it is converted
	 * for update.
	 */
	private void stampUserForUpdate(User user, Credentials creds) {
		String nowString = ISO8601.dateToString(new Date(System.currentTimeMillis()));
		String uName = creds.getValueForKey("credentials.esp.user.name");
		user.setCreatedBy(null);
		user.setCreationDate(null);
		user.setModifiedBy(uName);
		user.setLastModifiedDate(nowString);
	}
	
	/**
	 * True only for the exact, case-sensitive name "administrator".
	 */
	private boolean isServerAdministrator(Credentials creds) {
		if (null == creds) return false;
		String uName = creds.getValueForKey("credentials.esp.user.name");
		return "administrator".equals(uName);
	}

	/**
	 * Null credentials throw IllegalArgumentException. Non-administrators must administer at least
	 * one catalog, which needs a live session; the credentials are marked verified only after
	 * passing.
	 */
	private void validateCreds(Credentials creds) throws EspException {
		if (null == creds) {
			throw new IllegalArgumentException("Credentials parameter was null.");
		}

		if (!isServerAdministrator(creds)) {
			Set<Catalog> catalogs = listCatalogsForCatalogAdmin(creds);
			if (catalogs == null || catalogs.size() == 0) {
				throw new EspException("InsufficientPrivilegesException");
			}
		}
		creds.wasVerified(true);
	}
	
	/**
	 * Returns null for null or empty input; otherwise one relation query returns every permset
	 * linked to any of the roles.
	 */
	private Entity[] getPermsetsForRoleEntities(Collection<Entity> roleEntities, 
													   Credentials creds) throws EspException {
		Entity[] permsets = null;

		if (roleEntities == null || roleEntities.size() == 0) {
			return permsets;
		}

		String[] roleGuids = new String[roleEntities.size()];
		int ix = 0;
		for (Entity roleEntity : roleEntities) {
			roleGuids[ix] = roleEntity.getGUID();
			ix++;
		}
		QueryTerm qt = new QueryTerm("query.criterion.relation.sources", 
									 "esp.permset.role", "dam.permissions", 
									 roleGuids);
		
		permsets = entityManager.queryForEntities(creds, qt, 
									Query.makeReturnTemplate(true, true), null);

		return permsets;
	}

	/**
	 * Maps the eight listed permissions to their token with "true" or "false"; other permissions
	 * add nothing.
	 */
	private Set<Attribute> createPermAttributes(UserPermission[] perms, 
    											boolean enable) {
		Set<Attribute> attributes = new HashSet<Attribute>();
		if (null != perms) {
			for (UserPermission perm : perms) {
				if (UserPermission.accessOriginals == perm) {
					attributes.add(new Attribute(
						UserPermission.accessOriginals.token(), 
						Boolean.toString(enable)));
				} else if (UserPermission.downloadPreviews == perm) {
					attributes.add(new Attribute(
						UserPermission.downloadPreviews.token(), 
						Boolean.toString(enable)));
				} else if (UserPermission.saveOutputSetting == perm) {
					attributes.add(new Attribute(
						UserPermission.saveOutputSetting.token(), 
						Boolean.toString(enable)));
				} else if (UserPermission.useCustomPresets == perm) {
					attributes.add(new Attribute(
						UserPermission.useCustomPresets.token(), 
						Boolean.toString(enable)));
				} else if (UserPermission.canEmbedMetadata == perm) {
					attributes.add(new Attribute(
						UserPermission.canEmbedMetadata.token(),
						Boolean.toString(enable)));
				} else if (UserPermission.canManagePublicGallery == perm) {
					attributes.add(new Attribute(
						UserPermission.canManagePublicGallery.token(),
						Boolean.toString(enable)));
				} else if (UserPermission.createContactSheet == perm) {
					attributes.add(new Attribute(
						UserPermission.createContactSheet.token(),
						Boolean.toString(enable)));
				} else if (UserPermission.canImportMetadata == perm) {
					attributes.add(new Attribute(
							UserPermission.canImportMetadata.token(),
							Boolean.toString(enable)));
							
				}
			}
		}
		return attributes;
	}
	
	/**
	 * Copies any factory-default catalog-settings files that are missing into the data directory's
	 * catalog-settings folder.
	 */
	public static void initializeCatalogSettingsConfiguration() {
		File catalogSettings = new File(getCatalogSettingsFolder());
		ManagerUtils.copyMissingConfigurationFilesFromFactorySettings
			(CATALOG_SETTINGS_DIR_NAME, catalogSettings);
	}
	
	/**
	 * Exposes the shared EntityManager; getGroupGuidsForUserGuid also reaches it through this
	 * method.
	 */
	public EntityManager getEntityManager() {
		return entityManager;
	}
		
}
