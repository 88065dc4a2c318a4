/*
 * Picks the admin web server port and prints it. It uses the product's default admin port, or 8081
 * when that lookup fails, if that port is free. Otherwise it takes a random free port and stores
 * it through the facade as the admin web app port. Once the port is settled, it records admin.url
 * in the default preferences.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.net.Port;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.ProductImplLookup;

import org.apache.commons.chain.Context;

/**
 * Set the admin web server ports.
 */
public class SetupAdminServerCommand extends AbstractFacadeCommand
{

	@Override
	boolean exec( Context context )
		throws Exception
	{

		PreferencesManager
		preferences = new PreferencesManager();

		int
		defaultAdminPort = 8081;
		try
		{
			// Any failure, including a result that is null or not an Integer, leaves 8081 in
			// place.
			defaultAdminPort =  (Integer)ProductImplLookup.getInstance( ProductImplLookup.ImplObjectID.DEFAULT_ADMIN_SERVER_PORT );
		}
		catch ( Exception e )
		{
			// We have a value set above.
		}

		if ( Port.isAvailable( defaultAdminPort ) )
		{
			System.out.println( defaultAdminPort );
			preferences.addDefaultPreference( "admin.url", "http://127.0.0.1:" + defaultAdminPort );
		}
		else
		{
			int
			port = Port.randomAvailable();

			try
			{
				EspAdminFacade facade = new EspAdminFacade();
				// If setPort throws, no port is printed to stdout and admin.url is not recorded;
				// the message goes to stderr instead.
				facade.setPort( parameters, PortType.esp_admin_web_app_port, port );
				System.out.println( port );
				preferences.addDefaultPreference( "admin.url", "http://127.0.0.1:" + port );
			}
			catch ( Exception e )
			{
				System.err.println( e.getMessage() );
			}
		}

		return false;

	}

}
