/*
 * Static checks of TCP ports: a range test, a bind test for availability and a port chosen free by
 * the system, each probe socket closed in finally before returning.
 */
package dalveza.esp.admin.net;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Checks of TCP port numbers on this machine.
 */
public class Port
{
	public static boolean isLegal( int port )
	{
		// 0 is excluded though ServerSocket accepts it, since there it means any free port.
		return port >= 1 && port <= 65535;
	}

	/**
	 * A port is available when a server socket can be bound to it.
	 */
	public static boolean isAvailable( int port )
	{
		ServerSocket socket = null;
		try {
			socket = new ServerSocket( port );
			return true;
		} catch( IOException e ) {
			return false;
		} finally {
			if( socket != null ) {
				try { socket.close(); } catch( IOException ignored ) { }
			}
		}
	}

	/**
	 * A port that the system picked as free at this moment.
	 */
	public static int randomAvailable()
	{
		ServerSocket socket = null;
		try {
			socket = new ServerSocket( 0 );
			return socket.getLocalPort();
		} catch( IOException e ) {
			// -1 lies outside isLegal's range, so callers can tell a failed probe.
			return -1;
		} finally {
			if( socket != null ) {
				try { socket.close(); } catch( IOException ignored ) { }
			}
		}
	}
}
