/*
 * Prints the server settings without requiring credentials: execute clears requireCredentials
 * before delegating, so setup adds no username or password. exec fetches a settings map from the
 * facade and prints it as key=value lines sorted by key.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.AdminException;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.chain.Context;

/**
 * Get the server settings.
 */
public class GetServerSettingsCommand extends AbstractFacadeCommand
{

	@Override
	public boolean execute( Context context )
		throws Exception
	{
		// Must be set before super.execute, because setup reads the flag.
		requireCredentials = false;
		return super.execute( context );
	}


	@Override
	public boolean exec( Context context )
		throws Exception
	{

		EspAdminFacade facade = new EspAdminFacade();
		Map<String, Object> results;
		try
		{
			results = facade.getServerSettings( parameters );
		}
		catch ( AdminException e )
		{
			System.err.println( e.getMessage() );
			return false;
		}

		System.out.println( "Current server settings:" );
		List<String> keys = new ArrayList<String>( results.keySet() );
		Collections.sort( keys );
		for ( String key : keys )
		{
			// A new UTF-8 writer is built for each key, and autoflush on println sends each line
			// to System.out before the next one is written.
			PrintWriter pw = new PrintWriter( new OutputStreamWriter( System.out, "UTF-8" ), true );
			pw.println( key + "=" + results.get( key ) );
		}

		return false;

	}

}
