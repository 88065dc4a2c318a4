/*
 * Runs a parsed command line through commons-chain, with the context as the state every command
 * shares, or prints usage when no given name is a command in the catalog.
 */
package dalveza.esp.cli;

import org.apache.commons.chain.Catalog;
import org.apache.commons.chain.CatalogFactory;
import org.apache.commons.chain.Command;
import org.apache.commons.chain.config.ConfigParser;
import org.apache.commons.chain.impl.ChainBase;
import org.apache.commons.cli.HelpFormatter;

/**
 * Runs the commands named on the command line, in their order, as one chain: a command that
 * returns true ends it. The commands come from the catalog in the CLI configuration.
 */
public class CommonsCLICommandDispatcher
{
	public void dispatch( CommonsCLIContext context ) throws Exception
	{
		// Must run first: parsing registers the default catalog that the next line reads.
		new ConfigParser().parse( CommonsCLIContext.configResource() );
		Catalog catalog = CatalogFactory.getInstance().getCatalog();

		ChainBase chain = new ChainBase();
		boolean any = false;
		for( String name : context.given ) {
			// Names without a catalog command, such as plain options, are skipped here but stay in
			// the context for commands to read.
			Command command = catalog.getCommand( name );
			if( command != null ) {
				chain.addCommand( command );
				any = true;
			}
		}

		if( !any ) {
			new HelpFormatter().printHelp( context.toolName, context.options );
			return;
		}
		chain.execute( context );
	}
}
