/*
 * Serves the admin calls. login creates an Admin-type session first and keeps it only if the name
 * and password hash pass: they are checked in the database when the core service is neither
 * started nor in standby, otherwise by a login and immediate logout on the system facade. Every
 * other public method calls validate and then delegates to SystemConfigurator,
 * ServerLoggingConfigurator, the licence manager, GlobalSettingsManager, a branding file or the
 * BackupRestoreScheduler singleton, mostly rewrapping their checked exceptions as EspException.
 * The facade keeps no state beyond an EspAdminFacade used to find a free port.
 */
package dalveza.portfolio.admin.server;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.admin.system.PortType;
import dalveza.esp.admin.system.ServerLoggingConfigurator;
import dalveza.esp.admin.system.SystemConfigurator;
import dalveza.esp.core.ejb.SystemFacadeRemote;
import dalveza.esp.db.DbManager;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.License;
import dalveza.esp.dto.LogFile;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.Port;
import dalveza.esp.dto.ServerStatus;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.esp.system.AdminException;
import dalveza.esp.util.ProductImplLookup;
import dalveza.portfolio.admin.server.session.PortfolioAdminSessionFactory;
import dalveza.portfolio.backup.BackupRestoreScheduler;
import dalveza.portfolio.domain.GlobalSetting;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.dto.BackupConfig;
import dalveza.portfolio.server.dto.BackupRestoreStatus;
import dalveza.portfolio.server.dto.LoggingConfig;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * The admin service's work. Login checks the administrator through the system facade and opens
 * an admin session; every other call needs a valid session (of any type) and then acts through
 * the ESP configurators, the licence manager and the backup scheduler.
 */
public class PortfolioAdminFacade
{
	/**
	 * Name of the file under Manifest.getDataBrandingDirectory() that getBrandingSettings reads
	 * and setBrandingSettings overwrites.
	 */
	private static final String BRANDING_SETTINGS_FILE = "branding.settings";

	private EspAdminFacade espAdmin = new EspAdminFacade();

	/**
	 * The password comes as the clients send it, already hashed.
	 */
	public String login(String userName, String password) throws InvalidCredentialsException, EspException
	{
		PortfolioAdminSessionFactory sessions = PortfolioAdminSessionFactory.getInstance();
		// The session exists before the check so its credentials can be sent to the system facade;
		// the finally block removes it again unless success was set.
		String sessionId = sessions.newSession(userName, password, PortfolioAdminSessionFactory.SessionType.Admin);
		boolean success = false;
		try {
			String state = SystemConfigurator.getState();
			// Any state text other than started or standby, including null, takes the database
			// path.
			if (!State.Started.toString().equals(state) && !State.Standby.toString().equals(state)) {
				// Without a running core service the administrator is checked in the database.
				dbLogin(userName, password);
				success = true;
				// The finally block still runs and, with success set, keeps the session.
				return sessionId;
			}
			SystemFacadeRemote systemFacade = EspAdminFacade.getSystemFacade(null);
			Credentials creds = sessions.getCredentialsForSessionId(sessionId);
			LoginSession ls = new LoginSession();
			ls.setUserShortName(userName);
			ls.setMachineUUID(sessionId);
			// The session id is passed as the machine UUID and the loopback address as the machine
			// IP.
			ls.setMachineIP("127.0.0.1");
			// The facade login only proves the credentials: its login id is added to the
			// credentials so that the logout that follows names that same login.
			String loginId = systemFacade.login(creds, ls, true);
			creds.addOrReplaceAttribute(new Attribute("credentials.esp.loginID", loginId));
			systemFacade.logout(creds);
			success = true;
		} catch (EspException e) {
			throw e;
		} catch (RemoteException e) {
			// An EspException carried inside the RemoteException is rethrown as is, keeping its
			// specific type for the caller.
			if (e.getCause() instanceof EspException)
				throw (EspException) e.getCause();
			throw new EspException(e.getMessage(), e);
		} catch (AdminException e) {
			throw new EspException(e.getMessage(), e);
		} finally {
			if (!success)
				sessions.invalidateSession(sessionId);
		}
		// Reached only through the system facade path, after success was set.
		return sessionId;
	}

	public void logout(String sessionId) throws InvalidCredentialsException
	{
		validate(sessionId);
		PortfolioAdminSessionFactory.getInstance().invalidateSession(sessionId);
	}

	public void startServer(String sessionId) throws InvalidCredentialsException, AdminException
	{
		validate(sessionId);
		SystemConfigurator.setState(State.Started);
	}

	public void stopServer(String sessionId) throws InvalidCredentialsException, AdminException
	{
		validate(sessionId);
		SystemConfigurator.setState(State.Stopped);
	}

	/**
	 * Stops the server, waits up to a minute for it to report stopped, then starts it.
	 */
	public void restartServer(String sessionId) throws InvalidCredentialsException, AdminException
	{
		// stopServer validates the session, so a bad id fails before anything stops.
		stopServer(sessionId);
		try {
			// Polls the state once a second, up to 60 times; startServer runs afterwards whether
			// or not stopped was reached, and an interrupt skips the start and surfaces as
			// AdminException.
			for (int i = 0; i < 60 && !State.Stopped.toString().equals(SystemConfigurator.getState()); i++)
				Thread.sleep(1000);
		} catch (InterruptedException e) {
			throw new AdminException(e);
		}
		startServer(sessionId);
	}

	public ServerStatus getServerStatus(String sessionId) throws InvalidCredentialsException, EspException
	{
		validate(sessionId);
		try {
			// Pairs the run state text with StateManager's access state; an IOException from
			// either becomes EspException.
			return new ServerStatus(SystemConfigurator.getState(), StateManager.getInstance().getServerAccessState());
		} catch (IOException e) {
			throw new EspException(e.getMessage(), e);
		}
	}

	public LogFile getAdminLog(String sessionId, Integer startingLineNumber) throws InvalidCredentialsException, EspException
	{
		validate(sessionId);
		try {
			// A null starting line means the log from its first line.
			return ServerLoggingConfigurator.getAdminLogFromLineNumber(startingLineNumber == null ? 1 : startingLineNumber);
		} catch (AdminException e) {
			throw new EspException(e.getMessage(), e);
		}
	}

	public Port[] getPorts(String sessionId) throws InvalidCredentialsException
	{
		validate(sessionId);
		List<Port> ports = new ArrayList<Port>();
		// One Port per entry of SystemConfigurator's map from token to port number.
		for (Map.Entry<String, Integer> e : SystemConfigurator.getPorts().entrySet())
			ports.add(new Port(e.getKey(), e.getValue()));
		return ports.toArray(new Port[ports.size()]);
	}

	public int findUnusedPort(String sessionId) throws InvalidCredentialsException
	{
		validate(sessionId);
		return espAdmin.getOpenPort();
	}

	public void setPorts(String sessionId, Port[] ports) throws InvalidCredentialsException, EspException
	{
		validate(sessionId);
		try {
			// Ports are set one at a time, so an exception part way leaves the earlier ones
			// changed; an IllegalArgumentException from the token lookup or the setter is reported
			// as EspException too.
			for (Port port : ports)
				SystemConfigurator.setPort(PortType.valueForProperty(port.getToken()), port.getPort());
		} catch (AdminException e) {
			throw new EspException(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new EspException(e.getMessage(), e);
		}
	}

	/**
	 * The licence manager decides; the licence it then holds for the serial number is returned.
	 */
	public License addSerialNumber(String sessionId, String serialNumber) throws InvalidCredentialsException, SerialNumberException, AdminException
	{
		validate(sessionId);
		// A SerialNumberException from the licence manager passes straight to the caller; on
		// success the licences are listed again, validating the session a second time, to return
		// the one holding this serial number.
		ProductImplLookup.getLicenseManagerIF().addSerialNumber(serialNumber);
		for (License license : listLicenses(sessionId)) {
			if (serialNumber.equals(license.getSerialNumber()))
				return license;
		}
		throw new AdminException("The serial number was added but no licence holds it.");
	}

	public void deleteSerialNumber(String sessionId, String serialNumber) throws InvalidCredentialsException, SerialNumberException, AdminException
	{
		validate(sessionId);
		ProductImplLookup.getLicenseManagerIF().deleteSerialNumber(serialNumber);
	}

	public License[] listLicenses(String sessionId) throws InvalidCredentialsException, SerialNumberException
	{
		validate(sessionId);
		Collection<dalveza.esp.license.License> licenses = ProductImplLookup.getLicenseManagerIF().getLicenses();
		List<License> result = new ArrayList<License>();
		for (dalveza.esp.license.License l : licenses)
			result.add(new License(l.getSerialNumber(), l.getProductId().toString(), l.getNumSeats(), l.getVersion(), l.getDaysRemaining()));
		return result.toArray(new License[result.size()]);
	}

	public Attribute[] getGlobalServerSettings(String sessionId) throws InvalidCredentialsException
	{
		validate(sessionId);
		List<Attribute> settings = new ArrayList<Attribute>();
		// Every known setting is reported, in GlobalSetting's declared order, with its current
		// value from GlobalSettingsManager.
		for (GlobalSetting setting : GlobalSetting.values())
			settings.add(new Attribute(setting.getName(), GlobalSettingsManager.getValue(setting.getName())));
		return settings.toArray(new Attribute[settings.size()]);
	}

	/**
	 * Names that are not global settings are skipped.
	 */
	public void setGlobalServerSettings(String sessionId, Attribute[] settings) throws InvalidCredentialsException
	{
		validate(sessionId);
		for (Attribute setting : settings) {
			if (GlobalSetting.isValidType(setting.getName()))
				GlobalSettingsManager.setValue(setting.getName(), setting.getValue());
		}
	}

	/**
	 * The branding settings are kept as one file in the branding data folder; none yet reads as
	 * an empty string.
	 */
	public String getBrandingSettings(String sessionId) throws InvalidCredentialsException
	{
		validate(sessionId);
		File file = new File(Manifest.getDataBrandingDirectory(), BRANDING_SETTINGS_FILE);
		try {
			// A missing file reads as empty; read errors are rethrown unchecked as
			// IllegalStateException because the method declares only the session error.
			return file.exists() ? FileUtils.readFileToString(file, "UTF-8") : "";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setBrandingSettings(String sessionId, String settings) throws InvalidCredentialsException
	{
		validate(sessionId);
		try {
			// Replaces the whole file with the given text in UTF-8; write errors become
			// IllegalStateException.
			FileUtils.writeStringToFile(new File(Manifest.getDataBrandingDirectory(), BRANDING_SETTINGS_FILE), settings, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public LoggingConfig getLoggingConfiguration(String sessionId) throws InvalidCredentialsException
	{
		validate(sessionId);
		// Read fresh from ServerLoggingConfigurator on every call; updateLoggingConfiguration uses
		// it for the current values.
		LoggingConfig config = new LoggingConfig();
		config.setLoggingLevel(ServerLoggingConfigurator.getLoggingLevel());
		config.setLogDirectory(ServerLoggingConfigurator.getLogDirectory());
		config.setMaxBackupLogs(ServerLoggingConfigurator.getMaxBackupLogs());
		return config;
	}

	/**
	 * Only the values that differ from the current ones are set.
	 */
	public void updateLoggingConfiguration(String sessionId, LoggingConfig config) throws InvalidCredentialsException, EspException
	{
		// This call also validates the session.
		LoggingConfig current = getLoggingConfiguration(sessionId);
		try {
			// Levels compare ignoring case and are lower-cased for LoggingLevel.valueOf, so "INFO"
			// against a current "info" sets nothing; a text with no matching constant throws
			// IllegalArgumentException, reported as ERR_INVALID_LOG_LEVEL.
			if (config.getLoggingLevel() != null && !config.getLoggingLevel().equalsIgnoreCase(current.getLoggingLevel()))
				ServerLoggingConfigurator.setLoggingLevel(EspAdminFacade.LoggingLevel.valueOf(config.getLoggingLevel().toLowerCase()));
			if (config.getLogDirectory() != null && !config.getLogDirectory().equals(current.getLogDirectory()))
				ServerLoggingConfigurator.setLogDirectory(config.getLogDirectory());
		} catch (AdminException e) {
			throw new EspException(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new EspException(AdminException.ERR_INVALID_LOG_LEVEL, e);
		}
		// Outside the try, this runs only if the level and directory steps did not throw.
		if (config.getMaxBackupLogs() != current.getMaxBackupLogs())
			ServerLoggingConfigurator.setMaxBackupLogs(config.getMaxBackupLogs());
	}

	public void setBackupConfig(String sessionId, BackupConfig config) throws InvalidCredentialsException, EspException
	{
		validate(sessionId);
		// The scheduler saves the settings to preferences and reschedules the backup trigger.
		BackupRestoreScheduler.getInstance().setBackupConfig(config);
	}

	public BackupConfig getBackupConfig(String sessionId) throws InvalidCredentialsException
	{
		validate(sessionId);
		return BackupRestoreScheduler.getInstance().getBackupConfig();
	}

	public BackupRestoreStatus getBackupRestoreStatus(String sessionId) throws InvalidCredentialsException
	{
		validate(sessionId);
		return BackupRestoreScheduler.getInstance().getBackupRestoreStatus();
	}

	public void restoreFromBackup(String sessionId, String archivePath) throws InvalidCredentialsException, EspException
	{
		validate(sessionId);
		// The scheduler refuses this while a backup or restore is in progress; the restore itself
		// runs as a job.
		BackupRestoreScheduler.getInstance().restoreFromBackup(archivePath);
	}

	public void backup(String sessionId) throws InvalidCredentialsException, EspException
	{
		validate(sessionId);
		// Fires the backup job at once; it is refused in the same way while another run is in
		// progress.
		BackupRestoreScheduler.getInstance().backup();
	}

	public void cancelBackup(String sessionId) throws InvalidCredentialsException, EspException
	{
		validate(sessionId);
		// Interrupts the backup job; the resulting state shows up through getBackupRestoreStatus.
		BackupRestoreScheduler.getInstance().cancelBackup();
	}

	private static void dbLogin(String userName, String passwordHash) throws EspException
	{
		int result;
		try {
			// cleanup runs in the finally block whether or not checkAdminCreds throws.
			DbManager dbManager = new DbManager((File) null);
			try {
				result = dbManager.checkAdminCreds(userName, passwordHash);
			} finally {
				dbManager.cleanup();
			}
		} catch (Exception e) {
			// Any database failure, checked or not, becomes EspException with its message.
			throw new EspException(e.getMessage(), e);
		}
		// -1 is reported as invalid credentials and 0 as insufficient privileges, and any other
		// result passes; these throws sit outside the try, so they are not rewrapped.
		if (result == -1)
			throw new InvalidCredentialsException("Invalid username or password.");
		if (result == 0)
			throw new InsufficientPrivilegesException(AdminException.ERR_INSUFFICIENT_PRIVS);
	}

	private static void validate(String sessionId) throws InvalidCredentialsException
	{
		// Throws InvalidCredentialsException when the session factory rejects the id; every action
		// except login calls it first.
		PortfolioAdminSessionFactory.getInstance().validate(sessionId);
	}
}
