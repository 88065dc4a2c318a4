/*
 * Checked exception for administrative operations, with a fixed catalogue of user-facing message
 * strings held as public constants that callers pass to the message constructors. The constructors
 * map directly onto those of Exception, so a message, a cause, both or neither can be attached.
 * The class adds no state or behaviour of its own.
 */
package dalveza.esp.system;

public class AdminException extends Exception
{
	/**
	 * The messages are plain text and the class never formats them, so the string a caller passes
	 * becomes getMessage() unchanged.
	 */
	public static final String ERR_PARSING_LOGGING_CONF = "Error parsing logging configuration file.";
	/**
	 * The {0} slot is not filled in here. A caller must put in the file name, for example with
	 * java.text.MessageFormat, before throwing, or the braces show up literally in the message.
	 */
	public static final String ERR_NO_LOG_CONF_FILE = "Internal error opening logging configuration file for output (file \"{0}\" may be missing or not writable).";
	public static final String ERR_GENERIC_LOG_CONF = "Internal error accessing logging configuration file.";
	public static final String ERR_INVALID_MAX_BACKUP_LOGS = "The Retained server log value must be a positive integer.";
	public static final String ERR_INVALID_MAX_BACKUPS = "Retained backups must be a positive integer.";
	public static final String ERR_INVALID_DIRECTORY = "Value specified is not a valid directory.";
	public static final String ERR_INSUFFICIENT_PRIV = "Insufficient privileges. Cannot write to specified directory.";
	public static final String ERR_NO_ADMIN_LOG = "Admin log does not exist.";
	public static final String ERR_READING_ADMIN_FILE = "Could not read the admin log.";
	public static final String ERR_PARSING_SERVER_CONF = "Internal error parsing server configuration file.";
	/**
	 * Like the logging variant, this message carries an unfilled {0} placeholder for the
	 * configuration file name.
	 */
	public static final String ERR_NO_SERVER_CONF_FILE = "Internal error opening server configuration file for output (file \"{0}\" may be missing or not writable).";
	public static final String ERR_GENERIC_SERVER_CONF = "Internal error accessing server configuration file.";
	public static final String ERR_NULL_PORT = "Internal error. Port was null in config file.";	
	public static final String ERR_SET_STATE = "Error setting the state of the server.";
	public static final String ERR_GET_STATE = "Error retrieving the state of the server.";
	public static final String ERR_SET_AUTOSTART = "Error modifying the autostart setting of the server.";
	public static final String ERR_GET_AUTOSTART = "Error retrieving the autostart setting of the server.";
	/**
	 * The stated bounds of 1 to 65535 are the range of a TCP port number. This text only describes
	 * the rule; the range check happens wherever the exception is thrown.
	 */
	public static final String ERR_INVALID_PORT = "The port number value must be an integer between 1 and 65535";
	public static final String ERR_PORT_NUMBER_IN_USE = "The port number is already in use";
	public static final String ERR_PORT_BINDING = "Unknown error binding to port";
	public static final String ERR_INVALID_LOG_LEVEL = "Specified logging level value is not valid.";
	public static final String ERR_INVALID_SERVER_STATE = "Specified server state value is not valid.";
	public static final String ERR_INVALID_AUTOSTART = "Specified autostart value is not valid.";
	/**
	 * The message ends with a colon and a space so the caller can append the underlying error's
	 * text.
	 */
	public static final String ERR_REMOTE_EXCEPTION = "An unexpected error has occurred: ";
	public static final String ERR_SERVER_NOT_STARTED = "The server must be started in order to perform this operation.";
	public static final String ERR_WINDOWS_SVC_NOT_INSTALLED = "The espsvc used to start and stop the server is not installed.";
	public static final String ERR_WINDOWS_SVC_NOT_FOUND = "The espsvc binary used to start and stop the server cannot be found.";
	public static final String ERR_WINDOWS_ADM_SVC_NOT_FOUND = "The binary used to start and stop the admin server cannot be found.";
	public static final String ERR_NO_BACKUP_SPEC = "No backup spec was specified.";
	public static final String ERR_NO_REPO_SPEC = "No repository spec was specified.";
	public static final String ERR_NO_DB_SPEC = "No database spec was specified.";
	public static final String ERR_NO_OPT_SPEC = "No backup spec was specified.";
	public static final String ERR_GENERAL_SPECS = "There was an error parsing the parameters from the properties file.";
	public static final String ERR_BONJOUR_NAME = "The server name must be non-null and less than 64 bytes long.";
	public static final String ERR_INSUFFICIENT_PRIVS = "Insufficient privileges.";
	public static final String ERR_INVALID_CREDENTIALS = "Invalid Credentials.";
	
	/**
	 * All four constructors forward to Exception. Use the (String, Throwable) form to keep the
	 * original cause in the stack trace.
	 */
	public AdminException () {}
	public AdminException(String s) { super(s); }
	public AdminException(Throwable t) { super(t); }
	public AdminException(String s, Throwable t) { super(s, t); }
}
