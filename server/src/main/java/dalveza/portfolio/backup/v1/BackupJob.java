/*
 * Runs one backup as a Quartz job: it refuses to start while another backup or restore is in
 * progress, checks that the backup directory has room for an estimated size, shuts the server
 * down, writes a timestamped zip archive, and restarts the server. The archive holds a PostgreSQL
 * dump and an Elasticsearch filesystem snapshot, each first written to a temporary path in the
 * backup directory, plus branding, catalog settings, custom previews, keystore, preferences,
 * system fields, a JSON manifest and netpublish sites. Each stage returns a boolean, and a later
 * stage runs only while every earlier one succeeded and the volatile interrupted flag is clear.
 * Progress, the final state and any fault are reported through the BackupRestoreScheduler
 * singleton. After a completed backup, the oldest archives beyond the retain count are deleted.
 * interrupt() sets the flag and cancels a running pg_dump, so cancellation takes effect at the
 * next check.
 */
package dalveza.portfolio.backup.v1;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.OSUtils;
import dalveza.esp.util.ProductImplLookup;
import dalveza.portfolio.admin.postgresql.PostgreSQLAdminClient;
import dalveza.portfolio.backup.BackupRestoreScheduler;
import dalveza.portfolio.backup.BackupRestoreScheduler.BackupRestoreFault;
import dalveza.portfolio.backup.BackupUtils;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.preferences.PortfolioPreferencesInitializer;
import dalveza.portfolio.server.dto.BackupRestoreStatus.BackupRestoreState;
import dalveza.portfolio.util.AssetFieldsReader;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PreviewUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.compress.archivers.zip.GeneralPurposeBit;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/** Execute a backup.
 */

public class BackupJob extends AbstractBackupRestoreJob implements InterruptableJob
{

	private static final String DEFAULT_SERVER_VERSION = "1.0";  
	private static final String SERVER_VERSION; 
	static 
	{
		// Starts from the default so that a failed lookup still leaves a value to assign to the
		// final field below.
		String v = DEFAULT_SERVER_VERSION; 
		try
		{
			// Reads the product version properties through the shared lookup; any exception here
			// is logged and the default stays.
			Properties versionProperties = (Properties) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.SERVER_VERSION_PROPERTIES);
			
			v = versionProperties.getProperty("version.product.esp", "");
		}
		catch (Exception e)
		{
			PortfolioLog.error("Error getting portfolio version, default to: " + DEFAULT_SERVER_VERSION, e);
		}
		
		SERVER_VERSION = v; 
	}
	
	/**
	 * Written into manifest.json as backup-format-version, separately from the server version.
	 */
	private static final String BACKUP_FORMAT_VERSION = "1.0";
	
	// TODO: make configurable: 
	private static final int ES_POLLING_INTERVAL_MS = 2000;
	
	/**
	 * Used before the free-space check. Thread interruption during this pause is swallowed;
	 * cancellation relies on the interrupted flag instead.
	 */
	private static final int BACKUP_PREFLIGHT_PAUSE_MS = 2000;
	
	/**
	 * Written by interrupt() and read by the thread running the job, hence volatile; every stage
	 * checks it before starting work.
	 */
	private volatile boolean interrupted = false;

	@Override 
	public void execute(JobExecutionContext context) throws JobExecutionException
	{		
		BackupRestoreFault fault = null; 
		BackupRestoreState state = null; 
		
		// A second trigger that fires while a job is running returns here without changing the
		// scheduler state.
		if (BackupRestoreScheduler.getInstance().inProgress())
		{
			PortfolioLog.info("Cancelling backup job, a previously scheduled backup/restore job is already in progress.");
			return ;
		} 
		
		BackupRestoreScheduler.getInstance().setState(BackupRestoreState.BACKUP_PREFLIGHT);

		// preflightBackup returns false both when space is short and when the job was interrupted,
		// so the flag decides which outcome is reported. Any other preflight failure, including an
		// exception while sizing, is reported as INSUFFICIENT_SPACE.
		if (! preflightBackup())
		{
			if (interrupted)
			{
				state = BackupRestoreState.BACKUP_CANCELLED;
				fault = null;
			}
			else
			{
				state = BackupRestoreState.BACKUP_FAILED;
				fault = BackupRestoreFault.INSUFFICIENT_SPACE;
			}
						
			BackupRestoreScheduler.getInstance().setState(state, fault);
			
			return ;
		}
		
		// shutdown server: 
		if (! shutdownServer(Operation.backup))
		{
			state = BackupRestoreState.BACKUP_FAILED;
			fault = BackupRestoreFault.LIFECYCLE_ERROR;			
		}
		
		// Stays null when shutdown or file naming failed; deletePathIfExistsAndWarn tolerates
		// null, so the cleanup branches below need no extra checks.
		Path backupArchive = null; 

		// create backup archive if everything is in order so far:
		if (null == fault)
		{
			try
			{
				// Only computes a path in the backup directory; the file itself is first created
				// when doBackup opens the zip stream.
				backupArchive = getNewBackupFile();				
			}
			catch (EspException ese)
			{
				PortfolioLog.error("Error creating backup file", ese);
				state = BackupRestoreState.BACKUP_FAILED;
				fault = BackupRestoreFault.INTERNAL_ERROR;
			}				
		}
		
		if (null == fault && ! doBackup(backupArchive))
		{
			state = BackupRestoreState.BACKUP_FAILED;
			fault = BackupRestoreFault.INTERNAL_ERROR;
		}
		
		// restart server:
		if (restartServer(Operation.backup))
		{
			// Cancellation wins over any fault, and the partially written or complete archive is
			// removed.
			if (interrupted)
			{			
				state = BackupRestoreState.BACKUP_CANCELLED;
				fault = null;
				deletePathIfExistsAndWarn(backupArchive);
			}
			else if (null == fault)
			{
				state = BackupRestoreState.BACKUP_COMPLETE;
				BackupRestoreScheduler.setLastCompletedDate(ISO8601.dateToString(new Date()));
				BackupRestoreScheduler.setLastCompletedBackupFileName(backupArchive.getFileName().toString());
				
				// COMPLETE is published before culling, and the final setState below publishes it
				// again with a null fault.
				BackupRestoreScheduler.getInstance().setState(BackupRestoreState.BACKUP_COMPLETE);
				cullBackups();
			}
			else
			{
				deletePathIfExistsAndWarn(backupArchive);
			}
			
		}
		else
		{
			// A failed restart always ends as LIFECYCLE_ERROR. The archive is removed only if it
			// was the backup itself that failed; an archive from a successful backup is kept.
			state = BackupRestoreState.BACKUP_FAILED;
			if (BackupRestoreFault.INTERNAL_ERROR.equals(fault))
				deletePathIfExistsAndWarn((backupArchive));
			fault = BackupRestoreFault.LIFECYCLE_ERROR;
		}
		
		BackupRestoreScheduler.getInstance().setState(state, fault);
	}
		
	
	/**
	 * Estimates the bytes the backup needs, publishes both the available and the required figures
	 * to the scheduler, and returns true only if there is enough space and no interruption.
	 */
	private boolean preflightBackup()
	{
		boolean success = true; 
		
		// initialize job to have something to show in the UI for the beginning of the job:
		final long minimumBackupSize = 10*1000*1000; 
		// Worked example: 10,000,000 minimum + 0 previews + 50,000,000 index bytes + 1,000 records
		// × 2,500 = 62,500,000 bytes required.
		long spaceRequired = minimumBackupSize;
		
		// Short pause before checking space: 
		try { Thread.sleep(BACKUP_PREFLIGHT_PAUSE_MS); } catch (InterruptedException ignore) { }		

		// Check space available: 
		try
		{
			// Free space is measured on the file store that holds the backup directory, which is
			// also where the temporary dump and snapshot files go.
			FileStore store = Files.getFileStore(getBackupDir()); 			
			
			long usableSpace = store.getUsableSpace();
			
			BackupRestoreScheduler.getInstance().setSpaceAvailable(usableSpace);		

			spaceRequired += (sizeCustomPreviews());
			spaceRequired += (elasticSearchIndexSize()); 
			spaceRequired += (estimatedUncompressedDatabaseSize());
			spaceRequired += sizeNetpublishSites();
			
			BackupRestoreScheduler.getInstance().setSpaceRequired(spaceRequired);
			
			if (spaceRequired > usableSpace)
			{
				success = false;

				PortfolioLog.error("Insufficient storage space for backup. " 
						+ String.valueOf(spaceRequired)
						+ " bytes needed, "
						+ String.valueOf(usableSpace)
						+ " bytes available.");
			}
			else
			{
				PortfolioLog.info("Estimated backup size "
						+ String.valueOf(spaceRequired)
						+ " bytes. "
						+ String.valueOf(usableSpace)
						+ " bytes available.");
			}
		}
		catch (Exception e)
		{
			success = false;
			PortfolioLog.error("Error checking space for backup. ", e);
		}
				
		// An interruption during the pause or the sizing queries turns an otherwise successful
		// check into false.
		return (success && ! interrupted);
	}

	/**
	 * Creates the temporary dump file and snapshot folder, fills them, streams everything into the
	 * archive in a fixed order, and always tries to remove the temporaries at the end. Returns
	 * false on the first failing stage or on interruption.
	 */
	private boolean doBackup(Path backupArchive)
	{
		boolean success = true; 

		// Create backup folder and zip file
		Path dbBackupTmpFile = null;
		Path elasticSearchBackupTmpFolder = null;
		
		// Every branch of this method runs under this single state; the stages below do not
		// publish finer progress.
		BackupRestoreScheduler.getInstance().setState(BackupRestoreState.BACKUP_BACKING_UP_DATA);

		try 
		{
			dbBackupTmpFile = getPgDumpFile();
		}
		catch (IOException ioe) 
		{
			success = false; 
			PortfolioLog.error("Error creating database dump file for backup.", ioe);
		}
		
		if (!interrupted && success)
		{

			// ----------------------------------------------
			// Get DB dump
			// ----------------------------------------------
			PortfolioLog.info("Starting database backup.");
			
			// pg_dump writes into the temporary file; interrupt() can cancel it through
			// PostgreSQLAdminClient.cancelPgDump.
			success = PostgreSQLAdminClient.pgDump(dbBackupTmpFile);
			
			if (success && !interrupted)
			{
				PortfolioLog.info("Database backup now complete.");
			}
			else if (interrupted )
			{
				PortfolioLog.info("Database backup was interrupted.");
			}
			else 
			{
				PortfolioLog.info("Database backup did not complete successfully.");
			}
		}
		

		try
		{ 
			// The snapshot folder is created even when the dump stage failed, so that the cleanup
			// below has consistent paths to remove.
			elasticSearchBackupTmpFolder = getElasticSearchTmpBackupFolder(); 
		}
		catch (IOException ioe) 
		{ 
			success = false; 
			PortfolioLog.error("Error creating elasticsearch backup folder.", ioe); 
		}
		
		if (!interrupted && success)
		{
			// ----------------------------------------------
			// Make ElasticSearch backup
			// ----------------------------------------------
			PortfolioLog.info("Starting elasticsearch snapshot.");
			
			// Elasticsearch writes the snapshot into this folder itself, so the folder must be
			// reachable by the search server process.
			success = makeElasticSearchBackup(elasticSearchBackupTmpFolder);
			
			if (success && !interrupted)
			{
				PortfolioLog.info("Elasticsearch snapshot now complete.");
			}
			else if (interrupted )
			{
				PortfolioLog.info("Elasticsearch snapshot was interrupted.");
			}
			else 
			{
				PortfolioLog.info("Elasticsearch snapshot did not complete successfully.");
			}
		}
		
		if (!interrupted && success)
		{
			// The archive file is created here. On failure or interruption, the try-with-resources
			// still closes it, leaving a partial zip that execute deletes.
			try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(backupArchive.toFile()))
			{		
				// ----------------------------------------------
				// Add branding assets 
				// ----------------------------------------------
				if (!interrupted)
					success = addBrandingAssets (zip);
				
				// ----------------------------------------------
				// Add catalog-settings folder 
				// ----------------------------------------------
				if (!interrupted && success)
					success = addCatalogSettings (zip);
				
				// ----------------------------------------------
				// Add DB backup to archive 
				// ----------------------------------------------
				if (!interrupted && success)
					success = addDbBackup (zip, dbBackupTmpFile);
								
				// -----------------------------------------------------------------------------
				// Add Custom Preview resources in elasticsearch to backup archive
				// -----------------------------------------------------------------------------
				if (!interrupted && success)
					success = addBackupCustomPreviews (zip);
				
				// ----------------------------------------------
				// Add ES backups to archive 
				// ----------------------------------------------
				if (!interrupted && success)
					success = addElasticSearchBackup (zip, elasticSearchBackupTmpFolder);
				
				// ----------------------------------------------
				// Add keystore to archive
				// ----------------------------------------------
				if (!interrupted && success)
					success = addKeystore (zip);
				
				// ----------------------------------------------
				// Add preferences to archive
				// ----------------------------------------------
				if (!interrupted && success)
					success = addPreferences (zip);
				
				// ----------------------------------------------
				// Add system fields to archive
				// ----------------------------------------------
				if (!interrupted && success)
					success = addSystemFields (zip);
				
				// ----------------------------------------------
				// Add manifest
				// ----------------------------------------------
				if (!interrupted && success)
					success = addManifestToBackup(zip);
				
				// ----------------------------------------------
				// Add netpublish sites
				// ----------------------------------------------
				if (!interrupted && success)
					success = addNetpublishSites(zip);
				
				if (!interrupted && success)
					zip.flush();
			}
			catch (IOException ioe)
			{
				success = false; 
				PortfolioLog.error("Error creating backup", ioe);
			}
			finally
			{
				if (!success)
					PortfolioLog.error("Error adding files to backup archive.");
				
				if (interrupted)
					PortfolioLog.info("Backup archive creation interrupted.");
			}
		}

		// Runs whether or not the archive was built, so temporaries do not accumulate in the
		// backup directory; a cleanup error is only logged and does not change the result.
		try
		{
			if (null != dbBackupTmpFile)
				Files.deleteIfExists(dbBackupTmpFile);
			
			if (null != elasticSearchBackupTmpFolder)
				dalveza.esp.util.FileUtils.deleteFolderStructure(elasticSearchBackupTmpFolder.toFile(), true);
		}
		catch (IOException ioe)
		{
			PortfolioLog.warn("Error cleaning up backup temp file: ", ioe);
		}
		
		return success;
	}
	
	/**
	 * Called by Quartz on another thread. It only sets the flag and cancels pg_dump; stages
	 * already under way, such as a zip copy, finish before the flag is seen.
	 */
	@Override
	public void interrupt() throws UnableToInterruptJobException
	{
		interrupted = true;
		PostgreSQLAdminClient.cancelPgDump();
	}
	
	
	// Get a temporary file to send to pg_dump: 
	// TODO: rethink tmp folder location
	private Path getPgDumpFile() throws IOException
	{
		// A random UUID keeps concurrent or leftover temp files from colliding; the leading dot
		// marks the name as hidden on Unix-like systems.
		String name = UUID.randomUUID().toString();
		
		Path backupDir = getBackupDir(); 
		
		// createFile fails if the path already exists, which surfaces as an IOException in
		// doBackup.
		return Files.createFile(backupDir.resolve("." + name + ".tmp"));
	}
	
	// Get a temporary folder to send to elastic search backup: 
	// TODO: rethink tmp folder location
	private Path getElasticSearchTmpBackupFolder() throws IOException
	{
		String name = UUID.randomUUID().toString();
		// Created directly in the backup directory, so it is covered by the space check in
		// preflightBackup.
		Path result =  Files.createDirectories(getBackupDir().resolve(name));
		// On Mac, open up the folder permissions
		if (OSUtils.isMac())
		{
			// On macOS the folder is made world-writable so another process can write the snapshot
			// into it.
			Files.setPosixFilePermissions(result, 
					PosixFilePermissions.fromString("rwxrwxrwx"));
		}
		
		return result;
	}
	
	// Get a new backup file that we wish to create (the output of the job): 
	private Path getNewBackupFile() throws EspException
	{		
		// Zero-padded fields from year down to millisecond make the lexical order of file names
		// match creation order, which cullBackups relies on; hyphens stand in for colons in the
		// time part.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss.SSS'Z'");
		
		Date d = new Date();
		
		String ts = sdf.format(d);
				
		// Names match the portfolio_*.zip glob used by cullBackups.
		Path backupFile = getBackupDir().resolve("portfolio_" + ts + ".zip");
		
		return backupFile;
	}

	/**
	 * Copies every file under the branding data directory into data/branding/. A missing or null
	 * directory is not an error and yields true.
	 */
	private boolean addBrandingAssets(ZipArchiveOutputStream zip)
	{
		boolean success = true;
		File brandingDir = Manifest.getDataBrandingDirectory();
				
		if (null != brandingDir && brandingDir.exists())
		{
			try 
			{ 			
				Files.walkFileTree(brandingDir.toPath(), 
						new BackupFileVisitor(zip, brandingDir.toPath(), "data/branding/"));
			} 
			catch (IOException ioe) 
			{
				success = false; 
				PortfolioLog.error("Error backing up branding resources.", ioe);
			}
		}

		
		return success;
	}
	
	/**
	 * After copying, deletes the snapshot folder itself, whether or not the copy succeeded.
	 */
	private boolean addElasticSearchBackup(ZipArchiveOutputStream zip, Path tmpFolder)
	{
		boolean success = true;
		
		if (tmpFolder.toFile().exists())
		{
			try
			{
				Files.walkFileTree(tmpFolder, new BackupFileVisitor(zip, tmpFolder, "data/es/"));
			}
			catch (IOException ioe)
			{
				success = false;
				PortfolioLog.error("Error writing elasticsearch data to archive", ioe);
			}
			dalveza.esp.util.FileUtils.deleteFolderStructure(tmpFolder.toFile(), true);
		}

		return success; 
	}
	
	/**
	 * Same pattern as branding, mapping the catalog settings directory onto
	 * data/catalog-settings/.
	 */
	private boolean addCatalogSettings(ZipArchiveOutputStream zip)
	{
		boolean success = true;
		File dir = Manifest.getCatalogSettingsDirectory();
				
		if (null != dir && dir.exists())
		{
			try 
			{ 
				Files.walkFileTree(dir.toPath(), new BackupFileVisitor(zip, dir.toPath(), "data/catalog-settings/"));
			} 
			catch (IOException ioe) 
			{
				success = false; 
				PortfolioLog.error("Error backing up catalog settings.", ioe);
			}
		}
		
		return success;
	}
	
	/**
	 * Asset reader that, for each asset id, copies that asset's still preview file into the
	 * archive under previews/<catalogId>/, keeping its path relative to the catalog's preview
	 * root.
	 */
	private static class CustomPreviewSaver extends AssetFieldsReader
	{
		
		public CustomPreviewSaver(String catalogId, ZipArchiveOutputStream zip, String previewPath)
		{
			this.zip = zip; 
			this.previewPath = new File(previewPath).toPath();
			archivePrefix = "previews/" + catalogId + "/";
		}
		
		@Override 
		protected boolean getFieldValues(String key, Object val)
		{
			boolean result = true;
			
			if (("_id").equals(key))
			{
				// The _id value is parsed as a long record id; a non-numeric id throws
				// NumberFormatException out of this reader.
				File preview = PreviewUtils.getStillPreviewFileForRid(Long.valueOf(val.toString()), previewPath.toString());
				
				if (preview.exists())
				{
					// Static access to addFileToZip and getArchiveEntry is needed because this
					// nested class is static and has no enclosing instance.
					result = BackupJob.addFileToZip(BackupJob.getArchiveEntry(archivePrefix + previewPath.relativize(preview.toPath()).toString()), 
							preview.toPath(), zip); 
				}
			}
			
			return result; 
		}
		
		ZipArchiveOutputStream zip;
		Path previewPath;
		String archivePrefix;
	}
	
	/**
	 * Reader with the same id-to-file lookup as CustomPreviewSaver, but it only adds the sizes of
	 * existing preview files to a running total, for the preflight estimate.
	 */
	private static class CustomPreviewSizer extends AssetFieldsReader
	{
		
		public CustomPreviewSizer(String catalogId, String previewPath)
		{
			this.previewPath = new File(previewPath).toPath();
		}
		
		public long getCumulativeSize()
		{
			return cumulativeSizeOfPreviews; 
		}
		
		@Override 
		protected boolean getFieldValues(String key, Object val)
		{
			boolean result = true;
			
			if (("_id").equals(key))
			{
				File preview = PreviewUtils.getStillPreviewFileForRid(Long.valueOf(val.toString()), previewPath.toString());
				
				if (preview.exists())
				{
					cumulativeSizeOfPreviews += org.apache.commons.io.FileUtils.sizeOf(preview);					
				}
			}
			
			return result; 
		}
		
		
		private long cumulativeSizeOfPreviews = 0; 
		private Path previewPath;
		
	}
	
	// Query for assets whose Flags value is at least 8:
	private String getCustomPreviewsQuery() throws JSONException
	{

		// Builds {"filter":{"range":{"Flags":{"gte":"8"}}},"fields":[]}; the empty fields array is
		// sent along with the filter.
		JSONObject wrappedQuery = new JSONObject();

		JSONObject query = new JSONObject();

		wrappedQuery.put("filter", query);

		JSONArray fields = new JSONArray();
		wrappedQuery.put("fields", fields);

		JSONObject rangeField = new JSONObject();
		query.put("range", rangeField);
		JSONObject range = new JSONObject();
		rangeField.put("Flags", range);
		range.put("gte", "8");

		return wrappedQuery.toString();
	}
	
	/**
	 * Template for walking the custom previews of every catalog: for each catalog it builds a
	 * reader, scrolls the catalog's asset index with the Flags query, then calls postProcess.
	 * Non-static, so it reads the job's interrupted flag directly.
	 */
	private abstract class CustomPreviewsProcessor<T>
	{
		public T process()
		{
			try
			{
				Map<String, String> catGuidToPreviews = new HashMap<String, String>();
				Map<String, String> catGuidToNumber = new HashMap<String, String>();
				// Fills both maps keyed by catalog GUID: one to the catalog's preview folder path,
				// one to the number used in the index name.
				BackupUtils.getCatalogDataForCustomPreviews(catGuidToPreviews, catGuidToNumber);
	
				for (String guid : catGuidToPreviews.keySet())
				{
					// Interruption is checked only between catalogs; a catalog already being
					// scrolled is finished first.
					if (interrupted)
					{
						result = interruptedResult();
						break;
					}
					String previewPath = catGuidToPreviews.get(guid);
					reader = getAssetFieldsReader(guid, previewPath);
					// Index path example: a GUID mapped to number 3 yields /cat_3/asset/.
					new ElasticSearch.ProcessAssetsByScrolling("/cat_" + catGuidToNumber.get(guid) + "/" + "asset" + "/", getCustomPreviewsQuery(), ES_POLLING_INTERVAL_MS, reader).process();					
					postProcess();
				}
			}
			catch (Exception e)
			{
				PortfolioLog.error(e);
				// Any exception, including one from a single catalog, replaces the result with
				// failureResult and stops the loop.
				result = failureResult();
			}
			return result;
		}
		
		protected abstract AssetFieldsReader getAssetFieldsReader(String catalogId, String previewPath); 
		
		protected abstract T defaultResult();
		
		protected abstract T interruptedResult();
		
		protected abstract T failureResult(); 
		
		protected void postProcess() {}
		
		/**
		 * Runs during superclass construction, before subclass fields are assigned, so a
		 * defaultResult override must not depend on subclass fields.
		 */
		protected T result = defaultResult();
		protected AssetFieldsReader reader = null;
	}
	
	/**
	 * Copies previews into the archive; the result is true unless an exception was caught or the
	 * job was interrupted between catalogs.
	 */
	private class BackupCustomPreviewsProcessor extends CustomPreviewsProcessor<Boolean>
	{
		public BackupCustomPreviewsProcessor(ZipArchiveOutputStream zip)
		{
			super();
			this.zip = zip;
		}

		@Override
		protected AssetFieldsReader getAssetFieldsReader(String catalogId, String previewPath)
		{
			return new CustomPreviewSaver(catalogId, zip, previewPath);
		}

		@Override
		protected Boolean defaultResult()
		{
			return true;
		}

		@Override
		protected Boolean interruptedResult()
		{
			return false;
		}

		@Override
		protected Boolean failureResult()
		{
			return false;
		}
		
		private ZipArchiveOutputStream zip;		
	}
	
	/**
	 * Adds preview sizes across catalogs. An interruption keeps the total gathered so far, while
	 * an exception resets it to zero.
	 */
	private class SizeCustomPreviewsProcessor extends CustomPreviewsProcessor<Long>
	{

		@Override
		protected AssetFieldsReader getAssetFieldsReader(String catalogId, String previewPath)
		{
			return new CustomPreviewSizer(catalogId, previewPath);
		}

		@Override
		protected Long defaultResult()
		{
			return 0L;
		}

		@Override
		protected Long interruptedResult()
		{
			return result;
		}

		@Override
		protected Long failureResult()
		{
			return 0L;
		}
		
		protected void postProcess() 
		{
			// Example: catalogs with 3,000,000 and 5,000,000 bytes of previews leave result at
			// 8,000,000. The cast holds because getAssetFieldsReader always returns a
			// CustomPreviewSizer.
			result += ((CustomPreviewSizer)reader).getCumulativeSize();
		}
		
	}
	
	private boolean addBackupCustomPreviews(ZipArchiveOutputStream zip)
	{
		return (new BackupCustomPreviewsProcessor(zip)).process().booleanValue(); 
	}
	
	private long sizeCustomPreviews()
	{
		return (new SizeCustomPreviewsProcessor()).process().longValue();
	}
	
	/**
	 * Adds the sizes of all regular files under the netpublish sites directory. If the walk fails,
	 * the total gathered so far is returned.
	 */
	private long sizeNetpublishSites()
	{		
		// An AtomicLong is used as a mutable holder that the anonymous visitor can update, since
		// captured locals must be effectively final.
		final AtomicLong size = new AtomicLong(0);
		
		File sitesDir = Manifest.getNetpublishSiteDirectory();
		
		if (null != sitesDir && sitesDir.exists() && sitesDir.isDirectory())
		{
			try 
			{ 
				Files.walkFileTree(sitesDir.toPath(), new SimpleFileVisitor<Path>()
				{
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
					{
						
						size.addAndGet(attrs.size());
						return super.visitFile(file, attrs);
					}
				}
				);
			} 
			catch (IOException ioe) 
			{
				PortfolioLog.error("Error calculating size of netpublish sites directory", ioe);
			}
		}
		
		return size.longValue();
	}

	
	// Utility for debugging one part of the backup, the custom preview store: 
	public static void debugBackupCustomPreviews() throws Exception
	{
		// Runs outside the scheduler and without a server shutdown, writing a new archive in the
		// backup directory that holds only the custom previews.
		BackupJob job = new BackupJob();
		
		Path archive = job.getNewBackupFile();
		
		try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(archive.toFile()))
		{
			job.addBackupCustomPreviews(zip);
		}
	}
	
	private boolean addDbBackup(ZipArchiveOutputStream zip, Path dbDump)
	{
		// The archive stores the dump under a fixed name, whatever the temporary file was called.
		return addFileToZip(getArchiveEntry("db/dbdump.out"), dbDump, zip);
	}	
	
	private boolean addKeystore(ZipArchiveOutputStream zip)
	{
		return addFileToZip(getArchiveEntry("data/keystore"), getKeystoreFile(), zip);
	}
	
	private boolean addPreferences(ZipArchiveOutputStream zip)
	{
		boolean success = true;
		// An explicit system property for the file-based preferences location wins; otherwise the
		// initializer's location is used.
		String systemPrefsFile = System.getProperty("dalveza.esp.preferences.FileBasedPreferencesFactory.file");
		
		if (null == systemPrefsFile)
		{
			systemPrefsFile = PortfolioPreferencesInitializer.getPreferencesFile();
			if (null == systemPrefsFile)
			{
				success = false; 
				PortfolioLog.error("Could not determine preferences location for backup."); 
			}
		}
		
		Path prefsFile = null; 
		
		if (success)
		{
			prefsFile = Paths.get(systemPrefsFile);
			
			// A missing preferences file fails the backup rather than producing an archive without
			// it.
			if (!prefsFile.toFile().exists())
			{
				success = false; 
				PortfolioLog.error("Preferences do not exist for backup."); 
			}

			if (success)
				success = addFileToZip(getArchiveEntry("data/.preferences"), prefsFile, zip);
		}
		
		return success;
	}	
	
	private boolean addManifestToBackup(ZipArchiveOutputStream zip)
	{
		boolean success = true;		
		String manifest = null;
		long numAssets = 0; 
				
		try
		{  
			// If the asset count cannot be read, the manifest still records num-assets as 0.
			numAssets = LicenseUtils.getTotalAssetCount();
		}
		catch (Exception e1)
		{ 
			PortfolioLog.warn("Could not get asset count");
		}

		try
		{ 
			JSONObject mf = new JSONObject(); 

			mf.put("portfolio-version", SERVER_VERSION);			
			mf.put("created", ISO8601.dateToString(new Date()));
			mf.put("backup-format-version", BACKUP_FORMAT_VERSION);
			mf.put("num-assets", numAssets);
			// Pretty-printed with an indent of two spaces.
			manifest = mf.toString(2);			
		}
		catch (JSONException e)
		{
			PortfolioLog.error("Error creating manifest.", e);
			success = false;
		}
		
		if (success)
		{
			try
			{
				zip.putArchiveEntry(getArchiveEntry("manifest.json"));
				// The PrintStream is deliberately left unclosed, because closing it would close
				// the zip stream underneath it.
				PrintStream out = new PrintStream(zip);
				out.print(manifest);
				
			}
			catch (IOException ioe)
			{
				PortfolioLog.error("Error writing manifest to backup", ioe);
				success = false;
			}
			finally
			{
				try
				{
					zip.closeArchiveEntry(); 
				}
				catch (IOException ioe)
				{
					PortfolioLog.error("Error adding manifest to backup zip.", ioe);
					success = false;
				}
			}
		}
		
		return success;
	}
	
	private boolean addSystemFields(ZipArchiveOutputStream zip)
	{
		return addFileToZip(getArchiveEntry("data/system-fields.xml"), getSystemFieldsFile(), zip);
	}
	
	private boolean addNetpublishSites(ZipArchiveOutputStream zip)
	{
		boolean success = true;
	
		File dir = Manifest.getNetpublishSiteDirectory();
	
		if (null != dir && dir.exists())
		{
			try
			{
				Files.walkFileTree(dir.toPath(), new BackupFileVisitor(zip, dir.toPath(), "data/netpublish_sites/"));
			}
			catch (IOException ioe)
			{
				success = false;
				PortfolioLog.error("Error backing up netpublish sites.", ioe);
			}
		}
	
		return success;
	}
	
	/**
	 * Writes one file as one zip entry. The entry is closed in finally even after a failed copy,
	 * so the archive stream can accept the next entry; either failure yields false.
	 */
	private static boolean addFileToZip(ZipArchiveEntry entry, Path fileToAdd, ZipArchiveOutputStream zip)
	{
		boolean success = true;
		
		try
		{
			zip.putArchiveEntry(entry);
			Files.copy(fileToAdd, zip);
		}
		catch (IOException e)
		{
			PortfolioLog.error("Error adding file to backup zip: " + fileToAdd, e);
			success = false;
		}
		finally
		{
			try
			{
				zip.closeArchiveEntry();
			}
			catch (IOException e)
			{
				success = false;
				PortfolioLog.error("Error closing backup zip entry: " + fileToAdd, e);
			}
		}
		
		return success; 
	} 
	
	/**
	 * Sets the general purpose flag that marks entry names as UTF-8, so non-ASCII file names read
	 * back correctly from the archive.
	 */
	private static ZipArchiveEntry getArchiveEntry(String entryName) 
	{
		ZipArchiveEntry entry = new ZipArchiveEntry(entryName);
		GeneralPurposeBit bit = new GeneralPurposeBit();
		bit.useUTF8ForNames(true);
		entry.setGeneralPurposeBit(bit);
		return entry; 
	}
	
	/**
	 * Keeps only the newest retain-count archives. Example: retain 3 with 5 archives present
	 * deletes the two names that sort first, which are the oldest. With retain 0, every matching
	 * archive is deleted, including the one just written.
	 */
	private boolean cullBackups()
	{
		PortfolioLog.info("Culling backups...");
		
		boolean success = true;
		Map <String, Path> backups = new HashMap<String, Path>();
		
		// Get all backup files:
		try (DirectoryStream <Path> ds = Files.newDirectoryStream(FileSystems.getDefault().getPath(BackupRestoreScheduler.getBackupDir()), "portfolio_*.zip"))
		{
			for (Path file : ds)
			{
				// Keyed by file name so that sorting the keys orders the archives by their
				// embedded timestamp.
				backups.put(file.getFileName().toString(), file);
			}
		}
		catch (IOException e)
		{
			success = false;
			PortfolioLog.warn("Error culling backups.", e);
		}
				
		if (success)
		{
			int retain = BackupRestoreScheduler.getBackupRetainCount(); 

			if (backups.size() > retain)
			{
					// Sort names so the oldest backups come first:
					List <String> fileNames = new ArrayList<String> ();
					fileNames.addAll(backups.keySet());
					
					Collections.sort(fileNames);
					
					int diff = backups.size() - retain;

					for (int i = 0; i < diff; i++)
					{
						Path expired = backups.get(fileNames.get(i));
						try
						{
							// A failed deletion is logged, and the loop goes on with the remaining
							// expired archives.
							Files.delete(expired);
						}
						catch (IOException ioe)
						{
							success = false;
							PortfolioLog.warn("Unable to remove expired backup.", ioe);
						}
					}
			}
		}
				
		
		PortfolioLog.info("Culling backups complete.");		
		
		return success;
	}
	
	
	
	
 	/**
 	 * Walks a directory tree and adds each regular file as an entry named prefix plus its path
 	 * relative to the walk root; directories get no entries of their own.
 	 */
 	private class BackupFileVisitor extends SimpleFileVisitor<Path>
 	{
 		 
 		private ZipArchiveOutputStream zip;
 		private Path searchDir;
 		private String prefix;
 		 
 		BackupFileVisitor(ZipArchiveOutputStream zip, Path searchDir, String prefix) 
 		{
 		 this.zip = zip;
 		 this.searchDir = searchDir;
 		 this.prefix = prefix;
 		}
 		 
 		@Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
 		{
 			// Example: root /x/branding, file /x/branding/logos/a.png, prefix data/branding/ gives
 			// entry data/branding/logos/a.png.
 			boolean success = addFileToZip(getArchiveEntry(prefix + searchDir.relativize(file).toString()), file, zip);
 			if (!success)
 			{
 			 PortfolioLog.error("Error adding " + file.toString() + " to backup archive.");
 			 // Stops the walk at the first file that cannot be added, so no later files are
 			 // copied.
 			 return FileVisitResult.TERMINATE;
 			}
 			else return FileVisitResult.CONTINUE;
 		}
 	}
	
 	/**
 	 * Registers a filesystem snapshot repository named backup that points at the temporary folder,
 	 * starts a snapshot named portfolio in it, and waits for it to finish.
 	 */
 	public boolean makeElasticSearchBackup(Path elasticSearchTmpBackupFolder)
 	{
		boolean success = true; 
  		
		try
		{ 
			JSONObject snapshotRequest = new JSONObject(); 

			snapshotRequest.put("type", "fs"); 

			JSONObject settings = new JSONObject(); 
			
			snapshotRequest.put("settings", settings); 
			
			settings.put("location", elasticSearchTmpBackupFolder.toString());
			
			// The repository is registered again on every run, so each backup's snapshot goes to
			// that run's fresh temporary folder.
			sendToElasticSearch("PUT", "/_snapshot/backup", snapshotRequest.toString(), null, -1);
			
			sendToElasticSearch("PUT", "/_snapshot/backup/portfolio", "", null, -1);
			
			success = pollForElasticSearchSnapshotCompletion();
		}
		catch (Exception e)
		{
			PortfolioLog.error("Error creating elasticsearch backup", e);
			success = false;
		}
		
		return success;
 	}
 	
 	/**
 	 * Reads _all.total.store.size_in_bytes from the cluster stats. Any error is logged and yields
 	 * 0, so the estimate then leaves out the index.
 	 */
 	private long elasticSearchIndexSize() throws Exception
 	{
 		long indexSize = 0;
 		JSONObject parsedResult = null;

 		try
 		{   			
   			String result = sendToElasticSearch("GET", "/_stats", "", null, -1);
   			PortfolioLog.debug(result); 
   			   			
   			parsedResult = new JSONObject(result);
   			
   			if (null != parsedResult)
   				parsedResult = parsedResult.getJSONObject("_all");
   			
   			if (null != parsedResult)
   				parsedResult = parsedResult.getJSONObject("total");

   			if (null != parsedResult)
   				parsedResult = parsedResult.getJSONObject("store");
   			
   			if (null != parsedResult)
   	   			indexSize = parsedResult.getLong("size_in_bytes");
 		}
 		catch (Exception e)
 		{
 			PortfolioLog.error("Error getting snapshot size", e);
 		}
 		
 		return indexSize;
 	}
 	
 	/**
 	 * Estimates the dump size as document count × 2,500 bytes; for example, 40,000 documents give
 	 * 100,000,000 bytes. An error yields 0.
 	 */
 	private long estimatedUncompressedDatabaseSize() throws Exception
 	{
 		long recordCount = 0;
 		long estimatedSizePerRecord = 2500; // This is a rough estimate
 		
 		JSONObject parsedResult = null;
 		
 		try
 		{   			
   			String result = sendToElasticSearch("GET", "/_count", "", null, -1);   			
   			PortfolioLog.debug(result); 

   			parsedResult = new JSONObject(result);
   			
   			if (null != parsedResult)
   			{
   				recordCount = parsedResult.getLong("count");
   			}   			
 		}
 		catch (Exception e)
 		{
 			PortfolioLog.error("Error getting record count", e);
 		}
 		
 		return recordCount * estimatedSizePerRecord;
 	}
 	
 	/**
 	 * Polls snapshot status every ES_POLLING_INTERVAL_MS; an empty snapshots array means nothing
 	 * is running, which is taken as done. Interruption ends the loop with false.
 	 */
 	private boolean pollForElasticSearchSnapshotCompletion() throws Exception
 	{
 		boolean success = false;
 		JSONObject parsedResult = null;
 		
 		while (! interrupted)
 		{  			
   			String result = sendToElasticSearch("GET", "/_snapshot/backup/_status", "", null, -1);
   			PortfolioLog.debug(result); 

   			parsedResult = new JSONObject(result);
 			JSONArray snapshots = parsedResult.getJSONArray("snapshots");
 			
 			if (snapshots.length() == 0)
 			{
 				success = true;
 				break;
 			}

 			try
 			{
 				Thread.sleep(ES_POLLING_INTERVAL_MS);
 			}
 			catch (InterruptedException ie)
 			{
 				PortfolioLog.error("Error polling for elasticsearch snapshot status", ie);
 				success = false;
 				break;
 			}
 		}
 			
 		return success;
 	}
 	
 	
	/**
	 * Null-tolerant delete used on every cleanup path of execute; a failed deletion is only logged
	 * as a warning.
	 */
	private static void deletePathIfExistsAndWarn(Path path)
	{
		try
		{
			if (null != path)
				Files.deleteIfExists(path);
		}
		catch (IOException ioe)
		{
			if (null != path) 
				PortfolioLog.warn("After failed backup, we could not delete the backup archive: " + path.toString());
		}
	}

}
