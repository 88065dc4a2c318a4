/*
 * Runs the deployer command line: a static block points the CLI library at its configuration
 * resource and silences log4j, then main hands the arguments to a command dispatcher.
 */
package dalveza.esp.deployer.cli;

import dalveza.esp.cli.CommonsCLICommandDispatcher;
import dalveza.esp.cli.CommonsCLIContext;

import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

public class EspDeployerMain
{
	static
	{
		System.setProperty( "estensis.esp.cli.config-file", "/dalveza/esp/deployer/cli/esp-deployer-cli-config.xml" );

		//
		// Attach a NullAppender to the log4j root logger so log output is discarded:
		//
		Logger.getRootLogger().addAppender( new NullAppender() );
	}

	public static void main( String[] args )
	{
		CommonsCLIContext context = new CommonsCLIContext( args );

		CommonsCLICommandDispatcher dispatcher = new CommonsCLICommandDispatcher();

		try {
			// Any exception is printed with its stack trace and a short message, and main then
			// returns normally.
			dispatcher.dispatch( context );
		} catch( Exception e ) {
			e.printStackTrace( System.err );
			System.err.println( "The tool encountered a serious problem." );
		}
	}
}
