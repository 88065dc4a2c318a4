/*
 * Exposes the server's identity and administration operations as a session bean: media engines,
 * roles, catalogs, users, watch folders, metadata and field definitions, XMP namespaces and single
 * sign-on. Each public method takes the caller's input and delegates it along one of two paths.
 * Most catalog and user methods resolve the session id to Credentials through SessionFactory and
 * run a small inner-class facade method, whose doTransaction forwards to the shared
 * IdentityManager. The other methods hand an Invocable from the implementation package to
 * UnmanagedTransactionMethodWrapper, which turns a DamEspException into an EspException carrying
 * only its fault code and always clears the DB handle. A few methods need no session and run their
 * facade method with null credentials.
 */
package dalveza.portfolio.server.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;
import dalveza.esp.license.ProductId;
import dalveza.esp.util.ProductImplLookup;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogType;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FileSystemObject;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.KeySpecification;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.UploadSettings;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.implementation.AddCustomXmpNamespaceDefinitions;
import dalveza.portfolio.server.implementation.AddFieldDefinitions;
import dalveza.portfolio.server.implementation.AddMetadataDefinitions;
import dalveza.portfolio.server.implementation.AddNestedPredefinedValues;
import dalveza.portfolio.server.implementation.AddOrRemovePredefinedValues;
import dalveza.portfolio.server.implementation.AddOrUpdateMetadataMappings;
import dalveza.portfolio.server.implementation.AddWatchFolder;
import dalveza.portfolio.server.implementation.ChangeNestedPredefinedValue;
import dalveza.portfolio.server.implementation.DeleteNestedPredefinedValues;
import dalveza.portfolio.server.implementation.GetCatalogingOptions;
import dalveza.portfolio.server.implementation.GetCustomXmpNamespaceDefinitions;
import dalveza.portfolio.server.implementation.GetExclusionInfo;
import dalveza.portfolio.server.implementation.GetFetchCatalogImportStatus;
import dalveza.portfolio.server.implementation.GetFieldDefinitions;
import dalveza.portfolio.server.implementation.GetIngestConfig;
import dalveza.portfolio.server.implementation.GetMetadataDefinitions;
import dalveza.portfolio.server.implementation.GetMetadataMappings;
import dalveza.portfolio.server.implementation.GetServerFolderContents;
import dalveza.portfolio.server.implementation.GetSingleSignonAccountName;
import dalveza.portfolio.server.implementation.GetTotalAssetCount;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.ImportFetchCatalog;
import dalveza.portfolio.server.implementation.ListFetchCatalogsForImport;
import dalveza.portfolio.server.implementation.ListKnownXmpNamespaces;
import dalveza.portfolio.server.implementation.Logout;
import dalveza.portfolio.server.implementation.MoveNestedPredefinedValue;
import dalveza.portfolio.server.implementation.RemoveAllPredefinedValues;
import dalveza.portfolio.server.implementation.RemoveCustomXmpNamespaceDefinitions;
import dalveza.portfolio.server.implementation.RemoveFieldDefinitions;
import dalveza.portfolio.server.implementation.RemoveMetadataDefinitions;
import dalveza.portfolio.server.implementation.RemoveMetadataMappings;
import dalveza.portfolio.server.implementation.SetDiskPreviewInfo;
import dalveza.portfolio.server.implementation.SetExclusionInfo;
import dalveza.portfolio.server.implementation.SetIngestConfig;
import dalveza.portfolio.server.implementation.SetSingleSignonCredentials;
import dalveza.portfolio.server.implementation.UpdateCatalogingOptions;
import dalveza.portfolio.server.implementation.UpdateDefaultUploadSettings;
import dalveza.portfolio.server.implementation.UpdateFieldDefinitions;
import dalveza.portfolio.server.implementation.UpdateMetadataDefinitions;
import dalveza.portfolio.server.manager.IdentityManager;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.manager.MediaEngineManager;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PKEUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Session Bean implementation class IdentityFacade
 */
public class IdentityFacade extends EspSessionBean implements IdentityFacadeIF
{
	private static final long		serialVersionUID			= 7142725223846990518L;

	/**
	 * One IdentityManager per bean instance, shared by every facade method class below. Those
	 * classes are non-static inner classes, so each doTransaction reaches this field through its
	 * enclosing IdentityFacade rather than holding a manager of its own.
	 */
	private IdentityManager			identityManager = new IdentityManager();
	/**
	 * Read only by ListMediaEnginesFacadeMethod, which uses it as the source of engines when the
	 * media engine product is not licensed; the licensed path goes through identityManager
	 * instead.
	 */
	private MediaEngineManager		mediaEngineManager = new MediaEngineManager();

	public IdentityFacade()
	{
	    super();
	}

	/**
	 * The session id is turned into Credentials here, at construction time, before any transaction
	 * starts. The same holds for every method built on a facade method class. The result of invoke
	 * is cast to the declared set type without any runtime check of its element type.
	 */
	public Set<MediaEngine> listMediaEngines(String sessionId) throws EspException
	{
		ListMediaEnginesFacadeMethod m = new ListMediaEnginesFacadeMethod(
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (Set<MediaEngine>) m.invoke();
	}
	
	/**
	 * Returns the set that IdentityManager.addMediaEngines produces, not the array passed in. The
	 * engines array is handed over by reference.
	 */
	public Set<MediaEngine> addMediaEngines(MediaEngine[] engines, String sessionId) throws EspException
	{
		AddMediaEnginesFacadeMethod m = new AddMediaEnginesFacadeMethod(engines,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (Set<MediaEngine>) m.invoke();
	}

	/**
	 * The facade method returns null and the result of invoke is ignored, so the caller learns of
	 * failure only through an EspException.
	 */
	public void deleteMediaEngines(MediaEngine[] engines, String sessionId) throws EspException
	{
		DeleteMediaEnginesFacadeMethod m = new DeleteMediaEnginesFacadeMethod(engines,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		m.invoke();
	}

	public void updateMediaEngines(MediaEngine[] engines, String sessionId) throws EspException
	{
		UpdateMediaEnginesFacadeMethod m = new UpdateMediaEnginesFacadeMethod(engines,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		m.invoke();
	}

	
	/**
	 * Lists roles under the caller's credentials. The unchecked cast relies on
	 * ListRolesFacadeMethod producing a Set of Role.
	 */
	public Set<Role> listRoles(String sessionId) throws EspException
	{
		ListRolesFacadeMethod m = new ListRolesFacadeMethod(
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (Set<Role>) m.invoke();
	}

	/**
	 * Takes no session id. The facade method is built with null credentials, so the role lookup by
	 * name runs without resolving any session first.
	 */
	public Role getRoleForName(String name) throws EspException {
		GetRoleForNameMethod m = new GetRoleForNameMethod(name);
		return (Role) m.invoke();
	}


	/**
	 * Both permission arrays reach IdentityManager.updateRole together in one facade call, so
	 * enabling and disabling for the named role are handled inside the same doTransaction run.
	 */
	public void updateRole(String roleName, UserPermission[] enabledPerms, UserPermission[] disabledPerms, String sessionId) throws EspException
	{
		UpdateRoleFacadeMethod m = new UpdateRoleFacadeMethod(roleName, enabledPerms, disabledPerms,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		m.invoke();
	}

	public Set<String> listMediaScripts(String sessionId) throws EspException
	{
		ListMediaScriptsFacadeMethod m = new ListMediaScriptsFacadeMethod(
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (Set<String>) m.invoke();
	}
	
	/**
	 * Unlike most methods of this bean, the session id is the first parameter here. The catalog
	 * name is passed on to IdentityManager unchanged.
	 */
	public Set<String> listMediaScriptsForCatalog(String sessionId, String catalogName) throws EspException
	{
		ListMediaScriptsForCatalogFacadeMethod m = new ListMediaScriptsForCatalogFacadeMethod(catalogName,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (Set<String>) m.invoke();
	}
	
	/**
	 * All three arrays go to IdentityManager.updateMediaScriptsForCatalogs in a single call, so
	 * every catalog named receives the same lists of scripts to enable and to disable.
	 */
	public void updateMediaScriptsForCatalogs(String sessionId, String[] catalogNames, String[] scriptsToEnable, String[] scriptsToDisable) throws EspException
	{
		UpdateMediaScriptsForCatalogsFacadeMethod m = new UpdateMediaScriptsForCatalogsFacadeMethod(catalogNames, scriptsToEnable, scriptsToDisable,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		m.invoke();
	}
	
	/**
	 * Returns the Catalog that IdentityManager.createCatalog returns, not the argument, so callers
	 * should use the returned object afterwards.
	 */
	public Catalog createCatalog(Catalog cat, String sessionId) throws EspException 
	{
		CreateCatalogFacadeMethod m = new CreateCatalogFacadeMethod(cat,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (Catalog) m.invoke();
	}


	/**
	 * The session id comes first here, unlike createUsers below. Only the User object is handed
	 * on; the returned User is whatever IdentityManager.createUser produces.
	 */
	public User createUser(String sessionId, User u) throws EspException
	{
		CreateUserFacadeMethod m = new CreateUserFacadeMethod(u, 
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (User) m.invoke();
	}

	/**
	 * A null array is accepted: CreateUsersFacadeMethod turns it into an empty list before
	 * IdentityManager sees it, so the manager always receives a list.
	 */
	public Set<User> createUsers(User[] users, String sessionId) throws EspException 
	{
		CreateUsersFacadeMethod m = new CreateUsersFacadeMethod(users, 
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (Set<User>) m.invoke();
	}

	public void deleteCatalog(String catalogName, String sessionId)	throws EspException
	{
		DeleteCatalogFacadeMethod m = new DeleteCatalogFacadeMethod(catalogName,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		m.invoke();
	}

	/**
	 * Forwards both sets unchanged. DeleteUsersFacadeMethod adds a fixed true flag that callers of
	 * this method cannot change.
	 */
	public void deleteUsers(Set<String> userNames, Set<String> cleanupTokens, String sessionId) throws EspException 
	{
		DeleteUsersFacadeMethod m = new DeleteUsersFacadeMethod(userNames, cleanupTokens,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		m.invoke();
	}

	/**
	 * The Integer from invoke is unboxed into the int return value, so a null result from the
	 * facade method would throw NullPointerException at this point.
	 */
	public int getAssetCount(String catalogName, String sessionId) throws EspException
	{
		GetAssetCountFacadeMethod m = new GetAssetCountFacadeMethod(catalogName,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (Integer) m.invoke();
	}

	/**
	 * Counts assets across the server rather than in one catalog, through the GetTotalAssetCount
	 * invocable. The wrapper converts a DamEspException and clears the DB handle even when the
	 * count fails.
	 */
	public int getTotalAssetCount(String sessionId) throws EspException
	{
		return new UnmanagedTransactionMethodWrapper<Integer>()
			.execute(new GetTotalAssetCount(sessionId));
	}

	/**
	 * detailTokens are passed unchanged to IdentityManager.getCatalogDetails, which decides what
	 * each token means. The returned Catalog is the manager's result.
	 */
	public Catalog getCatalogDetails(String catalogName, CatalogDetail[] detailTokens, String sessionId) throws EspException
	{
		GetCatalogDetailsFacadeMethod m = new GetCatalogDetailsFacadeMethod(catalogName, detailTokens,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (Catalog) m.invoke();
	}

	/**
	 * Looks the catalog up by name, whereas setDiskPreviewInfo below takes a catalog id.
	 */
	public DiskPreviewInfo getDiskPreviewInfo(String catalogName, String sessionId) throws EspException
	{
		GetDiskPreviewInfoFacadeMethod m = new GetDiskPreviewInfoFacadeMethod(catalogName,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (DiskPreviewInfo) m.invoke();
	}

    /**
     * Unlike the credential-based methods, the raw session id is carried into GetSeatCountMethod
     * and validated inside its doTransaction instead of being turned into Credentials here.
     */
    public int getSeatCount(String sessionId) throws EspException
    {
        GetSeatCountMethod m = new GetSeatCountMethod(sessionId);
        return (Integer) m.invoke();
    }
  
	public Set<Catalog> listCatalogs(String sessionId) throws EspException 
	{
		ListCatalogsFacadeMethod m = new ListCatalogsFacadeMethod(
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (Set<Catalog>) m.invoke();
	}

	public Set<CatalogType> listCatalogTypes(String locale, String sessionId) throws EspException 
	{
		ListCatalogTypesFacadeMethod m = new ListCatalogTypesFacadeMethod(locale,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (Set<CatalogType>) m.invoke();
	}

	public Set<String> listSqlDatabases(String driver, String host, int port,
			String username, String password, String sessionId)
			throws EspException
	{
		return new HashSet<String>();
	}

	public Set<String> listSqlDrivers(String sessionId) throws EspException 
	{
		return new HashSet<String>();
	}

	/**
	 * The catalog name and userDataToReturn are both handed to IdentityManager.listUsers
	 * unchanged; the manager decides which user data to fill in.
	 */
	public Set<User> listUsers(String catalogName, String[] userDataToReturn, String sessionId) throws EspException 
	{
		ListUsersFacadeMethod m = new ListUsersFacadeMethod(catalogName, userDataToReturn,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (Set<User>) m.invoke();
	}

	/**
	 * The demo-mode check runs before the login facade method is built, so if it throws, no login
	 * is attempted. The facade method carries null credentials because there is no session yet;
	 * the String result comes from IdentityManager.login.
	 */
	public String login(String userName, String password) throws EspException 
	{
		ManagerUtils.doCheckDemoMode();
	    
	    LoginFacadeMethod m = new LoginFacadeMethod(userName, password);
	    return (String) m.invoke();
	}

	/**
	 * Uses the wrapper path, so the DB handle is cleared after Logout runs, whether it succeeds or
	 * fails.
	 */
	public void logout(String sessionId) throws EspException
	{
		new UnmanagedTransactionMethodWrapper<Void>()
			.execute(new Logout(sessionId));
	}

	/**
	 * doCreate and the DiskPreviewInfo object are forwarded to SetDiskPreviewInfo as given. The
	 * catalog is identified by id here, not by name.
	 */
	public void setDiskPreviewInfo(String sessionId, String catalogId, DiskPreviewInfo dpi, boolean doCreate) throws EspException
	{
		new UnmanagedTransactionMethodWrapper<Void>()
			.execute(new SetDiskPreviewInfo(sessionId, catalogId, dpi, doCreate));
	}
	
	/**
	 * Not tied to any catalog: only the session id and the settings object reach
	 * UpdateDefaultUploadSettings.
	 */
	public void updateDefaultUploadSettings(String sessionId, UploadSettings uploadSettings) throws EspException
	{
		new UnmanagedTransactionMethodWrapper<Void>()
			.execute(new UpdateDefaultUploadSettings(sessionId, uploadSettings));
	}


	/**
	 * The outer catch applies the same fault-code conversion as the wrapper, so any
	 * DamEspException that reaches this level is also reported as an EspException holding only its
	 * fault code string.
	 */
	public CatalogingOptions getCatalogingOptions(String sessionId, String catalogId) throws EspException, RemoteException
	{
		try {
			return new UnmanagedTransactionMethodWrapper<CatalogingOptions>()
					.execute(new GetCatalogingOptions(sessionId, catalogId));
		} catch (DamEspException e) {
			throw new EspException(e.getFaultCode().toString());
		}
	}


	/**
	 * Forwards the whole CatalogingOptions object for the catalog id; no fields are merged or
	 * checked here.
	 */
	public void updateCatalogingOptions(String sessionId, String catalogId, CatalogingOptions catalogingOptions) throws EspException
	{
		new UnmanagedTransactionMethodWrapper<Void>()
			.execute(new UpdateCatalogingOptions(sessionId, catalogId, catalogingOptions));
	}

	
	/**
	 * Same shape as getCatalogingOptions: the wrapper runs the invocable, and the outer catch
	 * converts any DamEspException that reaches it.
	 */
	public ExclusionInfo getExclusionInfo(String sessionId, String catalogId) throws EspException
	{
		try {
			return new UnmanagedTransactionMethodWrapper<ExclusionInfo>()
				.execute(new GetExclusionInfo(sessionId, catalogId));
		} catch (DamEspException e) {
			throw new EspException(e.getFaultCode().toString());
		}
	}


	public void setExclusionInfo(String sessionId, String catalogId, ExclusionInfo exclusionInfo) throws EspException
	{
		new UnmanagedTransactionMethodWrapper<Void>()
			.execute(new SetExclusionInfo(sessionId, catalogId, exclusionInfo));
	}


	/**
	 * getPredefinedValues is passed to GetIngestConfig unchanged. Failures arrive as an
	 * EspException built from the fault code.
	 */
	public IngestConfig getIngestConfig(String sessionId, String catalogId, boolean getPredefinedValues) throws EspException, RemoteException
	{
		try {
			return new UnmanagedTransactionMethodWrapper<IngestConfig>()
				.execute(new GetIngestConfig(sessionId, catalogId, getPredefinedValues));
		} catch (DamEspException e) {
			throw new EspException(e.getFaultCode().toString());
		}
	}


	public void setIngestConfig(String sessionId, String catalogId, IngestConfig ingestConfig) throws EspException
	{
		Void m = new UnmanagedTransactionMethodWrapper<Void>()
			.execute(new SetIngestConfig(sessionId, catalogId, ingestConfig));
	}

	/**
	 * Serving runs through IdentityManager with the caller's credentials. This method returns
	 * nothing, so success is signalled only by the absence of an exception.
	 */
	public void serveCatalog(String catalogName, String sessionId) throws EspException 
	{
		ServeCatalogFacadeMethod m = new ServeCatalogFacadeMethod(catalogName,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		m.invoke();
	}

	/**
	 * The counterpart of serveCatalog, with the same credential resolution and the same null
	 * facade result.
	 */
	public void unserveCatalog(String catalogName, String sessionId) throws EspException 
	{
		UnserveCatalogFacadeMethod m = new UnserveCatalogFacadeMethod(catalogName,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		m.invoke();
	}

	/**
	 * Needs no session. The facade method runs with null credentials, so this user list is
	 * available without logging in.
	 */
	public Set<User> listUsersForCatalogNoLogin(String catalogName) throws EspException
	{
		ListUsersForCatalogNoLoginFacadeMethod m = new ListUsersForCatalogNoLoginFacadeMethod(catalogName);
		return (Set<User>) m.invoke();
	}

	/**
	 * No session is required. The guids list and catalog name go to
	 * IdentityManager.getLevelsForUserGuidsNoLogin under null credentials, and its collection is
	 * returned after an unchecked cast.
	 */
	public Collection<String> getLevelsForUserGuidsNoLogin(List<String> userGuids, String catalogName) throws EspException
	{
		GetLevelsForUserGuidsNoLoginFacadeMethod m = new GetLevelsForUserGuidsNoLoginFacadeMethod(userGuids, catalogName);
		return (Collection<String>) m.invoke();
	}

    /**
     * Takes no arguments and no session, and runs IdentityManager.updateCatalogsNoLogin under null
     * credentials.
     */
    public void updateCatalogsNoLogin() throws EspException
    {
        UpdateCatalogsNoLoginFacadeMethod m = new UpdateCatalogsNoLoginFacadeMethod();
        m.invoke();
    }
    
    /**
     * Returns nothing. The outcome shows only in whether IdentityManager.verifyCredentials throws
     * an EspException; unlike login, no session id is produced.
     */
    public void verifyCredentials(String userName, String password) throws EspException
    {
        VerifyCredentialsFacadeMethod m = new VerifyCredentialsFacadeMethod(userName, password);
        m.invoke();
    }
    
    /**
     * The whole array is applied in one IdentityManager call under the caller's credentials.
     */
    public void addOrUpdateUserCatalogInfo(UserCatalogInfo[] infos, String sessionId) throws EspException
    {
        AddOrUpdateUserCatalogInfoFacadeMethod m = new AddOrUpdateUserCatalogInfoFacadeMethod(infos, SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
        m.invoke();
    }

	/**
	 * Credentials are resolved into a local first and passed as the first constructor argument,
	 * matching the parameter order of IdentityManager.setUserAsCatalogAdmin.
	 */
	public void setUserAsCatalogAdmin(String sessionId, String catalogId, String username) throws EspException
	{
		Credentials creds = SessionFactory.getInstance().getCredentialsForSessionId(sessionId);
		SetUserAsCatalogAdminFacadeMethod m = new SetUserAsCatalogAdminFacadeMethod(creds, catalogId, username);
		m.invoke();
	}

    /**
     * Returns per-user catalog information for all named catalogs in one set, as
     * IdentityManager.getUserCatalogInfoForCatalogs builds it.
     */
    public Set<UserCatalogInfo> getUserCatalogInfoForCatalogs(String[] catalogNames, String sessionId) throws EspException
    {
        GetUserCatalogInfoForCatalogsFacadeMethod m = new GetUserCatalogInfoForCatalogsFacadeMethod(catalogNames, SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
        return (Set<UserCatalogInfo>) m.invoke();
    }
    
    /**
     * Removes the named users from one catalog in a single facade call; the user names array is
     * passed through unchanged.
     */
    public void removeUsersFromCatalog(String catalogName, String[] userNames, String sessionId) throws EspException
    {
        RemoveUsersFromCatalogFacadeMethod m = new RemoveUsersFromCatalogFacadeMethod(catalogName, userNames, SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
        m.invoke();
    }
    
    /**
     * Returns the set from IdentityManager.updateUsers rather than the input array.
     */
    public Set<User> updateUsers(User[] users, String sessionId) throws EspException
    {
        UpdateUsersFacadeMethod m = new UpdateUsersFacadeMethod(users, SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
        return (Set<User>) m.invoke();
    }

	/**
	 * Returns the Catalog produced by IdentityManager.updateDatabase, not the argument.
	 */
	public Catalog updateDatabase(String sessionId, Catalog catalog) throws EspException
	{
		UpdateDatabaseFacadeMethod m = new UpdateDatabaseFacadeMethod(catalog, SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (Catalog) m.invoke();
	}

	/**
	 * Both flags are forwarded to IdentityManager.verifyFolder, and its String result is returned
	 * unchanged.
	 */
	public String verifyFolder(String sessionId, String path, boolean doCreate, boolean doReturnInternalPath) throws EspException
	{
		VerifyFolderFacadeMethod m = new VerifyFolderFacadeMethod(path, doCreate, doReturnInternalPath, SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		return (String) m.invoke();
	}

	/**
	 * Unlike the neighbouring methods, AddWatchFolder is invoked directly and not through
	 * UnmanagedTransactionMethodWrapper, so neither the wrapper's fault-code conversion nor its
	 * DB.clearHandle call applies at this level. The final true argument is fixed.
	 */
	public void addWatchFolder(String sessionId, String catalogName, WatchFolder rootFolder, boolean doCreate) throws EspException 
	{
		// Starts as null and is set only when the cache lookup succeeds. Otherwise the method
		// throws before AddWatchFolder is built.
		String catalogId = null;
		try {
			// The catalog name is resolved to its guid from TemporaryCacheManager's cache. If the
			// lookup returns null, reading catalogGuid throws NullPointerException, which the
			// catch below wraps like any other failure.
			TemporaryCacheManager.CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfoByName(catalogName);
			catalogId = info.catalogGuid;
		} catch (Exception e) {
			// Every lookup failure, checked or unchecked, becomes an EspException that wraps the
			// original cause.
			throw new EspException(e);
		}
		(new AddWatchFolder(sessionId, catalogId, rootFolder, doCreate, true)).invoke();
	}

	/**
	 * Takes the catalog name and hands it to IdentityManager through the facade path, whereas
	 * addWatchFolder resolves the name to an id itself.
	 */
	public void removeWatchFolder(String sessionId, String catalogName, String path) throws EspException 
	{
		RemoveWatchFolderFacadeMethod m = new RemoveWatchFolderFacadeMethod(catalogName, path,
				SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
		m.invoke();
	}

	/**
	 * Needs neither a session nor credentials. The invalidation is a static MediaEngineManager
	 * call, not one made through this bean's mediaEngineManager field.
	 */
	public void invalidateMediaEngineCache() throws EspException
	{
		InvalidateMediaEngineCacheFacadeMethod m = new InvalidateMediaEngineCacheFacadeMethod();
		m.invoke();
	}

    public String[] getServerFolderNames(String sessionId, String parentPath) throws EspException
	{
		// Not tied to a particular catalog, just need to be logged in...
		SessionFactory.getInstance().getSession(sessionId);
		// Runs without the wrapper, so no DB handle is cleared and no DamEspException conversion
		// happens here.
		return ImplementationUtils.getServerFolderNames(parentPath);
	}

    public FileSystemObject[] getServerFolderContents(String sessionId, String parentFolder, Boolean showFiles, String[] fileSuffixes) throws EspException
	{
	    // The invocable runs directly, without the wrapper, and checks the session itself from the
	    // id it is given.
	    Set<FileSystemObject> contents = new GetServerFolderContents(sessionId, parentFolder, showFiles, fileSuffixes).invoke();
	    // The set is copied into a new array sized by toArray, so an empty set gives an empty
	    // array, and element order follows the set's iteration order.
	    return contents.toArray(new FileSystemObject[0]);
	}

    public Attribute[] getServerSystemInformation(String sessionId) throws EspException
	{
    	// Any logged in user can see this
    	SessionFactory.getInstance().getSession(sessionId);
	    // No catalog or credentials are involved; only the session lookup above comes before this
	    // call.
	    return ImplementationUtils.getServerSystemInformation();
	}
    
    /**
     * Simple wrapper for running an Invocable as an unmanaged transaction
     * @param <T> the type of the return value
     */
    private static class UnmanagedTransactionMethodWrapper<T>
    {
    	/**
    	 * Runs the invocable once and returns its result. A DamEspException is replaced by a new
    	 * EspException built from its fault code's string form, so the original message and stack
    	 * trace do not reach the caller. The finally block clears the DB handle on success, on
    	 * that converted failure and on any other exception.
    	 */
    	public T execute(Invocable<T> invocable) throws EspException {
			try {
				return invocable.invoke();
			} catch (DamEspException e) {
				throw new EspException(e.getFaultCode().toString());
			} finally {
				DB.clearHandle();
			}
		}
    }

    /**
     * Metadata definitions take no catalog id, unlike the metadata mappings below, which are
     * scoped to one catalog.
     */
    public Set<MetadataDefinition> getMetadataDefinitions(String sessionId) throws EspException
    {
		return new UnmanagedTransactionMethodWrapper<Set<MetadataDefinition>>()
			.execute(new GetMetadataDefinitions(sessionId));
    }

	/**
	 * Returns the set that AddMetadataDefinitions produces after adding, not the input array.
	 */
	public Set<MetadataDefinition> addMetadataDefinitions(String sessionId, MetadataDefinition[] newDefinitions) throws EspException 
	{
		return new UnmanagedTransactionMethodWrapper<Set<MetadataDefinition>>()
			.execute(new AddMetadataDefinitions(sessionId, newDefinitions));
	}

	/**
	 * Definitions are removed by id strings; nothing is returned, so success is signalled only by
	 * the absence of an exception.
	 */
	public void removeMetadataDefinitions(String sessionId, String[] definitionIds) throws EspException 
	{
		new UnmanagedTransactionMethodWrapper<Void>()
			.execute(new RemoveMetadataDefinitions(sessionId, definitionIds));
	}

	/**
	 * The whole array of definitions is sent in one UpdateMetadataDefinitions run.
	 */
	public void updateMetadataDefinitions(String sessionId, MetadataDefinition[] definitions) throws EspException
	{
		new UnmanagedTransactionMethodWrapper<Void>()
			.execute(new UpdateMetadataDefinitions(sessionId, definitions));
	}

	/**
	 * Reads the mappings for one catalog id through the wrapper.
	 */
	public Set<MetadataMapping> getMetadataMappings(String sessionId, String catalogId) throws EspException
	{
		return new UnmanagedTransactionMethodWrapper<Set<MetadataMapping>>()
				.execute(new GetMetadataMappings(sessionId, catalogId));
	}

	/**
	 * The mappings go as one array. Whether each mapping is added or updated is decided inside
	 * AddOrUpdateMetadataMappings.
	 */
	public void addOrUpdateMetadataMappings(String sessionId, String catalogId, MetadataMapping[] mappings)	throws EspException
	{
		new UnmanagedTransactionMethodWrapper<Void>()
			.execute(new AddOrUpdateMetadataMappings(sessionId, catalogId, mappings));
	}

	/**
	 * Takes full MetadataMapping objects, not ids, and removes them for the given catalog id.
	 */
	public void removeMetadataMappings(String sessionId, String catalogId, MetadataMapping[] mappings) throws EspException
	{
		new UnmanagedTransactionMethodWrapper<Void>()
			.execute(new RemoveMetadataMappings(sessionId, catalogId, mappings));
	}

	/**
	 * Custom XMP namespace definitions take no catalog id: none of the XMP calls in this bean are
	 * scoped to a catalog.
	 */
	public List<NamespaceDefinition> getCustomXmpNamespaceDefinitions(String sessionId) throws EspException
	{
		return new UnmanagedTransactionMethodWrapper<List<NamespaceDefinition>>()
				.execute(new GetCustomXmpNamespaceDefinitions(sessionId));
	}

	/**
	 * Returns the list that AddCustomXmpNamespaceDefinitions produces, which the caller should use
	 * in place of its input list.
	 */
	public List<NamespaceDefinition> addCustomXmpNamespaceDefinitions(String sessionId, List<NamespaceDefinition> defs) throws EspException
	{
		return new UnmanagedTransactionMethodWrapper<List<NamespaceDefinition>>()
				.execute(new AddCustomXmpNamespaceDefinitions(sessionId, defs));
	}

	/**
	 * Returns a List, so the order produced by ListKnownXmpNamespaces reaches the caller
	 * unchanged.
	 */
	public List<NamespaceDefinition> listKnownXmpNamespaces(String sessionId) throws EspException
	{
		return new UnmanagedTransactionMethodWrapper<List<NamespaceDefinition>>()
				.execute(new ListKnownXmpNamespaces(sessionId));
	}

	/**
	 * fieldNames and the Boolean getPredefinedValues are passed through unchanged. Because the
	 * flag is a Boolean, a null value reaches GetFieldDefinitions as null.
	 */
	public Set<FieldDefinition> getFieldDefinitions(String sessionId, String catalogId, String[] fieldNames, Boolean getPredefinedValues) throws EspException, RemoteException
	{
		try {
			return new UnmanagedTransactionMethodWrapper<Set<FieldDefinition>>()
				.execute(new GetFieldDefinitions(sessionId, catalogId, fieldNames, getPredefinedValues));
		} catch (DamEspException e) {
			throw new EspException(e.getFaultCode().toString());
		}
	}

	/**
	 * The fourth argument to AddFieldDefinitions is fixed to false here; callers of this method
	 * cannot set it.
	 */
	public List<FieldDefinition> addFieldDefinitions(String sessionId, String catalogId, FieldDefinition[] fds)
			throws EspException, RemoteException
	{
		try {
			return new UnmanagedTransactionMethodWrapper<List<FieldDefinition>>()
				.execute(new AddFieldDefinitions(sessionId, catalogId, fds, false));
		} catch (DamEspException e) {
			throw new EspException(e.getFaultCode().toString());
		}
	}

	/**
	 * Fields are removed by id within one catalog. The outer catch gives the same fault-code
	 * conversion as the wrapper.
	 */
	public void removeFieldDefinitions(String sessionId, String catalogId, String[] fieldIds) throws EspException, RemoteException
	{
		try {
			new UnmanagedTransactionMethodWrapper<Void>()
				.execute(new RemoveFieldDefinitions(sessionId, catalogId, fieldIds));
		} catch (DamEspException e) {
			throw new EspException(e.getFaultCode().toString());
		}
	}

	/**
	 * The whole array of field definitions is sent in one UpdateFieldDefinitions run for the
	 * catalog id.
	 */
	public void updateFieldDefinitions(String sessionId, String catalogId, FieldDefinition[] fds) throws EspException, RemoteException
	{
		try {
			new UnmanagedTransactionMethodWrapper<Void>()
				.execute(new UpdateFieldDefinitions(sessionId, catalogId, fds));
		} catch (DamEspException e) {
			throw new EspException(e.getFaultCode().toString());
		}
	}

	/**
	 * The values to add and the values to remove go to one AddOrRemovePredefinedValues run for a
	 * single field definition id.
	 */
	public void addOrRemovePredefinedValues(String sessionId, String catalogId, String fieldDefinitionId, String[] addPredefinedValues, String[] removePredefinedValues) throws EspException, RemoteException
	{
		try {
			new UnmanagedTransactionMethodWrapper<Void>()
				.execute(new AddOrRemovePredefinedValues(sessionId, catalogId, fieldDefinitionId, addPredefinedValues, removePredefinedValues));
		} catch (DamEspException e) {
			throw new EspException(e.getFaultCode().toString());
		}
	}

	/**
	 * Takes an array of field ids, so predefined values can be cleared for several fields of one
	 * catalog in a single run.
	 */
	public void removeAllPredefinedValues(String sessionId, String catalogId, String[] fdsfieldIds) throws EspException, RemoteException
	{
		try {
			new UnmanagedTransactionMethodWrapper<Void>()
				.execute(new RemoveAllPredefinedValues(sessionId, catalogId, fdsfieldIds));
		} catch (DamEspException e) {
			throw new EspException(e.getFaultCode().toString());
		}
	}

	/**
	 * The new values and parentId are passed to AddNestedPredefinedValues for one field
	 * definition; the returned list is that invocable's result.
	 */
	public List<NestedValue> addNestedPredefinedValues(String sessionId, String catalogId, String fieldDefinitionId, List<NestedValue> newValueList, String parentId) throws EspException, RemoteException
	{
		try {
			return new UnmanagedTransactionMethodWrapper<List<NestedValue>>()
				.execute(new AddNestedPredefinedValues(sessionId, catalogId, fieldDefinitionId, newValueList, parentId));
		} catch (DamEspException e) {
			throw new EspException(e.getFaultCode().toString());
		}
	}

	/**
	 * Changes one nested value, picked by nestedValueId within the field definition, passing
	 * newName through unchanged.
	 */
	public void changeNestedPredefinedValue(String sessionId, String catalogId, String fieldDefinitionId, String nestedValueId, String newName) throws EspException, RemoteException
	{
		try {
			new UnmanagedTransactionMethodWrapper<Void>()
				.execute(new ChangeNestedPredefinedValue(sessionId, catalogId, fieldDefinitionId, nestedValueId, newName));
		} catch (DamEspException e) {
			throw new EspException(e.getFaultCode().toString());
		}
	}

	/**
	 * Passes newParentId for one nested value, picked by nestedValueId within the field
	 * definition.
	 */
	public void moveNestedPredefinedValue(String sessionId, String catalogId, String fieldDefinitionId, String nestedValueId, String newParentId) throws EspException, RemoteException
	{
		try {
			new UnmanagedTransactionMethodWrapper<Void>()
				.execute(new MoveNestedPredefinedValue(sessionId, catalogId, fieldDefinitionId, nestedValueId, newParentId));
		} catch (DamEspException e) {
			throw new EspException(e.getFaultCode().toString());
		}
	}

	/**
	 * Deletes all listed nested value ids of one field definition in a single
	 * DeleteNestedPredefinedValues run.
	 */
	public void deleteNestedPredefinedValues(String sessionId, String catalogId, String fieldDefinitionId, List<String> nestedValueIds) throws EspException, RemoteException
	{
		try {
			new UnmanagedTransactionMethodWrapper<Void>()
				.execute(new DeleteNestedPredefinedValues(sessionId, catalogId, fieldDefinitionId, nestedValueIds));
		} catch (DamEspException e) {
			throw new EspException(e.getFaultCode().toString());
		}
	}

	/**
	 * Removes custom namespace definitions by id; like the other XMP calls, it is not scoped to a
	 * catalog.
	 */
	public void removeCustomXmpNamespaceDefinitions(String sessionId, List<String> ids) throws EspException
	{
		new UnmanagedTransactionMethodWrapper<Void>()
			.execute(new RemoveCustomXmpNamespaceDefinitions(sessionId, ids));
	}
    
	/**
	 * The encrypted password is handed to SetSingleSignonCredentials as the caller supplied it;
	 * nothing in this method transforms it.
	 */
	public void setSingleSignonCredentials(String sessionId, String accountName, String encryptedPassword) throws EspException
	{
		new UnmanagedTransactionMethodWrapper<Void>()
			.execute(new SetSingleSignonCredentials(sessionId, accountName, encryptedPassword));
	}

	/**
	 * Returns only the account name; no password is returned by this method.
	 */
	public String getSingleSignonAccountName(String sessionId) throws EspException
	{
		return new UnmanagedTransactionMethodWrapper<String>()
			.execute(new GetSingleSignonAccountName(sessionId));
	}

	/**
	 * Needs no session. The key specification comes straight from PKEUtils with no DB access, so
	 * the wrapper is not used.
	 */
	public KeySpecification getRSAPublicEncryptionKey() throws EspException
	{
		return PKEUtils.getPublicKeySpecification();
	}
	  
	/**
	 * Imports one catalog by name through the wrapper; nothing is returned.
	 */
	public void importFetchCatalog(String sessionId, String catalogName) throws EspException
	{
		new UnmanagedTransactionMethodWrapper<Void>()
			.execute(new ImportFetchCatalog(sessionId, catalogName));
	}

	/**
	 * Returns the list of catalogs that ListFetchCatalogsForImport produces.
	 */
	public List<Catalog> listFetchCatalogsForImport(String sessionId) throws EspException
	{
		return new UnmanagedTransactionMethodWrapper<List<Catalog>>()
			.execute(new ListFetchCatalogsForImport(sessionId));
	}
	
	/**
	 * Returns the status as a list of strings, as GetFetchCatalogImportStatus produces it.
	 */
	public List<String> getFetchCatalogImportStatus(String sessionId) throws EspException
	{
		return new UnmanagedTransactionMethodWrapper<List<String>>()
			.execute(new GetFetchCatalogImportStatus(sessionId));
	}

	// Inner class definitions

	abstract class PortfolioAbstractFacadeMethod<R> extends AbstractFacadeMethod<R>
	{
		/**
		 * Passes the three settings to AbstractFacadeMethod unchanged. Every subclass in this file
		 * passes false for both flags, and the no-login ones also pass null credentials.
		 */
		public PortfolioAbstractFacadeMethod(Credentials creds, boolean authenticateCreds, boolean registerChanges)
		{
			super(creds, authenticateCreds, registerChanges);
		}
		
		/**
		 * Clears the DB handle, the same step UnmanagedTransactionMethodWrapper takes in its
		 * finally block. Nothing in this file calls it directly.
		 */
		protected void cleanup()
		{
			DB.clearHandle();
		}
	}
    
    private class ListMediaEnginesFacadeMethod extends PortfolioAbstractFacadeMethod<Set<MediaEngine>>
    {
    	public ListMediaEnginesFacadeMethod(Credentials creds)
    	{
    		super (creds, false, false);
    	}
    	
    	/**
    	 * Chooses its source by license. With the media engine product licensed, IdentityManager
    	 * lists engines using the caller's credentials; otherwise every engine from
    	 * MediaEngineManager is returned and creds are not used.
    	 */
    	protected Set<MediaEngine> doTransaction() throws EspException
    	{
    	    if (ProductImplLookup.getLicenseManagerIF().isLicensed(ProductId.PortfolioMediaEngine))
    	    	return identityManager.listMediaEngines(creds);
    	    else {
    		// Built as a HashSet, so equal engines appear once, and a null array from
    		// getAllMediaEngines yields an empty set. For example, an array of three engines where
    		// two are equal gives a set of two.
    		Set<MediaEngine> result = new HashSet<MediaEngine>();
    		MediaEngine[] mea = mediaEngineManager.getAllMediaEngines();
    		if (null != mea)
    		    for (MediaEngine me : mea)
    			result.add(me);
    		
    		return result;
    	    }
    	}
    }
    
    private class AddMediaEnginesFacadeMethod extends PortfolioAbstractFacadeMethod<Set<MediaEngine>>
    {
    	private MediaEngine[] engines;
    	
    	public AddMediaEnginesFacadeMethod(MediaEngine[] engines, Credentials creds)
    	{
    		super(creds, false, false);
    		// The array is kept by reference and read later by doTransaction.
    		this.engines = engines;
    	}
    	
    	protected Set<MediaEngine> doTransaction() throws EspException
    	{
    		return identityManager.addMediaEngines(engines, creds);
    	}
    }

    private class DeleteMediaEnginesFacadeMethod extends PortfolioAbstractFacadeMethod<Object> 
    {
    	private MediaEngine[] engines;
    	
    	DeleteMediaEnginesFacadeMethod(MediaEngine[] engines, Credentials creds)
    	{
    		super(creds, false, false);
    		this.engines = engines;
    	}
    	
    	/**
    	 * Returns null because the facade result is ignored by deleteMediaEngines.
    	 */
    	protected Object doTransaction() throws EspException 
    	{
    		identityManager.deleteMediaEngines(engines, creds);
    		return null;
    	}
    }

    private class UpdateMediaEnginesFacadeMethod extends PortfolioAbstractFacadeMethod<Object> 
    {
    	private MediaEngine[] engines;
    	
    	UpdateMediaEnginesFacadeMethod(MediaEngine[] engines, Credentials creds)
    	{
    		super(creds, false, false);
    		this.engines = engines;
    	}
    	
    	/**
    	 * The update is applied by IdentityManager in one call for the whole array; null is
    	 * returned as the ignored facade result.
    	 */
    	protected Object doTransaction() throws EspException 
    	{
    		identityManager.updateMediaEngines(engines, creds);
    		return null;
    	}
    }

    
    private class ListMediaScriptsFacadeMethod extends PortfolioAbstractFacadeMethod<Set<String>> 
    {
    	ListMediaScriptsFacadeMethod(Credentials creds)
    	{
    		super(creds, false, false);
    	}
    	
    	protected Set<String> doTransaction() throws EspException 
    	{
    		// Lists media scripts server-wide under the caller's credentials, with no catalog
    		// filter.
    		return identityManager.listMediaScripts(creds);
    	}
    }
    private class ListRolesFacadeMethod extends PortfolioAbstractFacadeMethod<Set<Role>> 
    {
        public ListRolesFacadeMethod(Credentials creds)
        {
            super (creds, false, false);
        }

        protected Set<Role> doTransaction() throws EspException
        {
        	// Forwards only the credentials; IdentityManager decides which roles are returned.
        	return identityManager.listRoles(creds);
        }
    }
    private class UpdateRoleFacadeMethod extends PortfolioAbstractFacadeMethod<Object> 
    {
    	private String roleName;
    	private UserPermission[] enabledPerms;
    	private UserPermission[] disabledPerms;
    	
        public UpdateRoleFacadeMethod(String roleName, UserPermission[] enabledPerms, UserPermission[] disabledPerms, Credentials creds)
        {
            super (creds, false, false);
            this.roleName = roleName;
            this.enabledPerms = enabledPerms;
            this.disabledPerms = disabledPerms;
        }

        protected Object doTransaction() throws EspException
        {
        	// Returns null because updateRole ignores the facade result.
        	identityManager.updateRole(roleName, enabledPerms, disabledPerms, creds);
        	return null;
        }
    }

    private class ListMediaScriptsForCatalogFacadeMethod extends PortfolioAbstractFacadeMethod<Set<String>> 
    {
    	private String catalogName;
    	
    	public ListMediaScriptsForCatalogFacadeMethod(String catalogName, Credentials creds)
    	{
    		super (creds, false, false);
    		this.catalogName = catalogName;
    	}
    	
    	protected Set<String> doTransaction() throws EspException 
    	{
    		// The catalog name is passed with the credentials, scoping the list to one catalog.
    		return identityManager.listMediaScriptsForCatalog(catalogName, creds);
    	}
    }

    private class UpdateMediaScriptsForCatalogsFacadeMethod extends PortfolioAbstractFacadeMethod<Object> 
    {
    	private String[] catalogNames;
    	private String[] scriptsToEnable;
    	private String[] scriptsToDisable;
    	
    	public UpdateMediaScriptsForCatalogsFacadeMethod(String[] catalogNames, String[] scriptsToEnable, String[] scriptsToDisable, Credentials creds)
    	{
    		super (creds, false, false);
    		this.catalogNames = catalogNames;
    		this.scriptsToEnable = scriptsToEnable;
    		this.scriptsToDisable = scriptsToDisable;
    	}
    	
    	protected Object doTransaction() throws EspException 
    	{
    		// Returns null after the single IdentityManager call; updateMediaScriptsForCatalogs
    		// ignores it.
    		identityManager.updateMediaScriptsForCatalogs(catalogNames, scriptsToEnable, scriptsToDisable, creds);
    		return null;
    	}
    }

    private class CreateCatalogFacadeMethod extends PortfolioAbstractFacadeMethod<Catalog>
    {
        private Catalog catalog;
        
        CreateCatalogFacadeMethod(Catalog cat, Credentials creds)
        {
        	super(creds, false, false);
        	this.catalog = cat;
        }
        
        protected Catalog doTransaction() throws EspException
        {
        	// The Catalog returned here becomes the result of createCatalog.
        	return identityManager.createCatalog(catalog, creds);
        }
    }
    
    private class CreateUserFacadeMethod extends PortfolioAbstractFacadeMethod<User>
    {
    	private User userToCreate;
    	private boolean addToAllCatalogs;
    	private String accessLevel;
    	
    	CreateUserFacadeMethod(User user, Credentials creds)
    	{
    		super(creds, false, false);
    		this.userToCreate = user;
    	}
    	
    	protected User doTransaction() throws EspException
    	{
    		// Only userToCreate is passed on, together with the credentials.
    		return identityManager.createUser(userToCreate, creds);
    	}
    }
    
    private class CreateUsersFacadeMethod extends PortfolioAbstractFacadeMethod<Set<User>>
    {
    	private List<User> usersToCreate;
    	
    	/**
    	 * Normalizes the input so that doTransaction always passes a non-null list. Arrays.asList
    	 * gives a fixed-size list backed by the array: writes show through to the caller's array,
    	 * and add or remove throws UnsupportedOperationException.
    	 */
    	CreateUsersFacadeMethod(User[] users, Credentials creds)
    	{
    		super(creds, false, false);
    		if (null == users)
                usersToCreate = new ArrayList<User>();
            else
                usersToCreate = Arrays.asList(users);
    	}
    	
    	protected Set<User> doTransaction() throws EspException
    	{
    		return identityManager.createUsers(usersToCreate, creds);
    	}
    }
    
    private class DeleteCatalogFacadeMethod extends PortfolioAbstractFacadeMethod<Object> 
    {
    	private String catalogName;
    	
    	DeleteCatalogFacadeMethod(String catalogName, Credentials creds)
    	{
    		super(creds, false, false);
    		this.catalogName = catalogName;
    	}
    	
    	/**
    	 * Declared to return Catalog, which the Object type parameter allows through a covariant
    	 * return, but it always returns null.
    	 */
    	protected Catalog doTransaction() throws EspException
    	{
    		identityManager.deleteCatalog(catalogName, creds);
    		return null;
    	}
    }
    
    private class DeleteUsersFacadeMethod extends PortfolioAbstractFacadeMethod<Object> 
    {
    	private Set<String> userNamesToDelete;
    	private Set<String> cleanupTokens;
    	
    	DeleteUsersFacadeMethod(Set<String> userNames, Set<String> cleanupTokens, Credentials creds)
    	{
    		super(creds, false, false);
    		this.userNamesToDelete = userNames;
    		this.cleanupTokens = cleanupTokens;
    	}
    	
    	protected Object doTransaction() throws EspException
    	{
    		// The third argument is fixed to true for every delete made through this bean.
    		identityManager.deleteUsers(userNamesToDelete, cleanupTokens, true, creds);
    		return null;
    	}
    }
    
    private class GetAssetCountFacadeMethod extends PortfolioAbstractFacadeMethod<Integer>
    {
    	private String catalogName;
    	
    	GetAssetCountFacadeMethod(String catalogName, Credentials creds)
    	{
    		super(creds, false, false);
    		this.catalogName = catalogName;
    	}
    	
    	protected Integer doTransaction() throws EspException
    	{
    		// The manager's count is returned boxed as an Integer and unboxed again by
    		// getAssetCount.
    		return identityManager.getAssetCount(catalogName, creds);
    	}
    }
    
    private class GetCatalogDetailsFacadeMethod extends PortfolioAbstractFacadeMethod<Catalog> 
    {
    	private String catalogName;
    	private CatalogDetail[] detailTokens;
    	
    	GetCatalogDetailsFacadeMethod(String catalogName, CatalogDetail[] detailTokens, Credentials creds)
    	{
    		super(creds, false, false);
    		this.catalogName = catalogName;
    		this.detailTokens = detailTokens;
    	}
    	
    	protected Catalog doTransaction() throws EspException
    	{
    		return identityManager.getCatalogDetails(catalogName, detailTokens, creds);
    	}
    }
    
    private class ListCatalogsFacadeMethod extends PortfolioAbstractFacadeMethod<Set<Catalog>>
    {
        ListCatalogsFacadeMethod(Credentials creds)
        {
            super(creds, false, false);
        }
        
        protected Set<Catalog> doTransaction() throws EspException
        {
        	// Lists catalogs under the caller's credentials; no filtering happens here.
        	return identityManager.listCatalogs(creds);
        }
    }
    
    private class ListCatalogTypesFacadeMethod extends PortfolioAbstractFacadeMethod<Set<CatalogType>>
    {
    	String locale;
    	
    	ListCatalogTypesFacadeMethod(String locale, Credentials creds)
    	{
    		super(creds, false, false);
    		this.locale = locale;
    	}
    	
    	protected Set<CatalogType> doTransaction() throws EspException
    	{
    		// The locale string is passed to IdentityManager.listCatalogTypes unchanged.
    		return identityManager.listCatalogTypes(locale, creds);
    	}
    }
    
    private class ListUsersFacadeMethod extends PortfolioAbstractFacadeMethod<Set<User>>
    {
    	private String catalogName;
    	private String[] userDataToReturn;
    	
    	ListUsersFacadeMethod(String catalogName, String[] userDataToReturn, Credentials creds)
    	{
    		super(creds, false, false);
    		this.catalogName = catalogName;
    		this.userDataToReturn = userDataToReturn;
    	}
    	
    	protected Set<User> doTransaction() throws EspException
    	{
    		return identityManager.listUsers(catalogName, userDataToReturn, creds);
        }
    }
    
    private class LoginFacadeMethod extends PortfolioAbstractFacadeMethod<String>
    {
    	private String userName;
    	private String password;
    	
    	LoginFacadeMethod(String userName, String password)
    	{
    		// Null credentials, since no session exists before login; the user name and password
    		// are checked by IdentityManager.login.
    		super(null, false, false);
    		this.userName = userName;
    		this.password = password;
    	}
    	
    	protected String doTransaction() throws EspException
    	{
    		// The String returned here becomes the result of login.
    		return identityManager.login(userName, password);
    	}
    }
    
    private class GetDiskPreviewInfoFacadeMethod extends PortfolioAbstractFacadeMethod<DiskPreviewInfo>
    {
    	private String catalogName;
    	
    	GetDiskPreviewInfoFacadeMethod(String catalogName, Credentials creds)
    	{
    		super(creds, false, false);
    		this.catalogName = catalogName;
    	}
    	
    	protected DiskPreviewInfo doTransaction() throws EspException
    	{
    		// The DiskPreviewInfo for the named catalog comes directly from IdentityManager.
    		return identityManager.getDiskPreviewInfo(catalogName, creds);
    	}
    }
    
    private class ServeCatalogFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
    	private String catalogName;
    	
    	ServeCatalogFacadeMethod(String catalogName, Credentials creds)
    	{
    		super(creds, false, false);
    		this.catalogName = catalogName;
    	}
    	
    	protected Object doTransaction() throws EspException
    	{
    		identityManager.serveCatalog(catalogName, creds);
    		return null;
    	}
    }
    
    private class UnserveCatalogFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
    	private String catalogName;
    	
    	UnserveCatalogFacadeMethod(String catalogName, Credentials creds)
    	{
    		super(creds, false, false);
    		this.catalogName = catalogName;
    	}
    	
    	protected Object doTransaction() throws EspException
    	{
    		identityManager.unserveCatalog(catalogName, creds);
    		return null;
    	}
    }
    
    private class ListUsersForCatalogNoLoginFacadeMethod extends PortfolioAbstractFacadeMethod<Set<User>>
    {
    	private String catalogName;
    	
    	ListUsersForCatalogNoLoginFacadeMethod(String catalogName)
    	{
    		// Null credentials: this lookup runs without any session.
    		super(null, false, false);
    		this.catalogName = catalogName;
    	}
    	
    	protected Set<User> doTransaction() throws EspException
    	{
    		return identityManager.listUsersForCatalogNoLogin(catalogName);
    	}
    }

    private class GetLevelsForUserGuidsNoLoginFacadeMethod extends PortfolioAbstractFacadeMethod<Collection<String>>
    {
    	private List<String> guids;
    	private String catalogName;
    	
    	GetLevelsForUserGuidsNoLoginFacadeMethod(List<String> guids, String catalogName)
    	{
    		// Null credentials, as for the other no-login methods.
    		super(null, false, false);
    		this.guids = guids;
    		this.catalogName = catalogName;
    	}
    	
        protected Collection<String> doTransaction() throws EspException
        {
            return identityManager.getLevelsForUserGuidsNoLogin(guids, catalogName);
        }
    }
    
    private class UpdateCatalogsNoLoginFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
        UpdateCatalogsNoLoginFacadeMethod()
        {
            // No credentials and no state: the whole work is the single IdentityManager call.
            super(null, false, false);
        }
        
        protected Object doTransaction() throws EspException
        {
            identityManager.updateCatalogsNoLogin();
            return null;
        }
    }
    
    private class VerifyCredentialsFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
        private String userName;
        private String password;
        
        VerifyCredentialsFacadeMethod(String userName, String password)
        {
            // Null credentials; the user name and password are handed to IdentityManager for
            // checking.
            super(null, false, false);
            this.userName = userName;
            this.password = password;
        }
        
        protected Object doTransaction() throws EspException
        {
            // Any failure shows only as an exception, since the method returns null either way.
            identityManager.verifyCredentials(userName, password);
            return null;
        }
    }
    
    private class AddOrUpdateUserCatalogInfoFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
        private UserCatalogInfo[] infos;
        
        AddOrUpdateUserCatalogInfoFacadeMethod(UserCatalogInfo[] infos, Credentials creds)
        {
            // The infos array is kept by reference and applied in doTransaction.
            super(creds, false, false);
            this.infos = infos;
        }
        
        protected Object doTransaction() throws EspException
        {
            identityManager.addOrUpdateUserCatalogInfo(infos, creds);
            return null;
        }
    }

	private class SetUserAsCatalogAdminFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
	{
		private String catalogId;
		private String username;
		/**
		 * Takes the credentials first, unlike the other facade method constructors, to match
		 * IdentityManager.setUserAsCatalogAdmin.
		 */
		protected SetUserAsCatalogAdminFacadeMethod(Credentials creds, String catalogId, String username) {
			super(creds, false, false);
			this.catalogId = catalogId;
			this.username = username;
		}

		@Override
		protected Object doTransaction() throws EspException {
			identityManager.setUserAsCatalogAdmin(creds, catalogId, username);
			return null;
		}
		
	}

    private class GetUserCatalogInfoForCatalogsFacadeMethod extends PortfolioAbstractFacadeMethod<Set<UserCatalogInfo>>
    {
        private String[] catalogNames;
        
        GetUserCatalogInfoForCatalogsFacadeMethod(String[] catalogNames, Credentials creds)
        {
            super(creds, false, false);
            this.catalogNames = catalogNames;
        }
        
        protected Set<UserCatalogInfo> doTransaction() throws EspException
        {
            // Returns the manager's set for all catalog names in one call.
            return identityManager.getUserCatalogInfoForCatalogs(catalogNames, creds);
        }
    }
    
    private class RemoveUsersFromCatalogFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
        private String catalog;
        private String[] userNames;
        
        RemoveUsersFromCatalogFacadeMethod(String catalogName, String[] userNames, Credentials creds)
        {
            super(creds, false, false);
            this.catalog = catalogName;
            this.userNames = userNames;
        }
        
        protected Object doTransaction() throws EspException
        {
            // Removes all listed users from the one catalog in a single IdentityManager call and
            // returns null.
            identityManager.removeUsersFromCatalog(catalog, userNames, creds);
            return null;
        }
    }

    private class UpdateUsersFacadeMethod extends PortfolioAbstractFacadeMethod<Set<User>>
    {
        private User[] users;
        
        UpdateUsersFacadeMethod(User[] users, Credentials creds)
        {
            super(creds, false, false);
            this.users = users;
        }
        
        protected Set<User> doTransaction() throws EspException
        {
            // The set returned here becomes the result of updateUsers.
            return identityManager.updateUsers(users, creds);
        }
    }
    
    
    private class UpdateDatabaseFacadeMethod extends PortfolioAbstractFacadeMethod<Catalog>
    {
        private Catalog catalog;
        
        UpdateDatabaseFacadeMethod(Catalog catalog, Credentials creds)
        {
            super(creds, false, false);
            this.catalog = catalog;
        }
        
        protected Catalog doTransaction() throws EspException
        {
            // The Catalog returned here becomes the result of updateDatabase.
            return identityManager.updateDatabase(catalog, creds);
        }
    }
    
    private class VerifyFolderFacadeMethod extends PortfolioAbstractFacadeMethod<String>
    {
        private String path;
        private boolean doCreate;
        private boolean doReturnInternalPath;
        
        VerifyFolderFacadeMethod(String path, boolean doCreate, boolean doReturnInternalPath, Credentials creds)
        {
            super(creds, false, false);
            this.path = path;
            this.doCreate = doCreate;
            this.doReturnInternalPath = doReturnInternalPath;
        }
        
        protected String doTransaction() throws EspException
        {
            // All three inputs are passed through, and the manager's String is returned.
            return identityManager.verifyFolder(path, doCreate, doReturnInternalPath, creds);
        }
    }

    private class RemoveWatchFolderFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
        private String catalogName;
        private String path;
        
        RemoveWatchFolderFacadeMethod(String catalogName, String path, Credentials creds)
        {
            super(creds, false, false);
            this.catalogName = catalogName;
            this.path = path;
        }
        
        protected Object doTransaction() throws EspException
        {
            // Removes the watch folder by catalog name and path, then returns null.
            identityManager.removeWatchFolder(catalogName, path, creds);
            return null;
        }
    }
    
    private class InvalidateMediaEngineCacheFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
    	InvalidateMediaEngineCacheFacadeMethod()
    	{
    		// Null credentials: cache invalidation needs no session.
    		super(null, false, false);
    	}
    	
    	protected Object doTransaction() throws EspException
    	{
    		MediaEngineManager.invalidateMediaEngineCache();
    	    return null;
    	}
    }

    private class GetSeatCountMethod extends PortfolioAbstractFacadeMethod<Integer>
    {

        /**
         * Holds the raw session id because this class validates the session itself instead of
         * receiving Credentials.
         */
        private String sessionId;
        
        public GetSeatCountMethod(String sessionId)
        {
            super(null, false, false);
            this.sessionId = sessionId;
        }

        /**
         * Validates the session inside the transaction, then reads the seat count from
         * SessionFactory. The count takes no session argument, so every valid session gets the
         * same number.
         */
        protected Integer doTransaction() throws EspException
        {
            SessionFactory.getInstance().validate(sessionId);
            return SessionFactory.getInstance().getSeatCount();
        }
        
    }
    private class GetRoleForNameMethod extends PortfolioAbstractFacadeMethod<Role>
    {
    	private String roleName;
    	public GetRoleForNameMethod(String roleName) {
    		// Null credentials: the role lookup needs no session.
    		super(null, false, false);
    		this.roleName = roleName;
    	}
    	
        protected Role doTransaction() throws EspException {
        	// The Role returned here becomes the result of getRoleForName.
        	return identityManager.getRoleForName(roleName);
        }
    	
    }

}
