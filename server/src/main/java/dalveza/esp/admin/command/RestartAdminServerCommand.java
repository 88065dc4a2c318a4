/*
 * Chain command that restarts the admin server through EspAdminFacade, handing it the parameters
 * field it inherits.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;

import org.apache.commons.chain.Context;

/**
 * Restart the admin server. Platform operations run this without credentials.
 */
public class RestartAdminServerCommand extends AbstractFacadeCommand
{

	@Override
	public boolean execute( Context context )
		throws Exception
	{
		// Set before delegating to the inherited execute, which then runs with it false.
		requireCredentials = false;
		return super.execute( context );
	}

	@Override
	boolean exec( Context context )
		throws Exception
	{
		new EspAdminFacade().restartAdminServer( parameters );
		return true;
	}

}
