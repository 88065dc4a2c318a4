/*
 * Entry point of the admin command-line tool: a static block names the admin CLI configuration
 * resource and gives log4j a NullAppender, then main hands the arguments to the command
 * dispatcher.
 */
package dalveza.esp.admin.cli;

import dalveza.esp.cli.CommonsCLICommandDispatcher;
import dalveza.esp.cli.CommonsCLIContext;

import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

/**
 * The admin tool (esp-admin): runs the admin commands named on the command line.
 */
public class EspAdminMain
{
	static
	{
		// Runs before main, so the context built there finds the configuration.
		System.setProperty( "estensis.esp.cli.config-file", "/dalveza/esp/admin/cli/esp-admin-cli-config.xml" );
		Logger.getRootLogger().addAppender( new NullAppender() );
	}

	public static void main( String[] args )
	{
		try {
			new CommonsCLICommandDispatcher().dispatch( new CommonsCLIContext( args ) );
		} catch( Exception e ) {
			e.printStackTrace( System.err );
			System.err.println( "The tool encountered a serious problem." );
		}
	}
}
