/*
 * Implements the java.util.prefs service-provider methods over one properties file supplied by
 * FileBasedPreferencesFactory. Each node keeps a cached map of values and a map of pending
 * changes. The constructor loads the file through sync, and every put or remove records its change
 * and flushes at once. Flushing re-reads the file, applies only the recorded changes on top of it,
 * and rewrites it, so keys written by others since the last sync survive. Both file operations
 * lock on the shared static File object, which serialises the instances within one JVM.
 */
package dalveza.esp.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

public class FileBasedPreferences extends AbstractPreferences {


	/**
	 * Because changeMap is keyed by name, a later change to a key replaces the earlier one, so
	 * only the last action per key is written.
	 */
	private static enum ChangeType {
		addOrUpdate,
		remove
	}

	/**
	 * Shared by every instance, both as the backing file and as the lock object for reads and
	 * writes.
	 */
	private static final File PREFS_FILE = FileBasedPreferencesFactory.getPreferencesFile();

	private Map<String,String> root = null;

	/**
	 * Holds the keys changed since the last flush; flushSpi writes only these keys.
	 */
	private Map<String, ChangeType> changeMap = null;


	public FileBasedPreferences(AbstractPreferences parent, String name) {

		super(parent, name);
		root = new HashMap<String,String>();
		changeMap = new HashMap<String, ChangeType>();

		try {
			// If the file does not exist yet, syncSpi returns early and the cache stays empty.
			sync();
		}
		catch (BackingStoreException ex) {
			// Wrapped as unchecked because the constructor declares no checked exception; a failed
			// read aborts node creation.
			throw new RuntimeException("Error syncing preferences.", ex);
		}
	}

	protected void putSpi(String key, String value) {

		root.put(key, value);
		// The change must be recorded before flushing, or flushSpi would not copy this value into
		// the file.
		changeMap.put(key, ChangeType.addOrUpdate);

		try {
			flush();
		}
		catch (BackingStoreException ex) {
			throw new RuntimeException("Error writing preference.", ex);
		}
	}

	protected String getSpi(String key) {
		// Reads only the cache, never the file; fresh values from disk appear only after a sync.
		return (root.get(key));
	}

	protected void removeSpi(String key) {

		root.remove(key);
		// Without this entry, a flush would reload the file and keep the old value, because
		// removing a key from root alone does not reach disk.
		changeMap.put(key, ChangeType.remove);

		try {
			flush();
		}
		catch (BackingStoreException ex) {
			throw new RuntimeException("Error removing preference.", ex);
		}
	}

	protected void removeNodeSpi() throws BackingStoreException {
		flush();
	}

	protected String[] keysSpi() throws BackingStoreException {

		return root.keySet().toArray(new String[root.keySet().size()]);
	}

	protected String[] childrenNamesSpi() throws BackingStoreException {
		// No node ever reports children, so this provider is flat.
		return new String[0];
	}

	protected AbstractPreferences childSpi(String name) {
		return null;
	}

	protected void syncSpi() throws BackingStoreException {
		
		// This check runs outside the lock, so a missing file leaves the current cache untouched.
		if (!(PREFS_FILE.exists())) return;

		synchronized(PREFS_FILE) {

			Properties p = new Properties();
			FileInputStream fis = null;
			
			try {
				fis = new FileInputStream(PREFS_FILE);
				p.load(fis);
				
				// The cache is cleared only after the load succeeds, so an IOException keeps the
				// previous values. Example: with a file of a=1,b=2 and a cache of a=1,c=3, the
				// cache becomes a=1,b=2.
				root.clear();
				
				String k = null;
				for (Iterator it = p.keySet().iterator(); it.hasNext();) {

					k = (String) it.next();
					root.put(k, p.getProperty(k));
				}				
			}
			catch (IOException ex) {
				throw new BackingStoreException(ex);
			}
			finally {
				
				if (null != fis) {					
					try { fis.close(); } 
					catch (IOException ioe) {}
				}
			}
		}
	}

	protected void flushSpi() throws BackingStoreException {
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		synchronized (PREFS_FILE) {
			
			Properties p = new Properties();
			
			try {
				
				// check to see if there are existing prefs that might have been added by another vm since syncing
				if (PREFS_FILE.exists()) {
					// grab existing prefs
					fis = new FileInputStream(PREFS_FILE);
					// Uses the current file contents as the base, so keys this instance never
					// touched are written back unchanged.
					p.load(fis);
				}
				
				// When no changes are pending, the file is still rewritten with exactly what was
				// loaded.
				if (0 < changeMap.size()) {

					ChangeType t = null;

					for (String key : changeMap.keySet()) {

						t = changeMap.get(key);
						if (ChangeType.remove == t) {

							p.remove(key);
						}
						else if (ChangeType.addOrUpdate == t) {

							// The value is taken from root at flush time, so the latest put for a
							// key wins.
							p.setProperty(key, root.get(key));
						}
					}

					changeMap.clear();
				}

				// Opening the stream truncates the file, and store then writes the whole merged
				// set with a comment header.
				fos = new FileOutputStream(PREFS_FILE);
				p.store(fos, "FilePreferences");
			}
			catch (IOException ex) {
				throw new BackingStoreException(ex);
			}
			finally {
				
				if (null != fis) {					
					try { fis.close(); } 
					catch (IOException ioe) {}
				}
				
				if (null != fos) {
					try { fos.close(); }
					catch (IOException ioe) {}
				}
			}
		}
	}
}
