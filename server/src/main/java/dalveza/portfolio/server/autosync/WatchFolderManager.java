/*
 * Keeps, for each catalog, a set of WatchFolderProcessor objects that mirrors the watch folder
 * rows stored in the database, and routes folder and asset changes to them. A singleton maps
 * catalog ids to CatalogFolderManager objects. folderManagerForCatalog creates each manager on
 * first use and immediately calls update, which reconciles the running processors with the
 * database rows. Watch folder edits write to the database first, then call update, then bump a
 * change status number in TemporaryCacheManager. Subfolder operations change the native file
 * system, then the processor's in-memory ServerFolderTree, and for deletes and moves also rewrite
 * or remove asset records. The notifyAsset methods keep each processor's folder tree in step with
 * assets that change outside a scan.
 */
package dalveza.portfolio.server.autosync;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.RemoveAssetsFromCatalog;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.service.UtilityServlet;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class WatchFolderManager
{
  /**
   * The constructor is private, so instance_ is the only object and every caller goes through
   * instance().
   */
  private WatchFolderManager () {}

  /**
   * Created eagerly when the class loads, so instance() needs no locking.
   */
  private static WatchFolderManager instance_ = new WatchFolderManager ();

  /**
   * Keyed by external catalog id. It is read and written only inside the synchronized methods
   * folderManagerForCatalog and removeCatalog.
   */
  private Map<String, CatalogFolderManager> processors = new HashMap<String, CatalogFolderManager> ();

  public static WatchFolderManager instance ()
  {
    return instance_;
  }

  /**
   * Owns the processors of one catalog. Methods that touch catProcessors synchronize on this
   * manager, so a manager for one catalog never blocks another.
   */
  public static class CatalogFolderManager
  {
    /**
     * Holds one processor per watch folder id once update has run. Entries are added and removed
     * only in update.
     */
    List<WatchFolderProcessor> catProcessors = new ArrayList<WatchFolderProcessor> ();
    /**
     * This is the external catalog id. Database calls first turn it into the internal id through
     * TemporaryCacheManager.getCachedCatalogInfo.
     */
    String catalogId;

    public CatalogFolderManager (String catalogId)
    {
      this.catalogId = catalogId;
    }

    /**
     * Returns a new list rather than catProcessors itself, so callers can iterate it after the
     * lock is released even while update changes the processors.
     */
    public synchronized List<WatchFolder> getFolders () throws Exception
    {
      List<WatchFolder> result = new ArrayList<WatchFolder> ();
      for (WatchFolderProcessor p : catProcessors)
      {
        result.add (p.getWatchFolder ());
      }
      return result;
    }

    /**
     * Turns the cached external id into the internal id, because the database lists watch folders
     * by internal id.
     */
    private List<WatchFolder> getWatchFoldersFromDatabase () throws Exception
    {
      return new DB ().listWatchFolders (TemporaryCacheManager.getCachedCatalogInfo (catalogId).internalId);
    }

    /**
     * Checks a new watch folder against the catalog's existing rows. It rejects an exact duplicate
     * and either rejects or absorbs existing folders nested under the new path.
     */
    public class AddWatchFolderTransaction extends DB.Transaction<WatchFolder>
    {
      private WatchFolder folder;
      private boolean combineChildFolders;

      public AddWatchFolderTransaction (WatchFolder folder, boolean combineChildFolders)
      {
        super (new DB ());
        this.folder = folder;
        this.combineChildFolders = combineChildFolders;
      }

      /**
       * Paths are compared in lower case, each with a trailing separator, so a prefix test matches
       * only whole folder names. For example, new "/Vol/Photos" becomes "/vol/photos/". Existing
       * "/Vol/Photos/2020" becomes "/vol/photos/2020/", which is longer and starts with it, so it
       * counts as contained. Existing "/Vol/PhotosX" becomes "/vol/photosx/", which does not
       * match.
       */
      public WatchFolder runDatabaseCommands () throws Exception
      {
        TemporaryCacheManager.CatalogInfo catalogInfo = TemporaryCacheManager.getCachedCatalogInfo (catalogId);
        List<WatchFolder> containedFolders = new ArrayList<WatchFolder> ();
        List<WatchFolder> currentFolders = db.listWatchFolders (catalogInfo.internalId);
        for (WatchFolder currentFolder : currentFolders)
        {
          String currentFolderPath = appendSeparator (currentFolder.getPath ().toLowerCase ());
          String newFolderPath = appendSeparator (folder.getPath ().toLowerCase ());
          // The length test keeps an equal path out of this branch, so equal paths reach the
          // duplicate check below instead of being treated as children.
          if (currentFolderPath.length () > newFolderPath.length () && currentFolderPath.startsWith (newFolderPath))
          {
            containedFolders.add (currentFolder);
          }
          else if (currentFolderPath.equals (newFolderPath))
          {
            throw new DamEspException (FaultCode.DuplicateFile, "watchfolder with same path already exists");
          }
        }

        // When nested folders exist and combining was not requested, the call fails before
        // anything is written.
        if (containedFolders.size () > 0 && !combineChildFolders)
        {
          throw new DamEspException (FaultCode.ContainsExistingFolder, "The folder path " + folder.getPath () + " contains child folders already being watched by Portfolio Server");
        }

        // The folder is inserted before its children are deleted. The object that addWatchFolder
        // returns replaces the input and is what the caller receives.
        folder = db.addWatchFolder (catalogInfo.internalId, folder);

        // Each absorbed child row is removed, so the new parent folder alone covers that part of
        // the tree.
        for (WatchFolder containedFolder : containedFolders)
        {
          db.deleteWatchFolder (catalogInfo.internalId, containedFolder.getWatchFolderId ());
        }

        return folder;
      }

    }


    public WatchFolder addWatchFolder (WatchFolder folder, boolean combineChildFolders) throws Exception
    {
      return addWatchFolder (folder, combineChildFolders, true);
    }

    /**
     * With withTransaction false the commands run directly, without execute's wrapping. Either way
     * update runs next so a processor starts for the new row, and the rootfoldersAdded counter
     * tells clients the root list changed.
     */
    public WatchFolder addWatchFolder (WatchFolder folder, boolean combineChildFolders, boolean withTransaction) throws Exception
    {
      AddWatchFolderTransaction tran = new AddWatchFolderTransaction (folder, combineChildFolders);
      // If the transaction throws, update and the change number are skipped, so the processors and
      // the counter stay as they were.
      WatchFolder result = withTransaction ? tran.execute () : tran.runDatabaseCommands ();

      update ();

      TemporaryCacheManager.incrementChangeStatusNumber (catalogId, ChangeStatusType.rootfoldersAdded);

      return result;
    }

    /**
     * Follows the same pattern as adding: delete the row, let update shut down the processor whose
     * row is gone, then signal rootfoldersDeleted.
     */
    public void removeWatchFolder (String folderId) throws Exception
    {
      (new DB ()).new DeleteWatchFolderTransaction (TemporaryCacheManager.getCachedCatalogInfo (catalogId).internalId, folderId).execute ();

      update ();

      TemporaryCacheManager.incrementChangeStatusNumber (catalogId, ChangeStatusType.rootfoldersDeleted);
    }

    /**
     * After the row is rewritten, update passes the new settings to the existing processor through
     * updateFolderSettings instead of restarting it.
     */
    public void updateWatchFolder (WatchFolder folder) throws Exception
    {
      (new DB ()).new UpdateWatchFolderTransaction (TemporaryCacheManager.getCachedCatalogInfo (catalogId).internalId, folder).execute ();

      update ();

      TemporaryCacheManager.incrementChangeStatusNumber (catalogId, ChangeStatusType.rootfoldersModified);
    }

    /**
     * Only queues a manual sync request on the processor and returns. The sync itself runs later
     * on the processor's side.
     */
    public void synchronizeWatchFolder (String watchFolderId, String relativePath) throws Exception
    {
      // Looks the processor up by id under this manager's lock. An unknown id fails with
      // ItemNotFound.
      WatchFolderProcessor processor = getProcessor (watchFolderId);

      if (processor == null)
      {
        throw new DamEspException (FaultCode.ItemNotFound, "no watch folder found for id " + watchFolderId);
      }

      processor.addRequest (dalveza.portfolio.server.autosync.WatchFolderProcessor.Request.manualSync (relativePath));
    }

    /**
     * Swaps every c1 with c2 and every c2 with c1 in one pass. For example, with c1 '\' and c2
     * '/', "a\b/c" becomes "a/b\c".
     */
    private String switchCharacters (String s, char c1, char c2)
    {
      StringBuilder sb = new StringBuilder ();

      for (int i = 0; i < s.length (); ++i)
      {
        char c = s.charAt (i);

        if (c == c1) c = c2;
        else if (c == c2) c = c1;

        sb.append (c);
      }

      return sb.toString ();
    }

    /**
     * Hands each deleted path to the first watch folder, in processor order, whose path is a
     * prefix of it, after converting the path to a '/'-separated path relative to that folder.
     * Matched paths are removed from the caller's set, so the set must be modifiable, and on
     * return it holds only paths that no watch folder contains.
     */
    public void queueDeletedItemPaths (Set<String> paths) throws Exception
    {
      List<WatchFolder> watchFolders = getFolders ();

      for (WatchFolder wf : watchFolders)
      {
        PortfolioPath temp = new PortfolioPath (wf.getPath ());
        // The prefix is lower-cased and ends with the folder's separator, so matching ignores
        // case. The relative path is cut from the original string, so it keeps its case. For
        // example, folder "C:\Media" with separator '\' gives the prefix "c:\media\", and
        // "C:\Media\a\B.jpg" becomes "a\B.jpg" and then "a/B.jpg".
        String folderPath = temp.toString ().toLowerCase () + temp.getSeparator ();

        List<String> pathsInFolder = new ArrayList<String> ();
        List<String> relativePathsInFolder = new ArrayList<String> ();

        for (String path : paths)
        {
          if (path.toLowerCase ().startsWith (folderPath))
          {
            // path to delete is contained in this folder
            String relativePath = path.substring (folderPath.length ());

            // Relative paths are queued with '/' separators. The swap is skipped when the folder
            // already uses '/'.
            if (temp.getSeparator () != '/')
            {
              relativePath = switchCharacters (relativePath, temp.getSeparator (), '/');
            }

            relativePathsInFolder.add (relativePath);
            pathsInFolder.add (path);
          }
        }

        // Removal happens after the inner loop, because removing from paths while iterating it
        // would throw ConcurrentModificationException.
        paths.removeAll (pathsInFolder);

        if (!relativePathsInFolder.isEmpty ())
        {
          // The processor can be gone if update ran after getFolders took its snapshot. In that
          // case these paths have already left the set and are not queued anywhere.
          WatchFolderProcessor processor = getProcessor (wf.getWatchFolderId ());
          if (processor != null)
          {
            processor.addDeletedItems (relativePathsInFolder);
          }
        }
      }
    }

    /**
     * Reconciles catProcessors with the database rows. It shuts down and drops processors whose id
     * no longer has a row, starts a processor for each new row, and pushes the current row into
     * each processor that survives.
     */
    private synchronized void update () throws Exception
    {
      Map<String, WatchFolderProcessor> managerFolders = new HashMap<String, WatchFolderProcessor> ();
      Map<String, WatchFolder> dbFolders = new HashMap<String, WatchFolder> ();

      {
        List<WatchFolder> watchFolderList = null;

        // Only DamEspException is caught. The list then stays null, dbFolders stays empty, and
        // every current processor of this catalog is shut down below. Other exceptions propagate
        // to the caller.
        try
        {
          watchFolderList = getWatchFoldersFromDatabase ();
        }
        catch (DamEspException e)
        {
          // trap failure to retrieve watch folders in order to support catalogs
          // that need migrated
          PortfolioLog.warn ("Unable to retrieve watch folders for catalog " + catalogId + ". Catalog may need to be migrated.", e);
        }

        if (watchFolderList != null)
        {
          for (WatchFolder folder : watchFolderList)
          {
            // Keyed by watch folder id, so the checks below are map lookups instead of nested
            // loops.
            dbFolders.put (folder.getWatchFolderId (), folder);
          }
        }
      }

      // Processors are collected here and removed after the loop, because removing from
      // catProcessors during the for-each would throw ConcurrentModificationException.
      List<WatchFolderProcessor> processorsToRemove = new ArrayList<WatchFolderProcessor> ();

      for (WatchFolderProcessor p : catProcessors)
      {
        WatchFolder processorWatchFolder = p.getWatchFolder ();

        if (dbFolders.get (processorWatchFolder.getWatchFolderId ()) == null)
        {
          if (UtilityServlet.isWatchFolderBasicLoggingEnabled (processorWatchFolder.getWatchFolderId ()))
          {
            PortfolioLog.info ("removing watch folder from catalog " + catalogId + ": " + processorWatchFolder.getPath () + "/" + processorWatchFolder.getWatchFolderId ());
          }
          // Shut down before it leaves the list, so no processor keeps running once it is
          // untracked.
          p.shutdown ();
          processorsToRemove.add (p);
        }
        else
        {
          managerFolders.put (processorWatchFolder.getWatchFolderId (), p);
        }
      }

      for (WatchFolderProcessor p : processorsToRemove)
      {
        catProcessors.remove (p);
      }

      // Each row without a processor gets one that is registered with UtilityServlet, started and
      // added. Rows that already have one only receive the current settings.
      for (WatchFolder wf : dbFolders.values ())
      {
        WatchFolderProcessor p = managerFolders.get (wf.getWatchFolderId ());

        if (p == null)
        {
          UtilityServlet.newWatchFolder (wf.getWatchFolderId ());

          if (UtilityServlet.isWatchFolderBasicLoggingEnabled (wf.getWatchFolderId ()))
          {
            PortfolioLog.info ("adding watch folder to catalog " + catalogId + ": " + wf.getPath () + "/" + wf.getWatchFolderId ());
          }

          WatchFolderProcessor processor = new WatchFolderProcessor (catalogId, wf, null, null);
          processor.start ();
          catProcessors.add (processor);
        }
        else
        {
          p.updateFolderSettings (wf);
        }
      }
    }

    /**
     * Searches a snapshot of the folders by exact id. Returns null when no processor has that id,
     * and rejects a null id with InvalidParameters.
     */
    public WatchFolder getWatchFolder (String folderId) throws Exception
    {
      if (folderId == null)
        throw new DamEspException (FaultCode.InvalidParameters, null);

      for (WatchFolder folder : getFolders ())
      {
        if (folderId.equals (folder.getWatchFolderId ()))
          return folder;
      }

      return null;
    }

    public String getWatchFolderQueueName (String watchFolderId) throws Exception
    {
      // The queue name comes from WatchFolderProcessor, built from this catalog's id and the
      // folder found by getWatchFolder.
      return WatchFolderProcessor.getQueueName (catalogId, getWatchFolder (watchFolderId));
    }

    /**
     * Copies a ServerFolderTree into Folder objects depth first, carrying over each name and flag
     * value. A node whose getSubfolders is null gets no subfolder array at all.
     */
    private static void monitorTreeToFolder_inner (ServerFolderTree mf, Folder f)
    {
      Set<Map.Entry<String, ServerFolderTree>> subfolders = mf.getSubfolders ();

      if (subfolders != null)
      {
        List<Folder> subs = new ArrayList<Folder> ();

        for (Map.Entry<String, ServerFolderTree> entry : subfolders)
        {
          Folder sub = new Folder ();
          sub.setName (entry.getKey ());
          sub.setFlags ((int) entry.getValue ().getFlags ());

          subs.add (sub);

          monitorTreeToFolder_inner (entry.getValue (), sub);
        }

        f.setSubfolders (subs.toArray (new Folder[0]));
      }
    }

    /**
     * The root Folder is named with the full watch folder path. When no tree exists it is marked
     * kFlag_Unavailable and has no children.
     */
    private static Folder monitorTreeToFolder (WatchFolder wf, ServerFolderTree mf)
    {
      Folder result = new Folder ();

      result.setName (wf.getPath ());

      if (mf != null)
      {
        result.setFlags ((int) mf.getFlags ());

        monitorTreeToFolder_inner (mf, result);
      }
      else
        result.setFlags (Folder.kFlag_Unavailable);

      return result;
    }

    /**
     * Does a linear search by watch folder id under this manager's lock and returns null when no
     * processor has that id.
     */
    private synchronized WatchFolderProcessor getProcessor (String folderId)
    {
      for (WatchFolderProcessor p : catProcessors)
      {
        if (p.getWatchFolder ().getWatchFolderId ().equals (folderId))
        {
          return p;
        }
      }

      return null;
    }

    /**
     * The tree's read lock is held for the whole copy, so the Folder snapshot cannot see a
     * half-applied change. The finally block releases the lock even if the conversion throws.
     * Returns null when no processor matches.
     */
    public Folder getFolderTree (String folderId)
    {
      WatchFolderProcessor p = getProcessor (folderId);

      if (p != null)
      {
        ServerFolderTree.Root monitorTree = p.getFolderTree ();

        if (monitorTree != null)
        {
          monitorTree.lockForReading ();
        }
        try
        {
          return monitorTreeToFolder (p.getWatchFolder (), monitorTree);
        }
        finally
        {
          if (monitorTree != null) monitorTree.unlockForReading ();
        }
      }
      else
        return null;
    }

    /**
     * Creates a directory on disk under the watch folder's native root, then records it in the
     * processor's folder tree and bumps the rootfolderStructure counter. All checks run before
     * anything is created.
     */
    public void addSubfolder (String folderId, String relativePath) throws DamEspException
    {
      WatchFolderProcessor processor = getProcessor (folderId);
      if (processor == null) throw new DamEspException (FaultCode.ItemNotFound, "no processor for folderId " + folderId);

      PortfolioPath path = new PortfolioPath (processor.getWatchFolder ().getPath ());

      // The relative path must be non-empty and must not start with the watch folder's separator,
      // so appending it always adds below the root instead of replacing it.
      if (relativePath == null || relativePath.isEmpty () || relativePath.charAt (0) == path.getSeparator ())
      {
        throw new DamEspException (FaultCode.InvalidParameters, "relativePath is null or empty or starts with separator");
      }

      // The relative path arrives with the watch folder's separator and is rewritten to
      // File.separatorChar before it is joined to the native path.
      String nativeRelativePath = getNativeRelativePathEncoding (path, relativePath);

      PortfolioPath nativePath = null;

      try
      {
        // NativeAgent turns the stored watch folder path into a local file system path. Any
        // failure there is reported as UnexpectedError.
        nativePath = new PortfolioPath (NativeAgent.resolvePath (path.toString ()));
      }
      catch (Exception e)
      {
        throw new DamEspException (FaultCode.UnexpectedError, "error converting to native path", e);
      }

      // Only the parent of the native root has to exist here. mkdirs below creates any missing
      // directories, including the root itself.
      if (!new File (nativePath.getParent ().toString ()).exists ())
      {
        throw new DamEspException (FaultCode.FileNotFound, "native root path does not exist");
      }

      File nativeRoot = new File (nativePath.toString ());

      nativePath = nativePath.append (nativeRelativePath);

      if (nativePath.getType () == PortfolioPath.PathType.Invalid)
      {
        throw new DamEspException (FaultCode.InvalidParameters, "relativePath is invalid");
      }

      File f = new File (nativePath.toString ());

      // Rejects relative paths that leave the root after normalization. For example, root /data/wf
      // with "../x" normalizes to /data/x, which is not under /data/wf.
      if (!isWithinFolder (nativeRoot, f))
      {
        throw new DamEspException (FaultCode.InvalidParameters, "relativePath is invalid");
      }

      // An existing directory is allowed: mkdirs then does nothing, the exists check passes, and
      // the folder is added to the tree again.
      if (f.exists () && f.isFile ())
      {
        throw new DamEspException (FaultCode.DuplicateFile, "path is to an existing file");
      }

      // The boolean that mkdirs returns is not used. Success is judged by whether the directory
      // exists afterwards, so a directory that already existed counts as success.
      f.mkdirs ();

      if (!f.exists ())
      {
        throw new DamEspException (FaultCode.UnexpectedError, "unable to create directory");
      }

      ServerFolderTree.Root monitorTree = processor.getFolderTree ();

      try
      {
        // Folder tree keys use '/' separators, so the user's relative path is converted before the
        // tree is updated.
        relativePath = getRelativePath (path, relativePath);
        monitorTree.addFolderWithRelativePath (relativePath);

        TemporaryCacheManager.incrementChangeStatusNumber (catalogId, ChangeStatusType.rootfolderStructure);
      }
      catch (Exception e)
      {
        PortfolioLog.error (e);
        throw new DamEspException (FaultCode.UnexpectedError, "unable to add relative path to monitorTree", e);
      }
    }

    /**
     * Runs db.deleteAssetsByPath for one internal catalog id and path inside a DB.Transaction.
     */
    private class DeleteAssetsByPathTransaction extends DB.Transaction<Void>
    {
      long catalog_id;
      String path;

      public DeleteAssetsByPathTransaction (long catalog_id, String path)
      {
        super (new DB ());
        this.catalog_id = catalog_id;
        this.path = path;
      }

      public Void runDatabaseCommands () throws Exception
      {
        db.deleteAssetsByPath (catalog_id, path.toString ());
        return null;
      }

    }

    /**
     * Works in this order: validate, delete the folder on disk, remove it from the folder tree,
     * and finally remove from the catalog the assets whose Path lies under it. A failure at a
     * later step leaves the earlier steps done.
     */
    public void deleteSubfolder (String folderId, String relativePath) throws DamEspException
    {
      WatchFolderProcessor processor = getProcessor (folderId);

      if (processor == null)
      {
        throw new DamEspException (FaultCode.ItemNotFound, "no processor for folderId " + folderId);
      }

      PortfolioPath path = new PortfolioPath (processor.getWatchFolder ().getPath ());
      PortfolioPath dbPath = path.append (relativePath);

      // An index of 0 means the relative path starts with the separator. An invalid combined path
      // is also refused before the disk is touched.
      if (relativePath.indexOf (path.getSeparator ()) == 0 || dbPath.getType () == PortfolioPath.PathType.Invalid)
      {
        throw new DamEspException (FaultCode.InvalidParameters, "invalid relative path " + relativePath);
      }

      String nativeRelativePath = getNativeRelativePathEncoding (dbPath, relativePath);

      PortfolioPath nativePath = null;

      try
      {
        nativePath = new PortfolioPath (NativeAgent.resolvePath (path.toString ()));
      }
      catch (Exception e)
      {
        throw new DamEspException (FaultCode.UnexpectedError, "error converting to native path", e);
      }

      File nativeRoot = new File (nativePath.toString ());

      // Unlike addSubfolder, the native root itself must exist here.
      if (!nativeRoot.exists ())
      {
        throw new DamEspException (FaultCode.FileNotFound, "native root path does not exist");
      }

      nativePath = nativePath.append (nativeRelativePath);

      File subfolder = new File (nativePath.toString ());
      // The second test rejects any relative path that normalizes to the root or above it, such as
      // "." or "sub/..". This keeps the watch folder's own root from being deleted.
      if (!isWithinFolder (nativeRoot, subfolder) || isWithinFolder (subfolder, nativeRoot))
      {
        throw new DamEspException (FaultCode.InvalidParameters, "invalid relative path " + relativePath);
      }
      if (subfolder.exists () && subfolder.isFile ())
      {
        throw new DamEspException (FaultCode.InvalidOperation, "path is to an existing file");
      }

      // The directory and its contents are deleted before the tree and the catalog are updated.
      FileUtils.deleteFolderStructure (subfolder);

      ServerFolderTree.Root monitorTree = processor.getFolderTree ();

      try
      {
        relativePath = getRelativePath (path, relativePath);
        // If the tree update fails, the files are already gone and the call ends with
        // UnexpectedError before any assets are removed.
        monitorTree.removeFolderWithRelativePath (relativePath);

        TemporaryCacheManager.incrementChangeStatusNumber (catalogId, ChangeStatusType.rootfolderStructure);
      }
      catch (Exception e)
      {
        throw new DamEspException (FaultCode.UnexpectedError, "unable to remove relative path to monitorTree");
      }

      // remove the assets that were under the deleted folder from the catalog
      AssetQuery query = new AssetQuery ();
      // Assets are selected by a Path prefix query on the database path, not the native path.
      AssetQueryTerm term = new AssetQueryTerm ();
      query.setQueryTerm (term);
      term.setFieldName ("Path");
      // The trailing separator keeps a sibling folder with a longer name out of the match. For
      // example, prefix "/vol/a/" does not match "/vol/ab/x.jpg".
      term.setValues (new String[] { dbPath.toString () + dbPath.getSeparator () });
      term.setOperator (QueryOperator.startsWithValue);

      RemoveAssetsFromCatalog.removeAssetsByQuery (catalogId, query, false);
    }

    /**
     * Both paths are made absolute and normalized, which removes "." and "..". Path.startsWith
     * then compares whole name elements, so /a/bc is not inside /a/b, and a folder counts as
     * inside itself. A path that cannot be parsed is reported as not inside.
     */
    private static boolean isWithinFolder (File base, File candidate)
    {
      try
      {
        java.nio.file.Path basePath = base.toPath ().toAbsolutePath ().normalize ();
        java.nio.file.Path candidatePath = candidate.toPath ().toAbsolutePath ().normalize ();
        return candidatePath.startsWith (basePath);
      }
      catch (java.nio.file.InvalidPathException e)
      {
        return false;
      }
    }

    /**
     * Swaps the watch folder's separator with the platform's File.separatorChar. When the two are
     * equal, the string comes back unchanged.
     */
    public static String getNativeRelativePathEncoding (PortfolioPath originalPath, String relativePath)
    {
      return WatchFolderManager.switchCharacters (originalPath.getSeparator (), File.separatorChar, relativePath);
    }

    /**
     * Produces the '/'-separated form used as ServerFolderTree keys.
     */
    public static String getRelativePath (PortfolioPath originalPath, String relativePath)
    {
      return WatchFolderManager.switchCharacters (originalPath.getSeparator (), '/', relativePath);
    }

    /**
     * Builds one update script, applied to every matched asset, that swaps a leading source prefix
     * for the destination in the Path and Directory Path fields. The script only checks length, so
     * it depends on the query matching only paths that start with the source. For example, source
     * "/vol/a/" has 7 characters and destination is "/vol/b/", so "/vol/a/x.jpg" becomes "/vol/b/"
     * + "x.jpg".
     */
    private static class UpdatePathsReader extends ElasticSearch.BulkProcessReader
    {
      String sourceLine;

      public UpdatePathsReader (String catalogId, String sourcePath, String destinationPath) throws Exception
      {
        super (ElasticSearchServer.indexNameFromCatalogId (TemporaryCacheManager.getCachedCatalogInfo (catalogId).internalId));

        // The destination is written into the script as a quoted string literal, so it is escaped.
        // The source only contributes its length.
        destinationPath = ElasticSearchServer.escapeForMvel (destinationPath);

        JSONObject source = new JSONObject ();

        String script = "String path = ctx._source[\"" + "Path" + "\"]; " +
          "String dp = ctx._source[\"" + "Directory Path" + "\"]; " +
          "String dest = \"" + destinationPath + "\";" +
          "if (path != null && path.length() >= " + sourcePath.length() + ") {" +
          "ctx._source[\"" + "Path" + "\"] = dest + path.substring(" + sourcePath.length() + "); " +
          "} " +
          "if (dp != null && dp.length() >= " + sourcePath.length() + ") {" +
          "ctx._source[\"" + "Directory Path" + "\"] = dest + dp.substring(" + sourcePath.length() + ");" +
          "}";

        source.put ("script", script);

        // The script line is serialized once and written after every action line. The
        // Elasticsearch bulk format requires each JSON object to end with a newline.
        sourceLine = source.toString () + "\n";
      }

      @Override
      public void writeBulkEntry (Object value) throws IOException
      {
        // Each asset id gets an update action line for this catalog's index, followed by the
        // shared script line.
        String actionLine = "{\"update\":{\"_id\":\"" + value + "\",\"_type\":\"asset\",\"_index\":\"" + indexName + "\"}}\n";

        out.write (actionLine.getBytes ("UTF-8"));
        out.write (sourceLine.getBytes ("UTF-8"));
      }
    }


    /**
     * Rewrites the stored paths of every asset under the source folder to point under the
     * destination. Both paths gain a trailing separator, so the prefix query and the substring
     * length in the script line up.
     */
    private void updateAssetPaths (String dbSourcePath, String dbDestinationPath) throws Exception
    {
      PortfolioPath tmp = new PortfolioPath (dbSourcePath);

      String dbSourcePathWithSeparator = PortfolioPath.appendSeparator (dbSourcePath, tmp.getSeparator ());

      dbDestinationPath = PortfolioPath.appendSeparator (dbDestinationPath, tmp.getSeparator ());

      AssetQueryResultOptions resultOptions = new AssetQueryResultOptions ();
      resultOptions.setPageSize (-1);
      resultOptions.setStartingIndex (-1);
      resultOptions.setFieldNames (new String[] {});

      AssetQuery assetQuery = new AssetQuery ();

      AssetQueryTerm qt = new AssetQueryTerm ();
      assetQuery.setQueryTerm (qt);

      qt.setFieldName ("Path");
      qt.setOperator (QueryOperator.startsWithValue);
      qt.setValues (new String[] { dbSourcePathWithSeparator });

      UpdatePathsReader reader = new UpdatePathsReader (catalogId, dbSourcePathWithSeparator, dbDestinationPath);

      ElasticSearchServer.processAssets(catalogId, assetQuery, resultOptions, reader);
    }

    /**
     * Moves a folder within one watch folder or between two of them. It validates both paths,
     * renames the folder on disk, rewrites asset paths in the index, then moves the node in the
     * folder trees. Each step runs only if the one before it succeeded.
     */
    public void moveSubfolder (String sourceWatchFolderId, String sourceRelativeFolderPath,
      String destinationWatchFolderId, String destinationRelativeFolderPath) throws DamEspException
    {
      WatchFolderProcessor sourceProcessor = getProcessor (sourceWatchFolderId);
      WatchFolderProcessor destinationProcessor = getProcessor (destinationWatchFolderId);

      if (null == sourceProcessor)
      {
        throw new DamEspException (FaultCode.ItemNotFound, "no processor for sourceWatchFolderId " + sourceWatchFolderId);
      }
      if (null == destinationProcessor)
      {
        throw new DamEspException (FaultCode.ItemNotFound, "no processor for destinationWatchFolderId " + destinationWatchFolderId);
      }

      PortfolioPath dbSourcePath = new PortfolioPath (sourceProcessor.getWatchFolder ().getPath ());

      // A leading separator would make append replace the root, so such a relative path is
      // refused, for the source here and the destination below.
      if (sourceRelativeFolderPath.indexOf (dbSourcePath.getSeparator ()) == 0)
      {
        throw new DamEspException (FaultCode.InvalidParameters, "folder may not start with separator character: " + sourceRelativeFolderPath);
      }

      dbSourcePath = dbSourcePath.append (sourceRelativeFolderPath);

      PortfolioPath dbDestinationPath = new PortfolioPath (destinationProcessor.getWatchFolder ().getPath ());

      if (destinationRelativeFolderPath.indexOf (dbDestinationPath.getSeparator ()) == 0)
      {
        throw new DamEspException (FaultCode.InvalidParameters, "folder may not start with separator character: " + destinationRelativeFolderPath);
      }

      dbDestinationPath = dbDestinationPath.append (destinationRelativeFolderPath);

      PortfolioPath nativeSourcePath = null;
      PortfolioPath nativeDestinationPath = null;

      // Native paths are built from each processor's native base path, with the relative path
      // converted to the platform separator.
      String nativeSourceRelativeFolderPath = getNativeRelativePathEncoding (dbSourcePath, sourceRelativeFolderPath);

      nativeSourcePath = new PortfolioPath (sourceProcessor.getNativeBasePath ()).append (nativeSourceRelativeFolderPath);

      String nativeDestinationRelativeFolderPath = getNativeRelativePathEncoding (dbDestinationPath, destinationRelativeFolderPath);

      nativeDestinationPath = new PortfolioPath (destinationProcessor.getNativeBasePath ()).append (nativeDestinationRelativeFolderPath);

      File source = new File (nativeSourcePath.toString ());

      // The native path must already be in the form getAbsolutePath produces, so a relative or
      // otherwise rewritten string fails. The path must also be strictly below the base, so
      // neither the base itself nor anything above it can be moved.
      if (!source.getAbsolutePath ().equals (nativeSourcePath.toString ())
        || !isWithinFolder (new File (sourceProcessor.getNativeBasePath ().toString ()), source)
        || isWithinFolder (source, new File (sourceProcessor.getNativeBasePath ().toString ())))
      {
        throw new DamEspException (FaultCode.InvalidParameters, "bad source relative path " + sourceRelativeFolderPath);
      }

      File destination = new File (nativeDestinationPath.toString ());

      // The destination must be absolute in the same way and must lie within its base.
      if (!destination.getAbsolutePath ().equals (nativeDestinationPath.toString ())
        || !isWithinFolder (new File (destinationProcessor.getNativeBasePath ().toString ()), destination))
      {
        throw new DamEspException (FaultCode.InvalidParameters, "bad destination relative path " + destinationRelativeFolderPath);
      }

      if (!source.exists () || !source.isDirectory ())
      {
        throw new DamEspException (FaultCode.InvalidOperation, "source folder does not exist or is not a directory");
      }

      if (destination.exists ())
      {
        throw new DamEspException (FaultCode.InvalidOperation, "destination folder already exists");
      }

      // Both folders go on the ignore list before the rename. The finally block below takes them
      // off again whether the move succeeds or throws.
      ImplementationUtils.updateIgnoreListForFolder (source.getAbsolutePath (), true);
      ImplementationUtils.updateIgnoreListForFolder (destination.getAbsolutePath (), true);

      // proceed with move
      try
      {
        // renameTo signals failure by returning false rather than throwing, so that result is
        // turned into an UnexpectedError here.
        if (false == source.renameTo (destination))
        {
          throw new DamEspException (FaultCode.UnexpectedError, "unable to move source folder " + source.getPath () + " to " + destination.getPath ());
        }

        try
        {
          // Asset paths are rewritten using database paths, not native ones. If this step fails,
          // the folder has already moved on disk.
          updateAssetPaths (dbSourcePath.toString (), dbDestinationPath.toString ());
        }
        catch (Exception e)
        {
          throw DamEspException.damEspExceptionForException (e);
        }

        try
        {
          sourceRelativeFolderPath = getRelativePath (dbSourcePath, sourceRelativeFolderPath);
          destinationRelativeFolderPath = getRelativePath (dbDestinationPath, destinationRelativeFolderPath);

          // Within one watch folder the tree moves the node in place. Across two, the subtree is
          // detached from the source tree and grafted onto the destination tree at the new
          // relative path.
          if (sourceProcessor == destinationProcessor)
          {
            sourceProcessor.getFolderTree ()
              .moveSubfolderWithRelativePath (sourceRelativeFolderPath, destinationRelativeFolderPath);
          }
          else
          {
            ServerFolderTree.Root rootSourceTree = sourceProcessor.getFolderTree ();
            ServerFolderTree subtree = rootSourceTree.removeFolderWithRelativePath (sourceRelativeFolderPath);
            destinationProcessor.getFolderTree ().addSubtree (destinationRelativeFolderPath, subtree);
          }
        }
        catch (Exception e)
        {
          throw DamEspException.damEspExceptionForException (e);
        }
      }
      finally
      {
        ImplementationUtils.updateIgnoreListForFolder (source.getAbsolutePath (), false);
        ImplementationUtils.updateIgnoreListForFolder (destination.getAbsolutePath (), false);
      }
    }

    /**
     * Returns the sum of the tree's structure and status change counters, so a change to either
     * one changes the result. Returns 0 when no processor or tree exists.
     */
    public int getFolderChangeNumber (String folderId)
    {
      WatchFolderProcessor p = getProcessor (folderId);

      if (p != null)
      {
        ServerFolderTree.Root tree = p.getFolderTree ();

        if (tree != null) return tree.getStructureChangeNumber () + tree.getStatusChangeNumber ();
      }

      return 0;
    }

    // adds or modifes watch folder processor's folder tree when asset is added by adding files
    private synchronized void notifyAssetAdded (Asset asset)
    {
      // Path holds the asset's internal path, which is used to find the watch folders that contain
      // it.
      String path = asset.getSingleValueForName ("Path");
      if (path == null)
      {
        PortfolioLog.error ("WatchFolderManager.notifyAssetAdded: no path found for asset id " + asset.getAssetId ());
        return;
      }

      // Every processor whose folder contains the path receives the file, not just the first one.
      // A missing Last Modified value leaves modified at 0.
      for (WatchFolderProcessor p : catProcessors)
      {
        WatchFolder watchFolder = p.getWatchFolder ();
        PortfolioPath watchFolderPath = new PortfolioPath (watchFolder.getPath ());
        if (watchFolderPath.isContainingFolderOf (path))
        {
          ServerFolderTree.FileInfo info = new ServerFolderTree.FileInfo ();
          info.modified = 0;
          String modified = asset.getSingleValueForName ("Last Modified");
          if (modified != null)
          {
            info.modified = DateUtils.truncateMilliseconds (DateUtils.stringToDate2 (modified).getTime ());
          }

          String relativePath = null;

          try
          {
            relativePath = p.internalToRelativePath (new PortfolioPath (path));
            ServerFolderTree.Root folder = p.getFolderTree ();
            if (null != folder)
              folder.addFileWithRelativePath (relativePath, info);
            else
              PortfolioLog.debug("Unable to add file because folder is null.");
          }
          catch (Exception e)
          {
            PortfolioLog.error ("unable to add relative path " + relativePath + " to root " + watchFolder.getPath (), e);
          }
        }
      }
    }

    // adds or modifes watch folder processor's folder tree when asset is added by adding file versions
    public synchronized void notifyAssetModified(Asset asset)
    {
      // Built on the first matching processor and shared by the rest. A missing modified date
      // returns before any tree is touched.
      ServerFolderTree.FileInfo info = null;
      String path = asset.getSingleValueForName("Path");

      if (path == null)
      {
        PortfolioLog.error("WatchFolderManager.notifyAssetModified: no path found for asset id " + asset.getAssetId());
        return;
      }

      for (WatchFolderProcessor p : catProcessors)
      {
        WatchFolder watchFolder = p.getWatchFolder();
        PortfolioPath watchFolderPath = new PortfolioPath(watchFolder.getPath());
        if (watchFolderPath.isContainingFolderOf(path))
        {
          if (null == info)
          {
            String modifiedStr = asset.getSingleValueForName("Last Modified");
            if (null == modifiedStr)
            {
              PortfolioLog.error("WatchFolderManager.notifyAssetModified: no modified date found for asset id " + asset.getAssetId());
              return;
            }

            info = new ServerFolderTree.FileInfo();
            info.modified = DateUtils.truncateMilliseconds(DateUtils.stringToDate2(modifiedStr).getTime());
          }

          String relativePath = null;

          try
          {
            relativePath = p.internalToRelativePath(new PortfolioPath(path));
            ServerFolderTree.Root folder = p.getFolderTree();
            if (null != folder)
              folder.addFileWithRelativePath(relativePath, info);
            else
              PortfolioLog.debug("Unable to modify file because folder is null.");
          }
          catch (Exception e)
          {
            PortfolioLog.error("unable to modify relative path " + relativePath + " to root " + watchFolder.getPath(), e);
          }
        }
      }
    }

    /**
     * Removes the file from the tree of each processor whose folder contains the path. A processor
     * with no tree, or a tree without the file, is skipped. Exceptions from internalToRelativePath
     * propagate.
     */
    public synchronized void notifyAssetDeleted (String path) throws Exception
    {
      for (WatchFolderProcessor p : catProcessors)
      {
        WatchFolder watchFolder = p.getWatchFolder ();
        PortfolioPath watchFolderPath = new PortfolioPath (watchFolder.getPath ());
        if (watchFolderPath.isContainingFolderOf (path))
        {
          ServerFolderTree.Root tree = p.getFolderTree ();
          if (tree == null)
          {
            if (UtilityServlet.isWatchFolderBasicLoggingEnabled (watchFolder.getWatchFolderId ()))
            {
              PortfolioLog.info ("Unable to notify asset (" + path + ") deleted because folder tree is null.");
            }
            continue;
          }

          String relativePath = p.internalToRelativePath (new PortfolioPath (path));
          if (tree.getFileInfoWithRelativePath (relativePath) == null)
          {
            if (UtilityServlet.isWatchFolderBasicLoggingEnabled (watchFolder.getWatchFolderId ()))
            {
              PortfolioLog.info ("Unable to notify asset (" + path + ") delete because it does not exist in folder tree.");
            }
            continue;
          }
          tree.removeFileWithRelativePath (relativePath);
        }
      }
    }

    /**
     * Moves a file's entry from the tree that holds the old path to the tree that holds the new
     * path, keeping its FileInfo. Until both trees are found, a later containing processor
     * replaces an earlier one, and the loop stops once both trees are non-null.
     */
    public synchronized void notifyAssetMoved (String oldPath, String newPath) throws Exception
    {
      ServerFolderTree.Root sourceTree = null;
      WatchFolderProcessor sourceProcessor = null;
      ServerFolderTree.Root destinationTree = null;
      WatchFolderProcessor destinationProcessor = null;

      for (WatchFolderProcessor p : catProcessors)
      {
        WatchFolder watchFolder = p.getWatchFolder ();
        PortfolioPath watchFolderPath = new PortfolioPath (watchFolder.getPath ());

        if (watchFolderPath.isContainingFolderOf (oldPath))
        {
          sourceProcessor = p;
          sourceTree = p.getFolderTree ();

          if (sourceTree == null)
          {
            PortfolioLog.warn ("notifyAssetMoved: Found null folder tree for source path '" + oldPath + "'");
          }
        }

        if (watchFolderPath.isContainingFolderOf (newPath))
        {
          destinationProcessor = p;
          destinationTree = p.getFolderTree ();

          if (destinationTree == null)
          {
            PortfolioLog.warn ("notifyAssetMoved: Found null folder tree for destination path '" + newPath + "'");
          }
        }

        if (sourceTree != null && destinationTree != null)
        {
          break;
        }
      }

      // FileInfo is set only when the source tree has the entry, so the destination is updated
      // only in that case. An entry that already exists at the destination is left as it is.
      ServerFolderTree.FileInfo info = null;

      if (sourceTree != null)
      {
        String oldRelativePath = sourceProcessor.internalToRelativePath (new PortfolioPath (oldPath));
        info = sourceTree.getFileInfoWithRelativePath (oldRelativePath);

        if (info != null)
        {
          sourceTree.removeFileWithRelativePath (oldRelativePath);
        }
        else if (UtilityServlet.isWatchFolderBasicLoggingEnabled (sourceProcessor.getWatchFolder ().getWatchFolderId ()))
        {
          PortfolioLog.info ("Unable to notify asset (" + oldPath + ") moved because it does not exist in folder tree.");
        }
      }

      if (info != null && destinationTree != null)
      {
        String newRelativePath = destinationProcessor.internalToRelativePath (new PortfolioPath (newPath));
        ServerFolderTree.FileInfo destinationInfo = destinationTree.getFileInfoWithRelativePath (newRelativePath);

        if (destinationInfo == null)
        {
          destinationTree.addFileWithRelativePath (newRelativePath, info);
        }
      }
    }
  }

  /**
   * Creates and reconciles a manager for every catalog at startup. Errors are logged, not thrown,
   * and DB.clearHandle runs after the loop whether or not listing succeeded.
   */
  public void initialize ()
  {
    DB db = new DB ();

    try
    {
      List<Catalog> catalogs = db.listCatalogs ();
      for (Catalog cat : catalogs)
      {
        // The catch is outside the loop, so if one catalog's update throws, the catalogs after it
        // are not set up here.
        folderManagerForCatalog (cat.getCatalogId ());
      }
    }
    catch (Exception e)
    {
      PortfolioLog.error ("initialization of WatchFolderManager failed", e);
    }

    DB.clearHandle ();
  }

  /**
   * Creates a manager on first request. The manager is stored in the map before update runs, and
   * the whole sequence holds the singleton's lock.
   */
  public synchronized CatalogFolderManager folderManagerForCatalog (String catalogId) throws Exception
  {
    CatalogFolderManager catManager = processors.get (catalogId);

    if (catManager == null)
    {
      catManager = new CatalogFolderManager (catalogId);
      processors.put (catalogId, catManager);
      catManager.update ();
    }

    return catManager;
  }

  /**
   * Shuts down the catalog's processors and forgets the manager. No database rows are changed.
   */
  public synchronized void removeCatalog (String catalogId)
  {
    CatalogFolderManager catalogManager = processors.remove (catalogId);

    if (catalogManager != null)
    {
      for (WatchFolderProcessor p : catalogManager.catProcessors)
      {
        p.shutdown ();
      }
    }
  }

  public void notifyAssetAdded (String catalogId, Asset asset) throws Exception
  {
    // folderManagerForCatalog creates a manager when none exists, so this call can start
    // processors for a catalog seen for the first time.
    CatalogFolderManager catManager = folderManagerForCatalog (catalogId);

    if (catManager != null)
      catManager.notifyAssetAdded (asset);
  }

  public void updateForCatalog (String catalogId) throws Exception
  {
    // Re-reads the catalog's watch folder rows and reconciles the processors, creating the manager
    // first if needed.
    folderManagerForCatalog (catalogId).update ();
  }

  //----------------------------------------------------------------------------
  // * Internal Implementation

  private static String appendSeparator (String path)
  {
    // The separator comes from PortfolioPath for this path and is appended only when missing. For
    // example, with separator '/', "/vol/a" becomes "/vol/a/" and "/vol/a/" stays the same.
    PortfolioPath pp = new PortfolioPath (path);
    String sep = String.valueOf (pp.getSeparator ());
    if (!path.endsWith (sep))
      path += sep;
    return path;
  }


  //----------------------------------------------------------------------------
  // Helpers

  public static String switchCharacters (char c1, char c2, String s)
  {
    // When both characters are the same, a swap would change nothing, so the input is returned as
    // is. Otherwise each c1 becomes c2 and each c2 becomes c1. For example, with c1 '\' and c2
    // '/', "a\b/c" becomes "a/b\c".
    if (c1 == c2) return s;

    StringBuilder sb = new StringBuilder ();

    for (int i = 0; i < s.length (); ++i)
    {
      char c = s.charAt (i);

      if (c == c1) c = c2;
      else if (c == c2) c = c1;

      sb.append (c);
    }

    return sb.toString ();
  }

}
