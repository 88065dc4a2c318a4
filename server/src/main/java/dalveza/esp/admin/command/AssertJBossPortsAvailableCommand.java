/*
 * Asks the facade to check the JBoss ports. On an AdminException it writes the message to the
 * admin log and ends the JVM with EXIT_CODE.
 */
package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.log.FileLogging;
import dalveza.esp.system.AdminException;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class AssertJBossPortsAvailableCommand implements Command
{

	/**
	 * Public and not final, so other code can change the exit status before execute runs.
	 */
	public static int EXIT_CODE = 3;

	public boolean execute( Context context )
		throws Exception
	{

		EspAdminFacade facade = new EspAdminFacade();

		try
		{
			facade.assertJBossPortsAvailable();
		}
		catch ( AdminException e )
		{
			// Write the error to the log and exit.
			FileLogging.writeToAdminLog( e.getMessage() );
			System.exit( EXIT_CODE );
		}

		return false;

	}

}
