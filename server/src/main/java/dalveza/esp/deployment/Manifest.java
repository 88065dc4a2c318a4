package dalveza.esp.deployment;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Resolves the server's deployment directories from the "server.home" and
 * "admin.home" preferences.
 */
public class Manifest 
{
     
	public static final String BRANDING_FOLDER = "branding";
	/**
	 * Read once when the class loads, so later changes to "server.home" are not seen here. An
	 * unset preference yields null: concatenated paths then start with the text "null", and new
	 * File(null) throws NullPointerException.
	 */
	private static final String serverHome = new PreferencesManager().getDefaultPreference("server.home");
	private static final String adminHome = new PreferencesManager().getDefaultPreference("admin.home");
	
	    	
	/**
	 * Obtain the jboss directory used for deployment, home of all server files and directories
	 */
	public static File getJbossHome()
	{
		// With server.home "/opt/esp" on a Unix-like system this gives
		// /opt/esp/applications/jboss.
		String path = serverHome + File.separator + "applications" + File.separator + "jboss";
		return new File(path);
	}
	
	/**
	 * Obtain the esp server directory used for deployment
	 */
	public static File getServerHome()
	{
		return new File(serverHome);
	}
	
	/**
	 * Obtain the jboss deploy directory used for deployment
	 */
	public static File getDeployDirectory()
	{
		String child = "server" + File.separator + "default" + File.separator + "deploy";
		return new File(getJbossHome(), child);
	}
	
	/**
	 * Get a reference to a deployed artifact by its file name within the deploy directory
	 * @return the deployed file
	 * @throws FileNotFoundException if the file does not exist in the deploy directory
	 */
	public static File getDeployedFile( String fileName ) throws FileNotFoundException
	{
		// Only the last name component is kept, so "lib/x.war" and "x.war" both resolve to x.war
		// inside the deploy directory; directory parts of fileName are ignored.
		File f = new File(fileName);
		String realFileName = f.getName();
		File realFile = new File(getDeployDirectory(), realFileName);
		if ( !(realFile.exists()) )
		{
			throw new FileNotFoundException(realFile.getAbsolutePath() + " does not exist.");
		}
		else
		{
			return realFile;
		}
	}
	
	/**
	 * Obtain the config directory used for deployment
	 */
	public static File getConfigDirectory()
	{
		String child = "server" + File.separator + "default" + File.separator + "conf";
		return new File(getJbossHome(), child);
	}
	
	/**
	 * Obtain the logging directory
	 */
	public static File getDefaultLoggingDirectory()
	{
		return new File(getServerHome(), "logs");
	}
	
	
	/**
	 * obtain the default repository directory (where files will be stored)
	 */
	public static File getDefaultRepositoryDirectory()
	{
		File data = new File(getServerHome(), "data");
		return new File(data, "database");
	}
	
	/**
	 * Obtain the default data directory used by esp server
	 */
	public static File getDataDirectory()
	{		
		return new File(getServerHome(), "data");
	}
	
	public static File getFactorySettingsDirectory()
	{
		return new File(getDataDirectory(), "factory-settings");
	}
	
	public static File getDataTmpDirectory()
	{
		return new File(getDataDirectory(), "tmp");
	}
	
	public static File getCatalogSettingsDirectory()
	{
		return new File(getDataDirectory(), "catalog-settings");
	}
	
	public static File getCustomTemplatesDirectory()
	{
		File customLocale = new File(getCatalogSettingsDirectory(), "Custom");
		return new File(customLocale, "catalog-types");
	}
	
	/**
	 * Obtain the data directory which contains branding information, creating it if absent;
	 * null if it could not be created
	 */
	public static File getDataBrandingDirectory()
	{
		File f = new File(getDataDirectory(), BRANDING_FOLDER);
		// mkdir creates only the final level, so if the data directory is missing it fails and
		// null is returned. Checking exists() again also covers another process creating the
		// folder between the check and mkdir.
		if ( !(f.exists()) )
		{
			f.mkdir();
		}
		
		return (f.exists()) ? f : null;
	}
	
	public static File getAdminServerHome()
	{
		return new File( adminHome );
	}
	
	public static File getBackupsDirectory()
	{
		return new File(getDataDirectory(), "backups");
	}
	
	public static File getNetpublishSiteDirectory()
	{
		return new File(getDataDirectory(), "netpublish_sites");
	}
	
	
	
	
}
