/*
 * Sets the logging directory: exec takes the path from the setlogdirectory option, rejects it when
 * nothing exists at that path, and otherwise passes it with the credentials to the facade.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.AdminException;

import java.io.File;

import org.apache.commons.chain.Context;

/**
 * Set the logging directory.
 */
public class SetLogDirectoryCommand extends AbstractFacadeCommand
{

	public static final String LOG_DIRECTORY_OPTION = "setlogdirectory";

	@Override
	public boolean exec( Context context )
		throws Exception
	{

		EspAdminFacade facade = new EspAdminFacade();
		String logDir = (String)context.get( LOG_DIRECTORY_OPTION );

		File file = new File( logDir );

		// Only existence is tested here, not whether the path is a directory.
		if ( !file.exists() )
		{
			System.out.println( logDir + " is not a legal directory." );
			return false;
		}

		try
		{
			facade.setLogDirectory( parameters, logDir );
		}
		catch ( AdminException e )
		{
			System.err.println( e.getMessage() );
		}

		return false;

	}

}
