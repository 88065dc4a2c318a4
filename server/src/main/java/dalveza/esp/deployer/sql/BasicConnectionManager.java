package dalveza.esp.deployer.sql;

import dalveza.esp.deployer.DeployerException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Loads the driver class and opens a new connection through DriverManager.
 */
public class BasicConnectionManager implements ConnectionManagerIF
{
	public Connection getConnection( String driverClass, String url, String user, String password )
		throws DeployerException, SQLException
	{
		try {
			Class.forName( driverClass );
		} catch( ClassNotFoundException cnfe ) {
			throw new DeployerException( "JDBC driver not found: " + driverClass, cnfe );
		}
		return DriverManager.getConnection( url, user, password );
	}
}
