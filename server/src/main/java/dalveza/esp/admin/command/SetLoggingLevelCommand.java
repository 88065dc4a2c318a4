/*
 * Sets the server logging level. exec reads the setlogginglevel option, matches it without regard
 * to case against four LoggingLevel constants, and passes the match with the credentials to the
 * facade. A missing or unmatched value prints usage text to stdout and returns false without
 * calling the facade.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.AdminException;

import org.apache.commons.chain.Context;

/**
 * Set the logging level.
 */
public class SetLoggingLevelCommand extends AbstractFacadeCommand
{

	public static final String LOGGING_LEVEL_OPTION = "setlogginglevel";

	@Override
	public boolean exec( Context context )
		throws Exception
	{

		EspAdminFacade facade = new EspAdminFacade();
		String logLevel = (String)context.get( LOGGING_LEVEL_OPTION );

		if ( null == logLevel )
		{
			System.out.println( "The \"" + LOGGING_LEVEL_OPTION + "\" value is required." );
			return false;
		}

		final EspAdminFacade.LoggingLevel
		value;

		// Compares against each constant's toString, so the input "WARN" selects
		// LoggingLevel.warn; only error, warn, info and debug are accepted.
		if ( logLevel.equalsIgnoreCase( EspAdminFacade.LoggingLevel.error.toString() ) )
		{
			value = EspAdminFacade.LoggingLevel.error;
		}
		else if ( logLevel.equalsIgnoreCase( EspAdminFacade.LoggingLevel.warn.toString() ) )
		{
			value = EspAdminFacade.LoggingLevel.warn;
		}
		else if ( logLevel.equalsIgnoreCase( EspAdminFacade.LoggingLevel.info.toString() ) )
		{
			value = EspAdminFacade.LoggingLevel.info;
		}
		else if ( logLevel.equalsIgnoreCase( EspAdminFacade.LoggingLevel.debug.toString() ) )
		{
			value = EspAdminFacade.LoggingLevel.debug;
		}
		else
		{
			System.out.println( "The \"" + LOGGING_LEVEL_OPTION + "\" value must be one of: "
				+ EspAdminFacade.LoggingLevel.error + "|"
				+ EspAdminFacade.LoggingLevel.warn + "|"
				+ EspAdminFacade.LoggingLevel.info + "|"
				+ EspAdminFacade.LoggingLevel.debug );
			return false;
		}

		try
		{
			facade.setLoggingLevel( parameters, value );
		}
		catch ( AdminException e )
		{
			System.err.println( e.getMessage() );
		}

		// Returns false both on success and on facade failure.
		return false;

	}

}
