/*
 * Keeps a registry of named soft-reference caches, creating each one the first time its name is
 * requested and returning that same Cache for the name afterwards. Names are built from a family
 * prefix, a dot and a suffix, so invalidateFamily can clear a whole family at once while
 * invalidateAll clears every cache created so far. All registry access goes through the singleton
 * and is serialized on the map, and each clear also takes that cache's own lock.
 */
package dalveza.esp.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The CacheManager class manages all of the static caches of various objects.
 *
 *
 */

public class CacheManager {
	/** Key delimiter. */
	private static final String CACHE_DELIMITER = ".";

	/**
	 * Family prefix: "acl" yields names such as "acl.AclsByLoginGuid", and invalidateFamily("acl")
	 * clears the caches built on it.
	 */
	public static final String CACHE_ACL_Family = "acl";
	public static final String CACHE_AclsByLoginGuid = CACHE_ACL_Family+CACHE_DELIMITER+"AclsByLoginGuid";
	public static final String CACHE_PermissionsByUserGuid = CACHE_ACL_Family+CACHE_DELIMITER+"PermissionsByUserGuid";
	public static final String CACHE_PermissionsByGroupGuid = CACHE_ACL_Family+CACHE_DELIMITER+"PermissionsByGroupGuid";
	public static final String CACHE_PermissionsByUserAndGroupGuid = CACHE_ACL_Family+CACHE_DELIMITER+"PermissionsByUserAndGroupGuid";

	/**
	 * Every name below shares the "db." prefix, so one invalidateFamily("db") call clears both the
	 * id caches and the definition caches.
	 */
	public static final String CACHE_DB_Family = "db";
	public static final String CACHE_ServerUUID = CACHE_DB_Family+CACHE_DELIMITER+"ServerUUID";
	public static final String CACHE_DatastoreUUID = CACHE_DB_Family+CACHE_DELIMITER+"DatastoreUUID";
	public static final String CACHE_AllDomainIds = CACHE_DB_Family+CACHE_DELIMITER+"AllDomainIds";
	public static final String CACHE_EntityIdsByGuid = CACHE_DB_Family+CACHE_DELIMITER+"EntityIdsByGuid";
	public static final String CACHE_LoginSessionIdsByGuid = CACHE_DB_Family+CACHE_DELIMITER+"LoginSessionIdsByGuid";
	public static final String CACHE_AttributeDefIdsByEntityDefName = CACHE_DB_Family+CACHE_DELIMITER+"AttributeDefIdsByEntityDefName";
	public static final String CACHE_AttributeDefIdsByName = CACHE_DB_Family+CACHE_DELIMITER+"AttributeDefIdsByName";
	public static final String CACHE_DomainIdsByEntityDefName = CACHE_DB_Family+CACHE_DELIMITER+"DomainIdsByEntityDefName";
	public static final String CACHE_DomainIdsByName = CACHE_DB_Family+CACHE_DELIMITER+"DomainIdsByName";
	public static final String CACHE_EntityDefIdsByName = CACHE_DB_Family+CACHE_DELIMITER+"EntityDefIdsByName";
	public static final String CACHE_EntityDefIdsByParentName = CACHE_DB_Family+CACHE_DELIMITER+"EntityDefIdsByParentName";
	public static final String CACHE_RelationDefIdsByName = CACHE_DB_Family+CACHE_DELIMITER+"RelationDefIdsByName";
	public static final String CACHE_RelationDefIdsBySourceEntityDefName = CACHE_DB_Family+CACHE_DELIMITER+"RelationDefIdsBySourceEntityDefName";
	public static final String CACHE_RelationDefIdsByTargetEntityDefName = CACHE_DB_Family+CACHE_DELIMITER+"RelationDefIdsByTargetEntityDefName";
	public static final String CACHE_UserInGroup = CACHE_DB_Family+CACHE_DELIMITER+"UserInGroup";

	public static final String CACHE_AllSubclassEntityDefs = CACHE_DB_Family+CACHE_DELIMITER+"AllSubclassEntityDefs";
	public static final String CACHE_AllSuperclassEntityDefs = CACHE_DB_Family+CACHE_DELIMITER+"AllSuperclassEntityDefs";
	public static final String CACHE_SuperclassEntityDef = CACHE_DB_Family+CACHE_DELIMITER+"SuperclassEntityDef";
	public static final String CACHE_AllDomains = CACHE_DB_Family+CACHE_DELIMITER+"AllDomains";
	public static final String CACHE_AttributeDefsByName = CACHE_DB_Family+CACHE_DELIMITER+"AttributeDefsByName";
	public static final String CACHE_DomainsByName = CACHE_DB_Family+CACHE_DELIMITER+"DomainsByName";
	public static final String CACHE_DomainsByEntityDefName = CACHE_DB_Family+CACHE_DELIMITER+"DomainsByEntityDefName";

	public static final String CACHE_EntityDefsByName = CACHE_DB_Family+CACHE_DELIMITER+"EntityDefsByName";
	public static final String CACHE_EntityDefsByAttributeDefName = CACHE_DB_Family+CACHE_DELIMITER+"EntityDefsByAttributeDefName";
	public static final String CACHE_RelationDefsByName = CACHE_DB_Family+CACHE_DELIMITER+"RelationDefsByName";
	public static final String CACHE_RelationDefsByTargetEntityDefName = CACHE_DB_Family+CACHE_DELIMITER+"RelationDefsByTargetEntityDefName";
	public static final String CACHE_EntityDefsByRelationDefName = CACHE_DB_Family+CACHE_DELIMITER+"EntityDefsByRelationDefName";

	/** Singleton instance. */
	protected static CacheManager instance = new CacheManager();

	/** Map of named caches. */
	private Map<String, Cache> cacheMap = new HashMap<String, Cache>();

	/** Protected constructor. */
	protected CacheManager() {
	}

	/**
	 * Returns the singleton instance of this class.
	 *
	 * @return the CacheManager singleton.
	 */
	public static CacheManager getInstance() {
		return instance;
	}

	/**
	 * Returns the cache for the specified key.
	 *
	 * @param key
	 * @return The cache for the specified key.
	 */
	public Cache get( String key ) {
		Cache cache = null;
		// Lookup and insert happen under one lock, so two threads asking for a new name both
		// receive the same Cache instead of one replacing the other's.
		synchronized( cacheMap ) {
			cache = cacheMap.get(key);
			// Any string is accepted, so a misspelled name silently creates a fresh empty cache
			// rather than failing.
			if ( cache == null ) {
				// New cache.
				cache = new Cache<>( key );
				cacheMap.put( key, cache );
			}
		}
		return cache;
	}

	/**
	 * Invalidates all of the caches.
	 */
	public void invalidateAll() {
		CoreServiceLog.debug("Invalidate all caches.");
		// The map lock is held while each cache takes its own lock, keeping the order map then
		// cache; names never requested have no cache and need no clearing.
		synchronized( cacheMap ) {
			for ( Cache cache : cacheMap.values() ) {
				cache.invalidate();
			}
		}
	}

	/**
	 * Invalidates all of the caches which are referenced
	 * with the specified keyPrefix.
	 *
	 * @param keyPrefix
	 */
	public void invalidateFamily( String keyPrefix ) {
		CoreServiceLog.debug("Invalidate cache family: " + keyPrefix);
		// Appending the delimiter keeps "acl" from matching a name such as "aclx.Foo"; with prefix
		// "db" the test becomes startsWith("db."), which matches "db.ServerUUID".
		String workKeyPrefix = keyPrefix + CACHE_DELIMITER;
		synchronized( cacheMap ) {
			for ( String cacheKey : cacheMap.keySet() ) {
				// A cache named exactly the prefix, with no suffix after the dot, does not match
				// and is left as is.
				if ( cacheKey.startsWith( workKeyPrefix ) ) {
					// The loop only clears caches and never adds or removes map entries, so
					// walking keySet under the lock does not disturb the iteration.
					cacheMap.get( cacheKey ).invalidate();
				}
			}
		}
	}
}
