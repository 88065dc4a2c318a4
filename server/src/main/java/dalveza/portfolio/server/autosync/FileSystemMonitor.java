/*
 * Drives a native agent's watch on one folder and turns its JSON replies into Java objects.
 * activate starts the watch and keeps the client id the agent returns, deactivate stops it and
 * clears the id, and changing the native path deactivates first. getFolderTree and getChanges each
 * send a request carrying the path and client id, then stream-parse the reply with a json-simple
 * content handler into a ServerFolderTree.Root or a list of FileSystemChange. An exception in
 * either request deactivates the monitor, so clientId stays null until activate is called again.
 */
package dalveza.portfolio.server.autosync;

import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class FileSystemMonitor {

    protected PortfolioPath internalPath;
    protected String nativePath;
    /**
     * Id returned by the native agent when watching starts; null means not watching, and activate
     * and deactivate both test it, so repeated calls to either do nothing.
     */
    protected String clientId;
    protected final AutoSyncLogger logger;

    public FileSystemMonitor(String internalPath, String nativePath, AutoSyncLogger logger) {
        setPath(internalPath, nativePath);
        this.logger = logger;
    }

    /**
     * The watch is stopped only when the path really changes; setting the same path keeps it
     * running. The new path is stored but not watched until activate is called.
     */
    public void setNativePath(String inNativePath) {
        if (nativePath != null && !nativePath.equals(inNativePath)) {
            deactivate();
        }
        nativePath = inNativePath;
    }

    private void setPath(String internalPath, String nativePath) {
        this.internalPath = new PortfolioPath(internalPath);
        this.nativePath = nativePath;
    }

    public void activate() {
        // If startWatchingFolder throws, clientId stays null, so a later activate tries again.
        if (clientId == null && nativePath != null) {
            try {
                logger.log(AutoSyncLogger.kLog_basic, "activating monitor");
                clientId = NativeAgent.startWatchingFolder(nativePath);
            } catch (Exception e) {
                PortfolioLog.error("unable to start watching folder [" + nativePath + "]", e);
            }
        }
    }

    public void deactivate() {

        if (clientId != null && nativePath != null) {
            try {
                logger.log(AutoSyncLogger.kLog_basic, "deactivating monitor");
                NativeAgent.stopWatchingFolder(nativePath, clientId);
            } catch (Exception e) {
                PortfolioLog.error("exception trying to stop watching folder [" + nativePath + "]", e);
            }
            // Cleared even when stopWatchingFolder throws, so afterwards the monitor always counts
            // as inactive.
            clientId = null;
        }

    }

    /**
     * Returns null if the request or the parse throws, and then the monitor is deactivated.
     */
    public ServerFolderTree.Root getFolderTree() {
        logger.log(AutoSyncLogger.kLog_basic | AutoSyncLogger.kLog_data, "retrieving folder tree from native agent");
        ServerFolderTree.Root tree = null;
        try {
            JSONObject request = NativeAgent.makeJsonRequestForNativeAgent("get folder tree");

            // The parameters object belongs to the request, so the put calls below change what is
            // sent.
            JSONObject params = (JSONObject) request.get("parameters");
            params.put("path", nativePath);
            params.put("clientId", clientId);

            //set up the content handler and parser
            FolderTreeContentHandler handler = new FolderTreeContentHandler();
            JSONParser parser = new JSONParser();
            // The root must exist before parsing, because the handler pushes it as the current
            // folder when the top-level object starts.
            handler.root = new ServerFolderTree.Root(0);
            long requestStart = new Date().getTime();
            String json = NativeAgent.sendNativeAgentRequest(request.toString());
            // Elapsed times are in milliseconds from Date.getTime.
            logger.log(AutoSyncLogger.kLog_basic, "retrieving folder tree elapsed time: " + (new Date().getTime() - requestStart));
            // The raw reply can be large, so it is logged only under the data flag.
            logger.log(AutoSyncLogger.kLog_data, json);
            long parseStart = new Date().getTime();
            parser.parse(json, handler);
            logger.log(AutoSyncLogger.kLog_basic, "parsing folder tree elapsed time: " + (new Date().getTime() - parseStart));
            tree = handler.root;
            if (tree != null) {
                tree.setLogger(logger);
            }
        } catch (Exception e) {
            deactivate();
            PortfolioLog.error("error retrieving folder tree [" + nativePath + "]", e);
        }
        return tree;
    }

    /**
     * One change reported by the native agent. FileSystemChangesContentHandler fills these one
     * JSON key at a time through the public fields, starting from the no-argument constructor.
     */
    public static class FileSystemChange {

        /**
         * type of change that happened
         */
        public static enum ChangeType {
            addFile,
            addFolder,
            deleteFile,
            deleteFolder,
            modifyFile,
            moveFile,
            moveFolder,
            folderStatus
        }
        /**
         * type of change
         */
        public ChangeType changeType;
        /**
         * the path where the change happened
         */
        public String path1;
        /**
         * used only for move operations: this is the destination path
         */
        public String path2;
        /**
         * information about the file (if it is a file)
         */
        public ServerFolderTree.FileInfo info;
        /**
         * for flags related to folder status
         */
        public long statusFlags = 0;
        /**
         * time of change
         */
        public long timeOfChange = 0;

        public FileSystemChange() {

        }

        /**
         * timeOfChange stays 0 here, as when the reply has no "r" key.
         */
        public FileSystemChange(ChangeType type, String path1, String path2, ServerFolderTree.FileInfo info) {
            this.changeType = type;
            this.path1 = path1;
            this.path2 = path2;
            this.info = info;
            this.timeOfChange = 0;
        }
        
        public FileSystemChange(ChangeType type, String path1, String path2, ServerFolderTree.FileInfo info, long timeOfChange) {
            this.changeType = type;
            this.path1 = path1;
            this.path2 = path2;
            this.info = info;
            this.timeOfChange = timeOfChange;
        }

    }

    /**
     * With block set, polls once a second and returns only when the agent reports a change, the
     * path is not found on any poll, or an exception occurs. A null result means not found
     * or failure; an empty list means no changes.
     */
    public List<FileSystemChange> getChanges(String versionGuid, int changeNumber, boolean block, boolean waitForInactivity) {
        List<FileSystemChange> result = null;

        try {
            String json;
            long startParse;
            long endParse;
            // when blocking, keep polling while the agent reports an empty change list
            do {

                // A fresh request and handler are built on each poll, so no parse state carries
                // over between polls.
                JSONObject request = NativeAgent.makeJsonRequestForNativeAgent("get changes for folder");

                JSONObject params = (JSONObject) request.get("parameters");
                params.put("path", nativePath);
                params.put("versionGuid", versionGuid);
                params.put("changeNumber", changeNumber);
                params.put("clientId", clientId);

                json = NativeAgent.sendNativeAgentRequest(request.toString());
                FileSystemChangesContentHandler handler = new FileSystemChangesContentHandler();
                JSONParser parser = new JSONParser();

                startParse = new Date().getTime();
                parser.parse(json, handler);
                endParse = new Date().getTime();

                // found false means the agent did not know the path; result becomes null, which
                // ends the loop even when blocking.
                if (handler.found) {
                    result = handler.changes;
                } else {
                    result = null;
                    logger.log(AutoSyncLogger.kLog_basic | AutoSyncLogger.kLog_data, "native agent didn't recognize the path: " + nativePath);
                }
                // For example, with block true, replies of [], [] and then two changes give two
                // one-second sleeps and return the two changes. With block false, an empty list is
                // returned at once.
                if (result != null && result.isEmpty() && block) {
                    
                    try { Thread.sleep(1000); } catch (Exception e) { }   // sleep for one second
                } else {
                    break;      // can break out now
                }
                
            } while (true);
            // Timing and the raw reply are logged only when there is something to report, so
            // blocking polls add no log lines.
            if (result != null && !result.isEmpty()) {
                logger.log(AutoSyncLogger.kLog_basic | AutoSyncLogger.kLog_data, "change number sent: " + changeNumber + ", time to parse: " + (endParse-startParse));
                logger.log(AutoSyncLogger.kLog_data, json);
            }
        } catch (Exception e) {
            // Any failure while sending or parsing stops the watch as well as logging the error.
            deactivate();
            PortfolioLog.error("error retrieving changes for folder [" + nativePath + "]", e);
        }
        return result;
    }

    /**
     * Parses a sample reply: it yields two changes at "/abc", addFolder (t 2) and deleteFolder (t
     * 4), each with path2 "" and a FileInfo whose modified is 0.
     */
    public static void main(String args[]) throws Exception {
        FileSystemChangesContentHandler handler = new FileSystemChangesContentHandler();
        String s = "{\"found\":true,\"changes\":[{\"t\":2,\"p\":\"/abc\",\"m\":0,\"p2\":\"\"},{\"t\":4,\"p\":\"/abc\",\"m\":0,\"p2\":\"\"}]}";
        JSONParser parser = new JSONParser();
        parser.parse(s, handler);
        List<FileSystemChange> changes = handler.changes;
    }

    /**
     * Builds a folder tree from json-simple parse events. key holds the name of the most recent
     * object entry, and the enclosing array's key decides an object's role: elements of a "fi"
     * array become files and elements of a "fo" array become subfolders. For example
     * {"fo":[{"n":"a","fi":[{"n":"x","m":5}]}]} gives the root a subtree "a" holding file "x" with
     * modified 5.
     */
    static class FolderTreeContentHandler implements ContentHandler {

        /**
         * The last element is the folder being filled, and the root stays at the bottom.
         */
        List<ServerFolderTree> folderStack = new ArrayList<ServerFolderTree>();
        ServerFolderTree.Root root = null;
        String key = null;
        /**
         * Stack of keys of the open arrays, so that closing an inner array restores the outer one
         * as the current context.
         */
        List<String> arrayKeyStack = new ArrayList<String>();
        /**
         * One entry per open object, pushed as "" and replaced when its "n" value arrives, so
         * every name goes to the innermost object.
         */
        List<String> fileOrFolderNameStack = new ArrayList<String>();
        /**
         * Only one file is pending at a time; an "fi" element creates it, "m" fills it and
         * endObject hands it to the current folder.
         */
        ServerFolderTree.FileInfo fileInfo = null;

        /**
         * Gives -1 for an empty list, so removeLast on an empty list throws
         * IndexOutOfBoundsException.
         */
        private int lastIndex(List<?> l) {
            return l.size() - 1;
        }

        private <T> T removeLast(List<T> l) {
            return l.remove(lastIndex(l));
        }

        /**
         * Unlike removeLast, returns null for an empty list instead of throwing.
         */
        private <T> T last(List<T> l) {
            int size = l.size();
            if (size > 0) {
                return l.get(size - 1);
            }
            return null;
        }

        @Override
        public void startJSON() throws ParseException, IOException {
        }

        @Override
        public void endJSON() throws ParseException, IOException {
        }

        @Override
        public boolean primitive(Object value) throws ParseException, IOException {
            // Values for keys other than these five are ignored. "f" sets the flags of the folder
            // now open, which is the root at top level.
            if ("n".equals(key)) {
                fileOrFolderNameStack.set(lastIndex(fileOrFolderNameStack), (String) value);
            } else if ("versionGuid".equals(key)) {
                root.setVersionGuid((String) value);
            } else if ("changeNumber".equals(key)) {
                root.setChangeNumber(((Number) value).intValue());
            } else if ("f".equals(key)) {
                last(folderStack).setFlags(((Number) value).intValue());
            } else if ("m".equals(key)) {
                fileInfo.modified = ((Number) value).longValue();
            }

            return true;
        }

        @Override
        public boolean startArray() throws ParseException, IOException {
            // Pushes the entry key that opened this array; it is popped again in endArray.
            arrayKeyStack.add(key);
            return true;
        }

        @Override
        public boolean startObject() throws ParseException, IOException {
            // A placeholder name is pushed for every object, the top-level one included, and
            // popped in endObject, which keeps the name stack balanced.
            fileOrFolderNameStack.add("");
            // key is null only before the first entry has been seen, which identifies the
            // top-level object.
            if (key == null) {
                folderStack.add(root);
            } else if ("fi".equals(last(arrayKeyStack))) {
                fileInfo = new ServerFolderTree.FileInfo();
            } else if ("fo".equals(last(arrayKeyStack))) {
                folderStack.add(new ServerFolderTree(root));
            }
            return true;
        }

        @Override
        public boolean startObjectEntry(String key) throws ParseException, IOException {
            this.key = key;
            // An "error" entry marks the root both unavailable and in error. Returning false stops
            // the parser, so the rest of the reply is not read and getFolderTree returns the tree
            // built so far.
            if ("error".equals(key)) {
                if (root != null) {
                    root.setFlags(root.getFlags() | (Folder.kFlag_Unavailable | Folder.kFlag_Error));
                }
                return false;
            }
            return true;
        }

        @Override
        public boolean endArray() throws ParseException, IOException {
            arrayKeyStack.remove(lastIndex(arrayKeyStack));
            return true;
        }

        @Override
        public boolean endObject() throws ParseException, IOException {
            // Closing a "fi" element adds the pending file to the current folder under its name.
            // Closing a "fo" element pops that subtree and attaches it to its parent under its
            // name.
            if ("fi".equals(last(arrayKeyStack))) {
                last(folderStack).addFile(last(fileOrFolderNameStack), fileInfo);
            } else if ("fo".equals(last(arrayKeyStack))) {
                // The size check keeps the root from being popped as if it were a subtree.
                if (folderStack.size() >= 2) {
                    ServerFolderTree newTree = removeLast(folderStack);
                    ServerFolderTree parent = last(folderStack);
                    parent.addSubtree(last(fileOrFolderNameStack), newTree);
                }
            }
            removeLast(fileOrFolderNameStack);
            return true;
        }

        @Override
        public boolean endObjectEntry() throws ParseException, IOException {
            return true;
        }
    }

    /**
     * Collects change records from a flat reply: each object inside the "changes" array becomes
     * one FileSystemChange, appended when the object closes, while "found" and "changeNumber" are
     * read from the top-level object.
     */
    static class FileSystemChangesContentHandler implements ContentHandler {

        String key = null;
        /**
         * A single value rather than a stack, set when an array opens and cleared when any array
         * closes.
         */
        String arrayKey = null;
        boolean found = false;
        List<FileSystemChange> changes = new ArrayList<FileSystemChange>();
        FileSystemChange change = null;
        int changeNumber = -1;

        @Override
        public void startJSON() throws ParseException, IOException {
        }

        @Override
        public void endJSON() throws ParseException, IOException {
        }
        
        // maps the native agent's numeric change type to a ChangeType
        FileSystemChange.ChangeType numberToChangeType(int i) {
            switch (i) {
                case 1: return FileSystemChange.ChangeType.addFile;
                case 2: return FileSystemChange.ChangeType.addFolder;
                case 3: return FileSystemChange.ChangeType.deleteFile;
                case 4: return FileSystemChange.ChangeType.deleteFolder;
                case 5: return FileSystemChange.ChangeType.modifyFile;
                case 6: return FileSystemChange.ChangeType.moveFile;
                case 7: return FileSystemChange.ChangeType.moveFolder;
                case 8: return FileSystemChange.ChangeType.folderStatus;
            }
            return null;
        }

        /**
         * FileInfo is created only when an "m" value arrives, so changes without "m" keep info
         * null.
         */
        private void ensureFileInfo() {
            if (change != null && change.info == null) {
                change.info = new ServerFolderTree.FileInfo();
            }
        }

        @Override
        public boolean primitive(Object value) throws ParseException, IOException {
            // Keys are matched without regard to nesting depth, so a "found" or "changeNumber" key
            // inside a change would also set these fields.
            if ("found".equals(key)) {
                found = (Boolean) value;
            } else if ("changeNumber".equals(key)) {
                changeNumber = ((Number) value).intValue();
            } else if ("t".equals(key)) {
                change.changeType = numberToChangeType(((Number) value).intValue());
            } else if ("p".equals(key)) {
                change.path1 = value.toString();
            } else if ("p2".equals(key)) {
                change.path2 = value.toString();
            } else if ("m".equals(key)) {
                ensureFileInfo();
                change.info.modified = ((Number) value).longValue();
            } else if ("f".equals(key)) {
                change.statusFlags = ((Number) value).longValue();
            } else if ("r".equals(key)) {
                change.timeOfChange = ((Number) value).longValue();
            }
            return true;
        }

        @Override
        public boolean startArray() throws ParseException, IOException {
            arrayKey = key;
            return true;
        }

        @Override
        public boolean startObject() throws ParseException, IOException {
            // Only objects inside the "changes" array start a record; the top-level object opens
            // before any array, so change stays null for it.
            if ("changes".equals(arrayKey)) {
                change = new FileSystemChange();
            }
            return true;
        }

        @Override
        public boolean startObjectEntry(String key) throws ParseException, IOException {
            this.key = key;
            return true;
        }

        @Override
        public boolean endArray() throws ParseException, IOException {
            arrayKey = null;
            return true;
        }

        @Override
        public boolean endObject() throws ParseException, IOException {
            // The top-level object closes after its arrays have closed, when arrayKey is null, so
            // it is never appended.
            if ("changes".equals(arrayKey)) {
                changes.add(change);
                change = null;
            }
            return true;
        }

        @Override
        public boolean endObjectEntry() throws ParseException, IOException {
            return true;
        }
    }

    /**
     * Returns true at the first folder add, delete or move. File changes and folderStatus do not
     * count, and an empty list gives false.
     */
    private static boolean hasStructureChanges(List<FileSystemChange> changes) {
        for (FileSystemChange c : changes) {
            switch (c.changeType) {
                case addFolder:
                case deleteFolder:
                case moveFolder:
                    return true;
                default: 
                    break;
            }            
        }
        return false;
    }
    
    String folderClientId = null;
}
