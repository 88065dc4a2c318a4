/*
 * Lazy singleton around the Quartz scheduler that QuartzManager provides: the constructor starts
 * it, stores the durable BackupJob and RestoreJob in group BackupRestore and installs a cron
 * trigger from the saved preferences. Admin calls fire a job at once, interrupt the backup, or
 * save new settings and reschedule, while the running jobs report back through setState and the
 * space setters. getBackupRestoreStatus reads those fields under the same instance lock, and
 * inProgress refuses a new run until the state reaches a terminal value. Preferences hold the
 * schedule, retain count, directory and the last completed date and file name.
 */
package dalveza.portfolio.backup;

import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.EspPreferenceKeys;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.ISO8601;
import dalveza.portfolio.backup.v1.BackupJob;
import dalveza.portfolio.backup.v1.RestoreJob;
import dalveza.portfolio.server.dto.BackupConfig;
import dalveza.portfolio.server.dto.BackupRestoreStatus;
import dalveza.portfolio.server.dto.BackupRestoreStatus.BackupRestoreState;
import dalveza.portfolio.util.PortfolioLog;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.text.ParseException;

import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * Runs the backup and restore jobs and keeps their status. It has its own in-memory Quartz
 * scheduler, because the jobs stop and restart the server whose scheduler would stop with it.
 * The backup settings are kept in the default preferences.
 */
public class BackupRestoreScheduler {

	/**
	 * The status reports a fault as its ordinal plus one, so LIFECYCLE_ERROR is 2; reordering or
	 * inserting constants changes the codes clients receive.
	 */
	public enum BackupRestoreFault {BAD_ARCHIVE, LIFECYCLE_ERROR, INTERNAL_ERROR, INSUFFICIENT_SPACE};

	/**
	 * Group and names by which the jobs and the trigger are found again in deleteJob, triggerJob,
	 * interrupt and unscheduleJob.
	 */
	private static final String GROUP = "BackupRestore";
	private static final String BACKUP_JOB_NAME = "Backup Job";
	private static final String RESTORE_JOB_NAME = "Restore Job";
	private static final String BACKUP_TRIGGER_NAME = "Backup Trigger";

	/**
	 * Null until the first getInstance and again after shutdown, so the next getInstance builds a
	 * fresh instance and re-registers the jobs.
	 */
	private static BackupRestoreScheduler instance = null;

	/**
	 * Stays null if the constructor failed; getScheduler then throws for every job operation.
	 */
	private Scheduler scheduler = null;
	/**
	 * Written through the setters and read by getBackupRestoreStatus; NONE means nothing has run
	 * yet.
	 */
	private BackupRestoreState state = BackupRestoreState.NONE;
	private BackupRestoreFault fault = null;
	private long spaceRequired = 0;
	private long spaceAvailable = 0;

	/**
	 * The first call starts the scheduler and schedules backups from the saved settings.
	 */
	public static synchronized BackupRestoreScheduler getInstance() {
		if (null == instance) {
			instance = new BackupRestoreScheduler();
		}
		return instance;
	}

	private BackupRestoreScheduler() {
		try {
			// the Quartz scheduler of the deployment this runs in (the admin web module)
			QuartzManager.getInstance().startSchedulerService();
			Scheduler s = QuartzManager.getInstance().getScheduler();
			JobDetail backup = new JobDetail(BACKUP_JOB_NAME, GROUP, BackupJob.class);
			backup.setDurability(true);
			// Durable jobs stay stored with no trigger, which triggerJob needs; the true argument
			// overwrites a job already stored under the same name.
			s.addJob(backup, true);
			JobDetail restore = new JobDetail(RESTORE_JOB_NAME, GROUP, RestoreJob.class);
			restore.setDurability(true);
			s.addJob(restore, true);
			// Assigned before scheduleBackups, which reaches the scheduler through getScheduler;
			// if scheduling then fails, the jobs remain usable and only the error is logged.
			scheduler = s;
			scheduleBackups();
		} catch (Exception e) {
			PortfolioLog.error("Could not start the backup scheduler", e);
		}
	}

	/**
	 * Removes the backup and restore jobs from the scheduler; a running job is not waited for.
	 */
	public static synchronized void shutdown() {
		// Quartz deletes a job together with its triggers, so this also removes the backup
		// schedule.
		if (null != instance && null != instance.scheduler) {
			try {
				instance.scheduler.deleteJob(BACKUP_JOB_NAME, GROUP);
				instance.scheduler.deleteJob(RESTORE_JOB_NAME, GROUP);
			} catch (SchedulerException e) {
				PortfolioLog.error("Could not remove the backup and restore jobs", e);
			}
		}
		// Cleared even when deletion failed.
		instance = null;
	}

	public synchronized boolean inProgress() {
		// The listed states end a run; every other state, including any constant added to the
		// enum, counts as in progress and blocks backup and restoreFromBackup.
		switch (state) {
		case NONE:
		case BACKUP_COMPLETE:
		case BACKUP_FAILED:
		case BACKUP_CANCELLED:
		case RESTORE_COMPLETE:
		case RESTORE_FAILED:
			return false;
		default:
			return true;
		}
	}

	public void setState(BackupRestoreState state) {
		setState(state, null);
	}

	public void setState(BackupRestoreState state, BackupRestoreFault fault) {
		// Only the field updates take the lock; logging and rescheduling run outside it.
		synchronized (this) {
			this.state = state;
			this.fault = fault;
		}
		PortfolioLog.info("Backup/restore state: " + state + (null == fault ? "" : ", fault: " + fault));
		// A failed reschedule is only logged, so the completed state still stands.
		if (BackupRestoreState.RESTORE_COMPLETE == state) {
			// the restored preferences may hold another schedule
			try {
				scheduleBackups();
			} catch (EspException e) {
				PortfolioLog.error("Could not schedule backups from the restored settings", e);
			}
		}
	}

	public synchronized void setSpaceAvailable(long spaceAvailable) {
		this.spaceAvailable = spaceAvailable;
	}

	public synchronized void setSpaceRequired(long spaceRequired) {
		this.spaceRequired = spaceRequired;
	}

	/**
	 * The fault code is 0 for none, else the fault's position in BackupRestoreFault plus one.
	 */
	public synchronized BackupRestoreStatus getBackupRestoreStatus() {
		BackupRestoreStatus status = new BackupRestoreStatus();
		status.setCurrentOperationState(state);
		status.setFaultCode(null == fault ? 0 : fault.ordinal() + 1);
		status.setSpaceRequired(spaceRequired);
		status.setSpaceAvailable(spaceAvailable);
		// The last completed date comes from preferences, as setLastCompletedDate saved it, so it
		// outlives this instance.
		status.setLastCompleteDate(new PreferencesManager().getDefaultPreference(EspPreferenceKeys.portfolioBackupsLast));
		return status;
	}

	public BackupConfig getBackupConfig() {
		PreferencesManager prefs = new PreferencesManager();
		BackupConfig config = new BackupConfig();
		config.setBackupsDirectory(getBackupDir());
		// The default directory is reported beside the configured one, which may be null.
		config.setDefaultBackupsDirectory(Manifest.getBackupsDirectory().getAbsolutePath());
		config.setBackupsRetainCount(getBackupRetainCount());
		// A missing preference parses as false.
		config.setAreBackupsScheduled(Boolean.parseBoolean(prefs.getDefaultPreference(EspPreferenceKeys.portfolioBackupsEnabled)));
		config.applyCronExpression(prefs.getDefaultPreference(EspPreferenceKeys.portfolioBackupsSchedule));
		config.setMostRecentBackupFilename(prefs.getDefaultPreference(EspPreferenceKeys.portfolioBackupsLastFileName));
		try {
			// With no scheduler or no backup trigger, nextScheduledBackup stays unset; otherwise
			// it is the trigger's next fire time as ISO 8601 text.
			Trigger trigger = null == scheduler ? null : scheduler.getTrigger(BACKUP_TRIGGER_NAME, GROUP);
			if (null != trigger && null != trigger.getNextFireTime()) {
				config.setNextScheduledBackup(ISO8601.dateToString(trigger.getNextFireTime()));
			}
		} catch (SchedulerException e) {
			PortfolioLog.error("Could not read the backup schedule", e);
		}
		return config;
	}

	/**
	 * Saves the settings and schedules backups from them.
	 */
	public void setBackupConfig(BackupConfig config) throws EspException {
		// A null value removes that preference. The settings are saved before scheduling, so a
		// cron text that does not parse is stored and then reported as an EspException.
		setPreference(EspPreferenceKeys.portfolioBackupDir, config.getBackupsDirectory());
		setPreference(EspPreferenceKeys.portfolioBackupMaxBackups, String.valueOf(config.getBackupsRetainCount()));
		setPreference(EspPreferenceKeys.portfolioBackupsEnabled, String.valueOf(config.isAreBackupsScheduled()));
		setPreference(EspPreferenceKeys.portfolioBackupsSchedule, config.deriveCronExpression());
		scheduleBackups();
	}

	/**
	 * Starts a backup now.
	 */
	public void backup() throws EspException {
		// Refused while inProgress is true; otherwise the durable job fires once now, outside any
		// trigger schedule.
		if (inProgress()) {
			throw new EspException("A backup or restore is already in progress.");
		}
		try {
			getScheduler().triggerJob(BACKUP_JOB_NAME, GROUP);
		} catch (SchedulerException e) {
			throw new EspException("Could not start the backup.", e);
		}
	}

	/**
	 * Interrupts a running backup; the job then reports BACKUP_CANCELLED.
	 */
	public void cancelBackup() throws EspException {
		try {
			getScheduler().interrupt(BACKUP_JOB_NAME, GROUP);
		} catch (SchedulerException e) {
			throw new EspException("Could not cancel the backup.", e);
		}
	}

	/**
	 * Starts a restore from the given backup archive.
	 */
	public void restoreFromBackup(String archivePath) throws EspException {
		if (inProgress()) {
			throw new EspException("A backup or restore is already in progress.");
		}
		JobDataMap data = new JobDataMap();
		try {
			// The path syntax is checked here, so a bad path fails before any job starts; a null
			// path is passed on as null.
			data.put("backup.archive", null == archivePath ? null : Paths.get(archivePath));
		} catch (InvalidPathException e) {
			throw new EspException("Invalid backup archive path: " + archivePath, e);
		}
		try {
			// RestoreJob reads the archive from the trigger's data map
			getScheduler().triggerJob(RESTORE_JOB_NAME, GROUP, data);
		} catch (SchedulerException e) {
			throw new EspException("Could not start the restore.", e);
		}
	}

	// Replaces the backup trigger with one for the saved schedule, if backups are enabled.
	private void scheduleBackups() throws EspException {
		PreferencesManager prefs = new PreferencesManager();
		String cron = prefs.getDefaultPreference(EspPreferenceKeys.portfolioBackupsSchedule);
		boolean enabled = Boolean.parseBoolean(prefs.getDefaultPreference(EspPreferenceKeys.portfolioBackupsEnabled));
		try {
			Scheduler s = getScheduler();
			// The old trigger is always removed first, so disabling backups or changing the cron
			// text takes effect; Quartz treats a missing trigger as no error here.
			s.unscheduleJob(BACKUP_TRIGGER_NAME, GROUP);
			if (enabled && null != cron) {
				// CronTrigger parses the cron text and throws ParseException for an invalid one.
				s.scheduleJob(new CronTrigger(BACKUP_TRIGGER_NAME, GROUP, BACKUP_JOB_NAME, GROUP, cron));
				PortfolioLog.info("Scheduled backups: " + cron);
			}
		} catch (SchedulerException | ParseException e) {
			throw new EspException("Could not schedule backups.", e);
		}
	}

	private Scheduler getScheduler() throws EspException {
		if (null == scheduler) {
			throw new EspException("The backup scheduler is not running.");
		}
		return scheduler;
	}

	/**
	 * Null removes the key, so a cleared setting reads back as null.
	 */
	private static void setPreference(String key, String value) {
		PreferencesManager prefs = new PreferencesManager();
		if (null == value) {
			prefs.removeDefaultPreference(key);
		} else {
			prefs.addDefaultPreference(key, value);
		}
	}

	/**
	 * @return the configured backup directory, or null if none is set
	 */
	public static String getBackupDir() {
		return new PreferencesManager().getDefaultPreference(EspPreferenceKeys.portfolioBackupDir);
	}

	public static int getBackupRetainCount() {
		String count = new PreferencesManager().getDefaultPreference(EspPreferenceKeys.portfolioBackupMaxBackups);
		try {
			if (null != count) {
				return Integer.parseInt(count);
			}
		} catch (NumberFormatException e) {
			PortfolioLog.warn("Invalid backup retain count: " + count);
		}
		// A missing or unparsable count falls back to BackupConfig's default; only the unparsable
		// case is logged.
		return new BackupConfig().getBackupsRetainCount();
	}

	public static void setLastCompletedDate(String date) {
		// Stored under portfolioBackupsLast, which getBackupRestoreStatus reports as the last
		// complete date.
		setPreference(EspPreferenceKeys.portfolioBackupsLast, date);
	}

	public static void setLastCompletedBackupFileName(String fileName) {
		setPreference(EspPreferenceKeys.portfolioBackupsLastFileName, fileName);
	}
}
