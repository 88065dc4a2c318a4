/*
 * Caches a CatalogInfo per catalog guid in a HashMap that only synchronized static methods touch.
 * getCachedCatalogInfo loads a missing entry from the database and seeds every change number. The
 * update methods reread one part of an entry and then bump the matching number through
 * incrementChangeStatusNumber. onDeleteCatalog drops an entry, so the next lookup reloads it.
 */
package dalveza.portfolio.server.manager;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.util.DamEspException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps what the services read about each online catalog, keyed by catalog guid: its internal
 * id, name, disk preview settings and field definitions, and a change number per kind of change
 * that clients and background jobs poll. An entry is loaded from the database on first use.
 */
public class TemporaryCacheManager {

	public static class CatalogInfo {
		public long internalId;
		public String catalogGuid;
		public String catalogName;
		public DiskPreviewInfo dpi;
		public Map<String, FieldDefinition> fieldDefinitionMap;
		public String basePreviewPath;
		/**
		 * Seeded for every ChangeStatusType when the entry is loaded, so a lookup by type never
		 * finds null.
		 */
		private Map<ChangeStatusType, Long> changeStatusNumbers = new ConcurrentHashMap<ChangeStatusType, Long>();

		/**
		 * Holds a number for every ChangeStatusType. They start at the time the entry was loaded, so
		 * they keep growing across restarts.
		 */
		public Map<ChangeStatusType, Long> getChangeStatusNumbers() {
			return changeStatusNumbers;
		}
	}

	private static Map<String, CatalogInfo> catalogInfos = new HashMap<String, CatalogInfo>();

	/**
	 * Throws ItemNotFound when no catalog row has this guid.
	 */
	public static synchronized CatalogInfo getCachedCatalogInfo(String catalogGuid) throws DamEspException {
		CatalogInfo info = catalogInfos.get(catalogGuid);
		if (info == null) {
			DB db = new DB();
			info = new CatalogInfo();
			info.catalogGuid = catalogGuid;
			info.internalId = db.getInternalCatalogIdFromGuid(catalogGuid);
			info.catalogName = db.getCatalogNameFromGuid(catalogGuid);
			info.fieldDefinitionMap = db.getFieldDefinitionMap(info.internalId);
			readDiskPreviewInfo(db, info);
			// Every number starts at the same load time in milliseconds, and each bump only adds 1
			// to it.
			long start = System.currentTimeMillis();
			for (ChangeStatusType type : ChangeStatusType.values()) {
				info.changeStatusNumbers.put(type, start);
			}
			// The entry is stored only after all database reads succeed, so a failed load caches
			// nothing and the next call tries again.
			catalogInfos.put(catalogGuid, info);
		}
		// This check runs on every call, so a name that is still null is reread until the database
		// returns one.
		if (info.catalogName == null) {
			// Read while the catalog was being created, before its name could be seen.
			info.catalogName = new DB().getCatalogNameFromGuid(catalogGuid);
		}
		return info;
	}

	/**
	 * Returns null for an unknown name and for a catalog that has no catalog row (offline).
	 */
	public static CatalogInfo getCachedCatalogInfoByName(String catalogName) throws Exception {
		String guid = new DB().getCatalogGuidFromName(catalogName);
		if (guid == null) {
			return null;
		}
		try {
			return getCachedCatalogInfo(guid);
		} catch (DamEspException e) {
			return null;
		}
	}

	public static void incrementChangeStatusNumber(String catalogGuid, ChangeStatusType type) throws DamEspException {
		Map<ChangeStatusType, Long> numbers = getCachedCatalogInfo(catalogGuid).changeStatusNumbers;
		// The read and the put form one step under the map's own lock; the ConcurrentHashMap alone
		// would let two bumps from 1000 both write 1001.
		synchronized (numbers) {
			numbers.put(type, numbers.get(type) + 1);
		}
	}

	/**
	 * Rereads the catalog's field definitions after they were added, changed or removed.
	 */
	public static void updateFieldDefintionNameMaps(String catalogGuid) throws DamEspException {
		CatalogInfo info = getCachedCatalogInfo(catalogGuid);
		// The new map replaces the old reference, so callers already holding the old map keep
		// reading it.
		info.fieldDefinitionMap = new DB().getFieldDefinitionMap(info.internalId);
		incrementChangeStatusNumber(catalogGuid, ChangeStatusType.fieldDefsModified);
	}

	public static FieldDefinition getCachedFieldDefinitionByName(String catalogGuid, String fieldName) throws DamEspException {
		return getCachedCatalogInfo(catalogGuid).fieldDefinitionMap.get(fieldName);
	}

	/**
	 * Rereads the disk preview settings and bumps diskPreviewInfoModified, which the cataloger polls.
	 */
	public static void updateDiskPreviewInfo(String catalogGuid) throws DamEspException {
		CatalogInfo info = getCachedCatalogInfo(catalogGuid);
		readDiskPreviewInfo(new DB(), info);
		incrementChangeStatusNumber(catalogGuid, ChangeStatusType.diskPreviewInfoModified);
	}

	public static synchronized void updateCatalogName(String catalogGuid, String catalogName) {
		CatalogInfo info = catalogInfos.get(catalogGuid);
		if (info != null) {
			// Only a cached entry is renamed; an uncached catalog is not loaded here.
			info.catalogName = catalogName;
		}
	}

	public static synchronized void onDeleteCatalog(String catalogGuid) {
		catalogInfos.remove(catalogGuid);
	}

	private static void readDiskPreviewInfo(DB db, CatalogInfo info) throws DamEspException {
		info.dpi = db.getDiskPreviewInfo(info.internalId);
		// basePreviewPath is null whenever disk previews are off, whatever path is stored.
		info.basePreviewPath = info.dpi.isDiskPreviewsEnabled() ? info.dpi.getDiskPreviewPath() : null;
	}
}
