package dalveza.esp.core.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a Map of soft references to objects.
 *
 *
 */

public class Cache<T>  {

	/** The name of this cache. */
	private String key = null;
	
	/** Map of soft references. */
	private Map<Object, SoftReference<T>> refCache;

	/**
	 * Create a cache with the specified name.
	 *
	 * @param key
	 */
	Cache(String key ) {
		// The name is used only in the debug message written by invalidate().
		this.key = new String( key );
		this.refCache = new HashMap<Object, SoftReference<T>>();
	}

	/**
	 * Returns true if there is an object in the cache for this key.
	 *
	 * @param key
	 * @return true if the cache contains the key.
	 */
	public boolean contains( Object key ) {
		// Because this goes through get(), an entry whose referent has been collected reports
		// false and is dropped from the map.
		T cachedItem = get(key);
		return cachedItem != null;
	}

	/**
	 * Returns the value associated with the key or null.
	 *
	 * @param key
	 * @return The value associated with the key or null.
	 */
	public T get(Object key) {
		T retVal = null;

		// The garbage collector may clear a soft reference under memory pressure. A cleared entry
		// reads as null and is removed here on access rather than eagerly.
		synchronized( refCache ) {
			SoftReference<T> reference = refCache.get( key );
			if (reference != null) {
				retVal = reference.get();
				if (retVal == null) {
					refCache.remove(key);
				}
			}
		}
		return retVal;
	}

	/**
	 * Add the specified key and value pair to the cache.
	 *
	 * @param key
	 * @param value
	 */
	public T put( Object key, T value ) {
		synchronized( refCache ) {
			// Replaces any existing entry for the key. The value is returned so callers can store
			// and use it in one expression.
			refCache.put( key, new SoftReference<T>( value ) );
		}
		return value;
	}

	/**
	 * Remove the key and value pair from the cache.
	 *
	 * @param key
	 */
	public void remove(Object key) {
		synchronized( refCache ) {
			SoftReference<T> reference = refCache.get(key);
			if (reference != null) {
				refCache.remove(key);
			}
		}
	}

	/**
	 * Remove all entries from the cache.
	 */
	public void invalidate() {
		CoreServiceLog.debug("Invalidate '"+key+"' cache.");
		synchronized( refCache ) {
			refCache.clear();
		}
	}

}
