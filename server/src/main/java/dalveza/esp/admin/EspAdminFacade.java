/*
 * Administers the server by combining static configurators, a preferences store, the license
 * manager and remote EJB facades behind one object. Almost every operation checks the username in
 * the parameter map, calls login, does its work and then calls logout, mostly in a finally block.
 * When the server state is started or standby, login goes through the remote SystemFacade and
 * pushes the returned login ID onto the loginIDs stack. createCredentials attaches the top ID to
 * each remote call, and logout pops it, so nested logins such as setServerSettings calling the
 * individual setters stack their IDs. When the server is in neither state, login checks admin
 * credentials directly in the database and pushes nothing. Setters write the live configuration
 * and also a "copy."-prefixed default preference, which restoreServerSettings reads back and
 * replays through setServerSettings.
 */
package dalveza.esp.admin;

import dalveza.esp.admin.net.Port;
import dalveza.esp.admin.system.PlatformOperationsFactory;
import dalveza.esp.admin.system.PlatformOperationsIF;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.admin.system.ServerLoggingConfigurator;
import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.core.ejb.AdminFacadeHome;
import dalveza.esp.core.ejb.AdminFacadeRemote;
import dalveza.esp.core.ejb.EntityFacadeHome;
import dalveza.esp.core.ejb.EntityFacadeRemote;
import dalveza.esp.core.ejb.SystemFacadeHome;
import dalveza.esp.core.ejb.SystemFacadeRemote;
import dalveza.esp.db.DbManager;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.state.State;
import dalveza.esp.system.AdminException;
import dalveza.esp.util.PasswordUtils;
import dalveza.esp.util.ProductImplLookup;
import dalveza.esp.util.UUID;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The EspAdminFacade handles server administration functions such as server configuration and
 * changing the server state.
 * 
 * The facade has a collection of fine-grained methods to handle specific functionality such as
 * setting the server state or changing port assignments and at the same time, it supports a more
 * coarse grained interface for getting and setting settings via a single method call,
 * getServerSettings() and setServerSettings().
 * 
 * Most methods require a map of parameters which contains the principal credentials. A collection
 * of public constants is provided with names of relevant keys for this map.
 * 
 * Methods are not defensive about errors being passed to them in parameters. Null checking for
 * example may be skipped over, especially when the error will be caught in a lower level.
 * 
 */
public class EspAdminFacade {
	/** Decides whether the server is started, stopped or in standby mode */
	public static final String SERVER_STATE_KEY = "esp.core.service.state";

	/** Decides whether the server will start up by default when the machine is restarted */
	public static final String AUTOSTART_KEY = "esp.container.autostart";

	/** Key for the container port */
	public static final String PORT_KEY = "esp.container.port";

	/** The logging level of the server log */
	public static final String LOG_LEVEL_KEY = "esp.core.service.logging.level";

	/** The directory path where the server log is contained */
	public static final String LOG_LOCATION_KEY = "esp.core.service.logging.location";

	/** The number of old log copies to retain */
	public static final String MAX_BACKUP_LOG_KEY = "esp.core.service.logging.maxBackupLogs";
	
	/** The parent directory where the repository files will reside */
	public static final String REPOSITORY_LOCATION_KEY = "esp.core.repository.location";

	/**  The human readible name of the server presented in bonjour scans */
	public static final String BONJOUR_NAME_KEY = "esp.core.bonjour.name";
	
	/** The LDAP password used when converting LDAP users */
	public static final String LDAP_PASSWORD_KEY = "esp.core.service.ldap.password";
	

	/** All instructions received for saving default copy will start with the string "copy." */
	public static final String COPY_PREFIX = "copy.";

	/** The key name used to find the username for the Portfolio principal */
	public static final String USERNAME_KEY = "username";

	/**
	 * The key name used to find the password for the Portfolio principal, this value is plaintext
	 * at this stage and not yet hashed. The facade will perform the hash.
	 */
	public static final String PASSWORD_KEY = "password";

	/**
	 * Enum singleton types for use in setting autostart behavior in the properties in the container as
	 * well as to set control of the default copy of these settings.
	 * 
	 */
	public static enum AutostartValue {
		/**
		 * Constant names are lowercase so that setServerSettings can match any input case with
		 * valueOf(value.toLowerCase()), and toString() gives the exact text stored in the default
		 * copy.
		 */
		enabled, disabled	
	};

	/**
	 * Enum singleton types for use in setting logging level of the portfolio server log in the properties
	 * in the container as well as to set control of the default copy of these settings.
	 * 
	 */
	public static enum LoggingLevel {
		/**
		 * Lowercase names let setServerSettings accept "DEBUG" or "Debug" through valueOf after
		 * lowercasing, and toString() is what setLoggingLevel stores under the copy key.
		 */
		error, warn, info, debug
	};

	
	
	/**
	 * Enum singleton types categorizing the valid settings acceptable to save in the properties in the
	 * container as well as to set control of the default copy of these settings.
	 * 
	 */
	public static enum SpecType {
		/**
		 * getSpecByKey uses each constant's toString() as the key in the parameter map, so a
		 * database spec must be stored under the literal key "database".
		 */
		backup, database, repository, options
	};

	/**
	 * Stack of login IDs obtained from the system facade; the top entry is sent with the credentials
	 * and popped again on logout.
	 */
	private Stack<String> loginIDs = new Stack<String>();
	
	/**
	 * Gets the server settings that are exposed by this facade.
	 * @see EspAdminFacade.BONJOUR_NAME_KEY
	 * @see EspAdminFacade.AUTOSTART_KEY
	 * @see EspAdminFacade.LOG_LEVEL_KEY
	 * @see EspAdminFacade.LOG_LOCATION_KEY
	 * @see EspAdminFacade.MAX_BACKUP_LOG_KEY
	 * @see EspAdminFacade.PORT_KEY
	 * @see EspAdminFacade.REPOSITORY_LOCATION_KEY
	 * @see EspAdminFacade.SERVER_STATE_KEY
	 * @param parameters is a map that does not need any content for this method
	 * @return a Map of settings with the settings requested by this method
	 * @throws AdminException on an unrecoverable error
	 */
	public Map<String, Object> getServerSettings(Map<String, Object> parameters) throws AdminException {
		// No credentials are checked and no login happens here, so an empty parameter map works;
		// values are strings or whatever the configurators and preferences return.
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(LOG_LOCATION_KEY, ServerLoggingConfigurator.getLogDirectory());
		
		String numberOfLogs = null;
		// A failure while reading the backup count is reported as the literal value "error" in the
		// map instead of failing the whole call.
		try { numberOfLogs = Integer.toString(ServerLoggingConfigurator.getMaxBackupLogs());
		} catch (Exception e) {	numberOfLogs = "error"; }
		m.put(MAX_BACKUP_LOG_KEY, numberOfLogs);
		
		m.put(LOG_LEVEL_KEY, ServerLoggingConfigurator.getLoggingLevel());
		
		Map<String, Integer> ports = SystemConfigurator.getPorts();
		for(String name : ports.keySet()) {
			// Each port is stored under its own property name, and a non-positive number becomes
			// "error"; for example 8080 gives "8080", while 0 or -1 gives "error".
			String val = (ports.get(name) > 0) ? ports.get(name).toString() : "error";
			m.put(name, val);
		}
		
		m.put(SERVER_STATE_KEY, SystemConfigurator.getState());
		m.put(AUTOSTART_KEY, SystemConfigurator.getAutostart());
		
		// The repository location and the bonjour name come from default preferences stored under
		// their own preference keys, not under the facade's constant keys.
		PreferencesManager prefs = new PreferencesManager();
		m.put(REPOSITORY_LOCATION_KEY, prefs.getDefaultPreference("vault.home"));
		m.put(BONJOUR_NAME_KEY, prefs.getDefaultPreference("server.bonjour.advertise.name"));
		return m;
	}

	/**
	 * Adds the specified AuthenticationIdentities to the system configuration
	 * 
	 * @param parameters
	 *            is a map that must contain the Portfolio principal credentials under the keys of USERNAME_KEY
	 *            and PASSWORD_KEY
	 * @param authIdents
	 *            the AuthenticationIdentities to add to the system
	 * @see EspAdminFacade.USERNAME_KEY
	 * @see EspAdminFacade.PASSWORD_KEY
	 * @throws AdminException
	 */
	public void addAuthIdents(Map<String, Object> parameters, AuthenticationIdentity[] authIdents) throws AdminException {

		// Checking the username first means a missing user fails before any state lookup or remote
		// call is made.
		verifyParameters(parameters);

		// The SystemFacade is only reachable while the server is started or in standby, so this
		// operation is refused in any other state.
		if(!isStartedOrStandby()) {
			throw new AdminException("The server must be started in order to perform this operation.");
		}
		
		// Login must run before createCredentials so that the login ID it pushes is included in
		// the credentials sent with addAuthIdentities.
		login(parameters, true);
		SystemFacadeRemote facade = getSystemFacade(parameters);
		try {
			facade.addAuthIdentities(createCredentials(parameters), authIdents);
		} catch (RemoteException re) { 
			// The finally block logs out and pops the login ID whether addAuthIdentities succeeds
			// or fails.
			throw new AdminException("An unexpected error has occurred: "+re.getMessage(), re);
		} finally {	logout(parameters); }
		
	}

	/**
	 * Gets the log text of the AdminLog
	 * @param parameters
	 *            is a map that must contain the Portfolio principal username under the key of USERNAME_KEY
	 * @see EspAdminFacade.USERNAME_KEY
	 * @return a string representing a tail of the end of the AdminLog
	 * @throws AdminException
	 */
	public String getAdminLogTail(Map<String, Object> parameters) throws AdminException {
		
		verifyParameters(parameters);
		login(parameters, true);
		
		// The log is read only after an admin login succeeds; a failed login throws before
		// anything is read.
		String log = ServerLoggingConfigurator.getAdminLog().getValue();
		
		logout(parameters);
		
		return log;
		
	}

	/**
	 * Sets the server running state based on the valid enum which must be one of standby, started, or
	 * stopped.
	 * 
	 * @param parameters
	 *            is a map that must contain the Portfolio principal username a password under the keys of
	 *            USERNAME_KEY and PASSWORD_KEY
	 * @param state
	 *            must be one of the enum values standby, started, or stopped
	 * @throws AdminException
	 * 
	 */
	public void setServerState(Map<String, Object> parameters, State state) throws AdminException {

		verifyParameters(parameters);
		login(parameters, true);

		try {
			// State changes go straight to SystemConfigurator, and no default copy is written, so
			// restoreServerSettings never replays the server state.
			SystemConfigurator.setState(state);
		} finally { logout(parameters); }

	}

	/**
	 * Sets the server startup behavior in the machine configuration and in the database copy of the
	 * method default setting.
	 * 
	 * @param parameters
	 *            is a map that must contain the Portfolio principal username a password under the keys of
	 *            USERNAME_KEY and PASSWORD_KEY
	 * @param autostart
	 *            must be either enable or disabled
	 * @throws AdminException
	 * 
	 */
	public void setAutostart(Map<String, Object> parameters, AutostartValue autostart) throws AdminException {

		verifyParameters(parameters);
		login(parameters, true);

		try {
			SystemConfigurator.setAutostart(autostart);
			PreferencesManager pm = new PreferencesManager();
			// The copy key is "copy.esp.core.service.autostart", which differs from AUTOSTART_KEY
			// ("esp.container.autostart"); restoreServerSettings maps it back to AUTOSTART_KEY
			// explicitly.
			pm.addDefaultPreference(COPY_PREFIX + "esp.core.service.autostart", autostart.toString());
		} finally { logout(parameters); }
	}

	/**
	 * Sets the specified port in both the server configuration and in the database copy of the setting.
	 * 
	 * @param parameters
	 *            is a map that must contain the Portfolio principal username a password under the keys of
	 *            USERNAME_KEY and PASSWORD_KEY
	 * @param type
	 *            The type of port specified must be one of the enum PortType values
	 * @param port
	 *            a value between 0 and 65535 for the port number
	 * @throws AdminException
	 */
	public void setPort(Map<String, Object> parameters, PortType type, int port)
			throws AdminException {

		verifyParameters(parameters);
		login(parameters, true);

		try {
			SystemConfigurator.setPort(type, port);
			PreferencesManager pm = new PreferencesManager();
			// The copy key is "copy." plus the port's property name, so restoreServerSettings can
			// strip the prefix and recognise it again through PortType.isValidType.
			pm.addDefaultPreference(COPY_PREFIX + type.getProperty(), new Integer(port).toString());
		} finally { logout(parameters); }

	}

	/**
	 * Generates an available port number for a port that is currently in use. This is so the user can
	 * re-assign the blocked port to some non-blocked port that is available on the system if there is a
	 * port conflict.
	 * 
	 */
	public int getOpenPort() {
		// Needs no credentials and no login, so a client can pick a free port before it has
		// authenticated.
		return Port.randomAvailable();
	}

	/**
	 * Assures that all the Portfolio server dependent ports are available on the machine.
	 * 
	 * @throws AdminException
	 */
	public void assertJBossPortsAvailable() throws AdminException {
		// pass stays true until the first failing port, which is when the buffer is created, so a
		// run with no failures never allocates it.
		boolean pass = true;
		StringBuffer errorMessage = null;
		for (PortType portType : PortType.values()) {
			if(portType.isJbossPort()) {
				int portVal = SystemConfigurator.getPort(portType);
				// A port fails when its number is outside the legal range or when it cannot
				// currently be bound, and every failing port type is collected before anything is
				// thrown.
				if (!Port.isLegal(portVal) || !Port.isAvailable(portVal)) {
					if(pass) {
						errorMessage = new StringBuffer();
					}
					errorMessage.append(portType);
					errorMessage.append(", ");
					pass = false;
				}
			}
		}
		if (!pass) {
			// Deletes the character at length-2, which is the comma of the final ", " separator,
			// before the list is added to the message.
			errorMessage.delete(errorMessage.length() - 2, errorMessage.length() - 1);
			throw new AdminException("The following port(s) are illegal or unavailable: " + errorMessage);
		}
	}

	/**
	 * Sets the portfolio server logging level in both the container properties file and in the copy for
	 * the default method restoration
	 * 
	 * @param parameters
	 *            is a map that must contain the Portfolio principal username a password under the keys of
	 *            USERNAME_KEY and PASSWORD_KEY
	 * @param logLevel
	 *            must be one of the LoggingLevel enum values which include error, warn, info, and debug
	 * @throws AdminException
	 */
	public void setLoggingLevel(Map<String, Object> parameters, LoggingLevel logLevel)	throws AdminException {

		verifyParameters(parameters);
		login(parameters, true);
		
		try {
			ServerLoggingConfigurator.setLoggingLevel(logLevel);

			PreferencesManager pm = new PreferencesManager();
			// The copy is stored under "copy." plus LOG_LEVEL_KEY, which restoreServerSettings
			// maps back to LOG_LEVEL_KEY.
			pm.addDefaultPreference(COPY_PREFIX + LOG_LEVEL_KEY, logLevel.toString());
		} finally { logout(parameters); }
	}

	/**
	 * Sets the portfolio server logging directory location in both the container properties file and in
	 * the copy for the default method restoration
	 * 
	 * @param parameters
	 *            is a map that must contain the Portfolio principal username a password under the keys of
	 *            USERNAME_KEY and PASSWORD_KEY
	 * @param path
	 *            the path of the log directory
	 * @throws AdminException
	 */
	public void setLogDirectory(Map<String, Object> parameters, String path) throws AdminException {

		verifyParameters(parameters);
		login(parameters, true);

		try {
			ServerLoggingConfigurator.setLogDirectory(path);

			PreferencesManager pm = new PreferencesManager();
			// The path is passed on unchanged both to the logging configurator and to the copy
			// under "copy." plus LOG_LOCATION_KEY.
			pm.addDefaultPreference(COPY_PREFIX + LOG_LOCATION_KEY, path);
		} finally { logout(parameters); }

	}

	/**
	 * Sets the portfolio server logging backup log numbers in both the container properties file and in
	 * the copy for the default method restoration
	 * 
	 * @param parameters
	 *            is a map that must contain the Portfolio principal username a password under the keys of
	 *            USERNAME_KEY and PASSWORD_KEY
	 * @param numberOfLogs
	 *            the number of old logs to retain
	 * @throws AdminException
	 */
	public void setMaxBackupLogs(Map<String, Object> parameters, int numberOfLogs) throws AdminException {

		verifyParameters(parameters);
		login(parameters, true);

		// The count is applied as given, and its decimal text is stored as the copy read back by
		// restoreServerSettings.
		ServerLoggingConfigurator.setMaxBackupLogs(numberOfLogs);

		PreferencesManager pm = new PreferencesManager();
		pm.addDefaultPreference(COPY_PREFIX + MAX_BACKUP_LOG_KEY, new Integer(numberOfLogs).toString());

		logout(parameters);
	}

	/**
	 * The most comprehensive of the setting methods, this sets a host of settings on the server at once.
	 * This bulk set method takes a map of which the keys should look like the property keys that this
	 * facade has for other facade functions.
	 * 
	 * This method will not stop if there is an error, processing continues with the next setting. An
	 * error will be thrown at the end that will contain a roll-up of errors. Each error will be
	 * delineated by a \n character.
	 * 
	 * @param parameters
	 *            is a map that must contain the Portfolio principal username a password under the keys of
	 *            USERNAME_KEY and PASSWORD_KEY
	 * @param fullSettings
	 *            will be a Map with key/value pairs whose keys are the setting keys of this facade
	 *            (logging location, backup logs, logging level, server state, autostart, bonjour
	 *            name) or port property keys
	 * @see EspAdminFacade
	 * @throws AdminException
	 * 
	 */
	public void setServerSettings(Map<String, Object> parameters, Map fullSettings)
			throws AdminException {

		verifyParameters(parameters);
		// This outer login does not require admin rights, but every setter called below performs
		// its own admin login, pushing a second ID above this one and popping it again.
		login(parameters, false);

		if(fullSettings == null)	return;


		Collection<Exception> exceptions = new ArrayList<Exception>();
		// The duplicate check runs before any setting is applied, so a port conflict changes
		// nothing; the outer login is undone before the error is rethrown.
		try { assertNewPortsHaveNoDuplicates(fullSettings);
		} catch (AdminException e) { logout(parameters); throw e; }
		Map settings = fullSettings;
		Iterator iter = settings.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			// Null keys and null values are skipped, so an entry of that kind neither applies a
			// change nor adds an error.
			if(key == null) { continue; }
			String value = (String) settings.get(key);
			if(value ==	null) { continue; }
			

			if (key.equals(LOG_LOCATION_KEY)) {

				try { setLogDirectory(parameters, value);
				} catch (AdminException e) { exceptions.add(e); }
			
			} else if (key.equals(MAX_BACKUP_LOG_KEY)) {

				// A value such as "abc" raises NumberFormatException, which is turned into a
				// readable error, and processing goes on with the next key.
				try { setMaxBackupLogs(parameters, Integer.parseInt(value));
				} catch (AdminException e) { exceptions.add(e);
				} catch (NumberFormatException e) { exceptions.add(new AdminException("The Retained server log value must be a positive integer.")); }

			} else if (key.equals(LOG_LEVEL_KEY)) {
	
				LoggingLevel loggingLevel = null;
				// Any failure to map the text to a LoggingLevel records an error, and continue
				// skips the setter for that key.
				try { loggingLevel = LoggingLevel.valueOf( value.toLowerCase() );
				} catch (Exception e) { exceptions.add(new AdminException("Specified logging level value is not valid.", e)); continue; }
				
				try { setLoggingLevel(parameters, loggingLevel);
				} catch (AdminException e) { exceptions.add(e); }

			} else if (key.equals(SERVER_STATE_KEY)) {

				State serverState = null;
				// Any exception thrown while resolving the state text records an error and skips
				// the call to setServerState.
				try { serverState = State.getState( value.toLowerCase() );
				} catch (Exception e) { exceptions.add(new AdminException("Specified server state value is not valid.", e)); continue; }
				
				try { setServerState(parameters, serverState);
				} catch (AdminException e) { exceptions.add(e); }
	
			} else if (key.equals(AUTOSTART_KEY)) {

				AutostartValue autostartValue = null;
				try { autostartValue = AutostartValue.valueOf( value.toLowerCase() );
				} catch (Exception e) { exceptions.add(new AdminException("Specified autostart value is not valid.", e)); continue; }
				
				try { setAutostart(parameters, autostartValue);
				} catch (AdminException e) { exceptions.add(e); }
			
			} else if (key.equals(BONJOUR_NAME_KEY)) {

				try {
					// Name validation and storage are handled by setServerName, so a name
					// containing a dot or one that is 64 bytes or longer ends up as a collected
					// error.
					setServerName(parameters, value);
				} catch (AdminException e) {
					exceptions.add(e);
				}

			} else if( PortType.isValidType(key)) {

				// A key counts as a port when PortType recognises it as a port property; keys that
				// match no branch at all are ignored without an error.
				try { setPort(parameters, PortType.valueForProperty(key), Integer.parseInt(value));
				} catch (AdminException e) { exceptions.add(e);
				} catch (NumberFormatException e) { exceptions.add(new AdminException("The port number value must be an integer between 1 and 65535")); }

			}
		}

		// Every collected error message is joined with a trailing newline, so two failures produce
		// "first\nsecond\n" inside a single AdminException.
		if (!exceptions.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (Exception exception : exceptions) {
				sb.append(exception.getMessage() + "\n");
			}
			// The outer login is undone before the rolled-up exception is thrown, so its login ID
			// does not stay on the stack.
			logout(parameters);
			throw new AdminException(sb.toString());
		}
		logout(parameters);

	}

	/**
	 * Restores all the facade managed ports, logging settings, and server information from the default
	 * copy setting stored in the database.
	 * 
	 * @param parameters
	 *            a map that only needs to contain a non-null map to operate.
	 * @throws AdminException
	 */
	public void restoreServerSettings(Map<String, Object> parameters) throws AdminException {
		// Only keys carrying the "copy." prefix are considered; they are translated back into the
		// keys that setServerSettings expects and then replayed through it with the same
		// parameters.
		Map<String, String> settings = new HashMap<String, String>();
		PreferencesManager pm = new PreferencesManager();
		Map<String, String> prefs = pm.getDefaultPreferences();
		for (String key : prefs.keySet()) {
			if (!key.startsWith(COPY_PREFIX)) {
				continue;
			}
			String value = prefs.get(key);
			if(null == value) {
				continue;
			}
			// The autostart copy is stored under a different name than AUTOSTART_KEY, so it needs
			// this explicit translation back.
			if (key.equals(COPY_PREFIX + "esp.core.service.autostart")) {
				settings.put(AUTOSTART_KEY, value);
				continue;
			} else if (key.equals(COPY_PREFIX + LOG_LEVEL_KEY)) {
				settings.put(LOG_LEVEL_KEY, value);
				continue;
			} else if (key.equals(COPY_PREFIX + LOG_LOCATION_KEY)) {
				settings.put(LOG_LOCATION_KEY, value);
				continue;
			} else if (key.equals(COPY_PREFIX + MAX_BACKUP_LOG_KEY)) {
				settings.put(MAX_BACKUP_LOG_KEY, value);
				continue;
			} else {
				// Any other copy key has its prefix removed and is kept only if the rest is a port
				// property; for example "copy." plus a valid port property becomes that port
				// property.
				String portName = key.substring(COPY_PREFIX.length());
				if(PortType.isValidType(portName)) {
					settings.put(portName,  value);
				}
			}
		}
		// When no copies exist, nothing is replayed and no login takes place.
		if(settings.size() != 0)
			setServerSettings(parameters, settings);
	}

	/**
	 * Asserts that when setting multiple port settings at once that there are no duplicates.
	 * 
	 * @param fullSettings is a map of property key/value
	 * @throws AdminException if there are port duplications in the map
	 */
	public void assertNewPortsHaveNoDuplicates(Map fullSettings) throws AdminException {
		// Starts from the ports currently configured and overlays the proposed values, so a new
		// value that collides with an unchanged existing port is also rejected; for example, with
		// http at 8080, setting https to "8080" fails.
		if(fullSettings == null || fullSettings.size() == 0) return;
		Map<String, Integer> ports = null;
		Iterator iter = fullSettings.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if(key == null) { continue; }
			String value = (String) fullSettings.get(key);
			if(value ==	null) { continue; }
			if(PortType.isValidType(key)) {
				// The current ports are fetched once, only when the first port key appears, so a
				// settings map without any port keys never reads the configuration.
				if(null == ports) { ports = SystemConfigurator.getPorts(); }
				// Values that are not integers are left out here; setServerSettings reports them
				// later when it parses the same value.
				try { ports.put(key, new Integer(value));
				} catch (NumberFormatException e) { continue; }
			}
		}

		if(null != ports) {
			Set<Integer> portNums = new HashSet<Integer>();
			for(String k : ports.keySet()) {
				// HashSet.add returns false for a number already seen, which identifies the second
				// port bound to the same value.
				if(!portNums.add(ports.get(k))) {
					throw new AdminException("There is more than one port set to bind to "+ports.get(k));
				}
			}
		}
	}

	/**
	 * Forces logouts for the given logins through the specified facade.
	 * 
	 * @param parameters
	 *            is a map of properties that contains the username and password of a principal that can
	 *            access the system facade
	 * @param loginIds
	 *            is a Set of login IDs to force log out
	 * @throws AdminException
	 */
	public void forceLogouts(Map<String, Object> parameters, Set<String> loginIds) throws AdminException {

		verifyParameters(parameters);

		if(!isStartedOrStandby()) {
			throw new AdminException("The server must be started in order to perform this operation.");
		}
		
		// Unlike the configuration setters, this only needs a non-admin login before forwarding
		// the IDs to the remote facade.
		login(parameters, false);
		SystemFacadeRemote facade = getSystemFacade(parameters);
		try {
			// The set of IDs is copied into an array for the remote call, and the credentials
			// carry the login ID that was just pushed.
			facade.forceLogouts(createCredentials(parameters), loginIds.toArray(new String[loginIds
					.size()]));
		} catch (RemoteException re) { 
			throw new AdminException("An unexpected error has occurred: "+re.getMessage(), re);
		} finally {	logout(parameters);
		}

	}

	/**
	 * Returns the logins as an array of LoginSession objects
	 * 
	 * @param parameters
	 *            is a map of properties requiring a non-null map of parameters
	 * @return an array of LoginSession objects representing the logins to the Portfolio system
	 * @throws AdminException
	 */
	public LoginSession[] getLogins(Map<String, Object> parameters) throws AdminException {

		verifyParameters(parameters);

		if(!isStartedOrStandby()) {
			throw new AdminException("The server must be started in order to perform this operation.");
		}
		
		login(parameters, false);
		
		SystemFacadeRemote facade = getSystemFacade(parameters);
		LoginSession[] loginSessions = null;
		// The remote result is returned unchanged, and a RemoteException is wrapped with no extra
		// message.
		try { loginSessions = facade.getLoginSessions(createCredentials(parameters), null);
		} catch (RemoteException re) {
			throw new AdminException(re);
		} finally {	logout(parameters);	}
		return loginSessions;
	}

	/**
	 * Discovers and returns information about the Portfolio server.
	 * 
	 * @param parameters
	 *            is a map of properties requiring a non-null map of parameters
	 * @return an array of Attribute objects describing the Portfolio server
	 * @throws AdminException
	 */
	public Attribute[] getServerInfo(Map<String, Object> parameters) throws AdminException {

		verifyParameters(parameters);
		
		if(!isStartedOrStandby()) {
			throw new AdminException("The server must be started in order to perform this operation.");
		}
		
		login(parameters, false);
		
		SystemFacadeRemote facade = getSystemFacade(parameters);
		Attribute[] retVal = null;
		try { Collection serverInfo = facade.getServerInfo(createCredentials(parameters));
			  // The remote collection is copied into an Attribute array, so every element must be
			  // an Attribute.
			  retVal = (Attribute[]) serverInfo.toArray(new Attribute[serverInfo.size()]);
		} catch (RemoteException re) {
			throw new AdminException(re);
		} finally {	logout(parameters);	}
		
		return retVal;
	}

	/**
	 * Sets the bonjour scanning readible name of the server very specifically here
	 * 
	 * @param parameters is the usual parameter object
	 * @param bonjourName is the 63 byte or less string that names the server as it appears when scanned in bonjour
	 * @throws AdminException
	 */
	public void setServerName(Map<String, Object> parameters, String bonjourName) throws AdminException {
		// Null names and names containing a dot are rejected before the byte length is checked,
		// all with the same message.
		if(bonjourName == null || bonjourName.contains(".") ) throw new AdminException("The server name must be non-null and less than 64 bytes long.");
		byte[] bytes = null;
		// The limit applies to UTF-8 bytes, not characters; for example, 40 two-byte characters
		// give 80 bytes and are rejected, while 63 ASCII characters are accepted.
		try { bytes = bonjourName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) { bytes = bonjourName.getBytes(); }
		if(bytes == null) throw new AdminException("The server name must be non-null and less than 64 bytes long.");
		if(bytes.length >= 64) throw new AdminException("The server name must be non-null and less than 64 bytes long.");
		// Validation happens before login, so an invalid name is rejected without any contact with
		// the server.
		login(parameters, true);
		
		PreferencesManager preferences = new PreferencesManager();
		// The name is written directly as a default preference, and no "copy." entry is made, so
		// restoreServerSettings does not replay it.
		preferences.addDefaultPreference("server.bonjour.advertise.name", bonjourName);
		logout(parameters);
	}
	
	/**
	 * Invokes the license manager to add a serial number.
	 * @param serialNumber the serial number
	 * @throws AdminException on an unrecoverable error
	 */
	public void addSerialNumber(Map<String, Object> parameters, String serialNumber) throws AdminException {
		// verifyParameters is not called here; the username and password are read only by login
		// and createCredentials.
		login(parameters, true);
		try { ProductImplLookup.getLicenseManagerIF().addSerialNumber(serialNumber);
		} catch (SerialNumberException e) { throw new AdminException(e);
		} finally { logout(parameters); }
	}

	/**
	 * Invokes the license manager to delete a serial number.
	 * @param serialNumber the serial number
	 * @throws AdminException on an unrecoverable error
	 */
	public void deleteSerialNumber(Map<String, Object> parameters, String serialNumber) throws AdminException {
		login(parameters, true);
		try { ProductImplLookup.getLicenseManagerIF().deleteSerialNumber(serialNumber);
		} catch (SerialNumberException e) { throw new AdminException(e);
		} finally { logout(parameters); }
	}

	/**
	 * Invokes the license manager to get a list of licenses.
	 * @return a list of licenses
	 * @throws AdminException on an unrecoverable error
	 */
	public Collection<License> getLicenses(Map<String, Object> parameters) throws AdminException {
		login(parameters, true);
		// The licenses are returned from inside the try, and the finally logout still runs after
		// getLicenses has been evaluated.
		try { return ProductImplLookup.getLicenseManagerIF().getLicenses();
		} catch (SerialNumberException e) { throw new AdminException(e);
		} finally { logout(parameters); }
	}
	
	/**
	 * Updates the workgroups from the directory service mappings.
	 * 
	 * @param parameters
	 *            is a map of properties requiring a non-null map of parameters
	 * @throws AdminException
	 */
	public void directoryServiceUpdate(Map<String, Object> parameters) throws AdminException {
		verifyParameters(parameters);
		login(parameters, true);
		SystemFacadeRemote facade = getSystemFacade(parameters);
		// The credentials are built after login so that they carry the newly pushed login ID.
		Credentials creds = createCredentials(parameters);
		try { facade.updateWorkgroupsFromMappings(creds, null);
		} catch (Exception e) {
			// Any exception from the remote update, not only RemoteException, is wrapped in
			// AdminException.
			throw new AdminException(e);
		} finally {	logout(parameters);	}
	}

	/**
	 * Only verifies that the principal can log in as an administrator.
	 * 
	 * @param parameters
	 *            is a map of properties requiring a non-null map of parameters
	 * @throws AdminException
	 */
	public void configureKerberos(Map<String, Object> parameters) throws AdminException {
		verifyParameters(parameters);
		// Performs only an admin login and logout, and so succeeds exactly when the principal can
		// log in as an administrator.
		login(parameters, true);
		logout(parameters);
	}
	
	/**
	 * Converts LDAP users into full LDAP style users.
	 * 
	 * @param parameters
	 *            is a map of properties requiring a non-null map of parameters
	 * @throws AdminException
	 */
	public void convertLDAPUsers(Map<String, Object> parameters) throws AdminException {
		
		// The state check runs first because the AdminFacade used below is only reached through a
		// started or standby server.
		if (!isStartedOrStandby()) {
			throw new AdminException("The server must be started in order to perform this operation.");
		}
		login(parameters, true);
		// The LDAP password comes from the same parameter map as the principal credentials and is
		// hashed with PasswordUtils before it is sent.
		String password = (String)parameters.get(LDAP_PASSWORD_KEY);
		if(null == password || password.length() == 0) {
			throw new AdminException(LDAP_PASSWORD_KEY + " parameter cannot be null or empty.");
		}
		
		AdminFacadeRemote facade = getAdminFacade(parameters);
		
		try { facade.convertLDAPUsers(PasswordUtils.hash(password), createCredentials(parameters));
		} catch (RemoteException re) { 
			throw new AdminException("An unexpected error has occurred: "+re.getMessage(), re);
		} finally {	logout(parameters); }

	}

	/**
	 * Builds a fresh InitialContext whose URL package prefix is the JBoss EJB client naming
	 * package, so that the "ejb:" names used by the facade lookups resolve.
	 */
	private static Context getContext(Map<String, Object> parameters) throws AdminException {
	    try { 	
			Properties props = new Properties();
			props.put("java.naming.factory.url.pkgs",
					"org.jboss.ejb.client.naming");
			Context ctx = new InitialContext(props);
			return ctx;
		} catch (Exception e) { throw new AdminException(e); }
	}

	public static AdminFacadeRemote getAdminFacade(Map<String, Object> params) throws AdminException {

		Context c = getContext(params);

		try {
			// Looks up the remote home and creates a bean, closing the context in finally whatever
			// the outcome; errors on close are ignored.
			Object o = c.lookup("ejb:portfolio/esp-core-ejb//AdminFacade!dalveza.esp.core.ejb.AdminFacadeHome");
			AdminFacadeHome adminFacadeHome = (AdminFacadeHome) o;
			return adminFacadeHome.create();
		} catch (RemoteException e) { throw new AdminException(e); 
		} catch (NamingException e) { throw new AdminException(e);
		} catch (CreateException e) { throw new AdminException(e);
		} finally {
			try {
				c.close();
			} catch (Exception e) { }
		}
	}

	public static EntityFacadeRemote getEntityFacade(Map<String, Object> params) throws AdminException {

		Context c = getContext(params);

		// Uses the same lookup, create and close pattern as getAdminFacade, but for the entity
		// facade's home.
		try { Object o = c.lookup("ejb:portfolio/esp-core-ejb//EntityFacade!dalveza.esp.core.ejb.EntityFacadeHome");
			EntityFacadeHome entityFacadeHome = (EntityFacadeHome) o;
			return entityFacadeHome.create();
		} catch (RemoteException e) { throw new AdminException(e); 
		} catch (NamingException e) { throw new AdminException(e);
		} catch (CreateException e) { throw new AdminException(e);
		} finally {
			try {
				c.close();
			} catch (Exception e) { }
		}
	}

	public static SystemFacadeRemote getSystemFacade(Map<String, Object> params) throws AdminException {

		Context c = getContext(params);
		try {
			// Every login, logout and system operation in this class obtains a new SystemFacade
			// through this lookup rather than keeping one.
			Object o = c.lookup("ejb:portfolio/esp-core-ejb//SystemFacade!dalveza.esp.core.ejb.SystemFacadeHome");
			SystemFacadeHome systemFacadeHome = (SystemFacadeHome) o;
			return systemFacadeHome.create();
		} catch (NamingException e) { throw new AdminException(e); 
		} catch (RemoteException e) { throw new AdminException(e);
		} catch (CreateException e) { throw new AdminException(e);
		} finally {	try { c.close(); } catch (Exception e) { } }
	}

	/**
	 * Chooses the authentication path from the current server state; only the remote path pushes a
	 * login ID, which logout pops again.
	 */
	public void login(Map<String, Object> parameters, boolean requiresAdmin) throws AdminException {
					
		if(isStartedOrStandby()) {
			
			SystemFacadeRemote systemFacade = getSystemFacade(parameters);
		    try {
				Credentials credentials = createCredentials(parameters);
				// The credentials are built before the push, so they carry the previous top login
				// ID, if there is one; the new ID is pushed only when the remote login succeeds.
				loginIDs.push(systemFacade.login(credentials, createLoginSession(parameters), requiresAdmin));
		    } catch (EspException e) {
		    	// A privilege failure gets a fixed message, and any other EspException keeps only
		    	// its message text.
		    	if(e instanceof InsufficientPrivilegesException) throw new AdminException("Insufficient privileges.");
		    	throw new AdminException(e.getMessage());
		    } catch (RemoteException e) {
		        // A remote privilege failure is reported as such only when admin rights were
		        // required; otherwise it falls through to the generic message below.
		        if ((e.getCause() instanceof InsufficientPrivilegesException) && requiresAdmin) {
		    		throw new AdminException("Insufficient privileges.", e);
		        } else if (e.getCause() instanceof InvalidCredentialsException) {
		    		throw new AdminException("Invalid Credentials.", e);
		        }
		    	throw new AdminException(e.getMessage(), e);
		    }
			
		} else {
			
			// Without a running service the credentials are checked against the database, and no
			// login ID is pushed.
			dbLogin(parameters);
		    
		}
		
	}

	private void dbLogin(Map<String, Object> parameters) throws AdminException {
		
		DbManager dbManager = null;

		String userName = (String) parameters.get(USERNAME_KEY);
		// The password is hashed in the same way as in createCredentials, so the database
		// comparison uses the same form as the remote login.
		String passwordHash = PasswordUtils.hash((String)parameters.get(PASSWORD_KEY));

		try {
			dbManager = new DbManager(null);
			// Result codes: 1 means valid admin credentials, 0 means the user lacks admin rights,
			// and -1 means an unknown user or a wrong password.
			int result = dbManager.checkAdminCreds(userName, passwordHash);
			
			if(result == 1) return;
			// AdminExceptions thrown here are caught by the catch below, printed to standard error
			// and wrapped again in a new AdminException.
			if(result == 0) throw new AdminException("Insufficient privileges.");
			
			if(result == -1) throw new AdminException("Invalid username or password.");
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new AdminException(e);
		} finally {
			if(dbManager != null) {
				try {
					// The database manager is cleaned up on every path, and cleanup errors are
					// printed rather than thrown.
					dbManager.cleanup();
				} catch (SQLException e) {
					e.printStackTrace(System.err);
				}
			}
		}
	}

	public void logout(Map<String, Object> parameters) {
		// Only the started or standby path pushed a login ID, so only that path logs out remotely
		// and pops the stack.
		if (isStartedOrStandby()) {
			try {
	        SystemFacadeRemote systemFacade = getSystemFacade(parameters);
	        	systemFacade.logout(createCredentials(parameters));
			} catch (Throwable e) {
			    // Logout failures are printed rather than thrown, so an operation that already
			    // succeeded is not reported as failed.
			    System.err.println("WARNING: The operation completed but there was an error logging out: "+e.getMessage());
			    return;
			} finally { if(!loginIDs.empty()) loginIDs.pop(); }
		}
	}

	/**
	 * Stop/start the admin server
	 * @param parameters
	 * @throws AdminException
	 */
	public void restartAdminServer(Map<String, Object> parameters) throws AdminException {
		try {
			PlatformOperationsIF operations = PlatformOperationsFactory.makeOperations();
			// Stops the admin server, waits a fixed 35 seconds for it to shut down, then starts it
			// again; an I/O failure or an interrupt is wrapped in AdminException.
			operations.stopAdminServer();
			Thread.sleep(35000L); // wait for JBoss to shutdown
			operations.startAdminServer();
		}
		catch (IOException ioe) {
			throw new AdminException(ioe);
		} catch (InterruptedException ie) {
			throw new AdminException(ie);
		}
	}

	/*
	 * Convenience wrapper around SystemConfigurator
	 */
	public void configureExternalDb(Map<String, Object> parameters) throws AdminException {

		// Throws an exception if parameters are bad
		verifyParameters(parameters);
		// Both specs may be missing (nullable)
		Attribute[] databaseSpec = getSpecByKey(parameters, SpecType.database, true);
		
		// Both specs are optional, so either one may reach SystemConfigurator as null.
		Attribute[] optionSpec = getSpecByKey(parameters, SpecType.options, true);
		
		// Login happens after the specs are read, so a badly typed spec entry fails before any
		// login.
		login(parameters, true);

		try {
			SystemConfigurator.configureExternalDb(databaseSpec, optionSpec);
		} finally { logout(parameters); }

	}

	private Credentials createCredentials(Map<String, Object> parameters) {

		// Builds the attributes for the user name, a fixed all-users group and the hashed
		// password, then optionally adds the current login ID.
		Credentials creds = new Credentials();
		List<Attribute> attributes = new ArrayList<Attribute>();

		Attribute user = new Attribute();
		user.setName("credentials.esp.user.name");
		user.setValue((String) parameters.get(USERNAME_KEY));
		attributes.add(user);

		Attribute group = new Attribute();
		group.setName("credentials.esp.group.name");
		group.setValue("esp.default.all-users");
		attributes.add(group);

		Attribute password = new Attribute();
		password.setName("credentials.esp.password");
		// The plaintext password from the parameter map is hashed here on every call, so callers
		// always pass it unhashed.
		password.setValue(PasswordUtils.hash((String) parameters.get(PASSWORD_KEY)));
		attributes.add(password);
		
		// The login ID attribute is added only when a remote login has pushed one; credentials
		// built before the first login or on the database path have no ID.
		if(!loginIDs.empty()) {
			Attribute login = new Attribute();
			login.setName("credentials.esp.loginID");
			login.setValue(loginIDs.peek());
			attributes.add(login);
		}

		creds.setAttributes(attributes.toArray(new Attribute[attributes.size()]));
		return creds;

	}
	
	private LoginSession createLoginSession(Map<String, Object> parameters) {
		LoginSession ls = new LoginSession();
		ls.setUserShortName((String)parameters.get(USERNAME_KEY));
		// Each login session gets a newly generated UUID as its machine ID and always reports the
		// loopback address.
		String mId = new dalveza.esp.util.UUID().toString();
		ls.setMachineUUID(mId);
		ls.setMachineIP("127.0.0.1");
		return ls;
	}
	
	private boolean isStarted() {
		String state = SystemConfigurator.getState();
		// The state string is compared exactly, so any other value counts as not started.
		if("started".equals(state))
			return true;
		return false;	
	}
	
	private boolean isStartedOrStandby() {
		String state = SystemConfigurator.getState();
		// Every remote operation and every remote login depends on this check; any state other
		// than started or standby selects the database or refusal path.
		if("started".equals(state) || "standby".equals(state))
			return true;
		return false;	
	}

	private void verifyParameters(Map<String, Object> parameters) throws AdminException {
		// Only the username is checked, and an empty string counts as missing; a null map raises
		// NullPointerException here.
		String userName = (String) parameters.get(USERNAME_KEY);
		if (null == userName || "".equals(userName))
			throw new AdminException("User missing");
	}

	private Attribute[] getSpecByKey(Map<String, Object> parameters, SpecType key, boolean nullable)
			throws AdminException {
		// The map key is the enum name, for example "database", and its value must be a List of
		// Attribute, which is copied into an array.
		Object o = parameters.get(key.toString());
		Attribute[] spec = null;
		if (null == o) {
			spec = null;
		} else {
			List<Attribute> a = (List<Attribute>) o;
			spec = a.toArray(new Attribute[a.size()]);
		}
		// When nullable is true, an absent spec is returned as null; otherwise each spec type gets
		// its own error message.
		if (!nullable && null == spec)
			switch (key) {
			case database:
				throw new AdminException("No database spec was specified.");
			case repository:
				throw new AdminException("No repository spec was specified.");
			case backup:
				throw new AdminException("No backup spec was specified.");
			case options:
				throw new AdminException("No backup spec was specified.");
			default:
				throw new AdminException("There was an error parsing the parameters from the properties file.");
			}
		return spec;
	}
}
