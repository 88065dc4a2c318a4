/*
 * Opens JDBC connections from the esp.deployer.jdbc.* entries of an options map, runs SQL script
 * files on them, and closes them with timestamped console logging. Every open path first calls
 * verifyOptions and fills a missing data path from the default repository directory. It then
 * builds a connection string for the driver and asks the shared connection manager for the
 * connection. Callers either pair getDatabaseConnection with runSQLScript and
 * closeDatabaseConnection themselves, as DatabaseVersioner does, or call execute, which opens,
 * runs and closes in one call.
 */
package dalveza.esp.deployer.sql;

import dalveza.esp.db.ConnectionStringFormat;
import dalveza.esp.db.engine.DBEngineFactory;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.deployer.DeployerException;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.exception.EspException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Map;

public class SQLRunner
{
	// This will be instantiated on first use.
	private static ConnectionManagerIF connectionManager = new BasicConnectionManager();

	/**
	 * Open a connection to the specified database, using the properties in the options
	 * map. Driver and user options are required, as is hostport unless the PointBase
	 * driver is used.
	 */
	public static Connection getDatabaseConnection(Map<String, String> options)
		throws DeployerException, SQLException
	{
		// Rejects a missing driver, user or host port before any other lookup. Password and host
		// name are not checked here and are passed on as they are.
		verifyOptions(options);

		String driverName = options.get("esp.deployer.jdbc.driver");
		String userName = options.get("esp.deployer.jdbc.user");
		String password = options.get("esp.deployer.jdbc.password");
		String hostName = options.get("esp.deployer.jdbc.hostname");
		String hostPort = options.get("esp.deployer.jdbc.hostport");
		String dataPath = options.get("esp.deployer.jdbc.datapath");
		String dbName = options.get("esp.deployer.jdbc.db.name");
		String addlSettings = options.get("esp.deployer.jdbc.additional.settings");

		if (dataPath == null) {
			try {
				// Without a data path, the canonical default repository directory is used with
				// backslashes turned into forward slashes, so C:\esp\repo becomes C:/esp/repo. An
				// IOException from resolving it becomes a generic DeployerException.
				dataPath = Manifest.getDefaultRepositoryDirectory().getCanonicalPath();
				dataPath = dataPath.replace("\\", "/");
			} catch (IOException ioe) {
				throw new DeployerException("Unknown error.");
			}
		}

		String connectionString = ConnectionStringFormat.getConnectionStringForDriver(driverName,
			hostName, hostPort, dbName, addlSettings, dataPath);

		System.out.println(Calendar.getInstance().getTime().toString() + "- Opening database connection. <==========");
		return connectionManager.getConnection(driverName, connectionString, userName, password);
	}

	/**
	 * Closes an existing SQL connection.
	 */
	public static void closeDatabaseConnection(Connection conn)
			throws DeployerException
	{
		// Once done using the connection, close it.
		try {
			System.out.println(Calendar.getInstance().getTime().toString() + "- Closing database connection. <==========");
			conn.close();
			// close() is followed by an isClosed() check that only logs a warning. A SQLException
			// from either call is printed and rethrown as a DeployerException.
			if (conn.isClosed()) {
				System.out.println(Calendar.getInstance().getTime().toString() + "- Database connection is now closed.");
			} else {
				System.out.println(Calendar.getInstance().getTime().toString() + 
						"- Warning - conn.isClosed() returns false after close.");
			}
		} catch (SQLException sqle) {
			System.out.println(Calendar.getInstance().getTime().toString() + "- Exception closing database connection.");
			sqle.printStackTrace();
			throw new DeployerException("An error has occurred while closing the SQL connection.");
		}
	}

	/**
	 * Run an SQL script. Connects to the specified database, using the properties in the options
	 * map, then runs the script sqlScript. Driver and user options are required, as is hostport
	 * unless the PointBase driver is used.
	 */
	public static void execute(Map<String, String> options, File sqlScript)
		throws DeployerException, SQLException
	{
		verifyOptions(options);

		String driverName = options.get("esp.deployer.jdbc.driver");
		String hostName = options.get("esp.deployer.jdbc.hostname");
		String hostPort = options.get("esp.deployer.jdbc.hostport");
		String dbName = options.get("esp.deployer.jdbc.db.name");
		String userName = options.get("esp.deployer.jdbc.user");
		String password = options.get("esp.deployer.jdbc.password");
		String dataPath = options.get("esp.deployer.jdbc.datapath");
		String addlSettings = options.get("esp.deployer.jdbc.additional.settings");

		if (dataPath == null)
		{
			try
			{
				dataPath = Manifest.getDefaultRepositoryDirectory().getCanonicalPath();
				dataPath = dataPath.replace("\\", "/");
			}
			catch (IOException ioe)
			{
				throw new DeployerException("Unknown error.");
			}
		}

		String connectionString = ConnectionStringFormat.getConnectionStringForDriver(driverName,
			hostName, hostPort, dbName, addlSettings, dataPath);

		System.out.println(Calendar.getInstance().getTime().toString() + "- Opening database connection. <==========");
		Connection conn = connectionManager.getConnection(driverName, connectionString, userName, password);

		System.out.println(Calendar.getInstance().getTime().toString() + "- Running SQL script.");
		// The flag tells the finally block whether the script failed, and only then is the
		// connection closed there. Any close error is just printed there, so the script's own
		// exception is the one that propagates.
		boolean scriptDone = false;
		try
		{
			runSQLScript(sqlScript, conn);
			scriptDone = true;
		}
		finally
		{
			if (!scriptDone)
			{
				try
				{
					System.out.println(Calendar.getInstance().getTime().toString() + "- Closing database connection. <==========");
					conn.close();
				}
				catch (SQLException closeEx)
				{
					closeEx.printStackTrace();
				}
			}
		}

		// Reached only after the script succeeded, so the connection is closed here instead, and a
		// close failure is reported as a DeployerException.
		try
		{
			System.out.println(Calendar.getInstance().getTime().toString() + "- Closing database connection. <==========");
			conn.close();
			if (conn.isClosed())
			{
				System.out.println(Calendar.getInstance().getTime().toString() + "- Database connection is now closed.");
			}
			else
			{
				System.out.println(Calendar.getInstance().getTime().toString() +
						"- Warning - conn.isClosed() returns false after close.");
			}
		}
		catch (SQLException sqle)
		{
			System.out.println(Calendar.getInstance().getTime().toString() + "- Exception closing database connection.");
			sqle.printStackTrace();
			throw new DeployerException("An error has occurred while closing the SQL connection.");
		}
	}

	/**
	 * Package-private, so DatabaseVersioner in the same package can call it to run several scripts
	 * over one connection it manages.
	 */
	static void runSQLScript(File sqlScript, Connection conn)
		throws DeployerException, SQLException
	{

		// Loads the whole file into memory, then lets DBEngineFactory pick the engine that matches
		// this connection before running it. An EspException from the run is wrapped in a
		// DeployerException with the original as its cause.
		StringBuffer sql = DbUtils.loadSQLScriptFromFile(sqlScript);

		try {
            DbUtils.runSQLScript(DBEngineFactory.getInstance(conn), conn, sql, true, false);
        }
		catch (EspException e) {
			throw new DeployerException("Error running SQL script",e);
		}
	}

	private static void verifyOptions(Map<String, String> options)
		throws DeployerException
	{
		String driverName = options.get("esp.deployer.jdbc.driver");
		String userName = options.get("esp.deployer.jdbc.user");
		String hostPort = options.get("esp.deployer.jdbc.hostport");

		if ((driverName == null || "".equals(driverName))) {
			throw new DeployerException("A required property was not included. Property: esp.deployer.jdbc.driver");
		}

		if ((userName == null || "".equals(userName))) {
			throw new DeployerException("A required property was not included. Property: esp.deployer.jdbc.user");
		}

        // Host port may be empty only for the PointBase universal driver class and is required for
        // every other driver. Empty strings count as missing in all three checks.
        if ((hostPort == null || "".equals(hostPort)) && !"com.pointbase.jdbc.jdbcUniversalDriver".equals(driverName))
        {
            throw new DeployerException("A required property was not included. Property: esp.deployer.jdbc.hostport");
        }
	}
}
