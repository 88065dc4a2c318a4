/*
 * Restores a server from a backup zip as a Quartz job: it shuts the server down, extracts and
 * checks the archive into a fresh directory under the backup folder, copies each part back into
 * place, and restarts the server. execute drives the run and reports the final state and fault to
 * the BackupRestoreScheduler singleton. doRestore chains the steps so that each one runs only if
 * every earlier one returned true. The state and fault fields are shared: the archive checks write
 * BAD_ARCHIVE into them, and execute keeps that fault rather than replacing it with
 * INTERNAL_ERROR. Files are copied through two visitor classes and a PermChanger that sets owner
 * and POSIX permissions on macOS only.
 */
package dalveza.portfolio.backup.v1;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.OSUtils;
import dalveza.portfolio.admin.postgresql.PostgreSQLAdminClient;
import dalveza.portfolio.backup.BackupRestoreScheduler;
import dalveza.portfolio.backup.BackupUtils;
import dalveza.portfolio.domain.GlobalSetting;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.dto.BackupRestoreStatus;
import dalveza.portfolio.util.PortfolioLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * The suppressed warning covers Quartz's deprecated StatefulJob interface, which marks this as a
 * job Quartz must not run concurrently.
 */
@SuppressWarnings("deprecation")
public class RestoreJob extends AbstractBackupRestoreJob implements
		StatefulJob {

	/**
	 * Strings in PosixFilePermissions.fromString form (owner, group, other), applied only on
	 * macOS. "rw-r--r--" is 0644, "rw-rw----" is 0660, and "rwxrwx---" is 0770.
	 */
	private static final String SYSTEM_FIELDS_POSIX_PERMS = "rw-rw-r--";
	private static final String KEYSTORE_POSIX_PERMS = "rw-rw----";
	private static final String CATALOG_SETTINGS_POSIX_PERMS = "rw-r--r--";
	private static final String BRANDING_POSIX_PERMS = "rw-r--r--";
	private static final String CUSTOM_PREVIEWS_POSIX_PERMS = "rw-r--r--";
	private static final String EXTRACTED_ARCHIVE_PERMS = "rwxrwx---";
	private static final String NETPUBLISH_SITES_POSIX_PERMS = "rw-r--r--";

	/**
	 * Holds only group and others read/write/execute bits, with no owner bits; used as the file
	 * attribute when creating extraction directories on macOS.
	 */
	private static final Set<PosixFilePermission> EXTRACT_PERMS;

	static {
		Set<PosixFilePermission> s = new HashSet<>();
		s.add(PosixFilePermission.OTHERS_EXECUTE);
		s.add(PosixFilePermission.OTHERS_READ);
		s.add(PosixFilePermission.OTHERS_WRITE);
		s.add(PosixFilePermission.GROUP_EXECUTE);
		s.add(PosixFilePermission.GROUP_READ);
		s.add(PosixFilePermission.GROUP_WRITE);
		EXTRACT_PERMS = Collections.unmodifiableSet(s);
	}

	/**
	 * Outcome of the current run, written by the archive checks and by execute; a null fault means
	 * no failure has been recorded yet.
	 */
	private BackupRestoreScheduler.BackupRestoreFault fault = null;
	private BackupRestoreStatus.BackupRestoreState state = null;

	/* (non-Javadoc)
	 * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		// The archive path is read from the trigger's data map under "backup.archive", not from
		// the job's map.
		final JobDataMap m = context.getTrigger().getJobDataMap();

		final Path backupFile = (Path) m.get("backup.archive");
		// Cleared so the reported outcome reflects only this run.
		fault = null;
		state = null;

		// NPE and existence checking
		if(null == backupFile || !backupFile.toFile().exists() || !backupFile.toFile().isFile()) {
			// This check runs before shutdown, so a missing archive fails the restore without
			// stopping the server.
			PortfolioLog.error("Backup archive not specified, does not exist or is not a file: " + backupFile);
			BackupRestoreScheduler.getInstance().setState(BackupRestoreStatus.BackupRestoreState.RESTORE_FAILED, BackupRestoreScheduler.BackupRestoreFault.BAD_ARCHIVE);
			return;
		}

		// If shutdown fails, doRestore is skipped, but the restart below is still attempted.
		if(!shutdownServer(Operation.restore)) {
			state = BackupRestoreStatus.BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreScheduler.BackupRestoreFault.LIFECYCLE_ERROR;
		}

		if(null == fault) {
			// A failure that already set a fault, such as BAD_ARCHIVE from the archive checks,
			// keeps it; any other failure becomes INTERNAL_ERROR.
			if(!doRestore(backupFile) && null == fault) {
				state = BackupRestoreStatus.BackupRestoreState.RESTORE_FAILED;
				fault = BackupRestoreScheduler.BackupRestoreFault.INTERNAL_ERROR;
			}
		}

		// Restart runs whether or not the restore worked. A failed restart overrides any earlier
		// fault with LIFECYCLE_ERROR, and only a clean restart with no fault yields
		// RESTORE_COMPLETE. For example, BAD_ARCHIVE followed by a good restart is reported as
		// RESTORE_FAILED with BAD_ARCHIVE.
		if(restartServer(Operation.restore)) {
			if(null == fault) {
				state = BackupRestoreStatus.BackupRestoreState.RESTORE_COMPLETE;
			}
		} else {
			state = BackupRestoreStatus.BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreScheduler.BackupRestoreFault.LIFECYCLE_ERROR;
		}

		BackupRestoreScheduler.getInstance().setState(state, fault);
	}

	/**
	 * Extraction and every archive check happen before any live file is overwritten, so a bad
	 * archive changes nothing. A step that fails after others have run leaves those earlier copies
	 * in place.
	 */
	private boolean doRestore(Path backupFile) {

		boolean success = true;

		BackupRestoreScheduler.getInstance().setState(BackupRestoreStatus.BackupRestoreState.RESTORE_RESTORE_DATA);

		ZipFile zip = null;
		Path unzipDir = null;

		// extract and verify contents

		try {
			// A random UUID name gives each run its own empty directory, so extracted files never
			// collide with an earlier extraction.
			unzipDir = Files.createDirectories(getBackupDir().resolve(UUID.randomUUID().toString()));
			if(OSUtils.isMac()) {
				// no access for others on the extraction directory
				getPermChanger(EXTRACTED_ARCHIVE_PERMS, true).chmod(unzipDir);
			}
			zip = new ZipFile(backupFile.toFile());
			success = verifyAndExtractBackupArchive(zip, unzipDir);
		} catch (IOException ioe) {
			success = false;
			PortfolioLog.error("Error opening backup archive", ioe);
		} finally {
			// Closed whether or not extraction succeeded; every later step reads only the
			// extracted copies under unzipDir.
			ZipFile.closeQuietly(zip);
		}

		if (success) {
			// Runs after extraction because it reads manifest.json from unzipDir rather than from
			// the zip.
			success = verifyAssetCapNotBreached(unzipDir);
		}

		// restore system fields

		if(success) {
			success = restoreSystemFields(unzipDir);
		}

		// restore keystore

		if(success) {
			success = restoreKeystore(unzipDir);
		}

		if(success) {
			success = restoreBranding(unzipDir);
		}

		// restore catalog settings

		if(success) {
			success = restoreCatalogSettings(unzipDir);
		}

		// merge properties from backup prefs into current prefs

		if(success) {
			success = restorePreferences(unzipDir);
		}

		// restore database

		if(success) {
			success = restoreDatabase(unzipDir);
		}

		if(success) {
			success = restoreElasticSearch(unzipDir);
		}

		if (success) {
			success = restoreCustomPreviews(unzipDir);
		}

		if (success) {
			success = restoreNetpublishSites(unzipDir);
		}

		// delete the extracted backup contents

		if(success) {
			try {
				// cleanDirectory removes the contents but leaves unzipDir itself. After any failed
				// step this is skipped, so the extracted files stay on disk.
				FileUtils.cleanDirectory(unzipDir.toFile());
			} catch (IOException e) {
				PortfolioLog.warn("Unable to delete extracted backup contents, administrator will need to manually delete: " + unzipDir);
			}
		}

		return success;
	}

	private boolean restoreSystemFields(Path unzipDir) {

		boolean success = true;

		// verifyArchiveContents has already confirmed this entry exists, so a failure here comes
		// from the copy or the permission change; any IOException fails the step.
		final Path systemFieldsFile = unzipDir.resolve("data/system-fields.xml");

		try {
			Files.copy(systemFieldsFile, getSystemFieldsFile(), StandardCopyOption.REPLACE_EXISTING);
			// On macOS the owner comes from the jbossUser file read in getPermChanger; a failure
			// to read it also lands in the catch below.
			PermChanger changer = getPermChanger(SYSTEM_FIELDS_POSIX_PERMS, true);
			if (null != changer) {
				changer.chmod(getSystemFieldsFile());
			}
		} catch (IOException ioe) {
			PortfolioLog.error("Error restoring system-fields.", ioe);
			success = false;
		}

		return success;
	}

	private boolean restoreKeystore(Path unzipDir) {

		boolean success = true;

		// The keystore gets group read/write and nothing for others, unlike the other restored
		// files.
		final Path keystoreFile = unzipDir.resolve("data/keystore");

		try {
			Files.copy(keystoreFile, getKeystoreFile(), StandardCopyOption.REPLACE_EXISTING);
			PermChanger changer = getPermChanger(KEYSTORE_POSIX_PERMS, true);
			if (null != changer) {
				changer.chmod(getKeystoreFile());
			}
		} catch (IOException ioe) {
			PortfolioLog.error("Error restoring keystore file.", ioe);
			success = false;
		}

		return success;
	}

	private boolean restorePreferences(Path unzipDir) {

		boolean success = true;

		final Path prefsFile = unzipDir.resolve("data/.preferences");

		// Values reach a new PreferencesManager through addDefaultPreference. A missing or
		// unreadable .preferences file fails the step through the IOException catch.
		PreferencesManager prefs = new PreferencesManager();

		try(final InputStream in = new FileInputStream(prefsFile.toFile())) {
			Properties p = new Properties();
			p.load(in);

			// copy only selected preferences from the backup

			// These keys are copied only when present in the archived preferences.
			String previewFolder = p.getProperty(GlobalSetting.defaultPreviewsFolder.getName());
			if(null != previewFolder) {
				prefs.addDefaultPreference(GlobalSetting.defaultPreviewsFolder.getName(), previewFolder);
			}

			String backupDir = p.getProperty("portfolio.backup.dir");
			if(null != backupDir) {
				prefs.addDefaultPreference("portfolio.backup.dir", backupDir);
			}

			String maxBackups = p.getProperty("portfolio.backup.max.backups");
			if(null != maxBackups) {
				prefs.addDefaultPreference("portfolio.backup.max.backups", maxBackups);
			}

			String backupsEnabled = p.getProperty("portfolio.backup.enabled");
			if(null != backupsEnabled) {
				prefs.addDefaultPreference("portfolio.backup.enabled", backupsEnabled);
			}

			String backupSchedule = p.getProperty("portfolio.backup.schedule");
			if(null != backupSchedule) {
				prefs.addDefaultPreference("portfolio.backup.schedule", backupSchedule);
			}

			String uploadFolder = p.getProperty(GlobalSetting.defaultUploadFolder.getName());
			if(null != uploadFolder) {
				prefs.addDefaultPreference(GlobalSetting.defaultUploadFolder.getName(), uploadFolder);
			}
		} catch (IOException ioe) {
			PortfolioLog.error("Error restoring preferences: ", ioe);
			success = false;
		}

		return success;
	}

	private boolean restoreCatalogSettings(Path unzipDir) {

		boolean success = true;

		// verifyArchiveContents requires at least one entry under this prefix. Each file is copied
		// to the same relative path under the catalog settings directory.
		final Path backupCatalogSettingsDir = unzipDir.resolve("data/catalog-settings/");

		try {
			Files.walkFileTree(backupCatalogSettingsDir,
					new RestoreFileVisitor(backupCatalogSettingsDir, Manifest.getCatalogSettingsDirectory().toPath(), getPermChanger(CATALOG_SETTINGS_POSIX_PERMS, true)));
		} catch (IOException e) {
			success = false;
			PortfolioLog.error("Error restoring branding assets.", e);
		}

		return success;
	}

	private boolean restoreBranding(Path unzipDir) {

		boolean success = true;

		final Path backupBrandingDir = unzipDir.resolve("data/branding/");

		// Branding is optional because the archive checks do not require it, so its absence counts
		// as success.
		if(!backupBrandingDir.toFile().exists() || !backupBrandingDir.toFile().isDirectory()) {
			PortfolioLog.info("No branding assets detected, skipping.");
			return true;
		}

		try {
			// This changer is built without an owner, so on macOS only permissions change and the
			// jbossUser file is not read.
			Files.walkFileTree(backupBrandingDir,
					new RestoreFileVisitor(backupBrandingDir, Manifest.getDataBrandingDirectory().toPath(), new PermChanger(BRANDING_POSIX_PERMS)));
		} catch (IOException e) {
			success = false;
			PortfolioLog.error("Error restoring branding assets.", e);
		}

		return success;
	}

	private boolean restoreElasticSearch(Path unzipDir) {
		boolean success = true;

		PortfolioLog.info("Starting elasticsearch restore.");

		try {
			// Builds a body of type "fs" whose settings location is the normalized extraction path
			// of data/es, registering a filesystem snapshot repository named backup that points at
			// the extracted search data.
			JSONObject o = new JSONObject();
			o.put("type",  "fs");
			JSONObject settings = new JSONObject();
			o.put("settings", settings);

			settings.put("location", unzipDir.normalize().resolve("data/es/"));

			sendToElasticSearch("PUT", "/_snapshot/backup", o.toString(), null, -1L);
			final String r = sendToElasticSearch("GET", "/_mapping", null, null, -1L);

			// indices must be closed before restoring; "{}" means there are no existing indices

			if(null != r && !"{}".equals(r)) {
				PortfolioLog.info("Closing pre-existing indices...");
				sendToElasticSearch("POST", "/_all/_close", "", null, -1L);
			}

			// Restores the snapshot named portfolio from that repository. wait_for_completion
			// makes the call return only after the restore finishes, so the step's result reflects
			// the finished restore.
			sendToElasticSearch("POST", "/_snapshot/backup/portfolio/_restore?wait_for_completion=true", "", null, -1L);

		} catch (Exception e) {
			// Any exception, including runtime ones, fails the step; the finally block only logs
			// the outcome.
			PortfolioLog.error("Error restoring elasticsearch indices", e);
			success = false;
		} finally {
			if (success) {
				PortfolioLog.info("Elasticsearch restore now complete.");
			} else {
				PortfolioLog.info("Elasticsearch restore did not complete successfully.");
			}
		}

		return success;
	}

	// Restore custom previews from the previews/ directory of unzipDir
	private boolean restoreCustomPreviews(Path unzipDir) {
		boolean success = true;

		try {
			// Both maps are filled by BackupUtils; only the first is read here, looked up by the
			// name of each subdirectory under previews/.
			Map<String,String> catGuidToPreviews = new HashMap<>();
			Map<String,String> catGuidToNumber = new HashMap<>();
			BackupUtils.getCatalogDataForCustomPreviews(catGuidToPreviews, catGuidToNumber);

			final Path previews = unzipDir.normalize().resolve("previews/");
			// listFiles returns null when previews/ is absent, which leaves the step successful
			// with nothing copied.
			final File[] subdirs = previews.toFile().listFiles();
			if (null != subdirs) {
				// Loose files and unmatched subdirectories are logged and skipped; only a
				// destination problem or a copy error fails the step.
				for (final File archiveDir : subdirs) {
					if (!archiveDir.isDirectory()) {
						PortfolioLog.warn("A file, not a directory, was found in the archive under previews/: " + archiveDir.getName());
						continue;
					}

					final String previewPath = catGuidToPreviews.get(archiveDir.getName());
					if (previewPath == null) {
						PortfolioLog.warn("A directory with no corresponding catalog information was found in the archive under previews/: " + archiveDir.getName());
						continue;
					}
					// An existing preview folder is merged into: its files stay unless the archive
					// holds one at the same relative path, which REPLACE_EXISTING overwrites.
					final File destinationDir = new File(previewPath);
					// merge custom previews together
					// so we only fail if a destination file exists but is not a directory
					if (!destinationDir.exists()) {
						if (!destinationDir.mkdirs()) {
							throw new Exception("unable to create disk preview location: " + destinationDir.getAbsolutePath());
						}
					} else if (destinationDir.isFile()) {
						throw new Exception("disk preview path exists, but is not a directory: " + destinationDir.getAbsolutePath());
					}

					// custom previews are stored on the disk in a structure mimicking the location
					// they were uploaded from by the user. root of a .zip file is a very simple example.
					// this must be recreated on restore.

					final CustomPreviewVisitor visitor = new CustomPreviewVisitor(archiveDir, destinationDir, getPermChanger(CUSTOM_PREVIEWS_POSIX_PERMS, true));
					Files.walkFileTree(archiveDir.toPath(), visitor);

					// The visitor records subfolder failures in its exception field and stops the
					// walk instead of throwing, so this rethrow turns them into a step failure.
					// IOExceptions from the copy itself propagate out of walkFileTree directly.
					if (visitor.exception != null) {
						throw visitor.exception;
					}
				}
			}
		} catch (Exception e) {
			PortfolioLog.error("error restoring custom previews", e);
			success = false;
		}

		return success;
	}

	/**
	 * Copies every regular file under archiveDir to the same relative path under destinationDir,
	 * creating subfolders as needed.
	 */
	private static class CustomPreviewVisitor extends SimpleFileVisitor<Path> {
		private Path archiveDir;
		private Path destinationDir;
		private PermChanger permChanger;
		/**
		 * Set when a destination subfolder cannot be created, and read by restoreCustomPreviews
		 * after the walk.
		 */
		public Exception exception = null;

		public CustomPreviewVisitor(final File archiveDir, final File destinationDir, PermChanger changer) {
			this.archiveDir = archiveDir.toPath();
			this.destinationDir = destinationDir.toPath();
			this.permChanger = changer;
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			// Links are not followed during the walk, so a link to a directory arrives here as a
			// file; isDirectory follows the link, and such entries are skipped.
			if (file.toFile().isDirectory()) {
				return FileVisitResult.CONTINUE;
			}
			// Example: with archiveDir /x/previews/abc, destinationDir /p and file
			// /x/previews/abc/sub/a.jpg, the relative part is sub/a.jpg and the destination is
			// /p/sub/a.jpg.
			final String sDestinationPath = this.destinationDir.toString() + this.destinationDir.getFileSystem().getSeparator() + this.archiveDir.relativize(file);
			final Path destinationPath = new File(sDestinationPath).toPath();

			// make sure the destination subdirectory exists
			destinationPath.getParent().toFile().mkdirs();
			// mkdirs returns false when the folder already exists, so existence is checked instead
			// of its result.
			if (!destinationPath.getParent().toFile().exists()) {
				exception = new Exception("unable to create preview subfolder: " + destinationPath.getParent());
				return FileVisitResult.TERMINATE;
			}

			Files.copy(file, destinationPath, StandardCopyOption.REPLACE_EXISTING);
			if (null != permChanger) {
				permChanger.chmod(destinationPath);
			}
			return FileVisitResult.CONTINUE;
		};

	}

	private boolean restoreDatabase(Path unzipDir) {

		boolean success = true;

		// verifyArchiveContents has already confirmed the dump entry. An IOException or
		// InterruptedException from pgRestore fails the step; other exception types are not caught
		// here.
		final Path p = unzipDir.resolve("db/dbdump.out");

		try {
			PortfolioLog.info("Starting database restore.");
			PostgreSQLAdminClient.pgRestore(p);
		} catch (InterruptedException | IOException e) {
			PortfolioLog.error("Error restoring database", e);
			success = false;
		} finally {
			if (success) {
				PortfolioLog.info("Database restore now complete.");
			} else {
				PortfolioLog.info("Database restore did not complete successfully.");
			}
		}

		return success;
	}

	private boolean restoreNetpublishSites(Path unzipDir) {

		boolean success = true;

		Path sitesDir = unzipDir.resolve("data/netpublish_sites/");
		// Netpublish sites are optional; when the path is absent the step succeeds without copying
		// anything.
		if (!sitesDir.toFile().exists()) {
			PortfolioLog.info("No netpublish sites detected, skipping.");
			return true;
		}

		try {
			Files.walkFileTree(sitesDir,
				new RestoreFileVisitor(sitesDir, Manifest.getNetpublishSiteDirectory().toPath(), getPermChanger(NETPUBLISH_SITES_POSIX_PERMS, true)));
		} catch (IOException e) {
			success = false;
			PortfolioLog.error("Error restoring netpublish sites.", e);
		}

		return success;
	}

	private boolean verifyAndExtractBackupArchive(ZipFile zip, Path unzipDir) {

		// The required-entry check runs first, so extraction never starts on an archive missing
		// the manifest, keystore or any other mandatory part.
		boolean success = verifyArchiveContents(zip);

		if(success) {
			try {
				final Enumeration<ZipArchiveEntry> entries = zip.getEntries();
				ZipArchiveEntry entry = null;
				String entryName = null;
				while(entries.hasMoreElements()) {
					entry = entries.nextElement();
					entryName = entry.getName();
					// Example: an entry named ../../etc/x joins to unzipDir/../../etc/x, which
					// normalizes outside unzipDir and aborts with BAD_ARCHIVE. Entries are checked
					// one by one, so entries before it have already been written.
					Path p = Paths.get(unzipDir.toString(), entryName);
					// reject entries that would be written outside the extraction directory
					if(!p.normalize().startsWith(unzipDir.normalize())) {
						throw new IOException("Archive entry outside of extraction directory: " + entryName);
					}
					// An archive may list a file before its folder or omit folder entries, so each
					// file's parent is created on demand.
					final Path dir = entry.isDirectory() ? p : p.getParent();
					if(OSUtils.isMac()) {
						Files.createDirectories(dir, PosixFilePermissions.asFileAttribute(EXTRACT_PERMS));
					} else {
						Files.createDirectories(dir);
					}
					if(entry.isDirectory()) {
						continue;
					}
					// Without REPLACE_EXISTING, a name repeated in the archive throws
					// FileAlreadyExistsException and the whole archive is treated as bad.
					Files.copy(zip.getInputStream(entry), p);
				}
			} catch (Exception e) {
				// Any exception here, including the path check above, records BAD_ARCHIVE in the
				// shared fields, and execute then reports that fault.
				PortfolioLog.error("Error extracting backup archive.", e);
				state = BackupRestoreStatus.BackupRestoreState.RESTORE_FAILED;
				fault = BackupRestoreScheduler.BackupRestoreFault.BAD_ARCHIVE;
				success = false;
			}
		}

		return success;
	}

	private boolean verifyAssetCapNotBreached(Path unzipDir) {

		try {
			// Compares the manifest's num-assets against the licence cap. A missing file,
			// malformed JSON or missing key all end in the catch and return false without setting
			// a fault, so execute reports INTERNAL_ERROR.
			Path manifestFilePath = unzipDir.resolve("manifest.json");
			BufferedReader br = Files.newBufferedReader(manifestFilePath, StandardCharsets.UTF_8);
			String manifestString = IOUtils.toString(br);
			JSONObject json = new JSONObject(manifestString);

			long numAssetsToRestore = json.getLong("num-assets");

			if (!LicenseUtils.isAssetCapReached(numAssetsToRestore)) {
				return true;
			} else {
				PortfolioLog.error("Error restoring from backup: maximum number of assets licensed exceeded.");
				return false;
			}

		} catch (Exception e) {
			PortfolioLog.error("Restore failed: Could not verify asset cap not breached.", e);
		}

		return false;
	}

	private boolean verifyArchiveContents(ZipFile zip) {

		// Checks run in a fixed order and stop at the first missing part, so the log names only
		// the first gap; each failure sets BAD_ARCHIVE.
		ZipArchiveEntry entry = zip.getEntry("manifest.json");
		if(null == entry) {
			PortfolioLog.error("Backup archive does not contain manifest.");
			state = BackupRestoreStatus.BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreScheduler.BackupRestoreFault.BAD_ARCHIVE;
			return false;
		}

		// check that we have the mandatory backup assets

		entry = zip.getEntry("data/system-fields.xml");
		if(null == entry) {
			PortfolioLog.error("Backup archive does not contain system-fields configuration.");
			state = BackupRestoreStatus.BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreScheduler.BackupRestoreFault.BAD_ARCHIVE;
			return false;
		}

		entry = zip.getEntry("data/keystore");
		if(null == entry) {
			PortfolioLog.error("Backup archive does not contain keystore.");
			state = BackupRestoreStatus.BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreScheduler.BackupRestoreFault.BAD_ARCHIVE;
			return false;
		}

		entry = zip.getEntry("data/.preferences");
		if(null == entry) {
			PortfolioLog.error("Backup archive does not contain preferences.");
			state = BackupRestoreStatus.BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreScheduler.BackupRestoreFault.BAD_ARCHIVE;
			return false;
		}

		final Enumeration<ZipArchiveEntry> entries = zip.getEntries();
		boolean hasCatalogSettings = false;
		boolean hasSearchBackup = false;
		// Directory contents are detected by entry-name prefix rather than by a single entry. The
		// loop stops once both prefixes have been seen, so it makes at most one pass over the
		// entries.
		while(entries.hasMoreElements() && (!hasCatalogSettings || !hasSearchBackup)) {
			entry = entries.nextElement();
			if(!hasCatalogSettings && entry.getName().startsWith("data/catalog-settings/")) {
				hasCatalogSettings = true;
			}
			if(!hasSearchBackup && entry.getName().startsWith("data/es/")) {
				hasSearchBackup = true;
			}
		}
		if(!hasCatalogSettings) {
			PortfolioLog.error("Backup archive does not contain catalog-settings.");
			state = BackupRestoreStatus.BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreScheduler.BackupRestoreFault.BAD_ARCHIVE;
			return false;
		}
		if(!hasSearchBackup) {
			PortfolioLog.error("Backup archive does not contain search index backup.");
			state = BackupRestoreStatus.BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreScheduler.BackupRestoreFault.BAD_ARCHIVE;
			return false;
		}

		entry = zip.getEntry("db/dbdump.out");
		if(null == entry) {
			PortfolioLog.error("Backup archive does not contain database backup assets.");
			state = BackupRestoreStatus.BackupRestoreState.RESTORE_FAILED;
			fault = BackupRestoreScheduler.BackupRestoreFault.BAD_ARCHIVE;
			return false;
		}

		return true;
	}

	/**
	 * Mirrors every file under searchDir into destinationDir at the same relative path,
	 * overwriting existing files. Directories are not copied as such, only created as parents of
	 * files, so empty directories are not recreated.
	 */
	private class RestoreFileVisitor extends SimpleFileVisitor<Path> {

		private Path searchDir;
		private Path destinationDir;
		private PermChanger permChanger;

		RestoreFileVisitor(Path searchDir, Path destinationDir, PermChanger changer) {
			this.searchDir = searchDir;
			this.destinationDir = destinationDir;
			this.permChanger = changer;
		}

	    @Override
	    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
	    	final Path relativePath = searchDir.relativize(file);
		    final Path destinationPath = destinationDir.resolve(relativePath);
		    // Parents are created only when the destination file is missing, since an existing
		    // file implies its parent exists. Example: catalog-settings/a/b.xml lands at
		    // destination/a/b.xml.
		    if(!Files.exists(destinationPath)) {
		    	Files.createDirectories(destinationPath.getParent());
		    }
			Files.copy(file, destinationPath, StandardCopyOption.REPLACE_EXISTING);
			if (null != permChanger) {
				permChanger.chmod(destinationPath);
			}
	        return FileVisitResult.CONTINUE;
	    }
	}

	/**
	 * Applies an owner and a permission string to a path on macOS only; on other systems chmod
	 * does nothing, so the POSIX strings above have no effect there.
	 */
	private static class PermChanger {
		private String owner = null;
		private String perms = null;

		PermChanger(final String perms) {
			this.perms = perms;
		}

		PermChanger(final String perms, final String owner) {
			this.owner = owner;
			this.perms = perms;
		}

		public void chmod(Path p) throws IOException {
			if(OSUtils.isMac()) {
				if(null != owner) {
					UserPrincipalLookupService userLookup = FileSystems.getDefault().getUserPrincipalLookupService();
					UserPrincipal user = userLookup.lookupPrincipalByName(owner);
					Files.setOwner(p, user);
				}
				// The owner is set before the permissions; a null owner leaves ownership
				// unchanged.
				Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(perms));
			}
		}
	}

	/**
	 * Always returns a new PermChanger. The owner is filled only when usePortfolioUser is true on
	 * macOS: it is read from the jbossUser file under the admin server home and trimmed, so a
	 * trailing newline is dropped. A missing file raises IOException here, before any chmod
	 * happens.
	 */
	private static PermChanger getPermChanger(String posixPerms, boolean usePortfolioUser) throws IOException {

		PermChanger pc = null;

		String owner = null;

		if(usePortfolioUser && OSUtils.isMac()) {
			final File jbossUserFile = new File(Manifest.getAdminServerHome(), "jbossUser");
			final byte[] encoded = Files.readAllBytes(jbossUserFile.toPath());
			owner = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(encoded)).toString().trim();
		}

		pc = new PermChanger(posixPerms, owner);

		return pc;
	}
}
