/*
 * Turns administrative events into single log lines on the "dalveza.esp.admin" Commons Logging
 * channel. Each public method builds a message from fixed keys, passes each key through localize,
 * which looks it up in the AdminLogStrings resource bundle and falls back to the key itself, and
 * hands the joined text to info or debug. The log and the bundle both live on one lazily created
 * instance that every static method reaches through getInstance, so the first logging call is what
 * loads the bundle. Callers need no setup and no particular call order.
 */
package dalveza.esp.core.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class defining static operations which log predefined admin events.
 * This class is provided for a single point for modifying and centralizing
 * interactions the porlet and server logs administrative information.
 * 
 */

public class AdminLog
{
	// ------- consts
	private static String ADMIN_LOG_IDENTIFIER = "dalveza.esp.admin";
	/**
	 * Base name handed to ResourceBundle.getBundle; the bundle's keys are the constant values
	 * below, so changing a constant's value changes which translation is used.
	 */
	private static String ADMIN_LOG_BUNDLE_NAME = "dalveza.esp.core.util.AdminLogStrings";
	private static String SERVER = "SERVER";
	private static String STATE = "STATE";
	private static String CHANGED = "CHANGED";
	private static String AUTOSTART = "AUTOSTART";
	private static String PORT = "PORT";
	private static String MAX_BACKUPS = "MAX_BACKUPS";
	private static String BACKUP_SCHEDULE = "BACKUP_SCHEDULE";
	private static String BACKUP_DIRECTORY = "BACKUP_DIRECTORY";
	private static String STARTED = "STARTED";
	private static String LOGIN = "LOGIN";
	private static String LOGOUT= "LOGOUT";
	private static String ADD = "ADD";
	private static String DELETE = "DELETE";
	private static String USER = "USER";
	private static String GROUP = "GROUP";
	private static String DATASTORE = "DATASTORE";
	private static String BACKUP = "BACKUP";
	private static String RESTORE = "RESTORE";
	private static String CREATE = "CREATE";
	private static String REPOSITORY = "REPOSITORY";
	private static String MOVE = "MOVE";
	private static String OPERATION = "OPERATION";
	private static String CANCEL = "CANCEL";
	private static String FAILED = "FAILED";
	/**
	 * Unlike the other constants this is message text, not a bundle key, and
	 * logMoveRepositoryCleanupFailed appends it without localizing it.
	 */
	private static String CLEANUP_FAILED = "cleanup failed. You may manually delete: ";
	private static String IN_DEMO_MODE = "IN_DEMO_MODE";
	private static String DAYS_REMAINING = "DAYS_REMAINING";
	private static String AUTHIDENTITIES = "AUTHIDENTITIES";
	private static String GET = "GET";
	private static String UPDATE = "UPDATE";
	private static String COMPLETE = "COMPLETE";
  /**
   * Each of these keys forms a whole message on its own, with no value appended.
   */
  private static String LDAP_SYNC_STARTING = "LDAP_SYNC_STARTING";
  private static String LDAP_SYNC_COMPLETE = "LDAP_SYNC_COMPLETE";
  private static String LDAP_SYNC_FAILED = "LDAP_SYNC_FAILED";
  private static String COMMON_CREDENTIALS_USED = "COMMON_CREDENTIALS_USED";
	// -------- instance variables
	private Log log = LogFactory.getLog( ADMIN_LOG_IDENTIFIER );
	/**
	 * Loaded once when the shared instance is built; if the bundle cannot be found, getBundle
	 * throws MissingResourceException and the first logging call fails with it.
	 */
	private ResourceBundle resourceBundle = ResourceBundle.getBundle( ADMIN_LOG_BUNDLE_NAME );



	/** Lazily created shared instance. */
	private static AdminLog instance;
	private AdminLog()
	{
	}
	/**
	 * Creates the instance on the first call and returns the same one afterwards; every helper
	 * reaches the log and the bundle through here.
	 */
	private static AdminLog getInstance()
	{
		if ( instance == null )
			instance = new AdminLog();

		return instance;
	}


	// -------- private helpers

	private static String localize( String string )
	{
		// A null key yields an empty string rather than an exception, so a null state argument
		// leaves nothing after the colon.
		if ( string == null ) return "";

		String ret = null;

		try
		{
			// getString throws MissingResourceException for an unknown key, which the catch turns
			// into the key itself, so an unmapped state such as "RUNNING" prints as RUNNING.
			ret = getInstance().resourceBundle.getString( string );
		} catch ( MissingResourceException e )
		{
			// return the string if we are missing the corresponding resource key
			ret = string;
		}

		return ret;
	}

	private static void info( String msg )
	{
		getInstance().log.info( msg );
	}

	private static void debug( String msg )
	{
		getInstance().log.debug( msg );
	}


	// -------- public interface

	public static void logServerStateChange( String state )
	{
		// Both the labels and the state value go through localize, so the state may itself be a
		// bundle key; with no translations the line reads "SERVER STATE: <state>".
		info( localize( SERVER ) + " " + localize( STATE ) + ": " + localize( state ) );
	}

	public static void logAutostartStateChange( String state )
	{
		info( localize( AUTOSTART ) + " " + localize( STATE ) + ": " + localize( state ) );
	}

	public static void logPortChange( String port )
	{
		// The port is appended as given, not looked up in the bundle.
		info( localize( PORT ) + " " + localize( CHANGED ) + ": " + port );
	}

	public static void logUserLoggedOn( String userShortName, String ipAddress )
	{
		info( localize( USER ) + " " + localize( LOGIN ) + ": " + userShortName );
	}

	public static void logUserLoggedOff( String userShortName )
	{
		info( localize( USER ) + " " + localize( LOGOUT ) + ": " + userShortName );
	}

	public static void logUserAdded( String userShortName )
	{
		info( localize( ADD ) + " " + localize( USER ) + ": " + userShortName );
	}
  
	public static void logUserRenamed( String userOldName, String userNewName )
	{
		// The old name goes before the colon and the new name after it, e.g. "UPDATE USER old:
		// new" when no translations exist.
		info( localize( UPDATE ) + " " + localize( USER ) + " " + userOldName + ": " + userNewName );
	}

	public static void logUserDeleted( String userShortName )
	{
		info( localize( DELETE ) + " " + localize( USER ) + ": " + userShortName );
	}

	public static void logGroupAdded( String groupName )
	{
		info( localize( ADD ) + " " + localize( GROUP ) + ": " + groupName );
	}

	public static void logGroupDeleted( String groupName )
	{
		info( localize( DELETE ) + " " + localize( GROUP ) + ": " + groupName );
	}

	public static void logDatastoreCreation( Object parameters )
	{
		// Writes two separate info entries, the DELETE DATASTORE one first, then CREATE DATASTORE.
		info( localize( DELETE ) + " " + localize( DATASTORE ) );
		info( localize( CREATE ) + " " + localize( DATASTORE ) );
	}

	public static void logDatastoreDeletion()
	{
		info( localize( DELETE ) + " " + localize( DATASTORE ) );
	}

	public static void logDatastoreBackupStarted()
	{
		info( localize( BACKUP ) + " " + localize( DATASTORE ) + " " + localize( STARTED ) );
	}

	public static void logDatastoreBackup( Object parameters )
	{
		// The parameters object is joined by string concatenation, so its toString is used and
		// null prints as "null".
		info( localize( BACKUP ) + " " + localize( DATASTORE ) + ": " + parameters );
	}

	public static void logDatastoreBackup()
	{
		// Same prefix as the overload above but with no colon and no detail.
		info( localize( BACKUP ) + " " + localize( DATASTORE ) );
	}

	public static void logDatastoreRestoreStarted()
	{
		info( localize( RESTORE ) + " " + localize( DATASTORE ) + " " + localize( STARTED ) );
	}

	public static void logDatastoreRestore( Object parameters )
	{
		info( localize( RESTORE ) + " " + localize( DATASTORE ) + ": " + parameters );
	}

	public static void logDatastoreRestore()
	{
		// The no-argument overload marks the end with COMPLETE, unlike the no-argument backup
		// overload, which adds no suffix.
		info( localize( RESTORE ) + " " + localize( DATASTORE ) + " " + localize( COMPLETE ) );
	}

	public static void logMoveRepositoryStarted()
	{
		info( localize( MOVE) + " " + localize( REPOSITORY ) + " " + localize( STARTED ) );
	}

	public static void logMoveRepository( Object parameters )
	{
		info( localize( MOVE) + " " + localize( REPOSITORY ) );
	}

	public static void logMoveRepositoryCleanupFailed( String path )
	{
		// Untranslated example: "MOVE REPOSITORY: cleanup failed. You may manually delete:
		// /some/path", with two spaces because the constant already ends in a space.
		info( localize( MOVE) + " " + localize( REPOSITORY ) + ": " + CLEANUP_FAILED + " " + path );
	}

	/**
	 * Used to log the successful cancellation of a datastore operation
	 *
	 * @param parameters Not used
	 */
	public static void logDatastoreOperationCancelled( Object parameters )
	{
		info( localize( CANCEL) + " " + localize( DATASTORE ) + " " + localize( OPERATION ) );
	}

	/**
	 * Logs the failure of a particular datastore operation.
	 *
	 * @param message Description of the failure
	 */
	public static void logDatastoreOperationFailed( String message )
	{
		info( localize(DATASTORE) + " " + localize( OPERATION ) + " " + localize( FAILED ) + ": " + message );
	}

	public static void logMaxBackupChange( int numberOfBackups )
	{
		// The int is appended as its decimal text.
		info( localize( MAX_BACKUPS ) + " " + localize( CHANGED ) + ": " + numberOfBackups );
	}

	public static void logBackupScheduleChanged( String schedule )
	{
		info( localize( BACKUP_SCHEDULE ) + " " + localize( CHANGED ) + ": " + schedule );
	}

	public static void logBackupDirectoryChanged( String directory )
	{
		info( localize( BACKUP_DIRECTORY ) + " " + localize( CHANGED ) + ": " + directory );
	}

	public static void logReapSeats( int numSeats )
	{
		// Goes to debug level with fixed English text, so it is not localized and does not appear
		// when the admin channel only records info and above.
		debug( "revoking " + numSeats + " expired seats..." );
	}

	public static void logDemoMode( int daysRemaining )
	{
		// The count sits between the two keys, e.g. "IN_DEMO_MODE: 5 DAYS_REMAINING" when
		// untranslated.
		info( localize( IN_DEMO_MODE ) + ": " + daysRemaining + " " + localize( DAYS_REMAINING ) );
	}

	public static void logAddAuthIdentities()
	{
		info( localize( ADD ) + " " + localize( AUTHIDENTITIES ) );
	}

	public static void logUpdateAuthIdentities()
	{
		info( localize( UPDATE ) + " " + localize( AUTHIDENTITIES ) );
	}

	public static void logDeleteAuthIdentities()
	{
		info( localize( DELETE ) + " " + localize( AUTHIDENTITIES ) );
	}

	public static void logGetAuthIdentities()
	{
		info( localize( GET ) + " " + localize( AUTHIDENTITIES ) );
	}

	public static void logStartLdapSync()
	{
		// Start, completion and failure of an LDAP sync each use their own key with nothing
		// appended.
		info( localize( LDAP_SYNC_STARTING ) );
	}

	public static void logEndLdapSync()
	{
		info( localize( LDAP_SYNC_COMPLETE ) );
	}

	public static void logLdapSyncFailed()
	{
		info( localize( LDAP_SYNC_FAILED ) );
	}

  public static void logCommonCredentialsUsed()
	{
		info( localize( COMMON_CREDENTIALS_USED) );
	}
}
