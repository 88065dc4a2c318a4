/*
 * Keeps the stored media-script entities in step with the media-scripts.xml file in the data
 * directory, and caches the scripts parsed from it. updateCache reparses only when the file's
 * modification time differs from the one last synced. It then deletes stored scripts no longer
 * named in the file, adds new ones related to every catalog, and updates changed ones. The listing
 * methods refresh first and then read the cache; the per-catalog ones match it against the scripts
 * related to that catalog. Every method that touches the cache locks the class.
 */
package dalveza.portfolio.server.manager;

import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.db.Query;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.dto.MediaScript;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaScriptManager {
	
	/**
	 * Null until the file is first synced; afterwards holds the scripts as parsed from the file,
	 * in file order.
	 */
	private static Set<MediaScript> scriptCache = null;
	/**
	 * Modification time of the file at the last successful parse; 0 until the first sync.
	 */
	private static long scriptsFileModTime = 0;

	/**
	 * Searches all descendants, not just direct children. Takes the first element with the tag and
	 * returns its first text child; returns null when there is no such element or it has no text.
	 */
	private static String getValueForTag(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		int len = list.getLength();
		if (len == 0) {
			return null;
		}
		Element el = (Element)list.item(0);
		NodeList list2 = el.getChildNodes();
		for (int i = 0; i < list2.getLength(); i++) {
			Node n = list2.item(i);
			if (n.getNodeType() == Node.TEXT_NODE) {
				return n.getNodeValue();
			}
		}
		return null;
	}
	
	public static Set<MediaScript> getMediaScriptsFromFile(File f) {
		Set<MediaScript> result = new LinkedHashSet<MediaScript>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(f); 
			NodeList list = doc.getElementsByTagName("media-script");
			for (int i = 0; i < list.getLength(); i++) {
				Element el = (Element)list.item(i);
				MediaScript ms = new MediaScript();
				
				// Name, file, function, input-style are *required*
				ms.name = getValueForTag(el, "name");
				ms.file = getValueForTag(el, "file");
				ms.function = getValueForTag(el, "function");
				// getAttribute returns an empty string, not null, for a missing attribute, so
				// inputStyle is empty rather than null when input-style is absent.
				ms.inputStyle = el.getAttribute("input-style");
				
				// If required items are found, add to result
				if (ms.name != null && ms.file != null && ms.function != null && ms.inputStyle != null) {
					ms.fileOutput = el.getAttribute("file-output");
					if ("".equals(ms.fileOutput)) {
						// An empty attribute is treated as absent
						ms.fileOutput = null;
					}
					// Optional
					String lang = getValueForTag(el, "language");
					// Language is lowercased; an absent language stays null.
					ms.language = (null != lang ? lang.toLowerCase() : null);
					if ("".equals(ms.language)) {
						ms.language = "en";
					}
					String tmp = getValueForTag(el, "metadata");
					if (null != tmp) {
						// "true" in any letter case sets metadata; any other text clears it, and
						// an absent tag leaves the MediaScript default.
						ms.metadata = "true".equals(tmp.toLowerCase());
					}
					
					result.add(ms);
				}
			}
		} catch (Exception e) {
			// On failure, null is returned so that a partial set is never taken as complete.
			PortfolioLog.error("MediaScriptManager.getMediaScriptsFromFile(): " + e);
			return null;
		}
		return result;
	}

	/**
	 * Returns the GUIDs of every dam.catalog entity except the all-users group; these are used to
	 * relate newly added scripts to catalogs.
	 */
	private static ArrayList<String> getCatalogGuids(EntityManager em, Credentials creds) throws EspException {
		Entity ret = Query.makeReturnTemplate(false, false);
		ret.addAttribute(new Attribute("esp.group.name", ""));
		
		Collection<Entity> ents = em.getPersistor().getCommonQueriesIF().getEntitiesForDefname("dam.catalog", ret, creds); 
		ArrayList<String> result = new ArrayList<String>();
		for (Entity e : ents) {
			Attribute a = e.getAttribute("esp.group.name");
			// Skip the default all-users group
			if ("esp.default.all-users".equals(a.getValue())) {
				continue;
			}
			result.add(e.getGUID());
		}
		return result;
	}
	
	public static synchronized void updateCache(EntityManager em, Credentials creds) throws EspException {
		String mediaScriptsPath = Manifest.getDataDirectory() + File.separator + "media-scripts.xml";
		File mediaScriptsFile = new File(mediaScriptsPath);

		// A missing file leaves the cache and the stored entities untouched; if the file never
		// existed, the cache stays null and the listings come back empty.
		if(!mediaScriptsFile.exists()){
			return;
		}
		
		long lastModTime = 0;
		if (mediaScriptsFile.exists()) {
			lastModTime = mediaScriptsFile.lastModified();
		}
		
		// The check tests for inequality, not order, so any change of time, even to an older one,
		// triggers a resync.
		if (lastModTime == scriptsFileModTime) {
			return;	// Cache is up to date.	
		}
		
		// Determine guids (for adding relations if any are needed)
		ArrayList<String> catalogGuids = getCatalogGuids(em, creds);
		
		// Get the media scripts from the file.
		Set<MediaScript> tmp = getMediaScriptsFromFile(mediaScriptsFile);
		if (tmp == null) {
			return;	// Unreadable file: the stored entities and the current cache are kept.
		}

		// Create a new cache
		scriptCache = new LinkedHashSet<MediaScript>();
		
		HashMap<String, MediaScript> scriptsInFile = new LinkedHashMap<String, MediaScript>();
		// The sync time is recorded only after a successful parse, so an unreadable file is
		// retried on every call.
		scriptsFileModTime = lastModTime;

		// Make name->script map.
		for (MediaScript ms : tmp) {
			// For duplicate names, the later script replaces the earlier one but keeps the earlier
			// one's place in the order.
			scriptsInFile.put(ms.name, ms);
		}
		
		// Get the media scripts from the db
		CommonQueriesIF cq = em.getPersistor().getCommonQueriesIF();
		Set<Entity> entities = null;
		Entity ret = Query.makeReturnTemplate(true, false);
		entities = cq.getEntitiesForDefname("dam.media-script", ret, creds);
		HashMap<String, Entity> nameToEntity = new HashMap<String, Entity>();
		ArrayList<Entity> entitiesToDelete = new ArrayList<Entity>();
		
		// classify all the entities from the db
		for (Entity e : entities) {
			Attribute a = e.getAttribute("dam.media-script.name");
			// A stored entity without a name attribute is neither deleted nor updated.
			if (a == null) continue;
			String name = (String)a.getValue();
			if (scriptsInFile.get(name) == null) {
				// Name doesn't exist -- will be deleted
				entitiesToDelete.add(e);
			} else {
				// Name exists in db and the file
				nameToEntity.put((String)a.getValue(), e);
			}
		}

		ArrayList<Entity> scriptsToAdd = new ArrayList<Entity>();
		ArrayList<Entity> scriptsToUpdate = new ArrayList<Entity>();
		for (MediaScript ms : scriptsInFile.values()) {
			Entity e = nameToEntity.get(ms.name);
			if (e == null) {
				// Add this script
				scriptsToAdd.add(ms.toEntity());
			} else {
				// See if we should update
				MediaScript scriptFromDb = MediaScript.createFromEntity(e);
				// The updated entity carries the stored GUID, so updateEntities targets the
				// existing record; its version is set to -1.
				if (false == scriptFromDb.isFunctionallyEqualTo(ms)) {
					Entity updateEntity = ms.toEntity();
					updateEntity.setVersion(-1);
					updateEntity.setGUID(e.getGUID());
					nameToEntity.put(ms.name, updateEntity);
					scriptsToUpdate.add(updateEntity);
				}
			}
		}

		// Writes run in the order delete, add, update. Relations of existing scripts are left as
		// they are, so only newly added scripts get linked to the current catalogs.
		if (entitiesToDelete.size() > 0) {
			// There are entities to delete.
			em.deleteEntities(entitiesToDelete, creds); 
		}
		
		Collection<Entity> addedEntities = null;
		if (scriptsToAdd.size() > 0) {
			// There are entities to add.
			// Add relations to catalogs for them
			for (Entity script : scriptsToAdd) {
				for (String guid : catalogGuids) {
					// Each new script gets one dam.media-script.catalog relation per catalog GUID:
					// 3 catalogs give 3 relations.
					script.addRelation(new Relation("dam.media-script.catalog", script, guid));
				}	
			}
			addedEntities = em.addEntities(scriptsToAdd, creds, false);
		}

		if (scriptsToUpdate.size() > 0) {
			// There are entities to update
			em.updateEntities(scriptsToUpdate, creds); 
		}
		
		// Cache the scripts from the file; catalog lookups compare them
		// with isFunctionallyEqualTo().
		for (MediaScript ms : scriptsInFile.values()) {
			scriptCache.add(ms);
		}
		
	}
	
	// Returns set of names of media scripts available 
	public static synchronized Set<String> listMediaScriptNames(EntityManager em, Credentials creds) throws EspException {
		updateCache(em, creds);
		Set<String> result = new LinkedHashSet<String>();
		if (scriptCache != null) {
			for (MediaScript ms : scriptCache) {
				result.add(ms.name);
			}
		}
		return result;
	}

	/**
	 * Names come in cache order, one for each cached script matched to the catalog.
	 */
	public static synchronized Set<String> listMediaScriptNamesForCatalog(String catalogName, EntityManager em, Credentials creds) throws EspException {
		Set<MediaScript> scripts = listMediaScriptsForCatalog(catalogName, em, creds);
		Set<String> result = new LinkedHashSet<String>();
		for (MediaScript ms : scripts) {
			result.add(ms.name);
		}
		return result;
	}

	public static synchronized Set<MediaScript> listMediaScriptsForCatalog(String catalogName, EntityManager em, Credentials creds) throws EspException {
		updateCache(em, creds);
		CommonQueriesIF cq = em.getPersistor().getCommonQueriesIF();
		Entity ret = Query.makeReturnTemplate(false, false);
		Entity cat = cq.getUniqueEntityWithUniqueAttribute("dam.catalog", "esp.group.name", catalogName, ret, null, creds);
		
		// Fetches the scripts related to the catalog through dam.media-script.catalog, the
		// relation that updateCache adds for new scripts.
		Entity[] ents = cq.getSourceEntitiesForTargetGuidAndRelationName(cat.getGUID(), "dam.media-script.catalog", Query.makeReturnTemplate(true, false), creds);

		Set<MediaScript> result = new LinkedHashSet<MediaScript>();
		if (scriptCache != null) {
			// Keeps each cached script that is functionally equal to a related stored script, and
			// returns the stored version. A script that is in the database but no longer in the
			// file is left out, and the result follows file order.
			for (MediaScript ms : scriptCache) {
				for (Entity ent : ents) {
					MediaScript scriptFromDb = MediaScript.createFromEntity(ent);
					if (scriptFromDb.isFunctionallyEqualTo(ms)) {
						result.add(scriptFromDb);
						break;
					}
				}
			}
		}
		return result;
	}

}
