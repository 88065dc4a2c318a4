/*
 * Hands out the datasource settings that JbossConfigurator reads from the server configuration,
 * and opens JDBC connections from them through DriverManager.
 */
package dalveza.esp.system;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatasourceConfig {
  
  public static String getUserName() {
    return JbossConfigurator.getDataSourceUserName();
  }
  public static String getPassword() {
    return JbossConfigurator.getDataSourcePassword();
  }
  public static String getConnectionUrl() {
    return JbossConfigurator.getDataSourceConnectionUrl();
  }
  public static String getDriver() {
    return JbossConfigurator.getDataSourceDriver();
  }

  /**
   * Each call opens a new connection, which the caller owns and must close.
   */
  public static Connection getConnection() throws SQLException {
    Connection c = DriverManager.getConnection(getConnectionUrl(), getUserName(), getPassword());
    return  c;
  }
}
