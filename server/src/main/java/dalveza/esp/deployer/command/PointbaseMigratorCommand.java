package dalveza.esp.deployer.command;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.system.DatasourceConfig;
import dalveza.esp.util.FileUtils;
import dalveza.esp.util.OSUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.dbunit.database.DatabaseConfig;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.DatabaseSequenceFilter;
import org.dbunit.database.ForwardOnlyResultSetTableFactory;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.FilteredDataSet;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.filter.ExcludeTableFilter;
import org.dbunit.dataset.filter.ITableFilter;
import org.dbunit.dataset.xml.FlatXmlDataSet;
import org.dbunit.dataset.xml.FlatXmlDataSetBuilder;
import org.dbunit.operation.DatabaseOperation;
import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

/***************************************************************************/
/***************************************************************************/
public class PointbaseMigratorCommand implements Command {

  /** The logger to which all messages will be logged related to the migration process. */
  private static final Logger migrationLog = Logger.getLogger("dalveza.esp.deployer");

  /** Pattern used for formatting.
   * %d = date
   * %t = thread
   * %p = priority
   * %c = class
   * %m = message
   * %n = newline */
  private static final String LOG_FORMAT = "%d\t%-5p\t[%c]\t%m%n";

  /** The location of the intermediate xml file to which the Pointbase
   * data will be written before being imported into the new database. */
  private static final File DB_EXPORT_FILE;

  /** The tables, which will be excluded from the Pointbase migration. */
  private static final String[] EXCLUDED_TABLES = {"PB_PERFORMANCE", "DAM__DAM_USER_PREFERENCES", "DAM__DAM_VIEW_SETTINGS"};

  /** Specific fields, which will be excluded from the export. */
  private static final String[] EXCLUDED_COLUMNS = {"DAM_PERMISSIONS_USE_CUSTOM_OUTPUT",
          "DAM_PERMISSIONS_DOWNLOAD_ORIGINALS", "DAM_PERMISSIONS_CREATE_GALLERY",
          "DAM_PERMISSIONS_DELETE_GALLERY", "DAM_PERMISSIONS_UPDATE_GALLERY",
          "DAM_PERMISSIONS_ADD_OR_DELETE_ITEMS_FROM_GALLERY"};

  static {
    // The export path is fixed once when the class loads. If the Manifest is not set up yet, it
    // falls back to the default install directory's data folder.
    File dataDirectory = null;
    try {
      dataDirectory = Manifest.getDataDirectory();
    } catch (Exception e) {
      // An exception will be thrown if the Manifest has
      // not yet been set up, which it is not yet in this
      // scenario.
      dataDirectory = new File(getDefaultInstallDirectory(), "data");
    }
    DB_EXPORT_FILE = new File(dataDirectory, "dbdump.xml");
  }

  /** Query for all sequences in the database. */
  private static String ALL_SEQUENCES_QUERY = "SELECT S.relname AS seqName, C.attname AS fieldName, "
          + "T.relname AS tableName "
          + "FROM pg_class AS S, pg_depend AS D, pg_class AS T, pg_attribute AS C "
          + "WHERE S.relkind = 'S' AND S.oid = D.objid AND D.refobjid = T.oid AND D.refobjid = C.attrelid "
          + "AND D.refobjsubid = C.attnum "
          + "ORDER BY S.relname";

  /** Selects all fields from the dam__dam_user_preferences table. */
  private static String ALL_DAM_USER_PREFERENCES_QUERY = "SELECT id, lockversion, guid, version, "
          + "dam_user_preferences_properties, rel_dam_user_preferences_user, rel_dam_user_preferences_user_guid "
          + "FROM dam__dam_user_preferences";

  /** Creates a dam__dam_user_preferences record. */
  private static String CREATE_DAM_USER_PREFERENCE_STATEMENT = "INSERT INTO dam__dam_user_preferences "
          + "(id, lockversion, guid, version, dam_user_preferences_properties, rel_dam_user_preferences_user, "
          + "rel_dam_user_preferences_user_guid) VALUES (?, ?, ?, ?, ?, ?, ?)";

  /** Selects all fields from the dam__dam_view_settings table. */
  private static String ALL_DAM_VIEW_SETTINGS_QUERY = "SELECT id, lockversion, guid, version, "
          + "dam_view_settings_name, dam_view_settings_properties, dam_view_settings_catalog_default, "
          + "rel_dam_view_settings_catalog, rel_dam_view_settings_catalog_guid, rel_dam_view_settings_user, "
          + "rel_dam_view_settings_user_guid FROM dam__dam_view_settings";

  /** Creates a dam__dam_view_settings record. */
  private static String CREATE_DAM_VIEW_SETTINGS_STATEMENT = "INSERT INTO dam__dam_view_settings "
          + "(id, lockversion, guid, version, dam_view_settings_name, dam_view_settings_properties, "
          + "dam_view_settings_catalog_default, rel_dam_view_settings_catalog, rel_dam_view_settings_catalog_guid, "
          + "rel_dam_view_settings_user, rel_dam_view_settings_user_guid) \tVALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  /** Credentials for the pointbase DB. */
  private static final String POINTBASE_USERNAME = "esp";
  private static final String POINTBASE_PASSWORD = "esp";

  /** Number of attempts to connect to the Pointbase database. */
  private static final int POINTBASE_CONNECTION_RETRIES = 3;

  /** Time to wait between retries. */
  private static final int RETRY_WAIT_TIME = 1500;

  /**
   * Constructor.
   */
  public PointbaseMigratorCommand() {

  }

  /**
   * Executes the migration of the Pointbase database to PostgreSQL.
   * @param ctx the chain context.
   * @return true if the Comand requires that no further commands be processed.
   * @throws Exception if there is an error executing this command.
   */
  public boolean execute(Context ctx) throws Exception {
    // Logging and drivers must be set up before either database is touched. The export must finish
    // before the import reads the XML file.
    init();
    exportPointbaseDb();
    importPointbaseDb();
    // Returning false lets the chain go on to the next command.
    return false;
  }

  /**
   * Exports all data from the Pointbase database to an XML file.
   */
  private static void exportPointbaseDb() {
    migrationLog.info("Exporting Pointbase database.");

    boolean halt = false;
    IDatabaseConnection connection = null;
    try {
      // Establish a database connection.
      for (int count = 0; count < POINTBASE_CONNECTION_RETRIES; count++) {
        try {
          migrationLog.info("Connecting to  Pointbase database. Attempt #" + (count + 1));
          connection = new DatabaseConnection(getPointbaseConnection());
          migrationLog.info("Successfully connected to  Pointbase database.");
          break;
        } catch (IOException ioe) {
          // An IOException comes from working out the URL, not from connecting. Retrying would
          // compute the same URL again, so it stops at once.
          migrationLog.error("Error determining Pointbase connection url.", ioe);
          halt = true;
          break;
        } catch (Exception e) {
          migrationLog.error("Error connecting to Pointbase database, attempt #" + (count + 1), e);
          // Gives up after POINTBASE_CONNECTION_RETRIES failed attempts (3), with no sleep after
          // the last one. That is at most 3 tries and 2 waits of 1.5 s.
          if (POINTBASE_CONNECTION_RETRIES <= count + 1) {
            halt = true;
            break;
          }
          try {
            Thread.sleep(RETRY_WAIT_TIME);
          } catch (InterruptedException ex) {
            // Restores the interrupt flag. The next attempt then starts without waiting.
            Thread.currentThread().interrupt();
          }
        }
      }

      // When halt is false, the loop ended through the success break, so connection is non-null
      // here.
      if (!halt) {
        // Set the db to forward only mode so it doesn't require the entire
        // result set to be loaded into memory.
        DatabaseConfig config = connection.getConfig();
        config.setProperty(DatabaseConfig.PROPERTY_RESULTSET_TABLE_FACTORY, new ForwardOnlyResultSetTableFactory());
      }

      IDataSet sequencedDataSet = null;
      if (!halt) {
        try {
          // Load and organize the data from the database.
          migrationLog.info("Reading Pointbase data.");
          // DatabaseSequenceFilter orders the tables by their foreign keys, parents first.
          // CLEAN_INSERT depends on that order to delete in reverse and insert forward.
          sequencedDataSet = new FilteredDataSet(new DatabaseSequenceFilter(connection), connection.createDataSet());
          migrationLog.info("Completed reading Pointbase data.");
          // Define the tables to be exported.
          ITableFilter filter = new ExcludeTableFilter(EXCLUDED_TABLES);
          // The user preferences and view settings tables hold binary columns. They are left out
          // here and copied by migrateBinaryData instead.
          sequencedDataSet = new FilteredDataSet(filter, sequencedDataSet);
        } catch (Exception e) {
          migrationLog.error("Error reading Pointbase data: ", e);
          halt = true;
        }
      }

      if (!halt) {
        FileOutputStream fos = null;
        try {
          migrationLog.info("Writing Pointbase data to XML.");
          fos = new FileOutputStream(DB_EXPORT_FILE);
          FlatXmlDataSet.write(sequencedDataSet, fos);
          migrationLog.info("Completed writing Pointbase data to XML.");
        } catch (Exception e) {
          migrationLog.error("Error writing Pointbase data to XML.", e);
          halt = true;
        } finally {
          FileUtils.closeResource(fos);
        }
      }

      if (!halt) {
        migrationLog.info("Munging the table names and pruning unused columns in the data export.");
        try {
            fixDbNamesAndPruneUnusedColumns();
            migrationLog.info("Completed munging the table names and pruning unused columns in the data export.");
        } catch (Exception e) {
          migrationLog.error("Error pruning column names and munging table names to the correct length.", e);
          halt = true;
        }

        migrationLog.info("Completed exporting Pointbase database.");
      }
    } finally {
      // Close the Pointbase connection.
      closeConnection(connection);
      if (halt) {
        System.err.println("There was error exporting the pointbase database, please check the migration log for more information.");
        // On failure the whole JVM exits with status 1, so execute never returns and
        // importPointbaseDb never reads a partial export. The connection is closed first.
        System.exit(1);
      }
    }
  }

  /**
   * Imports all data from an XML file into the new database.
   */
  private static void importPointbaseDb() {
    migrationLog.info("Importing Pointbase data to PostgreSQL.");
    boolean halt = false;

    IDatabaseConnection connection = null;
    try {
      try {
        migrationLog.info("Connecting to PostgreSQL database.");
        connection = new DatabaseConnection(getPostgresConnection());
        migrationLog.info("Successfully connected to PostgreSQL database.");
      } catch (Exception e) {
        migrationLog.error("Error connecting to PostgreSQL database.", e);
        halt = true;
      }

      FlatXmlDataSet set = null;

      if (!halt) {
        try {
          migrationLog.info("Loading data from XML.");
          FlatXmlDataSetBuilder builder = new FlatXmlDataSetBuilder();
          // Flat XML leaves out attributes whose value is NULL. With column sensing, every row is
          // scanned, so a column missing from a table's first row is still loaded.
          builder.setColumnSensing(true);
          set = builder.build(DB_EXPORT_FILE);
          migrationLog.info("Completed loading data from XML.");
        } catch (Exception e) {
          migrationLog.error("Error loading data from XML.", e);
          halt = true;
        }
      }

      if (!halt) {
        try {
          // Turn on transactions
          connection.getConnection().setAutoCommit(false);
          // Do a clean insert, i.e. clear all contents and insert all
          migrationLog.info("Writing data to PostgreSQL database.");
          DatabaseOperation.CLEAN_INSERT.execute(connection, set);
          migrationLog.info("Completed writing data to PostgreSQL database.");
        } catch (Exception e) {
          migrationLog.error("Error writing data to PostgreSQL database.", e);
          halt = true;
        }
      }

      if (!halt) {
        try {
          migrationLog.info("Migrating tables with binary fields");
          migrateBinaryData(connection.getConnection());
          migrationLog.info("Completed migrating tables with binary fields");
        } catch (Exception e) {
          migrationLog.error("Error migrating tables with binary entries.", e);
          halt = true;
        }
      }

      if (!halt) {
        try {
          migrationLog.info("Updating PostgreSQL sequences.");
          // This has to run after every insert. setval(seq, MAX(col)) makes the next generated
          // value MAX + 1, e.g. max id 42 gives 43 next.
          fixPostgresSequences(connection.getConnection());
          migrationLog.info("Completed updating PostgreSQL sequences.");
          // This is the single commit for the whole import.
          connection.getConnection().commit();
        } catch (SQLException e) {
          migrationLog.error("Error updating the PostgreSQL sequences.", e);
          halt = true;
        }
        migrationLog.info("Completed importing Pointbase data to PostgreSQL.");
      }
    } finally {
      if (halt) {
        try {
          // The connection may be null if connecting failed, and then there is nothing to roll
          // back.
          if (null != connection && null != connection.getConnection()) {
            connection.getConnection().rollback();
          }

        } catch(Exception e) {
          migrationLog.error("Error rolling back transaction.", e);
        }
        closeConnection(connection);
        System.err.println("There was an error importing the pointbase database, please check the migration log for more information.");
        // The rollback and close happen before the exit, because System.exit does not return.
        System.exit(1);
      } else {
        closeConnection(connection);
      }
    }
  }

  /**
   * Gets a connection to the Pointbase database.
   * @return a connection to the Pointbase database.
   * @throws SQLException if there is an error attempting to get the connection.
   * @throws IOException if there is an error determining the proper connection url.
   */
  private static Connection getPointbaseConnection() throws SQLException, IOException {
    Connection c = DriverManager.getConnection (getPointbaseConnectionUrl(), POINTBASE_USERNAME, POINTBASE_PASSWORD);
    return c;
  }

  /**
   * Gets a connection to the PostgreSQL database.
   * @return a connection to the PostgreSQL database.
   * @throws SQLException if there is an error attempting to get the connection.
   */
  private static Connection getPostgresConnection() throws SQLException {
    String url = DatasourceConfig.getConnectionUrl();
    migrationLog.info("PostgreSQL connection url: " + url);
    Connection c = DriverManager.getConnection(url, DatasourceConfig.getUserName(), DatasourceConfig.getPassword());
    return c;
  }
  /**
   * Calculates the Pointbase connection url.
   * @return the embedded Pointbase connection url.
   * @throws IOException if there is an error determining the database directory.
   */
  private static String getPointbaseConnectionUrl() throws IOException {
    File f = null;
    try {
      // If the Manifest is unavailable, the default is <install>/data/database, the same data
      // folder used for the export file.
      f = Manifest.getDefaultRepositoryDirectory();
    } catch (Exception e) {
      // An exception will be thrown if the Manifest has
      // not yet been set up, which it is not yet in this
      // scenario.
      f = new File(getDefaultInstallDirectory(), "data");
      f = new File(f, "database");
    }

    // Replace the windows backslash with the mac/linux file path separator.
    String dbDirectory = f.getCanonicalPath();
    // The URL uses forward slashes, so Windows backslashes are converted.
    dbDirectory = dbDirectory.replace("\\", "/");
    migrationLog.info("Pointbase data directory: " + dbDirectory);

    String licenseLocation = null;
    // The license file is looked up next to the database directory, in its parent.
    File licenseFile = new File(f.getParentFile(), "pbembedded.lic");
    licenseLocation = licenseFile.getCanonicalPath();
    licenseLocation = licenseLocation.replace("\\", "/");
    migrationLog.info("Pointbase license file: " + licenseLocation);

    // A missing locale property falls back to US / EN. Values are uppercased for the URL.
    String countryCode = System.getProperty("user.country");
    if (null == countryCode) {
      countryCode = "US";
    } else {
      countryCode = countryCode.toUpperCase();
    }

    String languageCode = System.getProperty("user.language");
    if (null == languageCode) {
      languageCode = "EN";
    } else {
      languageCode = languageCode.toUpperCase();
    }

    // The parameters are separated by ';', and the URL ends with one.
    String connectionUrl = "jdbc:pointbase:embedded:esp;database.home=" + dbDirectory
            + ";locale.country=" + countryCode
            + ";locale.language=" + languageCode
            + ";pbembedded.lic=" + licenseLocation + ";";
    migrationLog.info("Pointbase connection url: " + connectionUrl);
    return connectionUrl;
  }

  /**
   * Fixes issues with DB names being too long, and removes columns not being used any more.
   */
  private static void fixDbNamesAndPruneUnusedColumns() {
    boolean halt = false;
    FileInputStream fis = null;
    OutputStreamWriter fw = null;
    BufferedWriter bw = null;
    BufferedReader buff = null;
    try {
      // Matches one self-closing flat XML row on a single line, such as `  <TABLE COL="v"/>`.
      // Group 2 is the table name. Lines that don't match, such as the XML header and the dataset
      // tags, are copied unchanged.
      Pattern pattern = Pattern.compile("(\\s*<)(\\w+)(.*/>)");
      fis = new FileInputStream(DB_EXPORT_FILE);
      // The capacity is only a sizing hint; the builder grows as needed.
      StringBuilder sb = new StringBuilder(fis.available() * 2);
      InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
      buff = new BufferedReader(isr);

      Map<String, String> changedNames = new HashMap<String, String>();
      while (buff.ready()) {
        String line = buff.readLine();
        // Remove DAM_PERMISSION fields no longer being used.
        for (String columnName : EXCLUDED_COLUMNS) {
          String post = "";
          if (line.contains(columnName)) {
            String pre = line.substring(0, line.indexOf(columnName));
            // Drops the column name plus four more characters, which is exactly ="x" for a
            // one-character value, e.g. ` DAM_PERMISSIONS_CREATE_GALLERY="1"` leaves only the
            // leading space in pre. Only the first occurrence of each name in a line is removed.
            post = line.substring(line.indexOf(columnName) + columnName.length() + 4);
            line = pre + post;
          }
        }

        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
          String tableName = matcher.group(2);
          // Shorten table names that exceed the PostgreSQL identifier limit.
          if (tableName.length() > 63) {
            // The map holds each long name's replacement, so every row of a table gets the same
            // new name and the rename is logged only once.
            String changedName = changedNames.get(tableName);
            if (null != changedName) {
              tableName = changedName;
            } else {
              // PostgreSQL identifiers are at most 63 characters, so keep 55 characters and append
              // 8 hex digits. For a 70-character name, the last 15 characters are lowercased and
              // hashed, and the result is 55 + 8 = 63. %08X always gives 8 digits, even for a
              // negative hash.
              String prefix = tableName.substring(0, 55);
              String suffix = tableName.substring(55).toLowerCase();
              String hashString = String.format("%1$08X", suffix.hashCode());
              migrationLog.info(tableName + " is now " + prefix + hashString);
              changedNames.put(tableName, prefix + hashString);
              tableName = prefix + hashString;
            }
          }
          sb.append(matcher.group(1));
          sb.append(tableName);
          sb.append(matcher.group(3));
        } else {
          sb.append(line);
        }
        // Every line is rewritten with the platform line separator, whatever ending it had before.
        sb.append(System.getProperty("line.separator"));
      }

      // The whole file has already been read into sb. That matters because the writer truncates
      // the export file, which is rewritten in place.
      fw = new OutputStreamWriter(new FileOutputStream(DB_EXPORT_FILE), "UTF-8");
      bw = new BufferedWriter(fw);
      bw.write(sb.toString());
      bw.flush();
    } catch (IOException e) {
      migrationLog.error("Error munging table names.", e);
      halt = true;
    } finally {
      FileUtils.closeResource(bw);
      FileUtils.closeResource(fw);
      FileUtils.closeResource(fis);
      FileUtils.closeResource(buff);
      if (halt) {
        System.err.println("There was error munging the Pointbase table names, please check the migration log for more information.");
        System.exit(1);
      }
    }
  }

  /**
   * Migrates data from tables that have binary fields.
   * @param postgresConnection a connection to the postgres database.
   * @throws Exception if there is an error.
   */
  private static void migrateBinaryData(Connection postgresConnection) throws Exception {
    migrateUserPreferences(postgresConnection);
    migrateViewSettings(postgresConnection);
  }

  /**
   * Migrates preferences table data.
   * @param postgresConnection the connection to the postgres database.
   * @throws IOException there is an error.
   * @throws SQLException if there is an error.
   */
  private static void migrateUserPreferences(Connection postgresConnection) throws IOException, SQLException {
    Connection conn = null;
    PreparedStatement ps = null;
    try {
      // Each binary table reads through its own Pointbase connection, which is closed in the
      // finally block together with the insert statement.
      conn = getPointbaseConnection();
      ResultSet rs = conn.createStatement().executeQuery(ALL_DAM_USER_PREFERENCES_QUERY);
      if (null != rs) {
        ps = postgresConnection.prepareStatement(CREATE_DAM_USER_PREFERENCE_STATEMENT);
        while (rs.next()) {
          ps.setLong(1, rs.getLong(1)); // id
          ps.setInt(2, rs.getInt(2)); // lockversion
          ps.setString(3, rs.getString(3)); // guid
          ps.setInt(4, rs.getInt(4)); // version
          // Each row's binary column is streamed into a new large object, and the column stores
          // that object's oid.
          ps.setLong(5, createPostgresLargeObject(postgresConnection, rs.getBinaryStream(5))); // dam_user_preferences_properties
          // rs.getInt returns 0 for SQL NULL, so nullable foreign keys go through setNullableInt
          // to stay NULL.
          setNullableInt(6, rs, ps); // rel_dam_user_preferences_user
          ps.setString(7, rs.getString(7)); // rel_dam_user_preferences_user_guid
          ps.executeUpdate();
        }
        migrationLog.info("Successfully migrated dam__dam_user_preferences table data.");
      }
    } finally {
      closeConnection(conn, ps);
    }
  }

  /**
   * Migrates data from the view settings table.
   * @param postgresConnection the postgres database connection.
   * @throws IOException there is an error.
   * @throws SQLException if there is an error.
   */
  private static void migrateViewSettings(Connection postgresConnection) throws IOException, SQLException {
    Connection conn = null;
    PreparedStatement ps = null;
    try {
      conn = getPointbaseConnection();
      ResultSet rs = conn.createStatement().executeQuery(ALL_DAM_VIEW_SETTINGS_QUERY);
      if (null != rs) {
        ps = postgresConnection.prepareStatement(CREATE_DAM_VIEW_SETTINGS_STATEMENT);
        while (rs.next()) {
          ps.setLong(1, rs.getLong(1)); // id
          ps.setInt(2, rs.getInt(2)); // lockversion
          ps.setString(3, rs.getString(3)); // guid
          ps.setInt(4, rs.getInt(4)); // version
          ps.setString(5, rs.getString(5)); // dam_view_settings_name
          ps.setLong(6, createPostgresLargeObject(postgresConnection, rs.getBinaryStream(6)));  // dam_view_settings_properties
          ps.setString(7, rs.getString(7)); // dam_view_settings_catalog_default
          // rel_dam_view_settings_catalog
          setNullableInt(8, rs, ps);
          ps.setString(9, rs.getString(9)); // rel_dam_view_settings_catalog_guid
          // rel_dam_view_settings_user
          setNullableInt(10, rs, ps);
          ps.setString(11, rs.getString(11)); // rel_dam_view_settings_user_guid
          ps.executeUpdate();

        }
        migrationLog.info("Successfully migrated dam__dam_view_settings table data.");
      }
    } finally {
      closeConnection(conn, ps);
    }
  }

  /**
   * Sets the specified field index using the integer value at the specified
   * index of the ResultSet unless the value of ResultSet object is null.
   * If the value is null, then the PreparedStatement will be set with type
   * int with a null value.
   * @param index the index of the field.
   * @param rs the ResultSet containing the data.
   * @param ps the PreparedStatement to set the value.
   * @throws SQLException if there is an error.
   */
  private static void setNullableInt(int index, ResultSet rs, PreparedStatement ps) throws SQLException {
    Object o = rs.getObject(index);
    if (null == o) {
      ps.setNull(index, java.sql.Types.INTEGER);
    } else {
      // Going through toString accepts any numeric JDBC type, e.g. a BigDecimal 5 gives "5" and
      // then 5. A fractional or out-of-range value throws NumberFormatException.
      ps.setInt(index, Integer.valueOf(o.toString()));
    }
  }

  /**
   * Sets the next vals of all of the implicit sequenes in the database.
   * @param conn a connection to the database.
   * @throws SQLException if there is an error updating the sequences.
   */
  private static void fixPostgresSequences(Connection conn) throws SQLException {
    // Finds each sequence that pg_depend ties to a table column, returning the sequence, column
    // and table names, and resets it from that column's maximum.
    ResultSet rs = conn.createStatement().executeQuery(ALL_SEQUENCES_QUERY);
    String fixSequenceStatment = null;
    while (rs.next()) {
      String sequenceName = rs.getString("seqName");
      String tableName = rs.getString("tableName");
      String fieldName = rs.getString("fieldName");

      // Execute a query on the sequnece to get the next val.
      fixSequenceStatment = "SELECT SETVAL('" + sequenceName + "', MAX(" + fieldName + ") ) FROM " + tableName + ";";
      conn.createStatement().executeQuery(fixSequenceStatment);
      migrationLog.info("Updating sequence: " + sequenceName + ", table: " + tableName + ", field: " + fieldName);
    }
  }

  public static void main(String[] args) {
    PointbaseMigratorCommand c = new PointbaseMigratorCommand();
    try {
      // execute never reads its context, so null is accepted.
      c.execute(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
   /**
   * Get the default install directory, we can't rely on this yet as the
   * data directory has not been created or validated.
   * @return the default installation directory.
   */
  private static final File getDefaultInstallDirectory() {
    File f = null;
    if (OSUtils.isMac()) {
      f = new File("/Applications/Dalveza/Portfolio Server/");
    } else {
      // On Windows, ProgramFiles(x86) is set only on 64-bit systems, and then the 32-bit Program
      // Files folder is used. Every non-Mac system takes this branch.
      boolean is64bit = (System.getenv("ProgramFiles(x86)") != null);
      if (is64bit) {
        f = new File(System.getenv("ProgramFiles(x86)"), "/Dalveza/Portfolio Server/");
      } else {
        f = new File(System.getenv("ProgramFiles"), "/Dalveza/Portfolio Server/");
      }
    }
    return f;
  }

  /**
   * Closes the JDBC connection wrapped by the DBUnit connection.
   * @param connection the connection to close.
   */
  private static void closeConnection(IDatabaseConnection connection) {
    if (null != connection) {
      try {
        // Closes the wrapped JDBC connection. Errors are only logged, so cleanup never hides the
        // original failure.
        closeConnection(connection.getConnection(), null);
      } catch (Exception e) {
        migrationLog.debug("Could not close a resource.");
      }
    }
  }

  /**
   * Closes the JDBC connection and associated PreparedStatment.
   * @param connection the connection to close.
   * @param ps the prepared statement.
   */
  private static void closeConnection(Connection connection, PreparedStatement ps) {
    // The statement is closed before its connection, and each close failure is logged and ignored.
    if (null != ps) {
      try {
        ps.close();
      } catch (Exception e) {
        migrationLog.warn("Error closing prepared statement.");
      }
    }
    if (null != connection) {
      try {
        connection.close();
      } catch (Exception e) {
        migrationLog.debug("Could not close a resource.");
      }
    }
  }

  /**
   * Creates a large object in PostgreSQL.
   * @param conn a connection to the postgres database.
   * @param is an input stream to get the entire large object to store.
   * @return an object id that references the new large object.
   * @throws IOException if the input stream cannot be read.
   * @throws SQLException if the large object cannot be created or written.
   */
  private static long createPostgresLargeObject(Connection conn, InputStream is) throws IOException, SQLException {
    // The cast requires a connection from the PostgreSQL driver; any other Connection throws
    // ClassCastException.
    LargeObjectManager lobj = ((PGConnection)conn).getLargeObjectAPI();
    // The object is created read-write but opened only for writing, since nothing reads it back
    // here.
    long oid = lobj.createLO(LargeObjectManager.READWRITE);
    LargeObject obj = lobj.open(oid, LargeObjectManager.WRITE);

    byte buf[] = new byte[2048];
    int s = 0;

    // Copies in 2048-byte chunks until read returns -1 (end of stream).
    while((s = is.read(buf, 0, buf.length)) > 0) {
      obj.write(buf, 0, s);
    }

    obj.close();
    return oid;
  }
  /**
   * Performs migration initialization.
   */
  private static void init() {
    initLogging();
    initDbDrivers();
  }

  /**
   * Initializes the log to which the migration process will be logged.
   */
  private static void initLogging() {
    WriterAppender appender = null;
    File f = null;
    try {
      f = Manifest.getDefaultLoggingDirectory();
    } catch (Exception e) {
      f = new File(getDefaultInstallDirectory(), "logs");
    }

    f = new File(f, "migration.log");
    try {
      FileAppender fa = new FileAppender();
      fa.setName("FILE");
      fa.setFile(f.getCanonicalPath());
      // Each run overwrites the previous migration log.
      fa.setAppend(false);
      fa.setEncoding("UTF-8");
      appender = fa;
    } catch (IOException e) {
      System.err.println("Cannot initialize migration log, logging to console instead.");
      ConsoleAppender ca = new ConsoleAppender();
      ca.setName("CONSOLE");
      appender = ca;
    }

    PatternLayout layout = new PatternLayout(LOG_FORMAT);
    appender.setLayout(layout);
    // At INFO, the debug messages written when a close fails are dropped.
    appender.setThreshold(Level.INFO);
    appender.activateOptions();
    // Every call adds another appender to the shared logger, so running init twice would log each
    // message twice.
    migrationLog.addAppender((Appender) appender);
  }

  /**
   * Loads drivers for Pointbase and PostgreSQL.
   */
  private static void initDbDrivers() {
    // Registering the database driver.
    try {
        // The Pointbase and PostgreSQL drivers are loaded by name so that DriverManager can find
        // them. If either class is missing, the process exits.
        migrationLog.info("Registering database drivers.");

      // PointBase
      Class.forName("com.pointbase.jdbc.jdbcUniversalDriver");

      // PostgreSQL
      Class.forName("org.postgresql.Driver");

      migrationLog.info("Completed registering database drivers.");
    } catch ( ClassNotFoundException e ) {
      migrationLog.error("Error loading database drivers.", e);
      System.err.println("Error loading database drivers." + e.getMessage());
      System.exit(1);
    }
  }
}
