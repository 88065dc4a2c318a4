/*
 * Configures an external database from a properties file: exec requires the properties option,
 * loads that file's esp.database.* keys into parameters as the database spec, and passes them with
 * the inherited credentials to the facade.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.AdminException;

import org.apache.commons.chain.Context;

/**
 * Perform the work associated with configuring a database.
 */
public class ConfigureExternalDbCommand extends AbstractFacadeCommand
{

	private static final String PROPERTIES_KEY = "properties";

	@Override
	public boolean exec( Context context )
		throws Exception
	{

		// Check all options for invocation.
		String properties = (String)context.get( PROPERTIES_KEY );

		// Only a missing option is rejected here; problems with the file itself are reported by
		// addPropertiesToParameters.
		if ( null == properties )
		{
			System.err.println( "You must specifiy a properties file via the -" + PROPERTIES_KEY + " option." );
			return false;
		}

		addPropertiesToParameters( properties, EspAdminFacade.SpecType.database );

		EspAdminFacade facade = new EspAdminFacade();
		try
		{
			facade.configureExternalDb( parameters );
		}
		catch ( AdminException ae )
		{
			System.err.println( ae.getMessage() );
		}

		// Returns false whether or not the facade call succeeded; a failure shows only on stderr.
		return false;

	}

}
