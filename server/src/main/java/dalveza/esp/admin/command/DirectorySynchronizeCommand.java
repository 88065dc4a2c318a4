/*
 * Runs a directory service update through the facade, using only the credentials that setup placed
 * in parameters. An AdminException is printed to stderr, and the command returns false either way.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.AdminException;

import org.apache.commons.chain.Context;

/**
 * Attempt a synchronization with the directory.
 */
public class DirectorySynchronizeCommand extends AbstractFacadeCommand
{

	@Override
	boolean exec( Context context )
		throws Exception
	{

		EspAdminFacade facade = new EspAdminFacade();
		try
		{
			facade.directoryServiceUpdate( parameters );
		}
		catch ( AdminException e )
		{
			System.err.println( e.getMessage() );
		}

		return false;

	}

}
