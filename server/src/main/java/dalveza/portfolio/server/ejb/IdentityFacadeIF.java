/*
 * Declares the remote administration methods that IdentityFacadeRemote exposes through
 * IdentityFacadeHome.create. They cover media engines, roles, users, catalogs, field and metadata
 * definitions, predefined values, watch folders, XMP namespaces and ingest settings. Most methods
 * take a String session token, but where it sits varies: it comes first in most calls and last in
 * the array-based engine and user calls and in removeWatchFolder. The NoLogin methods, the
 * user-catalog calls and several others take no session token. Every method declares
 * RemoteException, and every method except verifyCredentials also declares EspException.
 */
package dalveza.portfolio.server.ejb;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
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

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface IdentityFacadeIF
{
	public Set<MediaEngine> listMediaEngines(String sessionToken) throws EspException, RemoteException;
	/**
	 * The array-based engine calls take the engine array first and the session token last.
	 */
	public Set<MediaEngine> addMediaEngines(MediaEngine[] engines, String sessionToken) throws EspException, RemoteException;
	public void deleteMediaEngines(MediaEngine[] engines, String sessionToken) throws EspException, RemoteException;
	public void updateMediaEngines(MediaEngine[] engines, String sessionToken) throws EspException, RemoteException;
	public Set<Role> listRoles(String sessionToken) throws EspException, RemoteException;
	/**
	 * Takes the permissions to add and the permissions to remove in one call, with the role name
	 * last.
	 */
	public void updateRole(String sessionToken, UserPermission[] addThese, UserPermission[] removeThese, String roleName) throws EspException, RemoteException;
	public Set<String> listMediaScripts(String sessionToken) throws EspException, RemoteException;
	public Set<String> listMediaScriptsForCatalog(String sessionToken, String catalogName) throws EspException, RemoteException;
	/**
	 * Takes removeThese before addThese, the reverse of addOrRemovePredefinedValues; both are
	 * String arrays, so a swap compiles without any error.
	 */
	public void updateMediaScriptsForCatalogs(String sessionToken, String[] catalogNames, String[] removeThese, String[] addThese) throws EspException, RemoteException;
	public User createUser(String sessionToken, User newUser) throws EspException, RemoteException;
	/**
	 * Takes the session token last, while createUser takes it first.
	 */
	public Set<User> createUsers(User[] newUsers, String sessionToken) throws EspException, RemoteException;
	/**
	 * Takes the catalog first and a String named hwnd second, the reverse of the order in
	 * updateDatabase.
	 */
	public Catalog createCatalog(Catalog catalogInfo, String hwnd) throws EspException, RemoteException;
	public void deleteCatalog(String sessionToken, String catalogName) throws EspException, RemoteException;
	/**
	 * Users are passed as both a set of names and a set of guids, followed by the session token.
	 */
	public void deleteUsers(Set<String> userNames, Set<String> userGuids, String sessionToken) throws EspException, RemoteException;
	public int getAssetCount(String sessionToken, String catalogId) throws EspException, RemoteException;
	public int getTotalAssetCount(String sessionToken) throws EspException, RemoteException;
	public int getSeatCount(String sessionToken) throws EspException, RemoteException;
	public Catalog getCatalogDetails(String sessionToken, CatalogDetail[] detail, String catalogGuid) throws EspException, RemoteException;
	/**
	 * Reads by catalog name, while setDiskPreviewInfo writes by catalog id.
	 */
	public DiskPreviewInfo getDiskPreviewInfo(String sessionToken, String catalogName) throws EspException, RemoteException;
	public Set<Catalog> listCatalogs(String sessionToken) throws EspException, RemoteException;
	public Set<CatalogType> listCatalogTypes(String sessionToken, String locale) throws EspException, RemoteException;
	public Set<String> listSqlDatabases(String sessionToken, String host, int port, String username, String password, String dbType) throws EspException, RemoteException;
	public Set<String> listSqlDrivers(String sessionToken) throws EspException, RemoteException;
	/**
	 * Takes an array of catalog ids and a single individual user guid as separate arguments.
	 */
	public Set<User> listUsers(String sessionToken, String[] catalogIds, String individualUserGuid) throws EspException, RemoteException;
	/**
	 * Takes a username and password and returns a String, whereas verifyCredentials takes the same
	 * pair and returns nothing.
	 */
	public String login(String username, String password) throws EspException, RemoteException;
	public void logout(String sessionToken) throws EspException, RemoteException;
	public void serveCatalog(String sessionToken, String catalogName) throws EspException, RemoteException;
	/**
	 * Writes by catalogId, while getDiskPreviewInfo reads by catalogName; the allCatalogs flag has
	 * no matching argument on the getter.
	 */
	public void setDiskPreviewInfo(String sessionToken, String catalogId, DiskPreviewInfo previewInfo, boolean allCatalogs)  throws EspException, RemoteException;
	public void updateDefaultUploadSettings(String sessionToken, UploadSettings payload) throws EspException, RemoteException;
	/**
	 * Reads by catalogId, but updateCatalogingOptions takes catalogName.
	 */
	public CatalogingOptions getCatalogingOptions(String sessionToken, String catalogId) throws EspException, RemoteException;
	public void updateCatalogingOptions(String sessionToken, String catalogName, CatalogingOptions payload) throws EspException, RemoteException;
	/**
	 * Reads by catalogName, while setExclusionInfo takes catalogId, so the two keys must not be
	 * mixed up.
	 */
	public ExclusionInfo getExclusionInfo(String sessionToken, String catalogName) throws EspException, RemoteException;

	/**
	 * Sets the exclusion list for the catalog.
	 * 
	 * @param sessionToken the session token
	 * @param catalogId the catalog id
	 * @param exclusionInfo the exclusion info
	 * @throws EspException on error
	 * @throws RemoteException on error
	 */
	public void setExclusionInfo(String sessionToken, String catalogId, ExclusionInfo exclusionInfo) throws EspException, RemoteException;

	/**
	 * Gets the ingest configuration for server entities.
	 * 
	 * @param sessionToken the session token
	 * @param clientId the client id
	 * @param perCatalog whether to get per catalog settings
	 * @return the ingest config for the client
	 * @throws EspException on error
	 * @throws RemoteException on error
	 */
	public IngestConfig getIngestConfig(String sessionToken, String clientId, boolean perCatalog) throws EspException, RemoteException;

	/**
	 * Sets the ingest configuration for server entities.
	 * 
	 * @param sessionToken the session token
	 * @param clientId the client id
	 * @param config the ingest config
	 * @throws EspException on error
	 * @throws RemoteException on error
	 */
	public void setIngestConfig(String sessionToken, String clientId, IngestConfig config) throws EspException, RemoteException;

	/**
	 * Takes a catalogId, whereas serveCatalog takes a catalogName.
	 */
	public void unserveCatalog(String sessionToken, String catalogId) throws EspException, RemoteException;
	/**
	 * This method and the three after it take no session token; updateCatalogsNoLogin takes no
	 * arguments at all.
	 */
	public Set<User> listUsersForCatalogNoLogin(String catalogId) throws EspException, RemoteException;
	/**
	 * Takes a list of guids already checked plus a catalog id, and returns a Collection rather
	 * than a Set or List.
	 */
	public Collection<String> getLevelsForUserGuidsNoLogin(List<String> alreadyCheckedGuids, String catalogId)throws EspException, RemoteException;
	public void updateCatalogsNoLogin() throws EspException, RemoteException;

	/**
	 * Verifies a users credentials, on success does nothing else an exception is thrown.
	 *
	 * @param password - The users password
	 * @throws InvalidCredentialsException if the login failed or the user cannot be remotely authenticated
	 * @throws RemoteException on error
	 */
	public void verifyCredentials(String username, String password) throws InvalidCredentialsException, RemoteException;

	/**
	 * This call and the user-catalog calls after it, up to updateUsers, take no session token and
	 * each takes a catalogId.
	 */
	public void addOrUpdateUserCatalogInfo(UserCatalogInfo[] settings, String catalogId) throws EspException, RemoteException;
	/**
	 * permissionString is a plain String; removeUsersFromCatalog takes the same kind of argument.
	 */
	public void setUserAsCatalogAdmin(String userGuid, String catalogId, String permissionString) throws EspException, RemoteException;
	public Set<UserCatalogInfo> getUserCatalogInfoForCatalogs(String[] userGuids, String catalogId) throws EspException, RemoteException;
	public void removeUsersFromCatalog(String catalogId, String[] userGuids, String permissionString)throws EspException, RemoteException;
	public Set<User> updateUsers(User[] users, String catalogId) throws EspException, RemoteException;
	public Catalog updateDatabase(String hwnd, Catalog catalog) throws EspException, RemoteException;
	public String verifyFolder(String path, String catalogName, boolean createIfNotExist, boolean writePermission) throws EspException, RemoteException;
	/**
	 * Takes no session token; its first String parameter is named localhost.
	 */
	public void addWatchFolder(String localhost, String path, WatchFolder folder, boolean defaultPermissions) throws EspException, RemoteException;

	/**
	 * Takes the catalog guid first and the session token last.
	 */
	public void removeWatchFolder(String catalogGuid, String path, String sessionToken) throws EspException, RemoteException;
	/**
	 * Takes no arguments and no session token.
	 */
	public void invalidateMediaEngineCache() throws EspException, RemoteException;
	public Role getRoleForName(String name) throws EspException, RemoteException;
	public Set<MetadataDefinition> getMetadataDefinitions(String sessionToken) throws EspException, RemoteException;
	public Set<MetadataDefinition> addMetadataDefinitions(String sessionToken, MetadataDefinition[] newMetadata) throws EspException, RemoteException;
	public void removeMetadataDefinitions(String sessionToken, String[] names) throws EspException, RemoteException;
	public String[] getServerFolderNames(String sessionToken, String path) throws EspException, RemoteException;
	/**
	 * Takes a single String named token and returns server.dto Attribute objects.
	 */
	public Attribute[] getServerSystemInformation(String token) throws EspException, RemoteException;
	/**
	 * filesOnly is a boxed Boolean, so callers can pass null; typesList is a separate String
	 * array.
	 */
	public FileSystemObject[] getServerFolderContents(String sessionToken, String folderToList, Boolean filesOnly, String[] typesList) throws EspException, RemoteException;
	public void updateMetadataDefinitions(String sessionToken, MetadataDefinition[] modified) throws EspException, RemoteException;
	/**
	 * assetsOnly is also a boxed Boolean, and fieldsList lets callers pass field names.
	 */
	public Set<FieldDefinition> getFieldDefinitions(String sessionToken, String catalogId, String[] fieldsList, Boolean assetsOnly) throws EspException, RemoteException;
	/**
	 * The field-definition calls from here on take catalogName, while getFieldDefinitions takes
	 * catalogId.
	 */
	public List<FieldDefinition> addFieldDefinitions(String sessionToken, String catalogName, FieldDefinition[] definitions) throws EspException, RemoteException;
	public void removeFieldDefinitions(String sessionToken, String catalogName, String[] definitions) throws EspException, RemoteException;
	public void updateFieldDefinitions(String sessionToken, String catalogName, FieldDefinition[] payload) throws EspException, RemoteException;
	/**
	 * Takes addThese before removeThese, the reverse of updateMediaScriptsForCatalogs.
	 */
	public void addOrRemovePredefinedValues(String sessionToken, String catalogName, String fieldName, String[] addThese, String[] removeThese) throws EspException, RemoteException;
	public void removeAllPredefinedValues(String sessionToken, String catalogName, String[] fieldNames) throws EspException, RemoteException;
	/**
	 * Takes the parent as a String and returns a List of NestedValue; fieldName comes last here
	 * but third in the other nested calls.
	 */
	public List<NestedValue> addNestedPredefinedValues(String sessionToken, String catalogName, String parent, List<NestedValue> newValues, String fieldName) throws EspException, RemoteException;
	/**
	 * oldValue and newValue are both Strings, so a swap compiles; their order must match the
	 * declaration.
	 */
	public void changeNestedPredefinedValue(String sessionToken, String catalogName, String fieldName, String oldValue, String newValue)	throws EspException, RemoteException;
	public void moveNestedPredefinedValue(String sessionToken, String catalogName, String fieldName, String value, String newParent) throws EspException, RemoteException;
	public void deleteNestedPredefinedValues(String sessionToken, String catalogName, String fieldName, List<String> values) throws EspException, RemoteException;
	public Set<MetadataMapping> getMetadataMappings(String sessionToken, String catalogName) throws EspException, RemoteException;
	public void addOrUpdateMetadataMappings(String sessionToken, String catalogName, MetadataMapping[] payload) throws EspException, RemoteException;
	public void removeMetadataMappings(String sessionToken, String catalogName, MetadataMapping[] payload) throws EspException, RemoteException;
	public List<NamespaceDefinition> getCustomXmpNamespaceDefinitions(String sessionToken) throws EspException, RemoteException;
	public List<NamespaceDefinition> addCustomXmpNamespaceDefinitions(String sessionToken, List<NamespaceDefinition> payload) throws EspException, RemoteException;
	public void removeCustomXmpNamespaceDefinitions(String sessionToken, List<String> payload) throws EspException, RemoteException;
	public List<NamespaceDefinition> listKnownXmpNamespaces(String sessionToken) throws EspException, RemoteException;
	/**
	 * Takes a String payload and a newPassword in addition to the session token.
	 */
	public void setSingleSignonCredentials(String sessionToken, String payload, String newPassword) throws EspException, RemoteException;
	public String getSingleSignonAccountName(String sessionToken) throws EspException, RemoteException;
	/**
	 * Takes no session token and returns a KeySpecification.
	 */
	public KeySpecification getRSAPublicEncryptionKey() throws EspException, RemoteException;
	/**
	 * The input is passed as a String named inputJSONObject rather than as a parsed object.
	 */
	public void importFetchCatalog(String sessionToken, String inputJSONObject) throws EspException, RemoteException;
	/**
	 * The fetch import listing and status calls take a clientId and no session token.
	 */
	public List<Catalog> listFetchCatalogsForImport(String clientId) throws EspException, RemoteException;
	public List<String> getFetchCatalogImportStatus(String clientId) throws EspException, RemoteException;
	
}
