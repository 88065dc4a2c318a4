/*
 * Prints the admin log tail returned by the facade. A null tail prints nothing, an AdminException
 * is printed to stderr, and every path returns false.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.AdminException;

import org.apache.commons.chain.Context;

/**
 * Attempt the tailing of the admin log.
 */
public class TailAdminLogCommand extends AbstractFacadeCommand
{

	@Override
	public boolean exec( Context context )
		throws Exception
	{

		EspAdminFacade facade = new EspAdminFacade();
		String tail;
		try
		{
			tail = facade.getAdminLogTail( parameters );
		}
		catch ( AdminException e )
		{
			System.err.println( e.getMessage() );
			return false;
		}

		if ( tail != null )
		{
			System.out.println( tail );
		}

		return false;

	}

}
