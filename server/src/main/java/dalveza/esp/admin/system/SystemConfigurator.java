/*
 * Administers the server's platform settings through static methods: the admin web container and
 * application server port numbers, the server run state, autostart, and the database connection.
 * Port changes read every current port through getPort and getPorts to reject clashes, then call
 * the Tomcat or JBoss configurator, and admin web port changes also restart the admin server.
 * State changes go through StateManager and the platform operations object. configureExternalDb
 * validates a database spec, compares it with the stored preferences, tests the connection, may
 * recreate the schema, stops the server while it rewrites preferences, and then restores the
 * earlier state. All persistent state lives in PreferencesManager and StateManager, so this class
 * holds no fields beyond constants.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.net.Port;
import dalveza.esp.db.ConnectionStringFormat;
import dalveza.esp.db.util.DbUtils;
import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.system.AdminException;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.JbossConfigurator;
import dalveza.esp.system.TomcatConfigurator;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SystemConfigurator {
    
	/**
	 * Compared with the StateManager's state string; while the state is unknown, setState refuses
	 * every change.
	 */
	private static final String STATE_UNKNOWN = "unknown";

	/**
	 * Attribute names looked up in the databaseSpec array passed to configureExternalDb.
	 */
	public static final String DB_SPEC_DRIVER = "esp.database.driver";
	public static final String DB_SPEC_HOSTNAME = "esp.database.hostname";
	public static final String DB_SPEC_HOSTPORT = "esp.database.hostport";
	public static final String DB_SPEC_DBNAME = "esp.database.dbname";
	public static final String DB_SPEC_USER = "esp.database.username";
	public static final String DB_SPEC_PASSWORD = "esp.database.password";
	public static final String DB_SPEC_ADDLSETTINGS = "esp.database.addlsettings";

	private static final String DEFAULT_DB_USERNAME = "portfolio";
	private static final String DEFAULT_DB_PASSWORD = "esp";
	
	/**
	 * Checks run from cheapest to costliest: range, no-op when unchanged, OS availability, then a
	 * clash with any other configured port. esp_remoting_port reaches the default branch and is
	 * rejected.
	 */
	public static void setPort(PortType type, int port) throws AdminException{
		if (!Port.isLegal(port)) {
			throw new AdminException("The port number value must be an integer between 1 and 65535: " + port);
		}
		int currentPort = getPort(type);
		if (currentPort == port) {
			return;
		}
		if (!Port.isAvailable(port)) {
			throw new AdminException("The port number is already in use: " + port);
		}
		Map<String, Integer> ports = getPorts();
		// Since currentPort differs from port, a match here can only be another port type already
		// set to this number.
		if (ports.containsValue(new Integer(port))) {
			throw new AdminException("There is more than one port set to use port number " + port);
		}
		// Runs before the switch, so the HTTP port's original value is recorded even if the
		// configurator call below fails.
		storeTransitionalPortValue(type);
		try {
			switch(type){
			case esp_admin_web_app_port:
			    try {
	                System.out.println("Reassigning web admin port, please wait...");
	                // The admin server is restarted right after the port is written, which
	                // suggests it reads its port only at startup.
	                TomcatConfigurator.setHttpPort(port);
	                PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
	                operations.restartAdminServer();
			    } catch (Exception e) {
			        throw new AdminException(e);
			    }
				break;
			case esp_admin_web_app_ssl_port:
	            try {
	                System.out.println("Reassigning web admin ssl port, please wait...");
	                TomcatConfigurator.setHttpsPort(port);
	                PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
	                operations.restartAdminServer();
	            } catch (Exception e) {
	                throw new AdminException(e);
	            }
				break;
			case esp_cli_management_port:
				JbossConfigurator.setJbossCliPort(port);
				break;
			case esp_http_port:
				JbossConfigurator.setHttpPort(port);
				break;
			case esp_https_port:
				JbossConfigurator.setHttpsPort(port);
				break;
			case esp_jndi_port:
				JbossConfigurator.setJndiPort(port);
				break;
			// Thrown inside a try that only catches ConfigException, so it reaches the caller
			// unwrapped.
			default:
				throw new AdminException("We do not know anything about this enum value.");
			}
		} catch (ConfigException e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Returns -1 when the configurator throws, because the exception is only printed, or when the
	 * type matches no case. Callers such as getPorts therefore see -1 instead of an error.
	 */
	public static int getPort(PortType type){
	    int port = -1;
	    try {
    		switch(type){
    		case esp_admin_web_app_port:
    			port = TomcatConfigurator.getHttpPort();
    			break;
    		case esp_admin_web_app_ssl_port:
    			port = TomcatConfigurator.getHttpsPort();
    			break;
    		case esp_cli_management_port:
    			port = JbossConfigurator.getEspCliPort();
    			break;
    		case esp_http_port:
    			port = JbossConfigurator.getHttpPort();
    			break;
    		case esp_https_port:
    			port = JbossConfigurator.getHttpsPort();
    			break;
    		case esp_jndi_port:
    			port = JbossConfigurator.getJndiPort();
    			break;
    		case esp_remoting_port:
    			port = JbossConfigurator.getRemotingPort();
    			break;
    		}
	    } catch (ConfigException e){
            e.printStackTrace();   
        } catch (AdminException ae) {
            ae.printStackTrace();
        }
		return port;
	}
	
	/**
	 * Keyed by each type's property name, so every PortType appears once, including failed reads
	 * stored as -1.
	 */
	public static Map<String, Integer> getPorts(){
		Map<String, Integer> ports = new HashMap<String, Integer>();
		for (PortType p : PortType.values()){
			int port = getPort(p);
			ports.put(p.getProperty(), new Integer(port));
		}
		return ports;
	}
	
	public static String getState(){
		return StateManager.getInstance().getServerState();
	}
	
	/**
	 * Requesting the current state does nothing. While the server is unknown, starting or
	 * stopping, every request is refused, so a second transition cannot overlap one in progress.
	 */
	public static void setState(State state) throws AdminException {
		String currentState = StateManager.getInstance().getServerState();
		if (state.toString().equals(currentState)){
			return;
		} else if ((STATE_UNKNOWN.equals(currentState) || "starting".equals(currentState)) || "stopping".equals(currentState)){
			throw new AdminException("Cannot change server state when server is " + currentState);
		} else {
			PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
			try {
	            switch (state){
	            // Standby sets an access restriction and starts the server only when coming from
	            // Stopped; from Started, the running server just gets restricted.
	            case Standby :
	                StateManager.getInstance().setServerAccessState(state);                
	                if (State.Stopped.toString().equals(currentState)){
	                    operations.startServer();
	                }
	                break;
	            case Started: 
	                // Clearing the access state lifts standby; from Standby the server is already
	                // running, so only a non-standby current state triggers a start.
	                StateManager.getInstance().setServerAccessState(null);
	                if (!State.Standby.toString().equals(currentState)){
	                    operations.startServer();
	                }
	                break;
	            case Stopped:
	                // The transitional Stopping state is recorded first, so concurrent setState
	                // calls are rejected by the check above while the stop runs.
	                StateManager.getInstance().setServerTransitionalState(State.Stopping);
	                operations.stopServer();
	                break;
	            // Any other requested state is accepted silently without effect.
	            default :
	                break;
	            }
            } catch (IOException e) {
            	e.printStackTrace();
	            throw new AdminException("Error setting the state of the server.", e);
            }
		}
	}
	
	public static void setAutostart(EspAdminFacade.AutostartValue autoStartValue) throws AdminException{
	    PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
		try {
		    operations.setAutostart(autoStartValue);
		} catch (IOException e) {
		    // The IO message is appended after two spaces when present, so the caller sees both
		    // the generic and the platform reason.
		    String ourMsg = "Error modifying the autostart setting of the server.";
            String ioMsg = e.getMessage();
		    if (ioMsg != null) {
		        ourMsg += ("  " + ioMsg);
		    }
            throw new AdminException(ourMsg, e);
        }
	}

	public static String getAutostart() throws AdminException{
	    PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
		try {
		    return operations.getAutostart();
		} catch (IOException e) {
			throw new AdminException("Error retrieving the autostart setting of the server.", e);
        }
	}

	/**
	 * Returns the stored preference value exactly as PreferencesManager gives it, with no
	 * defaulting here.
	 */
	public static String getRepositoryLocation() throws AdminException {
	    String repositoryLocation = null;
        PreferencesManager prefs = new PreferencesManager();
        repositoryLocation = prefs.getDefaultPreference("vault.home");
		return repositoryLocation;
	}
	
	/**
	 * Only the HTTP port is handled. Its pre-change value is written once, and a blank or missing
	 * entry counts as unset, so repeated changes keep the first recorded value; every other type
	 * is a no-op.
	 */
	private static void storeTransitionalPortValue(PortType type) throws AdminException{
	    PreferencesManager prefs = new PreferencesManager();
	    try{
    	    switch (type){
    	    case esp_http_port:
    	        String currentValue = prefs.getDefaultPreference("jboss.http.port.current");
    	        if (null == currentValue || "".equals(currentValue.trim())){
    	            prefs.addDefaultPreference("jboss.http.port.current", Integer.toString(JbossConfigurator.getHttpPort()));
    	        }
    	        break;
    	    }
	    }catch (ConfigException e){
	        throw new AdminException(e);
	    }
	}
    
    /**
     * Only databaseSpec is read. Missing attributes come back as null, and the PostgreSQL choice
     * overrides any supplied user and password.
     */
    public static void configureExternalDb(Attribute[] databaseSpec, Attribute[] optionSpec) throws AdminException {

        String n_dbDriverName = getAttributeValueByKey(databaseSpec, DB_SPEC_DRIVER);
        String n_hostName = getAttributeValueByKey(databaseSpec, DB_SPEC_HOSTNAME);
        String n_hostPort = getAttributeValueByKey(databaseSpec, DB_SPEC_HOSTPORT);
        String n_dbName = getAttributeValueByKey(databaseSpec, DB_SPEC_DBNAME);
        String n_user = getAttributeValueByKey(databaseSpec, DB_SPEC_USER);
        String n_password = getAttributeValueByKey(databaseSpec, DB_SPEC_PASSWORD);
        String n_addlSettings = getAttributeValueByKey(databaseSpec, DB_SPEC_ADDLSETTINGS);

        if (null == n_dbDriverName || n_dbDriverName.length() == 0)
            throw new AdminException("esp.database.driver cannot be null or empty.");

        if (!n_dbDriverName.equals("esp.database.driver.PostgreSQL") &&
            !n_dbDriverName.equals("esp.database.driver.SQLServer")) {
            throw new AdminException("esp.database.driver contains an unknown driver name.");
        }

        // The bundled PostgreSQL database uses fixed credentials; other
        // servers need a complete connection spec.
        if (n_dbDriverName.equals("esp.database.driver.PostgreSQL")) {
            n_user = "portfolio";
            n_password = "esp";
        } else {
            if (null == n_hostName || n_hostName.length() == 0)
                throw new AdminException("esp.database.hostname cannot be null or empty.");
            if (null == n_hostPort || n_hostPort.length() == 0)
                throw new AdminException("esp.database.hostport cannot be null or empty.");
            if (null == n_dbName || n_dbName.length() == 0)
                throw new AdminException("esp.database.dbname cannot be null or empty.");
            if (null == n_user || n_user.length() == 0)
                throw new AdminException("esp.database.username cannot be null or empty.");
        }

        PreferencesManager prefMgr = new PreferencesManager();
        String o_dbDriverName = prefMgr.getDefaultPreference("db.driver.name");
        String o_hostName = prefMgr.getDefaultPreference("db.host.name");
        String o_hostPort = prefMgr.getDefaultPreference("db.host.port");
        String o_dbName = prefMgr.getDefaultPreference("db.db.name");
        String o_user = prefMgr.getDefaultPreference("db.user");
        String o_password = prefMgr.getDefaultPreference("db.password");
        String o_addlSettings = prefMgr.getDefaultPreference("db.additional.settings");

        // Set default driver if not found in preferences
        if (null == o_dbDriverName)
            o_dbDriverName = "esp.database.driver.PostgreSQL";

        // True only when driver, host, port or database name changed. Under PostgreSQL a null
        // host, port or name is ignored, so it is not treated as a change. Example: stored driver
        // PostgreSQL and new driver SQLServer give true, and the schema is recreated below.
        boolean mustPerformNewDatabase =
            !n_dbDriverName.equals(o_dbDriverName) |
            (n_hostName != null && !n_hostName.equals(o_hostName)) |
            (n_hostPort != null && !n_hostPort.equals(o_hostPort)) |
            (n_dbName != null && !n_dbName.equals(o_dbName));

        // Check if anything's changed.  If not then we have nothing to do.
        if (!mustPerformNewDatabase &&
            n_user.equals(o_user) && (null == n_password && null == o_password || null != n_password && n_password.equals(o_password)) &&
            (null == n_addlSettings && null == o_addlSettings || null != n_addlSettings && n_addlSettings.equals(o_addlSettings))) {
            return;
        }

        String specificDriverName = ConnectionStringFormat.convertGenericDriverNameToSpecificDriverName(n_dbDriverName);

        try {
            Class.forName(specificDriverName);
        } catch (ClassNotFoundException e) {
            throw new AdminException("Unable to locate JDBC driver class " + specificDriverName, e);
        }

        // Builds server.home/data/database as an absolute path. On Windows, backslashes become
        // forward slashes before the path is handed to the connection string builder.
        String pointbaseDataPath = new File(new File(prefMgr.getDefaultPreference("server.home"), "data").getAbsolutePath(),
            "database").getAbsolutePath();
        if (File.separatorChar == '\\') {
            pointbaseDataPath = pointbaseDataPath.replace('\\', '/');
        }

        //
        // If database setup fails then we don't switch over our driver
        // preference.
        //
        updatePreference("db.driver.name", n_dbDriverName);
        boolean error = true;
        try {
            String connURL = ConnectionStringFormat.getConnectionStringForDriver(specificDriverName, n_hostName, n_hostPort, n_dbName,
                n_addlSettings, pointbaseDataPath);

            // Make sure the database server is up and accessible before we
            // shut down the application.
            Connection conn = null;
            try {
                // The connection is tested, and if needed the schema is recreated, while the
                // server is still running, so an unreachable database aborts before any downtime.
                conn = DriverManager.getConnection(connURL, n_user, n_password);
                try {
                    if (mustPerformNewDatabase) {
                        cleanDatabase(conn);
                    }
                } finally {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        throw new AdminException("Unable to disconnect from database server.", e);
                    }
                }
            } catch (SQLException e) {
                throw new AdminException("Unable to connect to database server: " + e.getMessage(), e);
            }

            State initialState = State.getState(getState());
            if (initialState.equals(State.Started) || initialState.equals(State.Standby)) {
                setState(State.Stopped);
                boolean stopped = false;
                // Polls every 5 seconds, 12 times, for at most 60 seconds. An interrupt ends the
                // wait early, and unless Stopped was already seen, that leads to the timeout
                // exception.
                for (int i = 0; i < 12; i++) { // wait up to 1 minute
                    if (State.Stopped.toString().equals(getState())) {
                        stopped = true;
                        break;
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (!stopped) {
                    throw new AdminException("Unable to stop the server - waited 60 seconds.");
                }
            }

            // The remaining preferences are written only after the server is stopped. A null value
            // removes the key through updatePreference.
            try {
                updatePreference("db.host.name", n_hostName);
                updatePreference("db.host.port", n_hostPort);
                updatePreference("db.db.name", n_dbName);
                updatePreference("db.user", n_user);
                updatePreference("db.password", n_password);
                updatePreference("db.additional.settings", n_addlSettings);
            } finally {
                // Runs even if a preference write fails, so a server that was Started or Standby
                // is brought back to that state.
                if (!initialState.equals(State.Stopped)) {
                    setState(initialState);
                }
            }

            error = false;
        } finally {
            if (error) {
                updatePreference("db.driver.name", o_dbDriverName);
            }
        }

    }
    
    /**
     * The boolean arguments to deleteAndRecreateSchema are passed through unchanged. SQL and
     * application failures are wrapped in the same admin message.
     */
    private static void cleanDatabase(Connection conn) throws AdminException {
        try {
            DbUtils.deleteAndRecreateSchema(conn, false, true, true);
        } catch (SQLException e) {
            throw new AdminException("Unable to clean database", e);
        } catch (EspException e) {
            throw new AdminException("Unable to clean database", e);
        }
    }


    /**
     * Removing on null keeps a stale value from a previous configuration, such as an old host
     * name, from staying in the preferences.
     */
    private static void updatePreference(String key, String value) {
        PreferencesManager prefMgr = new PreferencesManager();
        if (null == value) {
            prefMgr.removeDefaultPreference(key);
        } else {
            prefMgr.addDefaultPreference(key, value);
        }
    }

    /**
     * Returns the value of the first attribute whose name matches exactly, or null when the array
     * is null or has no match.
     */
    private static String getAttributeValueByKey(Attribute[] attrs, String key) {
        String returnValue = null;
        if (attrs != null) {
            for (Attribute attr : attrs) {
                if (attr.getName().equals(key)) {
                    returnValue = attr.getValue();
                    break;
                }
            }
        }
        return returnValue;
    }
}
