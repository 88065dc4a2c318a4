/*
 * Answers operating-system checks by prefix tests on os.name and, for the Vista check, by the
 * major number in os.version.
 */
package dalveza.esp.util;

/**
 * Tells which operating system the JVM runs on, from the os.name and os.version properties.
 */
public class OSUtils
{
	public static boolean isWin()
	{
		return System.getProperty( "os.name" ).startsWith( "Windows" );
	}

	public static boolean isMac()
	{
		return System.getProperty( "os.name" ).startsWith( "Mac" );
	}

	/**
	 * Windows Vista is Windows version 6.0.
	 */
	public static boolean isWinVistaOrLater()
	{
		if( !isWin() ) {
			return false;
		}
		String version = System.getProperty( "os.version" );
		int dot = version.indexOf( '.' );
		// Only the part before the first dot counts: "6.1" and "10.0" pass, "5.1" does not.
		return Integer.parseInt( dot < 0 ? version : version.substring( 0, dot ) ) >= 6;
	}
}
