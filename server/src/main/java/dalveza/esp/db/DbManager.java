/*
 * Wraps one JDBC connection, opened by the constructor, for running parameterised queries and
 * grading admin logins. executeQuery binds the values it is given, copies every result row into a
 * map from column name to string value, and closes its statement and result set before it returns.
 * checkAdminCreds is built on executeQuery. The connection stays open across calls until cleanup
 * closes it, so every query must run before cleanup.
 */
package dalveza.esp.db;

import dalveza.esp.system.DatasourceConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbManager {

    Connection connection;

    /**
     * Loads the driver class by name before asking DriverManager for a connection. A failure in
     * either step propagates, and no instance is created.
     */
    public DbManager(final String driver, final String dbUrl, final String userName, final String password) throws ClassNotFoundException, SQLException {
        Class.forName(driver);
        connection = DriverManager.getConnection(dbUrl, userName, password);
    }
    
    /**
     * Takes the driver, URL, user name and password from DatasourceConfig and opens the connection
     * through the four-argument constructor.
     */
    public DbManager(final File dataSource) throws ClassNotFoundException, SQLException {
        this(DatasourceConfig.getDriver(), DatasourceConfig.getConnectionUrl(), DatasourceConfig.getUserName(), DatasourceConfig.getPassword());
    }

    public void cleanup() throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }
    
    /**
     * Binds values[i] to placeholder i + 1 with SQL type types[i], so types must be at least as
     * long as values. Each row map is keyed by getColumnName. If two result columns share a name,
     * only the later value is kept, and SQL NULLs become null entries. An empty result gives an
     * empty list. An SQLException still closes the result set and then the statement, through the
     * nested finally blocks.
     */
    public List<Map<String, String>> executeQuery(final String sql, final int[] types, final Object[] values) throws SQLException {
        final List<Map<String, String>> retVal = new ArrayList<Map<String, String>>(89);
        final PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; ++i) {
                statement.setObject(i + 1, values[i], types[i]);
            }
            final ResultSet resultSet = statement.executeQuery();
            try {
                ResultSetMetaData metadata = resultSet.getMetaData();
                while (resultSet.next()) {
                    final int columnCount = metadata.getColumnCount();
                    Map<String, String> row = new HashMap<String, String>(columnCount);
                    for (int i = 0; i < columnCount; ++i) {
                        row.put(metadata.getColumnName(i + 1), resultSet.getString(i + 1));
                    }
                    retVal.add(row);
                }
                
            } finally {
                resultSet.close();
            }
        } finally {
            statement.close();
        }
        return retVal;
    }
    
    /**
     * Returns -1 when the name and hash match no row, when they match more than one row, or when
     * the query throws. It returns 0 for exactly one match and 1 when that match also passes
     * checkAdminPermissions. For example, one matching row for user "administrator" yields 1, and
     * one matching row for any other name yields 0.
     */
    public int checkAdminCreds(final String userName, final String passwordHash) {
        int retVal = -1;
        try {
            final List<Map<String, String>> result = executeQuery("SELECT * FROM authIdentity WHERE ident=? AND credential=?", new int[]{Types.VARCHAR, Types.VARCHAR}, new String[]{userName, passwordHash});
            if (result.size() != 1) {
                return -1;
            }
            retVal = 0;
            
            if (!checkAdminPermissions(userName)) {
                return retVal;
            }
            retVal = 1;
            
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        return retVal;
    }

    /**
     * Uses a case-sensitive comparison against a fixed user name; a null userName gives false.
     */
    private boolean checkAdminPermissions(final String userName) {
        return "administrator".equals(userName);
    }
}
