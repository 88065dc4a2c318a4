/*
 * setUp copies system-fields.xml into the data directory, starts the media engine, empties a
 * folder, loads global metadata and creates the Media catalog with a member session. Sample files
 * come from external programs: convert and exiftool for a 320x240 JPEG with the keyword sunrise,
 * gs for a one-page PDF, the engine's dng-writer for a raw file, and ffmpeg for a two-second
 * video. Each test catalogs files, then runs a job of Tasks through RunJob and polls
 * GetStatusForJobs until it is complete or canceled. It then inspects the download archive, the
 * files on disk, or assets found by polling GetAssets. identify reads picture sizes back through
 * ImageMagick.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.util.ISO8601;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobDetailType;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.JobStatusType;
import dalveza.portfolio.server.dto.SourceImage;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.ejb.PortfolioFacadesTestCase;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetStatusForJobs;
import dalveza.portfolio.server.implementation.ImportData;
import dalveza.portfolio.server.implementation.RunJob;
import dalveza.portfolio.server.manager.IdentityManager;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.util.PreviewUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;


/**
 * Cataloging and the batch jobs with the media engine (see startMediaEngine), on sample files made
 * with its programs. New assets are refused while the server is unlicensed
 * (asset cap), so each test starts where that gate lets a file through: its asset record exists and
 * the cataloger scans it, as addOrUpdateAsset goes on to do.
 */
public class MediaJobsTest extends PortfolioFacadesTestCase
{
	private File folder;
	private String guid;
	private String member;

	protected void setUp() throws Exception
	{
		super.setUp();
		// The system fields file must be in the data directory before the media engine and global
		// data are loaded below.
		FileUtils.copyFileToDirectory(new File("../data/system-fields.xml"), Manifest.getDataDirectory());
		startMediaEngine();
		folder = emptyFolder("media");
		// the global metadata definitions, as the server's start reads them
		IdentityManager.initializeGlobalData();
		guid = createCatalog("Media").getCatalogId();
		member = memberSession("Media");
	}

	public void testCatalogingMakesThumbnailPreviewAndMetadataOfImagePdfRawAndVideo() throws Exception
	{
		DiskPreviewInfo previews = new DiskPreviewInfo();
		previews.setDiskPreviewPath(new File(folder, "previews").getAbsolutePath());
		previews.setDiskPreviewsEnabled(true);
		// The longest side of a still preview is 200, keeping the aspect ratio: 320x240 gives
		// 200x150, and the 595x842 page gives 142x200, as previewSizes expects.
		previews.setMaxDimension(200);
		identity.setDiskPreviewInfo(member, guid, previews, true);
		// The three arrays pair by index: each file with its pixel size and its expected preview
		// size.
		File[] files = { jpeg("sun.jpg"), pdf("page.pdf"), dng("raw.dng"), video("clip.mp4") };
		String[] sizes = { "320x240", "595x842", "320x240", "320x240" };
		String[] previewSizes = { "200x150", "142x200", "200x150", "200x150" };
		for (int i = 0; i < files.length; i++)
		{
			Asset asset = catalog(files[i]);
			byte[] thumbnail = thumbnail(asset.getAssetId());
			// Thumbnails must be over 100 bytes and start with 0xFF 0xD8, the JPEG start-of-image
			// marker.
			assertTrue(files[i].getName(), thumbnail.length > 100 && (thumbnail[0] & 0xff) == 0xff && (thumbnail[1] & 0xff) == 0xd8);
			// the catalog's own thumbnail size (factory setting 0, that is 112)
			File thumbnailFile = new File(folder, "thumbnail.jpg");
			FileUtils.writeByteArrayToFile(thumbnailFile, thumbnail);
			// %[fx:max(w,h)] prints the longer side, so a landscape or portrait thumbnail must be
			// 112 pixels on that side.
			assertEquals("112", identify(thumbnailFile, "%[fx:max(w,h)]"));
			assertEquals(sizes[i], asset.getSingleValueForName("Width") + "x" + asset.getSingleValueForName("Height"));
			// The still preview file is located from the numeric asset id and the catalog's cached
			// base preview path.
			File preview = PreviewUtils.getStillPreviewFileForRid(Long.parseLong(asset.getAssetId()),
				TemporaryCacheManager.getCachedCatalogInfo(guid).basePreviewPath);
			assertEquals(previewSizes[i], identify(preview, "%wx%h"));
		}
		// the XMP keyword, through the catalog's metadata mapping
		assertEquals(Collections.singleton("sunrise"), keywords("sun.jpg", 1));
	}

	public void testDownloadZipsTheOriginals() throws Exception
	{
		catalog(jpeg("sun.jpg"));
		catalog(pdf("page.pdf"));
		// The query text media- must match both cataloged files. Archive entries are compared by
		// base name, ignoring folders in the zip.
		JobStatus status = runJob(pathQuery("media-"), task(TaskType.download));
		assertEquals(new HashSet<String>(Arrays.asList("sun.jpg", "page.pdf")), zipEntries(archive(status)).keySet());
	}

	public void testConvertedAndRenamedCopiesDownloaded() throws Exception
	{
		catalog(jpeg("sun.jpg"));
		// Tasks run in order: convert to a grayscale JPEG fitting within 64x64 pixels, rename with
		// the text small- before the file name, then download.
		JobStatus status = runJob(pathQuery("sun"),
			task(TaskType.convert, "outputFileFormat", "JPEG", "colorMode", "Grayscale", "resizeType", "fitWithin",
				"resizeUnits", "pixels", "resizeWidth", "64", "resizeHeight", "64"),
			task(TaskType.rename, "frontRenameType", "text", "frontRenameValue", "small-", "middleRenameType", "filename"),
			task(TaskType.download));
		byte[] converted = zipEntries(archive(status)).get("small-sun.jpg");
		assertNotNull(zipEntries(archive(status)).keySet().toString(), converted);
		File copy = new File(folder, "copy.jpg");
		FileUtils.writeByteArrayToFile(copy, converted);
		// Fitting 320x240 within 64x64 keeps the 4:3 ratio, giving 64x48 in the Gray colorspace.
		assertEquals("64 48 Gray", identify(copy, "%w %h %[colorspace]"));
	}

	public void testContactSheetIsAPdfOfTheAssets() throws Exception
	{
		catalog(jpeg("sun.jpg"));
		catalog(video("clip.mp4"));
		// A 612x792-point page with a 2x2 grid holds both assets, so the sheet must be one page
		// with two images and the header, footer and Filename field text.
		JobStatus status = runJob(pathQuery("media-"), task(TaskType.contactSheet, "pageHeight", "792", "pageWidth", "612",
			"gridRows", "2", "gridColumns", "2", "header", "Sheet", "footer", "Made here", "fieldname", "Filename"));
		Map<String, byte[]> entries = zipEntries(archive(status));
		assertEquals(1, entries.size());
		PDDocument pdf = PDDocument.load(new ByteArrayInputStream(entries.values().iterator().next()));
		try
		{
			assertEquals(1, pdf.getNumberOfPages());
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text, text.contains("Sheet") && text.contains("Made here") && text.contains("Filename: sun.jpg"));
			assertEquals(2, ((PDPage) pdf.getDocumentCatalog().getAllPages().get(0)).getResources().getImages().size());
		}
		finally
		{
			pdf.close();
		}
	}

	public void testAssetsCopiedThenMovedWithTheirFiles() throws Exception
	{
		catalog(jpeg("sun.jpg"));
		File copies = new File(folder, "copies").getAbsoluteFile();
		File moved = new File(folder, "moved").getAbsoluteFile();
		copies.mkdir();
		moved.mkdir();
		// Copying leaves the original in place and adds a file in copies; find then waits until
		// the copy is cataloged with a Width.
		runJob(pathQuery("sun.jpg"), task(TaskType.copyAssets, "destination", copies.getPath(), "destinationCatalog", guid));
		assertTrue(new File(folder, "sun.jpg").exists() && new File(copies, "sun.jpg").exists());
		find("copies/sun.jpg", "Width");

		Task move = task(TaskType.moveAssets, "destination", moved.getPath(), "destinationCatalog", guid);
		// The move names the Media catalog on the task itself as well as in its destinationCatalog
		// setting.
		move.setCatalogId(guid);
		runJob(pathQuery("copies/sun.jpg"), move);
		assertFalse(new File(copies, "sun.jpg").exists());
		assertTrue(new File(moved, "sun.jpg").exists());
		assertEquals("320", find("moved/sun.jpg", "Width").getSingleValueForName("Width"));
	}

	public void testMoveToAnotherCatalogKeepsTheAssetWhenTheCopyFails() throws Exception
	{
		catalog(jpeg("sun.jpg"));
		String other = createCatalog("Other").getCatalogId();
		UserCatalogInfo info = new UserCatalogInfo();
		info.setAccountName("editor");
		info.setCatalogName("Other");
		info.setRoleName("Catalog Administrator");
		identity.addOrUpdateUserCatalogInfo(new UserCatalogInfo[] { info }, session);
		assets.getCatalogPermissions(member);
		// a destination under a file, so the copy fails
		Task move = task(TaskType.moveAssets, "destination", new File(folder, "sun.jpg/copies").getPath(), "destinationCatalog", other);
		move.setCatalogId(guid);
		// The job must still report complete even though the copy fails, and the asset must stay
		// in Media with a width of 320.
		assertEquals(JobStatusType.complete, waitFor(new RunJob(member, guid, pathQuery("sun.jpg"), job(move)).invoke()).getStatus());
		assertEquals("320", find("sun.jpg", "Width").getSingleValueForName("Width"));
	}

	public void testPropertiesUpdatedAndPathRootChanged() throws Exception
	{
		catalog(jpeg("sun.jpg"));
		runJob(pathQuery("sun"), task(TaskType.updateAssetProperties, "propertyName", "Keywords", "action", "add", "newValue", "noon"));
		// The add action appends rather than replaces, so the keywords grow from sunrise to
		// sunrise and noon; keywords waits until two are indexed.
		assertEquals(new HashSet<String>(Arrays.asList("sunrise", "noon")), keywords("sun.jpg", 2));

		File renamed = new File(folder.getPath() + "-renamed").getAbsoluteFile();
		dalveza.esp.util.FileUtils.deleteFolderStructure(renamed);
		// The folder is renamed on disk first, and updatePath then rewrites stored paths from the
		// old root to the new one.
		assertTrue(folder.getAbsoluteFile().renameTo(renamed));
		runJob(pathQuery("sun"), task(TaskType.updatePath, "oldRoot", folder.getAbsolutePath(), "newRoot", renamed.getPath()));
		// Only an updated path contains -renamed/sun.jpg, and it must equal the file's new
		// location.
		assertEquals(new File(renamed, "sun.jpg").getPath(), find("-renamed/sun.jpg", "Path").getSingleValueForName("Path"));
	}

	public void testExportedDataImportedBack() throws Exception
	{
		catalog(jpeg("sun.jpg"));
		JobStatus export = runJob(pathQuery("sun"), task(TaskType.exportData));
		String data = new String(zipEntries(archive(export)).values().iterator().next(), "UTF-8");
		// Lines are split on LF with an optional CR before it. The -1 limit keeps trailing empty
		// tab fields, so row columns line up with the header.
		String[] lines = data.split("\r?\n");
		List<String> header = Arrays.asList(lines[0].split("\t", -1));
		String[] row = lines[1].split("\t", -1);
		assertEquals("sunrise", row[header.indexOf("Keywords")]);

		row[header.indexOf("Keywords")] = "dusk";
		File edited = new File(folder, "import.txt");
		FileUtils.writeStringToFile(edited, lines[0] + "\n" + StringUtils.join(row, '\t') + "\n", "UTF-8");
		// Job ids are taken before the import and subtracted afterwards, leaving exactly the job
		// the import started to wait on.
		Set<String> jobs = new HashSet<String>(Arrays.asList(AsyncJobManager.getJobIDs("editor")));
		new ImportData(member, guid, edited, 2, "import.txt", "Import").invoke();
		Set<String> started = new HashSet<String>(Arrays.asList(AsyncJobManager.getJobIDs("editor")));
		started.removeAll(jobs);
		waitFor(started.iterator().next());
		assertEquals(Collections.singleton("dusk"), keywords("sun.jpg", 1));
	}

	public void testConvertedCopySavedBesideTheOriginalAndThumbnailRegenerated() throws Exception
	{
		File sun = jpeg("sun.jpg");
		catalog(sun);
		runJob(pathQuery("sun"), task(TaskType.convert, "outputFileFormat", "TIFF", "colorMode", "RGB"),
			task(TaskType.saveOnDisk, "destination", "sameFolder", "addToCatalog", "false"));
		assertEquals("320 240", identify(new File(folder, "sun.tif"), "%w %h"));

		byte[] before = thumbnail(find("sun.jpg", "Width").getAssetId());
		// Overwriting the file with a 100x300 green picture changes its content, so the
		// regenerated thumbnail must differ from the one taken before.
		run("convert", "-size", "100x300", "xc:green", sun.getPath());
		runJob(pathQuery("sun.jpg"), task(TaskType.regenerateThumbnail));
		byte[] after = thumbnail(find("sun.jpg", "Width").getAssetId());
		assertFalse(Arrays.equals(before, after));
	}

	public void testMediaScriptJobRunsOnlyAKnownScript() throws Exception
	{
		catalog(jpeg("sun.jpg"));
		FileUtils.writeStringToFile(new File(Manifest.getDataDirectory(), "media-scripts.xml"), "<media-scripts>"
			+ "<media-script input-style=\"once-per-file\"><name>Stamp</name><file>stamp.js</file><function>stamp</function></media-script>"
			+ "</media-scripts>", "UTF-8");
		identity.updateMediaScriptsForCatalogs(session, new String[] { "Media" }, new String[] { "Stamp" }, null);
		// A runScript naming the registered Stamp script must complete with no file in error.
		runJob(pathQuery("sun"), task(TaskType.runScript, "scriptName", "Stamp"));

		// Sign is not registered for the catalog, so this job's error details must mention
		// Mediascript not found.
		String unknown = new RunJob(member, guid, pathQuery("sun"), job(task(TaskType.runScript, "scriptName", "Sign"))).invoke();
		waitFor(unknown);
		assertTrue(errors(unknown), errors(unknown).contains("Mediascript not found"));
	}

	public void testCancelledJobStops() throws Exception
	{
		File sun = jpeg("sun.jpg");
		// Forty hard links to one JPEG, each cataloged, give the job forty files to convert before
		// the cancel request.
		for (int i = 0; i < 40; i++)
		{
			File link = new File(folder, "sun" + i + ".jpg");
			java.nio.file.Files.createLink(link.toPath(), sun.toPath());
			catalogAsset(guid, link.getAbsolutePath());
		}
		Job job = job(task(TaskType.convert, "outputFileFormat", "JPEG", "colorMode", "RGB"), task(TaskType.download));
		String jobId = new RunJob(member, guid, pathQuery("sun"), job).invoke();
		// as the asset service's cancelJob does, keeping the job's status
		AsyncJobManager.cancelJob("editor", jobId, false);
		// waitFor also stops on canceled, which is the status expected here.
		assertEquals(JobStatusType.canceled, waitFor(jobId).getStatus());
	}

	public void testFailingToolCountsTheFileAsAnError() throws Exception
	{
		File broken = new File(folder, "broken.jpg");
		FileUtils.writeStringToFile(broken, "not a picture", "UTF-8");
		// A text file named .jpg is cataloged, and the convert task must count it as an error.
		catalogAsset(guid, broken.getAbsolutePath());
		JobStatus status = waitFor(new RunJob(member, guid, pathQuery("broken"),
			job(task(TaskType.convert, "outputFileFormat", "JPEG", "colorMode", "RGB"), task(TaskType.download))).invoke());
		// The job still finishes, with exactly one file counted in error and its name in the error
		// details.
		assertEquals("1", status.detail(JobDetailType.filesWithErrors));
		assertTrue(errors(status.getJobId()).contains("broken.jpg"));
	}

	public void testReaperRemovesJobsFinishedTwoDaysAgo() throws Exception
	{
		catalog(jpeg("sun.jpg"));
		String old = runJob(pathQuery("sun"), task(TaskType.exportData)).getJobId();
		String recent = runJob(pathQuery("sun"), task(TaskType.exportData)).getJobId();
		// the first job finished three days ago
		Field jobInfos = AsyncJobManager.class.getDeclaredField("jobInfos");
		jobInfos.setAccessible(true);
		// Reflection reaches the static jobInfos map and then the job's private status. The first
		// job's completion time is moved back three days, 259,200,000 ms.
		PortfolioJob job = ((Map<String, AsyncJobManager.PortfolioJobInfo>) jobInfos.get(null)).get(old).getPortfolioJob();
		Field status = PortfolioJob.class.getDeclaredField("status");
		status.setAccessible(true);
		((JobStatus) status.get(job)).setTimeCompleted(ISO8601.dateToString(new Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000)));

		// The reaper runs once with a null context and must drop only the backdated job.
		new PortfolioJobReaperJob().execute(null);
		List<String> kept = Arrays.asList(AsyncJobManager.getJobIDs("editor"));
		assertTrue(kept.contains(recent));
		assertFalse(kept.contains(old));
	}

	private Task task(TaskType type, String... settings)
	{
		// Settings are read as name, value pairs. An odd count drops the last name, because length
		// / 2 rounds down.
		Attribute[] attributes = new Attribute[settings.length / 2];
		for (int i = 0; i < attributes.length; i++)
			attributes[i] = new Attribute(settings[2 * i], settings[2 * i + 1]);
		Task task = new Task();
		task.setType(type);
		task.setSettings(attributes);
		return task;
	}

	private static Job job(Task... tasks)
	{
		Job job = new Job();
		// Every job reads the original file as its source.
		job.setSourceImage(SourceImage.original);
		job.setTasks(tasks);
		return job;
	}

	/** Runs the job as the asset service does; it ends complete, with no file in error. */
	private JobStatus runJob(AssetQuery query, Task... tasks) throws Exception
	{
		JobStatus status = waitFor(new RunJob(member, guid, query, job(tasks)).invoke());
		assertEquals(JobStatusType.complete, status.getStatus());
		// The job's error details become the failure message if any file is in error.
		assertEquals(errors(status.getJobId()), "0", status.detail(JobDetailType.filesWithErrors));
		return status;
	}

	private JobStatus waitFor(String jobId) throws Exception
	{
		JobStatus status = null;
		// Up to 300 polls of 100 ms each, about 30 seconds. The last status is returned even if it
		// is neither complete nor canceled, so the caller's assertion shows it.
		for (int i = 0; i < 300; i++)
		{
			status = new GetStatusForJobs(member, new String[] { jobId }).invoke()[0];
			if (status.getStatus() == JobStatusType.complete || status.getStatus() == JobStatusType.canceled)
				break;
			Thread.sleep(100);
		}
		return status;
	}

	/** The asset's keywords, once the index shows the given number of them. */
	private Set<String> keywords(String path, int count) throws Exception
	{
		Set<String> keywords = null;
		// Up to 50 polls of 100 ms each; the last set seen is returned even if the count never
		// matched.
		for (int i = 0; i < 50; i++)
		{
			keywords = new HashSet<String>(Arrays.asList(find(path, "Path").getMultiValuesForName("Keywords")));
			if (keywords.size() == count)
				break;
			Thread.sleep(100);
		}
		return keywords;
	}

	private static String errors(String jobId)
	{
		StringBuilder errors = new StringBuilder();
		// Error details are looked up under the account name editor, which every job lookup in
		// this class uses.
		for (Attribute detail : AsyncJobManager.getErrorDetailsForJob("editor", jobId))
			errors.append(detail.getName()).append(": ").append(detail.getValue()).append('\n');
		return errors.toString();
	}

	private File archive(JobStatus status)
	{
		// The archive path is looked up by the same account name and the job's id.
		return new File(AsyncJobManager.getArchivePath("editor", status.getJobId()));
	}

	private static Map<String, byte[]> zipEntries(File zip) throws Exception
	{
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		// Entries are keyed by base name, dropping any folders inside the zip.
		try (ZipFile file = new ZipFile(zip))
		{
			for (ZipEntry entry : Collections.list(file.entries()))
				entries.put(new File(entry.getName()).getName(), IOUtils.toByteArray(file.getInputStream(entry)));
		}
		return entries;
	}

	private static String identify(File file, String format) throws Exception
	{
		Process process = new ProcessBuilder("identify", "-format", format, file.getPath()).start();
		// Standard output is read fully before waitFor, so the process cannot block on a full
		// pipe; a nonzero exit fails the test, and the trailing newline is trimmed.
		String answer = IOUtils.toString(process.getInputStream(), "UTF-8");
		assertEquals(0, process.waitFor());
		return answer.trim();
	}

	/** The asset record the licence gate would have let through, then the cataloger's scan. */
	private Asset catalog(File file) throws Exception
	{
		catalogFile(guid, file);
		// The asset is found by file name once Width is indexed, which shows the scan has read the
		// picture.
		return find(file.getName(), "Width");
	}

	/** The asset whose path has the text, once the index shows it with the named field. */
	private Asset find(String path, String field) throws Exception
	{
		AssetQueryResultOptions options = new AssetQueryResultOptions();
		// The requested field is always in the list, so the check below can see its value.
		options.setFieldNames(new String[] { "Path", "Width", "Height", "Color Mode", "Keywords", field });
		options.setPageSize(10);
		for (int i = 0; i < 50; i++)
		{
			// Only the first hit is used. After 50 polls of 100 ms each without a match, the test
			// fails.
			Asset[] found = new GetAssets(member, guid, pathQuery(path), options).invoke().getAssets();
			if (found.length > 0 && found[0].getSingleValueForName(field) != null)
				return found[0];
			Thread.sleep(100);
		}
		fail("no asset at " + path + " with " + field);
		return null;
	}

	private byte[] thumbnail(String id) throws Exception
	{
		// Thumbnails are read from the database by the catalog's internal id and the asset id.
		long catalog = TemporaryCacheManager.getCachedCatalogInfo(guid).internalId;
		return new DB().getThumbnails(catalog, Collections.singleton(id)).get(id);
	}

	private File jpeg(String name) throws Exception
	{
		File file = new File(folder, name);
		run("convert", "-size", "320x240", "gradient:orange-blue", file.getPath());
		// Writes sunrise as the XMP subject, which later reads back as the asset's keyword, and
		// TestCam as the camera make.
		run("exiftool", "-q", "-overwrite_original", "-XMP-dc:Subject=sunrise", "-EXIF:Make=TestCam", file.getPath());
		return file.getAbsoluteFile();
	}

	private File pdf(String name) throws Exception
	{
		File file = new File(folder, name);
		// The PostScript draws the word Contact and ends the single page.
		run("gs", "-q", "-sDEVICE=pdfwrite", "-o", file.getPath(), "-c",
			"/Helvetica findfont 24 scalefont setfont 72 700 moveto (Contact) show showpage");
		return file.getAbsoluteFile();
	}

	private File dng(String name) throws Exception
	{
		File file = new File(folder, name);
		// The raw file is made from a separate 320x240 JPEG, so it has the same size.
		run(new File(Manifest.getServerHome(), "applications/media-engine/Bin/dng-writer/dng-writer").getPath(),
			"inputfile=" + jpeg("for-" + name + ".jpg"), "outputfile=" + file.getAbsolutePath());
		return file.getAbsoluteFile();
	}

	private File video(String name) throws Exception
	{
		File file = new File(folder, name);
		// The lavfi test source makes two seconds at 10 frames per second, 320x240, in the yuv420p
		// pixel format.
		run("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=10",
			"-pix_fmt", "yuv420p", file.getPath());
		return file.getAbsoluteFile();
	}
}
