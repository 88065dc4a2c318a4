/*
 * Changes the server state: the setstate option is lowercased and converted with State.getState.
 * It must resolve to Standby, Started or Stopped before the facade is asked to switch to it.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.state.State;
import dalveza.esp.system.AdminException;

import org.apache.commons.chain.Context;

/**
 * Perform the work associated with state changes.
 */
public class SetStateCommand extends AbstractFacadeCommand
{

	public static final String STATE_OPTION = "setstate";

	@Override
	public boolean exec( Context context )
		throws Exception
	{

		EspAdminFacade facade = new EspAdminFacade();
		String state = (String)context.get( STATE_OPTION );

		if ( null == state )
		{
			System.out.println( "The \"" + STATE_OPTION + "\" value is required." );
			return false;
		}

		final State
		value = State.getState( state.toLowerCase() );

		// Any other result prints the allowed values to stdout and returns without calling the
		// facade.
		if ( value != State.Standby && value != State.Started && value != State.Stopped )
		{
			System.out.println( "The \"" + STATE_OPTION + "\" value must be one of: "
				+ State.Standby + "|" + State.Started + "|" + State.Stopped );
			return false;
		}

		try
		{
			facade.setServerState( parameters, value );
		}
		catch ( AdminException e )
		{
			System.err.println( e.getMessage() );
		}

		return false;

	}

}
