/*
 * Holds backup settings: target directory, retention count, a 12-hour scheduled time string and
 * seven weekday flags. applyCronExpression and deriveCronExpression convert between a six-field
 * Quartz cron string and the time and weekday fields, so a schedule can be shown as a time plus
 * days and written back as cron. The static validate checks a config and fills in a backups
 * directory when none is set, so it changes the object it checks. The other members are plain
 * getters and setters.
 */
package dalveza.portfolio.server.dto;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.admin.server.exception.PortfolioAdminFault;
import dalveza.portfolio.backup.BackupRestoreScheduler;
import dalveza.portfolio.util.PortfolioLog;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Setters store values as given; format and range rules are applied only in validate.
 */
public class BackupConfig implements Serializable {
	
	private static final long serialVersionUID = -4329894528908351458L;

	private String mostRecentBackupFilename;
	private String nextScheduledBackup;
	
	/**
	 * Only stored and returned; validate fills a missing backupsDirectory from the backup
	 * scheduler or the manifest, not from this field.
	 */
	private String defaultBackupsDirectory;
	private String backupsDirectory;
	
	/**
	 * Defaults to 1, the smallest count validate accepts, so a new config passes the retention
	 * check.
	 */
	private int backupsRetainCount = 1;
	
	/**
	 * deriveCronExpression does not read this switch, so turning it off leaves the derived cron
	 * string unchanged.
	 */
	private boolean areBackupsScheduled = false;
	
	// Quartz cron expression fields are derived from a textual time specification
	private String backupScheduledTime;		// Will be hour:minute:AM or hour:minute:PM
	
	/**
	 * applyCronExpression only ever sets these flags to true. deriveCronExpression emits the set
	 * ones in Sunday-to-Saturday order and returns null when all are false.
	 */
	private boolean areBackupsScheduledSunday = false;
	private boolean areBackupsScheduledMonday = false;
	private boolean areBackupsScheduledTuesday = false;
	private boolean areBackupsScheduledWednesday = false;
	private boolean areBackupsScheduledThursday = false;
	private boolean areBackupsScheduledFriday = false;
	private boolean areBackupsScheduledSaturday = false;
	
	// Sanity limit on retention count
	private static final int MAX_BACKUP_RETAIN_COUNT = 10;
	
	public BackupConfig() {
		super();
	}
	
	/**
	 * @return the mostRecentBackupFilename
	 */
	public String getMostRecentBackupFilename() {
		return mostRecentBackupFilename;
	}
	/**
	 * @param mostRecentBackupFilename the mostRecentBackupFilename to set
	 */
	public void setMostRecentBackupFilename(String mostRecentBackupFilename) {
		this.mostRecentBackupFilename = mostRecentBackupFilename;
	}
	/**
	 * @return the nextScheduledBackup
	 */
	public String getNextScheduledBackup() {
		return nextScheduledBackup;
	}
	/**
	 * @param nextScheduledBackup the nextScheduledBackup to set
	 */
	public void setNextScheduledBackup(String nextScheduledBackup) {
		this.nextScheduledBackup = nextScheduledBackup;
	}
	/**
	 * @return the backupsDirectory
	 */
	public String getBackupsDirectory() {
		return backupsDirectory;
	}
	/**
	 * @param backupsDirectory the backupsDirectory to set
	 */
	public void setBackupsDirectory(String backupsDirectory) {
		this.backupsDirectory = backupsDirectory;
	}
	/**
	 * @return the backupsRetainCount
	 */
	public int getBackupsRetainCount() {
		return backupsRetainCount;
	}
	/**
	 * @param backupsRetainCount the backupsRetainCount to set
	 */
	public void setBackupsRetainCount(int backupsRetainCount) {
		this.backupsRetainCount = backupsRetainCount;
	}
	/**
	 * @return the areBackupsScheduled
	 */
	public boolean isAreBackupsScheduled() {
		return areBackupsScheduled;
	}
	/**
	 * @param areBackupsScheduled the areBackupsScheduled to set
	 */
	public void setAreBackupsScheduled(boolean areBackupsScheduled) {
		this.areBackupsScheduled = areBackupsScheduled;
	}
	/**
	 * @return the backupScheduledTime
	 */
	public String getBackupScheduledTime() {
		return backupScheduledTime;
	}
	/**
	 * @param backupScheduledTime the backupScheduledTime to set
	 */
	public void setBackupScheduledTime(String backupScheduledTime) {
		this.backupScheduledTime = backupScheduledTime;
	}
	/**
	 * @return the areBackupsScheduledSunday
	 */
	public boolean isAreBackupsScheduledSunday() {
		return areBackupsScheduledSunday;
	}
	/**
	 * @param areBackupsScheduledSunday the areBackupsScheduledSunday to set
	 */
	public void setAreBackupsScheduledSunday(boolean areBackupsScheduledSunday) {
		this.areBackupsScheduledSunday = areBackupsScheduledSunday;
	}
	/**
	 * @return the areBackupsScheduledMonday
	 */
	public boolean isAreBackupsScheduledMonday() {
		return areBackupsScheduledMonday;
	}
	/**
	 * @param areBackupsScheduledMonday the areBackupsScheduledMonday to set
	 */
	public void setAreBackupsScheduledMonday(boolean areBackupsScheduledMonday) {
		this.areBackupsScheduledMonday = areBackupsScheduledMonday;
	}
	/**
	 * @return the areBackupsScheduledTuesday
	 */
	public boolean isAreBackupsScheduledTuesday() {
		return areBackupsScheduledTuesday;
	}
	/**
	 * @param areBackupsScheduledTuesday the areBackupsScheduledTuesday to set
	 */
	public void setAreBackupsScheduledTuesday(boolean areBackupsScheduledTuesday) {
		this.areBackupsScheduledTuesday = areBackupsScheduledTuesday;
	}
	/**
	 * @return the areBackupsScheduledWednesday
	 */
	public boolean isAreBackupsScheduledWednesday() {
		return areBackupsScheduledWednesday;
	}
	/**
	 * @param areBackupsScheduledWednesday the areBackupsScheduledWednesday to set
	 */
	public void setAreBackupsScheduledWednesday(boolean areBackupsScheduledWednesday) {
		this.areBackupsScheduledWednesday = areBackupsScheduledWednesday;
	}
	/**
	 * @return the areBackupsScheduledThursday
	 */
	public boolean isAreBackupsScheduledThursday() {
		return areBackupsScheduledThursday;
	}
	/**
	 * @param areBackupsScheduledThursday the areBackupsScheduledThursday to set
	 */
	public void setAreBackupsScheduledThursday(boolean areBackupsScheduledThursday) {
		this.areBackupsScheduledThursday = areBackupsScheduledThursday;
	}
	/**
	 * @return the areBackupsScheduledFriday
	 */
	public boolean isAreBackupsScheduledFriday() {
		return areBackupsScheduledFriday;
	}
	/**
	 * @param areBackupsScheduledFriday the areBackupsScheduledFriday to set
	 */
	public void setAreBackupsScheduledFriday(boolean areBackupsScheduledFriday) {
		this.areBackupsScheduledFriday = areBackupsScheduledFriday;
	}
	/**
	 * @return the areBackupsScheduledSaturday
	 */
	public boolean isAreBackupsScheduledSaturday() {
		return areBackupsScheduledSaturday;
	}
	/**
	 * @param areBackupsScheduledSaturday the areBackupsScheduledSaturday to set
	 */
	public void setAreBackupsScheduledSaturday(boolean areBackupsScheduledSaturday) {
		this.areBackupsScheduledSaturday = areBackupsScheduledSaturday;
	}

	/**
	 * @param defaultBackupsDirectory the defaultBackupsDirectory to set
	 */
	public void setDefaultBackupsDirectory(String defaultBackupsDirectory) {
		this.defaultBackupsDirectory = defaultBackupsDirectory;
	}

	/**
	 * @return the defaultBackupsDirectory
	 */
	public String getDefaultBackupsDirectory() {
		return defaultBackupsDirectory;
	}

	/**
	 * Fills the time and weekday fields from a cron string, and null leaves the config unchanged.
	 * The string must split on single spaces into at least six fields, with integer hour and
	 * minute, or indexing or Integer.parseInt throws. Seconds, day-of-month, month and any later
	 * fields are ignored. Example: "0 5 14 ? * MON,FRI" gives "02:05:PM" and sets Monday and
	 * Friday. Flags that are already true stay true.
	 */
	public void applyCronExpression(String schedule) {
		if (null == schedule) {
			return;
		}
		String[] cronExpression = schedule.split(" ");
		// 0      1      2          3            4     5
		// second minute hour(24h)  day-of-month month day-of-week
		String hour = cronExpression[2];
		String minutes = cronExpression[1];
		String period = "AM";
		int h = Integer.parseInt(hour);
		// Converts from 24-hour time: 12 stays 12 PM, 13 to 23 drop by 12 as PM, 0 becomes 12 AM,
		// and 1 to 11 stay AM.
		if (h >= 12) {
			period = "PM";
			if (h > 12) {
				h -= 12;
			}
		} else if (h == 0) {
			// Midnight is 12 AM
			h = 12;
		}
		// Zero-padding gives "09:05:AM" for hour 9 minute 5, the colon-separated form that
		// deriveCronExpression and validate split.
		this.setBackupScheduledTime(String.format("%02d", h) + ":" + String.format("%02d", Integer.parseInt(minutes)) + ":" + period);
		String daysOfWeek = cronExpression[5];
		// Only comma lists of upper-case three-letter names match. Ranges such as MON-FRI,
		// lower-case or numeric days, or "*" set no flag.
		String[] days = daysOfWeek.split(",");
		for (String day : days) {
			switch (day) {
			case "SUN":
				this.setAreBackupsScheduledSunday(true);
				break;
			case "MON":
				this.setAreBackupsScheduledMonday(true);
				break;
			case "TUE":
				this.setAreBackupsScheduledTuesday(true);
				break;
			case "WED":
				this.setAreBackupsScheduledWednesday(true);
				break;
			case "THU":
				this.setAreBackupsScheduledThursday(true);
				break;
			case "FRI":
				this.setAreBackupsScheduledFriday(true);
				break;
			case "SAT":
				this.setAreBackupsScheduledSaturday(true);
				break;
			}
		}
	}

	// Create the Quartz cron expression from the scheduled time and days
	public String deriveCronExpression() {
		// A null result means there is no time or no weekday selected. The time must have three
		// colon-separated parts or the indexing below throws; validate checks that format.
		if (null == this.getBackupScheduledTime()) {
			return null;
		}
		if (!this.isAreBackupsScheduledSunday() &&
			!this.isAreBackupsScheduledMonday() &&
			!this.isAreBackupsScheduledTuesday() &&
			!this.isAreBackupsScheduledWednesday() &&
			!this.isAreBackupsScheduledThursday() &&
			!this.isAreBackupsScheduledFriday() &&
			!this.isAreBackupsScheduledSaturday()) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		// 	0      1        2       3   4   5
		// second minute   hour  day month weekday
		// 0      0-59     0-23  ?    *    SUN-SAT
		String[] s = this.getBackupScheduledTime().split(":");
		String hour = s[0];
		String minute = s[1];
		String period = s[2];
		// Hours are 1-12, so convert to 24h
		int h = Integer.parseInt(hour);
		// Any period other than AM, in any letter case, counts as PM. So "12:00:AM" gives 0,
		// "07:30:AM" gives 7, "12:15:PM" gives 12 and "02:05:PM" gives 14.
		if ("AM".equalsIgnoreCase(period)) {
			// 12 AM is midnight = 0
			if (12 == h) {
				h = 0;
			}
		} else {
			if (12 != h) {
				h += 12;
			}
		}
		// The minute is copied as text, so "05" stays "05". For "02:05:PM" on Monday and Friday
		// the result is "0 05 14 ? * MON,FRI". Day-of-month is "?" because Quartz needs one of the
		// two day fields left unspecified.
		result.append("0 ");
		result.append(minute + " ");
		result.append(h + " ");
		result.append("? ");
		result.append("* ");		// Month
		// A comma goes before each day after the first, so the list never starts or ends with a
		// comma.
		StringBuilder days = new StringBuilder();
		if (this.isAreBackupsScheduledSunday()) {
			days.append("SUN");
		}
		if (this.isAreBackupsScheduledMonday()) {
			if (0 < days.length()) {
				days.append(",");
			}
			days.append("MON");
		}
		if (this.isAreBackupsScheduledTuesday()) {
			if (0 < days.length()) {
				days.append(",");
			}
			days.append("TUE");
		}
		if (this.isAreBackupsScheduledWednesday()) {
			if (0 < days.length()) {
				days.append(",");
			}
			days.append("WED");
		}
		if (this.isAreBackupsScheduledThursday()) {
			if (0 < days.length()) {
				days.append(",");
			}
			days.append("THU");
		}
		if (this.isAreBackupsScheduledFriday()) {
			if (0 < days.length()) {
				days.append(",");
			}
			days.append("FRI");
		}
		if (this.isAreBackupsScheduledSaturday()) {
			if (0 < days.length()) {
				days.append(",");
			}
			days.append("SAT");
		}
		result.append(days.toString());
		return result.toString();
	}

	/**
	 * Validate all fields of this config
	 * @throws PortfolioAdminFault for any errors
	 */
	public static void validate(BackupConfig config) throws PortfolioAdminFault {
		if (null == config) {
			PortfolioAdminFault.invalidParameter("config cannot be null.");
		}
		// First, validate the backup directory
		if (null != config.getBackupsDirectory()) {
			Path p = FileSystems.getDefault().getPath(config.getBackupsDirectory());
			// With NOFOLLOW_LINKS a symbolic link counts as existing even if its target is
			// missing; the isDirectory call below follows links.
			if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
				try {
					Files.createDirectories(p);
				} catch (IOException ioe) {
					PortfolioLog.warn(ioe);
					PortfolioAdminFault.invalidParameter("backup directory specified is not writable.");
				}
			}
			else {
				if (!Files.isDirectory(p)) {
					PortfolioAdminFault.invalidParameter("backup directory specified is not a directory.");
				}
				else {
					boolean notWritable = false;
					// Both the permission check and an actual file creation must succeed.
					if (Files.isWritable(p)) {
						// Try to create a file with a unique name and see if successful
						Path testFile = Paths.get(p.toString(), UUID.randomUUID().toString());
						try {
							if (!testFile.toFile().createNewFile()) {
								notWritable = true;
							}
						}
						catch (IOException | SecurityException e) {
							PortfolioLog.warn(e);
							notWritable = true;
						}
						finally {
							if (testFile.toFile().exists()) {
								testFile.toFile().delete();
							}
						}
					}
					else {
						notWritable = true;
					}
					if (notWritable) {
						PortfolioAdminFault.invalidParameter("backup directory specified is not writable.");
					}
				}
			}
		}
		else {
			// No directory specified; see what (if anything) the backup scheduler has as backup dir
			String backupDir = BackupRestoreScheduler.getBackupDir();
			// With no directory given, the config is filled in rather than reported. The
			// scheduler's directory is used first, then the manifest's backups directory as an
			// absolute path, and neither is tested for existence or write access.
			if (null != backupDir) {
				config.setBackupsDirectory(backupDir);
			}
			else {
				// Fall back to the default backups directory
				config.setBackupsDirectory(Manifest.getBackupsDirectory().getAbsolutePath());
			}
		}
		// A null time skips these checks. Otherwise there must be exactly three colon-separated
		// parts: hour 1 to 12, minute 0 to 59, and AM or PM in any case. "7:05:pm" passes, while
		// "07:60:PM", "00:30:AM" and "14:00" are reported as invalid.
		if (null != config.getBackupScheduledTime()) {
			String[] s = config.getBackupScheduledTime().split(":");
			if (3 != s.length) {
				PortfolioAdminFault.invalidParameter("invalid scheduled time format: " + config.getBackupScheduledTime());
			}
			String hour = s[0];
			String minute = s[1];
			String period = s[2];
			try {
				int i = Integer.parseInt(hour);
				if (1 > i || 12 < i) {
					PortfolioAdminFault.invalidParameter("invalid scheduled time format: " + config.getBackupScheduledTime());
				}
			}
			catch (NumberFormatException nfe) {
				PortfolioAdminFault.invalidParameter("invalid scheduled time format: " + config.getBackupScheduledTime());
			}
			try {
				int i = Integer.parseInt(minute);
				if (0 > i || 59 < i) {
					PortfolioAdminFault.invalidParameter("invalid scheduled time format: " + config.getBackupScheduledTime());
				}
			}
			catch (NumberFormatException nfe) {
				PortfolioAdminFault.invalidParameter("invalid scheduled time format: " + config.getBackupScheduledTime());
			}
			if (!period.equalsIgnoreCase("AM") &&
				!period.equalsIgnoreCase("PM")) {
				PortfolioAdminFault.invalidParameter("invalid scheduled time format: " + config.getBackupScheduledTime());
			}
		}
		// With the limit of 10, counts 1 to 10 pass and 0 or 11 are reported.
		if (1 > config.getBackupsRetainCount() ||
			MAX_BACKUP_RETAIN_COUNT < config.getBackupsRetainCount()) {
			PortfolioAdminFault.invalidParameter("backup retain count must be between 1 and " + MAX_BACKUP_RETAIN_COUNT + ", inclusive.");
		}
	}
}
