/*
 * Shared helpers for the server's request handlers. They validate parameters, sessions and
 * permissions, and throw DamEspException with a FaultCode so callers can return a typed fault. The
 * file also keeps two process-wide ignore lists, one for folders and one for reference-counted
 * files, which a background thread prunes. Other helpers check and create server folders, list
 * folders for browsing, look up assets and add preview data to them, report license features and
 * host information, and parse small JSON and ZIP inputs. Every member is static, and the
 * ignore-list thread starts when the class is first loaded.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.esp.util.Base64;
import dalveza.esp.util.FileUtils;
import dalveza.esp.util.OSUtils;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryAccessType;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.SystemInformation;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.manager.TemporaryCacheManager.CatalogInfo;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.session.SessionFactory.Session;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.PortfolioPath.PathType;
import dalveza.portfolio.util.PreviewUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.json.JSONObject;

public class ImplementationUtils {

    /**
     * Random per-process prefix, regenerated on every start. checkSessionId treats any session id
     * beginning with it as an anonymous session and uses the remainder of the id.
     */
    static public final String SKELETON_KEY = UUID.randomUUID().toString();

    /**
     * Throws InvalidParameters naming the parameter, for example "catalogId cannot be null", so
     * the caller can see which argument was missing.
     */
    public static void checkNullParameter ( Object param, String name ) throws DamEspException {
        if ( null == param )
            throw new DamEspException( FaultCode.InvalidParameters, name + " cannot be null" );
    }

    /**
     * Parses with Long.valueOf. Any failure, including a null value, which raises an exception, or
     * text such as "12a", becomes an InvalidParameters fault that quotes the bad value.
     */
    public static long checkLongParameter ( String value, String name ) throws DamEspException {
        try {
            long result = Long.valueOf( value );
            return result;
        }
        catch ( Exception e ) {
            throw new DamEspException( FaultCode.InvalidParameters, name + " does not contain a valid value: " + value );
        }
    }

    /**
     * Same contract as checkLongParameter, but for Double.valueOf. Forms such as "1e3" are
     * accepted and give 1000.0, while null or non-numeric text becomes InvalidParameters.
     */
    public static double checkDoubleParameter ( String value, String name ) throws DamEspException {
        try {
            double result = Double.valueOf( value );
            return result;
        }
        catch ( Exception e ) {
            throw new DamEspException( FaultCode.InvalidParameters, name + " does not contain a valid value: " + value );
        }
    }

    /**
     * Rejects both null and the zero-length string. A string of only spaces passes.
     */
    public static void checkNullOrEmptyParameter ( String value, String name ) throws DamEspException {
        if ( (null == value ) || ( "".equals( value ) ) )
            throw new DamEspException( FaultCode.InvalidParameters, name + " cannot be null or empty" );
    }

    /**
     * Checks emptiness before length, so a null name never reaches name.length(). The limit counts
     * Java chars, and a name of exactly maxLength chars is accepted.
     */
    public static void checkNameLength ( String name, int maxLength ) throws DamEspException {
        if ( (null == name ) || ( "".equals( name ) ) )
            throw new DamEspException( FaultCode.InvalidParameters, "Name cannot be null or empty" );

        if ( name.length() > maxLength )
            throw new DamEspException( FaultCode.InvalidParameters, "Name cannot be longer than " + maxLength + " characters." );
    }

    public static void checkUUIDParameter ( String value ) throws DamEspException {
        if ( !dalveza.esp.util.UUID.isValidUUID( value ) )
            throw new DamEspException( FaultCode.InvalidParameters, value + " is not a valid UUID" );
    }

    /**
     * The type counts as valid only when DB.datatypeToColumn maps it to a column; a null mapping
     * means the type is not recognized.
     */
    public static void checkValidFieldDefinitionType ( FieldDefinition fd ) throws DamEspException {
        if ( DB.datatypeToColumn( fd.getType(), false ) == null )
            throw new DamEspException( FaultCode.InvalidParameters, "unrecognized type '" + fd.getType() + "' for field definition '" + fd.getSystemName() + "'" );
    }

    /**
     * Checks the catalog id against the cached catalog info rather than querying the catalog
     * directly. Every exception from the lookup, including the not-found fault thrown here, passes
     * through damEspExceptionForException.
     */
    public static void checkValidCatalog ( String catalogId ) throws DamEspException {
        checkNullOrEmptyParameter( catalogId, "catalogId" );
        try {
            CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfo( catalogId );
            if ( info == null )
                throw new DamEspException( FaultCode.ItemNotFound, "catalog with id " + catalogId + " not found" );
        }
        catch ( Exception e ) {
            throw DamEspException.damEspExceptionForException( e );
        }
    }

    /**
     * Resolves a session id to a Session, and checks catalog access when a catalog id is supplied.
     * If catalogId is null, only the session itself is validated. If it is given, the catalog must
     * exist and the session must have access, or the call fails with ItemNotFound or
     * InsufficientPrivileges.
     */
    public static Session checkSessionId ( String sessionId, String catalogId ) throws DamEspException {
        // we assume that SKELETON_KEY will never recur once the server is
        // re-started, so we don't have to worry about the session/permission
        // checking code getting sessionId's from a previous run of the server,
        // seeing them as happening to be generated by the SKELETON_KEY in the
        // current run of the server, and believing them:
        if ( sessionId != null && sessionId.startsWith( SKELETON_KEY ) )
            return SessionFactory.createAnonymousSession( sessionId.substring( SKELETON_KEY.length() ) );

        // Reached only for ordinary ids. An unknown or expired id surfaces from SessionFactory as
        // InvalidCredentialsException and is mapped to the InvalidCredentials fault.
        Session session = null;
        try {
            session = SessionFactory.getInstance().getSession( sessionId );
        }
        catch ( InvalidCredentialsException e ) {
            throw new DamEspException( FaultCode.InvalidCredentials, "unrecognized session id", e );
        }

        if ( catalogId != null ) {
            // The catalog's existence is checked first, so a missing catalog reports ItemNotFound
            // rather than an access failure.
            checkValidCatalog( catalogId );
            boolean hasAccess = false;
            try {
                hasAccess = session.hasCatalogAccess( catalogId, false );
            }
            catch ( EspException e ) {
                throw DamEspException.damEspExceptionForEspException( e );
            }
            if ( false == hasAccess )
                throw new DamEspException( FaultCode.InsufficientPrivileges, "no catalog access for id " + catalogId );
        }
        return session;
    }

    /**
     * Requires one specific permission on the catalog. Errors raised while checking are converted,
     * and a plain refusal throws InsufficientPrivileges with the permission's name in the message.
     */
    public static void checkPermission ( Session session, String catalogId, UserPermission perm ) throws DamEspException {
        boolean hasPerm = false;
        try {
            hasPerm = session.hasPermission( catalogId, perm, false );
        }
        catch ( EspException e ) {
            throw DamEspException.damEspExceptionForEspException( e );
        }
        if ( false == hasPerm )
            throw new DamEspException( FaultCode.InsufficientPrivileges, "user does not have " + perm.toString() + " for catalog" );
    }

    /**
     * Succeeds as soon as any listed permission is held, stopping the scan at the first match. If
     * none is held, the message lists every permission, comma-separated, for example "user does
     * not have any of the permissions A, B for the catalog". An empty array always fails.
     */
    public static void checkAnyPermission ( Session session, String catalogId, UserPermission[] perms ) throws DamEspException {
        boolean hasOneOf = false;
        try {
            for ( UserPermission perm : perms ) {
                hasOneOf = session.hasPermission( catalogId, perm, false );
                if ( hasOneOf )
                    break;
            }
            if ( !hasOneOf ) {
                StringBuilder permlist = new StringBuilder();
                for ( UserPermission perm : perms ) {
                    if ( permlist.length() > 0 )
                        permlist.append( ", " );
                    permlist.append( perm.toString() );
                }
                throw new DamEspException( FaultCode.InsufficientPrivileges, "user does not have any of the permissions " + permlist.toString() + " for the catalog" );
            }
        }
        catch ( EspException e ) {
            throw DamEspException.damEspExceptionForEspException( e );
        }
    }

    /**
     * Only the account whose lower-cased user name is exactly "administrator" qualifies; no
     * permission is consulted.
     */
    public static boolean isServerAdministrator ( Session session ) {
        return "administrator".equals( session.getUsernameLowerCase() );
    }

    /**
     * Loads the gallery by id and runs the full check with no new gallery. This is the path used
     * for non-update operations such as create or delete.
     */
    public static void checkGalleryPermissions ( Session session, String catalogId, String galleryId ) throws DamEspException {
        DB db = new DB();
        checkGalleryPermissions( session, catalogId, db.getGalleryById( galleryId ), null );
    }

    public static void checkGalleryPermissions ( Session session, String catalogId, Gallery gallery, Gallery newGallery ) throws DamEspException {
        /*
         * The following primary conditions are checked to determine whether the current session's user has sufficient rights to "update" the designated gallery attributes
         * in first parameter.
         * 
         * There are cases where the user may need perform some other operation - such as create or delete a collection, in which case the other action must be performed during a
         * second "call" using a separate instance of this method. These methods, are called with the second (optional) parameter null, and checking differs from the update path
         * only with regard to the privilege that is returned in the runtime exception.
         * 
         * The logic has been done as follows (in order determine validity):
         * 
         * 1.) If current user is an Administrator or has Manage Catalogs permission, then execution can continue.
         * 
         * 2.) Otherwise...
         * 
         * 2.a) If Gallery access type is private, and current user is owner, execution can continue.
         * 
         * 2.b) If Gallery access type is public, current user must have Manage Public Collections permission.
         * 
         * 2.c) If Gallery access type is lockedAccess, current user is owner and also must have Manage Public Collections permission.
         */

        boolean result = false;
        // Starts as the admin permission name, and is narrowed below to canManagePublicGallery
        // where that is the permission whose lack caused the refusal. The resulting value becomes
        // the text of the thrown fault.
        String missingPrivilege = UserPermission.canAdministerCatalog.name();

        boolean canAdministerCatalog = false;
        try {
            canAdministerCatalog = session.hasPermission( catalogId, UserPermission.canAdministerCatalog, false );
        }
        catch ( EspException e ) {
            throw DamEspException.damEspExceptionForEspException( e );
        }

        if ( canAdministerCatalog ) {

            result = true;
        }
        else {

            // Ownership compares the session's lower-cased user name with the gallery owner,
            // ignoring case on both sides.
            boolean isOwned = session.getUsernameLowerCase().equalsIgnoreCase( gallery.getOwner() );

            boolean canManagePublicGallery = false;
            try {
                canManagePublicGallery = session.hasPermission( catalogId, UserPermission.canManagePublicGallery, false );
            }
            catch ( EspException e ) {
                throw DamEspException.damEspExceptionForEspException( e );
            }

            // Example: the session owns a private gallery and submits newGallery with the same
            // owner but isPrivate() false. The user lacks canManagePublicGallery, so result stays
            // false and the fault names canManagePublicGallery. An update that hands the gallery
            // to a different owner is never allowed on this branch.
            if ( GalleryAccessType.privateAccess == gallery.getAccessType() ) {

                if ( isOwned ) {
                    if ( newGallery == null ) {
                        result = true;
                    }
                    else if ( session.getUsernameLowerCase().equalsIgnoreCase( newGallery.getOwner() ) ) {

                        if ( false == newGallery.isPrivate() )
                            missingPrivilege = UserPermission.canManagePublicGallery.name();

                        if ( newGallery.isPrivate() || canManagePublicGallery ) {
                            result = true;
                        }
                    }
                }

            }
            else if ( GalleryAccessType.publicAccess.equals( gallery.getAccessType() ) ) {

                // For public galleries, ownership does not matter; only canManagePublicGallery
                // grants access.
                missingPrivilege = UserPermission.canManagePublicGallery.name();

                if ( true == canManagePublicGallery ) {
                    result = true;
                }
            }
            else if ( GalleryAccessType.lockedAccess.equals( gallery.getAccessType() ) ) {

                // For a locked gallery, non-owners are refused with the admin permission name,
                // because no other privilege would help them. Owners are refused with
                // canManagePublicGallery when they lack it.
                if ( isOwned ) {
                    missingPrivilege = UserPermission.canManagePublicGallery.name();
                }

                if ( isOwned && canManagePublicGallery ) {
                    result = true;
                }
            }
        }
        if ( false == result ) {
            throw new DamEspException( FaultCode.InsufficientPrivileges, missingPrivilege );
        }
    }

    /**
     * Server administrators always pass. Anyone else must supply a catalog id and hold
     * canAdministerCatalog on it, so a null catalogId refuses every non-administrator.
     */
    public static void checkNetPublishPermissions ( String sessionId, String catalogId ) throws DamEspException {
        Session session = checkSessionId( sessionId, null );
        if ( !ImplementationUtils.isServerAdministrator( session ) ) {
            try {
                if ( catalogId == null || !session.hasPermission( catalogId, UserPermission.canAdministerCatalog, false ) )
                    throw new DamEspException( FaultCode.InsufficientPrivileges, "must be server administrator or catalog administrator" );
            }
            catch ( EspException e ) {
                throw DamEspException.damEspExceptionForEspException( e );
            }
        }
    }

    /**
     * Folder paths whose direct children are ignored. They are stored lower-cased and are not
     * reference counted, so a single remove clears an entry however many times it was added.
     * Access is guarded by synchronizing on the set itself.
     */
    private static Set<String> folderIgnoreList = new HashSet<String>();

    /**
     * HFS and internal network paths are first turned into native paths by NativeAgent. If that
     * resolution throws, the list is left unchanged. The path is lower-cased so that lookups in
     * isFileInIgnoreList match regardless of case.
     */
    public static void updateIgnoreListForFolder ( String path, boolean addPath ) {
        PortfolioPath ppath = new PortfolioPath( path );

        if ( ppath.getType() == PathType.HFS || ppath.getType() == PathType.Internal_Network ) {
            try {
                path = NativeAgent.resolvePath( ppath.toString() );
            }
            catch ( Exception e ) {
                return;
            }
        }
        path = path.toLowerCase();

        synchronized ( folderIgnoreList ) {
            if ( addPath ) {
                folderIgnoreList.add( path );
            }
            else {
                folderIgnoreList.remove( path );
            }
        }
    }

    /**
     * Per-file ignore entry. refCount counts outstanding adds. endTime is 0 while the entry is
     * active and is set to the release time once refCount drops to zero.
     */
    private static class IgnoreListData {
        public IgnoreListData () {
            startTime = System.currentTimeMillis();
            endTime = 0;
            refCount = 1;
        }

        long startTime;
        long endTime;
        int refCount;
    }

    /**
     * Daemon-style sweeper that prunes fileIgnoreList every 5 seconds for the life of the process.
     * An entry goes when its start is over an hour old, whatever its refCount, or when it was
     * released more than 15 seconds ago.
     */
    private static class IgnoreListManager extends Thread {
        private static final long kAbandonedEntryTimeLimit = 3600000; // milliseconds
        private static final long kFinishedEntryTimeLimit = 15000; // milliseconds

        public IgnoreListManager () {
            super( "Ignore List Manager" );
        }

        @Override
        public void run () {
            while ( true ) {

                long now = System.currentTimeMillis();

                synchronized ( fileIgnoreList ) {
                    // Don't modify the list under iteration so build a list of files that should be removed
                    List<String> keysToRemove = new ArrayList<String>();

                    for ( Map.Entry<String, IgnoreListData> entry : fileIgnoreList.entrySet() ) {
                        IgnoreListData data = entry.getValue();

                        // Example: an entry released at 100000 ms is kept until now exceeds 115000
                        // ms, and is then dropped on the next sweep, up to 5 seconds later. An
                        // entry that was never released is dropped once now passes startTime plus
                        // 3600000.
                        if ( data.startTime + kAbandonedEntryTimeLimit < now || ( data.endTime != 0 && data.endTime + kFinishedEntryTimeLimit < now ) ) {
                            keysToRemove.add( entry.getKey() );
                        }
                    }

                    for ( String key : keysToRemove ) {
                        fileIgnoreList.remove( key );
                    }
                }
                try {
                    // An interrupted sleep is swallowed, so the loop simply runs its next pass.
                    sleep( 5000 );
                } catch ( Exception e ) {

                }

            }
        }
    }

    private static final IgnoreListManager ignoreListManager = new IgnoreListManager();
    static {
        ignoreListManager.start();
    }

    /**
     * Maps lower-cased native file paths to their ignore data. Every read and write synchronizes
     * on this map, which it shares with the sweeper thread.
     */
    private static Map<String, IgnoreListData>  fileIgnoreList = new HashMap<String, IgnoreListData>();

    /**
     * Adds or releases each path with reference counting. A repeated add bumps refCount and clears
     * endTime, so a released entry becomes active again. A release that brings the count to zero
     * stamps endTime and leaves removal to the sweeper. Releasing an unknown or already-zero entry
     * does nothing.
     */
    public static void updateIgnoreListWithFiles ( Set<String> paths, boolean addPaths ) {
        for ( String path : paths ) {

            PortfolioPath ppath = new PortfolioPath( path );

            if ( ppath.getType() == PathType.HFS || ppath.getType() == PathType.Internal_Network ) {
                try {
                    // Only the parent folder is resolved, and the original file name is appended
                    // to it. If the resolved parent is empty, the unresolved path is kept. A path
                    // whose resolution throws is skipped entirely.
                    String parentPath = NativeAgent.resolvePath( ppath.getParent().toString() );

                    if ( parentPath.length() > 0 )
                        path = new PortfolioPath( parentPath ).appendSingleComponent( ppath.getName() ).toString();
                }
                catch ( Exception e ) {
                    continue;
                }
            }
            path = path.toLowerCase();

            synchronized ( fileIgnoreList ) {
                IgnoreListData data = fileIgnoreList.get( path );

                if ( addPaths ) {
                    if ( data == null ) {
                        fileIgnoreList.put( path, new IgnoreListData() );
                    }
                    else {
                        data.refCount++;
                        data.endTime = 0;
                    }
                }
                else {
                    // The refCount > 0 guard stops repeated releases from driving the count
                    // negative or moving endTime forward again.
                    if ( data != null && data.refCount > 0 && --data.refCount == 0 ) {
                        data.endTime = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Wraps a single path in a set, so it follows the same reference-counted rules as
     * updateIgnoreListWithFiles.
     */
    public static void updateIgnoreListForFile ( String path, boolean addPath ) {

        Set<String> set = new HashSet<String>();
        set.add( path );
        updateIgnoreListWithFiles( set, addPath );

    }

    /**
     * Answers whether a file event should be ignored. An active entry always matches. A released
     * entry still matches when the caller passes a nonzero time at or before endTime; for example,
     * endTime 115000 with time 114000 gives true, while time 0 does not match. Failing that, only
     * the file's immediate parent is tested against the folder list, not any higher ancestor.
     */
    public static boolean isFileInIgnoreList( String path, long time ){
        if (path != null) {
            path = path.toLowerCase();
        }

        IgnoreListData data = null;
        synchronized ( fileIgnoreList ) {
            data = fileIgnoreList.get( path );
        }
        if ( data != null ) {
            if ( data.endTime == 0 || ( time != 0 && time <= data.endTime) ) {
                return true;
            }
        }

        // now what if it's inside a folder that's ignore listed? ignore it!
        PortfolioPath folder = new PortfolioPath( path ).getParent();

        boolean contains;
        synchronized ( folderIgnoreList ) {
            contains = folderIgnoreList.contains( folder.toString() );
        }

        return contains;
    }

    // NOTE path resolution could stall during filesystem I/O, so don't hold the lock while it's running
    public static void removeFilesInIgnoreListWithPathPrefix( String pathPrefix ) {
        // Keys are collected under the lock and released afterwards through
        // updateIgnoreListWithFiles, which takes the lock again for each path.
        Set<String> filesToRemove = new HashSet<String>();

        String resolvedPathPrefix = pathPrefix;
        try {
            String resolvedPath = resolvePath( pathPrefix );
            if ( resolvedPath != null ) {
                resolvedPathPrefix = resolvedPath;
            }
        }
        catch ( DamEspException e ) {
            PortfolioLog.debug( "resolvePath threw an exception", e );
        }

        // Lower-casing matches the form in which keys are stored. If resolvePath fails, the
        // unresolved prefix is used and only a debug message is logged.
        resolvedPathPrefix = resolvedPathPrefix.toLowerCase();

        // The trailing separator makes the prefix match whole components only. For example, a
        // prefix of /a/photo then matches /a/photo/x but not /a/photos/x.
        if ( false == resolvedPathPrefix.endsWith( File.separator ) ) {
            resolvedPathPrefix += File.separator;
        }

        synchronized ( fileIgnoreList ) {
            Set<String> keys = fileIgnoreList.keySet();
            for ( String key : keys ) {
                if ( key.startsWith( resolvedPathPrefix ) )
                    filesToRemove.add( key );
            }
        }

        // This releases each matching entry once, rather than deleting it. Entries added several
        // times stay active until their other references are released.
        updateIgnoreListWithFiles( filesToRemove, false );

    }

    /**
     * check if user is administrator or catalog administrator
     *
     * @throws DamEspException - if user is only a plain old user
     */

    public static void checkIfAdminOrCatalogAdmin( String sessionId ) throws DamEspException
    {
        // Delegates to checkIfAdmin with catalog administrators allowed.
        checkIfAdmin( sessionId, true );
    }

    /**
     * check if user is administrator, or catalog administrator when canBeCatalogAdmin is set
     *
     * @throws DamEspException - if user is only a plain old user
     */

    public static void checkIfAdmin( String sessionId, boolean canBeCatalogAdmin ) throws DamEspException
    {
        try
        {
            Session session = SessionFactory.getInstance().getSession( sessionId );

            // Passes when the session is a server admin, or, if canBeCatalogAdmin is true, when it
            // is admin of any catalog. Every refusal or unknown session becomes
            // InvalidCredentials, and other ESP errors become UnexpectedError.
            if ( !session.isAdmin() && ( !canBeCatalogAdmin || !session.isCatalogAdmin(false) ) )
            {
                throw new DamEspException( FaultCode.InvalidCredentials, FaultCode.InvalidCredentials.name() );
            }
        }
        catch ( InvalidCredentialsException ice )
        {
            throw new DamEspException( FaultCode.InvalidCredentials, FaultCode.InvalidCredentials.name() );
        }
        catch ( DamEspException dee )
        {
            // Rethrown unchanged, so the InvalidCredentials fault raised just above keeps its
            // code.
            throw dee;
        }
        catch ( EspException eex )
        {
            throw new DamEspException( FaultCode.UnexpectedError, FaultCode.UnexpectedError.name() );
        }
    }

    /**
     * Detects Windows by a substring of the os.name system property.
     */
    public static boolean isWin()
    {

        String OS = System.getProperty( "os.name" );

        return (OS.contains( "Win" ));
    }

    /**
     * Thin wrapper that turns any NativeAgent failure into a DamEspException.
     */
    public static String resolvePath(String path) throws DamEspException
    {
        try {
            return NativeAgent.resolvePath( path );
        }
        catch(Exception e) {
            throw DamEspException.damEspExceptionForException( e );
        }
    }

    /**
     * verifyFolder
     *
     * @param inPath
     *            - full path of directory on this server
     * @param doCreate
     *            - boolean whether or not folder should be created if not already
     *            existing
     * @param doReturnInternalPath
     *            - boolean determines if server will try
     *            NativeAgent.getBestInternalPath on inPath before returning
     * @return full path of directory on this server which is valid
     * @throws DamEspException
     *             if any errors exist (such as security), if path appears to
     *             contain file as a directory, if no volume exists for this path,
     *             or if the directory is specified not to be created but doesn't
     *             exist.
     */
    public static String verifyFolder( String inPath, boolean doCreate, boolean doReturnInternalPath )
                    throws DamEspException {
        // On a Windows server, a Posix-style input is rejected before anything touches the disk.
        PortfolioPath path = new PortfolioPath( inPath );

        if ( isWin() ) {
            if ( path.getType() == PathType.Posix )
                throw new DamEspException(FaultCode.InvalidParameters, "wrong path type for OS: " + inPath  );
        }

        boolean exists = false;
        // the path should already be resolved to the internal server path
        String nativePath = resolvePath( inPath );
        if ( nativePath != null && new File( nativePath ).exists() ) {
            exists = true;
        }

        // Paths that exist must be directories. A missing path is an error only when doCreate is
        // false.
        if ( false == exists ) {
            if ( false == doCreate )
                throw new DamEspException(FaultCode.FileNotFound, "path doesn't exist and doCreate==false: " + inPath);
        }
        else if ( !new File( nativePath ).isDirectory() )
            throw new DamEspException(FaultCode.InvalidOperation, "path points to file: " + inPath );

        List<String>componentsToCreate = new ArrayList<String>();
        // Walks upward from the missing path, recording each missing name, until it reaches an
        // existing ancestor or runs out of parents. For example, with /data present and /data/new
        // absent, the list holds "new" and /data becomes the native base. An existing
        // non-directory on the way aborts the walk.
        while ( false == exists ) {

            PortfolioPath parent = path.getParent();

            if ( parent.getType() == PathType.Invalid )
                break;

            componentsToCreate.add( path.getName() );
            path = parent;

            nativePath = resolvePath( path.toString() );

            File tmp = new File( nativePath );
            exists = tmp.exists();

            if ( exists ) {
                if ( false == tmp.isDirectory() )
                    throw new DamEspException(FaultCode.InvalidOperation, "file exists at " + nativePath  );
            }
        }

        // No existing ancestor means even the root was not found, which is reported as a missing
        // volume.
        if ( false == exists )
            throw new DamEspException(FaultCode.FileNotFound, "volume not found for path " + inPath);

        PortfolioPath ppNative = new PortfolioPath(nativePath);
        for ( String component : componentsToCreate ) {
            ppNative = ppNative.appendSingleComponent(component);
            // The mkdir result is ignored. The isDirectory check below is what reports a failure
            // to create the folder.
            new File(ppNative.toString()).mkdir();
        }

        if ( false == new File(ppNative.toString()).isDirectory() )
            throw new DamEspException(FaultCode.UnexpectedError, "unable to create directory at " + ppNative.toString() );

        /* we need to return the correct path format based on the input path format
         * and server platform details.
         */

        PortfolioPath resultPath = new PortfolioPath(inPath);
        // The returned path keeps the caller's format rather than the native one. It is optionally
        // translated to an internal network path, and a failed translation leaves the input
        // unchanged.
        if ( doReturnInternalPath ) {
            // translate to an internal path unless it already is one
            if ( resultPath.getType() != PathType.Internal_Network ) {
                try {
                    resultPath = new PortfolioPath(NativeAgent.getBestInternalPath( resultPath.toString() ));
                }
                catch ( Exception e ){
                    // ignore, no translation possible
                }
            }
        }

        return resultPath.toString();
    }

    /**
     * Reports PortfolioMediaEngine as a feature when a license for that product has a
     * days-remaining count other than zero. Other products never appear in the result, and an
     * empty set means no such license.
     */
    public static Set<String> getServerFeatures () throws DamEspException {
        LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();
        Collection<License> licenses;
        try {
            licenses = licenseManager.getLicenses();
        }
        catch ( SerialNumberException e ) {
            throw new DamEspException( FaultCode.UnexpectedError, e.getMessage() );
        }

        Set<String> result = new HashSet<String>();

        for ( License l : licenses ) {
            if ( l.getProductId().name().equals( ProductId.PortfolioMediaEngine.toString() ) ) {
                if ( 0 != l.getDaysRemaining() ) {
                    result.add( ProductId.PortfolioMediaEngine.toString() );
                }

            }

        }

        return result;
    }

    /**
     * Returns the first entry in the session's catalog permissions whose id equals catalogId, or
     * null when there is none.
     */
    public static CatalogPermissions getCatalogPermissions ( Session session, String catalogId ) throws EspException {
        CatalogPermissions result = null;
        Set<CatalogPermissions> catalogPermSet = session.getCatalogPermissions( false );
        if ( catalogPermSet != null ) {
            for ( CatalogPermissions cp : catalogPermSet ) {
                if ( cp.getCatalogId().equals( catalogId ) ) {
                    result = cp;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns null, not an empty set, when the session has no entry for the catalog. This lets
     * callers tell "no entry" apart from "entry with nothing enabled".
     */
    public static Set<UserPermission> getPermissionSet ( Session session, String catalogId ) throws EspException {
        CatalogPermissions catalogPerms = getCatalogPermissions( session, catalogId );

        Set<UserPermission> enabledPerms = null;
        if ( catalogPerms != null ) {
            enabledPerms = new HashSet<UserPermission>();
            for ( UserPermission up : catalogPerms.getEnabledPermissions() ) {
                enabledPerms.add( up );
            }
        }

        return enabledPerms;
    }

    public static Asset getAssetByPath ( String catalogId, String path ) throws DamEspException {
        return ElasticSearchServer.getAssetByPath( catalogId, path, null );
    }

    /**
     * Passes an empty field-name set, where getAssetByPath passes null. Only the asset id is read
     * from the result, and null is returned when no asset matches.
     */
    public static String getAssetIdByPath( String catalogId, String path ) throws DamEspException {

        String result = null;

        Set<String> fieldNames = new HashSet<String>();

        Asset asset = ElasticSearchServer.getAssetByPath( catalogId, path, fieldNames );

        if ( asset != null )
            result = asset.getAssetId();

        return result;
    }

    /**
     * Builds a query whose single term is assetsById with the one id as its value.
     */
    private static AssetQuery getGetAssetByIdQuery ( String assetId ){

        AssetQuery assetQuery = new AssetQuery( );

        AssetQueryTerm aqt = new AssetQueryTerm();
        aqt.setOperator( QueryOperator.assetsById );
        aqt.setValues( new String[] {assetId} );

        assetQuery.setQueryTerm( aqt );

        return assetQuery;
    }

    /**
     * Fetches one asset by numeric id, restricted to the given field names when the set is
     * non-null. Disk preview attributes are then added through populateDiskPreviewData, and null
     * is returned when no asset has that id.
     */
    public static Asset getAssetById ( String catalogId, long asset_id, Set<String> fieldNames ) throws DamEspException {

        Asset asset = null;

        AssetQuery assetQuery = getGetAssetByIdQuery( String.valueOf( asset_id ) );

        AssetQueryResultOptions resultOptions = new AssetQueryResultOptions();

        if ( fieldNames != null ) {
            resultOptions.setFieldNames( fieldNames.toArray( new String[0] ) );
        }


        AssetQueryResults aqr = ElasticSearchServer.getAssets( catalogId, assetQuery, resultOptions );

        //we know there will be only one asset due to getGetAssetByIdQuery()
        for (Asset firstAsset : aqr.getAssets()) {
            asset = firstAsset;
            break;
        }


        if ( asset != null )
            populateDiskPreviewData( catalogId, asset, fieldNames );

        return asset;
    }

    /**
     * Fills three computed attributes, each only when requested in fieldNames: the still preview
     * bytes, the still preview status, and the AV preview status. The preview folder is the
     * catalog's disk preview path when disk previews are enabled. Otherwise it is a previews
     * subfolder, named after the catalog, under the work folder, created on demand. This default
     * folder is created even when nothing is requested.
     */
    public static void populateDiskPreviewData( String catalogId, Asset asset, Set<String> fieldNames ) throws DamEspException {
        boolean wantStillPreview = fieldNames != null && fieldNames.contains( _previewField );
        boolean wantStillPreviewStatus = fieldNames != null && fieldNames.contains( _stillPreviewStatusField );
        boolean wantAVPreviewStatus = fieldNames != null && fieldNames.contains( _avPreviewStatusField );

        JSONObject stillPreviewStatus = wantStillPreviewStatus ? new JSONObject() : null;
        String previewDir = null;

        DiskPreviewInfo dpi = TemporaryCacheManager.getCachedCatalogInfo( catalogId ).dpi;
        if ( null != dpi && dpi.isDiskPreviewsEnabled() )
            previewDir = dpi.getDiskPreviewPath();

        if (null == previewDir || previewDir.isEmpty() ){
            // use the default location...
            previewDir = GlobalSettingsManager.getWorkFolder( true );
            previewDir = previewDir + File.separator + "previews" + File.separator + TemporaryCacheManager.getCachedCatalogInfo(catalogId).catalogName;
            new File( previewDir).mkdirs();
        }

        if ( null != previewDir ){
            previewDir = resolvePath( previewDir );
        }

        long asset_id = Long.valueOf( asset.getAssetId() );

        if ( wantStillPreview || wantStillPreviewStatus ) {
            File previewFile = PreviewUtils.getStillPreviewFileForRid( asset_id, previewDir );

            byte[] content = null;
            boolean stillPreviewExists = previewFile.exists();
            if ( stillPreviewExists && wantStillPreview ) {
                long filesize = previewFile.length();
                // The limit is 104857600 bytes, so files at or above 100 MiB are never inlined.
                // Their status can still report exists true.
                final int kMaxStillPreviewSize = 1024 * 1024 * 100;
                if ( filesize < kMaxStillPreviewSize ) {
                    // we assume that filesize < Integer.MAX_VALUE
                    content = new byte[(int) filesize];
                    InputStream is = null;
                    try {
                        is = new FileInputStream( previewFile );
                        // A single read must return the whole file. A short read or any error
                        // drops the content, and the preview attribute is then left unset.
                        int bytes = is.read( content );
                        if ( bytes != content.length )
                            content = null;
                    }
                    catch ( Exception e ) {
                        content = null;
                    }
                    finally {
                        FileUtils.closeResource( is );
                    }
                }
            }
            if ( wantStillPreviewStatus ) {
                try {
                    // Produces JSON such as {"exists":true,"url":"/catalog/C1/asset/42/preview"};
                    // when the file is absent, the url key is left out.
                    stillPreviewStatus.put( "exists", stillPreviewExists );
                    if ( stillPreviewExists ) {
                        stillPreviewStatus.put( "url", "/catalog/" + catalogId + "/asset/" + asset_id + "/preview" );
                    }
                    asset.setAttributeValue( _stillPreviewStatusField, stillPreviewStatus.toString() );
                }
                catch ( Exception e ) {
                    PortfolioLog.error( "error adding to JSONObject??", e );
                }
            }
            if ( null != content ) {
                // Preview bytes are sent as Base64 text in the attribute value.
                asset.setAttributeValue( _previewField, Base64.encodeBytes( content ) );
            }
        }

        // Status precedence: pending if the processing engine still has the video queued,
        // otherwise ready when the video preview file exists, otherwise none.
        if ( wantAVPreviewStatus ) {
            AVPreviewStatus previewStatus = AVPreviewStatus.none;
            if ( AssetProcessingEngine.instance().isVideoPreviewPending( catalogId, asset_id ) ) {
                previewStatus = AVPreviewStatus.pending;
            }
            else {
                File f = null;

                if ( previewDir != null )
                {
                    f = PreviewUtils.getVideoPreviewFileForRid( asset_id, previewDir );

                    if ( f != null && f.exists() )
                        previewStatus = AVPreviewStatus.ready;
                }
            }

            asset.setAttributeValue( _avPreviewStatusField, previewStatus.toString() );
        }
    }

    /**
     * Attribute names that callers put in fieldNames to request the computed preview data.
     */
    private static String _previewField = "com.dalveza.portfolio.Preview";
    private static String _stillPreviewStatusField = "com.dalveza.portfolio.stillPreviewStatus";
    private static String _avPreviewStatusField    = "com.dalveza.portfolio.AVPreviewStatus";
    enum AVPreviewStatus {none, pending, ready};

    /**
     * Keeps only directories, for folder-only listings.
     */
    private static final FileFilter directoryFilter = new FileFilter()
    {
        @Override
        public boolean accept( File file )
        {
            return file.isDirectory();
        }
    };

    /**
     * With a path, the path is validated and listed. A UNC path must name a share, so a bare
     * server root is rejected. listFiles returns null when the path is not a readable directory,
     * which is reported as InvalidPath. With a null or empty path, the mounted volumes under
     * /Volumes are listed on macOS, or the file system roots elsewhere.
     */
    public static File[] getFilesInFolder(String parentPath, boolean includeFiles, String[] extensions) throws DamEspException {
        File[] result = null;

        if ( parentPath != null && parentPath.length() > 0 ) {
            //validate parent path
            PortfolioPath portfolioPath = new PortfolioPath( parentPath );
            if ( portfolioPath.getType() == PathType.Invalid )
                throw new DamEspException( FaultCode.InvalidPath, "path '" + portfolioPath.getPath() + "' is not in a valid format" );

            if ( portfolioPath.getType() == PathType.UNC ) {
                PortfolioPath parent = portfolioPath.getParent();
                if ( parent == null || parent.getType() == PathType.Invalid )
                    throw new DamEspException( FaultCode.InvalidPath, "UNC path '" + portfolioPath.getPath() + "' must include a share" );
            }

            File parentFolder = new File( parentPath );

            result = includeFiles ? parentFolder.listFiles() : parentFolder.listFiles( directoryFilter );

            if ( result == null ) {
                throw new DamEspException( FaultCode.InvalidPath, "path '" + portfolioPath.getPath() + "' is not in a valid format" );
            }
        }
        else {
            Boolean isOSX = System.getProperty( "os.name" ).contains( "Mac" );
            if ( isOSX ) {
                File volumesFolder = new File( "/Volumes" );
                result = volumesFolder.listFiles( directoryFilter );
            }
            else {
                result = File.listRoots();
            }
        }
        return result;
    }

    /**
     * Returns null instead of throwing when the path cannot be made canonical, logging the reason
     * at debug level.
     */
    public static String getCanonicalPath( File f )
    {
        try
        {
            return f.getCanonicalPath();
        }
        catch ( SecurityException e )
        {
            PortfolioLog.debug( "Portfolio Server does not have file system security privileges to convert '" + f.getName() + "' to canonical form.", e );
        }
        catch ( IOException e )
        {
            PortfolioLog.debug( "Portfolio Server failed to convert path '" + f.getName() + "' to canonical form.", e );
        }
        return null;
    }

    private static final String PLATFORM_OSX = "PLATFORM_OSX";
    private static final String PLATFORM_WINDOWS = "PLATFORM_WINDOWS";

    /**
     * Lists child folder names for server-side browsing. Unless the server is Windows and the path
     * is a Windows path, the path is first resolved to its native form, and only if that native
     * path exists. For a real parent, the last component of each child's canonical path is
     * returned. For an empty parent, the full absolute paths of the roots or volumes are returned.
     * Children whose canonical path fails are skipped.
     */
    public static String[] getServerFolderNames( String parentPath ) throws DamEspException {
        PortfolioLog.debug( "getServerFolderNames invoked for parentPath '" + parentPath + "'" );

        List<String> result = new ArrayList<String>();
        try {
            PortfolioPath portfolioPath = new PortfolioPath( parentPath );
            if ( !OSUtils.isWin() || portfolioPath.getType() != PathType.Windows ) {
                String nativePath = resolvePath( parentPath );
                if ( nativePath != null && new File( nativePath ).exists() )
                    parentPath = nativePath;
            }

            File[] folders = getFilesInFolder( parentPath, false, null );

            if ( parentPath != null && parentPath.length() > 0 ) {
                for ( File folder : folders ) {
                    String canonicalPath = getCanonicalPath( folder );

                    if ( canonicalPath != null ) {
                        PortfolioPath folderPath = new PortfolioPath( canonicalPath );
                        PortfolioLog.debug( "AssetManager.getServerFolderNames found child folder '" + folderPath.getName() + "' of parent '" + parentPath + "'" );
                        result.add( folderPath.getName() );
                    }
                }
            }
            else {
                for ( File folder : folders ) {
                    if ( folder.isDirectory() ) {
                        PortfolioLog.debug( "AssetManager.getServerFolderNames found root folder '" + folder.getAbsolutePath() + "'" );
                        result.add( folder.getAbsolutePath() );
                    }
                }
            }
        }
        catch ( SecurityException secEx ) {
            PortfolioLog.debug( "Portfolio Server failed to resolve path '" + parentPath + "'", secEx );
            throw new DamEspException( FaultCode.InsufficientPrivileges, "Portfolio Server does not have file system security privileges to read contents of path '" + parentPath + "'" );
        }

        return result.toArray( new String[0] );
    }

    /**
     * Returns two attributes. The host name is left empty if the local host cannot be resolved.
     * The platform is OSX when os.name contains "Mac" and Windows for every other system.
     */
    public static Attribute[] getServerSystemInformation() throws DamEspException {
        Attribute hostName = new Attribute( SystemInformation.hostName.token(), "" );
        try {
            hostName.setValue( InetAddress.getLocalHost().getHostName() );
        }
        catch ( UnknownHostException e ) {
            PortfolioLog.error( "getServerSystemInformation failed to resolve host name.", e );
        }

        Attribute platform = new Attribute( SystemInformation.platform.token(), "" );
        Boolean isOSX = System.getProperty( "os.name" ).contains( "Mac" );
        if ( isOSX ) {
            platform.setValue( PLATFORM_OSX );
        }
        else {
            platform.setValue( PLATFORM_WINDOWS );
        }

        return new Attribute[] { hostName, platform };
    }

    public static final int MAX_LENGTH_MISC_STRING = 249;

    /**
     * Builds a URL-friendly name. The input is lower-cased. Letters, digits, "-", ".", "~", ",",
     * "[", "]" and every character from U+0080 up are kept, and all else becomes "_". For example,
     * "My Photos #7" becomes "my_photos__7". The result has the same length as the input, and
     * distinct names can map to the same result.
     */
    public static String humanReadableNameToUrlName ( String name ) {
        name = name.toLowerCase();

        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < name.length(); i++ ) {
            char c = name.charAt( i );
            // include unreserved characters
            if ( ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' ) || ( c >= '0' && c <= '9' ) ||
                        c == '-' || c == '.' || c == '~' )
            {
                // nothing to do
            }
            // include sub-delims
            else if ( c == ',' || c == '[' || c == ']' )
            {
                // nothing to do
            }
            // keep non-ASCII characters
            else if ( c >= '\u0080' )
            {
                // nothing to do
            }
            else
            {
                c = '_';
            }

            sb.append( c );
        }
        return sb.toString();
    }

    /**
     * Parses an optional userAccess array of {"id": string, "enabled": boolean} objects into a
     * map. If the array is missing or empty, the result is null, not an empty map. Any malformed
     * element fails the whole call with InvalidParameters. When an id repeats, the later element's
     * value wins.
     */
    public static Map<String, Boolean> jsonToUserAccessMap ( org.codehaus.jettison.json.JSONObject json ) throws DamEspException {
        Map<String, Boolean> userAccess = null;
        JSONArray jsonUserAccess = json.optJSONArray( "userAccess" );

        if ( jsonUserAccess != null && jsonUserAccess.length() > 0 ) {
            userAccess = new HashMap<String, Boolean>();

            for ( int i = 0; i < jsonUserAccess.length(); ++i ) {
                org.codehaus.jettison.json.JSONObject oneUser = jsonUserAccess.optJSONObject( i );
                if ( oneUser == null ) {
                    throw new DamEspException( FaultCode.InvalidParameters, "userAccess array contains non-object element" );
                }

                String userId = oneUser.optString( "id", null );
                if ( userId == null ) {
                    throw new DamEspException( FaultCode.InvalidParameters, "userAccess array element does not contain id value or id value is not a string" );
                }

                boolean enabled = false;
                try {
                    enabled = oneUser.getBoolean( "enabled" );
                }
                catch ( JSONException e ) {
                    throw new DamEspException( FaultCode.InvalidParameters, "userAccess array element does not contain enabled value of enabled value is not boolean" );
                }
                userAccess.put( userId, enabled );
            }
        }
        return userAccess;
    }

    /**
     * Counts every ZIP entry, including directory entries. It appends the first entry's name to
     * firstFilename only when the buffer is empty on entry, so a caller that passes a non-empty
     * buffer gets no name. Open and read failures are converted to DamEspException.
     */
    public static int numberOfFilesInArchive( File archive, StringBuffer firstFilename ) throws DamEspException {
        int nFilesInArchive = 0;
        try {
            ZipFile zipFile = new ZipFile( archive );

            Enumeration<ZipArchiveEntry> e = zipFile.getEntries();
            while ( e.hasMoreElements() ) {
                nFilesInArchive++;

                ZipArchiveEntry entry = e.nextElement();
                if ( firstFilename.length() == 0 ) {
                    firstFilename.append( entry.getName() );
                }
            }
            zipFile.close();
            return nFilesInArchive;
        }
        catch ( Exception e ) {
            throw DamEspException.damEspExceptionForException( e );
        }
    }
}
