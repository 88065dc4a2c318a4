/*
 * Declares the remote business methods for asset and catalog work that AssetFacadeRemote exposes
 * to clients created through AssetFacadeHome.create. Most methods take a String session token as
 * their first argument and declare EspException alongside the RemoteException that RMI calls
 * require. The NoLogin methods, and a few others such as listMediaEngines, releaseMediaEngine,
 * getMetadataDefinitions and getPredefinedValues, take no session token. Return types mix Set,
 * List and arrays, so duplicate and ordering behaviour differs from method to method.
 */
package dalveza.portfolio.server.ejb;

import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.MediaScript;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

public interface AssetFacadeIF
{
	/**
	 * The only method here that takes a credentials token and a SessionFactory.SessionType instead
	 * of a session token; it returns a String.
	 */
	abstract public String authenticateUser(String credentialsToken, String catalogId, boolean trusted, SessionFactory.SessionType sessionType) throws EspException, RemoteException;
	abstract public Set<Catalog> getCatalogs(String sessionToken) throws EspException, RemoteException;
	abstract public Attribute[] getDetailsForWatchFolder(String sessionToken, String watchFolderName, String catalogId) throws EspException, RemoteException;
	abstract public void setPredefinedValues(String sessionToken, String catalogName, FieldDefinition field, List<String> values) throws EspException, RemoteException;
	/**
	 * Takes two AssetQuery arguments, found and batchQuery; because both have the same type,
	 * swapping them still compiles, so keep the declared order.
	 */
	abstract public AssetQueryResults getAssetsWithBatchOfValues(String sessionToken, String catalogId, AssetQuery found, AssetQuery batchQuery, AssetQueryResultOptions options) throws EspException, RemoteException;
	abstract public MediaEngine getAvailableMediaEngine(String sessionToken, boolean scriptOptional) throws EspException, RemoteException;
	/**
	 * Takes only the engine and no session token, whereas getAvailableMediaEngine needs one.
	 */
	abstract public void releaseMediaEngine(MediaEngine engine) throws EspException, RemoteException;
	/**
	 * Returns an array and takes no session token, whereas IdentityFacadeIF.listMediaEngines takes
	 * a token and returns a Set.
	 */
	abstract public MediaEngine[] listMediaEngines() throws EspException, RemoteException;
	abstract public Set<CatalogPermissions> getCatalogPermissions(String sessionToken) throws EspException, RemoteException;
	abstract public Task createTaskPreset(String sessionToken, Task preset) throws EspException, RemoteException;
	abstract public Set<Task> getTaskPresets(String sessionToken, String catalogId, String type) throws EspException, RemoteException;
	abstract public Task updateTaskPreset(String sessionToken, Task preset) throws EspException, RemoteException;
	/**
	 * Takes a whole Task rather than an id, so the caller needs a Task object, for example one
	 * returned by getTaskPresets.
	 */
	abstract public void deleteTask(String sessionToken, Task taskHwnd) throws EspException, RemoteException;
	abstract public Set<String> getServerFeatures(String sessionToken) throws EspException, RemoteException;
	abstract public boolean hasPermissions(String sessionToken, String catalogName, UserPermission[] permissionsToCheck) throws EspException, RemoteException;
	abstract public String[] getUnmatchedFieldValuesFromBatchFind(String sessionToken, String catalogId) throws EspException, RemoteException;
	abstract public String getUserViewSettings(String sessionToken, String moduleName) throws EspException, RemoteException;
	abstract public String getDefaultViewSettings(String sessionToken, String moduleName) throws EspException, RemoteException;
	abstract public void setUserViewSettings(String sessionToken, String moduleName, String viewSettings) throws EspException, RemoteException;
	abstract public void setDefaultViewSettings(String sessionToken, String moduleName, String viewSettings) throws EspException, RemoteException;
	abstract public ExclusionInfo getExclusionInfoForCatalog(String sessionToken, String catalogName) throws EspException, RemoteException;
	abstract public Set<String> getAutomationScripts(String sessionToken, String catalogName) throws EspException, RemoteException;
	abstract public String getUserPreferences(String sessionToken) throws EspException, RemoteException;
	abstract public void setUserPreferences(String sessionToken, String preferences) throws EspException, RemoteException;
	/**
	 * Declares only RemoteException, unlike its neighbours, so an implementation cannot throw the
	 * checked EspException from it.
	 */
	abstract public String getCatalogNameForId(String sessionToken, String catalogId) throws RemoteException;
	/**
	 * The NoLogin lookups take a database username or catalog name in place of a session token;
	 * this one, like getCatalogNameForId, declares no EspException.
	 */
	abstract public String getCatalogNameForIdNoLogin(String databaseUsername, String catalogId) throws RemoteException;
	abstract public String getCatalogIdForNameNoLogin(String catalogName) throws EspException, RemoteException;
	abstract public Set<MediaScript> listMediaScriptsForCatalogNoLogin(String databaseUsername, String catalogName) throws EspException, RemoteException;
	abstract public DiskPreviewInfo getDiskPreviewInfo(String sessionToken) throws EspException, RemoteException;
	abstract public List<MetadataMapping> getMetadataMappings(String sessionToken) throws EspException, RemoteException;
	abstract public List<MetadataDefinition> getMetadataDefinitions() throws EspException, RemoteException;
	abstract public List<FieldDefinition> getFieldDefinitions(String sessionToken) throws EspException, RemoteException;
	/**
	 * Takes and returns a Set of FieldDefinition, with no session token or catalog argument.
	 */
	abstract public Set<FieldDefinition> getPredefinedValues(Set<FieldDefinition> fieldDefinitions) throws EspException, RemoteException;
	abstract public ExclusionInfo getExclusionInfo(String sessionToken) throws EspException, RemoteException;
	abstract public CatalogingOptions getCatalogingOptions(String sessionToken) throws EspException, RemoteException;
	abstract public List<MultiValuedAttribute> getDefaultFieldValues(String sessionToken) throws EspException, RemoteException;
}
