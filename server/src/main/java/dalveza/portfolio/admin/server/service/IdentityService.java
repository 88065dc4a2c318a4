/*
 * Declares the administrative web service operations for the portfolio server: media engines,
 * roles and permissions, media scripts, catalogs, users, disk previews, upload settings, SQL
 * discovery, single sign-on and catalog import. JAX-WS annotations expose each method, and the
 * @WebParam part names fix the names clients must send on the wire. Apart from login and
 * getRSAPublicEncryptionKey, every operation takes a session id as its first part, which a caller
 * gets from login and passes on until logout. Every operation reports failure through
 * PortfolioFault.
 */
package dalveza.portfolio.admin.server.service;

import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogType;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.KeySpecification;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.UploadSettings;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.util.PortfolioFault;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;

public interface IdentityService {

  /**
   * The result travels in a part named media-engines; only this method, listUsers, listCatalogs
   * and login name their result part, so the other operations use the default result name.
   */
  @WebMethod
  @WebResult(partName = "media-engines")
  MediaEngine[] listMediaEngines(@WebParam(partName = "session-id") String sessionId)
    throws PortfolioFault;

  @WebMethod
  MediaEngine[] addMediaEngines(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "media-engines") MediaEngine[] mediaEngines)
    throws PortfolioFault;

  @WebMethod
  void deleteMediaEngines(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "media-engines") MediaEngine[] mediaEngines)
    throws PortfolioFault;

  /**
   * Unlike the media-engine operations above, the session part here is named sessionId rather than
   * session-id, so clients must send that exact name.
   */
  @WebMethod
  void updateMediaEngines(@WebParam(partName = "sessionId") String sessionId, @WebParam(partName = "media-engines") MediaEngine[] mediaEngines)
    throws PortfolioFault;

  @WebMethod
  Role[] listRoles(@WebParam(partName = "sessionId") String sessionId)
    throws PortfolioFault;

  /**
   * The role is picked by name, and the permissions to turn on and to turn off arrive as two
   * separate arrays in one call.
   */
  @WebMethod
  void updateRole(
  @WebParam(partName = "sessionId") String sessionId,
  @WebParam(partName = "role-name") String roleName,
  @WebParam(partName = "enabled-perms") UserPermission[] enabledPerms,
  @WebParam(partName = "disabled-perms") UserPermission[] disabledPerms)
    throws PortfolioFault;

  @WebMethod
  String[] listMediaScripts(@WebParam(partName = "session-id") String sessionId)
    throws PortfolioFault;

  /**
   * Scoped to one catalog by name, whereas listMediaScripts takes only the session.
   */
  @WebMethod
  String[] listMediaScriptsForCatalog(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "catalog-name") String catalogName)
    throws PortfolioFault;

  /**
   * Several catalog names go in together with the script names to enable and to disable.
   */
  @WebMethod
  void updateMediaScriptsForCatalogs(@WebParam(partName = "session-id") String sessionId,
             @WebParam(partName = "catalog-names") String[] catalogNames,
             @WebParam(partName = "to-enable") String[] toEnable,
             @WebParam(partName = "to-disable") String[] toDisable)
    throws PortfolioFault;

  @WebMethod
  Catalog updateDatabase(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "catalog") Catalog catalog)
    throws PortfolioFault;


  /**
   * The two flags select whether the folder is created and whether an internal path is returned in
   * place of the given one.
   */
  @WebMethod
  String verifyFolder(@WebParam(partName = "session-id") String sessionId,
          @WebParam(partName = "path") String path,
          @WebParam(partName = "do-create") boolean doCreate,
          @WebParam(partName = "do-return-internal-path") boolean doReturnInternalPath)
    throws PortfolioFault;

  @WebMethod
  User createUser(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "user") User user)
    throws PortfolioFault;

  /**
   * The batch form of createUser, taking and returning arrays of User.
   */
  @WebMethod
  User[] createUsers(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "users") User[] users)
    throws PortfolioFault;

  /**
   * Results are scoped to one catalog name, and the caller passes user data tokens along with it.
   */
  @WebMethod
  @WebResult(partName = "users")
  User[] listUsers(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "catalog-name") String catalogName,
          @WebParam(partName = "user-data-tokens") String[] userDataTokens)
    throws PortfolioFault;

  /**
   * Users are named by plain strings here, not by User objects, and cleanup tokens travel in a
   * separate array.
   */
  @WebMethod
  void deleteUsers(
          @WebParam(partName = "session-id") String sessionId,
          @WebParam(partName = "users") String[] users,
          @WebParam(partName = "cleanup-tokens") String[] cleanupTokens)
    throws PortfolioFault;

  @WebMethod
  @WebResult(partName = "catalogs")
  Catalog[] listCatalogs(@WebParam(partName = "session-id") String sessionId)
    throws PortfolioFault;

  /**
   * One of only two operations with no session part; it takes raw credentials and returns the new
   * session id in the part named session-id.
   */
  @WebMethod
  @WebResult(partName = "session-id")
  String login(
          @WebParam(partName = "user-name") String userName,
          @WebParam(partName = "password") String password)
    throws PortfolioFault;

  @WebMethod
  void logout(@WebParam(partName = "session-id") String sessionId)
    throws PortfolioFault;

  @WebMethod
  Catalog createCatalog(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "catalog") Catalog catalog)
    throws PortfolioFault;

  @WebMethod
  void deleteCatalog(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "catalog-name") String catalogName)
    throws PortfolioFault;

  @WebMethod
  int getAssetCount(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "catalog-name") String catalogName)
    throws PortfolioFault;

  @WebMethod
  int getTotalAssetCount(@WebParam(partName = "session-id") String sessionId)
    throws PortfolioFault;

  @WebMethod
  UserCatalogInfo[] getUserCatalogInfoForCatalogs(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "catalog-names") String[] catalogNames)
    throws PortfolioFault;

  /**
   * The details template array goes with the catalog name to shape what the returned Catalog
   * holds.
   */
  @WebMethod
  Catalog getCatalogDetails(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "catalog-name") String catalogName, @WebParam(partName = "details-template") CatalogDetail[] detailsTemplate)
    throws PortfolioFault;

  @WebMethod
  DiskPreviewInfo getDiskPreviewInfo(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "catalog-name") String catalogName)
    throws PortfolioFault;

  /**
   * Picks the catalog by id, while getDiskPreviewInfo picks it by name, so a round trip needs both
   * identifiers.
   */
  @WebMethod
  void setDiskPreviewInfo(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "catalog-id") String catalogId, @WebParam(partName = "disk-preview-info") DiskPreviewInfo diskPreviewInfo, @WebParam(partName = "do-create") boolean doCreate)
    throws PortfolioFault;

  @WebMethod
  void updateDefaultUploadSettings(@WebParam(partName = "session-id") String sessionId,
          @WebParam(partName = "upload-settings") UploadSettings uploadSettings)
    throws PortfolioFault;

  @WebMethod
  CatalogType[] listCatalogTypes(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "locale") String locale)
    throws PortfolioFault;

  @WebMethod
  void serveCatalog(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "catalog-name") String catalogName)
    throws PortfolioFault;

  @WebMethod
  void unserveCatalog(@WebParam(partName = "session-id") String sessionId, @WebParam(partName = "catalog-name") String catalogName)
    throws PortfolioFault;

  /**
   * The session part is named sessionId here.
   */
  @WebMethod
  void addOrUpdateUserCatalogInfo(@WebParam(partName = "sessionId") String sessionId, @WebParam(partName = "user-catalog-infos") UserCatalogInfo[] userCatalogInfos)
    throws PortfolioFault;

  @WebMethod
  User[] updateUsers(@WebParam( partName = "sessionId" ) String sessionId, @WebParam( partName = "users" ) User[] users)
    throws PortfolioFault;

  @WebMethod
  String[] listSqlDrivers(@WebParam(partName = "session-id") String sessionId)
    throws PortfolioFault;

  /**
   * Takes full connection parameters (driver, host, port, credentials), and its session part is
   * named sessionId.
   */
  @WebMethod
  String[] listSqlDatabases(@WebParam(partName = "sessionId") String sessionId, @WebParam(partName = "driver") String driver, @WebParam(partName = "host") String host, @WebParam(partName = "port") int port, @WebParam(partName = "username") String username, @WebParam(partName = "password") String password)
    throws PortfolioFault;

  @WebMethod
  void removeUsersFromCatalog(@WebParam(partName = "sessionId") String sessionId,
          @WebParam(partName = "catalog-name") String catalogName,
          @WebParam(partName = "user-names") String[] userNames)
    throws PortfolioFault;

  /**
   * The password part is named encryptedPassword, so callers send it in that form rather than as
   * plain text.
   */
  @WebMethod
  void setSingleSignonCredentials(@WebParam(partName = "sessionId") String sessionId, @WebParam(partName = "accountName") String accountName, @WebParam(partName = "encryptedPassword") String encryptedPassword)
      throws PortfolioFault;

  @WebMethod
  String getSingleSignonAccountName(@WebParam(partName = "sessionId") String sessionId)
      throws PortfolioFault;

  /**
   * Takes no session id, so it can be called before login.
   */
  @WebMethod
  KeySpecification getRSAPublicEncryptionKey() throws PortfolioFault;

  /**
   * Returns a java.util.List, while most listing operations here return arrays.
   */
  @WebMethod
  List<Catalog> listFetchCatalogsForImport(@WebParam(partName = "sessionId") String sessionId) throws PortfolioFault;

  @WebMethod
  List<String> getFetchCatalogImportStatus(@WebParam(partName = "sessionId") String sessionId) throws PortfolioFault;

}
