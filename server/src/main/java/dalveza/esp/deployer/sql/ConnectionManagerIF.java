package dalveza.esp.deployer.sql;

import dalveza.esp.deployer.DeployerException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Opens the JDBC connections that SQLRunner works on. The caller closes them.
 */
public interface ConnectionManagerIF
{
	Connection getConnection( String driverClass, String url, String user, String password )
		throws DeployerException, SQLException;
}
