/*
 * Drives the admin tool's main entry point in-process, capturing its standard output and error,
 * against a temporary host whose standalone.xml setUp writes. setUp also stores jboss.home,
 * server.home and admin.home as default preferences and holds a server socket open on the remoting
 * port, so that port is the only one in use. Each test checks printed output, the admin log or
 * stored preferences. tearDown closes the socket and removes server.home again.
 */
package dalveza.esp.admin.cli;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.EspTestDatastore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The admin tool's commands that run without the server, dispatched from the command line as
 * EspAdminMain does it, against a host configuration (standalone.xml under jboss.home, the admin
 * web app's conf/server.xml under admin.home) and a server home that the test sets up.
 */
public class EspAdminMainTest extends TestCase
{
	private PreferencesManager prefs = new PreferencesManager();
	private File home;
	private ServerSocket busy;
	private String err;

	public void setUp() throws Exception
	{
		home = new File( System.getProperty( "java.io.tmpdir" ), "esp-admin-test" );
		new File( home, "standalone/configuration" ).mkdirs();
		// The directory name is reused across runs, so the old admin log is deleted to keep the
		// log checks from seeing earlier output.
		new File( home, "logs/dalveza.admin.log" ).delete();
		// The remoting port is held open, so it is the one port in use (a port that does not answer
		// HTTP: the server's state is asked for over the http port).
		busy = new ServerSocket( 0 );
		// The binding group holds fixed http, https and jndi ports, the held socket's port for
		// remoting, and an expression for management-native whose default 19999 the settings test
		// expects back as esp.port.cli.management.
		FileWriter writer = new FileWriter( new File( home, "standalone/configuration/standalone.xml" ) );
		writer.write( "<server><socket-binding-group name=\"portfolio-sockets\">"
			+ "<socket-binding name=\"http\" port=\"18090\"/><socket-binding name=\"https\" port=\"18453\"/>"
			+ "<socket-binding name=\"jndi\" port=\"11099\"/>"
			+ "<socket-binding name=\"remoting\" port=\"" + busy.getLocalPort() + "\"/>"
			+ "<socket-binding name=\"management-native\" port=\"${jboss.management.native.port:19999}\"/>"
			+ "</socket-binding-group></server>" );
		writer.close();
		prefs.addDefaultPreference( "jboss.home", home.getPath() );
		prefs.addDefaultPreference( "server.home", home.getPath() );
		// The admin web app's home is written with ports 18091 and 18454; the settings test
		// expects 18091 as esp.port.admin-web-app.
		prefs.addDefaultPreference( "admin.home", EspTestDatastore.writeAdminHome( home, 18091, 18454 ).getPath() );
		prefs.removeDefaultPreference( "jboss.management.cli.port" );
	}

	public void tearDown() throws Exception
	{
		busy.close();
		// The preferences file is shared by the test classes: give the server home back.
		prefs.removeDefaultPreference( "server.home" );
	}

	public void testGetServerSettingsPrintsThePortsOfTheHostConfiguration() throws Exception
	{
		String out = run( "-getserversettings" );
		assertTrue( out, out.startsWith( "Current server settings:" ) );
		// Each expected value is followed by "\n", so a match also proves the printed number is
		// not the start of a longer one.
		assertTrue( out, out.contains( "esp.port.remoting=" + busy.getLocalPort() + "\n" ) );
		assertTrue( out, out.contains( "esp.port.https=18453\n" ) );
		assertTrue( out, out.contains( "esp.port.cli.management=19999\n" ) );
		assertTrue( out, out.contains( "esp.port.admin-web-app=18091\n" ) );
	}

	public void testAssertPortsAvailableExitsWithThreeAndLogsThePortInUse() throws Exception
	{
		// The command ends the JVM when a port is in use: the exit is stopped and its status kept.
		final int[] exitStatus = { -1 };
		// A security manager that allows everything but exit, which it records and turns into a
		// SecurityException, so the command's System.exit cannot end the test JVM.
		System.setSecurityManager( new SecurityManager()
		{
			public void checkPermission( Permission permission )
			{
			}

			public void checkExit( int status )
			{
				exitStatus[ 0 ] = status;
				throw new SecurityException( "exit " + status );
			}
		} );
		try {
			run( "-assertportsavailable" );
		} finally {
			// The manager is removed even when the run throws, so later tests can exit normally.
			System.setSecurityManager( null );
		}
		assertEquals( 3, exitStatus[ 0 ] );
		String log = IOUtils.toString( new FileInputStream( new File( home, "logs/dalveza.admin.log" ) ), "UTF-8" );
		assertTrue( log, log.contains( "The following port(s) are illegal or unavailable: esp_remoting_port" ) );
		// Only the held remoting port may be reported; the http port 18090 must be seen as free.
		assertFalse( log, log.contains( "esp_http_port" ) );
	}

	public void testSetupAdminServerPrintsAndStoresTheFreeDefaultPort() throws Exception
	{
		String out = run( "-setupadminserver", "-username", "admin", "-password", "secret" ).trim();
		// Expects 8091 both printed and stored as the loopback admin URL, so port 8091 must be
		// free on the test machine.
		assertEquals( "8091", out );
		assertEquals( "http://127.0.0.1:8091", prefs.getDefaultPreference( "admin.url" ) );
	}

	public void testUnknownOptionPrintsTheUsageAndRunsNothing() throws Exception
	{
		// The valid first option must not run once parsing fails on the unknown one: the usage
		// goes to stdout and the parser's message to stderr.
		String out = run( "-getserversettings", "-bogus" );
		assertTrue( err, err.contains( "Unrecognized option: -bogus" ) );
		assertTrue( out, out.startsWith( "usage: esp-admin" ) );
		assertFalse( out, out.contains( "Current server settings:" ) );
	}

	/**
	 * With the server stopped the administrator is checked against the database of the host's
	 * datasource; the external database (the bundled PostgreSQL's fixed credentials) gets the
	 * schema and becomes the server's database in the preferences.
	 */
	public void testConfigureExternalDbMakesTheSchemaInTheNewDatabase() throws Exception
	{
		EspTestDatastore.prepare();
		// the host's configuration, here with the test datastore's datasource
		FileUtils.copyFile( new File( prefs.getDefaultPreference( "jboss.home" ), "standalone/configuration/standalone.xml" ),
			new File( home, "standalone/configuration/standalone.xml" ) );
		// The test database's host, port, name and login come from config/database.properties,
		// read relative to the working directory.
		Properties db = new Properties();
		db.load( new FileInputStream( "../config/database.properties" ) );
		String url = "jdbc:postgresql://" + db.getProperty( "DB_HOST" ) + ":" + db.getProperty( "DB_PORT" ) + "/";
		Connection conn = DriverManager.getConnection( url + db.getProperty( "DB_NAME" ), db.getProperty( "DB_USER" ), db.getProperty( "DB_PASSWORD" ) );
		// The administrator's stored credential becomes the MD5 of a known password, so the tool's
		// check can fail with "wrong" and pass with "admin-test".
		conn.createStatement().executeUpdate( "UPDATE authidentity SET credential = md5('admin-test') WHERE ident = 'administrator'" );
		// The target database is dropped and made anew, so the schema check below sees only what
		// this run creates.
		conn.createStatement().executeUpdate( "DROP DATABASE IF EXISTS portfolio_external" );
		conn.createStatement().executeUpdate( "CREATE DATABASE portfolio_external" );
		conn.close();
		File spec = new File( home, "external-db.properties" );
		FileWriter writer = new FileWriter( spec );
		// The file gives only the driver, host, port and database name; no user or password is
		// written into it.
		writer.write( "esp.database.driver=esp.database.driver.PostgreSQL\nesp.database.hostname=" + db.getProperty( "DB_HOST" )
			+ "\nesp.database.hostport=" + db.getProperty( "DB_PORT" ) + "\nesp.database.dbname=portfolio_external\n" );
		writer.close();
		try {
			// The first run with a wrong password must report invalid credentials; the second,
			// with the right one, must switch the preferences and create the schema.
			run( "-configureexternaldb", "-properties", spec.getPath(), "-username", "administrator", "-password", "wrong" );
			assertTrue( err, err.contains( "Invalid username or password." ) );
			run( "-configureexternaldb", "-properties", spec.getPath(), "-username", "administrator", "-password", "admin-test" );
			// db.db.name naming the new database shows the preferences were switched; the esp.core
			// row in domaindef shows the schema was created.
			assertEquals( err, "portfolio_external", prefs.getDefaultPreference( "db.db.name" ) );
			Connection external = DriverManager.getConnection( url + "portfolio_external", db.getProperty( "DB_USER" ), db.getProperty( "DB_PASSWORD" ) );
			assertTrue( external.createStatement().executeQuery( "SELECT 1 FROM domaindef WHERE name = 'esp.core'" ).next() );
			external.close();
		} finally {
			// The db preferences are removed even when an assertion fails, so no other test class
			// reads the external database's settings.
			for ( String key : new String[] { "db.host.name", "db.host.port", "db.db.name", "db.user", "db.password" } )
				prefs.removeDefaultPreference( key );
		}
	}

	/** Runs the tool's main and returns what it printed; what it printed to stderr goes to err. */
	private String run( String... args ) throws Exception
	{
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// Both streams are replaced with UTF-8 autoflush streams and restored in finally even when
		// main throws; err is updated only when main returns normally.
		System.setOut( new PrintStream( out, true, "UTF-8" ) );
		System.setErr( new PrintStream( errors, true, "UTF-8" ) );
		try {
			EspAdminMain.main( args );
		} finally {
			System.setOut( stdout );
			System.setErr( stderr );
		}
		err = errors.toString( "UTF-8" );
		return out.toString( "UTF-8" );
	}
}
