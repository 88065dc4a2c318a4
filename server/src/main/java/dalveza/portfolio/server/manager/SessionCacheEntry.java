/*
 * Tracks one session's query cache entries and counts references on each shared CacheEntry, so its
 * cache file is deleted once no session holds it.
 */
package dalveza.portfolio.server.manager;

import java.util.HashMap;
import java.util.Map;

class SessionCacheEntry {

	Map<String, CacheEntry> cacheEntries = new HashMap<String, CacheEntry>();
	
	long size = 0;

	void addCacheEntry(String cacheId, CacheEntry ce) {
		size += ce.sizeInBytes;
		ce.refCount++;
		cacheEntries.put(cacheId, ce);
	}
	
	void removeCacheEntry(String cacheId) {
		CacheEntry ce = cacheEntries.remove(cacheId);
		if (ce != null) {
			ce.refCount--;
			if (ce.refCount == 0) {
				ce.deleteCacheFile();
			}
		}
	}
	
}
