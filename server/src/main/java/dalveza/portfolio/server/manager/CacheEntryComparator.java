/*
 * Orders cache entries from least to most recently accessed, breaking ties by id, so entries with
 * distinct ids never compare equal.
 */
package dalveza.portfolio.server.manager;

import java.util.Comparator;

class CacheEntryComparator implements Comparator<CacheEntry> {
	public int compare(CacheEntry lhs, CacheEntry rhs) {
		long result = lhs.lastAccessed - rhs.lastAccessed;
		if (result == 0) {
			result = lhs.id.compareTo(rhs.id);
		}
		if (result == 0) {
			return 0;
		}
		return result > 0 ? 1 : -1;
	}
}
