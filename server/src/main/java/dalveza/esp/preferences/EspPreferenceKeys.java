/*
 * Collects string constants that name preference keys, so callers can refer to a key without
 * repeating its literal. PreferencesManager stores every preference in the system root node and
 * ignores its class argument, so all of these keys share one flat namespace. Each value must
 * therefore stay distinct from every other key, including any key written elsewhere as a literal.
 */
package dalveza.esp.preferences;

public interface EspPreferenceKeys {

	public static final String serverStatePreferenceKey = "server.state";
	/**
	 * Same value as the literal "server.home" that Manifest reads to root all of its server paths,
	 * so renaming it here would split the two.
	 */
	public static final String applicationHomePreferenceKey = "server.home";
	/**
	 * Differs from the next key only by the ".name" suffix; the two are separate entries, not a
	 * parent and child.
	 */
	public static final String serverNameKey 				= "server.bonjour.advertise.name";
	public static final String serverBonjourAdvertiseKey 	= "server.bonjour.advertise";

	public static final String logDirectoryPreferenceKey 	= "log.dir";
	public static final String maxLogsPreferenceKey 		= "log.max.logs";

	public static final String serverTransitionalStatePreferenceKey 	= "server.transitional.state";
	public static final String serverAccessStatePreferenceKey 			= "server.access.state";
	public static final String defaultRepositoryDirKey 					= "vault.home";
	
	public static final String loginSessionTimeToLiveKey  			    = "seat.time-to-live";
	/**
	 * Manifest does not read this key; it builds its JBoss directory under the "server.home" value
	 * instead.
	 */
	public static final String jbossHome                    = "jboss.home";
	/**
	 * Same value as the literal "admin.home" that Manifest reads for getAdminServerHome.
	 */
	public static final String adminHome                    = "admin.home";
	
	public static final String currentJbossHttpPort                   		= "jboss.http.port.current";	
	public static final String jbossStandaloneCliPort                   	= "jboss.management.cli.port";

	public static final String currentJbossJnpPort                          = "jboss.jnp.port.current";
	public static final String maxChangelistSizeKey							= "esp.changelist.max.size";
	public static final String webAdminUrl 									= "admin.url";
	
	public static final String cachedChangesPersistorIntervalPreferenceKey = "cached.changes.persistor.frequency.minutes";

	public static final String dbDriverName 				= "db.driver.name";
	public static final String dbHostName 					= "db.host.name";
	public static final String dbHostPort 					= "db.host.port";
	public static final String dbDbName 					= "db.db.name";
	public static final String sessionInactivityTimeout 	= "session.inactivity.timeout";
	public static final String dbUser 						= "db.user";
	public static final String dbPassword 					= "db.password";
	public static final String dbAdditionalSettings 		= "db.additional.settings";
	
	public static final String serverRecentIPAddress = "server.recent-ip-address";
	
	public static final String espServerDeployFilename = "esp.server.deploy.filename";
	
	public static final String copyAutostart			= "copy.esp.core.service.autostart";
	public static final String copyLogLocationKey		= "copy.esp.core.service.logging.location";
	public static final String copyMaxBackupLogKey		= "copy.esp.core.service.logging.maxBackupLogs";
	public static final String copyLogLevelKey			= "copy.esp.core.service.logging.level";

	// DATABASE BACKUP PREF KEYS
	public static final String portfolioBackupsEnabled   = "portfolio.backup.enabled";
	public static final String portfolioBackupsSchedule  = "portfolio.backup.schedule";
	public static final String portfolioBackupDir		 = "portfolio.backup.dir";
	public static final String portfolioBackupMaxBackups = "portfolio.backup.max.backups";
	
	/**
	 * Although "portfolio.backup.last" is a textual prefix of the next key, the store is flat, so
	 * removing one leaves the other untouched.
	 */
	public static final String portfolioBackupsLast = 		"portfolio.backup.last";
	public static final String portfolioBackupsLastFileName = "portfolio.backup.last.file";
}
