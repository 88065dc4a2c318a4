/*
 * Controls the server and the admin web app on Linux by sending management CLI commands to the
 * port JbossConfigurator reports. startServer decides between launching scripts/start.sh and a
 * deploy command by probing that port locally, and the stop methods undeploy with --keep-content
 * so the same deploy --name can bring a deployment back. ConfigException from the configurator is
 * always rewrapped as AdminException.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.net.Port;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.system.AdminException;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.JbossConfigurator;

import java.io.File;
import java.io.IOException;

/**
 * Operations on Linux. The server is the portfolio deployment in the WildFly that
 * scripts/start.sh runs; the admin web app is a deployment of its own in the same WildFly.
 * Stopping the server undeploys the portfolio deployment and keeps its content, so the admin web
 * app stays up to start it again.
 */
public class LinuxOperations implements PlatformOperationsIF
{
	static final String KEY = "linux";

	/**
	 * Deployment name of the admin web app, used by its deploy, undeploy and redeploy commands.
	 */
	static final String ADMIN_DEPLOYMENT = "portfolio-admin.war";

	/**
	 * Deploys the server again, or runs the start script when WildFly itself is not running.
	 */
	public void startServer() throws IOException, AdminException
	{
		int cliPort = getCliPort();
		// A CLI port that this process can still bind has no listener, so the application server
		// is taken as down and the start script is launched instead of a deploy.
		if ( Port.isAvailable( cliPort ) )
		{
			// The script is detached from this process, so it outlives a tool that exits.
			File script = new File( Manifest.getServerHome().getParentFile(), "scripts/start.sh" );
			File log = new File( Manifest.getDefaultLoggingDirectory(), "start.log" );
			log.getParentFile().mkdirs();
			ProcessBuilder pb = new ProcessBuilder( "setsid", script.getAbsolutePath() );
			pb.redirectErrorStream( true );
			// Output is appended, never truncated, and the process is not waited on, so
			// startServer returns as soon as the script is launched.
			pb.redirectOutput( ProcessBuilder.Redirect.appendTo( log ) );
			pb.start();
		}
		else
		{
			// With only --name, deploy enables content the server already holds under that name,
			// such as what stopServer kept.
			runCommand( "deploy --name=" + getDeployFileName(), cliPort );
		}
	}

	public void stopServer() throws IOException, AdminException
	{
		runCommand( "undeploy " + getDeployFileName() + " --keep-content", getCliPort() );
	}

	/**
	 * No autostart mechanism is set up for the server on Linux.
	 */
	public void setAutostart( EspAdminFacade.AutostartValue autoStart ) throws IOException
	{
		throw new IOException( "Autostart is not available on Linux; start the server with scripts/start.sh." );
	}

	public String getAutostart() throws IOException, AdminException
	{
		// Constant result, matching setAutostart, which refuses every value.
		return "disabled";
	}

	public void startAdminServer() throws IOException, AdminException
	{
		runCommand( "deploy --name=" + ADMIN_DEPLOYMENT, getCliPort() );
	}

	public void stopAdminServer() throws IOException, AdminException
	{
		runCommand( "undeploy " + ADMIN_DEPLOYMENT + " --keep-content", getCliPort() );
	}

	/**
	 * One redeploy operation, which the server completes even when the admin web app asks for it.
	 */
	public void restartAdminServer() throws IOException, AdminException
	{
		runCommand( "/deployment=" + ADMIN_DEPLOYMENT + ":redeploy", getCliPort() );
	}

	private static String getDeployFileName()
	{
		String name = new PreferencesManager().getDefaultPreference( "esp.server.deploy.filename" );
		return ( name == null || name.length() == 0 ) ? "portfolio.ear" : name;
	}

	private static int getCliPort() throws AdminException
	{
		try {
			return JbossConfigurator.getEspCliPort();
		} catch ( ConfigException e ) {
			// Rewrapped so the operations declare AdminException alone, never ConfigException.
			throw new AdminException( e );
		}
	}

	private static void runCommand( String command, int cliPort ) throws AdminException
	{
		try {
			JbossConfigurator.executeJbossCLICommand( command, cliPort );
		} catch ( ConfigException e ) {
			throw new AdminException( e );
		}
	}
}
