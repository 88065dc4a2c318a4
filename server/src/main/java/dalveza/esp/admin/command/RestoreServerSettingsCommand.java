package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Context;

/**
 * Restore the server settings.
 */
public class RestoreServerSettingsCommand extends AbstractFacadeCommand
{


	@Override
	public boolean exec( Context context )
		throws Exception
	{

		EspAdminFacade facade = new EspAdminFacade();
		try
		{
			facade.restoreServerSettings( parameters );
		}
		catch ( Exception e )
		{
			// AdminException and others can be thrown here.
			System.err.println( e.getMessage() );
		}

		return false;

	}

}
