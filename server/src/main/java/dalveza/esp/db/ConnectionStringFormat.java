package dalveza.esp.db;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * Encapsulates the details about configuring a connection to a specific database (driver) type.
 *
 */


public class ConnectionStringFormat {


    // The name of the file from which to load the Connection information.
    private static final String CONNECTION_FORMAT_FILE = "connection.properties";
    // The name of the file from which to load the Connection validation string information.
    private static final String CONNECTION_VALIDATION_QUERY_FILE = "connectionValidate.properties";


    /* A map of the connection format strings indexed by the specific driver name.
     * 
     * Key: the driver name. e.g. com.pointbase.jdbc.jdbcUniversalDriver.
     * Value: The connection string format for the specific database driver.
     */
    private static final Map CONNECTION_MAP;

    /**
     * A map of connection validation strings for different database types.
     * 
     * Key: the driver name. e.g. com.pointbase.jdbc.jdbcUniversalDriver.
     * Value: The connection validation query statement.
     *
     */
    private static final Map CONNECTION_VALIDATION_MAP;
    
    /**
     * Generic driver name -> specific driver name Map
     *
     * Key: generic driver name, e.g. esp.database.driver.PostgreSQL
     * Value: specific driver name, e.g. org.postgresql.Driver
     */
    private static Map<String, String> GENERIC_DRIVER_NAME_TO_SPECIFIC_DRIVER_NAME_MAP;

    /**
     * Generic driver name -> Driver Module Name Map
     *
     * Key: generic driver name, e.g. org.postgresql.Driver
     * Value: name of the driver module. e.g. org.postgresql
     */
    private static Map<String, String> GENERIC_DRIVER_NAME_TO_DRIVER_MODULE_NAME_MAP;

    /**
     * The reverse of the map : GENERIC_DRIVER_NAME_TO_DRIVER_MODULE_NAME_MAP
     *
     * Key: Driver Module Name Map e.g. org.postgresql
     * Value: Generic driver name, e.g. org.postgresql.Driver
     *
     */
    private static Map<String, String> DRIVER_MODULE_NAME_TO_GENERIC_DRIVER_NAME_MAP;

    /**
     * A map to determine which Hibernate dialect to use, based on the specific driver name,
     * e.g. org.postgresql.Driver
     */
    private static Map<String, String> SPECIFIC_DRIVER_NAME_TO_HIBERNATE_DIALECT_MAP;

    /**
     * A map to determine which Hibernate dialect to use, based on the generic driver name,
     * e.g. esp.database.driver.Embedded
     */
    private static final Map<String, String> GENERIC_DRIVER_NAME_TO_HIBERNATE_DIALECT_MAP;

    // These are the tokens used to denote specific fields in a connection string.
    // The actual string values for these fields are substituted for these tokens.
    private static final String HOST_NAME_TOKEN = "\\$\\{host\\}";
    /**
     * These tokens are regular expressions for String.replaceAll. The escapes make "${port}" and
     * the others match as literal text.
     */
    private static final String HOST_PORT_TOKEN = "\\$\\{port\\}";
    private static final String DATA_PATH_TOKEN = "\\$\\{data_path\\}";
    private static final String DB_NAME_TOKEN = "\\$\\{db_name\\}";
    private static final String COUNTRY_CODE_TOKEN = "\\$\\{country_code\\}";
    private static final String LANGUAGE_CODE_TOKEN = "\\$\\{language_code\\}";
    private static final String POINTBASE_LICENSE_TOKEN = "\\$\\{pointbase_lic\\}";
    private static final String ADDITIONAL_SETTINGS_TOKEN = "\\$\\{additional_settings\\}";


    /**
     * Initialise our static data.
     * <p/>
     * This consists of reading the two properties files,
     * CONNECTION_FORMAT_FILE and CONNECTION_VALIDATION_QUERY_FILE, which contain
     * the properties needed for creating connections to the supported database
     * back ends as well as succesful connection validation statements, respectively.
     * <p/>
     * and setting up the static data.
     */
    static {

        // Initialise the CONNECTION_MAP
        try {
            Properties p = new Properties();
            // A relative resource name is resolved against this class's package, dalveza/esp/db.
            InputStream is = ConnectionStringFormat.class.getResourceAsStream(CONNECTION_FORMAT_FILE);
            p.load(is);
            // Properties is a Map of Object to Object, so lookups on this map need a cast to
            // String.
            CONNECTION_MAP = Collections.unmodifiableMap(p);
        } catch (IOException ioe) {
            // This aborts class initialisation, so the first use of this class fails with
            // ExceptionInInitializerError.
            throw new RuntimeException("Could not load connection format file", ioe);
        }

        // Initialise the CONNECTION_VALIDATION_MAP
        try {
            Properties p = new Properties();
            InputStream is = ConnectionStringFormat.class.getResourceAsStream(CONNECTION_VALIDATION_QUERY_FILE);
            p.load(is);
            CONNECTION_VALIDATION_MAP = Collections.unmodifiableMap(p);
        } catch (IOException ioe) {
            throw new RuntimeException("Could not load connectionValidation query file", ioe);
        }

        //  Initialise the GENERIC_DRIVER_NAME_TO_SPECIFIC_DRIVER_NAME_MAP
        Map<String, String> m = new HashMap<String, String>();
        // The specific name each alias maps to is the key looked up in both properties files.
        m.put("esp.database.driver.Embedded", "com.pointbase.jdbc.jdbcUniversalDriver");
        m.put("esp.database.driver.PostgreSQL", "org.postgresql.Driver");
        m.put("esp.database.driver.SQLServer", "net.sourceforge.jtds.jdbc.Driver");
        GENERIC_DRIVER_NAME_TO_SPECIFIC_DRIVER_NAME_MAP = Collections.unmodifiableMap(m);

        // Initialise the GENERIC_DRIVER_NAME_TO_DRIVER_MODULE_NAME_MAP

        Map<String, String> m1 = new HashMap<String, String>();
        // Despite the map's name, the keys are specific driver class names, not
        // esp.database.driver aliases.
        m1.put("com.mysql.jdbc.Driver", "com.mysql");
        m1.put("net.sourceforge.jtds.jdbc.Driver", "net.sourceforge.jtds");
        m1.put("org.postgresql.Driver", "org.postgresql");
        GENERIC_DRIVER_NAME_TO_DRIVER_MODULE_NAME_MAP = Collections.unmodifiableMap(m1);

        // Initialise the DRIVER_MODULE_NAME_TO_GENERIC_DRIVER_NAME_MAP
        Map<String, String> m2 = new HashMap<String, String>();
        // Must stay the exact inverse of the previous map.
        m2.put("com.mysql", "com.mysql.jdbc.Driver");
        m2.put("net.sourceforge.jtds", "net.sourceforge.jtds.jdbc.Driver");
        m2.put("org.postgresql", "org.postgresql.Driver");
        DRIVER_MODULE_NAME_TO_GENERIC_DRIVER_NAME_MAP = Collections.unmodifiableMap(m2);

        // Initialise the SPECIFIC_DRIVER_NAME_TO_HIBERNATE_DIALECT_MAP
        Map<String, String> m3 = new HashMap<String, String>();

        // For each alias and its specific driver, the dialect here must match the one in the
        // generic-name map below.
        m3.put("com.pointbase.jdbc.jdbcUniversalDriver", "dalveza.esp.db.persistor.hibernate.dialect.EspPointbaseDialect");
        m3.put("org.postgresql.Driver", "org.hibernate.dialect.PostgreSQLDialect");
        m3.put("net.sourceforge.jtds.jdbc.Driver", "org.hibernate.dialect.SQLServerDialect");
        SPECIFIC_DRIVER_NAME_TO_HIBERNATE_DIALECT_MAP = Collections.unmodifiableMap(m3);

        // Initialise the GENERIC_DRIVER_NAME_TO_HIBERNATE_DIALECT_MAP
        Map<String, String> m4 = new HashMap<String, String>();
        m4.put("esp.database.driver.Embedded", "dalveza.esp.db.persistor.hibernate.dialect.EspPointbaseDialect");
        m4.put("esp.database.driver.SQLServer", "org.hibernate.dialect.SQLServerDialect");
        m4.put("esp.database.driver.PostgreSQL", "org.hibernate.dialect.PostgreSQLDialect");
        GENERIC_DRIVER_NAME_TO_HIBERNATE_DIALECT_MAP = Collections.unmodifiableMap(m4);
    }


    /**
     * Return a connection format string for the specified (database) driver.
     * If a 'generic' name is given, the driver name will get translated to the appropriate
     * driver name. [ E.g.: give either "esp.database.driver.PostgreSQL"
     * or "org.postgresql.Driver"]
     * If neither the generic nor specified driver name is found in the map
     * of known connection formats, an IllegalArgumentException is thrown.
     *
     * @param driverName The driver name for the desired database type.
     * [valid values are: esp.database.driver.Embedded, esp.database.driver.PostgreSQL, esp.database.driver.SQLServer
     * and their specific driver names extant in CONNECTION_MAP]
     * @param hostName Machine on which the database resides
     * @param hostPort Port on which the database listens on for connections
     * @param dbName Name of the datamodel instance
     * @param addlSettings Things like username and password
     * @param dataPath Location of the database data
     *
     * @return string containing the formated connection string ready to pass to the JDBC driver
     *
     * @throws IllegalArgumentException in case the driver name is not known as either a generic or specific name.
     */
    public static String getConnectionStringForDriver(String driverName, String hostName, String hostPort,
                                                      String dbName, String addlSettings, String dataPath) {
        // isKnownDriver accepts either a generic alias or a specific name present in
        // connection.properties.
        if (!isKnownDriver(driverName)) {
            throw new IllegalArgumentException("Unable to determine the proper format for the connection " +
                    "string for the provided driver name.");
        }

        // Given a generic driver name ("esp.database.driver.SQLServer"), return the corresponding specific driver name
        // ("net.sourceforge.jtds.jdbc.Driver") so we have a consistent name to use throughout the method.
        String driverNameToUse = GENERIC_DRIVER_NAME_TO_SPECIFIC_DRIVER_NAME_MAP.get(driverName);
        // Not a generic alias, so the name is already specific and is used as given.
        if (null == driverNameToUse) {
            driverNameToUse = driverName;
        }

        // This is our connection template string.
        // Our goal is to fill in all of the place holders/variables in our connection string and return the resultant string
        String connFormat = (String)CONNECTION_MAP.get(driverNameToUse);

        // plug in the host name:
        connFormat = connFormat.replaceAll(HOST_NAME_TOKEN, hostName);

        // Prepend a colon to the host port
        if (null == hostPort) {
            // A null port removes the token entirely. Otherwise port "5432" becomes ":5432".
            connFormat = connFormat.replaceAll(HOST_PORT_TOKEN, "");
        } else {

            // Note: The port must be prefixed with a colon to be valid.
            connFormat = connFormat.replaceAll(HOST_PORT_TOKEN, ':' + hostPort);
        }

        // plug in the data path (if it was provided)
        if (null == dataPath) {

            // We need to choose some sane defaults.
            connFormat = connFormat.replaceAll(DATA_PATH_TOKEN, "/Dalveza/esp");
        } else {
            // quoteReplacement keeps backslashes and dollar signs in the path literal, e.g. a
            // Windows path such as C:\data.
            connFormat = connFormat.replaceAll(DATA_PATH_TOKEN, Matcher.quoteReplacement(dataPath));
        }

        // plug in the database name (if it was provided)
        if (null == dbName) {
            connFormat = connFormat.replaceAll(DB_NAME_TOKEN, ("esp"));
        } else {
            connFormat = connFormat.replaceAll(DB_NAME_TOKEN, dbName);
        }

        // plug in the country code:
        String countryCode = System.getProperty("user.country");
        // Falls back to "US". A set value is upper-cased, e.g. "gb" becomes "GB".
        if (null == countryCode) {
            connFormat = connFormat.replaceAll(COUNTRY_CODE_TOKEN, ("US"));
        } else {
            connFormat = connFormat.replaceAll(COUNTRY_CODE_TOKEN, countryCode.toUpperCase());
        }

        // plug in the language code:
        String languageCode = System.getProperty("user.language");
        // Falls back to "EN". A set value is upper-cased, e.g. "fr" becomes "FR".
        if (null == languageCode) {
            connFormat = connFormat.replaceAll(LANGUAGE_CODE_TOKEN, ("EN"));
        } else {
            connFormat = connFormat.replaceAll(LANGUAGE_CODE_TOKEN, languageCode.toUpperCase());
        }

        // Substitute the location of the pointbase license.

        // First initialise this variable
        String pointbaseLicenseLocation = null;

        // Only consulted when resolving the license path below throws.
        PreferencesManager prefs = new PreferencesManager();

        try {
            // look for the license in the /data dir below the server directory
            File licenseFile = new File(new File(Manifest.getServerHome(), "data"), "pbembedded.lic");
            // getCanonicalPath can throw IOException, which switches to the server.home fallback.
            pointbaseLicenseLocation = licenseFile.getCanonicalPath();
        }
        catch (IOException ioe) {

            String osName = System.getProperty("os.name");

            if (null == osName) {
                // Thrown only on the fallback path.
                throw new RuntimeException("osName cannot be null.");
            }

            // Grab the full pathname for the 'server.home' property.
            String serverHome = prefs.getDefaultPreference("server.home");

            // E.g. server.home "C:/esp" gives "C:/esp/data/pbembedded.lic".
            pointbaseLicenseLocation = serverHome + "/data/pbembedded.lic";

            // Cuts through the first colon: "C:/esp/data/pbembedded.lic" becomes
            // "/esp/data/pbembedded.lic". With no colon, indexOf gives -1 and substring(0) leaves
            // the path unchanged.
            if (osName.contains("Win")) {

                // If we're running on a Windows platform, drop the drive letter from the
                // pathname.
                pointbaseLicenseLocation = pointbaseLicenseLocation.substring(pointbaseLicenseLocation.indexOf(':') + 1);
            }
        }

        // Our URL string should have forward slashes, not back slashes.
        pointbaseLicenseLocation = pointbaseLicenseLocation.replace("\\", "/");

        // Finally, plug in the result into our connection string.
        connFormat = connFormat.replaceAll(POINTBASE_LICENSE_TOKEN, pointbaseLicenseLocation);

        // plug in the additional settings (if provided)
        if (null == addlSettings) {
            // A null value removes the token.
            connFormat = connFormat.replaceAll(ADDITIONAL_SETTINGS_TOKEN, "");
        } else {
            // quoteReplacement keeps "$" and "\" in settings such as passwords literal.
            connFormat = connFormat.replaceAll(ADDITIONAL_SETTINGS_TOKEN, Matcher.quoteReplacement(addlSettings));
        }

        // Any token that the template lacks is a no-op above.
        return connFormat;
    }

    /**
     * Return a connection validation string for the specified (database) driver.
     * If a 'generic' name is given, the driver name will get translated to the appropriate
     * driver name. [ E.g.: give either "esp.database.driver.PostgreSQL"
     * or "org.postgresql.Driver"]
     * If neither the generic nor specified driver name is known, an IllegalArgumentException is thrown.
     *
     * @param driverName The driver name for the desired database type.
     * [valid values are: esp.database.driver.Embedded, esp.database.driver.PostgreSQL, esp.database.driver.SQLServer
     * and their specific driver names extant in CONNECTION_MAP]
     *
     * @return the connection validation query for the driver
     *
     * @throws IllegalArgumentException in case the driver name is not known as either a generic or specific name.
     */
    public static String getConnectionValidationStringForDriver(String driverName) {
        // Uses the same known-driver rule as getConnectionStringForDriver.
        if (!isKnownDriver(driverName)) {
            throw new IllegalArgumentException("Unable to determine the proper format for the connection " +
                    "string for the provided driver name.");
        }

        // Given a generic driver name ("esp.database.driver.SQLServer"), return the corresponding specific driver name
        // ("net.sourceforge.jtds.jdbc.Driver") so we have a consistent name to use throughout the method.
        String driverNameToUse = GENERIC_DRIVER_NAME_TO_SPECIFIC_DRIVER_NAME_MAP.get(driverName);
        if (null == driverNameToUse) {
            driverNameToUse = driverName;
        }

        // Returns null for a known driver with no entry in connectionValidate.properties.
        return (String)CONNECTION_VALIDATION_MAP.get(driverNameToUse);
    }

    /**
     * Given a 'generic' driver name ("esp.database.driver.Embedded"), return the specific name
     * for a supported driver ("com.pointbase.jdbc.jdbcUniversalDriver")
     *
     * @param genericDriverName the generic driver name
     *
     * @return the specific driver name, or null if 'genericDriverName' does not exist.
     */
    public static String convertGenericDriverNameToSpecificDriverName(String genericDriverName) {
        // Only generic aliases resolve; a specific name returns null.
        return GENERIC_DRIVER_NAME_TO_SPECIFIC_DRIVER_NAME_MAP.get(genericDriverName);
    }

    /**
     * Return the appropriate Hibernate dialect name (if any) for the driver name.
     *
     * @param genericDriverName the driver name
     *
     * @return the corresponding dialect name, or null if no default dialect exists.
     */
    public static String getDialectForDriver(String genericDriverName) {
        // Only generic aliases resolve here; specific names need getDialectForSpecificDriver.
        return GENERIC_DRIVER_NAME_TO_HIBERNATE_DIALECT_MAP.get(genericDriverName);
    }

    /**
     * Looks up a specific driver class name, e.g. "org.postgresql.Driver"; returns null when no
     * dialect is mapped.
     */
    public static String getDialectForSpecificDriver(String driverName) {
        return SPECIFIC_DRIVER_NAME_TO_HIBERNATE_DIALECT_MAP.get(driverName);
    }

    /**
     * Return the (java package name) of the module for driverName
     *
     * @param genericDriverName the driver name
     *
     * @return the corresponding module name, or null if no default module name exists.
     */
    public static String getModuleForDriver(String genericDriverName) {
        // Keys are specific class names: "org.postgresql.Driver" gives "org.postgresql", and
        // generic aliases give null.
        return GENERIC_DRIVER_NAME_TO_DRIVER_MODULE_NAME_MAP.get(genericDriverName);
    }

    /**
     * Return the driver name for a driver module.
     *
     * @param moduleName the module name
     *
     * @return the corresponding driver name, or null if none is known.
     */
    public static String getDriverForModule(String moduleName) {
        // Inverse of getModuleForDriver: "org.postgresql" gives "org.postgresql.Driver".
        return DRIVER_MODULE_NAME_TO_GENERIC_DRIVER_NAME_MAP.get(moduleName);
    }

    /**
     * Return an indication of whether or not this driver name is known.
     *
     * @param driverName the desired database class name (e.g. com.pointbase.jdbc.jdbcUniversalDriver)
     *
     * @return true if the specified driver name is "known" -- false otherwise.
     */
    public static boolean isKnownDriver(String driverName) {

        // Specific driver names are known by their connection formats.
        if (CONNECTION_MAP.containsKey(driverName)) {
            // Any key in connection.properties counts, even one that none of the other maps know.
            return true;
        }

        // Check for generic driver names.
        if (GENERIC_DRIVER_NAME_TO_SPECIFIC_DRIVER_NAME_MAP.containsKey(driverName)) {
            return true;
        }

        // Reached only with a non-null name; a null name has already thrown NullPointerException
        // from the properties-backed lookup.
        return false;
    }
}
