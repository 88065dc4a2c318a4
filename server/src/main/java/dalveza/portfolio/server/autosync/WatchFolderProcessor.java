package dalveza.portfolio.server.autosync;

import static dalveza.portfolio.server.autosync.ServerFolderTree.kAddDeleteModifyFlagsMask;
import static dalveza.portfolio.server.autosync.ServerFolderTree.kNativeAgentFlagsMask;

import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems.AddItem;
import dalveza.portfolio.server.async.QueueItems.MediaEngineItem;
import dalveza.portfolio.server.async.QueueItems.RemoveItem;
import dalveza.portfolio.server.async.QueueItems.UpdateItem;
import dalveza.portfolio.server.autosync.ServerFolderTree.FileInfo;
import dalveza.portfolio.server.autosync.ServerFolderTree.Root;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.dto.SyncOptions;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.manager.TemporaryCacheManager.CatalogInfo;
import dalveza.portfolio.server.service.Cataloger;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.MultiQueue.QueueItem;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * this class manages a thread that processes file system changes detected by a native agent.
 * class attempts to keep elastic search in sync with the file system,
 * adding/deleting/updating assets that have been added, deleted or modified as necessary.
 */

public class WatchFolderProcessor {

	static final char kChangelistPathSeparator = '/';

    private String catalogId;
    private WatchFolder watchFolder;
    private String   nativeBasePath = null;    // full native path to this watch folder
    private WatchFolderProcessorThread thread = null;
    private Root   folderTree = null;       // the current known state of the file system
    private List<String> deletedItemsQueue = new LinkedList<String>();

    private final WatchFolderProcessor parent;
    private boolean isDone = false;

    private FileSystemMonitor monitor = null;
    private LinkedList<Request> requests = new LinkedList<Request>();
    private Request currentRequest = null;

    private boolean threadShouldContinue = true;
    private AutoSyncLogger logger = null;
    private long pathExclusionsCn = -1;
    private ExclusionInfo exclusionInfo = null;

    public WatchFolderProcessor(String catalogId, WatchFolder wf, Request request, WatchFolderProcessor parent) {
        this.catalogId = catalogId;
        watchFolder = wf;
        // nativeBasePath may stay null here; setupFileSystemMonitor and doStartupModeProcessing
        // handle that case.
        computeNativePath();
        currentRequest = request;
        this.parent = parent;
        // The "[request]" suffix separates a sub-request's log entries from those of its parent.
        String loggerPath = wf.getPath() + ((parent == null) ? "" : "[request]");
        logger = new AutoSyncLogger(wf.getWatchFolderId(), loggerPath);
    }

    private void computeNativePath() {
        try {
            String tmp = NativeAgent.resolvePath(watchFolder.getPath());
            if ((tmp != null) && !tmp.isEmpty())  {
                nativeBasePath = tmp;
            } else {
                // Routes a null or empty result to the same error log as a thrown exception.
                throw new Exception("resolve path operation returned null or empty value");
            }
        } catch (Exception e) {
            PortfolioLog.error("Unable to resolve WatchFolder path: " + watchFolder.getPath(), e);
        }
    }

    public boolean isSubRequest() {
        return (parent != null);
    }

    public WatchFolder getWatchFolder() {
        return watchFolder;
    }

    public String getNativeBasePath() {
        return nativeBasePath;
    }

    public Root getFolderTree() {
        return folderTree;
    }

    private static class WatchFolderProcessorThread extends Thread {

        WatchFolderProcessor processor;

        public WatchFolderProcessorThread(WatchFolderProcessor processor) {
            super("WatchFolder Processor " + processor.watchFolder.getWatchFolderId());
            this.processor = processor;
        }

        @Override
        public void run() {
            processor.isDone = false;
            try {
                processor.threadMethod();
            } catch (Exception e) {
                PortfolioLog.error("WatchFolderProcessor thread for [" + processor.watchFolder.getPath() + "] exiting abnormally", e);
            }
            // Set even after an abnormal exit, so shutdown() does not wait forever.
            processor.isDone = true;
        }
    }

    public void start() {
        // The monitor is created once and reused across restarts; updateFolderSettings refuses
        // path changes, so it stays valid.
        if (monitor == null) {
            monitor = new FileSystemMonitor(watchFolder.getPath(), nativeBasePath, logger);
        }
        // A second start() while a thread exists only logs an error.
        if (thread == null) { // Prevent starting multiple threads for the same processor
            threadShouldContinue = true;
            thread = new WatchFolderProcessorThread(this);
            thread.start();
        } else {
            PortfolioLog.error("Attempt to start a WatchFolderProcessor thread while another is currently running");
        }
    }

    /**
     * @param   relativePath  - this is a file system path using '/' as a path separator
     * @return                - returns same path but with os-dependent path separator
     */

    private String relativePathToNative(String relativePath) {
        return relativePath.replace(kChangelistPathSeparator, File.separatorChar);
    }

    private String relativePathToAbsoluteNative(String relativeNativePath) {
        // With native base "/mnt/share" on a '/' platform, "a/b.jpg" becomes "/mnt/share/a/b.jpg".
        return nativeBasePath + File.separator + relativePathToNative(relativeNativePath);
    }

    private String relativePathToAbsoluteInternal(String relativeNativePath) {
        PortfolioPath basePath = new PortfolioPath(watchFolder.getPath());
        String relativeInternal = WatchFolderManager.switchCharacters(kChangelistPathSeparator, basePath.getSeparator(), relativeNativePath);
        return basePath.append(relativeInternal).toString();
    }

    /**
     * convert a full path to a relative path
     *
     * @param   unchangedQueuePath path to convert (internally stored, uses basePath's separator)
     * @param   basePath beginning portion of the path that will be stripped out
     * @return  relative path equivalent of the absolute path (uses '/' as path separator)
     */

    private static String internalToRelativePath(PortfolioPath unchangedQueuePath, PortfolioPath basePath) {
        // Case-insensitive prefix match; the remainder keeps its original case. Base "Vol:Photos"
        // and path "vol:photos:Trip:a.jpg" give "Trip/a.jpg". A path equal to the base gives "".
        // "Vol:PhotosOld:x" is rejected because the separator is part of the prefix. Anything
        // outside the base is logged and returns null.
        String path = unchangedQueuePath.toString();
        String lcPath = path.toLowerCase();
        String match = (basePath.toString() + basePath.getSeparator()).toLowerCase();
        if (lcPath.startsWith(match) || lcPath.equals(basePath.toString().toLowerCase())) {
            String resultPath = "";
            if (lcPath.startsWith(match)) {
                resultPath = unchangedQueuePath.toString().substring(match.length());
            }
            return WatchFolderManager.switchCharacters(basePath.getSeparator(), kChangelistPathSeparator, resultPath);
        } else {
            PortfolioLog.error("path " + lcPath + " not in root folder " + match);
            return null;
        }
    }

    public  String internalToRelativePath(PortfolioPath internal) throws Exception {
        if (internal == null) {
            throw new Exception("bad parameter: argument internal may not be null");
        }
        PortfolioPath basePath = new PortfolioPath(getWatchFolder().getPath());
        return internalToRelativePath(internal, basePath);
    }

    private String parentFolderForRelativePath(String relativePath) {
        int pos = relativePath.lastIndexOf(kChangelistPathSeparator);
        // "a/b/c.jpg" gives "a/b"; a file at the top level such as "c.jpg" gives "", meaning the
        // root folder.
        return (pos == -1) ? "" : relativePath.substring(0, pos);
    }

    /**
     * this processes a change of a folder's status.  normally it is what signals the processor to
     * transition from startup mode to normal mode.
     */

    private boolean processChangeFolderStatus(FileSystemMonitor.FileSystemChange change, String queueName, List<QueueItem> items) throws Exception {
        boolean result = false;
        // Captured before setFlags below, so a root going from IncompletelyScanned to scanned can
        // be detected afterwards.
        long originalFlags = folderTree.getFlags();
        ServerFolderTree ft = folderTree.getFolderWithRelativePath(change.path1);
        if (ft != null) {
            // Only the bits inside kNativeAgentFlagsMask are replaced from the change. The
            // add/delete/modify bits tracked by this processor survive. Contrast
            // updateFolderStatusWithChange, which overwrites all flags.
            ft.setFlags((ft.getFlags() & ~kNativeAgentFlagsMask) | (change.statusFlags & kNativeAgentFlagsMask));
            watchFolder.setCurrentStatus((int) (ft.getFlags()));
            // True only when the changed folder is the root itself and its IncompletelyScanned bit
            // went from set to clear. A subfolder finishing its scan never starts the transition
            // to normal mode.
            if ((ft instanceof Root) &&
                ((originalFlags & Folder.kFlag_IncompletelyScanned) != 0) &&
                ((ft.getFlags() & Folder.kFlag_IncompletelyScanned) == 0)) {
                result = true; // folder has switched from incomplete scan to current state
            }
        }
        return result;
    }

    private Root getParentFolderTree() {
        return (parent == null) ? null : parent.folderTree;
    }

    private String getRelativePathForParentTree(String relativePath) {
        if (parent == null) {
            return null;
        }
        // With parent base "Vol:Photos" and this folder "Vol:Photos:Trip", relative path "x.jpg"
        // maps to "Trip/x.jpg", and an empty path maps to "Trip".
        String myRelativePathFromParent = WatchFolderProcessor.internalToRelativePath(new PortfolioPath(watchFolder.getPath()), new PortfolioPath(parent.watchFolder.getPath()));
        if ((relativePath == null) || relativePath.isEmpty()) {
            return myRelativePathFromParent;
        } else {
            return myRelativePathFromParent + "/" + relativePath;
        }
    }

	/**
	 * get the subfolder whose status should be updated
	 * 
	 * @param relativePathToFile Relative path of the file being added or deleted
	 * @return The subfolder whos status should be updated
	 */
	private ServerFolderTree getSubtreeForStatusUpdate(String relativePathToFile)
	{
		// For a sub-request the folder is looked up in the parent processor's tree, so status
		// changes land where the parent reports them.
		String relativePathToFolder = parentFolderForRelativePath(relativePathToFile);
		ServerFolderTree foundSubtree = null;

		if (null != parent)
			foundSubtree = parent.folderTree.getFolderWithRelativePath(getRelativePathForParentTree(relativePathToFolder));
		else
			foundSubtree = folderTree.getFolderWithRelativePath(relativePathToFolder);

		// Walks up one folder at a time until a folder is found in the tree. For example
		// "a/b/c.jpg" tries "a/b", then "a", then "". It stops once the path is empty, so the
		// result can still be null.
		if (null == foundSubtree && !relativePathToFile.isEmpty())
		{
			foundSubtree = getSubtreeForStatusUpdate(relativePathToFolder);
		}
		
		return foundSubtree;
	}

    private void processChangeAddFile(FileSystemMonitor.FileSystemChange change, String queueName, List<QueueItem> items, ChangesEventType changeType) throws Exception {

        boolean performModifyInstead = false;

        if (ChangesEventType.withTree.equals(changeType)) {

            FileInfo fileInfoFromTree = folderTree.getFileInfoWithRelativePath(change.path1);

            if (null != fileInfoFromTree) {
                //
                //  if we find that this "addFile" is actually for a file that is already in the (incomplete) folder tree,
                //  this means that the timestamp of the newly added file is not 100% accurate since not all byte of the
                //  file were flushed to disk.
                //

                //  because we're replacing the file info with a newer modification time, we need to remove from the tree.

                folderTree.removeFileWithRelativePath(change.path1);

                //  if the timestamp of the current file in the filesystem and the file in the folder tree are the same,
                //  ignore this change since it was already processed.

                FileInfo fileInfoFromChange = change.info;
                if (fileInfoFromChange.modified == fileInfoFromTree.modified) {
                    log(kLog_basic, "addFile - [" + change.path1 + "] is the same as the file in tree");
                    return;
                }

                //  once we've determined that this really is a modification we don't bother doing the whole delete/re-add,
                //  we just perform a modification instead.

                performModifyInstead = true;
            }
        }

        //  if the file that has supposedly been added is in the ignore list or is on the excluded list, ignore it.

        String absoluteNativePath = relativePathToAbsoluteNative(change.path1);
        if (ImplementationUtils.isFileInIgnoreList(absoluteNativePath, change.timeOfChange)) {
            log(kLog_basic, "addFile - [" + absoluteNativePath + "] is in ignore list");
            return;
        }

        if (Cataloger.isFileExcluded(exclusionInfo, new PortfolioPath(absoluteNativePath))) {
            log(kLog_basic, "addFile - [" + absoluteNativePath + "] is in exclude list");
            return;
        }

        //  make sure the added file isn't already part of the folder tree.  if it already exists, we don't
        //  add it again.  By doing this, we should always have a record of every file in the file system or the
        //  catalog, so our "incomplete" file scans account for these during the transition to normal mode so
        //  we don't get duplicate assets.

        String relativePath = change.path1;
        boolean alreadyExists = false;

        try {
            // addFileWithRelativePath returns false when the path was already in the tree, hence
            // the negation. Every file is mirrored into the parent tree so a parent processor sees
            // what a sub-request found.
            alreadyExists = !folderTree.addFileWithRelativePath(relativePath, change.info);
            Root parentTree = getParentFolderTree();
            if (parentTree != null) {
                parentTree.addFileWithRelativePath(getRelativePathForParentTree(relativePath), change.info);
            }
        } catch (Exception e) {
            PortfolioLog.error("unable to add file " + change.path1 + " to folder tree [" + watchFolder.getPath() + "]", e);
            return;
        }

        // A startupSync add walks files already in the tree, so an existing entry is expected
        // there and is still queued. A modify-instead also proceeds even though the entry exists.
        if (alreadyExists && !ChangesEventType.startupSync.equals(changeType) && !performModifyInstead) {
            log(kLog_basic, "addFile - [" + change.path1 + "] already exists in tree");
            return;
        }

        processChangeAddFile_DoAdd(relativePath, performModifyInstead, alreadyExists, items, changeType);
    }

    private void processChangeAddFile_DoAdd(String relativePath, boolean performModifyInstead, boolean alreadyExists, List<QueueItem> items, ChangesEventType changeType) {
        
        ServerFolderTree tree = getSubtreeForStatusUpdate(relativePath);
		long initialFolderStatus = 0;
		if (null == tree)
			log(kLog_basic, "addFile - no subtree for " + relativePath);
		else
		{
			initialFolderStatus = tree.getFlags();
			log(kLog_basic, "addFile [" + relativePath + "] initial folder status is " + initialFolderStatus);
		}
        MediaEngineItem qi = null;
        String absoluteInternalPath = relativePathToAbsoluteInternal(relativePath);

        if (performModifyInstead) {
            qi = new UpdateItem(catalogId, null, absoluteInternalPath, null, tree);
        } else {
            qi = new AddItem(catalogId, absoluteInternalPath, new HashMap<>(), tree);
        }
        
        if (syncWhenChangesAreFound()) {
            // update ignore list only if performing a sync
            if (qi.type().equals("autosync add")) {
                ImplementationUtils.updateIgnoreListForFile(absoluteInternalPath, true);
            }
            items.add(qi);
        } else {
            // Without sync-on-change nothing is queued; onAddToQueue only runs so the folder flags
            // can reflect the pending add. A changelist or withTree add of a file the tree already
            // knew does not run it again.
            if ((changeType == ChangesEventType.startupSync) || (changeType == ChangesEventType.fromDeletedItemsQueue) || !alreadyExists) {
               qi.onAddToQueue();
            }
        }
		if (null != tree && tree.getFlags() != initialFolderStatus)
		{
			log(kLog_basic, "addFile [" + relativePath + "] new folder status is " + tree.getFlags());
		}
    }

    private void processChangeDeleteFile(FileSystemMonitor.FileSystemChange change, String queueName, List<QueueItem> items, ChangesEventType changeType) {

        //  add the item to the autosync queue so that it can be deleted from the catalog.

        String relativePath = change.path1;
        String nativePath = relativePathToAbsoluteNative(change.path1);
        String absoluteNativePath = relativePathToAbsoluteNative(change.path1);

        long flags = folderTree.getFlags();
        // No delete is acted on while the root is incompletely scanned, unavailable or in error.
        // The file stays in the tree in that case.
        if ((flags & (Folder.kFlag_IncompletelyScanned | Folder.kFlag_Unavailable | Folder.kFlag_Error)) != 0) {
            log(kLog_basic, "deleteFile - [" + change.path1 + "] ignoring because flags are " + flags);
            return;
        }

        // A delete for a path that still exists on disk is dropped. This also protects files left
        // in the startup tree when they are queued for deletion during the transition.
        if ((new File(nativePath)).exists()) {
            log(kLog_basic, "deleteFile - [" + change.path1 + "] ignoring because " + nativePath + " exists");
            return;
        }

        if (ImplementationUtils.isFileInIgnoreList(absoluteNativePath, change.timeOfChange)) {
            log(kLog_basic, "deleteFile - [" + absoluteNativePath + "] is in ignore list");
            return;
        }

        if (Cataloger.isFileExcluded(exclusionInfo, new PortfolioPath(absoluteNativePath))) {
            log(kLog_basic, "File - [" + absoluteNativePath + "] is in exclude list");
            return;
        }

        //  remove the file from the folder tree so that we never end up with two DeleteItems for the same file.

        Root parentTree = getParentFolderTree();

        try {
            boolean didExist = folderTree.removeFileWithRelativePath(relativePath);
            if (parentTree != null) {
               didExist = didExist || parentTree.removeFileWithRelativePath(getRelativePathForParentTree(relativePath));
            }
            // Only changelist deletes consult the catalog when the tree had no entry. withTree,
            // startupSync and deleted-items deletes are queued without that lookup.
            if (!didExist && changeType.equals(ChangesEventType.fromChangelist)) {
                //  the FSM reported a file that is not in the file tree maintained by autosync.  we check the catalog
                //  to see if the asset really does exist in the catalog.  if it does not, then we should not notify the
                //  queue processing thread of this file deletion.

                if (null == ImplementationUtils.getAssetIdByPath(catalogId, relativePathToAbsoluteInternal(relativePath))) {
                    log(kLog_basic, "deleteFile - [" + change.path1 + "] ignoring because file is not in catalog.");
                    return;
                }
                log(kLog_basic, "deleteFile - [" + change.path1 + "] file was not in folder tree but was found in catalog.");
            }
        } catch (Exception e) {
            PortfolioLog.error("unable to remove file " + change.path1 + " from folder tree [" + watchFolder.getPath() + "]", e);
            return;
        }

        processChangeDeleteFile_DoDelete(relativePath, items);
    }

    private void processChangeDeleteFile_DoDelete(String relativePath, List<QueueItem> items) {

        ServerFolderTree tree = getSubtreeForStatusUpdate(relativePath);
		long initialFolderStatus = 0;
		if (null == tree)
			log(kLog_basic, "deleteFile - no subtree for " + relativePath);
		else
		{
			initialFolderStatus = tree.getFlags();
			log(kLog_basic, "deleteFile [" + relativePath + "] initial folder status is " + initialFolderStatus);
		}
        RemoveItem qi = new RemoveItem(catalogId, relativePathToAbsoluteInternal(relativePath), tree);

        // A delete reaches the processing queue only when the folder syncs on change and removes
        // missing items. Otherwise only onAddToQueue runs and nothing is queued.
        if (syncWhenChangesAreFound() && removeMissingItems()) {
            items.add(qi);
        } else {
            qi.onAddToQueue();
        }
		if (null != tree && tree.getFlags() != initialFolderStatus)
		{
			log(kLog_basic, "deleteFile [" + relativePath + "] new folder status is " + tree.getFlags());
		}
    }

    private void processChangeModifyFile(FileSystemMonitor.FileSystemChange change, String queueName, List<QueueItem> items, boolean checkModificationDate) throws Exception {

        String absoluteNativePath = relativePathToAbsoluteNative(change.path1);
        if (ImplementationUtils.isFileInIgnoreList(absoluteNativePath, change.timeOfChange)) {
            log(kLog_basic, "modifyFile - [" + absoluteNativePath + "] is in ignore list");
            return;
        }

        if (Cataloger.isFileExcluded(exclusionInfo, new PortfolioPath(absoluteNativePath))) {
            log(kLog_basic, "File - [" + absoluteNativePath + "] is in exclude list");
            return;
        }

        FileInfo fileInfoFromTree = folderTree.getFileInfoWithRelativePath(change.path1);

        //  we have some logic to check if the FSM is accurate in reporting that a file modification has occured by
        //  checking the modifications date on the file.  this logic can be disabled by the caller.

        if (checkModificationDate) {
            if (null != fileInfoFromTree) {
                //  if the timestamp of the current file in the filesystem and the file in the folder tree are the same,
                //  ignore it, since it has already been processed.

                if (change.info.modified == fileInfoFromTree.modified) {
                    log(kLog_basic, "modifyFile - [" + change.path1 + "] is the same as the file in tree");
                    return;
                }
            }
        }

        processChangeModifyFile_DoModify(change.path1, items);
    }

    private void processChangeModifyFile_DoModify(String relativePath, List<QueueItem> items) {
        ServerFolderTree tree = getSubtreeForStatusUpdate(relativePath);
		long initialFolderStatus = 0;
		if (null == tree)
			log(kLog_basic, "modifyFile - no subtree for " + relativePath);
		else
		{
			initialFolderStatus = tree.getFlags();
			log(kLog_basic, "modifyFile [" + relativePath + "] initial folder status is " + initialFolderStatus);
		}

        UpdateItem qi = new UpdateItem(catalogId, null, relativePathToAbsoluteInternal(relativePath), null, tree);

        if (syncWhenChangesAreFound()) {
            items.add(qi);
        } else {
                qi.onAddToQueue();
        }
		if (null != tree && tree.getFlags() != initialFolderStatus)
		{
			log(kLog_basic, "modifyFile [" + relativePath + "] new folder status is " + tree.getFlags());
		}
    }

	/**
	 * update flags for a particular folder using the given change object.
	 */	
    private static void updateFolderStatusWithChange(Root root, FileSystemMonitor.FileSystemChange change)
	{

			// Replaces every flag on the folder with the change's status flags.
			ServerFolderTree folder = root.getFolderWithRelativePath(change.path1);
			if (null != folder)
			{
				folder.setFlags(change.statusFlags);
			}		
    }

    private void processChangeAddFolder(FileSystemMonitor.FileSystemChange change) {
        String relativePath = change.path1;

        Root parentTree = getParentFolderTree();
        try {
            if (folderTree.addFolderWithRelativePath(relativePath)) {
                log(kLog_basic, "added folder " + relativePath);
            }
            updateFolderStatusWithChange(folderTree, change);
            if (parentTree != null) {
                if (parentTree.addFolderWithRelativePath(getRelativePathForParentTree(relativePath))) {
                    log(kLog_basic, "added folder [" + relativePath + "] to parent tree");
                }
                updateFolderStatusWithChange(parentTree, change);
            }
        } catch (Exception e) {
            PortfolioLog.error("unable to add folder " + change.path1 + " to folder tree [" + watchFolder.getPath() + "]", e);
        }
    }

    private void processChangeDeleteFolder(FileSystemMonitor.FileSystemChange change) {
        String relativePath = change.path1;

        Root parentTree = getParentFolderTree();
        try {
            ServerFolderTree removedTree = folderTree.removeFolderWithRelativePath(relativePath);
			if (null != removedTree)
			{
				// A folder removed while it still lists files means those files were never
				// reported as deleted.
				if (null != removedTree.getFilenames()
					&& !removedTree.getFilenames().isEmpty())
				{
					// This warning is just to let us know the autosync may have failed to find missing files.
					log(kLog_basic, "deleteFolder - removing folder that contains files.");
				}
                log(kLog_basic, "removed folder " + relativePath);
			}
            if (parentTree != null) {
                if (null != parentTree.removeFolderWithRelativePath(getRelativePathForParentTree(relativePath))) {
                    log(kLog_basic, "removed folder [" + relativePath + "] from parent tree");
                }
            }
        } catch (Exception e) {
            PortfolioLog.error("unable to remove a folder " + change.path1 + " from folder tree [" + watchFolder.getPath() + "]", e);
        }
    }
    
    /**
     * Callable from other threads; the lock on the list guards against the processing thread
     * draining it at the same moment.
     */
    public void addDeletedItems(Collection<String> paths) {
        synchronized(deletedItemsQueue){
           deletedItemsQueue.addAll(paths);
        }
    }

    /**
     * convert the deleted items queue to a change list to process as addFile changes
     */

    private void getChangesForDeletedItems(List<FileSystemMonitor.FileSystemChange> changes) {

        // Deleted paths are relative, '/'-separated paths. They become addFile changes with no
        // file info. Only those still present on disk are kept.
        synchronized(deletedItemsQueue) {
            for (String path : deletedItemsQueue) {
                FileSystemMonitor.FileSystemChange change = new FileSystemMonitor.FileSystemChange();
                change.changeType = FileSystemMonitor.FileSystemChange.ChangeType.addFile;
                change.path1 = path;
                changes.add(change);
            }
            deletedItemsQueue.clear();
        }

        //  keep only the items in the deleted items queue that still exist on disk.

        List<FileSystemMonitor.FileSystemChange> filesThatExist = new ArrayList<FileSystemMonitor.FileSystemChange>();
        for (FileSystemMonitor.FileSystemChange change : changes) {
            String path = relativePathToAbsoluteNative(change.path1);
            if ((new File(path)).exists()) {
                filesThatExist.add(change);
            }
        }

        //  replace the contents of changes with the files that exist.

        changes.clear();
        changes.addAll(filesThatExist);
    }

    /**
     * For catalog "c1" and path "Vol:Photos" this gives "c1:Vol:Photos". A sub-request has a
     * longer path and therefore its own queue.
     */
    public static String getQueueName(String catalogId, WatchFolder watchFolder) {
        // this method generates the same queue name each time it is called with the same catalog id and watch folder path.

        return catalogId + ":" + watchFolder.getPath();
    }

    private String getQueueName() {
        return WatchFolderProcessor.getQueueName(catalogId, watchFolder);
    }

    private static class ProcessChangesResult {
        int changesProcessed = 0;
        boolean hasStructureChanges = false;
        boolean switchedToCompletelyScanned = false;
    }

    private ProcessChangesResult processChanges(List<FileSystemMonitor.FileSystemChange> changes, ChangesEventType changeType) throws Exception {

        log(kLog_basic, "processing " + changes.size() + " changes of event type " + changeType);

        ProcessChangesResult result = new ProcessChangesResult();
        String queueName = getQueueName();

        List<QueueItem> items = new ArrayList<>();

        for (FileSystemMonitor.FileSystemChange change : changes) {
            switch (change.changeType) {

                case folderStatus:
                    // Each folderStatus change overwrites the flag, so it reports what the last
                    // such change in the batch did.
                    result.switchedToCompletelyScanned = processChangeFolderStatus(change, queueName, items);
                    if (result.switchedToCompletelyScanned) {
                        // From here on the rest of the batch is processed as changelist changes,
                        // so later addFile changes skip the withTree timestamp check.
                        changeType = ChangesEventType.fromChangelist;
                    }
                    result.hasStructureChanges = true;
                    break;

                case addFile:
                    processChangeAddFile(change, queueName, items, changeType);
                    break;

                case deleteFile:
                    if (ChangesEventType.withTree.equals(changeType)) {
                        PortfolioLog.error("Received deleteFile change while in startup operation mode");
                    }
                    processChangeDeleteFile(change, queueName, items, changeType);
                    break;

                case modifyFile:
                    processChangeModifyFile(change, queueName, items, true);
                    break;

                case addFolder:
                    result.hasStructureChanges = true;
                    processChangeAddFolder(change);
                    break;

                case deleteFolder:
                    if (ChangesEventType.withTree.equals(changeType)) {
                        PortfolioLog.error("Received deleteFolder change while in startup operation mode");
                    }
                    result.hasStructureChanges = true;
                    processChangeDeleteFolder(change);
                    break;
            }

            //  keep track of how many changes we've processed.  this includes all types, since all of them increase the
            //  change number

            result.changesProcessed++;

            //  add items to the autosync queue at intervals as we process them.  but don't add more than kMaxItemsToAddToQueueChunkSize items
            //  at a time so we don't exhibit an infinite memory growth problem.

            if (items.size() == kMaxItemsToAddToQueueChunkSize) {
                log(kLog_basic, "adding " + items.size() + " items to processing queue");
                AssetProcessingEngine.instance().addItems(queueName, items);
                items.clear();
            }

            if (!threadShouldContinue) {
                break;
            }
        }

        if (!items.isEmpty()) {
            log(kLog_basic, "adding " + items.size() + " items to processing queue");
            AssetProcessingEngine.instance().addItems(queueName, items);
        }

        // The caller's list is emptied even when the loop stopped early for shutdown, so
        // unprocessed changes are dropped rather than retried. changesProcessed counts only those
        // actually handled.
        changes.clear();
        log(kLog_basic, result.changesProcessed + " changes processed, result.switchedToCompletelyScanned is " + result.switchedToCompletelyScanned);
        return result;

    }

    private enum ChangesEventType {
        startupSync,                // startup sync needs to progressively reconcile the folder tree with the catalog.
        withTree,                   // with tree ops are what autosync does immediately after startup, before we have depleted the queue
        fromChangelist,             // changelist ops are the result of pulling change list from the native agent
        fromDeletedItemsQueue       // deleted items queue ops occur when a delete request is actually denied because the file exists on disk.
    }

    private void sleepIgnoreInterrupt(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            //  do nothing.
        }
    }

    public static class Request {

        public enum RequestType {
            subfolderSync
        }

        private String path;
        private RequestType type;

        private Request() {
        }

        public static Request manualSync(String path) {
            Request result = new Request();
            result.path = path;
            result.type = RequestType.subfolderSync;
            return result;
        }

        public String getPath() {
            return path;
        }

        public RequestType getType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Request)) {
                return false;
            }
            boolean result = true;
            Request other = (Request) o;

            if (path == null) {
                result = (other.path == null);
            } else {
                result = path.equals(other.path);
            }

            if (result) {
                result = (type == other.type);
            }
            return result;
        }
    }

    public void addRequest(Request request) throws DamEspException {

        // A request equal to the running one, or to one already pending, is dropped silently;
        // equality is by path and type.
        if (request.equals(currentRequest)) {
            return;
        }

        synchronized (requests) {
            for (Request r : requests) {
                if (r.equals(request)) {
                    return;
                }
            }
            requests.add(request);
        }
    }

    private boolean startNextRequest() {
        boolean result = false;
        synchronized (requests) {
            if ((currentRequest == null) && !requests.isEmpty()) {
                currentRequest = requests.removeFirst();
                result = true;
            }
        }
        return result;
    }

    private boolean syncWhenChangesAreFound() {
        return getWatchFolder().getSynchronize() == SyncOptions.whenChangesAreFound;
    }

    private boolean removeMissingItems() {
        return getWatchFolder().getRemoveMissingItems();
    }

    /**
     * A sub-request always syncs on change and scans continuously, whatever this folder's settings
     * are; only removeMissingItems is inherited. "Vol:Photos" with request path "Trip" gives
     * "Vol:Photos:Trip"; an empty request path covers the whole watch folder.
     */
    private WatchFolder watchFolderForRequest() {

        WatchFolder result = new WatchFolder();
        result.setWatchFolderId(watchFolder.getWatchFolderId());

        String newPath = watchFolder.getPath();
        if (!currentRequest.path.isEmpty()) {
            newPath = (new PortfolioPath(newPath)).append(currentRequest.path).toString();
        }
        result.setPath(newPath);

        result.setRemoveMissingItems(watchFolder.getRemoveMissingItems());
        result.setScanContinuouslyForChanges(true);
        result.setSynchronize(SyncOptions.whenChangesAreFound);

        return result;
    }

    private static final int kLog_basic = 1;

    private void log(int flags, String msg) {
        logger.log(flags, msg);
    }

    private static final int kMaxItemsToAddToQueueChunkSize = 1000;

    /**
     * A native path that could not be resolved at construction is retried on every loop iteration.
     * The monitor is re-activated each time.
     */
    private void setupFileSystemMonitor() {
        if (nativeBasePath == null) {
            log(kLog_basic, "computing native base path");
            computeNativePath();
            if (nativeBasePath != null) {
                log(kLog_basic, "native base path is " + nativeBasePath);
                monitor.setNativePath(nativeBasePath);
            }
        }
        monitor.activate();
    }

    public void threadMethod() {

        //
        //  these variables control the behavior of the thread's main loop. "changes" is a list of FileSystemChange
        //  objects received from the file system monitor.  the changelist is received and processed in chunks of some
        //  size that is determined by the native agent.
        //

        List<FileSystemMonitor.FileSystemChange> changes = new ArrayList<FileSystemMonitor.FileSystemChange>();
        folderTree = null;
        boolean inStartupMode = true;
        WatchFolderProcessor requestProcessor = null;

        if (isSubRequest()) {
            log(kLog_basic, "starting subrequest");
            Root parentTree = getParentFolderTree();
            if (parentTree != null) {
                try {
                    log(kLog_basic, "clearing subfolder status in parent tree");
                    // The parent tree's status for this subfolder is cleared before the
                    // sub-request starts scanning it.
                    if (parentTree.clearSubfolderStatus(WatchFolderProcessor.internalToRelativePath(new PortfolioPath(watchFolder.getPath()),
                            new PortfolioPath(parent.watchFolder.getPath())))) {
                        // subfolder flags did change.
                        log(kLog_basic, "parent tree subfolder status changed");
                    }
                } catch (Exception e) {
                    PortfolioLog.error("unable to clear subfolder status [" + watchFolder.getPath() + "]", e);
                }
            }
        }

        //
        //  main loop for the thread
        //

        while (threadShouldContinue) {

            //
            //  processing state and folder state variables that may change each time through the loop
            //

            DB.clearHandle();

            try {
                // Used only as an existence check for the catalog; any exception ends the thread
                // through the normal shutdown path.
                TemporaryCacheManager.getCachedCatalogInfo(catalogId);
            } catch (Exception e) {
                //  if we catch an exception here, then the related catalog has probably been
                //  deleted so we should be exiting this thread.  break to start the shutdown process.

                break;
            }

            updateExclusionInfo();

            //  (re-)activate the file system monitor at the beginning of each loop iteration.

            setupFileSystemMonitor();
            
            ChangesEventType changesEventType = null;

            //  find out if we are in startup mode, or if we have previously found a folder tree in this loop
            //  iteration.  if we're in startup mode, then just keep doing startup mode processing until we get
            //  some results from getFolderTree.

            if (true == inStartupMode || null == folderTree) {
                // doStartupModeProcessing only does work while folderTree is null. With a tree
                // already present it returns true at once and the loop keeps treating changes as
                // withTree.
                inStartupMode = doStartupModeProcessing();
                if (null == folderTree) {
                    sleepIgnoreInterrupt(250);
                    continue;
                }
                // withTree means the tree is still the one built from catalog assets and the
                // native agent has not finished scanning.
                changesEventType = inStartupMode ? ChangesEventType.withTree : ChangesEventType.fromChangelist;
            } else {
                changesEventType = ChangesEventType.fromChangelist;
            }

            // A sub-request whose folder is unavailable copies that flag into the parent tree and
            // ends its thread.
            if (isSubRequest() && ((folderTree.getFlags() & Folder.kFlag_Unavailable) != 0)) {
                log(kLog_basic, "subfolder for sync request is not available");
                getParentFolderTree().mergeFlags(currentRequest.getPath(), folderTree, Folder.kFlag_Unavailable);
                break;
            }

            //  check for new "manual" sync requests, and if one is found sync it

            if (startNextRequest()) {
                log(kLog_basic, "found new request with relative path [" + currentRequest.getPath() + "]");
                // Passing this as parent makes the sub-processor mirror its file and folder
                // changes into this processor's tree.
                requestProcessor = new WatchFolderProcessor(catalogId, watchFolderForRequest(), currentRequest, this);
                requestProcessor.start();
            } else if (requestProcessor != null) {
                if (requestProcessor.isDone) {
                    log(kLog_basic, "subrequest for relative path [" + (currentRequest == null ? "null" : currentRequest.getPath()) + "] is complete.");
                    requestProcessor = null;
                    currentRequest = null;
                }
            }

            //  get the changes for this iteration once the previous changes have been processed.

            if (changes.isEmpty()) {
                List<FileSystemMonitor.FileSystemChange> newChanges = monitor.getChanges(folderTree.getVersionGuid(), folderTree.getChangeNumber(), false, true);

                if (newChanges != null) {
                    changes = newChanges;
                    if (!changes.isEmpty()) {
                        log(kLog_basic, "got " + changes.size() + " changes from monitor");
                    }
                } else {
                    // Clearing folderTree sends the next iteration back through startup
                    // processing, which rebuilds the tree from the native agent and the catalog.
                    log(kLog_basic, "monitor.getChanges returned null, deactivating monitor");
                    monitor.deactivate();
                    folderTree = null;
                }

                //  if we're out of some other kind of changes, check to see if the deleted items queue contains any files that
                //  really do still exist on the file system.

                if (changes.isEmpty() && !inStartupMode) {
                    getChangesForDeletedItems(changes);
                    if (!changes.isEmpty()) {
                        log(kLog_basic, "got " + changes.size() + " changes from deleted items queue");
                        changesEventType = ChangesEventType.fromDeletedItemsQueue;
                    }
                }
            }

            if (!changes.isEmpty()) {
                try {
                    ProcessChangesResult processChangesResult = processChanges(changes, changesEventType);
 
                    //  update the change numbers if we processed any changes.

                    if (ChangesEventType.fromChangelist.equals(changesEventType) || ChangesEventType.withTree.equals(changesEventType)) {
                        // The change number advances by the count handled so the next getChanges
                        // call resumes after them. Deleted-items batches did not come from the
                        // changelist and leave it unchanged.
                        folderTree.setChangeNumber(folderTree.getChangeNumber() + processChangesResult.changesProcessed);
                    }
                    if (processChangesResult.hasStructureChanges) {
                        folderTree.incrementStructureChangeNumber();
                    }
                    if (processChangesResult.switchedToCompletelyScanned) {
                        transitionFromStartupToNormalMode();
                        inStartupMode = false;
                    }

                } catch (Exception e) {
                    PortfolioLog.error("processChanges threw exception. [" + nativeBasePath + "]", e);
                }
            } else if (isSubRequest() && (folderTree != null) && folderTree.isCompletelyScanned()) {
                getParentFolderTree().mergeFlags(currentRequest.getPath(), folderTree, Folder.kFlag_Unavailable);
                // we'll wait for the queue to finish processed these changes and we'll then exit this loop.
                while (threadShouldContinue) {
                    long queueSize = 0;
                    try {
                        queueSize = AssetProcessingEngine.instance().subqueueSize(getQueueName(), null);
                    } catch (Exception e) {
                        PortfolioLog.error("exception retrieving queue size for " + getQueueName(), e);
                    }
                    if (queueSize > 0) {
                        log(kLog_basic, "subrequest waiting for queue to empty (" + queueSize + " items)");
                        sleepIgnoreInterrupt(1000);
                    } else {
                        break;
                    }
                }
                break;
            }

            sleepIgnoreInterrupt(1000);
        }

        //  destroy the queue for the autosync watch folder managed by this thread.

        try {
            // The subqueue is named from this processor's path, so a sub-request destroys only its
            // own queue, not the parent's.
            AssetProcessingEngine.instance().destroySubqueue(getQueueName());
        } catch (Exception e) {
            PortfolioLog.error("unable to destroy autosync queue " + getQueueName(), e);
        }

        //  shutdown and destroy the FileSystemMonitor

        if (requestProcessor != null) {
            // Stops the running sub-request and blocks until its thread has finished.
            requestProcessor.shutdown();
        }
        if (monitor != null) {
            monitor.deactivate();
            monitor = null;
        }
        
        DB.clearHandle();

        log(kLog_basic, "WatchFolderProcessor thread exiting normally");

    }

    //
    //  tasks to perform while the watch folder processor thread is in startup mode.
    //

    private boolean doStartupModeProcessing() {

        boolean stillInStartupMode = true;

        log(kLog_basic, "Beginning startup mode propcessing");

        //
        //  (1) first we get the folder tree from the native agent.  the ES Doc Map is retrieved
        //  after the getFolderTree() call.
        //

        if (null == folderTree) {

            //  if autosync has just started and there is no folder tree yet, we start with the tree set to
            //  an empty root folder tree that is currently incomplete.  if anyone calls getFolderTree,
            //  things will generally work but we will return the status of "incomplete" so the UI
            //  will display the message indicating "rebuilding" something.

            log(kLog_basic, "start with empty and incompletely scanned folder tree so the UI will display the \"Rebuilding...\" message");
            // The placeholder is installed before the slow native agent and elasticsearch calls.
            // Callers of getFolderTree meanwhile see an incomplete tree.
            Root tmpTree = new Root(0);
            int initialFlags = Folder.kFlag_IncompletelyScanned;
            if (nativeBasePath == null) {
                // Marking the tree unavailable also skips the native agent query below.
                initialFlags |= Folder.kFlag_Unavailable;
            }
            tmpTree.setFlags(initialFlags);
            folderTree = tmpTree;

            //  then we query the native agent to get a folder tree.  if this does not succeed, then we stay with
            //  the empty, incomplete tree.

            Root folderTreeFromNativeAgent = null;
            if (tmpTree.isAvailable()) {
                // The returned tree may still be incompletely scanned or null; both cases are
                // handled below.
                folderTreeFromNativeAgent = monitor.getFolderTree();
                log(kLog_basic, "retrieved folder tree from native agent");
            }

            //  (2) next we get the list of all assets cataloged in ES for this watch folder.

            PortfolioPath internalBasePath = new PortfolioPath(getWatchFolder().getPath());
            Map<String, FileInfo> assets = null;

            log(kLog_basic, "retrieving map of assets from elasticsearch");
            try {
                assets = ElasticSearchServer.getPathToInfoMapForBasePath(catalogId, internalBasePath);
            } catch (Exception e) {
                PortfolioLog.error("getPathToInfoMapForBasePath threw exception. [" + nativeBasePath + "]", e);
                // The placeholder tree stays installed. Because this method only acts while
                // folderTree is null, the startup pass runs again only if the tree is cleared.
                return stillInStartupMode;
            }

            log(kLog_basic, "map of " + assets.size() + " assets retrieved from elasticsearch");

            //  (3) if the tree we got from the native agent is complete, then we can use it instead of our one
            //  built on elastic search assets.

            if ((folderTreeFromNativeAgent != null) && folderTreeFromNativeAgent.isCompletelyScanned() && folderTreeFromNativeAgent.isAvailable()) {

                //  (4) use the folder tree retrieved from the native agent since it is already completely scanned.

                log(kLog_basic, "folder tree retrieved from the native agent was already completely scanned");
                log(kLog_basic, "switching to folder tree from native agent");
                folderTree = folderTreeFromNativeAgent;

                //  (5) then we reconcile the native agent's folder tree with assets from elasticsearch, queuing minimal numbers of
                //  add/delete/modify operations as we go.

                try {
                    reconcileFolderTreeWithElasticSearchAssets(assets);
                    // Startup mode ends here only if reconciliation finished without throwing.
                    stillInStartupMode = false;
                } catch (Exception e) {
                    PortfolioLog.error("unhandled exception while reconciling folder tree with elastic search assets.", e);
                    return stillInStartupMode;
                }

            } else {

                log(kLog_basic, "folder tree retrieved from the native agent is not yet completely scanned");

                //  (4) otherwise we build an (incomplete) tree from the information obtained from elastic search.

                Root folderTreeBuiltFromAssets = buildFolderTreeFromElasticSearchAssets(assets);
                // Null means some asset path failed to convert; the placeholder tree then stays in
                // place.
                if (null != folderTreeBuiltFromAssets) {
                    long flags = folderTreeBuiltFromAssets.getFlags();
                    if (folderTreeFromNativeAgent != null) {
                        // The catalog-built tree takes the native agent's change numbers and
                        // version guid, so getChanges continues from the agent's position. The
                        // agent's flags are OR-ed in, and IncompletelyScanned is forced on below.
                        folderTreeBuiltFromAssets.copyChangeNumbersFrom(folderTreeFromNativeAgent);
                        folderTreeBuiltFromAssets.setVersionGuid(folderTreeFromNativeAgent.getVersionGuid());
                        folderTreeBuiltFromAssets.setFlags(flags | folderTreeFromNativeAgent.getFlags());
                    }
                    folderTreeBuiltFromAssets.setFlags(folderTreeBuiltFromAssets.getFlags() | Folder.kFlag_IncompletelyScanned);

                    log(kLog_basic, "switching to folder tree built from elastic search assets");

                    // (5) then we switch to use this tree as our folder tree and stay in startup mode.

                    folderTree = folderTreeBuiltFromAssets;
                }
            }
        }

        return stillInStartupMode;
    }

    //
    //  this method passes through the list of all assets in the catalog.  it results in queued
    //  updates for any file that has been modified since it was last scanned by the catalog, as
    //  well as queued addFile or deleteFile operations for file system directories that do not
    //  match the assets in the catalog.
    //

    private void reconcileFolderTreeWithElasticSearchAssets(Map<String, FileInfo> assets) throws Exception {

        String queueName = getQueueName();
        List<QueueItem> items = new ArrayList<>();

        //  pass through all of the assets in our map from elastic search and compare with the file info
        //  in the tree we got from the native agent.

        for (String internalPath : assets.keySet()) {
            String relativePath = internalToRelativePath(new PortfolioPath(internalPath));
            FileInfo fileInfoInWatchFolder = folderTree.getFileInfoWithRelativePath(relativePath);

            if (null == fileInfoInWatchFolder) {

                //  the asset doesn't exist in the tree, so we need to queue a deleteFile operation.

                FileSystemMonitor.FileSystemChange change = new FileSystemMonitor.FileSystemChange(FileSystemMonitor.FileSystemChange.ChangeType.deleteFile, relativePath, null, null);
                // Queued as withTree, so processChangeDeleteFile does not look the asset up in the
                // catalog again.
                processChangeDeleteFile(change, queueName, items, ChangesEventType.withTree);

            } else {
                FileInfo fileInfoInCatalog = assets.get(internalPath);

                if (fileInfoInCatalog.modified != fileInfoInWatchFolder.modified) {

                    //  the native agent reports the file is present on the file system but the modified
                    //  time has changed, so we need to queue a modifyFile operation.

                    FileSystemMonitor.FileSystemChange change = new FileSystemMonitor.FileSystemChange(FileSystemMonitor.FileSystemChange.ChangeType.modifyFile, relativePath, null, fileInfoInWatchFolder);
                    // The timestamp comparison with the catalog was already made, so the tree
                    // check inside processChangeModifyFile is turned off.
                    processChangeModifyFile(change, queueName, items, false);
                }

                // remove the file from the incomplete folder tree, so we can later check to see what files the native agent reports have not yet been processed by the catalog.

                folderTree.removeFileWithRelativePath(relativePath);
            }

            //  add items to the autosync queue at intervals as we process them.  but don't add more than kMaxItemsToAddToQueueChunkSize items
            //  at a time so we don't exhibit an infinite memory growth problem.

            if (items.size() == kMaxItemsToAddToQueueChunkSize) {
                log(kLog_basic, "adding " + items.size() + " items to processing queue");
                AssetProcessingEngine.instance().addItems(queueName, items);
                items.clear();
            }
        }

        //  at this point, any files remaining in the incomplete tree include some files whose paths were received from the
        //  native agent, but for whatver reason, those files have not yet been added to the catalog.
        //  queue add operations for all of these files.

        log(kLog_basic, "finished passing through all assets from elastic search, so any assets remaining in the tree must exist on disk but not in the catalog");

        // startupSync makes processChangeAddFile queue these files even though they are already in
        // the tree.
        queueRemainingFilesForProcessingEx(folderTree, "", queueName, items, FileSystemMonitor.FileSystemChange.ChangeType.addFile);
        
        if (!items.isEmpty()) {
            log(kLog_basic, "adding " + items.size() + " items to processing queue");
            AssetProcessingEngine.instance().addItems(queueName, items);
        }
    }

    //
    //  create an (incomplete) folder tree from a map of internal paths and file info of the
    //  assets found under the root watch folder path.
    //

    private Root buildFolderTreeFromElasticSearchAssets(Map<String, FileInfo> assets) {

        Root tmpFolderTree = new Root(0);
        tmpFolderTree.setLogger(logger);

        for (String internalPath : assets.keySet()) {
            try {
                String relativePath = internalToRelativePath(new PortfolioPath(internalPath));
                tmpFolderTree.addFileWithRelativePath(relativePath, assets.get(internalPath));
            } catch (Exception e) {
                PortfolioLog.error("unhandled exception while building folder tree from elastic search assets. [" + internalPath + "]", e);
                return null;
            }
        }

        return tmpFolderTree;
    }

    //
    //  merge a completely scanned folder tree obtained from the native agent with
    //  the startup folder tree built from elastic search.
    //

    private void transitionFromStartupToNormalMode() throws Exception {

        //  we have received changes denoting a transition of a folder from incompletely scanned to completely scanned.
        //  this marks the end of the startup processing mode.  a full folder tree that is "now completely scanned"
        //  is retrieved from the native agent, and then this tree is substituted for the current startup folder tree.

        log(kLog_basic, "folder tree retrieved from the native agent is now completely scanned, so begin transition from startup mode to normal mode");

        // Fetched before the deletes are queued and before the wait for outstanding changes. A
        // null tree leaves the startup tree and startup state unchanged.
        Root folderTreeFromNativeAgent = monitor.getFolderTree();

        if (null == folderTreeFromNativeAgent) {
            PortfolioLog.error("native agent returned null folder tree during transition from startup to normal mode.");
            return;
        }

        //  at this point there MIGHT be some items remaining in the startup tree.  namely, this will
        //  include any assets that exist in elastic (and the catalog, of course) but don't exist on disk.
        //  these items must get queued for immediate deletion.

        log(kLog_basic, "deleting any assets still in the startup tree - these must exist in the catalog but not on disk");

        // The startup tree holds catalog assets never confirmed on disk, plus files added since.
        // The exists() check in processChangeDeleteFile skips those still present.
        queueRemainingFilesForProcessing(folderTree, FileSystemMonitor.FileSystemChange.ChangeType.deleteFile);

        //  when the watch folder is synchronized whenever changes are found, the transition does not occur until
        //  there are no longer any outstanding changes.

        if (watchFolder.getSynchronize().equals(SyncOptions.whenChangesAreFound)) {
            log(kLog_basic, "waiting for all outstanding changes to process before switching to native agent's folder tree");
            // Waits until no folder in the tree carries add, missing or modified flags. If the
            // thread is stopping, it returns without switching trees.
            while (!haveAllChangesProcessed(folderTree)) {
                if (false == threadShouldContinue) {
                    return;
                }
                sleepIgnoreInterrupt(250);
            }
        }

        //  we now merge the flags from the current folder tree with the flags from the folder tree obtained from the
        //  native agent, since the native agent is unaware of the add/delete/modify state tracked in the startup tree.

        mergeFlags(folderTree, folderTreeFromNativeAgent);

        //  switch over to using the folder tree obtained from the native agent, carrying over the change numbers
        //  and version guid of the current tree.

        folderTreeFromNativeAgent.copyChangeNumbersFrom(folderTree);
        folderTreeFromNativeAgent.incrementStructureChangeNumber();

        folderTreeFromNativeAgent.setVersionGuid(folderTree.getVersionGuid());

        log(kLog_basic, "replacing startup folder tree with completely scanned tree from the native agent");
        folderTree = folderTreeFromNativeAgent;

    }

    /**
     * Depth-first; stops at the first folder that still has pending add, missing or modified
     * flags.
     */
    private boolean haveAllChangesProcessed(ServerFolderTree tree) {

        //  only way know if we've processed all of our outstanding changes is to make sure there is
        //  no kFlag_ updates needing processing: kFlag_FilesToAdd, kFlag_FilesMissingOnDisk,
        //  kFlag_FilesModified.

        boolean allChangesProcessed = (tree.getFlags() & (Folder.kFlag_FilesToAdd | Folder.kFlag_FilesMissingOnDisk | Folder.kFlag_FilesModified)) == 0;

        if (allChangesProcessed) {
            Set<Map.Entry<String, ServerFolderTree>> subfolders = tree.getSubfolders();
            if (null != subfolders) {
                for (Map.Entry<String, ServerFolderTree> entry : subfolders) {
                    allChangesProcessed = haveAllChangesProcessed(entry.getValue());
                    if (allChangesProcessed == false) {
                        break;
                    }
                }
            }
        }

        return allChangesProcessed;
    }

    /**
     * merge the flags from two folder trees
     * <p>
     * for all folders that exist in both, "dest" keeps its own flags from the set kNativeAgentFlagsMask and takes
     * all other flags from "src".
     * <p>
     * for all folders that only exist in "src", the flags from the set kAddDeleteModifyFlagsMask taken from "src"
     * are added to the parent folder in "dest".
     */

    private void mergeFlags(ServerFolderTree src, ServerFolderTree dest) {

        //  always take these flags from the native agent.

        dest.setFlags((dest.getFlags() & kNativeAgentFlagsMask) | (src.getFlags() & ~kNativeAgentFlagsMask));

        Set<Map.Entry<String, ServerFolderTree>> subfolders = src.getSubfolders();
        if (null != subfolders) {
            for (Map.Entry<String, ServerFolderTree> entry : subfolders) {
                String srcSubfolderName = entry.getKey();
                ServerFolderTree nextSrcTree = entry.getValue();

                ServerFolderTree nextDestTree = dest.getSubfolder(srcSubfolderName);
                if (null == nextDestTree) {
                    //  the subfolder exists only in src.
                    dest.setFlags(dest.getFlags() | nextSrcTree.getFlags() & kAddDeleteModifyFlagsMask);
                } else {
                    mergeFlags(nextSrcTree, nextDestTree);
                }
            }
        }
    }

    //  just do the recursive descent and queue up all of the files that need processing.

    private void queueRemainingFilesForProcessing(ServerFolderTree folderTree, FileSystemMonitor.FileSystemChange.ChangeType changeType) throws Exception {

        String queueName = getQueueName();
        List<QueueItem> items = new ArrayList<>();

        queueRemainingFilesForProcessingEx(folderTree, "", queueName, items, changeType);

        if (!items.isEmpty()) {
            log(kLog_basic, "adding " + items.size() + " items to processing queue");
            AssetProcessingEngine.instance().addItems(queueName, items);
        }
    }

    private void queueRemainingFilesForProcessingEx(ServerFolderTree folderTree, String path, String queueName, List<QueueItem> items, FileSystemMonitor.FileSystemChange.ChangeType changeType) throws Exception {

        //  pass through each of the files remaining in the tree and queue them up for processing.

        //  process all of the filenames first (we're taking a depth-last approach).

        Set<String> filenames = folderTree.getFilenames();
        if (null != filenames) {
            // Iterates a copy because queuing a delete removes the file from this tree's file set
            // during the loop.
            Set<String> deepCopiedFilenames = new HashSet<String>(filenames);
            for (String filename : deepCopiedFilenames) {
                String filePath;
                if ((null == path) || path.isEmpty()) {
                    filePath = filename;
                } else {
                    filePath = path + '/' + filename;
                }

                FileInfo fileInfo = folderTree.getFileInfo(filename);
                FileSystemMonitor.FileSystemChange change = new FileSystemMonitor.FileSystemChange(changeType, filePath, null, fileInfo);

                switch (changeType) {
                    case addFile:
                        processChangeAddFile(change, queueName, items, ChangesEventType.startupSync);
                        break;
                    case deleteFile:
                        processChangeDeleteFile(change, queueName, items, ChangesEventType.startupSync);
                        break;
                    default:
                        // Only addFile and deleteFile are handled; any other type aborts the whole
                        // walk.
                        throw new Exception("bad parameter: argument changeType must be either addFile or deleteFile");
                }

                //  add items to the autosync queue at intervals as we process them.  but don't add more than kMaxItemsToAddToQueueChunkSize items
                //  at a time so we don't exhibit an infinite memory growth problem.

                if (items.size() == kMaxItemsToAddToQueueChunkSize) {
                    log(kLog_basic, "adding " + items.size() + " items to processing queue");
                    AssetProcessingEngine.instance().addItems(queueName, items);
                    items.clear();
                }
            }
        }

        //  next process all of the subtrees in the same fashion.

        Set<Map.Entry<String, ServerFolderTree>> subfolders = folderTree.getSubfolders();
        if (null != subfolders) {
            for (Map.Entry<String, ServerFolderTree> entry : subfolders) {
                String nextPath = null;
                if ((null == path) || path.isEmpty()) {
                    nextPath = entry.getKey();
                } else {
                    nextPath = path + '/' + entry.getKey();
                }

                queueRemainingFilesForProcessingEx(entry.getValue(), nextPath, queueName, items, changeType);
            }
        }
    }

    private void updateExclusionInfo() {
        try {

            CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfo(catalogId);
            Long exclusionsCn = (Long)info.getChangeStatusNumbers().get(ChangeStatusType.pathExclusionsModified);

            // try to use cached exclusion info

            if (pathExclusionsCn != exclusionsCn) {
                exclusionInfo = new DB().getExclusionInfo(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId);
                pathExclusionsCn = exclusionsCn;
            }

        } catch (Exception e) {
            PortfolioLog.error("unable to retrieve exclusion info - directories containing excluded files may display as out-of-sync", e);
        }
    }

    private void stopThread() {
        threadShouldContinue = false;
    }

    /**
     * Blocks until run() has set isDone. An interrupt ends the wait early, but thread is still set
     * to null.
     */
    public void shutdown() {
        if (thread != null) {
            stopThread();

            // make sure the autosync queue is destroyed, processor thread stopped and monitor is stopped

            // the thread is flagged as done only after the autosync queue is destroyed, processor thread stopped
            // and monitor is stopped, so wait until then.

            while (!isDone) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            thread = null;
        }
    }

    public synchronized void updateFolderSettings(WatchFolder wf) {
        log(kLog_basic, "Updating settings:\nold: " + watchFolder.toString() + "\nnew: " + wf.toString());
        // Id and path must match the current folder, because the monitor and native base path were
        // built from the original path.
        if (!wf.getWatchFolderId().equals(watchFolder.getWatchFolderId()) || !wf.getPath().equals(watchFolder.getPath())) {
            PortfolioLog.error("Invalid watch folder for updating settings. id=" + wf.getWatchFolderId() + ", path=" + wf.getPath());
            return;
        }
        // Any other setting change restarts the thread, which rebuilds the folder tree through
        // startup processing.
        if (wf.equals(watchFolder)) {
            log(kLog_basic, "no changes to settings detected");
            return;
        }
        // currently only supporting restarting the thread for changed settings.
        // this is less complicated than finding which elements of the watchfolder changed and only
        // applying those changes to a running instance.
        shutdown();
        watchFolder = wf;
        start();
    }
}
