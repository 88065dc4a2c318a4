package dalveza.esp.db.engine;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DBEngineFactory {

    /**
     * Keys must equal DatabaseMetaData.getDriverName() exactly, case included; any other driver
     * name is rejected.
     */
    private static final String H2_DRIVERNAME = "H2 JDBC Driver";

    private static final String MYSQL_DRIVERNAME = "MySQL-AB JDBC Driver";

    private static final String POINTBASE_DRIVERNAME = "PointBase JDBC Driver";

    private static final String POSTGRESQL_DRIVERNAME = "PostgreSQL JDBC Driver";

    private static final String SQLSERVER_DRIVERNAME = "jTDS Type 4 JDBC Driver for MS SQL Server and Sybase";

    private static final Map<String, Class<? extends DBEngine>> DRIVERNAME_DBENGINECLASS_MAP1;

    static {
        HashMap<String, Class<? extends DBEngine>> driverClassMap = new HashMap<String, Class<? extends DBEngine>>();
        driverClassMap.put(H2_DRIVERNAME, DBEngineH2.class);
        driverClassMap.put(MYSQL_DRIVERNAME, DBEngineMySQL.class);
        driverClassMap.put(POINTBASE_DRIVERNAME, DBEnginePointbase.class);
        driverClassMap.put(POSTGRESQL_DRIVERNAME, DBEnginePostgres.class);
        driverClassMap.put(SQLSERVER_DRIVERNAME, DBEngineSqlServer.class);
        // Read-only once the static block finishes; getInstance never changes it.
        DRIVERNAME_DBENGINECLASS_MAP1 = Collections.unmodifiableMap(driverClassMap);
    }

    /**
     * Returns an instance of DBEngine that is specific for the target database.
     *
     * @param driverName The name of the driver for the target database. See the DBEngineFactory
     * source for a complete list.
     * @return The DBEngine instance.
     * @throws IllegalArgumentException if the driver name is unknown or the DBEngine implementation
     * could not be instantiated.
     */
    public static DBEngine getInstance (String driverName) {
        Class<? extends DBEngine> clazz = DRIVERNAME_DBENGINECLASS_MAP1.get(driverName);
        if (null != clazz) {
            DBEngine clazzInst = null;
            try {
                // Needs a public no-argument constructor; every call returns a new instance.
                clazzInst = clazz.newInstance();

                return clazzInst;
            } catch (IllegalAccessException e) {
                // Reflection failures are reported as IllegalArgumentException, the same type as
                // an unknown driver, so callers catch one exception type.
                throw new IllegalArgumentException("Unable to instantiate class for driver: \"" + driverName + "\"", e);
            } catch (InstantiationException e) {
                throw new IllegalArgumentException("Unable to instantiate class for driver: \"" + driverName + "\"", e);
            }
        } else {
            throw new IllegalArgumentException("Unknown driver: \"" + driverName + "\"");
        }
    }

    /**
     * Returns an instance of DBEngine that is specific for the target database.
     *
     * @param connection The JDBC connection for which the engine will be determined.
     * @return The DBEngine instance.
     * @throws IllegalArgumentException if the driver name is unknown or the DBEngine implementation
     * could not be instantiated.
     */
    public static DBEngine getInstance (Connection connection) {
        try {
            // Looks up by driver name, not by the product name that DBEngine.getName returns.
            return getInstance(connection.getMetaData().getDriverName());
        } catch (SQLException e) {
            throw new IllegalArgumentException("Error getting driver", e);
        }
    }
}
