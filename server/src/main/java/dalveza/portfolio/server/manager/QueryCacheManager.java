/*
 * Keeps query results on disk as files of 4-byte asset ids and pages through them, tracking which
 * sessions reference each result. createCacheEntry registers an entry globally and per session and
 * writes its ids. It then prunes entries when the cache volume has less than 200 MiB free.
 * readFromCache pages ids back out, and removeSession releases a session's references. The two
 * maps and cacheSize are shared static state, changed only inside synchronized methods.
 */
package dalveza.portfolio.server.manager;

import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.FileUtils;
import dalveza.portfolio.domain.DefaultFoldersManager;
import dalveza.portfolio.domain.GlobalSetting;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioFault;
import dalveza.portfolio.util.PortfolioLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class QueryCacheManager {

	private static PreferencesManager pm = new PreferencesManager();	
	static Map<String, SessionCacheEntry> sessionToCacheEntries = new HashMap<String, SessionCacheEntry>();
	static Map<String, CacheEntry> cacheEntries = new HashMap<String, CacheEntry>();
	/**
	 * Running byte total: increased in createCacheEntry and reduced only as pruneEntries drops
	 * entries.
	 */
	static long cacheSize = 0;
	final static long MINIMUM_DISK_SPACE = 200 * 1024 * 1024;
	
	public static long getRemainingDiskspace(File f) throws DamEspException {
		try {
			long result = (long)NativeAgent.getVolumeDiskspace(f.getAbsolutePath());
			return result;
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}
	
	private static synchronized void pruneEntries(long space) {
		if (space >= MINIMUM_DISK_SPACE) {
			return;
		}
		PortfolioLog.info("Removing query cache entries due to low diskspace");
		// Shrinks the cache by the shortfall below the minimum: with 150 MiB free and an 80 MiB
		// cache, the target is 80 - (200 - 150) = 30 MiB, clamped at 0.
		long desiredSize = cacheSize - (MINIMUM_DISK_SPACE - space);
		if (desiredSize < 0) {
			desiredSize = 0;
		}
		Set<Map.Entry<String, CacheEntry>> entries = cacheEntries.entrySet();
		// Entries are removed in the order CacheEntryComparator gives, and at least one is removed
		// before the target is checked.
		Set<CacheEntry> ordered = new TreeSet<CacheEntry>(new CacheEntryComparator());
		for (Iterator<Map.Entry<String, CacheEntry>> it = entries.iterator(); it.hasNext(); ) {
			Map.Entry<String, CacheEntry> entry = it.next();
			ordered.add(entry.getValue());
		}
		for (Iterator<CacheEntry> it = ordered.iterator(); it.hasNext(); ) {
			CacheEntry entry = it.next();
			cacheSize -= entry.sizeInBytes;
			cacheEntries.remove(entry.id);
			// Each session drops its reference; the cache file is deleted by the session whose
			// release brings the count to zero.
			for (Iterator<Map.Entry<String, SessionCacheEntry>> sessionIterator = sessionToCacheEntries.entrySet().iterator(); sessionIterator.hasNext(); ) {
				Map.Entry<String, SessionCacheEntry> sessionEntry = sessionIterator.next();
				sessionEntry.getValue().removeCacheEntry(entry.id);			
			}
			if (cacheSize <= desiredSize) {
				break;
			}
		}
	}
	
	public static synchronized void createCacheEntry(String sessionId, String cacheId, AssetQuery query, boolean hasUnmatchedValues, List<Long> assetIds) throws DamEspException {
		
		SessionCacheEntry sessionCache = sessionToCacheEntries.get(sessionId);
		if (sessionCache == null) {
			sessionCache = new SessionCacheEntry();
			sessionToCacheEntries.put(sessionId, sessionCache);
		}
		CacheEntry newEntry = new CacheEntry(cacheId, query, hasUnmatchedValues);
		sessionCache.addCacheEntry(cacheId, newEntry);
		cacheEntries.put(cacheId, newEntry);
				
		newEntry.writeCachedDataToDisk(assetIds);		
		// Four bytes per asset id, so 1,000 ids count as 4,000 bytes; the free-space check
		// afterwards uses the volume holding this entry's file.
		newEntry.sizeInBytes = assetIds.size() * 4;
		cacheSize += newEntry.sizeInBytes;	
		
		long space = getRemainingDiskspace(newEntry.cacheFile);
		pruneEntries(space);
	}

	private static CacheEntry getCacheEntry(String cacheId) {
		CacheEntry ce = cacheEntries.get(cacheId);
		if (ce == null) {
			return null;
		}
		
		// Called only from synchronized methods; stamping lastAccessed on each lookup records use
		// of the entry.
		ce.lastAccessed = new Date().getTime();
		return ce;		
	}
	
	public static synchronized File getUnmatchedValuesCacheFile (String cacheId) {
		File result = null;
		CacheEntry ce = getCacheEntry(cacheId);
		if (ce != null) {
			result = ce.getUnmatchedValuesCacheFile();
		}
		return result;
	}
	
	public static synchronized long[] readFromCache(String cacheId, long offset, int pageSize, boolean 	returnTotalResultSize) throws EspException {
		CacheEntry ce = getCacheEntry(cacheId);
		if (ce == null) {
			return null; 
		} 
		// When requested, the first slot holds the total number of ids, sizeInBytes / 4.
		long[] result = returnTotalResultSize ? new long[] { ce.sizeInBytes / 4 } : new long[] {};

		if (offset * 4 > ce.sizeInBytes) {
			return result;
		}

		// A page size of 0 means all ids from offset onward, and any larger request is clamped to
		// what remains: with 10 stored ids and offset 8, either 0 or 5 becomes 2.
		if (pageSize == 0) {
			pageSize = (int)((ce.sizeInBytes / 4) - offset);
			if (pageSize == 0) {
				return result;
			}
		} else {
  			int maxPageSize =  (int)((ce.sizeInBytes / 4) - offset);
  			if (pageSize > maxPageSize) {
  				pageSize = maxPageSize;
  			}
		}
  
		int bytesRead = 0;
		byte[] buf = new byte[pageSize * 4];		
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(ce.cacheFile));
			in.skip(offset * 4);
			bytesRead = in.read(buf);
		} catch(IOException e) 
		{
			PortfolioLog.info(e);
			throw new EspException(PortfolioFault.FaultType.eInvalidParameters.toString());
		}
		finally
		{
			if(null != in)
			{
				try
				{
					in.close();
				}
				catch(Exception e)
				{
					PortfolioLog.error("unable to close input stream on file " + ce.cacheFile.getAbsolutePath(), e);
				}
			}
		}
		// A short read, e.g. from a truncated file, is reported as invalid parameters rather than
		// returning a partial page.
		if (bytesRead != pageSize * 4) {
			throw new EspException(PortfolioFault.FaultType.eInvalidParameters.toString()); 
		}
		
		// ByteBuffer reads big-endian by default, so each id is decoded as a big-endian 4-byte
		// value.
		ByteBuffer bb = ByteBuffer.allocate(bytesRead);
		bb.put(buf);
    
		result = new long[pageSize + 1];
		int resultIndex = 0;
		if (returnTotalResultSize) {
			result = new long[pageSize + 1];
			result[0] = ce.sizeInBytes / 4;
			resultIndex = 1;
		} else {
			result = new long[pageSize];
		}
		for (int i = 1; i <= pageSize; i++) {
			// this code reads a 4 byte unsigned integer stored as a Java long
			int rid = bb.getInt((i - 1) * 4);
			if (rid < 0) {
				// Restores the unsigned value: a stored 0xFFFFFFFF reads as -1 and becomes
				// 0x100000000 - 1 = 4294967295.
				result[resultIndex] = 0x100000000L + (long)rid;
			} else {
				result[resultIndex] = (long)rid;
			}
			resultIndex++;
		}
		
		return result;
	}

	public static synchronized void removeSession(String sessionId) {
		SessionCacheEntry sessionCache = sessionToCacheEntries.get(sessionId);
		if (sessionCache != null) {
			sessionToCacheEntries.remove(sessionId);
			// Keys are copied first because removeCacheEntry removes from the same map that would
			// otherwise be iterated.
			Set<String> cacheIds = new HashSet<String>(sessionCache.cacheEntries.keySet());
			for (Iterator<String> cacheIdsIterator = cacheIds.iterator(); cacheIdsIterator.hasNext(); ) {
				sessionCache.removeCacheEntry(cacheIdsIterator.next());
			}
		}
	}
	
	public static String getCachePath() {
		// Uses the workFolder preference, falling back to the default work folder, and puts the
		// cache in its cache subfolder.
		String dataDirectory = pm.getDefaultPreference(GlobalSetting.workFolder.getName(),  DefaultFoldersManager.getDefaultWorkFolder());
		return dataDirectory + File.separator + "cache";
		
	}
		        
	public static void cleanupQueryCache() {
		File f = new File(QueryCacheManager.getCachePath());
		FileUtils.deleteFolderStructure(f);
	}
}
