/*
 * Builds the java.util.prefs roots for the server from one file; each root call returns a new
 * FileBasedPreferences node with no parent and an empty name.
 */
package dalveza.esp.preferences;

import java.io.File;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * The java.util.prefs factory named by java.util.prefs.PreferencesFactory. System and user roots
 * are the same flat FileBasedPreferences node, kept in the file that the system property
 * dalveza.esp.preferences.FileBasedPreferencesFactory.file names. Each root is read from the file
 * when it is made, so values another process wrote are seen.
 */
public class FileBasedPreferencesFactory implements PreferencesFactory {

	public static final String FILE_PROPERTY = "dalveza.esp.preferences.FileBasedPreferencesFactory.file";

	/**
	 * Null when the property is not set.
	 */
	public static File getPreferencesFile() {
		String path = System.getProperty(FILE_PROPERTY);
		// The path is used as given, so a relative path resolves against the working directory.
		return (null == path) ? null : new File(path);
	}

	public Preferences systemRoot() {
		return new FileBasedPreferences(null, "");
	}

	public Preferences userRoot() {
		// User and system preferences are the same store.
		return systemRoot();
	}
}
