/*
 * Runs one submitted batch job over a set of catalog assets and returns its final JobStatus when
 * used as a Callable. The constructor creates a queued status. call() drives processJob, which
 * first prepares shared per-job data in initializeGlobalState (asset ids from a search query, plus
 * data for the destination task) and then walks each asset through the job's ordered task list as
 * a JobItemState. Synchronous task runs execute on the job thread; asynchronous runs are handed to
 * the processing engine and come back through doneQueue. doFinishJob completes whole-job outputs
 * such as the contact sheet PDF, the export file or the data import. Progress counters, error
 * details and the download zip are shared across threads under locks on status or this instance.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.product.LicenseManagerImpl;
import dalveza.esp.util.FileUtils;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.OSUtils;
import dalveza.esp.util.UUID;
import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobDetailType;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.JobStatusType;
import dalveza.portfolio.server.dto.Locale;
import dalveza.portfolio.server.dto.MediaScript;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.ejb.AssetFacadeIF;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.RemoveAssetsFromCatalog;
import dalveza.portfolio.server.implementation.UpdateAssetFieldValues;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.mediaprocessing.MediaProcessingRequest;
import dalveza.portfolio.server.mediaprocessing.MediaProcessingResponse;
import dalveza.portfolio.server.mediaprocessing.MediaProcessor;
import dalveza.portfolio.server.mediaprocessing.Parameter;
import dalveza.portfolio.server.service.Cataloger;
import dalveza.portfolio.server.service.ServiceUtils;
import dalveza.portfolio.util.AssetIdsQueryReader;
import dalveza.portfolio.util.CharacterEncodingUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.MultiQueue;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.PreviewUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang.SystemUtils;

/**
 * One instance per job; its fields are read both by the job thread and by the engine threads that
 * process items, which hand finished items back through addToCompletedAsyncItemQueue.
 */
public class PortfolioJob implements Callable<JobStatus>
{
static public final int HEADER_TEXT_MAX_WIDTH = 115;
static public final int FOOTER_TEXT_MAX_WIDTH = 100;
static public final int BLOCK_TEXT_MAX_WIDTH = 135;

static public final int MAX_IMAGE_WIDTH_PIXELS = 1125;
static public final int MAX_IMAGE_HEIGHT_PIXELS = 1425;

	static public final int BLOCK_TEXT_MAX_LINES_PER_FIELD = 2;
	static public final String CONTACT_SHEET_DEFAULT_FONT_ARIAL = "Arial";
	
	public static final int MEDIARICH_BUFFER_SIZE = 64 * 1024;
	
	/**
	 * These delimiters define the tab-separated text format that doExportData writes and
	 * doImportData reads back, so changing any of them stops older export files from importing
	 * correctly.
	 */
	private static final String IMPORTEXPORT_FIELD_DELIMITER = "\t"; // tab
	private static final String IMPORTEXPORT_LINE_DELIMITER = "\r\n"; // windows newline
	private static final String IMPORTEXPORT_MULTIVALUE_DELIMITER = "|"; // pipe char
	/**
	 * Sentinel substring used by escapeSpecialChars, unescapeSpecialChars and the multi-value
	 * split in doImportData to hide backslashes or escaped pipes while other replacements run; any
	 * real field value containing it would come out altered.
	 */
	private static final String kKrazyKonstant = "\uFADEAWAYaway";
	
	// Header names accepted on import as synonyms for RID.
	public static final List<String> ALTERNATE_ID_FIELD_NAMES = Arrays.asList(new String[] { "rid", "item id", "itemid" });
	// Fields that are never exported.
	private static final Set<String> excludedExportFields = new HashSet<String>(Arrays.asList(new String[] { 
			"RID", "CorruptFile", "Document Text", "FullyCataloged", "PlaceHolder", "Thumbnail", "Thumbnail Size" }));
	private String username;
	private TemporaryCacheManager.CatalogInfo catalogInfo;
	private AssetQuery query;
	/**
	 * Replaced in initializeGlobalState by the ids the search query returns; stays empty when the
	 * job has no query, and import jobs never build item states from it.
	 */
	private List<Long> assetIds = new ArrayList<Long>();
	private Job job;
	/**
	 * Every JobItemState indexes this array through its taskIndex, so the array must not change
	 * once items are being processed.
	 */
	private Task[] tasks;
	/**
	 * Assigned at the start of processJob; initializeJobItemState and doImportData read it, so
	 * they only work after processJob has begun.
	 */
	private Task destinationTask;
	private JobStatus status;
	private String archivePath;  // non-null if there is a result archive
	/**
	 * Polled once per pass of the main loop in processJob; cancel() also sets the status to
	 * canceled, and that alone ends the loop, because the loop runs only while the status is
	 * inProgress.
	 */
	private boolean shouldCancel;
	/**
	 * When true, initializeJobItemState appends every looked-up asset to the status's asset data
	 * list.
	 */
	private boolean saveAssetData = false;
	/**
	 * Receives items back from asynchronous processing, and also items the engine refused to
	 * queue; processJob blocks on take() when nothing is ready but items are still outstanding.
	 */
	BlockingQueue<JobItemState> doneQueue = new LinkedBlockingQueue<JobItemState>();


	
	
	
	
	public void setSaveAssetData(boolean v) { saveAssetData = v; }
	
	/**
	 * Looks up the catalog in the cache, with DB.clearHandle in finally so this thread's database
	 * handle is released even when the lookup throws. It then builds a queued status with a fresh
	 * job id, the submit time and both counters at zero.
	 */
	public PortfolioJob(String username, String catalogId, AssetQuery query, Job job)
		throws Exception
	{
		shouldCancel = false;
		this.username = username;
		
		try
		{
			catalogInfo = TemporaryCacheManager.getCachedCatalogInfo(catalogId);	
		}
		finally
		{
			DB.clearHandle();
		}
		this.query = query;
		this.job = job;
		
		tasks = job.getTasks();
		
		archivePath = null;
		
		status = new JobStatus();
		status.setJobId(new UUID().toString());
		status.setTimeSubmitted(ISO8601.dateToString(new Date(System.currentTimeMillis())));
		status.setStatus(JobStatusType.queued);
		status.setCatalogId(catalogId);
		status.setDescription(job.getDescription());
		
		// Always add 0 to the currentIndex, even though it's a modifiable detail, so that it's
		// always in the front of the details.
		status.addJobDetail(JobDetailType.currentIndex, "0");
		// Seeded with zero so that incrementNumericJobDetail updates this attribute in place and
		// call() can always find it when counting unprocessed items.
		status.addJobDetail(JobDetailType.filesWithErrors, "0");
	}
	
	public String getArchivePath()
	{
		return archivePath;
	}

	/**
	 * Deletes the result archive once the caller no longer needs it; returns false when there is
	 * no archive or when the delete fails.
	 */
	public boolean cleanupWork()
	{
		boolean result = false;

		if (archivePath != null)
		{
			File archiveFile = new File(archivePath);
			
			result = archiveFile.delete();
		}
		
		return result;
	}
	
	/**
	 * Builds a unique zip path in the work folder from a random UUID, for example
	 * workFolder/uuid.zip. Returns null when no work folder is available; the FileOutputStream
	 * constructor in GlobalData_Download.initialize then throws.
	 */
	private static String getNewArchiveFilePath()
	{
		String path = GlobalSettingsManager.getWorkFolder(true);
		
		if (path == null)
		{
			return null;
		}
		
		path += File.separator + java.util.UUID.randomUUID().toString() + ".zip";
		
		return path;
	}
	
	
	// -------------------------------------------------------------------------------
	// JobDetails and ExtendedDetails
	// -------------------------------------------------------------------------------
	
	enum ExtendedDetail 
	{ 
		/**
		 * The enum name becomes the attribute name of an entry in extendedDetails, and the entry's
		 * value carries the asset id, path, filename or message that identifies the failure.
		 */
		assetNotFound, 
		assetContentsNotAccessible, 
		assetInsufficientPrivileges, 
		fatalException,
		processingFailedForAsset, 
		inaccessiblePreviewFolder
	}
	
	/**
	 * Guarded by this instance's monitor, because addExtendedDetail and getExtendedDetails are
	 * synchronized methods and items finish on several threads.
	 */
	private ArrayList<Attribute> extendedDetails = new ArrayList<Attribute>();
	
	/**
	 * Returns a snapshot array, so callers can iterate it while processing continues to add
	 * entries.
	 */
	public synchronized Attribute[] getExtendedDetails()
	{
		return extendedDetails.toArray(new Attribute[0]);
	}
	
	/**
	 * Takes the lock on status, because other threads read the job details through
	 * getCurrentStatus and add to them through the counter methods.
	 */
	private void addStatusDetail(JobDetailType type, String value)
	{
		synchronized(status)
		{
			status.addJobDetail(type,  value);
		}
	}
		
	/**
	 * Linear scan of the current details by enum name; returns the first match or null. Callers
	 * that change the result hold the status lock.
	 */
	private Attribute getExistingJobDetail(JobDetailType type)
	{
		Attribute[] details = status.getJobDetails();
		
		for (Attribute a : details)
		{
			if (a.getName().equals(type.name()))
			{
				return a;
			}
		}
		
		return null;
	}
	
	/**
	 * Parses the detail's value as a long and stores the value plus one, so "4" becomes "5". A
	 * detail that does not exist yet is created as "1". A non-numeric value is left unchanged,
	 * because the parse failure is swallowed.
	 */
	private void incrementNumericJobDetail(JobDetailType type)
	{
		synchronized(status)
		{
			Attribute a = getExistingJobDetail(type);
			
			if (a != null)
			{
				try
				{
					long l = Long.valueOf(a.getValue());
					a.setValue(String.valueOf(++l));
				}
				catch (Exception e)
				{

				}
			}
			else
			{
				status.addJobDetail(type, "1");
			}
		}
	}
	
	private void incrementCurrentIndex()
	{
		incrementNumericJobDetail(JobDetailType.currentIndex);
	}
	
	private void incrementFilesWithErrors()
	{
		incrementNumericJobDetail(JobDetailType.filesWithErrors);
	}
	
	/**
	 * Synchronized on this, the same monitor used by the file-naming blocks in the save-on-disk
	 * methods and by doRunScript, so those sections also serialize against error reporting.
	 */
	private synchronized void addExtendedDetail(ExtendedDetail type, String value)
	{
		extendedDetails.add(new Attribute(type.toString(), value));
	}
	
	/**
	 * Decides which tasks the asynchronous engine runs: convert, regenerateThumbnail, saveOnDisk,
	 * updateAssetProperties, and runScript when the loaded script runs once per file. Every other
	 * type, including rename, download and move or copy, runs on the job thread. A null task
	 * returns false.
	 */
	public boolean isAsyncTask(Task task)
	{
		if (task == null) return false;
		
		if (TaskType.convert == task.getType()) return true;
		if (TaskType.regenerateThumbnail == task.getType()) return true;
		
		// The short-circuit means runScript.mediascript is read only for runScript tasks.
		if (TaskType.runScript == task.getType() && 
		    MediaScript.InputStyle.oncePerFile.toString().equals(runScript.mediascript.inputStyle))
		{
			return true;
		}
		
		if (TaskType.saveOnDisk == task.getType()) return true;
		if (TaskType.updateAssetProperties == task.getType()) return true;
		
		return false;
	}
	
	/**
	 * Called from the asynchronous side when an item's run of async tasks ends. The
	 * LinkedBlockingQueue has a capacity of Integer.MAX_VALUE, so put fails in practice only on
	 * interruption, and the failure is then only logged and recorded as a fatal detail.
	 */
	public void addToCompletedAsyncItemQueue(JobItemState state)
	{
		try 
		{ 
			doneQueue.put(state); 
		} 
		catch (Exception e) 
		{ 
			addExtendedDetail(ExtendedDetail.fatalException, "Out of queue space"); 
			PortfolioLog.error("Unable to add JobItemState to queue after asynchronous processing");
		}
	}
	
	/**
	 * Per-asset cursor through the job's task list, together with the working names and paths.
	 * taskIndex -1 means not yet initialized. The item counts as done when it has been flagged
	 * done or when taskIndex has moved past the last task.
	 */
	static class JobItemState
	{
		
	public boolean isInitialized()
	{
		return taskIndex >= 0;	
	}
	
	/**
	 * With three tasks, a taskIndex of 3 means done even if the done flag was never set.
	 */
	public boolean isDone()
	{
		return isDone || (isInitialized() && taskIndex >= pjob.tasks.length);
	}

	public void setDone()
	{
		isDone = true;	
	}
	
	/**
	 * Returns null for a finished item or an index outside the tasks array, so callers must check
	 * for done before using the result.
	 */
	public Task peekTask()
	{
		if (false == isDone() && taskIndex >= 0 && taskIndex < pjob.tasks.length)
		{
			return pjob.tasks[taskIndex];
		}
		
		return null;
	}
	
	/**
	 * Advances the cursor only when a task was returned, so popping a finished item is a no-op
	 * that returns null.
	 */
	public Task popTask()
	{
		Task result = peekTask();
		
		if (result != null)
		{
			++taskIndex;
		}
		
		return result;
	}
		
		long rid = 0;

		/**
		 * Starts as the catalog's Filename value, then may be replaced by the on-disk name, by
		 * rename, by the extension change after a convert, or by getUnusedName when saving or
		 * archiving.
		 */
		String filename;
		/**
		 * Native path of the asset's file; initializeJobItemState sets it equal to productPath, so
		 * a difference between the two later means a derivative was created.
		 */
		String originalPath;
		String originalPathInternal;
		String productPath; // the current version of the asset contents (after any processing has occurred)
		String productPathInternal; // productPath in internal (platform independent) format
		/**
		 * Native folder that receives derivatives and saved files: the work folder for downloads,
		 * the asset's own parent folder for most other tasks, and unset for move and copy, which
		 * use their global destination.
		 */
		String destinationFolder;
		String destinationFolderInternal;
		String fileExtension;
		boolean wasConverted = false;
		
		int taskIndex = -1;
		/**
		 * Zero-based position in assetIds; rename adds it to the start number, and
		 * once-for-all-files scripts use it as the key that keeps job order.
		 */
		int order = 0;
		boolean isDone = false;
		
		/**
		 * Back-reference the static nested class needs in order to reach the job's tasks array.
		 */
		PortfolioJob pjob;
	}
	
	
	
	// -------------------------------------------------------------------------------
	// DownloadData and GlobalData
	// -------------------------------------------------------------------------------
	
	static public class GlobalData_MoveOrCopyAssets
	{
		/**
		 * Holds the destination of a move or copy job in internal format, in native form and as a
		 * target catalog id; each is read once from the destination task and shared by all items.
		 */
		String destinationFolder;
		String destinationFolderInternal;
		String destinationCatalogId;
		public void initialize(Task destinationTask) throws Exception
		{
			destinationFolderInternal = destinationTask.valueForSetting(TaskSetting.destination);
			destinationFolder = NativeAgent.resolvePath(destinationFolderInternal);
			destinationCatalogId = destinationTask.valueForSetting(TaskSetting.destinationCatalog);
		}
	}
	
	GlobalData_MoveOrCopyAssets moveAssets = new GlobalData_MoveOrCopyAssets();
	GlobalData_MoveOrCopyAssets copyAssets = new GlobalData_MoveOrCopyAssets();
	
	/**
	 * Filled once in initializeGlobalState with the requested changes and the catalog's field
	 * definitions, so each asset update reuses them instead of rebuilding them.
	 */
	static public class GlobalData_UpdateAssetProperties
	{
		FieldValuesChange[] changes;
		Map<String, FieldDefinition> fieldDefs;
		String newFilename;
	}
	
	GlobalData_UpdateAssetProperties updateAssetProperties = new GlobalData_UpdateAssetProperties();
	
	/**
	 * The download zip shared by every item of a job; the adding methods are synchronized because
	 * items can reach them from different threads.
	 */
	static public class GlobalData_Download
	{
		/**
		 * Stores lower-cased names, so two entries that differ only in case are treated as a
		 * collision.
		 */
		Set<String> archiveFilenames = new HashSet<String>();
		String firstArchiveFilename = null;
		ZipArchiveOutputStream zos = null;
		String downloadArchivePath = null;

		/**
		 * Opens the zip at a new work-folder path and writes entry names as UTF-8; download,
		 * contact sheet, export and script jobs with download output all open it before any item
		 * runs.
		 */
		public void initialize() throws IOException
		{
    	downloadArchivePath = PortfolioJob.getNewArchiveFilePath();
    	zos = new ZipArchiveOutputStream(new FileOutputStream(downloadArchivePath));
    	zos.setEncoding("UTF-8");			
		}
		
		/**
		 * The de-duplicated name is written back to state.filename, so the item keeps the name it
		 * has inside the archive.
		 */
		public synchronized void addToArchive(JobItemState state) throws Exception
		{
			state.filename = getUnusedName(state.filename, archiveFilenames, null);
			
			addToArchive(state.filename, state.productPath, state.originalPath);
		}
		
		/**
		* Add an asset to the download archive.  If originalPath is different from productPath then
		* consider that file a temp recipe for an asset and get rid of it after we copy it to the
		* download archive.
		*/
		public synchronized void addToArchive(String filename, String productPath, String originalPath) throws Exception
		{
			
			// Suffixes the name until it is unused, ignoring case: if "a.jpg" is already in the
			// archive, the new entry becomes "a-1.jpg".
			filename = getUnusedName(filename, archiveFilenames, null);
			
			archiveFilenames.add(filename.toLowerCase());
			
			if (firstArchiveFilename == null)
			{
				firstArchiveFilename = filename;
			}
			
			ZipArchiveEntry zipEntry = new ZipArchiveEntry(filename);

			// Refuses the entry when the volume would keep less than 1 GiB free after this file.
			// For example, 1536 MiB free and a 600 MiB file leaves 936 MiB, so the method throws.
			long diskspace = NativeAgent.getVolumeDiskspace(downloadArchivePath);
			
			if (diskspace - new File(productPath).length() < (1024 * 1024 * 1024)) // at least one gb left over
			{
				throw new Exception("Unable to complete download archive - available disk space on work folder volume below 1 gigabyte");
			}
			
			// save file contents to archive
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(productPath));
			
			zos.putArchiveEntry(zipEntry);
			int len = 0;
			byte[] buf = new byte[1024*1024];
			
			// Copies the file in 1 MiB chunks until read returns -1 at the end of the stream.
			while ((len = in.read(buf)) >= 0)
			{
				zos.write(buf, 0, len);
			}
			
			in.close();
			zos.flush();
			zos.closeArchiveEntry();
      // A productPath that differs from originalPath is a temporary derivative and is deleted once
      // stored. Entries added at finish time pass a null originalPath, so equals is false and the
      // contact sheet PDF or export file is deleted as well.
      if (!productPath.equals(originalPath))
        new File(productPath).delete();
		}
		
		public boolean hasEntries()
		{
			return archiveFilenames.size() > 0;
		}

		/**
		 * Removes the archive file when the job ends without any entry.
		 */
		public void cleanup()
		{
			if (downloadArchivePath != null) try { new File(downloadArchivePath).delete(); } catch (Exception e) {}
		}		
	}
	
	GlobalData_Download download = new GlobalData_Download();

	/**
	 * Three rename parts, each a type and a value. For numberFrom the value also gives the start
	 * number: "001" starts at 1, and getRenamePart pads to three digits. A value that is not a
	 * number makes parseInt throw and fails job setup.
	 */
	static public class GlobalData_Rename
	{
		int[] renameIndices = new int[3];
		String[] renameTypes = new String[3];
		String[] renameValues = new String[3];
		
		public void initialize(Task task)
		{
			for (int i = 0; i < 3; ++i)
			{
				renameTypes[i] = task.valueForSetting(Task.renameSettingTypes[i]);
				renameValues[i] = task.valueForSetting(Task.renameSettingValues[i]);
			}
			for (int i = 0; i < 3; ++i)
			{
				if (Task.RenameType.numberFrom.toString().equals(renameTypes[i]))
				{
					renameIndices[i] = Integer.parseInt(renameValues[i]);
				}
			}
		}
	}
	
	/**
	 * Internal path plus asset id for one item gathered for a script that runs once over all
	 * files.
	 */
	static public class AssetIdOrPath
	{
		String path;
		Long rid;
		
		public AssetIdOrPath(String path, Long rid)
		{
			this.path = path;
			this.rid = rid;
		}
	}
	
	/**
	 * Finds the named script by exact name among those listed for this catalog and user, and
	 * throws when none matches. It opens the download zip for download output and creates
	 * allAssets only for scripts that run once over all files.
	 */
	static public class GlobalData_RunScript
	{
		MediaScript mediascript;
		/**
		 * A TreeMap keyed by item order, so iteration follows job order whatever order the items
		 * finish in.
		 */
		Map<Integer, AssetIdOrPath> allAssets;
		public void initialize(PortfolioJob pjob, Task destinationTask, DB db) throws Exception
		{
			String scriptName = destinationTask.valueForSetting(TaskSetting.scriptName);
			mediascript = null;
			Set<MediaScript> scripts = ServiceUtils.getAssetFacade().listMediaScriptsForCatalogNoLogin(pjob.catalogInfo.catalogName, pjob.username);

			for (MediaScript ms : scripts)
			{
				if (ms.getName().equals(scriptName))
				{
					mediascript = ms;
					break;
				}
			}
			
			if (mediascript == null)
			{
				throw new Exception("Mediascript not found or not enabled for catalog");
			}
			
			if (MediaScript.FileOutput.download.toString().equals(mediascript.getFileOutput()))
			{
				pjob.download.initialize();
			}
				
			if (MediaScript.InputStyle.onceForAllFiles.toString().equals(mediascript.getInputStyle()))
			{
				allAssets = new TreeMap<Integer, AssetIdOrPath>();
			}
			
			// a new handle: the facade call above closed this thread's
			fieldDefinitions = new DB().getFieldDefinitionMap(pjob.catalogInfo.internalId);
		}
		
		Map<String, FieldDefinition> fieldDefinitions = new HashMap<String, FieldDefinition>();
	}
	
	/**
	 * Renders the whole contact sheet while the job is set up, before any item is processed. It
	 * writes t.fo from the ContactSheet.ftl template and then has MediaProcessor turn t.fo and the
	 * listed image files into t.pdf, which doFinishJob adds to the download zip.
	 */
	static public class GlobalData_ContactSheet
	{

		
		public void initialize(PortfolioJob pjob, Task task, DB db) throws Exception
		{
			// A per-job folder under the work folder, named by a random UUID, holds t.fo, the page
			// images and t.pdf; cleanup and processJob's finally block delete it.
			tempFolder = new File(GlobalSettingsManager.getWorkFolder(true) + File.separator + java.util.UUID.randomUUID().toString());
			tempFolder.mkdir();
			File fo = new File(tempFolder.getAbsolutePath() + File.separator + "t.fo");
			
			for (Long l : pjob.assetIds)
			{
			  assetList.add(l.toString());
			}
			
			FreemarkerInterface.AssetListContext context = new FreemarkerInterface.AssetListContext();
			context.temporaryFolder = tempFolder;
			context.assetList = assetList;
			context.catalogInfo = pjob.catalogInfo;
			context.db = db;
			
			String tmp = task.valueForSetting(TaskSetting.header);
                        // The regex splits on CRLF, a lone CR or LF, so "A\r\nB\nC" gives the
                        // lines A, B and C; a missing setting gives no lines.
                        context.params.put("headerText", tmp == null ? new String[0] : tmp.split("(\r\n?|\n)"));
		
                        tmp = task.valueForSetting(TaskSetting.footer);
                        context.params.put("footerText", tmp == null ? new String[0] : tmp.split("(\r\n?|\n)"));

			// A missing or non-numeric grid or page setting throws here and fails the whole job
			// before any item runs.
			int columns = Integer.valueOf(task.valueForSetting(TaskSetting.gridColumns));
			int rows = Integer.valueOf(task.valueForSetting(TaskSetting.gridRows));
			float pageHeight = Float.valueOf(task.valueForSetting(TaskSetting.pageHeight));
			float pageWidth = Float.valueOf(task.valueForSetting(TaskSetting.pageWidth));
			
			// Hours relative to GMT, turned into milliseconds wherever dates are shifted.
			timezoneOffset = pjob.job.getClientTimeZoneOffset();

			ManagerUtils.readSystemFieldTranslations();

			if (null == pjob.job.getClientLocale())
			{
				locale = Locale.en_US.name();
			}
			else
			{
				locale = pjob.job.getClientLocale().name();
			}
			// The key for localizedFieldHash lacks the underscore section of the locale name. "en_US" becomes "en".
			String loc = locale.substring(0, 2);		
			localizedFieldHash = ManagerUtils.systemFieldTranslationsInternalToLoc.get(loc);
		
			// Each setting named fieldname adds one property to display, in the order of the
			// task's settings.
			for (int x = 0; x < task.getSettings().length; x++)
			{
				if (task.getSettings()[x].getName().equals(TaskSetting.fieldname.name()))
				{
					fields.add(task.getSettings()[x].getValue());
				}  
			}
			
		
			// Populate fieldDefinitions and also prepare dateTypeFields and fieldsToSort for use in formatting.
			
			if (null != fields && null != fieldsToSort)
			{
				List<FieldDefinition> defs = db.getFieldDefinitions(pjob.catalogInfo.internalId);
			
				if (defs != null)
				{
					for (FieldDefinition fd: defs)
					{ 
						fieldDefinitions.put(fd.getSystemName(), fd);

						// Definitions of type 3 are recorded as date fields with their show-time
						// flag; multi-valued definitions of type 0 are listed for case-insensitive
						// sorting in massageFieldValues.
						if (fd.getType() == 3) 
						{
							dateTypeFields.put(fd.getSystemName(), fd.getShowTime()); 
						}
						else if (fd.getType() == 0 && fd.isMultivalued()) 
						{
							fieldsToSort.add(fd.getSystemName()); 
						}
					}
				}
			}

			// some things put into context and others put into globalData
			context.fieldDefMap = fieldDefinitions;
			context.locale = locale;
			context.timezoneOffset = timezoneOffset;
			context.localizedFieldNames = localizedFieldHash;
			
			context.params.put("locale", locale);
			context.params.put("timezoneOffset", timezoneOffset); 
			context.params.put("propertiesToDisplay", fields);
			context.params.put("pageWidth", pageWidth);
			context.params.put("pageHeight", pageHeight);
			context.params.put("columns", columns);
			context.params.put("rows", rows);			

			// On Windows the list adds fonts installed there, and other systems fall back to
			// sans-serif after the first font.
			String fontFamilyList = SystemUtils.IS_OS_WINDOWS ? "Arial Unicode MS, Meiryo, Gulim, Arial, sans-serif" : "Arial Unicode MS, sans-serif";
			context.params.put("fontFamily", fontFamilyList);

			Date date = new Date();
			// Shifts the current time by the client offset in hours: an offset of -5 subtracts
			// 18,000,000 ms before the footer date is formatted.
			long GMTDate = date.getTime() + (timezoneOffset * 60 *60 *1000);
			SimpleDateFormat sdf = DateUtils.getDateFormatterForLocale(locale, false, false, true);
			if (null != sdf) {
				context.params.put("footerDate", sdf.format(GMTDate));
			}
			
			// Throws when disk previews are enabled and their folder cannot be verified, which
			// stops the job before any PDF work.
			pjob.checkForPreviewFolder(db);
						
			// try-with-resources closes t.fo, so its content is complete before the batch below
			// reads it.
			try (OutputStream os = new FileOutputStream(fo)) 
				{
					FreemarkerInterface.processAssetList("ContactSheet.ftl", context, os);
			}

			List<File> files = new ArrayList<File>();
			
			// One img<i>.jpg entry per asset, in assetIds order, is handed to the batch next to
			// t.fo, so these files are expected in the temp folder after the template step.
			for (int i = 0; i < assetList.size(); ++i)
			{
				files.add(new File(tempFolder.getAbsolutePath() + File.separator + "img" + i + ".jpg"));
			}
			
			files.add(fo);

			resultPdf = new File(tempFolder.getAbsolutePath() + File.separator + "t.pdf");

			try (OutputStream os = new FileOutputStream(resultPdf))
			{
				// The JSON names which of the listed files is the FO source and asks for a PDF,
				// which is streamed into t.pdf.
				MediaProcessor.processBatch(files, "{\"fo\":\"t.fo\",\"task\":\"makePDF\"}", os);
			}			
		}
		
		public void cleanup()
		{
			FileUtils.deleteFolderStructure(tempFolder);
		}
		
		/**
		 * Asset ids as strings, in the same order as assetIds and the img<i>.jpg files.
		 */
		List<String> assetList = new ArrayList<String>();
		File tempFolder = null;
		
		
		// For formatting fields
		Map<String, String> localizedFieldHash = null;
		Map<String, FieldDefinition> fieldDefinitions = new HashMap<String, FieldDefinition>();
		ArrayList<String> fields = new ArrayList<String>();
		HashMap<String, Boolean> dateTypeFields = new HashMap<String, Boolean>();
		ArrayList<String> fieldsToSort = new ArrayList<String>();
		String locale = null;
		int timezoneOffset = 0;
		
		int maxImageHeight = DamConstants.ORIGINAL_SIZE;
		int maxImageWidth = DamConstants.ORIGINAL_SIZE;
		
		File resultPdf;
	}
	
	GlobalData_Rename rename = new GlobalData_Rename();
	GlobalData_RunScript runScript = new GlobalData_RunScript();
	GlobalData_Convert convert = new GlobalData_Convert();
	GlobalData_UpdatePath updatePath = new GlobalData_UpdatePath();
	GlobalData_ExportData exportData = new GlobalData_ExportData();
	GlobalData_ContactSheet contactSheet = new GlobalData_ContactSheet();	
	GlobalData_ImportData importData = new GlobalData_ImportData();

	/**
	 * Path of the uploaded file and the item count reported by the client; the count only feeds
	 * totalFiles and the unprocessed-item arithmetic in call().
	 */
	static public class GlobalData_ImportData
	{
		File importFile;
		int itemCount;
		
		public void initialize(PortfolioJob pjob, Task task)
		{
			importFile = new File(task.valueForSetting(TaskSetting.importFile));
			itemCount = Integer.valueOf(task.valueForSetting(TaskSetting.itemCount));
		}
	}
	
	
	/**
	 * Formatting data prepared once for a convert job; doConvertInner uses it when a watermark is
	 * built from metadata, through massageFieldValues and formatDateForLocale.
	 */
	static public class GlobalData_Convert
	{

		
		public void initialize(PortfolioJob pjob, Task task, DB db) throws Exception
		{	
			timezoneOffset = pjob.job.getClientTimeZoneOffset();

			ManagerUtils.readSystemFieldTranslations();

			if (null == pjob.job.getClientLocale())
			{
				locale = Locale.en_US.name();
			}
			else
			{
				locale = pjob.job.getClientLocale().name();
			}

			// The key for localizedFieldHash lacks the underscore section of the locale name. "en_US" becomes "en".
			String loc = locale.substring(0, 2);
		
			localizedFieldHash = ManagerUtils.systemFieldTranslationsInternalToLoc.get(loc);

			for (int x = 0; x < task.getSettings().length; x++)
			{
				if (task.getSettings()[x].getName().equals(TaskSetting.fieldname.name()))
				{
				  fields.add(task.getSettings()[x].getValue());
				}  
			}
			
		
			// Populate fieldDefinitions and also prepare dateTypeFields and fieldsToSort for use in formatting.
			if (null != fields && null != fieldsToSort)
			{
				List<FieldDefinition> defs = db.getFieldDefinitions(pjob.catalogInfo.internalId);
				
				if (defs != null)
				{
					for (FieldDefinition fd: defs)
					{ 
						fieldDefinitions.put(fd.getSystemName(), fd);

						if (fd.getType() == 3) 
						{
							dateTypeFields.put(fd.getSystemName(), fd.getShowTime()); 
						}
						else if (fd.getType() == 0 &&  fd.isMultivalued()) 
						{
							fieldsToSort.add(fd.getSystemName()); 
						}
					}
				}
			} 
		}

		public void cleanup()
		{

			
		}

		//For formatting fields
		Map<String, String> localizedFieldHash = null;
		Map<String, FieldDefinition> fieldDefinitions = new HashMap<String, FieldDefinition>();
		ArrayList<String> fields = new ArrayList<String>();
		HashMap<String, Boolean> dateTypeFields = new HashMap<String, Boolean>();
		ArrayList<String> fieldsToSort = new ArrayList<String>();
		String locale = null;
		int timezoneOffset = 0;
	}
	

	
	/**
	 * Both roots must be non-null and non-empty, otherwise the checks throw and the job stops
	 * before any item runs.
	 */
	static public class GlobalData_UpdatePath
	{
		// used to avoid lots of unnecessary calls to manager layer
		Map<String, FieldDefinition> fieldDefs;
		PortfolioPath oldRoot;
		PortfolioPath newRoot;

		public void initialize(PortfolioJob pjob, Task task, DB db) throws Exception
		{
			fieldDefs = db.getFieldDefinitionMap(pjob.catalogInfo.internalId);
			oldRoot = new PortfolioPath(task.valueForSetting(TaskSetting.oldRoot));
			ImplementationUtils.checkNullParameter(oldRoot, TaskSetting.oldRoot.toString());
			ImplementationUtils.checkNullOrEmptyParameter(oldRoot.toString(), TaskSetting.oldRoot.toString());
			newRoot = new PortfolioPath(task.valueForSetting(TaskSetting.newRoot));
			ImplementationUtils.checkNullParameter(newRoot, TaskSetting.newRoot.toString());
			ImplementationUtils.checkNullOrEmptyParameter(newRoot.toString(), TaskSetting.newRoot.toString());
		}
	}
	
	static public class GlobalData_ExportData
	{
		Map<String, FieldDefinition> fieldDefs;
		TreeSet<String> fieldNamesInOrder;
		String filename;
		String filepath; // full file path
		PrintWriter writer;
		
		/**
		 * Writes the header row at once: "Item ID" followed by a tab and the name of each exported
		 * field, then CRLF. Each doExportData call later adds one row in the same column order.
		 */
		public void initialize(PortfolioJob pjob, Task task, DB db) throws Exception
		{
			fieldDefs = db.getFieldDefinitionMap(pjob.catalogInfo.internalId);
			
			// Field names are exported in lexical order.
			fieldNamesInOrder = new TreeSet<String>();
				
			// A TreeSet gives String natural order, which is case-sensitive: "Zeta" sorts before
			// "alpha", and both header and rows follow this order.
			for (String fieldName : fieldDefs.keySet())
			{
				if (!excludedExportFields.contains(fieldName))
				{
					fieldNamesInOrder.add(fieldName);
				}
			}

			// The file is named from the current minute with a fixed "Export.txt" suffix and
			// created in the work folder.
			filename = new SimpleDateFormat("yyyy-MM-dd_HH-mm_'Export.txt'").format(new Date());
			filepath = new File(GlobalSettingsManager.getWorkFolder(true), filename).getAbsolutePath();

			writer = new PrintWriter(filepath, "UTF-8");
			
			writer.print("Item ID");
			
			for (String fieldName : fieldNamesInOrder)
			{
				writer.print(IMPORTEXPORT_FIELD_DELIMITER);
				writer.print(fieldName);
			}
			
			writer.print(IMPORTEXPORT_LINE_DELIMITER);
		}
		
		
	}

	/**
	 * Turns the job's query into the list of asset ids and prepares the destination task's shared
	 * data before any item runs. A failure here becomes the job's fatal exception. The thread's DB
	 * handle is cleared in finally.
	 */
	private void initializeGlobalState() throws Exception
	{
		try
		{
			DB db = new DB();
		
			if (query != null)
			{
    		AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();
				resultOptions.setPageSize(Integer.MAX_VALUE);
				resultOptions.setStartingIndex(0);

				try
				{
					// The page size is overwritten with -1 and no fields are requested, so the
					// reader receives every matching id without field data.
					resultOptions.setPageSize(-1);
					resultOptions.setFieldNames(new String[0]);

					AssetIdsQueryReader reader = new AssetIdsQueryReader();
					ElasticSearchServer.processAssets(catalogInfo.catalogGuid, query, resultOptions, reader);
					assetIds = reader.ids;
				}
				catch (Exception e)
				{
					throw DamEspException.damEspExceptionForException(e);
				}
				
		
				// Only the first rename task's settings are loaded; rename settings are prepared
				// only when the job has a query.
				Task[] tasks = job.getTasks();
				
				for (Task task : tasks)
				{
					if (task.getType() == TaskType.rename)
					{ 
						rename.initialize(task);
						break;
					}
				}
			}
			
			Task destinationTask = job.getDestinationTask();
			
			// Download, contact sheet and export jobs open the zip first, because their results
			// end up there; the contact sheet case also renders the full PDF here.
			switch (destinationTask.getType())
			{
				case download:
					download.initialize();

				break;
		
				case moveAssets:
					moveAssets.initialize(destinationTask);
					break;

				case copyAssets:
					copyAssets.initialize(destinationTask);
					break;
		
				case updateAssetProperties:
				{
					updateAssetProperties.changes =
						ManagerUtils.updateAssetPropertiesTaskToFieldValuesChanges(destinationTask);
					updateAssetProperties.fieldDefs = db.getFieldDefinitionMap(catalogInfo.internalId);
				}
				break;
		
				case runScript:
					runScript.initialize(this, destinationTask, db);
					break;
				case contactSheet:
					download.initialize();
					contactSheet.initialize(this, destinationTask, db);
					break;
				case convert:
					convert.initialize(this, destinationTask, db);
					break;
				case importData:
					importData.initialize(this, destinationTask);
					break;
				case updatePath:
					updatePath.initialize(this, destinationTask, db);
					break;
				case exportData:
					download.initialize();
					exportData.initialize(this, destinationTask, db);
					break;
				default:
					break;
			}
		}
		finally
		{
			DB.clearHandle();
		}
	}
	
	
	// -------------------------------------------------------------------------------
	// Process 1 job item (asset)
	// -------------------------------------------------------------------------------
	
	private Set<String> arrayToSet(String[] array)
	{
		Set<String> set = new HashSet<String>();
		
		for (String s : array)
		{
			set.add(s);
		}
		
		return set;
	}
	
	private static Asset getAssetById(DB db, TemporaryCacheManager.CatalogInfo catalogInfo, long rid, Set<String> fields) throws DamEspException
	{
	  Asset result = null;
	
	  result = ElasticSearchServer.getAssetById(catalogInfo.catalogGuid, String.valueOf(rid), fields);
	  
	  return result;
	}

	/**
	 * Marks the item initialized, then loads Path, Filename and Extension Win from the search
	 * index. A failed lookup records assetNotFound, counts one error and marks the item done. It
	 * then resolves the file on disk when the destination task needs the contents, and picks the
	 * destination folder.
	 */
	private void initializeJobItemState(JobItemState state, DB db) throws Exception
	{
		state.wasConverted = false;
		state.taskIndex = 0;
		
		try
		{
			Asset asset = null;
			
			Set<String> fields = arrayToSet(new String[]
			{
				"Path",
				"Filename",
				"Extension Win"
			});
			
			asset = PortfolioJob.getAssetById(db, catalogInfo, state.rid, fields);
			
			state.filename = asset.getSingleValueForName("Filename");
			state.originalPathInternal = asset.getSingleValueForName("Path");
			state.productPathInternal = state.originalPathInternal;
			state.fileExtension = asset.getSingleValueForName("Extension Win");
		
			if (saveAssetData) status.getAssetData().add(asset);
		}
		catch (Exception e)
		{
			addExtendedDetail(ExtendedDetail.assetNotFound, String.valueOf(state.rid));
			incrementFilesWithErrors();
			
			state.setDone();
			
			return;
		}
		
		
		// Compute the file system based path, if possible
		File assetContents = null;
		
		// Move jobs keep going when the path cannot be resolved, so catalog-only moves still work;
		// productPath then stays null and is set to the empty string below.
		if (destinationTask.needsAssetContents())
		{
			try
			{
				state.productPath = NativeAgent.resolvePath(state.originalPathInternal);
			}
			catch (Exception e)
			{
				// A path stored as the literal text "null" is treated as missing, and the filename
				// is reported instead.
				if (state.originalPathInternal != null && state.originalPathInternal.compareTo("null") != 0)
				{
					addExtendedDetail(ExtendedDetail.assetContentsNotAccessible, state.originalPathInternal);
				}
				else
				{
					addExtendedDetail(ExtendedDetail.assetContentsNotAccessible, state.filename);
				}
				incrementFilesWithErrors();

				if (destinationTask.getType() != TaskType.moveAssets)
				{
					state.setDone();
					return;
				}
			}
			
			if (state.productPath != null)
			{
				assetContents = new File(state.productPath);
				
				if (!assetContents.exists() || !assetContents.canRead())
				{				
					addExtendedDetail(ExtendedDetail.assetContentsNotAccessible, state.originalPathInternal);
					incrementFilesWithErrors();
					
					// Move and copy go on even when the file is missing or unreadable; every other
					// destination stops here.
					if (destinationTask.getType() != TaskType.moveAssets && destinationTask.getType() != TaskType.copyAssets)
					{
						state.setDone();
						
						return;
					}
				}
				
				// The resolved native path becomes the reference original, and the name on disk
				// replaces the catalog's Filename value.
				state.originalPath = state.productPath;
				state.filename = assetContents.getName();
			}
			else
			{
				state.productPath = "";
			}
		}
		
		// Downloads stage derivatives in the work folder with no internal path. Move and copy
		// leave both fields unset. Every other task writes next to the original file.
		if (destinationTask.getType() == TaskType.download)
		{
			state.destinationFolder = GlobalSettingsManager.getWorkFolder(true);
			state.destinationFolderInternal = null;
		}
		else if (destinationTask.getType() != TaskType.moveAssets && destinationTask.getType() != TaskType.copyAssets)
		{
			state.destinationFolderInternal = PortfolioPath.parentPath(state.originalPathInternal);
			
			if (assetContents != null)
				state.destinationFolder = assetContents.getParent();
		}
	}

	/**
	 * Maps an output format name to its extensions, preferred one first. An unknown format returns
	 * an empty array, which makes doConvert keep the current filename.
	 */
	private static String[] getCompatibleExtensions(String format)
	{
		if ("BMP".equals(format)) return new String[] { "bmp" };
		if ("DNG".equals(format)) return new String[] { "dng" };
		if ("EPS".equals(format)) return new String[] { "eps" };
		if ("GIF".equals(format)) return new String[] { "gif" };
		if ("JPEG".equals(format)) return new String[] { "jpg", "jpeg" };
		if ("PDF".equals(format)) return new String[] { "pdf" };
		if ("PNG".equals(format)) return new String[] { "png" };
		if ("PSD".equals(format)) return new String[] { "psd" };
		if ("TGA".equals(format)) return new String[] { "tga", "targa" };
		if ("TIFF".equals(format)) return new String[] { "tif", "tiff" };
		
		if ("AVI".equals(format)) return new String[] {"avi"};
		if ("FLV".equals(format)) return new String[] {"flv"};
		if ("MOV".equals(format)) return new String[] {"mov"};
		if ("MP4".equals(format)) return new String[] {"mp4"};
		if ("MPG".equals(format)) return new String[] {"mpg"};
		
		return new String[] {};
	}
			
	/**
	 * Converts into a hidden ".d-<uuid>" file in the destination folder and makes it the item's
	 * new productPath. An empty format falls back to the asset's own extension. When only image
	 * files are to be processed and the target format is not a simple raster format, the original
	 * file passes through unchanged.
	 */
	private void doConvert(Task task, JobItemState state) throws Exception
	{
		String transId = java.util.UUID.randomUUID().toString();
		String format = task.valueForSetting(TaskSetting.outputFileFormat);	
		
		if (format == null || format.equals(""))
		{
			format = state.fileExtension;
		}
		boolean processImageFilesOnly = Boolean.TRUE.toString()
				.equals(task.valueForSetting(TaskSetting.processImageFilesOnly));
		String destinationFilename = ".d-" + transId;
		String destinationPath = state.destinationFolder + File.separator + destinationFilename;
		
		try
		{	
			boolean derivativeCreated = false;
			boolean useOriginal = false;
			// The raster test checks the target format, not the source file.
			if (!processImageFilesOnly || MediaTypes.isSimpleRasterExtension(format))
			{
			  derivativeCreated = doConvertInner(task, state, transId, destinationFilename, destinationPath, format);
			}
			else
			{
				// Instead of trying to convert a non-image file
				// just use the original file unchanged.
				destinationPath = state.productPath;
				useOriginal = true;
			}
			if (derivativeCreated || useOriginal)
			{
			  state.productPath = destinationPath;
			
			  if (state.destinationFolderInternal != null)
			  {
				  PortfolioPath destinationFolder = new PortfolioPath(state.destinationFolderInternal);
				  // For downloads destinationFolderInternal is null, so the derivative has no
				  // internal path.
				  state.productPathInternal = 
					  destinationFolder.getPath() + destinationFolder.getSeparator() + destinationFilename;					
			  }
			  else
			  {
				  state.productPathInternal = null;
			  }

			  if (!useOriginal)
			  {
			    // Changes the extension only when the current one does not fit the format.
			    // "photo.tif" converted to JPEG becomes "photo.jpg"; "photo.JPEG" keeps its name
			    // because "jpeg" is listed; "photo" without an extension becomes "photo.jpg".
			    String[] compatibleExtensions = getCompatibleExtensions(format);		
			    String originalExtension = ManagerUtils.getExtension(state.filename).toLowerCase();
			    
			    boolean changeExtension = true;		

			    for (int i = 0; i < compatibleExtensions.length; ++i)
			    {
				    String ext = compatibleExtensions[i];

				    if (ext.toLowerCase().equals(originalExtension))
				    {
					    changeExtension = false;
					    break;
				    }
			    }

			    if (changeExtension && compatibleExtensions.length > 0)
			    {
				    // The extra 1 removes the dot; with no extension nothing is cut before the new
				    // one is appended.
				    int extensionLength = originalExtension.length() > 0  ? originalExtension.length() + 1 : 0;
				    state.filename = state.filename.substring(0, state.filename.length() - extensionLength) + "." + compatibleExtensions[0]; 
			    }
			  }
			  state.wasConverted = true;
			}
		}
		catch (Exception e)
		{
			PortfolioLog.error("Processing failed for asset " + state.originalPath, e);
			addExtendedDetail(ExtendedDetail.processingFailedForAsset, state.originalPath);
			incrementFilesWithErrors();
			state.wasConverted = false;
			state.setDone();
		}
	}
	
	/**
	 * Builds one Derivative component named "result" from the task's settings, sends it to the
	 * media processor and makes sure the derivative exists at destinationPath. On failure it
	 * records the error, marks the item done and returns false instead of throwing.
	 */
	private Boolean doConvertInner(Task task, JobItemState state, String transId, String destinationFilename, String destinationPath, String format) 
			throws Exception 
	{
		boolean derivativeCreated = true;

		MediaProcessingRequest request = new MediaProcessingRequest(state.productPathInternal);
		MediaProcessingRequest.Component comp = null;

		// 1) get the format type
		comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Derivative);
		request.addComponent("result", comp);
		
			
		// 1A) If the task has a destination folder set, add the parameter
		if (state.destinationFolderInternal != null)
		{
			PortfolioPath destinationFolder = new PortfolioPath(state.destinationFolderInternal);

			// With a valid internal destination the processor is told where to write the
			// derivative; otherwise its bytes are expected back in the response and are written
			// below.
			if (destinationFolder.getType() != PortfolioPath.PathType.Invalid)
				comp.setParameter(Parameter.Destination, destinationFolder.appendSingleComponent(destinationFilename));
		}
		comp.setParameter(Parameter.DerivativeFormat, format);
		
		
		///////////////////////////////////
		// 2) colorspace - the destination colorspace
		String colorspace = task.valueForSetting(TaskSetting.colorMode);
		comp.setParameter(Parameter.Colorspace, colorspace);

		comp.setParameter(Parameter.SaveMetadata, true);
	
		String colors = task.valueForSetting(TaskSetting.colors);
		
		if (colors != null)
		{
			comp.setParameter(Parameter.Colors, Integer.parseInt(colors));
		}
	
		///////////////////////////////////
		// 3) retain transparency
		String retainTransparency = task.valueForSetting(TaskSetting.retainTransparency);
		
		// When the setting is absent the parameter is not sent; when present, only the exact text
		// "true" enables it.
		if (retainTransparency != null)
		{
			if (retainTransparency != null && retainTransparency.compareTo("true") == 0)
			{
				comp.setParameter(Parameter.RetainTransparency, true);
			}
			else
			{
				comp.setParameter(Parameter.RetainTransparency, false);
			}
		}

	
		///////////////////////////////////
		// 4A) jpeg quality
		String compressionQuality = task.valueForSetting(TaskSetting.compressionQuality);
		
		if (compressionQuality != null)
		{
			comp.setParameter(Parameter.JpegQuality, Integer.parseInt(compressionQuality));
		}
	
		///////////////////////////////////
		// 4B) tiff compression algorithm
		String compressionType = task.valueForSetting(TaskSetting.compressionType); 
	
		// Did the value exist?  Then apply it
		if (compressionType != null)
		{
		comp.setParameter(Parameter.CompressionType, compressionType);
		}
		
		
		///////////////////////////////////
		// 4C) tiff endian
		String endian = task.valueForSetting(TaskSetting.endian);
	
		// Big endian only when explicitly requested
		if (endian != null && endian.compareTo("big") == 0)
		{
			comp.setParameter(Parameter.BigEndianTiff, true);
		}
		else
		{
			comp.setParameter(Parameter.BigEndianTiff, false);
		}
	
		///////////////////////////////////
		// 5) resize type
		String resizeType = task.valueForSetting(TaskSetting.resizeType);
		String sResizeWidth = task.valueForSetting(TaskSetting.resizeWidth);
		String sResizeHeight = task.valueForSetting(TaskSetting.resizeHeight);
		
		// Without a resize type the output fits within the asset's own stored Height and Width.
		if (resizeType == null)
		{
			// Default to fitting within the asset's current height and width
			DB db = new DB();
			resizeType = Task.ResizeType.fitWithin.toString();
			Asset asset = PortfolioJob.getAssetById(db, catalogInfo, state.rid, arrayToSet(new String[] { "Height", "Width" }));
			sResizeHeight = asset.getSingleValueForName("Height");
			sResizeWidth = asset.getSingleValueForName("Width");			
		}
		comp.setParameter(Parameter.ResizeType, resizeType);
		
	
		///////////////////////////
		// 6A) Percentage resize
		if (Task.ResizeType.percent.toString().equals(resizeType))
		{
			String percent = task.valueForSetting(TaskSetting.resizePercent);
			float floatValue = Float.parseFloat(percent);
			int percentAsInt = Math.round(floatValue);

			comp.setParameter(Parameter.ResizePercent, percentAsInt); 
			comp.setParameter(Parameter.Upscale, true);
		}
		


		///////////////////////////
		// 6B) Resize Dimension or crop
		else if (Task.ResizeType.fitWithin.toString().equals(resizeType) || "fit-within".equals(resizeType)
				|| Task.ResizeType.expandCrop.toString().equals(resizeType) || "expand/crop".equals(resizeType))
		{
			float resizeWidth = 0;
			float resizeHeight = 0;
			
			resizeWidth = Float.parseFloat(sResizeWidth);
			resizeHeight = Float.parseFloat(sResizeHeight);
			
			String dimensionUnits = task.valueForSetting(TaskSetting.resizeUnits);
			
			// Convert all dimension information to inches.
			if (Task.Unit.centimeters.toString().equals(dimensionUnits))
			{
				// Centimeters and millimeters are turned into inches: 10 cm becomes about 3.937
				// in, and 254 mm becomes 10 in. Any other unit is passed on unchanged.
				resizeWidth = (float) (resizeWidth / 2.54);
				resizeHeight = (float) (resizeHeight / 2.54);
				dimensionUnits = Task.Unit.inches.toString();
			}
			else if (Task.Unit.millimeters.toString().equals(dimensionUnits))
			{
				resizeWidth = (float) (resizeWidth / 25.4);
				resizeHeight = (float) (resizeHeight / 25.4);
				dimensionUnits = Task.Unit.inches.toString();				
			}

			comp.setParameter(Parameter.DimensionUnits, dimensionUnits);
			comp.setParameter(Parameter.Upscale, true);
			if (Task.ResizeType.expandCrop.toString().equals(resizeType) || "expand/crop".equals(resizeType))
			{
				// Crop sizes are truncated to whole units, so 3.937 becomes 3.
				comp.setParameter(Parameter.CropWidth, (int) resizeWidth);
				comp.setParameter(Parameter.CropHeight, (int) resizeHeight); 
				comp.setParameter(Parameter.CropToFit, true );
			}
			else
			{
				comp.setParameter(Parameter.MaxDimensionX, resizeWidth);
				comp.setParameter(Parameter.MaxDimensionY, resizeHeight); 
			}		
		}
		
		
		///////////////////////////////////
		// 7) resolution
		String sResolution = task.valueForSetting(TaskSetting.resolution);
		String resolutionUnits = task.valueForSetting(TaskSetting.resolutionUnits);
	
		if (sResolution != null)
		{
			double resolution = Double.parseDouble(sResolution);
			
			// A per-centimeter resolution is multiplied by 2.54, so 100 becomes 254.
			if (Task.Unit.centimeters.toString().equals(resolutionUnits))
			{
				// resolution is always measured as dots per inch
				resolution *= 2.54;
			}
			
			comp.setParameter(Parameter.Resolution, resolution);
		}

		
		//////////////////////////////////////////////////////
		// DNG Output options

		///////////////////////////////////
		// 8A) DNG embed raw file
		String dngEmbedRawFile = task.valueForSetting(TaskSetting.dngEmbedRawFile);
	
		// Embed only when explicitly requested
		if (dngEmbedRawFile != null && dngEmbedRawFile.compareTo("true") == 0)
		{
			comp.setParameter(Parameter.DngEmbedRaw, true);
		}
		else
		{
			comp.setParameter(Parameter.DngEmbedRaw, false);
		}
	
		///////////////////////////////////
		// 8B) DNG Jpeg Preview
		String dngJpegPreview = task.valueForSetting(TaskSetting.dngJpegPreview);
	
		// Did the value exist?  Then apply it
		if (dngJpegPreview != null )
		{
			comp.setParameter(Parameter.DngJpegPreview, dngJpegPreview);
		}

		// 8C) DNG Camera Raw Version
		String dngCameraRawVersion = task.valueForSetting(TaskSetting.dngCameraRawVersion);
		try {
			// Normalizes the version through the enum when it matches one; otherwise the raw
			// string is kept, and a null value makes valueOf throw into the empty catch.
			Task.DngCameraRawVersion rawVersionEnum = Task.DngCameraRawVersion.valueOf(dngCameraRawVersion);
			dngCameraRawVersion = rawVersionEnum.toString();
		} catch (Exception e) {
			// silently go on, there may not be a mapping to enum form for this string
		}
		if (dngCameraRawVersion != null )
		{
			comp.setParameter(Parameter.DngCameraRawVersion, dngCameraRawVersion);
		}

		String watermark = task.valueForSetting(TaskSetting.watermark);
		
		/////////////////////////
		// Watermark text
		if (watermark != null)
		{
			String watermarkType = task.valueForSetting(TaskSetting.watermarkType);
			
			if (watermarkType != null)
			{
				// The setting holds comma-separated field names. Each non-empty value becomes one
				// line, labeled with the localized field name except for Filename. For example,
				// "Filename,Keywords" gives "img.jpg" and then "Keywords: a, b".
				if ("metadata".equals(watermarkType))
				{
					// Metadata watermarks are text watermarks built from the asset's field values.
					watermarkType = "text";
					
					String[] fields = watermark.split(",");
					watermark = "";
					Asset asset = PortfolioJob.getAssetById(new DB(), catalogInfo, state.rid, arrayToSet(fields));

					for (String field : fields)
					{
						String fieldValue = massageFieldValues(asset.getMultiValuesForName(field), field, state,
								convert.fieldDefinitions, convert.dateTypeFields, convert.fieldsToSort, convert.locale);

						if (!fieldValue.isEmpty())      									
						{										
							// By default we use the field as it's stored in the database
							String localizedField = field;

							// Unless we've already translated it into a localized name.
							String translated = convert.localizedFieldHash.get(field);

							if (translated != null)
							{
								localizedField = translated;
							}

							// Filename is the only field that omits the name in the watermark.
							if (!"Filename".equals(field))
							{
								fieldValue = localizedField + ": " + fieldValue;
							}

							if (watermark.length() > 0) watermark += "\n";

							watermark += fieldValue;
						}
					}
				}
				
				comp.setParameter(Parameter.WatermarkType, watermarkType);
			}
			
			comp.setParameter(Parameter.Watermark, watermark);
			String value = null;

			value = task.valueForSetting(TaskSetting.watermarkPosition);
			
			if (value != null)			
			{
				comp.setParameter(Parameter.WatermarkPosition, value);
				
			
			}
			value = task.valueForSetting(TaskSetting.watermarkFont);
			if (value != null)
			{
				comp.setParameter(Parameter.WatermarkFont, value);
				
			}
			value = task.valueForSetting(TaskSetting.watermarkFontSize);
			if (value != null)
			{
				comp.setParameter(Parameter.WatermarkFontSize, value);
				
			}
			value = task.valueForSetting(TaskSetting.watermarkFontStyle);
			if (value != null)
			{
				comp.setParameter(Parameter.WatermarkFontStyle, value);
				
			}
			
			// Transparency and color are always sent, with defaults when not set.
			value = task.valueForSetting(TaskSetting.watermarkTransparency);
			// Transparency and color are sent even when unset, with the defaults "70" and "0".
			if (value == null) value = "70";
			comp.setParameter(Parameter.WatermarkTransparency, value);
			
			value = task.valueForSetting(TaskSetting.watermarkColor);
			if (value == null) value = "0"; 
			comp.setParameter(Parameter.WatermarkColor, value);
	}

		try
		{
			// If content comes back it is written to destinationPath; if not, the processor must
			// already have written the file there, and a missing file is logged and turned into a
			// failure.
			MediaProcessingResponse response = MediaProcessor.sendRequest(request);
	
			MediaProcessingResponse.Component responseComp = response.getComponent("result");
			File convertedDocument = new File(destinationPath);
			
			if (responseComp != null && 
					responseComp.content != null && 
					responseComp.content.length > 0) 
			{
				try (FileOutputStream fos = new FileOutputStream(convertedDocument))
				{
					fos.write(responseComp.content);
				}
			} 
			else if (!convertedDocument.exists()) 
			{
				PortfolioLog.error("Converted file was not found at " + destinationPath + ". The original file was " + 
						"probably cataloged by the desktop client on another machine where the server can not access it.");
				
				throw new Exception();
			}

		}
		catch (Exception e)
		{
			PortfolioLog.error("Processing failed for asset " + state.originalPath, e);
			addExtendedDetail(ExtendedDetail.processingFailedForAsset, state.originalPath);
			incrementFilesWithErrors();

			state.setDone();
	
			derivativeCreated = false;
		}
		return derivativeCreated;
	}
	

	/**
	 * Builds one rename part: "filename" gives the base name, "text" gives the value, and
	 * numberFrom gives the index left-padded with zeros to the value's length. Value "0001" with
	 * index 7 gives "0007"; value "1" with index 12 gives "12" with no cut. An unknown or null
	 * type gives null, which adds nothing.
	 */
	private String getRenamePart(String basename, String type, String value, int index)
	{
		if (type == null)
		{
			return null;
		}

		if (type.equals("filename"))
		{
			return basename;	
		}
		
		if (type.equals("text"))
		{
			return value;	
		}
		
		if (type.equals(Task.RenameType.numberFrom.toString()))
		{
			String result = String.valueOf(index);
			int len = value.length() - result.length();
					
			for (int i = 0; i < len ; ++i)
			{
				result = "0" + result;
			}
			
			return result;
		}
		
		return null;
	}
	
	/**
	 * Joins the three parts and puts the original extension back. The number for an item is the
	 * start plus its order, so start 5 gives 7 for the third asset. Names that are "." or "..", or
	 * that contain a path separator (File.getName differs from the name), are rejected.
	 */
	private void doRename(Task task, JobItemState state) throws Exception
	{
		String baseFilename = ManagerUtils.getBaseFilename(state.filename);
		String extension = ManagerUtils.getExtension(state.filename);
		
		state.filename = "";
		
		for (int i = 0; i < 3; ++i)
		{
			String renamePart = getRenamePart(baseFilename, rename.renameTypes[i], rename.renameValues[i], rename.renameIndices[i] + state.order);
			
			if (renamePart != null)
			{
				state.filename += renamePart;
			}
		}
		
		if (extension != null && extension.length() > 0)
		{
			state.filename += "." + extension;
		}
		
		if (".".equals(state.filename) || "..".equals(state.filename)
				|| !new File(state.filename).getName().equals(state.filename))
		{
			throw new DamEspException(FaultCode.InvalidParameters, "Invalid file name: " + state.filename);
		}
	}
	
	/**
	 * Places the new name next to the original in internal form, replacing every ':' in the name
	 * with '/'; "a:b.jpg" becomes "a/b.jpg".
	 */
	String computeDestinationPathInInternalFormat(String filename, String originalPathInternal)
	{
		PortfolioPath path = new PortfolioPath(originalPathInternal);
		
		return path.getParent().getPath() + path.getSeparator() + filename.replace(':', '/');
	}
		
	
	/**
	 * Streams the source into the destination in 1 MiB chunks; createNewFile has no effect when
	 * the destination already exists, and the output stream then overwrites it.
	 */
	private static void copyFile(File source, File destination) throws IOException
	{
		destination.createNewFile();
		InputStream is = new FileInputStream(source);
		OutputStream os = new FileOutputStream(destination);
		byte[] buf = new byte[1024 * 1024];
		int nread;
		
		while ((nread = is.read(buf)) > 0)
		{
			os.write(buf, 0, nread);
		}
		
		is.close();
		os.flush();
		os.close();
	}

	
	/**
	 * File.renameTo reports failure only through its return value, so both that value and the
	 * destination's existence are checked before the result is trusted.
	 */
	private static void renameFile(File source, File destination) throws IOException
	{
		if (!source.renameTo(destination) || !destination.exists())
		{
			PortfolioLog.error("Error renaming file. Source: " + source + " Destination: " + destination);
			throw new IOException("Error renaming file.");
		}
	}

	
	/**
	 * Under the lock on this, two items saving into the same folder cannot choose the same unused
	 * name. The destination is added to the watch-folder ignore list before it is written, so the
	 * new file is not picked up by folder watching. Without a derivative the original is copied;
	 * otherwise the derivative is renamed into place. doSaveOnDisk's finally removes the ignore
	 * entries.
	 */
	private void doSaveOnDisk_SameFolder(Task task, JobItemState state, Set<String> ignorelist) throws Exception
	{
		synchronized (this)
		{
  		state.filename = getUnusedName(state.filename, null, state.destinationFolder);
	  	File sourceFile = new File(state.productPath);
		  File destinationFile = new File(state.destinationFolder + File.separator + state.filename);
  		
		  PortfolioPath internalDestinationPath = new PortfolioPath(state.destinationFolderInternal);
  		internalDestinationPath = internalDestinationPath.append(state.filename);
  		ignorelist.add(internalDestinationPath.getPath());
  		ImplementationUtils.updateIgnoreListWithFiles(ignorelist, true);
  		
  		if(state.productPath.equals(state.originalPath)) {
  			copyFile(sourceFile, destinationFile);
  		}
  		else {
  			renameFile(sourceFile, destinationFile);
  		}
		} // end synchronized
		
  	// With addToCatalog set, the saved file is cataloged through a pooled cataloger, updating any
  	// asset already at that path.
  	if ("true".equals(task.valueForSetting(TaskSetting.addToCatalog)))
  	{
  	  addOrUpdateAsset(catalogInfo.catalogGuid, username,
  	      computeDestinationPathInInternalFormat(state.filename, state.originalPathInternal),
  	      Cataloger.EHandleExistence.alwaysUpdate, false);
     }
	}
	
	private String replaceExtension(String path, String newExtension)
	{
		return new PortfolioPath(path).replaceOrAddExtension(newExtension).getPath();
	}
	
	/**
	 * Replaces the original file with the processed or renamed file and points the asset at the
	 * result. Without a derivative only the name changes. With a derivative the original is
	 * deleted, the derivative renamed into place and the asset rescanned. Both the old and new
	 * paths are put on the ignore list first.
	 */
	private void doSaveOnDisk_ReplaceOriginal(Task task, JobItemState state, Set<String> ignorelist) throws Exception
	{
		//
		// Shortcut if nothing is to be done.
		//
		String destinationPath = state.destinationFolder + File.separator + state.filename;
		// Nothing to do when there is no derivative and the name is unchanged.
		if (state.productPath.equals(state.originalPath) && destinationPath.equals(state.originalPath))
			return;

		PortfolioPath internalDestinationPath = new PortfolioPath(state.destinationFolderInternal);

		boolean doRescan = false;
		boolean deleteOriginal = false;
		
		File original = new File(state.originalPath);
		
		synchronized (this)
		{
		if (state.productPath.equals(state.originalPath) && !destinationPath.equals(state.originalPath))
		{
			// If there is no conversion, but the filename changed, we need to avoid collisions.
			state.filename = getUnusedName(state.filename, null, state.destinationFolder);
		}
		else if (!state.productPath.equals(state.originalPath))
		{
				if (!original.getName().equals(state.filename))
				{
					// Since a new file is being created, we need to avoid collisions.
					state.filename = getUnusedName(state.filename, null, state.destinationFolder);
				}
				doRescan = true;
				deleteOriginal = true;
		}
		
		ignorelist.add(internalDestinationPath.appendSingleComponent(state.filename).getPath());
		ignorelist.add(state.originalPathInternal);
  	ImplementationUtils.updateIgnoreListWithFiles(ignorelist, true);
  	File source = new File(state.productPath);
  	File destination = new File(state.destinationFolder + File.separator + state.filename);
		if (deleteOriginal)
		{
			original.delete();
		}
		// After a conversion to DNG the original's .xmp sidecar is removed, before the derivative
		// is renamed into place.
		if (state.wasConverted && new PortfolioPath(destination.getAbsolutePath()).getExtension().toLowerCase().equals("dng")) {
			cleanupSidecarForDngConversion(state, original, catalogInfo.catalogGuid);
		}
		renameFile(source, destination);
		} // end synchronized
		String destinationInternal = computeDestinationPathInInternalFormat(state.filename, state.originalPathInternal);
  	// The asset keeps its id and gets the new path; doRescan is true only when a derivative
  	// replaced the contents.
  	updateAssetById(catalogInfo.catalogGuid, username, state.rid,
  			destinationInternal,
  	    false, doRescan, false, false, false, false);
	}

	/**
	 * Removes the original's .xmp sidecar from both the search index (by exact Path) and the disk.
	 * Any error is only logged, so the conversion still completes.
	 */
	private void cleanupSidecarForDngConversion(JobItemState state, File original, String catalogGuid) {
		try {
			PortfolioPath sidecarPath = new PortfolioPath(state.originalPathInternal).replaceOrAddExtension("xmp");
			// remove the sidecar from the search engine's index
			AssetQuery aq = new AssetQuery();
			AssetQueryTerm qt = new AssetQueryTerm();
			aq.setQueryTerm(qt);
			qt.setFieldName("Path");
			qt.setOperator(QueryOperator.equalValue);
			qt.setValues(new String[] {sidecarPath.toString()});
			AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();
			resultOptions.setPageSize(Integer.MAX_VALUE);
			resultOptions.setStartingIndex(0);
			ElasticSearchServer.deleteAssetsByQuery(catalogInfo.catalogGuid, aq);
			// remove the sidecar from the file system
			new File(replaceExtension(original.getAbsolutePath(), "xmp")).delete();
		} catch (Exception e) {
			PortfolioLog.error("Error deleting sidecar when replacing original for DNG conversion", e);
		}
	}
	
	
	/**
	 * Only "replace" and sameFolder are acted on; any other destination does nothing. Errors are
	 * recorded without marking the item done, so later tasks still run. The finally block always
	 * removes the ignore entries that were added.
	 */
	private void doSaveOnDisk(Task task, JobItemState state) throws Exception
	{
		Set<String> ignorelist = new HashSet<String>();
	
		try
		{
  		String destination = task.valueForSetting(TaskSetting.destination);
		
  		if ("replace".equals(destination))
  		{
  			doSaveOnDisk_ReplaceOriginal(task, state, ignorelist);
  		}
  		else if (Task.OutputDestination.sameFolder.toString().equals(destination))
  		{
  			doSaveOnDisk_SameFolder(task, state, ignorelist);
  		}
		}
		catch (Exception e)
		{
			addExtendedDetail(ExtendedDetail.processingFailedForAsset, state.originalPath);
			incrementFilesWithErrors();
		}
		finally
		{
  		ImplementationUtils.updateIgnoreListWithFiles(ignorelist, false);
		}
	}
	
	/**
	 * Adds "-1", "-2" and so on to the base name until the name is free, checking a lower-cased
	 * name set or, without one, the given folder on disk. With report.pdf and report-1.pdf taken,
	 * the result is report-2.pdf, because the counter is always added to the original base.
	 */
	private static String getUnusedName(String filename, Set<String> usedNames, String parentFolder)
	{
		String extension = ManagerUtils.getExtension(filename);
		String baseFilename = ManagerUtils.getBaseFilename(filename);
		int i = 0;
		
		while ((usedNames != null) ? usedNames.contains(filename.toLowerCase()) :
				parentFolder == null || new File(parentFolder + File.separator + filename).exists())
		{
			++i;
			filename = baseFilename + "-" + i;
			
			if (extension.length() > 0)
			{
				filename += "." + extension;
			}
		}		
		
		return filename;
	}

	private void doDownload(Task task, JobItemState state) throws Exception
	{
		download.addToArchive(state);
	}

	/**
	 * Uses the catalog's disk preview folder when disk previews are enabled, and otherwise
	 * workFolder/previews/catalogName.
	 */
	private String getPreviewBasePath(String catalogId) throws Exception
	{
		String previewBasePath = null;
		AssetFacadeIF assetFacade = ServiceUtils.getAssetFacade();
		DiskPreviewInfo diskPreviewInfo = assetFacade.getDiskPreviewInfo(catalogId);
		
		if (diskPreviewInfo != null && diskPreviewInfo.isDiskPreviewsEnabled())
		{
			previewBasePath = NativeAgent.resolvePath(diskPreviewInfo.getDiskPreviewPath());
		}
		else
		{
			PortfolioPath path = new PortfolioPath(GlobalSettingsManager.getWorkFolder(true));
			
			String catalogName = TemporaryCacheManager.getCachedCatalogInfo(catalogId).catalogName;
			
			previewBasePath = path.appendSingleComponent("previews").appendSingleComponent(catalogName).toString();
		}
		
		return previewBasePath;
	}
	
	private void doCopyAssets(Task task, JobItemState state) throws Exception
	{
		doCopyAssets(task, state, false);
	}

	/**
	 * Copies the file and its catalog record into the destination catalog. The copy gets a unique
	 * name and a new asset id, and keeps only fields that exist in both catalogs with compatible
	 * types. Path fields and Last Modified are rewritten. Still and video previews are copied, and
	 * watchers and the change counter are updated. Any failure records processingFailedForAsset
	 * and marks the item done.
	 */
	private void doCopyAssets(Task task, JobItemState state, boolean useMoveData) throws Exception
	{
		String destinationFolder = null;
		String destinationFolderInternal = null;
		String destinationCatalogId = null;
		
		if (useMoveData)
		{
			destinationFolder = moveAssets.destinationFolder;
			destinationCatalogId = moveAssets.destinationCatalogId;
			destinationFolderInternal = moveAssets.destinationFolderInternal;
		}
		else
		{
			destinationFolder = copyAssets.destinationFolder;
			destinationCatalogId = copyAssets.destinationCatalogId;
			destinationFolderInternal = copyAssets.destinationFolderInternal;
		}
		PortfolioPath productPath = new PortfolioPath(state.productPath);
		PortfolioPath destinationPath = new PortfolioPath(destinationFolder).appendSingleComponent(state.filename);		

		// Only a move to the same path in the same catalog is skipped; a copy onto itself still
		// makes a suffixed duplicate.
		if (useMoveData && productPath.getPath().equalsIgnoreCase(destinationPath.getPath()) &&
				 catalogInfo.catalogGuid.equals(destinationCatalogId))
		{
				// Nothing to do!
				return;
			}

    String newName = getUnusedName(state.filename, null, destinationFolder);
    destinationPath = new PortfolioPath(destinationFolder).appendSingleComponent(newName);
    
    Set<String> pathsToIgnore = new HashSet<String>();
    
    pathsToIgnore.add(productPath.toString());
    pathsToIgnore.add(destinationPath.toString());
    
        try
    {

      ImplementationUtils.updateIgnoreListWithFiles(pathsToIgnore, true);
      Path source = Paths.get(productPath.toString());
      Path destination = Paths.get(destinationPath.toString());
      Files.copy(source, destination, StandardCopyOption.COPY_ATTRIBUTES);
      
      Asset sourceAsset = ElasticSearchServer.getAssetById(catalogInfo.catalogGuid, String.valueOf(state.rid),
          catalogInfo.fieldDefinitionMap.keySet());
      Asset targetAsset = new Asset();
      
      try
      {
        // The new id comes from the destination catalog, and the handle is cleared in finally
        // because this runs in the middle of item processing.
        targetAsset.setAssetId(new DB().getNewAssetId(
            TemporaryCacheManager.getCachedCatalogInfo(destinationCatalogId).internalId));
      }
      catch (Exception e)
      {
        throw DamEspException.damEspExceptionForException(e);
      }
      finally
      {
        DB.clearHandle();
      }
      
      PortfolioPath destinationInternal = new PortfolioPath(destinationFolderInternal).appendSingleComponent(newName);
      PortfolioPath directory = destinationInternal.getParent();
      // The directory value keeps a trailing separator, for example "/Vol/Dest/".
      String directoryPath = directory.toString() + directory.getSeparator();
      
      List<MultiValuedAttribute> newAttributes = new ArrayList<MultiValuedAttribute>();
      for (MultiValuedAttribute attr : sourceAsset.getAttributes())
      {
        FieldDefinition srcFd = TemporaryCacheManager.getCachedFieldDefinitionByName(
            catalogInfo.catalogGuid, attr.getName());
        FieldDefinition targetFd = TemporaryCacheManager.getCachedFieldDefinitionByName(
            destinationCatalogId, attr.getName());
        
        if (null == srcFd || null == targetFd)
          continue;

        // A field is skipped when the two catalogs give it different types, unless the target's
        // type is 0.
        if (srcFd.getType() != targetFd.getType() && targetFd.getType() != 0)
          continue;
        
        switch (attr.getName())
        {
        case "Filename":
          attr.setValues(new String[] { newName });
          break;
        case "Directory Path":
          attr.setValues(new String[] { directoryPath });
          break;
        case "Path":
          attr.setValues(new String[] { destinationInternal.toString() });
          break;
        case "Last Modified":
        {
          // Read from the copied file, whose timestamps COPY_ATTRIBUTES tries to keep.
          BasicFileAttributes attrs = Files.readAttributes(destination, BasicFileAttributes.class);
          long ms = attrs.lastModifiedTime().toMillis();
          attr.setValues(new String[] { ISO8601.dateToString(new Date(ms)) });
        }
          break;
        }
        
        newAttributes.add(attr);
      }
      
      targetAsset.setAttributes(newAttributes.toArray(new MultiValuedAttribute[newAttributes.size()]));
      // Attributes the search index does not store are returned and written to the database below,
      // under the destination catalog.
      List<MultiValuedAttribute> nonEsAttributes = ElasticSearchServer.saveAsset(targetAsset, destinationCatalogId,
          TemporaryCacheManager.getCachedCatalogInfo(destinationCatalogId).fieldDefinitionMap, true);
      if (!nonEsAttributes.isEmpty())
      {
        // Attributes not saved to the search index are written to the database directly.
        try
        {
          Asset tmp = new Asset();
          tmp.setAssetId(targetAsset.getAssetId());
          tmp.setAttributes(nonEsAttributes.toArray(new MultiValuedAttribute[0]));
          new DB.UpdateAssetTransaction(destinationCatalogId, tmp).execute();
        }
        catch (Exception e)
        {
          throw DamEspException.damEspExceptionForException(e);
        }
        finally
        {
          DB.clearHandle();
        }
      }
      
      // Previews are stored under each catalog's own preview base and renamed for the new id; a
      // missing source preview is skipped.
      File sourcePreviewFile = PreviewUtils.getStillPreviewFileForRid(Long.valueOf(sourceAsset.getAssetId()),
          getPreviewBasePath(catalogInfo.catalogGuid));
      File targetPreviewDirectory = PreviewUtils.getPreviewDirectoryForRid(Long.valueOf(targetAsset.getAssetId()),
          getPreviewBasePath(destinationCatalogId));
      
      if (null != sourcePreviewFile && sourcePreviewFile.exists())
      {
        String targetPreviewFilename = PreviewUtils.getStillPreviewFilenameForRid(
            Long.valueOf(targetAsset.getAssetId()));
        Files.copy(
          Paths.get(sourcePreviewFile.getPath()),
          Paths.get(targetPreviewDirectory.getPath(), targetPreviewFilename),
          StandardCopyOption.COPY_ATTRIBUTES);
      }
      
      sourcePreviewFile = PreviewUtils.getVideoPreviewFileForRid(Long.valueOf(sourceAsset.getAssetId()),
          getPreviewBasePath(catalogInfo.catalogGuid));
      
      if (sourcePreviewFile != null && sourcePreviewFile.exists())
      {
        String targetPreviewFilename = PreviewUtils.getVideoPreviewFilenameForRid(
            Long.valueOf(targetAsset.getAssetId()));
        Files.copy(
          Paths.get(sourcePreviewFile.getPath()),
          Paths.get(targetPreviewDirectory.getPath(), targetPreviewFilename),
          StandardCopyOption.COPY_ATTRIBUTES);
      }
      
      try
      {
        // update all folder watchers
        WatchFolderManager.instance().notifyAssetAdded(destinationCatalogId, targetAsset);
        // update change status number
        TemporaryCacheManager.incrementChangeStatusNumber(destinationCatalogId, ChangeStatusType.itemsAdded);
      }
      catch (Exception e)
      {
        throw DamEspException.damEspExceptionForException(e);
      }
      
    }
    catch (Exception e)
    {
      addExtendedDetail(ExtendedDetail.processingFailedForAsset, state.originalPath);
      state.setDone();
          return;
        }
        finally
        {
            ImplementationUtils.updateIgnoreListWithFiles(pathsToIgnore, false);
        }
	}

	/**
	 * Does nothing when the target path equals the current one, ignoring case. Across catalogs it
	 * copies into the target catalog and then removes the asset from the source catalog. Within a
	 * catalog it moves the file under a unique name and rewrites Path, Directory Path and Filename
	 * in the search index.
	 */
	private void doMoveAssets(Task task, JobItemState state) throws Exception
	{
		PortfolioPath productPath = new PortfolioPath(state.productPath);
		PortfolioPath destinationPath = new PortfolioPath(moveAssets.destinationFolder);
		destinationPath = destinationPath.appendSingleComponent(state.filename);
		
		if (productPath.getPath().equalsIgnoreCase(destinationPath.getPath()))
		{
			// Nothing to do!
			return;
		}
		// Fetched before the copy, because the removal below needs the source asset's id.
		Asset sourceAsset = ElasticSearchServer.getAssetById(catalogInfo.catalogGuid, String.valueOf(state.rid),
	          catalogInfo.fieldDefinitionMap.keySet());
		
		if (!catalogInfo.catalogGuid.equals(moveAssets.destinationCatalogId))
		{
			// Equivalent to copying to the new catalog and removing from the old one
		
			doCopyAssets(task, state, true);
			
			// doCopyAssets reports failure only by marking the item done, so this check keeps the
			// source asset when the copy failed.
			if (state.isDone)
			{
				return;
			}
			
			AssetQuery q = new AssetQuery();
			AssetQueryTerm qt = new AssetQueryTerm();
			qt.setOperator(QueryOperator.assetsById);
			qt.setValues(new String[] { sourceAsset.getAssetId() });
			q.setQueryTerm(qt);
			try
			{
				RemoveAssetsFromCatalog remove = new RemoveAssetsFromCatalog(null, task.getCatalogId(), q, true);
				remove.setCheckSession(false);
				remove.invoke();
			}
			catch (Exception e)
			{
				throw DamEspException.damEspExceptionForException(e);
			}
			finally
			{
				DB.clearHandle();
			}

			WatchFolderManager.CatalogFolderManager sourceManager =
          WatchFolderManager.instance().folderManagerForCatalog(catalogInfo.catalogGuid);
					
			if (null != sourceManager)
				sourceManager.notifyAssetDeleted(productPath.toString());
		}
		else
		{
			// Local move
			String newName = getUnusedName(state.filename, null, moveAssets.destinationFolder);
			destinationPath = new PortfolioPath(moveAssets.destinationFolder).appendSingleComponent(newName);
			
			Set<String> paths = new HashSet<String>();
			
			paths.add(productPath.toString());
			paths.add(destinationPath.toString());
		
			boolean fileWasMoved = false;
	    
			try
			{
				ImplementationUtils.updateIgnoreListWithFiles(paths, true);
				// The watch-folder ignore entries cover both ends while the file moves, so the
				// move is not seen as a delete plus an add.
				PortfolioPath.move(productPath, destinationPath);
				fileWasMoved = true;
	
				// Now for the database update
				PortfolioPath destinationInternal = new PortfolioPath(moveAssets.destinationFolderInternal).appendSingleComponent(newName);
				
				Map<String,String> metadata = new HashMap<String, String>();
				metadata.put("Path", destinationInternal.toString());
				
				PortfolioPath directory = destinationInternal.getParent();
				String directoryPath = directory.toString() + directory.getSeparator();
				metadata.put("Directory Path", directoryPath);
		    metadata.put("Filename", newName);
					
				ElasticSearchServer.updateAsset(catalogInfo.catalogGuid, String.valueOf(state.rid), metadata);
		    ElasticSearchServer.flagRecentlyUpdated(String.valueOf(state.rid));
		    
		    try
		    {
		    	WatchFolderManager.CatalogFolderManager manager = 
		    			WatchFolderManager.instance().folderManagerForCatalog(catalogInfo.catalogGuid);
		    	
		    	if (manager != null)
		    	{
		        manager.notifyAssetMoved(state.productPathInternal, destinationInternal.toString());
		    	}
		    }
		    catch (Exception e)
		    {
		    	throw DamEspException.damEspExceptionForException(e);
		    }
			}
			catch (Exception e)
			{
				PortfolioLog.error("Unable to move file: ", e);
				addExtendedDetail(ExtendedDetail.processingFailedForAsset, state.originalPath);
				incrementFilesWithErrors();
				state.setDone();

				try 
				{					
					// If the file was already moved and a later step fails, it is renamed back to
					// its old path; a failed restore is only logged.
					if (fileWasMoved && false== new File(destinationPath.toString()).renameTo(new File(productPath.toString())))
					{
						throw new Exception("unable to restore moved file " + productPath.toString() + " on disk.");
					}
				}
				catch (Exception e2)
				{
					PortfolioLog.error(e2);
				}
			}
			finally
			{
				ImplementationUtils.updateIgnoreListWithFiles(paths, false);
			}
		}
	}
	
	/**
	 * Applies the shared field changes to one asset, embedding them when embed is "true". A known
	 * fault code is recorded and counted, and only a timeout stops the item's remaining tasks.
	 * Other codes are rethrown to processConsecutiveTasks, which marks the item done.
	 */
	private void doUpdateAssetProperties(Task task, JobItemState state) throws Exception
	{		
		try
		{
			boolean embed = Boolean.toString(true).equals(task.valueForSetting(TaskSetting.embed));
			
			UpdateAssetFieldValues.updateFieldValuesForSingleAsset(state.rid, catalogInfo, updateAssetProperties.changes, updateAssetProperties.fieldDefs,
			    embed, null, username, null);
		}
		catch (DamEspException e)
		{
			ExtendedDetail detail = extendedDetailFromFaultCode(e.getFaultCode());
			
			if (null == detail) throw e;
			
			addExtendedDetail(detail, state.originalPathInternal);
			incrementFilesWithErrors();
			
			if (FaultCode.OperationTimedOut.equals(e.getFaultCode()))
			{
				state.setDone();
			}
		}
	}

	/**
	 * Same error handling as property updates; the new path values are computed for each asset by
	 * UpdatePathChangeBuilder.
	 */
	private void doUpdatePath(Task task, JobItemState state) throws Exception
	{
		try
		{
			UpdateAssetFieldValues.ChangeBuilder changeBuilder = new UpdatePathChangeBuilder();
			// no embed on this job type
			UpdateAssetFieldValues.updateFieldValuesForSingleAsset(state.rid, catalogInfo, null, updatePath.fieldDefs, false, null, username,
					changeBuilder);
		}
		catch (DamEspException e)
		{
			ExtendedDetail detail = extendedDetailFromFaultCode(e.getFaultCode());
			
			if (null == detail) 
			{
				throw e;
			}

			addExtendedDetail(detail, state.originalPathInternal);
			incrementFilesWithErrors();

			if (FaultCode.OperationTimedOut.equals(e.getFaultCode()))
			{
				state.setDone();
			}
		}
	}
	
	/**
	 * Writes one row: the asset id, then every exported field followed by a tab. With fields A and
	 * B the row is "12", tab, A's value, tab, B's value, tab, CRLF. The trailing tab does no harm
	 * on import, because String.split drops trailing empty strings. Rows are written only when
	 * CorruptFile is missing or "0".
	 */
	private void doExportData(Task task, JobItemState state) throws Exception
	{
		Asset asset = ElasticSearchServer.getAssetById(catalogInfo.catalogGuid, state.rid, exportData.fieldNamesInOrder);

	    // Don't export any properties for an asset where CorruptFile is set.
	    String corruptFile = asset.getSingleValueForName("CorruptFile");
	    
	    if (null == corruptFile || corruptFile.equals("0"))
	    {
	    	exportData.writer.print(state.rid);
	    	exportData.writer.print(IMPORTEXPORT_FIELD_DELIMITER);

	    	for (String fieldName : exportData.fieldNamesInOrder)
	    	{
	    		FieldDefinition fieldDef = exportData.fieldDefs.get(fieldName);
	    	
	    		if (null == fieldDef)
	    				throw new Exception("Field name '" + fieldName + "' not found in fieldDefs.");

	    			// Multi-valued fields are joined with "|", with each value escaped first.
	    			if (fieldDef.isMultivalued())
	    			{
	    				String[] values = asset.getMultiValuesForName(fieldName);

	    			if (null != values)
	    			{
	    				boolean first = true;

		    			for (String value : values)
		    			{
		    				if (first)
		    				{
		    					first = false;
		    				}
		    				else
		    				{
		    					exportData.writer.print(IMPORTEXPORT_MULTIVALUE_DELIMITER);
		    				}

				    			value = escapeSpecialChars(value);
				    			
				    			exportData.writer.print(value);
				    		}
				    	}
				    }
				    else
				    {
						String value = asset.getSingleValueForName(fieldName);
					
			    			if (null != value) 
			    			{
	    					value = escapeSpecialChars(value);
				
	    					exportData.writer.print(value);
	    				}
			    	}
		    	
	    			exportData.writer.print(IMPORTEXPORT_FIELD_DELIMITER);
	    	}

	    	exportData.writer.print(IMPORTEXPORT_LINE_DELIMITER);
	    }
	}	

	private String escapeSpecialChars(String value)
	{
		// Backslashes are doubled and line breaks become the two characters "\n".
		value = value.replaceAll("\\\\", kKrazyKonstant);
		value = value.replaceAll("(\\r|\\n|\\r\\n)", "\\\\n");
		value = value.replaceAll(kKrazyKonstant, "\\\\\\\\");
		return value;
	}

	/**
	 * Reverses escapeSpecialChars. Doubled backslashes are hidden first so they cannot be read as
	 * part of a newline escape. For example, the text a, backslash, backslash, n, b becomes a,
	 * backslash, n, b instead of a line break.
	 */
	private String unescapeSpecialChars(String v)
	{
		v = v.replaceAll("\\\\\\\\", kKrazyKonstant);
		v = v.replaceAll("\\\\n", "\n");
		v = v.replaceAll(kKrazyKonstant, "\\\\");

		return v;
	}
	
	/**
	 * Maps the fault codes that belong to a single asset onto detail types; any other code returns
	 * null, and callers then rethrow.
	 */
	private static ExtendedDetail extendedDetailFromFaultCode(FaultCode code)
	{
		ExtendedDetail detail = null;
		
		switch (code)
		{
		case FileNotFound:
			detail = ExtendedDetail.assetContentsNotAccessible;
			break;
		case ItemNotFound:
			detail = ExtendedDetail.assetNotFound;
			break;
		case OperationTimedOut:
			detail = ExtendedDetail.processingFailedForAsset;
			break;
		case InsufficientPrivileges:
			detail = ExtendedDetail.assetInsufficientPrivileges;
			break;
		default:
			break;
		}
		
		return detail;
	}
	
	/**
	 * Refuses audio and video files once the transcoding demo period is over; the exception
	 * reaches processConsecutiveTasks, which records it. For a script that runs once over all
	 * files the item is only collected under the lock on this, keyed by order.
	 */
	private void doRunScript(Task task, JobItemState state) throws Exception
	{
		LicenseManagerImpl licenseManager = (LicenseManagerImpl) LicenseManagerImpl.getInstance();
		if (licenseManager.isVideoTranscodingTimeBombed() && MediaTypes.isExtensionSupportedForTranscode(state.fileExtension))
		{
			throw new Exception("The demo period for processing video and audio files has expired.");
		}
		
		if (MediaScript.InputStyle.onceForAllFiles.toString().equals(runScript.mediascript.inputStyle))
		{
			// Collect the assets, in job order, for a script that runs once for all files.
			synchronized(this)
			{
				AssetIdOrPath asset = new AssetIdOrPath(state.productPathInternal, state.rid);
				runScript.allAssets.put(state.order, asset);
			}
    }
	}
	
	/**
	 * Asks the cataloger to rescan the file and rebuild only its preview; for transcodable files a
	 * video preview job is also queued.
	 */
	private void doRegenerateThumbnail(Task task, JobItemState state)  throws Exception
	{
		try
		{
			updateAssetById(catalogInfo.catalogGuid, username, state.rid,
					state.originalPathInternal, false, true, false, true, true, false);
	
			if (MediaTypes.isExtensionSupportedForTranscode(state.fileExtension))
			{
				// Re-generate video preview as well
				AssetProcessingEngine.instance().addItem("Video Preview Queue", new QueueItems.CreateVideoPreviewItem(catalogInfo.catalogGuid, state.rid));
			}
		}
		catch (DamEspException e)
		{
			ExtendedDetail detail = extendedDetailFromFaultCode(e.getFaultCode());
			
			if (null == detail) throw e;
			
			addExtendedDetail(detail, state.originalPathInternal);
			incrementFilesWithErrors();
			
			if (FaultCode.OperationTimedOut.equals(e.getFaultCode()))
			{
				state.setDone();
			}
		}
	}

	/**
	 * Hours to milliseconds: an offset of 2 gives 7,200,000.
	 */
	private int calculateTimeZoneOffsetInMilliseconds(int timezoneOffset) throws Exception
  {
  	return timezoneOffset * 60 * 60 * 1000;
  }

	/**
	 * Formats a stored date string with the client locale. Fields shown in local time are shifted
	 * by the client offset first, and all others are formatted as stored. Returns an empty string
	 * when no formatter exists. The field must be a date field, or unboxing its show-time flag
	 * throws.
	 */
	private String formatDateForLocale(String dateString, String field, JobItemState state) throws Exception
	{
		String result = ""; 
		
		if (null == dateString || "".equals(dateString.trim())) 
			throw new IllegalArgumentException("got null or empty date string");
		
		if (null == field || "".equals(field.trim())) 
			throw new IllegalArgumentException("got null or empty field name");
		
		boolean showTime = convert.dateTypeFields.get(field).booleanValue();
    boolean showInLocalTime = FieldDefinition.dateTimeFieldsToShowLocalTime().contains(field);
    boolean showSeconds = FieldDefinition.dateTimeFieldsThatShowSeconds().contains(field);
		// used for all dates
		Date date = DateUtils.stringToDate(dateString);
		long GMTDate = 0;
		SimpleDateFormat sdf = DateUtils.getDateFormatterForLocale(convert.locale, showTime, showSeconds, showInLocalTime);

		if (null != sdf)
		{ 
		// Not all date fields get the time zone added in; those that don't use the GMT date.
			if (showInLocalTime)
			{
				GMTDate = date.getTime() + calculateTimeZoneOffsetInMilliseconds(convert.timezoneOffset);
			 	result = sdf.format(GMTDate);
			}
			else
			{
				result = sdf.format(date);
			}
		}		

		return result;
	}

	
	/**
	 * Formats file sizes through FileUtils and turns color mode numbers into localized labels; any
	 * other field is returned unchanged. An empty locale falls back to en_US, and a color mode
	 * that is not a number throws IllegalArgumentException.
	 */
	private String formatTypeSpecificDecoration(String s, String field, String locale) throws Exception
	{
		String result = s;
  	
		if (null == s || "".equals(s.trim())) 
			throw new IllegalArgumentException("got null or empty string to format");
		
		if (null == field || "".equals(field.trim()))
			throw new IllegalArgumentException("got null or empty field name");
		
		if (null == locale || "".equals(locale.trim())) 
			locale =  "en_US";
		
		if (field.toLowerCase().equals("file size"))
  	{
			result =  FileUtils.formatFilesize(result);
  	}
		else if (field.toLowerCase().equals("color mode"))
		{   
			int colorCode = 0;
			
			try
			{
				colorCode = Integer.parseInt(s);
			}
			catch (NumberFormatException e)
			{
				throw new IllegalArgumentException("got invalid value for color code");
			}
  		
			result = DamConstants.ColorMode.getLocalizedLabelForColorMode(colorCode, locale);		
  	}
  	
  		return result;
  	}

	/**
	 * Turns a field's values into one display string: missing values give "", an unknown field
	 * throws ItemNotFound, and single-valued fields use only the first value. Multi-valued fields
	 * are formatted one by one and joined with ", ", after an optional case-insensitive sort that
	 * reorders the caller's array in place.
	 */
	private String massageFieldValues(String[] fieldValues, String fieldName, JobItemState state,
			Map<String, FieldDefinition> fieldDefinitions, HashMap<String, Boolean> dateTypeFields,
			ArrayList<String> fieldsToSort, String locale) throws Exception
	{
		if (null == fieldName || "".equals(fieldName.trim()))
			throw new IllegalArgumentException("got null or empty field def name");
		
		if (null == fieldValues || fieldValues.length == 0)
			return "";

		boolean isDateField = dateTypeFields.containsKey(fieldName);
		
		FieldDefinition fieldDef = fieldDefinitions.get(fieldName);
		
		if (null == fieldDef) throw new DamEspException(FaultCode.ItemNotFound, "No field definition found for " + fieldName);
		
		String fieldValue = "";
		
		if (fieldDef.isMultivalued())
		{
			// Sort multi-valued text fields case-insensitively.
			if (fieldValues.length > 1 && 
					fieldsToSort.contains(fieldName))
			{
				Arrays.sort(fieldValues, String.CASE_INSENSITIVE_ORDER); 
			}
			
			for (int x = 0; x < fieldValues.length; x++)              							
 			{              									
 				if (x == 0)
 				{
 					fieldValue = isDateField ? formatDateForLocale(fieldValues[0], fieldName, state) :                          											
 						formatTypeSpecificDecoration(fieldValues[0], fieldName, locale);               				
 				}            				  
 				else
 				{
 					fieldValue = isDateField ? (fieldValue + ", " + formatDateForLocale(fieldValues[x], fieldName, state)) :                       											
 						(fieldValue + ", " + formatTypeSpecificDecoration(fieldValues[x], fieldName, locale));                  						
 				}            				
 			}
		}           			
 		else
 		{
 			fieldValue = isDateField ? formatDateForLocale(fieldValues[0], fieldName, state) :                          											
 				formatTypeSpecificDecoration(fieldValues[0], fieldName, locale);               				
 		}
 		
 		return fieldValue;
	}
	
	private void checkForPreviewFolder(DB db) throws Exception
	{
		DiskPreviewInfo dpi = db.getDiskPreviewInfo(catalogInfo.internalId);

		if (dpi.isDiskPreviewsEnabled())
		{
			// This will throw if the folder doesn't exist and can't be created
			// on disk.
			ImplementationUtils.verifyFolder(dpi.getDiskPreviewPath(), false, false);
		}
	}

	/**
	 * Runs once after the item loop, for the destination task only. The contact sheet temp folder
	 * is removed even when archiving fails. An import does all its work here on the job thread. An
	 * export's writer is closed to flush the file before it is zipped, and because originalPath is
	 * null the file is then deleted.
	 */
	private void doFinishJob(Task task) throws Exception
	{
		if (task.getType() == TaskType.contactSheet)
		{
			try 
			{ 
				download.addToArchive("ContactSheet.pdf", contactSheet.resultPdf.getAbsolutePath(), null); 
			} 
			finally 
			{ 
				contactSheet.cleanup(); 
			}
		}
		else if(task.getType() == TaskType.importData)
	  {
	    doImportData(); 
 	  }
    else if (task.getType() == TaskType.exportData && exportData.writer != null)
    {
	    exportData.writer.close(); 
	    download.addToArchive(exportData.filename, exportData.filepath, null);
  	}
	}
	
	/**
	 * Cuts the value to the field's maximum length and treats an empty result as no value. For
	 * fields limited to predefined values it maps the value, ignoring case, onto the stored
	 * spelling, so "red" becomes "Red". A value not in the list gives null and is logged, and
	 * callers skip it.
	 */
	private static String normalizeAndValidateValueForPredefinedList(String value, FieldDefinition fd,
			Map<String, Map<String, String>> predefinedValuesLowerCaseToMixed, String filename)
	{
		String result = truncateToMaxLength(value, fd, filename);
		
		if (result.isEmpty()) result = null;
		
		// Map the value case-insensitively onto the predefined list
		if (result != null && fd.getUsePredefinedOnly())
		{
			Map<String, String> pdlValues = predefinedValuesLowerCaseToMixed.get(fd.getId()); 
			
			result = (pdlValues == null) ? null : pdlValues.get(result.toLowerCase());
			
			if (result == null)
			{
				PortfolioLog.info("skipping import of '" + fd.getSystemName() + "' values for filename '" + filename + "'");
				PortfolioLog.info("reason: 'Allow Only Predefined Values' enabled and value '" + value + "' not in predefined list");
			}
	}

	return result;
	}

	/**
	 * Reads the UTF-8 tab-separated file. The header's names are resolved, ignoring case, to field
	 * definitions, and the first column identifies items, either by RID or by an equal value in
	 * that field. Each later line becomes field changes applied, with embedding, to every matching
	 * asset, one page of 1000 at a time. A summary is always logged.
	 */
	private void doImportData() throws DamEspException 
	{
    List<String> itemsUpdated = new ArrayList<String>();
    List<String> itemsNotUpdated = new ArrayList<String>();
    DB db = new DB();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader
    		(new FileInputStream(importData.importFile), CharacterEncodingUtils.utf8Decoder())))
    {
    	String header = reader.readLine();
				
    	if (header == null)
    	{
        throw new DamEspException(FaultCode.InvalidParameters, "no header line found");
      }
    	
      // Removes a leading byte order mark, which otherwise stays part of the first column name and
      // makes the field lookup fail.
      if (header.length() >= 1 && header.charAt(0) == '\uFEFF') 
    	{
    		header = header.substring(1);
    	}
      
    	header = header.trim();
      
    	String[] fields = header.split(IMPORTEXPORT_FIELD_DELIMITER);
			
    	Map<String, FieldDefinition> nameToFieldDef = db.getFieldDefinitionMap(catalogInfo.internalId);
    	Map<String, FieldDefinition> lowerCaseFieldDefNameMap = new HashMap<String, FieldDefinition>();
    	
    	for (String key : nameToFieldDef.keySet())
    	{
    		lowerCaseFieldDefNameMap.put(key.toLowerCase(), nameToFieldDef.get(key));
    	}
    	
      List<FieldDefinition> fieldDefs = new ArrayList<FieldDefinition>();
			
    	for (String s : fields)
    	{
    		// "rid", "item id" and "itemid" in any case all select the RID field.
    		if (ALTERNATE_ID_FIELD_NAMES.contains(s.toLowerCase()))
    		{
    			s = "RID";
    		}

    		FieldDefinition fd = lowerCaseFieldDefNameMap.get(s.toLowerCase());
    		
        if (fd == null)
        {
          throw new DamEspException(FaultCode.ItemNotFound,
              "The field definition '" + s + "' does not exist.");
        }
        
        fieldDefs.add(fd);
      }

			if (fieldDefs.isEmpty())
			{
				throw new DamEspException(FaultCode.InvalidParameters, "There is no header information");
			}
			
			if (fieldDefs.size() < 2)
			{
				// The identifying column alone gives nothing to import.
				throw new DamEspException(FaultCode.InvalidParameters, "No fields were specified to import data into.");
			}
			
			// Lower-case to mixed-case lookup of predefined values, per field id.
			Map<String, Map<String, String>> predefinedValuesLowerCaseToMixed = new HashMap<String,  Map<String, String>>();
			
			Set<FieldDefinition> fieldSet = new HashSet<FieldDefinition>();

			for (FieldDefinition fd : fieldDefs)
			{
				if (fd.getHasPredefinedValues() && fd.getUsePredefinedOnly())
				{
					fieldSet.add(fd);
				}
			}

			// Loads predefined values only for fields restricted to them, since only those need
			// the lower-case lookup below.
			db.populatePredefinedValues(fieldSet, false, false);
			
			for (FieldDefinition fd : fieldSet)
			{
				Map<String, String> lcToMixed = new HashMap<String, String>();
				predefinedValuesLowerCaseToMixed.put(fd.getId(), lcToMixed);
				
				List<String> valueList = null;
				
				// Hierarchical lists are flattened into every value string at every level before
				// they are added to the lookup.
				if (fd.isHierarchical())
				{
					valueList = new ArrayList<String>();
				
					List<NestedValue> rootLevelNestedValues = fd.getNestedPredefinedValues();
					
					for (NestedValue nv : rootLevelNestedValues)
					{
						valueList.addAll(NestedValue.getAllValueStringsForNestedValue(nv));
					}
				}
				else
				{
					valueList = fd.getPredefinedValues();
				}
				
				if (valueList == null) continue;
				
				for (String value : valueList)
				{
					lcToMixed.put(value.toLowerCase(), value);
				}
			}
			
    	String line;
    
    	while ((line = reader.readLine()) != null)
    	{
    		// Every line counts toward currentIndex, even a skipped one, matching totalFiles,
    		// which came from the item count.
    		incrementCurrentIndex();
    	
    		// String.split drops trailing empty strings, so "12", tab, "foo", tab, tab gives only
    		// "12" and "foo", and the trailing columns produce no change instead of a delete.
    		String[] fieldValues = line.split(IMPORTEXPORT_FIELD_DELIMITER);
				
    		if (fieldValues == null || fieldValues.length < 2)
    		{
    			continue;
    		}
    	
    		List<FieldValuesChange> changes = new ArrayList<FieldValuesChange>();
				
    		// All zero-indexed
    		for (int i = 1; (i < fieldValues.length) && (i < fieldDefs.size()); ++i)
    		{
    			// Values past the header's column count are ignored, because the loop stops at the
    			// shorter of the two.
    			String v = fieldValues[i];

    			v = unescapeSpecialChars(v);
    		
    			FieldValuesChange change = new FieldValuesChange();
				
    			FieldDefinition fd = fieldDefs.get(i);
    			change.setFieldName(fieldDefs.get(i).getSystemName());
			
    			if (v.isEmpty())
    			{
    				// An explicitly empty column between other values clears every value of that
    				// field.
    				change.setAction(FieldValuesChangeAction.deleteAllValues);
    			}
    			else
    			{
    				change.setAction(FieldValuesChangeAction.replaceAllValues);

    				if (fd.isMultivalued())
    				{
    					// An escaped pipe is hidden behind the sentinel so it survives the split:
    					// "a|b\|c" gives the values "a" and "b|c".
    					v = v.replace("\\" + IMPORTEXPORT_MULTIVALUE_DELIMITER, kKrazyKonstant);
    					v = v.replace("\\\\", "\\");

    					String[] multiValues = v.split("\\" + IMPORTEXPORT_MULTIVALUE_DELIMITER);
    			
    					List<String> mvList = new ArrayList<String>();
					
    					for (String mv : multiValues)
    					{
    						mv = mv.replace(kKrazyKonstant, IMPORTEXPORT_MULTIVALUE_DELIMITER);
    						mv = mv.trim();
	
    						mv = normalizeAndValidateValueForPredefinedList(mv, fd, predefinedValuesLowerCaseToMixed,
    								fieldValues[0]);
	
    						if (mv != null)
    						{
    							mvList.add(mv);
    						}
    					}
					
    					// When every value of a column is rejected, the whole change is dropped
    					// and the existing values stay.
    					if (mvList.isEmpty()) continue;
					
    					change.setNewValues(mvList.toArray(new String[0]));
    				}
    				else
    				{
    					v = normalizeAndValidateValueForPredefinedList(v, fd, predefinedValuesLowerCaseToMixed, fieldValues[0]);
					
    					if (v == null) continue;
					
    					change.setNewValues(new String[] { v } );
    				}
    			}

					changes.add(change);
    		}
				
				if (changes.isEmpty()) continue;

    		final int pageSize = 1000;
				int startingIndex = 0;
				
    		AssetQueryResultOptions options = new AssetQueryResultOptions();
    		options.setPageSize(pageSize);
    		options.setStartingIndex(startingIndex);
    		options.setFieldNames(new String[] { "Path", "PlaceHolder" });
			  
			  AssetQuery assetQuery = new AssetQuery();
			  AssetQueryTerm aqt = new AssetQueryTerm();
			  assetQuery.setQueryTerm(aqt);
			  
			  // An RID key column searches by asset id; any other key column matches its value
			  // exactly.
			  if (fieldDefs.get(0).getSystemName().equals("RID"))
			  {
				  aqt.setOperator(QueryOperator.assetsById);
			  }
			  else
			  {
				  aqt.setOperator(QueryOperator.equalValue);
				  aqt.setFieldName(fieldDefs.get(0).getSystemName());
			  }
			  aqt.setValues(new String[] { fieldValues[0] });
    		
    		AssetQueryResults aqr = ElasticSearchServer.getAssets(catalogInfo.catalogGuid, assetQuery, options);
				
	    	if (aqr.getAssets() == null || aqr.getAssets().length == 0)
	    	{
	    		addExtendedDetail(ExtendedDetail.assetNotFound, fieldValues[0]);
	  	    incrementFilesWithErrors();
	  	    PortfolioLog.info("No data was imported for items where field '" + fieldDefs.get(0).getSystemName() +
	  	    		"' matched value '" + fieldValues[0] + "' because no matching items were found.");
					itemsNotUpdated.add(fieldValues[0]);
	    	}
	    	else
	    	{
	    		boolean moreAssetsToProcess = true;
	    		
	    		while (moreAssetsToProcess)
	    		{
	    			for (Asset asset : aqr.getAssets())
	    			{
	    				long assetId = Long.valueOf(asset.getAssetId());
            		
	    				try
	    				{
	    					UpdateAssetFieldValues.updateFieldValuesForSingleAsset(assetId, catalogInfo, 
	    							changes.toArray(new FieldValuesChange[0]), nameToFieldDef, true, null, username, null);
	    					// The identifier is recorded once per matched asset, so a key matching
	    					// three assets counts three times in the totals.
	    					itemsUpdated.add(fieldValues[0]);
	    				}
				    		catch (Exception e1)
	    				{
	    					addExtendedDetail(ExtendedDetail.processingFailedForAsset, fieldValues[0]);
	    					incrementFilesWithErrors();
	    					itemsNotUpdated.add(fieldValues[0]);
	    					PortfolioLog.error("No data was imported for the item corresponding to '" + fieldValues[0]
	    							+ "' due to error: " + e1.getMessage());
	    				}
	    			}

	    			// Pages through the matches 1000 at a time with the cached query: 2500 matches
	    			// are read from 0, 1000 and 2000.
	    			if (aqr.getTotalNumberOfAssets() > startingIndex + pageSize)
	    			{
	    				startingIndex += pageSize;
	    				assetQuery.setQueryCacheId(aqr.getQueryCacheId());
	    				options.setStartingIndex(startingIndex);
	    				aqr = ElasticSearchServer.getAssets(catalogInfo.catalogGuid, assetQuery, options);
	    			}
	    			else
	    			{
	    				moreAssetsToProcess = false;
	    			}
	    		}
	    	}
	    }
    } 
    catch (Exception e)
    {
    	throw DamEspException.damEspExceptionForException(e);
    }
    finally
    {
	    // Built in finally so the summary is logged even when the import fails; lines end in CRLF
	    // on Windows and LF elsewhere.
	    StringBuilder sb = new StringBuilder();
	    String eol = OSUtils.isWin() ? "\r\n" : "\n";
	    sb.append("Data Import done.");
	    sb.append(eol);
	    sb.append("Filename: " + destinationTask.valueForSetting(TaskSetting.filename));
	    sb.append(eol);
	    sb.append("Total Items: " + (itemsUpdated.size() + itemsNotUpdated.size() ) );
	    sb.append(eol);
	    sb.append("Total items updated: " + itemsUpdated.size());
	    sb.append(eol);
	    sb.append("Total items not updated: " + itemsNotUpdated.size());
			
			if (!itemsUpdated.isEmpty())
			{
				sb.append(eol + "List of items updated:" + eol);
				Collections.sort(itemsUpdated);
				
				for (String s : itemsUpdated)
				{
					sb.append("    ");
					sb.append(s);
					sb.append(eol);
				}
			}
			
			if (!itemsNotUpdated.isEmpty())
			{
				sb.append(eol + "List of items not updated:" + eol);
				Collections.sort(itemsNotUpdated);
				
				for (String s : itemsNotUpdated)
				{
			    sb.append("    ");
			    sb.append(s);
			    sb.append(eol);
			   }
      }
	   PortfolioLog.info(sb.toString());
   }
}

	/**
	 * Definitions of type 5 and those with a maximum of 0 or less are never cut; otherwise, with a
	 * maximum of 10, "abcdefghijkl" becomes "abcdefghij".
	 */
	private static String truncateToMaxLength(String v, FieldDefinition fd, String filename)
	{
  	int maxLength = (fd.getType() == 5) ? 0 : fd.getMaxLength();
 
    if (v.length() > maxLength && maxLength > 0)
    {
      PortfolioLog.info("Truncating field '" + fd.getSystemName() + "' for filename '" + filename);
      PortfolioLog.info("Reason: Input is over Max Length of " + maxLength);
      v = v.substring(0, maxLength);
    }
  
    return v;
  }
  
	/**
	 * Initializes the item if needed, skips it once done, and otherwise pops and runs exactly one
	 * task. Import and contact sheet tasks have no per-item work. The DB handle is cleared after
	 * every task, because handlers open handles on the current thread.
	 */
	private void processOneTask(JobItemState state) throws Exception
	{
		try
		{
			if (false == state.isInitialized())
			{
				initializeJobItemState(state, new DB());
			}
			if (state.isDone())
	    		{
		  		return;
		  	}
  		
  		Task task = state.popTask();
  		
  		switch (task.getType())
  		{
    		case download:
    			doDownload(task, state);
    			break;
		
    		case moveAssets:
    			doMoveAssets(task, state);
    			break;
  			
    		case copyAssets:
    			doCopyAssets(task, state);
    			break;

    		case updateAssetProperties:
    			doUpdateAssetProperties(task, state);
    			break;
			
    		case runScript:
    				doRunScript(task, state);
  				break;
			
    		case convert:
    			doConvert(task, state);
    			break;
			
    		case updatePath:
					doUpdatePath(task, state);
					break;
  			
    		case exportData:
    			doExportData(task, state);
		  		break;
  				
    		case saveOnDisk:
    			doSaveOnDisk(task, state);
    		  break;
  			
    		case regenerateThumbnail:
    			doRegenerateThumbnail(task, state);
    			break;

    		case rename:
    			doRename(task, state);
  				break;
			
    		case importData:
    		case contactSheet:
    		default:
				break;
  		}
		}
		finally
		{
			DB.clearHandle();
		}
	}
	
	/**
	 * Runs an item's tasks for as long as they match the asyncTasks flag, stopping at the first
	 * one that does not. A task that throws is recorded and ends that item only, not the job. A
	 * synchronous call leaves an uninitialized item untouched, so the lookup in
	 * initializeJobItemState is only done by calls with asyncTasks true.
	 */
	public void processConsecutiveTasks(JobItemState state, boolean asyncTasks) throws Exception
	{
	  if (false == state.isInitialized())
	  {
	  	if (!asyncTasks) return;
	  	
	  	try
	  	{
	  	  initializeJobItemState(state, new DB());
	  	}
	  	finally
	  	{
	  		DB.clearHandle();
	  	}
	  }
	  
  	while (false == state.isDone())
  	{
    	Task task = state.peekTask();
    	
      // With tasks rename, convert, saveOnDisk and download: an async call stops at rename; the
      // next sync call runs rename; an async call then runs convert and saveOnDisk; a final sync
      // call runs download.
      if (isAsyncTask(task) != asyncTasks) 
	  	{
      		// Wrong type, maybe the caller should be async for different tasks
	  		break;
	  	}
    	
	  	try
    	{
	      processOneTask(state);
    	}
    	catch (Exception e)
    	{
	  		PortfolioLog.error("Processing failed for asset " + state.rid, e);
	  		addExtendedDetail(ExtendedDetail.processingFailedForAsset, String.valueOf(state.rid));
	  		incrementFilesWithErrors();

	  		state.setDone();
	  	}
	  }
	}
	

	/**
	 * Main loop. A ready item runs its synchronous prefix. If unfinished it is queued in the
	 * engine's per-job subqueue; if the engine refuses, it goes straight into doneQueue. With
	 * nothing ready, the loop blocks until an outstanding item returns. The loop ends when no item
	 * is ready or outstanding, or on cancel. The finally block always destroys the subqueue,
	 * closes the zip, publishes or deletes the archive, and rethrows any caught exception.
	 */
	private void processJob() throws Exception
	{
		destinationTask = job.getDestinationTask();
		
		Exception caughtException = null;
		
		// Items with asynchronous tasks are handed to the processing engine and come back
		// through doneQueue, so other items can be processed in the meantime.
		List<JobItemState> readyList = new LinkedList<JobItemState>();
		Set<JobItemState> asyncList = new HashSet<JobItemState>();
		
		try
		{
			initializeGlobalState();
			
			// Import jobs create no item states, so the loop below finds both lists empty at once,
			// and the import itself runs in doFinishJob.
			if (destinationTask.getType() == TaskType.importData)
			{
				status.addJobDetail(JobDetailType.totalFiles, String.valueOf(importData.itemCount));
			}
			else
			{
				AssetProcessingEngine.instance().createSubqueue(status.getJobId());
				status.addJobDetail(JobDetailType.totalFiles, String.valueOf(assetIds.size()));
			
				int order = 0;
				
				for (Long l : assetIds)
				{
					long rid = l.longValue();

					JobItemState state = new JobItemState();
					state.rid = rid;
					state.pjob = this;
					state.order = order++;
			
					readyList.add(state); 
				}
			}

			// cancel() changes the status to canceled, which ends this loop at the next check even
			// before shouldCancel is tested.
			while (status.getStatus() == JobStatusType.inProgress)
			{
				JobItemState state = null;
				
				if (!readyList.isEmpty())
				{
					state = readyList.remove(0);
					
					processConsecutiveTasks(state, false); // flushes the prefix of sync tasks
			
		    	if (!state.isDone())
			  	{
		    		asyncList.add(state);
			    					
						MultiQueue.QueueItem qi = new QueueItems.ProcessJobItem(catalogInfo.catalogName, state);
          if (!AssetProcessingEngine.instance().addItem(status.getJobId(), qi))
          {
            PortfolioLog.info("ProcessJobItem " + qi.hashId() + " not added to queue");
            // Move over to the doneQueue
	        	doneQueue.put(state);
          }
		  	}
		    else 
		    {
		    	// currentIndex counts items that have finished all their tasks, whether or not
		    	// they succeeded.
		    	incrementCurrentIndex();
		    }
				}
				else if (!asyncList.isEmpty())
	  	{
	  		state = doneQueue.take();
	  		asyncList.remove(state);
	  		
    		readyList.add(state);
	  	}
    	else
    	{
    		// Nothing left to do
    		break;
    	}
			
				if (shouldCancel)
				{
					break;
				}
			}

			doFinishJob(destinationTask);
		}
		catch (Exception e)
		{
			caughtException = e;
		}
		finally
		{
			try
			{
				AssetProcessingEngine.instance().destroySubqueue(status.getJobId());
			}
			catch (Exception e)
			{
				PortfolioLog.error("error destroying subqueue", e);
			}
			
			try
			{
				if (contactSheet != null && contactSheet.tempFolder != null)
				{
					FileUtils.deleteFolderStructure(contactSheet.tempFolder);
				}
				// The zip stream is closed before the archive is published, so the central
				// directory is written and the file is complete for download.
				if (download.zos != null)
				{
					download.zos.close();
				}
			}
			catch (Exception e)
			{
				PortfolioLog.error("error cleaning up after job", e);
			}

			// It's up to the user to retrieve the file so the job is the one to remove it.	
			if (download.hasEntries())
			{
				archivePath = download.downloadArchivePath;
				addStatusDetail(JobDetailType.downloadLocation, "/FileTransfer/download?jobId=" + getJobId());
				// A download filename is given only when the archive has exactly one entry.
				if (download.archiveFilenames.size() == 1)
				{
					addStatusDetail(JobDetailType.downloadFilename, download.firstArchiveFilename);		
				}
			}
			else
			{
				download.cleanup();
			}
			
			DB.clearHandle();
			
			if (caughtException != null)
			{
				throw caughtException;
			}
		}
	}

	/**
	 * Marks the job in progress, runs it, and turns an escaping exception into a fatal detail. The
	 * end status is canceled or complete. For a complete job, items never processed are added to
	 * filesWithErrors: 10 total, currentIndex 7 and 1 error gives 4. The job's semaphore is then
	 * released so waiters see completion.
	 */
	@Override
	public JobStatus call()
	{
		status.setStatus(JobStatusType.inProgress);

		try
		{
			processJob();
		}
		catch (Exception e)
		{
			synchronized(status)
			{
				PortfolioLog.error("Fatal exception thrown in job", e);
				addExtendedDetail(ExtendedDetail.fatalException, e.getMessage());
			}
		}
		
		synchronized(status)
		{
			if (shouldCancel)
			{
				status.setStatus(JobStatusType.canceled);
			}
			else
			{
				status.setStatus(JobStatusType.complete);
			}
			
			status.setTimeCompleted(ISO8601.dateToString(new Date(System.currentTimeMillis())));	
			
			// Items that were never processed are counted as files with errors.
			
			if (status.getStatus().equals(JobStatusType.complete))
			{
	  		try
	  		{
	  		  int totalFiles = (destinationTask.getType() == TaskType.importData) 
	  		    ? importData.itemCount : assetIds.size();
	  		  // For import jobs currentIndex counts the data lines read, which is compared with
	  		  // the client's item count.
	  		  int currentIndex = Integer.valueOf(getExistingJobDetail(JobDetailType.currentIndex).getValue());  		  
	  		  Attribute errorsAttribute = getExistingJobDetail(JobDetailType.filesWithErrors);
	  		  int filesWithErrors = Integer.valueOf(errorsAttribute.getValue());  	
			
	  		  if (currentIndex < totalFiles)
	  		  {
	  			  errorsAttribute.setValue(String.valueOf(filesWithErrors + (totalFiles - currentIndex)));
	  		  }
          }
          catch (Exception e)
          {}
			}
		}

		job.completionSemaphore.release();
		System.out.println("Job " + status.getJobId() + " completed.");

		return status;
	}
	
	public String getJobId()
	{
		return status.getJobId();
	}
	
	/**
	 * Returns a copy, so callers can read it without holding the status lock while the job keeps
	 * changing the original.
	 */
	public JobStatus getCurrentStatus()
	{
		return status.copy(true);
	}
	
	/**
	 * The flag stops the main loop, and the status change is visible to getCurrentStatus at once;
	 * call() later sets canceled again when it finishes.
	 */
	public void cancel()
	{
		shouldCancel = true;
		synchronized(status) 
		{ 
      status.setStatus(JobStatusType.canceled);			
		} 
	}
	
	/**
	 * Borrows a cataloger from the catalog's pool and always returns it in finally, even when
	 * cataloging throws.
	 */
	private static String addOrUpdateAsset(String catalogGuid, String username, String path,
      Cataloger.EHandleExistence whatToDoIfExists, boolean partiallyCatalogUnreadableFiles)
        throws Exception
  {
    Cataloger cataloger = null;
    try
    {
      cataloger = Cataloger.Pool.catalogerForCatalog(catalogGuid);
      return cataloger.addOrUpdateAsset(path, whatToDoIfExists, partiallyCatalogUnreadableFiles);
    }
    finally
    {
      if (cataloger != null)
        Cataloger.Pool.returnCataloger(cataloger);
    }
  }
  
	/**
	 * Same pooling as addOrUpdateAsset; the flags are passed to the cataloger unchanged.
	 */
	private static void updateAssetById(String catalogGuid, String username, long assetId,
      String newPath, boolean initialProcessing, boolean scanImage,
      boolean createTempPreviewIfNeeded, boolean createPreviewOnly,
      boolean partiallyCatalogUnreadableFiles, boolean dontOverwriteCustomPreview)
          throws Exception
  {
	  Cataloger cataloger = null;
	  
	  try
	  {
	    cataloger = Cataloger.Pool.catalogerForCatalog(catalogGuid);
      cataloger.updateAssetById(assetId, newPath, initialProcessing, scanImage,
          createTempPreviewIfNeeded, createPreviewOnly, partiallyCatalogUnreadableFiles,
          dontOverwriteCustomPreview);
	  }
	  finally
	  {
	    if (cataloger != null)
        Cataloger.Pool.returnCataloger(cataloger);
	  }
  }

	/**
	 * Rewrites an asset's Path and Directory Path from the old root to the new one: with old root
	 * "/Vol/A" and new root "/Vol/B", "/Vol/A/x/y.jpg" becomes "/Vol/B/x/y.jpg" with directory
	 * "/Vol/B/x/". Requiring the separator after the root keeps "/Vol/AB/..." from matching
	 * "/Vol/A". A missing path or one not under the root throws InvalidPath.
	 */
	private class UpdatePathChangeBuilder implements UpdateAssetFieldValues.ChangeBuilder
	{
		@Override
		public FieldValuesChange[] buildChanges(Asset asset) throws DamEspException
		{
			ImplementationUtils.checkNullParameter(asset, "asset");
			String oldPath = asset.getSingleValueForName("Path");
			if (null == oldPath)
			{
				throw new DamEspException(FaultCode.InvalidPath,
						"Cannot update asset's path. The asset with ID '" + asset.getAssetId() + "' does not have a " +
						"path attribute.");
			}
			if (!oldPath.startsWith(updatePath.oldRoot.toString() + updatePath.oldRoot.getSeparator()))
			{
				throw new DamEspException(FaultCode.InvalidPath,
						"Cannot update asset's path. The asset with path '" + oldPath + "' is not rooted at '" +
						updatePath.oldRoot.toString() + "'.");
			}
			PortfolioPath newPath = new PortfolioPath(updatePath.newRoot +
					oldPath.substring(updatePath.oldRoot.toString().length()));
			FieldValuesChange pathChange = new FieldValuesChange();
			pathChange.setAction(FieldValuesChangeAction.replaceAllValues);
			pathChange.setFieldName("Path");
			pathChange.setNewValues(new String[] { newPath.toString() });
			FieldValuesChange directoryPathChange = new FieldValuesChange();
			directoryPathChange.setAction(FieldValuesChangeAction.replaceAllValues);
			directoryPathChange.setFieldName("Directory Path");
			directoryPathChange.setNewValues(new String[] { newPath.getParent().toString() + newPath.getSeparator()});
			return new FieldValuesChange[] {pathChange, directoryPathChange};
		}
	}
}
