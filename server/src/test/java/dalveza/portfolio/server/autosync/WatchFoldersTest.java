/*
 * Tests watch folders end to end against a fresh empty directory, a catalog named Watched and a
 * member session for that catalog. Each test drives the add, read, update, remove, subfolder,
 * listing and synchronize operations, then checks both the service results and the directory on
 * disk. setUp starts the media engine, makes the folder, catalog and member, and initializes the
 * WatchFolderManager singleton last. Changes are applied in the background, so the helpers poll:
 * add waits for the folder tree, and awaitAsset waits for the catalog to show the expected asset.
 * picture writes image files with a modification time moved forward, so each rewrite reads as a
 * change.
 */
package dalveza.portfolio.server.autosync;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FileSystemObject;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.dto.SyncOptions;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.ejb.PortfolioFacadesTestCase;
import dalveza.portfolio.server.implementation.AddWatchFolder;
import dalveza.portfolio.server.implementation.CreateSubfolder;
import dalveza.portfolio.server.implementation.DeleteSubfolder;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetFolderTreeForWatchFolder;
import dalveza.portfolio.server.implementation.GetServerFolderContents;
import dalveza.portfolio.server.implementation.GetServerFolderNames;
import dalveza.portfolio.server.implementation.GetWatchFolder;
import dalveza.portfolio.server.implementation.GetWatchFolders;
import dalveza.portfolio.server.implementation.MoveSubfolder;
import dalveza.portfolio.server.implementation.RemoveWatchFolder;
import dalveza.portfolio.server.implementation.SynchronizeFolder;
import dalveza.portfolio.server.implementation.UpdateWatchFolder;
import dalveza.portfolio.util.DamEspException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Watch folders through the asset service's operations, with the native agent stand-in watching
 * the folders and the server's watch folder manager started as its start does.
 */
public class WatchFoldersTest extends PortfolioFacadesTestCase
{
	/**
	 * Empty directory made fresh by setUp; every watch folder path and picture in a test lies
	 * under it.
	 */
	private File folder;
	/**
	 * GUID of the Watched catalog, which every watch folder operation below addresses.
	 */
	private String guid;
	/**
	 * Session of a member of the Watched catalog; the operations run as this member, while
	 * testServerFoldersListed uses the inherited session.
	 */
	private String member;

	protected void setUp() throws Exception
	{
		super.setUp();
		startMediaEngine();
		folder = emptyFolder("watch");
		guid = createCatalog("Watched").getCatalogId();
		member = memberSession("Watched");
		// Called last, after the catalog and member exist; each test adds its watch folders after
		// this point.
		WatchFolderManager.instance().initialize();
	}

	public void testWatchFolderAddedReadUpdatedAndRemoved() throws Exception
	{
		// add returns the stored watch folder with its server-assigned id, after waiting for its
		// tree to become available.
		String id = add(SyncOptions.manual).getWatchFolderId();
		WatchFolder read = new GetWatchFolder(member, guid, id).invoke();
		assertEquals(folder.getPath(), read.getPath());

		// The object read back is edited and sent whole, so UpdateWatchFolder takes the id from it
		// rather than from a separate argument.
		read.setSynchronize(SyncOptions.onSchedule);
		read.setSyncFrequencyInSeconds(600);
		new UpdateWatchFolder(member, guid, read).invoke();
		WatchFolder updated = new GetWatchFolder(member, guid, id).invoke();
		assertEquals(SyncOptions.onSchedule, updated.getSynchronize());
		assertEquals(600, updated.getSyncFrequencyInSeconds());

		new RemoveWatchFolder(member, guid, id).invoke();
		// add registered only this one folder, so after removal the catalog lists none at all.
		assertTrue(new GetWatchFolders(member, guid).invoke().isEmpty());
	}

	public void testIdentityServiceAddsAndRemovesAWatchFolder() throws Exception
	{
		WatchFolder watch = new WatchFolder();
		watch.setPath(new File(folder, "new").getPath());
		watch.setSynchronize(SyncOptions.manual);
		// The path does not exist beforehand, yet the directory exists afterwards; here the
		// catalog is named rather than given by GUID.
		identity.addWatchFolder(member, "Watched", watch, true);
		assertTrue(new File(folder, "new").isDirectory());
		assertEquals(1, new GetWatchFolders(member, guid).invoke().size());

		// Removal goes by path, not by watch folder id.
		identity.removeWatchFolder(member, "Watched", watch.getPath());
		assertTrue(new GetWatchFolders(member, guid).invoke().isEmpty());
	}

	public void testSubfoldersCreatedMovedAndDeleted() throws Exception
	{
		String id = add(SyncOptions.manual).getWatchFolderId();
		new CreateSubfolder(member, guid, id, "a").invoke();
		new CreateSubfolder(member, guid, id, "b").invoke();
		// Source and target are the same watch folder id, so a moves to b/a inside it and the
		// tree's top level then holds only b.
		new MoveSubfolder(member, guid, id, "a", id, "b/a").invoke();
		assertTrue(new File(folder, "b/a").isDirectory());
		assertEquals(new HashSet<String>(Arrays.asList("b")), names(new GetFolderTreeForWatchFolder(member, guid, id).invoke()));

		// the watch folder itself is no subfolder to delete
		try
		{
			// Expected to fail with InvalidParameters; the assertion after the catch confirms
			// nothing on disk was removed.
			new DeleteSubfolder(member, guid, id, ".").invoke();
			fail("the watch folder itself was deleted");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
		assertTrue(new File(folder, "b/a").isDirectory());
		// Deleting b also removes the nested a, both on disk and from the folder tree.
		new DeleteSubfolder(member, guid, id, "b").invoke();
		assertFalse(new File(folder, "b").exists());
		assertTrue(names(new GetFolderTreeForWatchFolder(member, guid, id).invoke()).isEmpty());
	}

	public void testChangedAndRemovedFilesFollowedWithoutARequest() throws Exception
	{
		// Starts as a 320x240 image, cataloged before the folder is watched, so a later width of
		// 100 can only come from the watcher.
		File sun = picture("sun.jpg", "320x240");
		catalogFile(guid, sun);
		// With whenChangesAreFound, add also turns on continuous scanning, so this test makes no
		// SynchronizeFolder call.
		add(SyncOptions.whenChangesAreFound);

		// Rewrites the same file 100 wide; awaitAsset polls for up to about 15 seconds for the
		// catalog to reflect it.
		picture("sun.jpg", "100x300");
		assertEquals("100", awaitAsset("sun.jpg", "100").getSingleValueForName("Width"));
		assertTrue(sun.delete());
		// add sets removeMissingItems, so deleting the file should drop the asset; a null width
		// makes awaitAsset wait for an empty result.
		assertNull(awaitAsset("sun.jpg", null));
	}

	public void testManualFolderSynchronizedOnRequest() throws Exception
	{
		File sun = picture("sun.jpg", "320x240");
		catalogFile(guid, sun);
		String id = add(SyncOptions.manual).getWatchFolderId();
		picture("sun.jpg", "100x300");
		// The rewrite reaches the catalog through this explicit request, which passes an empty
		// subpath.
		new SynchronizeFolder(member, guid, id, "").invoke();
		assertEquals("100", awaitAsset("sun.jpg", "100").getSingleValueForName("Width"));
	}

	public void testServerFoldersListed() throws Exception
	{
		new File(folder, "inner").mkdir();
		new File(folder, "note.txt").createNewFile();
		// Only the directory comes back from GetServerFolderNames, while GetServerFolderContents
		// returns both entries; a set is used because their order is not asserted.
		assertEquals(Arrays.asList("inner"), Arrays.asList(new GetServerFolderNames(session, folder.getPath()).invoke()));
		Set<String> contents = new HashSet<String>();
		for (FileSystemObject each : new GetServerFolderContents(session, folder.getPath(), true, null).invoke())
			contents.add(each.getName());
		assertEquals(new HashSet<String>(Arrays.asList("inner", "note.txt")), contents);
	}

	public void testMissingFolderAndFileAreRefused() throws Exception
	{
		WatchFolder missing = new WatchFolder();
		missing.setPath(new File(folder, "missing").getPath());
		try
		{
			// A path that does not exist is refused with FileNotFound, and both flags are false.
			new AddWatchFolder(member, guid, missing, false, false).invoke();
			fail("a missing folder was watched");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.FileNotFound, e.getFaultCode());
		}
		File file = new File(folder, "note.txt");
		file.createNewFile();
		WatchFolder notAFolder = new WatchFolder();
		notAFolder.setPath(file.getPath());
		try
		{
			// An existing regular file gives a different fault, InvalidOperation, so the two
			// checks tell a missing path from a wrong kind of path.
			new AddWatchFolder(member, guid, notAFolder, false, false).invoke();
			fail("a file was watched");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.InvalidOperation, e.getFaultCode());
		}
	}

	/**
	 * Adds the test folder to the Watched catalog with the given sync mode, with continuous
	 * scanning only for whenChangesAreFound and with missing items removed. It then polls the
	 * folder tree every 100 ms, up to 100 times (about 10 seconds), until the flags are no longer
	 * kFlag_Unavailable. It returns the stored object even if that never happens.
	 */
	private WatchFolder add(SyncOptions sync) throws Exception
	{
		WatchFolder watch = new WatchFolder();
		watch.setPath(folder.getPath());
		watch.setSynchronize(sync);
		watch.setScanContinuouslyForChanges(sync == SyncOptions.whenChangesAreFound);
		watch.setRemoveMissingItems(true);
		WatchFolder added = new AddWatchFolder(member, guid, watch, false, false).invoke();
		// its processor reads the folder's tree from the native agent
		for (int i = 0; i < 100 && tree(added).getFlags() == Folder.kFlag_Unavailable; i++)
			Thread.sleep(100);
		return added;
	}

	/**
	 * Writes a solid image of the given size under name in the watch folder by running the
	 * external convert command, replacing any earlier file.
	 */
	private File picture(String name, String size) throws Exception
	{
		File file = new File(folder, name);
		// lastModified is 0 when the file does not exist yet, so a first write keeps its own time:
		// max(0 + 2000, real time) is the real time.
		long before = file.lastModified();
		run("convert", "-size", size, "xc:green", file.getPath());
		// a time the second before did not have, as a later change would
		file.setLastModified(Math.max(before + 2000, file.lastModified()));
		return file;
	}

	/** The asset at the path once its width reads as given (null: once there is none). */
	private Asset awaitAsset(String path, String width) throws Exception
	{
		AssetQueryResultOptions options = new AssetQueryResultOptions();
		// Only Path and Width are fetched, and ten per page is plenty since one asset is expected.
		options.setFieldNames(new String[] { "Path", "Width" });
		options.setPageSize(10);
		Asset asset = null;
		// Up to 150 tries 100 ms apart, about 15 seconds; on timeout the last result is returned,
		// so the caller's assertion reports the state last seen.
		for (int i = 0; i < 150; i++)
		{
			Asset[] found = new GetAssets(member, guid, pathQuery(path), options).invoke().getAssets();
			asset = found.length == 0 ? null : found[0];
			// With a null width the wait ends when the query finds nothing; otherwise it ends when
			// the first hit's Width equals the text given, e.g. "100" after the 100x300 rewrite.
			if (width == null ? asset == null : asset != null && width.equals(asset.getSingleValueForName("Width")))
				break;
			Thread.sleep(100);
		}
		return asset;
	}

	/**
	 * Reads the watch folder's tree from the server; add polls its flags, and the subfolder test
	 * reads its names.
	 */
	private Folder tree(WatchFolder watch) throws Exception
	{
		return new GetFolderTreeForWatchFolder(member, guid, watch.getWatchFolderId()).invoke();
	}

	/**
	 * Collects top-level subfolder names only; a null subfolder list yields an empty set, which
	 * the tests treat as no subfolders.
	 */
	private static Set<String> names(Folder tree)
	{
		Set<String> names = new HashSet<String>();
		if (tree.getSubfolders() != null)
			for (Folder each : tree.getSubfolders())
				names.add(each.getName());
		return names;
	}
}
