/*
 * Upgrades a domain's schema from the version stored in domaindef to a target version. It runs one
 * SQL script per version step, all over one connection, which the finally block always closes.
 */
package dalveza.esp.deployer.sql;

import dalveza.esp.db.ConnectionStringFormat;
import dalveza.esp.deployer.DeployerException;
import dalveza.esp.deployment.Manifest;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class DatabaseVersioner
{
	public static void ensureVersion(int newVersion, String domainName, Map<String, String> options)
		throws SQLException, DeployerException
	{
		int currentVersion;
		String driver = options.get("esp.deployer.jdbc.driver");
        String sqlDialect = ConnectionStringFormat.getDialectForSpecificDriver(driver);
        // Keeps only the part after the last dot, so a dialect of "x.y.Z" becomes "Z" for use in
        // the script file names.
        sqlDialect = sqlDialect.substring(sqlDialect.lastIndexOf(".") + 1);

		// Get database connection.
		Connection conn = SQLRunner.getDatabaseConnection(options);
		try {
			// Get current version from database.
			PreparedStatement statement = conn.prepareStatement("select version from domaindef where name = ?");
			statement.setString(1, domainName);
			statement.execute();
			ResultSet results = statement.getResultSet();
			results.next();
			// A failure reading the version column surfaces as a DeployerException naming the
			// domain rather than as a raw SQLException.
			try {
				currentVersion = results.getInt(1);
			} catch (SQLException e) {
				throw new DeployerException("Unable to retrieve " + domainName + " domain version.");
			}

			if (currentVersion != newVersion) {
				String scriptsPath = Manifest.getDataDirectory().getAbsolutePath();
                scriptsPath += File.separator + "scripts";

				// Steps one version at a time, so going from 3 to 5 with domain "orders" runs
				// orders.change-version_3_4.Z.sql and then orders.change-version_4_5.Z.sql. If the
				// stored version is already above the target, nothing runs. A missing step script
				// stops the loop after the earlier steps have already run.
				for (int baseVersion = currentVersion; baseVersion < newVersion; baseVersion++) {
					int upgradeVersion = baseVersion + 1;

					String scriptName = domainName + ".change-version_" + baseVersion +
						"_" + upgradeVersion + "." + sqlDialect + ".sql";
					File script = new File(scriptsPath + File.separator + scriptName);

					if (!script.exists()) {
						throw new DeployerException("No script for converting " + domainName + " domain from " +
							baseVersion + " to " + upgradeVersion + " (" + scriptName + ")");
					}

                    SQLRunner.runSQLScript(script, conn);
				}
			}
		} finally {
			SQLRunner.closeDatabaseConnection(conn);
		}
	}
}
