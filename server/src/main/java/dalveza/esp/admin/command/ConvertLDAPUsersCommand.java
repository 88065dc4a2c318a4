package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.AdminException;

import org.apache.commons.chain.Context;

/**
 * Perform the work associated with converting LDAP users to local users.
 */
public class ConvertLDAPUsersCommand extends AbstractFacadeCommand
{

	private static final String PROPERTIES_KEY = "properties";

	@Override
	public boolean exec( Context context )
		throws Exception
	{

		// Check all options for invocation.
		String properties = (String)context.get( PROPERTIES_KEY );

		// The properties file is optional; when given, every key in it is passed through.
		if ( null != properties )
		{
			addPropertiesToParameters( properties );
		}

		EspAdminFacade facade = new EspAdminFacade();
		try
		{
			facade.convertLDAPUsers( parameters );
		}
		catch ( AdminException e )
		{
			System.err.println( e.getMessage() );
			// Returning true ends the chain on failure, unlike the success path.
			return true;
		}

		return false;

	}

}
