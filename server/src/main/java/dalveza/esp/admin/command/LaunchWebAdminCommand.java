package dalveza.esp.admin.command;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.system.AdminException;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.chain.Context;

/**
 * Attempt to launch the web admin in a browser.
 */
public class LaunchWebAdminCommand extends AbstractFacadeCommand
{

	private static final String OS_WINDOWS = "Windows";
	private static final String OS_MAC = "Mac OS";

	/**
	 * Probed in this order; the first one for which which exits with status 0 is launched.
	 */
	private static String[] NIX_BROWSERS = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };

	@Override
	boolean exec( Context context )
		throws Exception
	{

		EspAdminFacade facade = new EspAdminFacade();
		try
		{
			Map<String, Object> results = facade.getServerSettings( parameters );
			final String webAdminPort = (String)results.get( PortType.esp_admin_web_app_port.getProperty() );
			final String webAdminUrl = "http://127.0.0.1:" + webAdminPort;

			String osName = System.getProperty( "os.name" );
			// Mac OS
			if ( osName.startsWith( OS_MAC ) )
			{
				Class<?> fileMgr = Class.forName( "com.apple.eio.FileManager" );
				Method openURL = fileMgr.getDeclaredMethod( "openURL", String.class );
				openURL.invoke( null, webAdminUrl );
			}
			// Windows
			else if ( osName.startsWith( OS_WINDOWS ) )
			{
				Runtime.getRuntime().exec( "rundll32 url.dll,FileProtocolHandler " + webAdminUrl );
			}
			else
			{
				String browser = null;
				// The loop stops as soon as a browser is found; e.g. if firefox is missing and
				// opera is present, konqueror and the later names are never probed.
				for ( int count = 0; count < NIX_BROWSERS.length && browser == null; count++ )
				{
					if ( Runtime.getRuntime().exec( new String[] { "which", NIX_BROWSERS[ count ] } ).waitFor() == 0 )
						browser = NIX_BROWSERS[ count ];
				}

				// This AdminException is caught below and printed in the same way as a facade
				// failure.
				if ( browser == null )
					throw new AdminException( "Could not find web browser" );
				else
					Runtime.getRuntime().exec( new String[] { browser, webAdminUrl } );
			}
		}
		catch ( AdminException e )
		{
			System.err.println( e.getMessage() );
			return false;
		}

		return false;

	}

}
