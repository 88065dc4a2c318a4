/*
 * Holds a watch folder's tree in memory so the server can compare it with what is on disk. Every
 * folder points to one Root, whose read-write lock guards changes and whose counters record them.
 * Root's path methods take the write lock, split a path at its last '/', and walk or create
 * folders through folder. The update methods keep one set of queued paths per flag in each folder
 * and turn the flag on while its set is non-empty. Every flag change bumps the root's status
 * change number.
 */
package dalveza.portfolio.server.autosync;

import dalveza.portfolio.server.dto.Folder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The server's copy of a watch folder's tree: subfolders by name, files with their modified time,
 * and each folder's status flags (Folder.kFlag_*). The add/delete/modify flags follow the paths
 * queued for processing in that folder. Relative paths use '/'.
 */
public class ServerFolderTree {

    // flags the native agent reports for a folder
    public static final long kNativeAgentFlagsMask = Folder.kFlag_IncompletelyScanned | Folder.kFlag_Unavailable | Folder.kFlag_Error;
    // flags for files waiting to be added, deleted or updated
    public static final long kAddDeleteModifyFlagsMask = Folder.kFlag_FilesToAdd | Folder.kFlag_FilesMissingOnDisk | Folder.kFlag_FilesModified;

    public static class FileInfo {
        // last modified time, as DateUtils.truncateMilliseconds gives it
        public long modified;
    }

    protected Root root;
    private long flags = 0;
    /**
     * Subfolders are kept sorted by name, and files are unordered. Both maps are concurrent, so
     * the unlocked getters can read while a writer changes them.
     */
    private Map<String, ServerFolderTree> subfolders = new ConcurrentSkipListMap<String, ServerFolderTree>();
    private Map<String, FileInfo> files = new ConcurrentHashMap<String, FileInfo>();
    // queued paths by the flag they keep set
    private Map<Integer, Set<String>> pending = null;

    public ServerFolderTree(Root root) {
        this.root = root;
    }

    public long getFlags() {
        return flags;
    }

    /**
     * A change of flags counts as a status change of the whole tree.
     */
    public void setFlags(long flags) {
        // Setting the same value does nothing, so the counter moves only on a real change. Inside
        // Root's constructor root is still null until it sets itself.
        if (this.flags != flags) {
            this.flags = flags;
            if (root != null) {
                root.statusChangeNumber++;
            }
        }
    }

    public Set<Map.Entry<String, ServerFolderTree>> getSubfolders() {
        return subfolders.entrySet();
    }

    public ServerFolderTree getSubfolder(String name) {
        return subfolders.get(name);
    }

    public Set<String> getFilenames() {
        return files.keySet();
    }

    public FileInfo getFileInfo(String name) {
        return files.get(name);
    }

    public void addFile(String name, FileInfo info) {
        files.put(name, info == null ? new FileInfo() : info);
    }

    /**
     * Puts subtree at the relative path, creating the folders above it.
     */
    public void addSubtree(String relativePath, ServerFolderTree subtree) {
        if (subtree == null) {
            return;
        }
        // For a/b/c the parent a/b is found or created and the subtree is stored under c,
        // replacing any folder of that name; a path without '/' goes directly under this folder.
        int pos = relativePath.lastIndexOf('/');
        ServerFolderTree parent = (pos == -1) ? this : folder(relativePath.substring(0, pos), true);
        // Re-rooting before the put means the moved folders use this tree's lock and counters from
        // the moment they can be reached.
        subtree.setRoot(root);
        parent.subfolders.put(relativePath.substring(pos + 1), subtree);
    }

    private void setRoot(Root newRoot) {
        // A Root keeps its own root, and the walk stops at folders that already point to newRoot.
        if (root != newRoot && !(this instanceof Root)) {
            root = newRoot;
            for (ServerFolderTree sub : subfolders.values()) {
                sub.setRoot(newRoot);
            }
        }
    }

    public void updateFilesToAdd(boolean add, String path) {
        updatePending(Folder.kFlag_FilesToAdd, add, path);
    }

    public void updateFilesToDelete(boolean add, String path) {
        updatePending(Folder.kFlag_FilesMissingOnDisk, add, path);
    }

    public void updateFilesToUpdate(boolean add, String path) {
        updatePending(Folder.kFlag_FilesModified, add, path);
    }

    // the flag stays set while any path is queued for it
    private void updatePending(int flag, boolean add, String path) {
        // All folders share the root's lock, so this folder must already belong to a tree.
        root.lock.writeLock().lock();
        try {
            // pending starts null and clearStatus sets it back to null, so the map and each flag's
            // set are made on first use.
            if (pending == null) {
                pending = new HashMap<Integer, Set<String>>();
            }
            Set<String> paths = pending.get(flag);
            if (paths == null) {
                paths = new HashSet<String>();
                pending.put(flag, paths);
            }
            if (add) {
                paths.add(path);
            } else {
                paths.remove(path);
            }
            // Queuing a.jpg and then b.jpg sets the flag once. Processing a.jpg keeps it set, and
            // processing b.jpg empties the set and clears it. Removing a path that was never
            // queued leaves the set as it was.
            long newFlags = paths.isEmpty() ? (flags & ~flag) : (flags | flag);
            if (newFlags != flags) {
                // Only a real change reaches setFlags and the log, so queuing into an already
                // flagged set stays quiet.
                setFlags(newFlags);
                root.log("folder flags are " + newFlags + " after " + (add ? "queuing " : "processing ") + path);
            }
        } finally {
            root.lock.writeLock().unlock();
        }
    }

    // clears the queued paths and their flags here and below; true if any flag changed
    private boolean clearStatus() {
        // changed is taken before the flags are cleared.
        boolean changed = (flags & kAddDeleteModifyFlagsMask) != 0;
        setFlags(flags & ~kAddDeleteModifyFlagsMask);
        pending = null;
        for (ServerFolderTree sub : subfolders.values()) {
            // The recursive call comes first, so every subfolder is still cleared after changed is
            // already true.
            changed = sub.clearStatus() || changed;
        }
        return changed;
    }

    /**
     * The folder at the relative path ("" is this folder), or null; with create, missing folders
     * are made.
     */
    ServerFolderTree folder(String relativePath, boolean create) {
        ServerFolderTree result = this;
        // A null path, like an empty one, means this folder.
        if (relativePath == null) {
            return result;
        }
        // Empty segments are skipped, so leading, trailing or doubled slashes make no difference:
        // /a//b/ finds a and then b.
        for (String name : relativePath.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            ServerFolderTree next = result.subfolders.get(name);
            if (next == null) {
                if (!create) {
                    return null;
                }
                // New folders get this folder's root, and with it the tree's lock and counters.
                next = new ServerFolderTree(root);
                result.subfolders.put(name, next);
            }
            result = next;
        }
        return result;
    }

    /**
     * The tree of a whole watch folder, with the agent's position in its change list and the
     * counters clients compare to see that the tree changed.
     */
    public static class Root extends ServerFolderTree {

        /**
         * One lock for the whole tree; every folder reaches it through its root field.
         */
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        private int changeNumber;
        private String versionGuid = null;
        private int structureChangeNumber = 0;
        /**
         * Bumped by setFlags on any folder of this tree; structureChangeNumber moves only through
         * incrementStructureChangeNumber.
         */
        private int statusChangeNumber = 0;
        private AutoSyncLogger logger = null;

        public Root(int changeNumber) {
            super(null);
            // A Root is its own root; super(null) cannot pass this, so it is set here.
            root = this;
            this.changeNumber = changeNumber;
        }

        public void setLogger(AutoSyncLogger logger) {
            this.logger = logger;
        }

        void log(String msg) {
            if (logger != null) {
                logger.log(AutoSyncLogger.kLog_data, msg);
            }
        }

        /**
         * Lets callers read several values under one read lock. Each call must be matched by
         * unlockForReading, and writers wait until it is.
         */
        public void lockForReading() {
            lock.readLock().lock();
        }

        public void unlockForReading() {
            lock.readLock().unlock();
        }

        private static String parentPath(String relativePath) {
            // a/b/c.jpg gives a/b, and a bare name gives "", which folder reads as this Root.
            int pos = relativePath.lastIndexOf('/');
            return (pos == -1) ? "" : relativePath.substring(0, pos);
        }

        private static String name(String relativePath) {
            return relativePath.substring(relativePath.lastIndexOf('/') + 1);
        }

        /**
         * Sets the file's info, creating the folders above it; false if the file was already
         * there.
         */
        public boolean addFileWithRelativePath(String relativePath, FileInfo info) {
            lock.writeLock().lock();
            try {
                ServerFolderTree parent = folder(parentPath(relativePath), true);
                // Checked before addFile, which replaces an existing entry; a null info stores a
                // new FileInfo with modified 0.
                boolean isNew = parent.getFileInfo(name(relativePath)) == null;
                parent.addFile(name(relativePath), info);
                return isNew;
            } finally {
                lock.writeLock().unlock();
            }
        }

        public boolean removeFileWithRelativePath(String relativePath) {
            lock.writeLock().lock();
            try {
                // create is false, so removing from a missing folder creates no folders and
                // returns false.
                ServerFolderTree parent = folder(parentPath(relativePath), false);
                return parent != null && parent.files.remove(name(relativePath)) != null;
            } finally {
                lock.writeLock().unlock();
            }
        }

        public FileInfo getFileInfoWithRelativePath(String relativePath) {
            // Takes no lock; use lockForReading when the answer must agree with other reads.
            ServerFolderTree parent = folder(parentPath(relativePath), false);
            return (parent == null) ? null : parent.getFileInfo(name(relativePath));
        }

        /**
         * false if the folder was already there.
         */
        public boolean addFolderWithRelativePath(String relativePath) {
            lock.writeLock().lock();
            try {
                // An empty path finds this Root and so returns false.
                if (folder(relativePath, false) != null) {
                    return false;
                }
                folder(relativePath, true);
                return true;
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * The removed folder, or null if there was none.
         */
        public ServerFolderTree removeFolderWithRelativePath(String relativePath) {
            lock.writeLock().lock();
            try {
                ServerFolderTree parent = folder(parentPath(relativePath), false);
                // The removed subtree keeps its files, subfolders, flags and queued paths, and
                // still points to this Root.
                return (parent == null) ? null : parent.subfolders.remove(name(relativePath));
            } finally {
                lock.writeLock().unlock();
            }
        }

        public ServerFolderTree getFolderWithRelativePath(String relativePath) {
            return folder(relativePath, false);
        }

        public void moveSubfolderWithRelativePath(String sourceRelativePath, String destinationRelativePath) {
            lock.writeLock().lock();
            try {
                // The write lock is reentrant, so the nested removal locks again on the same
                // thread. Holding the lock across both steps means readers never see the folder
                // gone from one place and not yet at the other. A missing source gives null, which
                // addSubtree ignores.
                addSubtree(destinationRelativePath, removeFolderWithRelativePath(sourceRelativePath));
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * Forgets what is queued in the subfolder and below, as a new sync of it begins; true if
         * any flag changed.
         */
        public boolean clearSubfolderStatus(String relativePath) {
            lock.writeLock().lock();
            try {
                ServerFolderTree folder = folder(relativePath, false);
                // An unknown folder reports no change.
                return folder != null && folder.clearStatus();
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * Gives the subfolder the flags in mask that source (the tree of that subfolder) has.
         */
        public void mergeFlags(String relativePath, Root source, int mask) {
            lock.writeLock().lock();
            try {
                ServerFolderTree folder = folder(relativePath, false);
                if (folder != null) {
                    // Bits outside mask keep this folder's value, and bits inside come from the
                    // source root's own flags: with mask 110, folder 011 and source 100 the result
                    // is 101.
                    folder.setFlags((folder.getFlags() & ~mask) | (source.getFlags() & mask));
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        public void copyChangeNumbersFrom(Root other) {
            // versionGuid, the lock and the tree itself are not copied, and no lock is taken here.
            changeNumber = other.changeNumber;
            structureChangeNumber = other.structureChangeNumber;
            statusChangeNumber = other.statusChangeNumber;
        }

        public int getChangeNumber() {
            return changeNumber;
        }

        public void setChangeNumber(int changeNumber) {
            this.changeNumber = changeNumber;
        }

        public String getVersionGuid() {
            return versionGuid;
        }

        public void setVersionGuid(String versionGuid) {
            this.versionGuid = versionGuid;
        }

        public int getStructureChangeNumber() {
            return structureChangeNumber;
        }

        public int getStatusChangeNumber() {
            return statusChangeNumber;
        }

        public void incrementStructureChangeNumber() {
            structureChangeNumber++;
        }

        public boolean isAvailable() {
            // Read from this Root's own flags; subfolder flags are not consulted.
            return (getFlags() & Folder.kFlag_Unavailable) == 0;
        }

        public boolean isCompletelyScanned() {
            return (getFlags() & Folder.kFlag_IncompletelyScanned) == 0;
        }
    }
}
