/*
 * Drives EspDeployerMain.main with command-line arrays and checks the effects directly in
 * PostgreSQL, over a JDBC connection built from the same database.properties. setUp writes a
 * two-statement SQL script and a deployer properties file holding the driver, host, port, name,
 * user and password. tearDown drops the scratch table and deletes both temporary files. Tests that
 * need ESP data call EspTestDatastore.prepare first. The version test puts esp.core's version back
 * itself, while the password test leaves the rewritten credential in place.
 */
package dalveza.esp.deployer.cli;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.TomcatConfigurator;
import dalveza.esp.util.EspTestDatastore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import junit.framework.TestCase;

/**
 * The deployer's commands, dispatched from the command line as EspDeployerMain does it, against
 * the database named in config/database.properties.
 */
public class EspDeployerMainTest extends TestCase
{
	private Properties db = new Properties();
	private File script;
	private File options;

	public void setUp() throws Exception
	{
		// The path is relative to the working directory, one level above the module.
		db.load( new FileInputStream( "../config/database.properties" ) );
		// The connection string for any driver is built under the server.home preference.
		PreferencesManager prefs = new PreferencesManager();
		// The default is stored only when none exists, so a server.home already set is kept.
		if( prefs.getDefaultPreference( "server.home" ) == null ) {
			prefs.addDefaultPreference( "server.home", System.getProperty( "java.io.tmpdir" ) );
		}

		script = File.createTempFile( "deployer", ".sql" );
		FileWriter writer = new FileWriter( script );
		// The quoted 'a;b' puts a semicolon inside a string literal. The runsql test then sees
		// whether that INSERT ran as one statement and stored the value whole.
		writer.write( "CREATE TABLE deployer_scratch (id integer, name varchar(20));\n"
			+ "INSERT INTO deployer_scratch VALUES (1, 'a;b');\n" );
		writer.close();

		Properties p = new Properties();
		p.setProperty( "esp.deployer.jdbc.driver", "org.postgresql.Driver" );
		p.setProperty( "esp.deployer.jdbc.hostname", db.getProperty( "DB_HOST" ) );
		p.setProperty( "esp.deployer.jdbc.hostport", db.getProperty( "DB_PORT" ) );
		p.setProperty( "esp.deployer.jdbc.db.name", db.getProperty( "DB_NAME" ) );
		p.setProperty( "esp.deployer.jdbc.user", db.getProperty( "DB_USER" ) );
		p.setProperty( "esp.deployer.jdbc.password", db.getProperty( "DB_PASSWORD" ) );
		options = File.createTempFile( "deployer", ".properties" );
		FileOutputStream out = new FileOutputStream( options );
		// The deployer gets its connection settings only through this file's path, passed with
		// -properties.
		p.store( out, null );
		out.close();
	}

	public void tearDown() throws Exception
	{
		Connection conn = connect();
		// IF EXISTS keeps tearDown working when a test never created the table.
		conn.createStatement().execute( "DROP TABLE IF EXISTS deployer_scratch" );
		conn.close();
		script.delete();
		options.delete();
	}

	public void testRunSqlRunsTheScript() throws Exception
	{
		// Afterwards the table must hold exactly one row, (1, 'a;b').
		EspDeployerMain.main( new String[] { "-runsql", script.getPath(), "-properties", options.getPath() } );

		Connection conn = connect();
		ResultSet rs = conn.createStatement().executeQuery( "SELECT id, name FROM deployer_scratch" );
		assertTrue( rs.next() );
		assertEquals( 1, rs.getInt( 1 ) );
		assertEquals( "a;b", rs.getString( 2 ) );
		assertFalse( rs.next() );
		conn.close();
	}

	public void testMissingPropertiesFileRunsNothing() throws Exception
	{
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr( new PrintStream( err, true ) );
		try {
			// The .missing suffix names a file that does not exist. stderr is swapped for a buffer
			// so the "Cannot find the file: " message can be checked, and the finally block
			// restores it.
			EspDeployerMain.main( new String[] { "-runsql", script.getPath(), "-properties", options.getPath() + ".missing" } );
		} finally {
			System.setErr( stderr );
		}
		assertTrue( err.toString(), err.toString().contains( "Cannot find the file: " ) );

		Connection conn = connect();
		// to_regclass yields NULL when no relation has that name, which shows the script never
		// ran.
		ResultSet rs = conn.createStatement().executeQuery( "SELECT to_regclass('deployer_scratch')" );
		rs.next();
		assertNull( rs.getString( 1 ) );
		conn.close();
	}

	public void testResetPasswordGivesTheAdministratorTheDefaultPassword() throws Exception
	{
		// the datastore and the host's standalone.xml naming it, as the server has them
		EspTestDatastore.prepare();
		Connection conn = connect();
		// The credential is overwritten first, so the assertion below passes only if
		// -resetpassword rewrote it.
		conn.createStatement().executeUpdate( "UPDATE authidentity SET credential = 'forgotten' WHERE ident = 'administrator'" );
		EspDeployerMain.main( new String[] { "-resetpassword" } );
		ResultSet rs = conn.createStatement().executeQuery( "SELECT credential FROM authidentity WHERE ident = 'administrator'" );
		assertTrue( rs.next() );
		// The expected stored credential after the reset, compared exactly as written.
		assertEquals( "5f933566e6a228758725650790720349", rs.getString( 1 ) );
		conn.close();
	}

	public void testSaveConfigStoresThePortsAndRestoreConfigWritesThemBack() throws Exception
	{
		// the host's standalone.xml, with the server stopped
		EspTestDatastore.prepare();
		// -saveconfig must store the admin web app's 8091 and 8454 from the server.xml that
		// prepare writes. It must also store 8090 from the http socket binding in the generated
		// standalone.xml.
		EspDeployerMain.main( new String[] { "-saveconfig" } );
		PreferencesManager prefs = new PreferencesManager();
		assertEquals( "8091", prefs.getDefaultPreference( "esp.port.admin-web-app" ) );
		assertEquals( "8454", prefs.getDefaultPreference( "esp.port.admin-web-app-ssl" ) );
		assertEquals( "8090", prefs.getDefaultPreference( "esp.port.http" ) );

		// The stored SSL port is changed to 8455 before restoring. TomcatConfigurator must then
		// report 8455 for HTTPS and the unchanged 8091 for HTTP, which shows -restoreconfig wrote
		// the preferences back.
		prefs.addDefaultPreference( "esp.port.admin-web-app-ssl", "8455" );
		EspDeployerMain.main( new String[] { "-restoreconfig" } );
		assertEquals( 8455, TomcatConfigurator.getHttpsPort() );
		assertEquals( 8091, TomcatConfigurator.getHttpPort() );
	}

	/** A change script per version step, from the server's data/scripts; a missing step stops the upgrade. */
	public void testConvertDatabaseRunsTheChangeScriptsUpToTheVersion() throws Exception
	{
		EspTestDatastore.prepare();
		Connection conn = connect();
		ResultSet rs = conn.createStatement().executeQuery( "SELECT version FROM domaindef WHERE name = 'esp.core'" );
		assertTrue( rs.next() );
		// v is esp.core's current version. A change script is written only for the step v to v+1,
		// and the conversion is asked to reach v+2.
		int version = rs.getInt( 1 );
		File scripts = new File( Manifest.getDataDirectory(), "scripts" );
		scripts.mkdirs();
		// The name is built from domain, from-version, to-version and dialect. For example,
		// version 5 gives esp.core.change-version_5_6.PostgreSQLDialect.sql.
		File change = new File( scripts, "esp.core.change-version_" + version + "_" + ( version + 1 ) + ".PostgreSQLDialect.sql" );
		FileWriter writer = new FileWriter( change );
		writer.write( "UPDATE domaindef SET version = " + ( version + 1 ) + " WHERE name = 'esp.core';\n" );
		writer.close();
		try {
			EspDeployerMain.main( new String[] { "-convertdatabase", String.valueOf( version + 2 ), "-domain", "esp.core", "-properties", options.getPath() } );
			rs = conn.createStatement().executeQuery( "SELECT version FROM domaindef WHERE name = 'esp.core'" );
			assertTrue( rs.next() );
			// With v = 5, the 5-to-6 script runs and the missing 6-to-7 step stops the upgrade, so
			// the stored version is 6.
			assertEquals( "the step with a script ran, the one without stopped", version + 1, rs.getInt( 1 ) );
		} finally {
			// The finally block removes the script and sets the version back to v, even when the
			// assertion fails.
			change.delete();
			conn.createStatement().executeUpdate( "UPDATE domaindef SET version = " + version + " WHERE name = 'esp.core'" );
			conn.close();
		}
	}

	public void testExpandNetPublishUnpacksTheDependenciesBesideTheServer() throws Exception
	{
		File netpublish = new File( Manifest.getServerHome(), "applications/netpublish" );
		netpublish.mkdirs();
		// The jar has one entry, and its path decides where the unpacked file must land under
		// netpublish.
		JarOutputStream jar = new JarOutputStream( new FileOutputStream( new File( netpublish, "dependencies.jar" ) ) );
		jar.putNextEntry( new JarEntry( "node_modules/express/index.js" ) );
		jar.write( "module.exports = {};".getBytes( "UTF-8" ) );
		jar.close();
		File unpacked = new File( netpublish, "node_modules/express/index.js" );
		// Any copy left by an earlier run is removed, so exists() below can only be true if this
		// run unpacked it.
		unpacked.delete();

		EspDeployerMain.main( new String[] { "-expandnetpublish" } );
		assertTrue( unpacked.exists() );
	}

	/**
	 * Each call opens a new connection from the DB_* properties, and the caller closes it.
	 */
	private Connection connect() throws Exception
	{
		return DriverManager.getConnection( "jdbc:postgresql://" + db.getProperty( "DB_HOST" ) + ":"
			+ db.getProperty( "DB_PORT" ) + "/" + db.getProperty( "DB_NAME" ),
			db.getProperty( "DB_USER" ), db.getProperty( "DB_PASSWORD" ) );
	}
}
