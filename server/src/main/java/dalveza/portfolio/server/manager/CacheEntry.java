/*
 * Tracks one cached query result, stored as a file under the query cache directory, plus an
 * optional companion file of unmatched values. The constructor locates the file, creating its
 * parent directories, and adds up the sizes of whichever of the two files already exist.
 * writeCachedDataToDisk fills the main file, and deleteCacheFile removes both files.
 */
package dalveza.portfolio.server.manager;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

class CacheEntry {
	public CacheEntry(String id, AssetQuery query, boolean hasUnmatchedValues) throws DamEspException {
		this.id = id;
		this.query = query;
		this.lastAccessed = new Date().getTime();
		this.refCount = 0;
		// getCacheFile must run before getUnmatchedValuesCacheFile, which builds its path from
		// cacheFile.
		this.cacheFile = getCacheFile();
		if (cacheFile.exists()) {
			this.sizeInBytes = cacheFile.length();
		}
		if (hasUnmatchedValues) {
			File valuesFile = getUnmatchedValuesCacheFile();
			if (valuesFile.exists()) {
				this.sizeInBytes += valuesFile.length();
			}
		}
	}

	void writeCachedDataToDisk(List<Long> assetIds) throws DamEspException {
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(new FileOutputStream(cacheFile));
			for (Long l : assetIds) {
				// Each id is narrowed to an int and written as four big-endian bytes, so the file
				// is 4 × assetIds.size() bytes long.
				dos.writeInt((int)l.longValue());
			}
		} catch (Exception e) {
			throw new DamEspException(FaultCode.UnexpectedError,
					"unable to write file " + cacheFile.getAbsolutePath(), e);
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
					PortfolioLog.error("unable to close output stream on file " + cacheFile.getAbsolutePath(), e);
				}
			}				
		}
	}

	void deleteCacheFile() {
		cacheFile.delete();
		getUnmatchedValuesCacheFile().delete();
	}
	
	private File getCacheFile() {
		String path = QueryCacheManager.getCachePath();
		// The first three characters of id choose a three-level directory, so id must be at least
		// three characters long; for id "abc9" the path is <cache path>/a/b/c/abc9.
		path += (File.separator + id.substring(0,1) + File.separator + id.substring(1, 2) + File.separator + id.substring(2, 3));
		new File(path).mkdirs();
		path += (File.separator + id);
		return new File(path);
	}
	
	public File getUnmatchedValuesCacheFile() {
		String path = this.cacheFile.getAbsolutePath() + "_unmatched_values";
		return new File(path);
	}

	String id;
	AssetQuery query;
	long lastAccessed;
	int refCount;
	
	File cacheFile;
	long sizeInBytes = 0;
}
