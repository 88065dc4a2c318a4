package dalveza.esp.admin.cli;

import dalveza.esp.preferences.PreferencesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.security.Permission;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;

/**
 * The admin tool's commands that run without the server, dispatched from the command line as
 * EspAdminMain does it, against a host configuration (standalone.xml under jboss.home) and a
 * server home that the test sets up.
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
		new File( home, "logs/dalveza.admin.log" ).delete();
		// The remoting port is held open, so it is the one port in use (a port that does not answer
		// HTTP: the server's state is asked for over the http port).
		busy = new ServerSocket( 0 );
		FileWriter writer = new FileWriter( new File( home, "standalone/configuration/standalone.xml" ) );
		writer.write( "<server><socket-binding-group name=\"portfolio-sockets\">"
			+ "<socket-binding name=\"http\" port=\"18090\"/><socket-binding name=\"https\" port=\"18453\"/>"
			+ "<socket-binding name=\"jndi\" port=\"11099\"/>"
			+ "<socket-binding name=\"remoting\" port=\"" + busy.getLocalPort() + "\"/>"
			+ "<socket-binding name=\"management-native\" port=\"${jboss.management.native.port:19999}\"/>"
			+ "<socket-binding name=\"portfolio-admin-http\" port=\"18091\"/><socket-binding name=\"portfolio-admin-https\" port=\"18454\"/>"
			+ "</socket-binding-group></server>" );
		writer.close();
		prefs.addDefaultPreference( "jboss.home", home.getPath() );
		prefs.addDefaultPreference( "server.home", home.getPath() );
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
		assertTrue( out, out.contains( "esp.port.remoting=" + busy.getLocalPort() + "\n" ) );
		assertTrue( out, out.contains( "esp.port.https=18453\n" ) );
		assertTrue( out, out.contains( "esp.port.cli.management=19999\n" ) );
		assertTrue( out, out.contains( "esp.port.admin-web-app=18091\n" ) );
	}

	public void testAssertPortsAvailableExitsWithThreeAndLogsThePortInUse() throws Exception
	{
		// The command ends the JVM when a port is in use: the exit is stopped and its status kept.
		final int[] exitStatus = { -1 };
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
			System.setSecurityManager( null );
		}
		assertEquals( 3, exitStatus[ 0 ] );
		String log = IOUtils.toString( new FileInputStream( new File( home, "logs/dalveza.admin.log" ) ), "UTF-8" );
		assertTrue( log, log.contains( "The following port(s) are illegal or unavailable: esp_remoting_port" ) );
		assertFalse( log, log.contains( "esp_http_port" ) );
	}

	public void testSetupAdminServerPrintsAndStoresTheFreeDefaultPort() throws Exception
	{
		String out = run( "-setupadminserver", "-username", "admin", "-password", "secret" ).trim();
		assertEquals( "8091", out );
		assertEquals( "http://127.0.0.1:8091", prefs.getDefaultPreference( "admin.url" ) );
	}

	public void testUnknownOptionPrintsTheUsageAndRunsNothing() throws Exception
	{
		String out = run( "-getserversettings", "-bogus" );
		assertTrue( err, err.contains( "Unrecognized option: -bogus" ) );
		assertTrue( out, out.startsWith( "usage: esp-admin" ) );
		assertFalse( out, out.contains( "Current server settings:" ) );
	}

	/** Runs the tool's main and returns what it printed; what it printed to stderr goes to err. */
	private String run( String... args ) throws Exception
	{
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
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
