/*
 * Exposes static deployment operations: writing and deleting the JBoss datasource file, creating a
 * login configuration, unpacking .ear and .war archives into the deploy directory, removing
 * deployments, editing default preferences, running SQL scripts and upgrading the database
 * version. Most methods pass their arguments to a configurator, SQL or manifest helper and rethrow
 * ConfigException as DeployerException. Archive deployment goes through explodeArchive, first for
 * the outer archive and then for each .war file found directly inside the unpacked directory. One
 * PreferencesManager instance serves both the datasource path and the preference methods.
 */
package dalveza.esp.deployer;

import dalveza.esp.deployer.sql.DatabaseVersioner;
import dalveza.esp.deployer.sql.SQLRunner;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.JbossConfigurator;
import dalveza.esp.system.LoginConfigurator;
import dalveza.esp.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class DeployerFacade
{
	/**
	 * Fixed name given to an archive while it is unpacked into its own parent directory, so the
	 * unpacked directory can take the archive's name; explodeArchive deletes a file with this name
	 * when it finishes.
	 */
	private static final String TMP_FILENAME = "fhqwgads";

	private static PreferencesManager preferencesManager = new PreferencesManager();

	public static final String DRIVER_NAME_KEY = "esp.deployer.jdbc.driver";
	public static final String HOST_NAME_KEY = "esp.deployer.jdbc.hostname";
	public static final String HOST_PORT_KEY = "esp.deployer.jdbc.hostport";
	public static final String DB_NAME_KEY = "esp.deployer.jdbc.db.name";
	public static final String USER_NAME_KEY = "esp.deployer.jdbc.user";
	public static final String PASSWORD_KEY = "esp.deployer.jdbc.password";
	public static final String DATA_PATH_KEY = "esp.deployer.jdbc.datapath";
	public static final String ADDITIONAL_SETTINGS_KEY = "esp.deployer.jdbc.additional.settings";

	/**
	 * Built once, when the class loads, from the server.home default preference, so later changes
	 * to that preference do not move the file that deleteDatasource removes.
	 */
	public static final String DATASOURCE_FILE = preferencesManager.getDefaultPreference( "server.home" ) +
		File.separator +
		"applications" + File.separator +
		"jboss" + File.separator +
		"server" + File.separator +
		"default" + File.separator +
		"deploy" + File.separator +
		"esp-ds.xml";

	/**
	 * Reads the eight connection settings by the keys above; an absent key becomes null and is
	 * passed on as is, and a non-String value fails the cast with ClassCastException. A
	 * ConfigException is rethrown with its message kept and itself as the cause.
	 */
	public static void createDatasource(Map options) throws DeployerException
	{
		String driverName = (String) options.get( DRIVER_NAME_KEY );
		String hostName = (String) options.get( HOST_NAME_KEY );
		String hostPort = (String) options.get( HOST_PORT_KEY );
		String dataPath = (String) options.get( DATA_PATH_KEY );
		String dbName = (String) options.get( DB_NAME_KEY );
		String userName = (String) options.get( USER_NAME_KEY );
		String password = (String) options.get( PASSWORD_KEY );
		String addlSettings = (String) options.get( ADDITIONAL_SETTINGS_KEY );

		try {
			JbossConfigurator.createDatasource( driverName, hostName, hostPort, dbName, userName, password, addlSettings, dataPath );
		} catch( ConfigException ce ) {
			throw new DeployerException( ce.getMessage(), ce );
		}
	}

	public static void deleteDatasource( Map<String, String> options )
	{
		// File.delete returns false rather than throwing when the file is absent, and that result
		// is not checked here.
		File f = new File( DATASOURCE_FILE );

		f.delete();
	}

	public static void createLoginConfig( String spn, boolean useKeytab ) throws DeployerException
	{
		try {
			LoginConfigurator.createLoginConfig( spn, useKeytab );
		} catch( ConfigException ce ) {
			throw new DeployerException( ce.getMessage(), ce );
		}
	}

	public static void deploy( File archive ) throws DeployerException
	{
		String name = archive.getName();

		// Only names ending in .ear or .war are accepted, and the check is case sensitive, so
		// App.WAR is rejected.
		if( !name.endsWith( ".ear" ) && !name.endsWith( ".war" ) ) {
			throw new DeployerException( DeployerException.UNKNOWN_DEPLOYMENT_TYPE );
		}

		File deployDir = Manifest.getDeployDirectory();

		try {

			// For app.ear this unpacks into deployDir/app.ear/, and the loop then unpacks each
			// nested file such as web.war into deployDir/app.ear/web.war/. explodeArchive first
			// renames the nested file aside, because it already sits in that directory.
			// Subdirectories are not searched.
			explodeArchive( archive, deployDir );

			File[] contents = ( new File( deployDir, name ) ).listFiles();

			for( File f : contents ) {
				if( !f.isDirectory() ) {
					if( f.getName().endsWith( ".war" ) ) {
						explodeArchive( f, new File( deployDir, name ) );
					} else if( f.getName().equalsIgnoreCase( "login-config.xml" ) ) { }
				}
			}
			
			// The source archive is removed only after every unpack step has succeeded.
			archive.delete();

		} catch( Exception e ) {

			// On any failure the raw archive itself is moved into the deploy directory under its
			// own name, replacing whatever is there. A DeployerException results only when that
			// removal or the rename fails.
			System.err.println( e.getMessage() );

			File dest = new File( deployDir, archive.getName() );

			if( dest.exists() ) {
				if( !dest.delete() ) {
					throw new DeployerException( DeployerException.DEPLOY_ERROR + " File: " + archive.getAbsolutePath() );
				}
			}

			if( !archive.renameTo( dest ) ) {
				throw new DeployerException( DeployerException.DEPLOY_ERROR + " File: " + archive.getAbsolutePath() );
			}

		}
	}

	public static void undeploy( String fileName ) throws DeployerException
	{
		File f=null;

		try {
			// A FileNotFoundException from the manifest lookup becomes a DeployerException naming
			// the requested file, while a failed delete reports the full path; the
			// DeployerException thrown inside the try is not caught by the handler below.
			f = Manifest.getDeployedFile( fileName );

			if( !f.delete() ) {
				throw new DeployerException( DeployerException.UNDEPLOY_ERROR + " Deployment: " + f.getAbsolutePath() );
			}
		} catch( FileNotFoundException fnfe ) {
			throw new DeployerException( DeployerException.UNDEPLOY_ERROR + " Deployment: " + fileName );
		}
	}

	public static void addPreferences( Map<String, String> preferences )
	{
		for( String key : preferences.keySet() ) {
			// Adds only keys that have no default yet, so existing values are kept; for example, a
			// key already set to 8080 stays 8080 whatever the map holds.
			if( preferencesManager.getDefaultPreference( key ) == null ) {
				preferencesManager.addDefaultPreference( key, preferences.get( key ) );
			}
		}
	}

	public static void deletePreferences( Set<String> preferences )
	{
		preferencesManager.removeDefaultPreferences( preferences );
	}

	public static void runSQL( File sqlFile, Map parameters ) throws DeployerException, SQLException
	{
		SQLRunner.execute( parameters, sqlFile );
	}

	public static void convertDatabase( Integer desiredVersion,  String domain, Map parameters ) throws Exception
	{
		DatabaseVersioner.ensureVersion( desiredVersion, domain, parameters );
	}

	public static void expandNetPublishServerDependencies() throws Exception
	{
		// Unpacks serverHome/applications/netpublish/dependencies.jar into that same netpublish
		// directory through Utils.unjar.
		String netpublishServerPath = Manifest.getServerHome().getAbsolutePath() +
			File.separator +
			"applications" +
			File.separator +
			"netpublish";

		File dependencies = new File( netpublishServerPath + File.separator + "dependencies.jar" );

		Utils.unjar( dependencies, new File( netpublishServerPath ) );
	}

	private static void explodeArchive( File archive, File destination ) throws Exception
	{
		// An archive that does not exist fails before any file is touched; a missing destination
		// is created together with its parents.
		if( !archive.exists() ) {
			throw new Exception( "Archive doesn't exist." );
		}

		if( !destination.exists() ) {
			if( !destination.mkdirs() ) {
				throw new Exception( "Destination doesn't exist and couldn't create." );
			}
			if( !destination.isDirectory() ) {
				throw new Exception( "Destination is not a directory." );
			}
		}

		// Large copy buffer:
		byte[] buf = new byte[1000000];

		String name = archive.getName();
		String archiveParentDirPath = archive.getAbsoluteFile().getParentFile().getAbsolutePath();
		String destPath = destination.getAbsolutePath();
		// When the archive's parent is the destination, the archive is moved to TMP_FILENAME,
		// because the directory created next has the archive's own name and the same path.
		if( archiveParentDirPath.equals( destPath ) ) {
			// If the archive already sits in the destination, then move (rename) it so we don't overwrite ourselves.
			if( !archive.renameTo( new File( destination, TMP_FILENAME ) ) ) {
				throw new Exception( "Error renaming deployment file." );
			}

			archive = new File( destination, TMP_FILENAME );
		}
		File archiveDir = new File (destination, name);
		archiveDir.mkdirs();
		String archiveDirPath = archiveDir.getCanonicalPath();

		JarFile jar = new JarFile( archive.getAbsoluteFile() );
		Enumeration<JarEntry> entries = jar.entries();

		while( entries.hasMoreElements() ) {
			JarEntry entry = entries.nextElement();
			File newFile = new File( archiveDir, entry.getName() );
			// Canonical paths resolve .. and links, so an entry such as ../../x that lands outside
			// archiveDir stops the whole unpack with an exception; files already written stay in
			// place.
			String newFilePath = newFile.getCanonicalPath();

			if( !newFilePath.equals( archiveDirPath ) && !newFilePath.startsWith( archiveDirPath + File.separator ) ) {
				throw new Exception( "Archive entry is outside the target directory: " + entry.getName() );
			}

			// An existing directory at the entry path, or any existing file where a directory
			// entry goes, is removed first so that mkdirs below starts from nothing and returns
			// true.
			if( newFile.exists() && ( newFile.isDirectory() || entry.isDirectory() ) ) {
				FileUtils.deleteFolderStructure( newFile );
			}

			if( entry.isDirectory() ) {
				if( !newFile.mkdirs() ) {
					throw new Exception( "Could not create: " + newFile );
				}
			} else {
				File parent = newFile.getAbsoluteFile().getParentFile();
				if( !parent.exists() ) {
					if( !parent.mkdirs() ) {
						throw new Exception( "Error making directories" );
					}
				}
				// Copies through the shared one-megabyte buffer until read returns no more bytes,
				// then closes both streams for this entry.
				InputStream is = jar.getInputStream( entry );

				FileOutputStream fos = new FileOutputStream( newFile );
				int n;
				while( ( n = is.read( buf ) ) > 0 ) {
					fos.write( buf, 0, n );
				}

				fos.close();
				is.close();
			}
		}
		jar.close();

		// Only the renamed copy is deleted here; an archive unpacked from elsewhere stays where it
		// is for the caller to remove.
		if( archive.getName().equals( TMP_FILENAME ) ) {
			archive.delete();
		}
	}
}
