/*
 * Chooses where the server's preferences file lives and points the Java preferences system at it.
 * init() installs a file-backed PreferencesFactory through a system property. It then asks
 * getPreferencesFile() for a path made of an OS-specific folder and a file name chosen by the
 * engineType property, and stores that path in a second system property. Only Mac and Windows
 * yield a path; on any other OS init() throws.
 */
package dalveza.portfolio.preferences;

import dalveza.esp.util.OSUtils;

import java.io.File;

public class PortfolioPreferencesInitializer
{
	// Statics /////////////////////////////////////////////////////////////////
	
	private static final String PREFS_FILENAME = ".preferences";
	/**
	 * Used instead of .preferences when the engineType system property is exactly "external", so
	 * an external media engine keeps a separate file in the same folder.
	 */
	private static final String PREFS_FILENAME_EXTERNAL_MEDIA_ENGINE = ".preferences-media-engine";
	private static final String MAC_SYSTEM_PREFERENCES_FOLDER = "/Library/Application Support/Dalveza/Portfolio Server";
	private static final String DEFAULT_PREFERENCES_FOLDER_WIN = "\\Documents and Settings\\All Users\\Application Data\\Dalveza\\Portfolio Server";
	private static final String DEFAULT_PREFERENCES_FOLDER_WIN_VISTA_OR_LATER = "\\ProgramData\\Dalveza\\Portfolio Server";

	// Static Public Methods ///////////////////////////////////////////////////

	public static void init()
	{
		// Set before the file path and before any Preferences use, because the preferences API
		// reads its factory class from this property when it is first used.
		System.setProperty("java.util.prefs.PreferencesFactory","dalveza.esp.preferences.FileBasedPreferencesFactory");
		String prefsFile = getPreferencesFile();
		// A null path means neither Mac nor Windows was detected.
		if (null == prefsFile)
		{
			throw new RuntimeException("Required system property dalveza.esp.preferences.FileBasedPreferencesFactory.file is not set.");
		}
		System.setProperty
		(
			"dalveza.esp.preferences.FileBasedPreferencesFactory.file",
			getPreferencesFile()
		);
	}

	/**
	 * Return the full path and filename of the preferences file to use for Portfolio.
	 * This will return null when not running on a Mac or on Windows.
	 */
	public static final String getPreferencesFile()
	{
		String filename = PREFS_FILENAME;
		if ("external".equals(System.getProperty("engineType")))
		{
			filename = PREFS_FILENAME_EXTERNAL_MEDIA_ENGINE;
		}
		
		String preferencesFolder = null;
		if (OSUtils.isMac())
		{
			preferencesFolder = MAC_SYSTEM_PREFERENCES_FOLDER;
		}
		else if (OSUtils.isWin())
		{
			// Vista or later uses the ProgramData layout, and older Windows the All Users
			// Application Data layout.
			if (OSUtils.isWinVistaOrLater())
			{
				preferencesFolder = getPreferencesDirForWinVistaOrLater();
			}
			else
			{
				preferencesFolder = getPreferencesDirForWin();
			}
		}

		if (preferencesFolder != null)
		{
			// On a Mac this gives "/Library/Application Support/Dalveza/Portfolio
			// Server/.preferences".
			return preferencesFolder + File.separator + filename;
		}

		return null;
	}

	private static final String getPreferencesDirForWinVistaOrLater()
	{
		// Environment lookup ignores case on Windows, so "programdata" matches PROGRAMDATA. If it
		// is unset, the folder is rebuilt from SystemDrive, e.g. "C:" +
		// "\ProgramData\Dalveza\Portfolio Server".
		String path = System.getenv("programdata");
		if (null == path)
		{
			String drive = System.getenv("SystemDrive");
			path = drive + DEFAULT_PREFERENCES_FOLDER_WIN_VISTA_OR_LATER;
		}
		else
		{
			path = path + "\\Dalveza\\Portfolio Server";
		}

		return path;
	}

	private static final String getPreferencesDirForWin()
	{
		// Same fallback scheme as the Vista branch, using ALLUSERSPROFILE and adding the
		// Application Data subfolder.
		String path = System.getenv("allusersprofile");
		if (null == path)
		{
			String drive = System.getenv("SystemDrive");
			path = drive + DEFAULT_PREFERENCES_FOLDER_WIN;
		}
		else
		{
			path = path + "\\Application Data\\Dalveza\\Portfolio Server";
		}

		return path;
	}
}
