/*
 * Publishes the Portfolio identity, catalog and field administration operations as a
 * document/literal SOAP web service that does little work of its own. Each public operation wraps
 * its arguments in an inner ServiceMethod subclass and calls invoke(); the subclass's doIt() holds
 * the actual work. Most doIt() bodies forward the raw session id to a remote IdentityFacade EJB.
 * The identity-service and identity-mapping operations instead call a remote SystemFacade EJB with
 * the credentials PortfolioAdminSessionFactory holds for that session id. In this class, login is
 * where those credentials are registered and logout is where they are dropped. Both facades are
 * looked up through JNDI again on every call, and a failed lookup becomes a PortfolioFault.
 */
package dalveza.portfolio.admin.server.service;

import dalveza.esp.core.ejb.SystemFacadeHome;
import dalveza.esp.core.ejb.SystemFacadeRemote;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.JNDIUtils;
import dalveza.portfolio.admin.server.session.PortfolioAdminSessionFactory;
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
import dalveza.portfolio.server.ejb.IdentityFacadeHome;
import dalveza.portfolio.server.ejb.IdentityFacadeRemote;
import dalveza.portfolio.util.PortfolioFault;
import dalveza.portfolio.util.PortfolioLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.rmi.PortableRemoteObject;

@WebService(
        targetNamespace = "http://portfolio.dalveza/service/identity",
        name = "IdentitySEI")
@SOAPBinding(
        style = SOAPBinding.Style.DOCUMENT,
        parameterStyle = SOAPBinding.ParameterStyle.WRAPPED,
        use = SOAPBinding.Use.LITERAL)
public class IdentitySEI implements IdentityService {

    /**
     * JNDI key for IdentityFacade
     */
    private static final String IDENTITY_FACADE_JNDI_KEY =
            "ejb:portfolio/portfolio-ejb//IdentityFacade!dalveza.portfolio.server.ejb.IdentityFacadeHome";

    /**
     * JNDI key for SystemFacade
     */
    private static final String SYSTEM_FACADE_JNDI_KEY =
            "ejb:portfolio/esp-core-ejb//SystemFacade!dalveza.esp.core.ejb.SystemFacadeHome";
    
    /**
     * JAX-WS builds endpoint instances through this public no-argument constructor. The class has
     * no instance fields: the JNDI keys are static constants and every facade reference is fetched
     * per call, so instances carry no state between requests.
     */
    public IdentitySEI() {
    }

    @WebMethod 
    @WebResult(partName="media-engines")
    @Override 
    public MediaEngine[] listMediaEngines(@WebParam(partName="session-id") 
        String sessionId) throws PortfolioFault {
        // The facade returns a Set. toArray with a zero-length array lets the collection allocate
        // a MediaEngine[] of the right size for the SOAP response, in the set's iteration order.
        // Many list-style operations below use the same conversion.
        ServiceMethod<Set<MediaEngine>> m = new ListMediaEnginesMethod(sessionId);
        return m.invoke().toArray(new MediaEngine[0]);
    }

    @WebMethod
    @Override
    public MediaEngine[] addMediaEngines(@WebParam(partName="session-id") String sessionId,
            @WebParam(partName="media-engines") MediaEngine[] engines) throws PortfolioFault {
        // The result is whatever set the facade returns after adding the engines, converted to an
        // array here rather than inside the wrapper.
        ServiceMethod<Set<MediaEngine>> m = new AddMediaEnginesMethod(engines, sessionId);
        return m.invoke().toArray(new MediaEngine[0]);
    }

    @WebMethod
    @Override
    public void deleteMediaEngines(@WebParam(partName="session-id") String sessionId, 
        @WebParam(partName="media-engines") MediaEngine[] engines) throws PortfolioFault {
        // Wrappers typed ServiceMethod<Object> return null from doIt(), so the value of invoke()
        // is ignored for void operations such as this one.
        ServiceMethod<Object> m = new DeleteMediaEnginesMethod(engines, sessionId);
        m.invoke(); 
    }

    @WebMethod 
    @Override
    public void updateMediaEngines(@WebParam(partName="sessionId")
        String sessionId, @WebParam(partName="media-engines") MediaEngine[] engines)
        throws PortfolioFault {
        // The engine array is handed to the facade as received. No per-engine work happens in this
        // class.
        ServiceMethod<Object> m = new UpdateMediaEnginesMethod(engines, sessionId);
        m.invoke();
    }

    @WebMethod
    @Override
    public Role[] listRoles(@WebParam(partName="sessionId") String sessionId)
        throws PortfolioFault {
        // Roles come back as a Set and are turned into a Role[] in the same way as the media
        // engines.
        ServiceMethod<Set<Role>> m = new ListRolesMethod(sessionId);
        return m.invoke().toArray(new Role[0]);
    }

    @WebMethod
    @Override
    public void updateRole(@WebParam(partName="sessionId") String sessionId,
        @WebParam(partName="role-name") String roleName, 
        @WebParam(partName="enabled-perms") UserPermission[] enabledPerms,
        @WebParam(partName="disabled-perms") UserPermission[] disabledPerms) 
        throws PortfolioFault {
        // The role name and both permission arrays go to the facade in a single call, so enabling
        // and disabling happen in one request.
        ServiceMethod<Object> m = new UpdateRoleMethod(roleName, enabledPerms, disabledPerms, sessionId);
        m.invoke(); 
    }

    @WebMethod 
    @Override
    public String[] listMediaScripts(@WebParam(partName="session-id") String sessionId)
        throws PortfolioFault {
        // Lists the server-wide script names. The per-catalog list comes from
        // listMediaScriptsForCatalog below.
        ServiceMethod<Set<String>> m = new ListMediaScriptsMethod(sessionId);
        return m.invoke().toArray(new String[0]); 
    }

    @WebMethod 
    @Override
    public String[] listMediaScriptsForCatalog(@WebParam(partName="session-id") 
        String sessionId, @WebParam(partName="catalog-name") String catalogName) throws PortfolioFault {
        // Unlike most wrappers, this constructor takes the session id first, followed by the
        // catalog name.
        ServiceMethod<Set<String>> m = new ListMediaScriptsForCatalogMethod(sessionId, catalogName);
        return m.invoke().toArray(new String[0]); 
    }

    @WebMethod 
    @Override
    public void updateMediaScriptsForCatalogs(@WebParam(partName="session-id")
        String sessionId, @WebParam(partName="catalog-names") String[] catalogNames, 
        @WebParam(partName="to-enable") String[] scriptsToEnable,
        @WebParam(partName="to-disable") String[] scriptsToDisable) 
        throws PortfolioFault { 
        // The three arrays are passed through side by side, so one request can enable some scripts
        // and disable others across several catalogs.
        ServiceMethod<Object> m = new UpdateMediaScriptsForCatalogsMethod(sessionId, 
            catalogNames, scriptsToEnable, scriptsToDisable);
        m.invoke(); 
    }

    @WebMethod 
    @Override
    public Catalog updateDatabase(@WebParam(partName="session-id") String sessionId,
        @WebParam(partName="catalog") Catalog cat) throws PortfolioFault { 
        // Returns the Catalog object produced by the facade's updateDatabase, not the one the
        // caller sent.
        ServiceMethod<Catalog> m = new UpdateDatabaseServiceMethod(sessionId, cat);
        return m.invoke();
    }

    @WebMethod
    @Override
    public String verifyFolder(@WebParam(partName="session-id") String sessionId,
        @WebParam(partName="path") String path,
        @WebParam(partName="do-create") boolean doCreate,
        @WebParam(partName="do-return-internal-path") boolean doReturnInternalPath)
        throws PortfolioFault {
        // The path argument is stored in the wrapper field named catalogName and reaches the
        // facade as the folder to verify. The two flags are forwarded unchanged.
        ServiceMethod<String> m = new VerifyFolderServiceMethod(sessionId,
            path, doCreate, doReturnInternalPath);
        return m.invoke();
    }

    @WebMethod 
    @Override
    public User createUser(@WebParam(partName="session-id") String sessionId,
        @WebParam(partName="user") User user) throws PortfolioFault { 
        // Single-user creation. The facade's createUser takes the session id first, while
        // createUsers takes it last.
        ServiceMethod<User> m = new CreateUserMethod(user, sessionId);
        return m.invoke();
    }
    
    @WebMethod 
    @Override
    public User[] createUsers(@WebParam(partName="session-id") String sessionId,
        @WebParam(partName="users") User[] users) throws PortfolioFault {
        // For this operation the Set-to-array conversion happens inside CreateUsersMethod, so
        // invoke() already yields a User[].
        ServiceMethod<User[]> m = new CreateUsersMethod(users, sessionId);
        return m.invoke(); 
    }

    @WebMethod
    @WebResult(partName="users")
    @Override    
    public User[] listUsers(@WebParam(partName="session-id") String sessionId,
        @WebParam(partName="catalog-name") String catalogName,
        @WebParam(partName="user-data-tokens") String[] userDataToReturn)
        throws PortfolioFault {
        // "*" is turned into null before the wrapper is built, so a wildcard and an absent catalog
        // name reach the facade identically. For example, "*" becomes null, while "Photos" stays
        // "Photos". Calling equals on the literal keeps a null catalogName from throwing.
        if ("*".equals(catalogName)) { catalogName = null; }
        ServiceMethod<Set<User>> m = new ListUsersMethod(catalogName, userDataToReturn, sessionId);
        return m.invoke().toArray(new User[0]);
    }

    @WebMethod
    @Override
    public void deleteUsers(@WebParam(partName="session-id") String sessionId,
            @WebParam(partName="users") String[] userNames,
            @WebParam(partName="cleanup-tokens") String[] cleanupTokens) throws PortfolioFault {
        // Both arrays are turned into sets inside DeleteUsersMethod before the facade call.
        ServiceMethod<Object> m = new DeleteUsersMethod(userNames, cleanupTokens, sessionId);
        m.invoke(); 
    }
    
    @WebMethod
    @WebResult(partName="catalogs")
    @Override    
    public Catalog[] listCatalogs(@WebParam(partName="session-id") String sessionId)
        throws PortfolioFault {
        // Catalogs arrive as a Set and are returned as an array in the set's iteration order.
        ServiceMethod<Set<Catalog>> m = new ListCatalogsMethod(sessionId);
        return m.invoke().toArray(new Catalog[0]);
    }

    @WebMethod
    @Override
    public String login(@WebParam(partName="user-name") String userName,
            @WebParam(partName="password") String password) throws PortfolioFault {
        // No session exists yet, so the wrapper gets only the user name and password. The returned
        // string is the new session id produced by the facade.
        ServiceMethod<String> m = new LoginMethod(userName, password);
        return m.invoke(); 
    }

    @WebMethod 
    @Override
    public void logout(@WebParam(partName="session-id") String sessionId) 
        throws PortfolioFault {
        // Ends the session remotely and then forgets its cached credentials locally; see
        // LogoutMethod for the order.
        ServiceMethod<Object> m = new LogoutMethod(sessionId);
        m.invoke(); 
    }

    @WebMethod
    @Override
    public Catalog createCatalog(@WebParam(partName="session-id") String sessionId,
        @WebParam(partName="catalog") Catalog catalog) throws PortfolioFault {
        // Returns the Catalog the facade created, which can differ from the request object.
        ServiceMethod<Catalog> m = new CreateCatalogMethod(catalog, sessionId);
        return m.invoke();
    }

    @WebMethod
    @Override
    public void deleteCatalog(@WebParam(partName="session-id") String sessionId,
        @WebParam(partName="catalog-name") String catalogName) throws PortfolioFault {
        // Deletes by catalog name. Other catalog operations such as getCatalogingOptions take a
        // catalog id instead.
        ServiceMethod<Object> m = new DeleteCatalogMethod(catalogName, sessionId);
        m.invoke(); 
    }

    @WebMethod
    @Override    
    public int getAssetCount(@WebParam(partName="session-id") String sessionId, 
            @WebParam(partName="catalog-name") String catalogName) throws PortfolioFault {
        // The wrapper yields an Integer, which is unboxed to the primitive int this operation
        // declares.
        ServiceMethod<Integer> m = new GetAssetCountMethod(catalogName, sessionId);
        return m.invoke();
    }

    @WebMethod
    @Override    
    public int getTotalAssetCount(@WebParam(partName="session-id") String sessionId) throws PortfolioFault {
        // Same unboxing as getAssetCount, without a catalog filter.
        ServiceMethod<Integer> m = new GetTotalAssetCountMethod(sessionId);
        return m.invoke(); 
    }

    @WebMethod
    @Override    
    public UserCatalogInfo[] getUserCatalogInfoForCatalogs(@WebParam(partName="session-id")
        String sessionId, @WebParam(partName="catalog-names") String[] catalogNames)
        throws PortfolioFault {
        // Conversion from Set to UserCatalogInfo[] happens inside the wrapper.
        ServiceMethod<UserCatalogInfo[]> m = new GetUserCatalogInfoForCatalogsServiceMethod(catalogNames, sessionId);
        return m.invoke();
    }
        
    @WebMethod
    @Override     
    public Catalog getCatalogDetails(@WebParam(partName="session-id")
        String sessionId, @WebParam(partName="catalog-name") String catalogName, 
        @WebParam(partName="details-template")
        CatalogDetail[] detailTokens) throws PortfolioFault {
        // The detail tokens select which parts of the catalog the facade fills in on the returned
        // Catalog.
        ServiceMethod<Catalog> m = new GetCatalogDetailsMethod(catalogName, detailTokens, sessionId);
            return m.invoke();
    }
        
    @WebMethod 
    @Override
    public DiskPreviewInfo getDiskPreviewInfo(@WebParam(partName="session-id") String sessionId,
            @WebParam(partName="catalog-name") String catalogName) throws PortfolioFault {
        // Looks up preview settings by catalog name.
        ServiceMethod<DiskPreviewInfo> m = new GetDiskPreviewInfoMethod(catalogName, sessionId);
        return m.invoke(); 
    }

    @WebMethod 
    @Override
    public void setDiskPreviewInfo(@WebParam(partName="session-id") String sessionId,
            @WebParam(partName="catalog-id") String catalogId, 
            @WebParam(partName="disk-preview-info") DiskPreviewInfo diskPreviewInfo, 
            @WebParam(partName="do-create") boolean doCreate)
            throws PortfolioFault {
        // The wrapper constructor takes (catalogId, info, sessionId, doCreate), an order that
        // differs from this operation's own parameter order. Keep them aligned if either signature
        // changes.
        ServiceMethod<Object> m = new SetDiskPreviewInfoMethod(catalogId, diskPreviewInfo, sessionId, doCreate);
        m.invoke(); 
    }

    @WebMethod 
    @Override
    public void updateDefaultUploadSettings(@WebParam(partName="session-id") String sessionId,
            @WebParam(partName="upload-settings") UploadSettings uploadSettings)
            throws PortfolioFault {
        // Sets server-wide default upload settings. No catalog is named.
        ServiceMethod<Object> m = new UpdateDefaultUploadSettings(sessionId, uploadSettings);
        m.invoke();
    }

    @WebMethod
    public CatalogingOptions getCatalogingOptions(@WebParam(partName="session-id") String sessionId,
            @WebParam(partName="catalog-id") String catalogId)
            throws PortfolioFault {
        // Looks up cataloging options by catalog id rather than by name.
        ServiceMethod<CatalogingOptions> m = new GetCatalogingOptions(sessionId, catalogId);
        return m.invoke();
    }

    @WebMethod 
    public void updateCatalogingOptions(@WebParam(partName="session-id") String sessionId,
            @WebParam(partName="catalog-id") String catalogId,
            @WebParam(partName="cataloging-options") CatalogingOptions catalogingOptions)
            throws PortfolioFault {
        // Replaces a catalog's cataloging options with the given object.
        ServiceMethod<Object> m = new UpdateCatalogingOptions(sessionId, catalogId, catalogingOptions);
        m.invoke();
    }

    @WebMethod
    public ExclusionInfo getExclusionInfo(String sessionId, String catalogId) throws PortfolioFault {
        // Builds and invokes the wrapper in one expression. This goes through the same
        // ServiceMethod path as the other operations.
        return new GetExclusionInfo(sessionId, catalogId).invoke();
    }

    @WebMethod
    public void setExclusionInfo(String sessionId, String catalogId,
            ExclusionInfo exclusionInfo) throws PortfolioFault {
        // Any result is discarded. SetExclusionInfo is typed Void and returns null.
        new SetExclusionInfo(sessionId, catalogId, exclusionInfo).invoke();
    }
    
    @WebMethod 
    public IngestConfig getIngestConfig(@WebParam(partName="session-id") String sessionId,
            @WebParam(partName="catalog-id") String catalogId,@WebParam(partName="get-predefined-values") boolean getPredefinedValues) 
            throws PortfolioFault {
        // The flag asks the facade to include predefined field values in the returned
        // IngestConfig.
        ServiceMethod<IngestConfig> m = new GetIngestConfig(sessionId, catalogId, getPredefinedValues);
        return m.invoke();
    }

    @WebMethod 
    public void setIngestConfig(@WebParam(partName="session-id")
            String sessionId, @WebParam(partName="catalog-id")
            String catalogId, @WebParam(partName="ingest-config")
            IngestConfig ingestConfig) throws PortfolioFault {
        // A null ingestConfig is forwarded as is. SetIngestConfig also logs it without failing.
        ServiceMethod<Object> m = new SetIngestConfig(sessionId, catalogId, ingestConfig);
        m.invoke(); 
    }

    @Override
    @WebMethod
    public CatalogType[] listCatalogTypes(@WebParam(partName="session-id")
            String sessionId, @WebParam(partName="locale")
            String locale) throws PortfolioFault {
        // The locale string is forwarded so the facade can return localized catalog type entries.
        ServiceMethod<CatalogType[]> m = new ListCatalogTypesMethod(locale, sessionId);
        return m.invoke();
    }

    @WebMethod 
    @Override
    public void serveCatalog(@WebParam(partName="session-id")
            String sessionId, @WebParam(partName="catalog-name")
            String catalogName) throws PortfolioFault {
        // serveCatalog and unserveCatalog are a symmetric pair that differ only in the facade
        // method they call.
        ServiceMethod<Object> m = new ServeCatalogMethod(catalogName, sessionId);
        m.invoke();
    }

    @WebMethod 
    @Override
    public void unserveCatalog(@WebParam(partName="session-id")
            String sessionId, @WebParam(partName="catalog-name")
            String catalogName) throws PortfolioFault {
        // Counterpart of serveCatalog, taking the same arguments.
        ServiceMethod<Object> m = new UnserveCatalogMethod(catalogName, sessionId);
        m.invoke();
    }

    @WebMethod
    @Override
    public void addOrUpdateUserCatalogInfo(@WebParam(partName="sessionId") String sessionId,
            @WebParam(partName="user-catalog-infos") UserCatalogInfo[] infos) throws PortfolioFault {
        // The whole info array is sent in one facade call, which decides per entry whether to add
        // or update.
        ServiceMethod<Object> m = new AddOrUpdateUserCatalogInfoMethod(infos, sessionId);
        m.invoke();
    }
    
    @WebMethod
    @Override
    public User[] updateUsers(@WebParam(partName="sessionId") String sessionId,
            @WebParam(partName="users") User[] users) throws PortfolioFault {
        // Returns the users the facade reports after the update, converted from a Set inside the
        // wrapper.
        ServiceMethod<User[]> m = new UpdateUsersServiceMethod(users, sessionId);
        return m.invoke();
    }
    
    @WebMethod 
    @Override
    public String[] listSqlDrivers(@WebParam(partName="session-id") String sessionId)
            throws PortfolioFault {
        // Driver names are returned as a String[] built from the facade's Set.
        ServiceMethod<Set<String>> m = new ListSqlDriversMethod(sessionId);
        return m.invoke().toArray(new String[0]);
    }
    
    @WebMethod
    @Override
    public String[] listSqlDatabases(@WebParam(partName="sessionId")
            String sessionId, @WebParam(partName="driver")
            String driver, @WebParam(partName="host")
            String host, @WebParam(partName="port")
            int port, @WebParam(partName="username")
            String username, @WebParam(partName="password")
            String password) throws PortfolioFault {

        // The connection details are passed straight to the facade, which lists the databases
        // reachable with them. The debug log in the wrapper masks the password.
        ServiceMethod<Set<String>> m = 
            new ListSqlDatabasesMethod(driver, host, port,
            username, password, sessionId);
        return m.invoke().toArray(new String[0]);
    }

    @WebMethod
    @Override
    public void removeUsersFromCatalog(@WebParam(partName="sessionId") String sessionId,
            @WebParam(partName="catalog-name") String catalogName,
            @WebParam(partName="user-names") String[] userNames) throws PortfolioFault {
        // The wrapper constructor takes the catalog name first and the session id last.
        ServiceMethod<Object> m = new RemoveUsersFromCatalogServiceMethod(catalogName,
            userNames, sessionId);
        m.invoke();
    }

    @WebMethod
    public void addWatchFolder(@WebParam(partName="sessionId") String sessionId,
            @WebParam(partName="catalog-name") String catalogName, 
            @WebParam(partName="root-folder") WatchFolder rootFolder,
            @WebParam(partName="do-create") boolean doCreate)
            throws PortfolioFault {
        // The doCreate flag is forwarded unchanged to the facade's addWatchFolder.
        ServiceMethod<Object> m = new AddWatchFolderServiceMethod(sessionId, catalogName, rootFolder, doCreate);
        m.invoke();
    }

    @WebMethod 
    public void removeWatchFolder(@WebParam(partName="sessionId") String sessionId,
            @WebParam(partName="catalog-name")
            String catalogName, @WebParam(partName="root-folder-path")
            String path) throws PortfolioFault {
        // Removes a watch folder by its root path rather than by a WatchFolder object.
        ServiceMethod<Object> m = new RemoveWatchFolderServiceMethod(sessionId, catalogName, path);
        m.invoke();
    }
    

    /**
     * The Integer from the wrapper is unboxed to int.
     */
    public int getSeatCount(@WebParam(partName="sessionId")
            String sessionId) throws PortfolioFault {
        ServiceMethod<Integer> m = new GetSeatCountMethod(sessionId);
        return m.invoke();
    }

    @WebMethod
    public IdentityMapping[] createIdentityMappings(@WebParam(partName="session-id") String sessionId,
            @WebParam(partName="id-mappings") IdentityMapping[] mappings) throws PortfolioFault {
        // Identity-mapping operations call SystemFacade instead of IdentityFacade.
        ServiceMethod<IdentityMapping[]> m = new CreateIdentityMappingsMethod(sessionId, mappings);
        return m.invoke();
    }

    /**
     * Each SystemFacade wrapper follows the same pattern. It keeps the call's arguments, then in
     * doIt() swaps the session id for stored credentials and calls the matching SystemFacade
     * method. Every one of these wrappers passes true as the third ServiceMethod constructor
     * argument.
     */
    protected class CreateIdentityMappingsMethod extends ServiceMethod<IdentityMapping[]> {

        private IdentityMapping[] mappings;

        /**
         * The operation name string given to super matches this web operation's name.
         */
        public CreateIdentityMappingsMethod(String sessionId, IdentityMapping[] mappings) {
            super(sessionId, "createIdentityMappings", true);
            this.mappings = mappings;
        }

        @Override
        public IdentityMapping[] doIt() throws Exception {
            // SystemFacade never receives the session id itself. It receives the credentials
            // PortfolioAdminSessionFactory keeps for that id, which LoginMethod stores when a
            // session is opened through this class. The credentials are read when doIt() runs, not
            // when the wrapper is built.
            return getSystemFacade().createIdentityMappings(PortfolioAdminSessionFactory.getInstance().getCredentialsForSessionId(sessionId), mappings);
        }
    }

    @WebMethod
    @WebResult(name = "return")
    public IdentityServiceDescription createIdentityService(@WebParam(partName = "session-id") String sessionId,
            @WebParam(partName = "service") IdentityServiceDescription service) throws PortfolioFault {
        // Returns the service description as the facade stores it after creation.
        ServiceMethod<IdentityServiceDescription> m = new CreateIdentityServiceMethod(sessionId, service);
        return m.invoke();
    }

    /**
     * Holds the identity service description until doIt() forwards it together with the session's
     * credentials.
     */
    protected class CreateIdentityServiceMethod extends ServiceMethod<IdentityServiceDescription> {

        private IdentityServiceDescription service;

        public CreateIdentityServiceMethod(String sessionId, IdentityServiceDescription service) {
            super(sessionId, "createIdentityService", true);
            this.service = service;
        }

        @Override
        public IdentityServiceDescription doIt() throws Exception {
            // Same credential lookup as CreateIdentityMappingsMethod, then a create call on
            // SystemFacade.
            return getSystemFacade().createIdentityService(PortfolioAdminSessionFactory.getInstance().getCredentialsForSessionId(sessionId), service);
        }
    }

    @WebMethod
    public void deleteIdentityMappings(String sessionId, String[] mappingUuids) throws PortfolioFault {
        // Deletes mappings by their UUID strings.
        ServiceMethod<Object> m = new DeleteIdentityMappingsMethod(sessionId, mappingUuids);
        m.invoke();
    }

    /**
     * Void-style SystemFacade wrapper: doIt() performs the call and returns null.
     */
    protected class DeleteIdentityMappingsMethod extends ServiceMethod<Object> {

        private String[] mappingUuids;

        public DeleteIdentityMappingsMethod(String sessionId, String[] mappingUuids) {
            super(sessionId, "deleteIdentityMappings", true);
            this.mappingUuids = mappingUuids;
        }

        @Override
        public Object doIt() throws Exception {
            // The UUID array is forwarded unchanged with the resolved credentials.
            getSystemFacade().deleteIdentityMappings(PortfolioAdminSessionFactory.getInstance().getCredentialsForSessionId(sessionId), mappingUuids);
            return null;
        }
    }

    @WebMethod
    public void deleteIdentityService(String sessionId, String serviceUuid) throws PortfolioFault {
        // Removes a whole identity service identified by its UUID.
        ServiceMethod<Object> m = new DeleteIdentityServiceMethod(sessionId, serviceUuid);
        m.invoke();
    }

    /**
     * Carries a single service UUID to SystemFacade.
     */
    protected class DeleteIdentityServiceMethod extends ServiceMethod<Object> {

        private String serviceUuid;

        public DeleteIdentityServiceMethod(String sessionId, String serviceUuid) {
            super(sessionId, "deleteIdentityService", true);
            this.serviceUuid = serviceUuid;
        }

        @Override
        public Object doIt() throws Exception {
            // The result of the delete is not inspected; any failure surfaces as an exception from
            // invoke().
            getSystemFacade().deleteIdentityService(PortfolioAdminSessionFactory.getInstance().getCredentialsForSessionId(sessionId), serviceUuid);
            return null;
        }
    }

    @WebMethod
    @WebResult(name = "return")
    public IdentityMapping[] getIdentityMappingsForService(String sessionId, String serviceUuid) throws PortfolioFault {
        // Fetches the mappings that belong to one identity service.
        ServiceMethod<IdentityMapping[]> m = new GetIdentityMappingsForServiceMethod(sessionId, serviceUuid);
        return m.invoke();
    }

    /**
     * The service UUID is the only filter passed to SystemFacade.
     */
    protected class GetIdentityMappingsForServiceMethod extends ServiceMethod<IdentityMapping[]> {

        private String serviceUuid;

        public GetIdentityMappingsForServiceMethod(String sessionId, String serviceUuid) {
            super(sessionId, "getIdentityMappingsForService", true);
            this.serviceUuid = serviceUuid;
        }

        @Override
        public IdentityMapping[] doIt() throws Exception {
            // Returns the facade's array directly, with no conversion.
            return getSystemFacade().getIdentityMappingsForService(PortfolioAdminSessionFactory.getInstance().getCredentialsForSessionId(sessionId), serviceUuid);
        }
    }

    @WebMethod
    @WebResult(name = "return")
    public IdentityServiceDescription[] getIdentityServiceDescription(String sessionId) throws PortfolioFault {
        // Takes only the session. The facade decides which service descriptions to return.
        ServiceMethod<IdentityServiceDescription[]> m = new GetIdentityServiceDescriptionMethod(sessionId);
        return m.invoke();
    }

    /**
     * Has no fields beyond those in ServiceMethod because the call needs only the session's
     * credentials.
     */
    protected class GetIdentityServiceDescriptionMethod extends ServiceMethod<IdentityServiceDescription[]> {

        public GetIdentityServiceDescriptionMethod(String sessionId) {
            super(sessionId, "getIdentityServiceDescription", true);
        }

        @Override
        public IdentityServiceDescription[] doIt() throws Exception {
            // Credentials are the only argument SystemFacade receives for this call.
            return getSystemFacade().getIdentityServiceDescription(PortfolioAdminSessionFactory.getInstance().getCredentialsForSessionId(sessionId));
        }
    }

    @WebMethod
    @WebResult(name = "return")
    public IdentityServiceQueryResult queryIdentityService(String sessionId,
            IdentityServiceDescription service, Attribute[] searchCriteria, String[] restrictAttrs) throws PortfolioFault {
        // Runs a search against the given identity service, optionally restricting which
        // attributes come back.
        ServiceMethod<IdentityServiceQueryResult> m = new QueryIdentityServiceMethod(sessionId,
            service, searchCriteria, restrictAttrs);
        return m.invoke();
    }

    /**
     * Carries the service, the search attributes and the attribute-name restriction to
     * SystemFacade unchanged.
     */
    protected class QueryIdentityServiceMethod extends ServiceMethod<IdentityServiceQueryResult> {

        private IdentityServiceDescription service;
        private Attribute[] searchCriteria;
        private String[] restrictAttrs;

        public QueryIdentityServiceMethod(String sessionId, IdentityServiceDescription service,
                Attribute[] searchCriteria, String[] restrictAttrs) {
            super(sessionId, "queryIdentityService", true);
            this.service = service;
            this.searchCriteria = searchCriteria;
            this.restrictAttrs = restrictAttrs;
        }

        @Override
        public IdentityServiceQueryResult doIt() throws Exception {
            // All three query inputs are passed in the order SystemFacade expects, after the
            // credentials.
            return getSystemFacade().queryIdentityService(PortfolioAdminSessionFactory.getInstance().getCredentialsForSessionId(sessionId), service, searchCriteria, restrictAttrs);
        }
    }

    @WebMethod
    public void updateIdentityMapping(String sessionId, IdentityMapping mapping) throws PortfolioFault {
        // Updates one mapping object. Batch changes go through create/delete.
        ServiceMethod<Object> m = new UpdateIdentityMappingMethod(sessionId, mapping);
        m.invoke();
    }

    /**
     * Holds the single mapping to update.
     */
    protected class UpdateIdentityMappingMethod extends ServiceMethod<Object> {

        private IdentityMapping mapping;

        public UpdateIdentityMappingMethod(String sessionId, IdentityMapping mapping) {
            super(sessionId, "updateIdentityMapping", true);
            this.mapping = mapping;
        }

        @Override
        public Object doIt() throws Exception {
            // Forwards the mapping with the session's credentials and returns null.
            getSystemFacade().updateIdentityMapping(PortfolioAdminSessionFactory.getInstance().getCredentialsForSessionId(sessionId), mapping);
            return null;
        }
    }

    @WebMethod
    public void updateIdentityService(String sessionId, IdentityServiceDescription service) throws PortfolioFault {
        // Replaces an identity service description.
        ServiceMethod<Object> m = new UpdateIdentityServiceMethod(sessionId, service);
        m.invoke();
    }

    /**
     * Holds the replacement description until doIt() runs.
     */
    protected class UpdateIdentityServiceMethod extends ServiceMethod<Object> {

        private IdentityServiceDescription service;

        public UpdateIdentityServiceMethod(String sessionId, IdentityServiceDescription service) {
            super(sessionId, "updateIdentityService", true);
            this.service = service;
        }

        @Override
        public Object doIt() throws Exception {
            // Same credential swap as the other SystemFacade wrappers, followed by an update call.
            getSystemFacade().updateIdentityService(PortfolioAdminSessionFactory.getInstance().getCredentialsForSessionId(sessionId), service);
            return null;
        }
    }

    @WebMethod
    @WebResult(name = "return")
    public Entity[] updateWorkgroupsFromMappings(String sessionId,
            IdentityServiceDescription service) throws PortfolioFault {
        // Asks SystemFacade to rebuild workgroups from the mappings of the given service. The
        // entities it reports are returned.
        ServiceMethod<Entity[]> m = new UpdateWorkgroupsFromMappingsMethod(sessionId, service);
        return m.invoke();
    }

    /**
     * Returns Entity[] straight from SystemFacade.
     */
    protected class UpdateWorkgroupsFromMappingsMethod extends ServiceMethod<Entity[]> {

        private IdentityServiceDescription service;

        public UpdateWorkgroupsFromMappingsMethod(String sessionId, IdentityServiceDescription service) {
            super(sessionId, "updateWorkgroupsFromMappings", true);
            this.service = service;
        }

        @Override
        public Entity[] doIt() throws Exception {
            // The service description tells SystemFacade which mappings to apply.
            return getSystemFacade().updateWorkgroupsFromMappings(PortfolioAdminSessionFactory.getInstance().getCredentialsForSessionId(sessionId), service);
        }
    }

    @WebMethod
    @WebResult(name = "return")
    public boolean isUpdateWorkgroupsFromMappingsInProgress(String sessionId) throws PortfolioFault {
        // The Boolean from the wrapper is unboxed to the primitive boolean result.
        ServiceMethod<Boolean> m = new IsUpdateWorkgroupsFromMappingsInProgressMethod(sessionId);
        return m.invoke();
    }

    /**
     * Lets a client poll for a workgroup update started through updateWorkgroupsFromMappings.
     */
    protected class IsUpdateWorkgroupsFromMappingsInProgressMethod extends ServiceMethod<Boolean> {

        public IsUpdateWorkgroupsFromMappingsInProgressMethod(String sessionId) {
            super(sessionId, "isUpdateWorkgroupsFromMappingsInProgress", true);
        }

        @Override
        public Boolean doIt() throws Exception {
            // Takes only the session's credentials.
            return getSystemFacade().isUpdateWorkgroupsFromMappingsInProgress(PortfolioAdminSessionFactory.getInstance().getCredentialsForSessionId(sessionId));
        }
    }
    
    @WebMethod
    @WebResult(name = "return")
    public MetadataDefinition[] getMetadataDefinitions(String sessionId) throws PortfolioFault {
        // Metadata-definition operations go back to IdentityFacade and pass the session id
        // directly.
        ServiceMethod<MetadataDefinition[]> m = new GetMetadataDefinitionsMethod(sessionId);
        return m.invoke();
    }

    /**
     * The metadata, XMP namespace, field-definition and predefined-value wrappers from here on
     * pass false as the third ServiceMethod constructor argument, unlike the identity wrappers
     * above.
     */
    protected class GetMetadataDefinitionsMethod extends ServiceMethod<MetadataDefinition[]> {

        public GetMetadataDefinitionsMethod(String sessionId) {
            super(sessionId, "getMetadataDefinitions", false);
        }

        @Override
        public MetadataDefinition[] doIt() throws Exception {
            // The facade returns a collection, which is converted to an array for the SOAP result.
            return getIdentityFacade().getMetadataDefinitions(sessionId).toArray(new MetadataDefinition[0]);
        }
    }

    public MetadataDefinition[] addMetadataDefinitions(String sessionId,
            MetadataDefinition[] newDefinitions) throws PortfolioFault {
        
        // Returns the definitions as the facade reports them after adding.
        ServiceMethod<MetadataDefinition[]> m = new AddMetadataDefinitionsMethod(sessionId, newDefinitions);
        return m.invoke();
    }
    
    /**
     * The new definitions are stored in a package-private field and forwarded unchanged.
     */
    protected class AddMetadataDefinitionsMethod extends ServiceMethod<MetadataDefinition[]> {
        
        MetadataDefinition[] newDefinitions;
        
        public AddMetadataDefinitionsMethod(String sessionId, MetadataDefinition[] newDefinitions) {
            super(sessionId, "addMetadataDefinitions", false);
            this.newDefinitions = newDefinitions;
        }
        
        @Override
        public MetadataDefinition[] doIt() throws Exception {
            // Same collection-to-array conversion as getMetadataDefinitions.
            return getIdentityFacade().addMetadataDefinitions(sessionId, newDefinitions).toArray(new MetadataDefinition[0]);
        }
    }

    public void removeMetadataDefinitions(String sessionId, String[] definitionIds) throws PortfolioFault {
        // ServiceMethod<Void> wrappers can only return null, and that value is ignored.
        ServiceMethod<Void> m = new RemoveMetadataDefinitionsMethod(sessionId, definitionIds);
        m.invoke();
    }
    
    /**
     * Removes metadata definitions by id string.
     */
    protected class RemoveMetadataDefinitionsMethod extends ServiceMethod<Void> {
        
        String[] definitionIds;
        
        public RemoveMetadataDefinitionsMethod(String sessionId, String[] definitionIds) {
            super(sessionId, "removeMetadataDefinitions", false);
            this.definitionIds = definitionIds;
        }
        
        @Override
        public Void doIt() throws Exception {
            // Void has no instances, so null is the only value doIt() can return.
            getIdentityFacade().removeMetadataDefinitions(sessionId, definitionIds);
            return null;
        }
        
    }

    /**
     * The UpdateMetadataDefinitionsMethod wrapper is declared further down, after the
     * server-folder wrappers.
     */
    public void updateMetadataDefinitions(String sessionId, MetadataDefinition[] definitions) throws PortfolioFault {
        ServiceMethod<Void> m = new UpdateMetadataDefinitionsMethod(sessionId, definitions);
        m.invoke();
    }
    
    @Deprecated
    public String[] getServerFolderNames(String sessionId, String parentPath) throws PortfolioFault {
        ServiceMethod<String[]> m = new GetServerFolderNamesMethod(sessionId, parentPath);
        return m.invoke();
    }

    /**
     * Passes the parent path to IdentityFacade and returns the folder names it reports.
     */
    private class GetServerFolderNamesMethod extends ServiceMethod<String[]> {
        private static final String NAME = "getServerFolderNames";
        private String parentPath;

        public GetServerFolderNamesMethod(String sessionId, String parentPath) {
            super(sessionId, NAME, true);
            this.parentPath = parentPath;
        }

        @Override
        public String[] doIt() throws Exception {
            // The facade's array is returned unchanged.
            return getIdentityFacade().getServerFolderNames(sessionId, parentPath);
        }
    }
    
    /**
     * Like getServerFolderNames, but the caller can ask for files as well as folders and filter
     * them by suffix.
     */
    public FileSystemObject[] getServerFolderContents(String sessionId, String parentPath, Boolean showFiles, String[] fileSuffixes) throws PortfolioFault {
        ServiceMethod<FileSystemObject[]> m = new GetServerFolderContentsMethod(sessionId, parentPath, showFiles, fileSuffixes);
        return m.invoke();
    }
 
    /**
     * showFiles is a boxed Boolean, so a null can be forwarded as is; what the facade does with
     * null is decided there.
     */
    private class GetServerFolderContentsMethod extends ServiceMethod<FileSystemObject[]> {
        private static final String NAME = "getServerFolderContents";
        private String  parentPath;
        private Boolean showFiles;
        private String[] fileSuffixes;

        public GetServerFolderContentsMethod(String sessionId, String parentPath, Boolean showFiles, String[] fileSuffixes) {
            super(sessionId, NAME, true);
            this.parentPath = parentPath;
            this.showFiles = showFiles;
            this.fileSuffixes = fileSuffixes;
        }

        @Override
        public FileSystemObject[] doIt() throws Exception {
            // The three browse arguments are forwarded in constructor order after the session id.
            return getIdentityFacade().getServerFolderContents(sessionId, parentPath, showFiles, fileSuffixes);
        }
    }
    
    /**
     * Returns server information as generic name/value attributes.
     */
    public Attribute[] getServerSystemInformation(@WebParam(partName="sessionId", name="sessionId") String sessionId) throws PortfolioFault {
        ServiceMethod<Attribute[]> m = new GetServerSystemInformationServiceMethod(sessionId);
        return m.invoke();
    }
 
    /**
     * Converts between two Attribute types: the facade returns the portfolio DTO type, and the
     * SOAP result uses the imported dalveza.esp.dto.Attribute.
     */
    private class GetServerSystemInformationServiceMethod extends ServiceMethod<Attribute[]> {
        private static final String NAME = "getServerSystemInformation";

        public GetServerSystemInformationServiceMethod(String sessionId) {
            super(sessionId, NAME, true);
        }

        @Override
        public Attribute[] doIt() throws Exception {
            // The fully qualified name is needed because the simple name Attribute already refers
            // to the imported esp type.
            dalveza.portfolio.server.dto.Attribute[] portAttrs = getIdentityFacade().getServerSystemInformation(sessionId);
            // The result array is sized to match the facade's array so indices map one to one.
            Attribute[] result = new Attribute[portAttrs.length];
            for (int i = 0; i < portAttrs.length; i ++) {
                // Copies each name/value pair by index, so order is kept: two facade entries [a=1,
                // b=2] become two esp attributes [a=1, b=2].
                result[i] = new Attribute(portAttrs[i].getName(), portAttrs[i].getValue());
            }
            return result;
        }
    }
    
    /**
     * Updates existing metadata definitions in place through the facade.
     */
    protected class UpdateMetadataDefinitionsMethod extends ServiceMethod<Void> {
        
        MetadataDefinition[] definitions;
        
        public UpdateMetadataDefinitionsMethod(String sessionId, MetadataDefinition[] definitions) {
            super(sessionId, "updateMetadataDefinitions", false);
            this.definitions = definitions;
        }
        
        @Override
        public Void doIt() throws Exception {
            // The definitions array goes to the facade as is and doIt() returns null.
            getIdentityFacade().updateMetadataDefinitions(sessionId, definitions);
            return null;
        }
        
    }

    /**
     * Reads the metadata mappings of one catalog, identified by id.
     */
    public MetadataMapping[] getMetadataMappings(String sessionId, String catalogId) throws PortfolioFault {
        return new GetMetadataMappingsMethod(sessionId, catalogId).invoke();
    }
    
    /**
     * Keeps the catalog id and passes it after the session id.
     */
    protected class GetMetadataMappingsMethod extends ServiceMethod<MetadataMapping[]> {
        
        String catalogId;
        
        public GetMetadataMappingsMethod(String sessionId, String catalogId) {
            super(sessionId, "getMetdataMappings", false);
            this.catalogId = catalogId;
        }
        
        @Override
        public MetadataMapping[] doIt() throws Exception {
            // The facade's collection is converted to an array for the response.
            return getIdentityFacade().getMetadataMappings(sessionId, catalogId).toArray(new MetadataMapping[0]);
        }
        
    }

    /**
     * The facade decides per mapping whether to insert or update.
     */
    public void addOrUpdateMetadataMappings(String sessionId, String catalogId, MetadataMapping[] mappings) throws PortfolioFault {
        new AddOrUpdateMetadataMappingsMethod(sessionId, catalogId, mappings).invoke();
    }
    
    /**
     * Holds the catalog id and the mappings to store.
     */
    protected class AddOrUpdateMetadataMappingsMethod extends ServiceMethod<Void> {
        
        String catalogId;
        MetadataMapping[] mappings;
        
        public AddOrUpdateMetadataMappingsMethod(String sessionId, String catalogId, MetadataMapping[] mappings) {
            super(sessionId, "addOrUpdateMetadataMappings", false);
            this.catalogId = catalogId;
            this.mappings = mappings;
        }
        
        @Override
        public Void doIt() throws Exception {
            // Both values go to the facade after the session id, then null is returned.
            getIdentityFacade().addOrUpdateMetadataMappings(sessionId, catalogId, mappings);
            return null;
        }
        
    }

    /**
     * The mappingIds argument is a MetadataMapping array and is forwarded as such, not as id
     * strings.
     */
    public void removeMetadataMappings(String sessionId, String catalogId, MetadataMapping[] mappingIds) throws PortfolioFault {
        new RemoveMetadataMappingsMethod(sessionId, catalogId, mappingIds).invoke();
    }
    
    /**
     * Holds the catalog id and the mapping objects to remove.
     */
    protected class RemoveMetadataMappingsMethod extends ServiceMethod<Void> {
        
        String catalogId;
        MetadataMapping[] mappings;
        
        public RemoveMetadataMappingsMethod(String sessionId, String catalogId, MetadataMapping[] mappings) {
            super(sessionId, "removeMetadataMappings", false);
            this.catalogId = catalogId;
            this.mappings = mappings;
        }
        
        @Override
        public Void doIt() throws Exception {
            // Forwards the mappings unchanged; the facade decides how they are matched.
            getIdentityFacade().removeMetadataMappings(sessionId, catalogId, mappings);
            return null;
        }
        
    }

    /**
     * Returns a List straight from the wrapper, with no array conversion.
     */
    public List<NamespaceDefinition> getCustomXmpNamespaceDefinitions(String sessionId) throws PortfolioFault {
        return new GetCustomXmpNamespaceDefinitionsMethod(sessionId).invoke();
    }
    
    /**
     * Needs only the session id to read the custom XMP namespace definitions.
     */
    protected class GetCustomXmpNamespaceDefinitionsMethod extends ServiceMethod<List<NamespaceDefinition>> {
        
        public GetCustomXmpNamespaceDefinitionsMethod(String sessionId) {
            super(sessionId, "getCustomXmpNamespaceDefinitions", false);
        }
        
        @Override
        public List<NamespaceDefinition> doIt() throws Exception {
            // The facade's list is returned unchanged.
            return getIdentityFacade().getCustomXmpNamespaceDefinitions(sessionId);
        }
    
    }

    /**
     * The password arrives already encrypted and is passed on without decryption in this class.
     */
    @Override
    public void setSingleSignonCredentials(String sessionId, String accountName, String encryptedPassword) throws PortfolioFault {
        new SetSingleSignonCredentialsMethod(sessionId, accountName, encryptedPassword).invoke();
    }
    
    /**
     * Keeps the account name and the encrypted password until doIt() hands them to the facade.
     */
    protected class SetSingleSignonCredentialsMethod extends ServiceMethod<Void> {
        
        String accountName;
        String encryptedPassword;
        
        public SetSingleSignonCredentialsMethod(String sessionId, String accountName, String encryptedPassword) {
            super(sessionId, "setSingleSignonCredentials", false);
            this.accountName = accountName;
            this.encryptedPassword = encryptedPassword; 
        }
        
        @Override
        public Void doIt() throws Exception {
            // Both values are forwarded together with the session id, then null is returned.
            getIdentityFacade().setSingleSignonCredentials(sessionId, accountName, encryptedPassword);
            return null;
        }
    
    }

    /**
     * Reads only the stored account name. No password is returned.
     */
    @Override
    public String getSingleSignonAccountName(String sessionId) throws PortfolioFault {
        return new GetSingleSignonAccountNameMethod(sessionId).invoke();
    }
    
    /**
     * Needs only the session id.
     */
    protected class GetSingleSignonAccountNameMethod extends ServiceMethod<String> {
        
        public GetSingleSignonAccountNameMethod(String sessionId) {
            super(sessionId, "getSingleSignonAccountName", false);
        }
        
        @Override
        public String doIt() throws Exception {
            // The facade's string is returned unchanged.
            return getIdentityFacade().getSingleSignonAccountName(sessionId);
        }
    
    }
    
    /**
     * Returns the namespace definitions the facade reports after adding.
     */
    public List<NamespaceDefinition> addCustomXmpNamespaceDefinitions(String sessionId, List<NamespaceDefinition> defs) throws PortfolioFault {
        return new AddCustomXmpNamespaceDefinitionsMethod(sessionId, defs).invoke();
    }
    
    /**
     * The list of new definitions is forwarded as received.
     */
    protected class AddCustomXmpNamespaceDefinitionsMethod extends ServiceMethod<List<NamespaceDefinition>> {
        
        List<NamespaceDefinition> defs;
        
        public AddCustomXmpNamespaceDefinitionsMethod(String sessionId, List<NamespaceDefinition> defs) {
            super(sessionId, "addCustomXmpNamespaceDefinitions", false);
            this.defs = defs; 
        }
        
        @Override
        public List<NamespaceDefinition> doIt() throws Exception {
            // Return type and argument are both Lists, so no conversion is done.
            return getIdentityFacade().addCustomXmpNamespaceDefinitions(sessionId, defs);
        }
    
    }

    /**
     * Removes custom namespaces by id.
     */
    public void removeCustomXmpNamespaceDefinitions(String sessionId, List<String> ids) throws PortfolioFault {
        new RemoveCustomXmpNamespaceDefinitionsMethod(sessionId, ids).invoke();
    }
    
    /**
     * Holds the ids until doIt() runs.
     */
    protected class RemoveCustomXmpNamespaceDefinitionsMethod extends ServiceMethod<Void> {
        
        List<String> ids;
        
        public RemoveCustomXmpNamespaceDefinitionsMethod(String sessionId, List<String> ids) {
            super(sessionId, "removeCustomXmpNamespaceDefinitions", false);
            this.ids = ids; 
        }
        
        @Override
        public Void doIt() throws Exception {
            // The id list is forwarded and doIt() returns null.
            getIdentityFacade().removeCustomXmpNamespaceDefinitions(sessionId, ids);
            return null;
        }
    
    }

    /**
     * Lists the XMP namespaces the server knows, not only the custom ones.
     */
    public List<NamespaceDefinition> listKnownXmpNamespaces(String sessionId) throws PortfolioFault {
        return new ListKnownXmpNamespacesMethod(sessionId).invoke();
    }
    
    /**
     * Needs only the session id.
     */
    protected class ListKnownXmpNamespacesMethod extends ServiceMethod<List<NamespaceDefinition>> {
        
        public ListKnownXmpNamespacesMethod(String sessionId) {
            super(sessionId, "listKnownXmpNamespacesMethod", false);
        }
        
        @Override
        public List<NamespaceDefinition> doIt() throws Exception {
            // The facade's list is returned unchanged.
            return getIdentityFacade().listKnownXmpNamespaces(sessionId);
        }
    
    }

    /**
     * fieldNames limits which definitions come back. getPredefinedValues is a boxed Boolean
     * forwarded to the facade without a null check.
     */
    public Set<FieldDefinition> getFieldDefinitions(String sessionId, String catalogId, String[] fieldNames, Boolean getPredefinedValues) throws PortfolioFault {
        ServiceMethod<Set<FieldDefinition>> m = new GetFieldDefinitionsMethod(sessionId, catalogId, fieldNames, getPredefinedValues);
        return m.invoke();
        
    }

    /**
     * Carries the catalog id, the requested field names and the predefined-values flag.
     */
    protected class GetFieldDefinitionsMethod extends ServiceMethod<Set<FieldDefinition>> {
        
        String catalogId;
        String[] fieldNames;
        Boolean getPredefinedValues;
        
        public GetFieldDefinitionsMethod(String sessionId, String catalogId, String[] fieldNames, Boolean getPredefinedValues) {
            super(sessionId, "getFieldDefinitions", false);
            this.catalogId = catalogId;
            this.fieldNames = fieldNames;
            this.getPredefinedValues = getPredefinedValues;
        }
        
        @Override
        public Set<FieldDefinition> doIt() throws Exception {
            // The facade's Set is returned as is rather than converted to an array.
            return getIdentityFacade().getFieldDefinitions(sessionId, catalogId, fieldNames, getPredefinedValues);
        }
        
    }

    /**
     * Adds field definitions to a catalog and returns the facade's list of resulting definitions.
     */
    public List<FieldDefinition> addFieldDefinitions(String sessionId, String catalogId, FieldDefinition[] fds) throws PortfolioFault {
        ServiceMethod<List<FieldDefinition>> m = new AddFieldDefinitionsMethod(sessionId, catalogId, fds);
        return m.invoke();
    }

    /**
     * Keeps the catalog id and the new definitions.
     */
    protected class AddFieldDefinitionsMethod extends ServiceMethod<List<FieldDefinition>> {
        
        String catalogId;
        FieldDefinition[] fieldDefinitions;
        
        public AddFieldDefinitionsMethod(String sessionId, String catalogId, FieldDefinition[] fieldDefinitions) {
            super(sessionId, "addFieldDefinitions", false);
            this.catalogId = catalogId;
            this.fieldDefinitions = fieldDefinitions;
        }
        
        @Override
        public List<FieldDefinition> doIt() throws Exception {
            // Forwards both values after the session id.
            return getIdentityFacade().addFieldDefinitions(sessionId, catalogId, fieldDefinitions);
        }
        
    }

    /**
     * Removes field definitions by id from one catalog.
     */
    public void removeFieldDefinitions(String sessionId, String catalogId, String[] fieldIds) throws PortfolioFault {
        ServiceMethod<Void> m = new RemoveFieldDefinitionsMethod(sessionId, catalogId, fieldIds);
        m.invoke(); 
    }
    
    /**
     * doIt() is protected here and in the following field-definition wrappers, while several
     * wrappers above declare it public. The behavior is the same.
     */
    protected class RemoveFieldDefinitionsMethod extends ServiceMethod<Void> {
        
        String catalogId;
        String[] fieldIds;
        
        public RemoveFieldDefinitionsMethod(String sessionId, String catalogId, String[] fieldIds) {
            super(sessionId, "removeFieldDefinitions", false);
            this.catalogId = catalogId;
            this.fieldIds = fieldIds;
        }
        
        @Override
        protected Void doIt() throws Exception {
            // Forwards the ids to the facade and returns null.
            getIdentityFacade().removeFieldDefinitions(sessionId, catalogId, fieldIds);
            return null;
        }
        
    }

    /**
     * Replaces existing field definitions in one catalog.
     */
    public void updateFieldDefinitions(String sessionId, String catalogId, FieldDefinition[] fds) throws PortfolioFault {
        ServiceMethod<Void> m = new UpdateFieldDefinitionsMethod(sessionId, catalogId, fds);
        m.invoke(); 
    }
    
    /**
     * Keeps the catalog id and the updated definitions.
     */
    protected class UpdateFieldDefinitionsMethod extends ServiceMethod<Void> {
        
        String catalogId;
        FieldDefinition[] fieldDefinitions;
        
        public UpdateFieldDefinitionsMethod(String sessionId, String catalogId, FieldDefinition[] fieldDefinitions) {
            super(sessionId, "updateFieldDefinitions", false);
            this.catalogId = catalogId;
            this.fieldDefinitions = fieldDefinitions;
        }
        
        @Override
        protected Void doIt() throws Exception {
            // Forwards both values and returns null.
            getIdentityFacade().updateFieldDefinitions(sessionId, catalogId, fieldDefinitions);
            return null;
        }
        
    }

    /**
     * One call can both add and remove predefined values of a single field; the two arrays are
     * forwarded side by side.
     */
    public void addOrRemovePredefinedValues(String sessionId, String catalogId, String FieldDefinitionId, String[] addPredefinedValues, String[] removePredefinedValues) throws PortfolioFault {
        ServiceMethod<Void> m = new AddOrRemovePredefinedValuesMethod(sessionId, catalogId, FieldDefinitionId, addPredefinedValues, removePredefinedValues);
        m.invoke();
        
    }
    
    /**
     * Holds the catalog, the field id and the two value arrays.
     */
    protected class AddOrRemovePredefinedValuesMethod extends ServiceMethod<Void> {
        
        String catalogId;
        /**
         * Receives the constructor's fd_id argument, which this method's caller passes as
         * FieldDefinitionId.
         */
        String fd_id;
        String[] addPredefinedValues;
        String[] removePredefinedValues;
        
        public AddOrRemovePredefinedValuesMethod(String sessionId, String catalogId, String fd_id, String[] addPredefinedValues, String[] removePredefinedValues) {
            super(sessionId, "addOrRemovePredefinedValues", false);
            this.catalogId = catalogId;
            this.fd_id = fd_id;
            this.addPredefinedValues = addPredefinedValues;
            this.removePredefinedValues = removePredefinedValues;
        }
        
        @Override
        protected Void doIt() throws Exception {
            // The add and remove arrays reach the facade in one request, so they do not need
            // separate round trips.
            getIdentityFacade().addOrRemovePredefinedValues(sessionId, catalogId, fd_id, addPredefinedValues, removePredefinedValues);
            return null;
        }
        
    }

    /**
     * Clears all predefined values of the listed fields in one catalog.
     */
    public void removeAllPredefinedValues(String sessionId, String catalogId, String[] fieldIds) throws PortfolioFault {
        ServiceMethod<Void> m = new RemoveAllPredefinedValuesMethod(sessionId, catalogId, fieldIds);
        m.invoke(); 
    }
    
    /**
     * Keeps the catalog id and field ids.
     */
    protected class RemoveAllPredefinedValuesMethod extends ServiceMethod<Void> {
        
        String catalogId;
        String[] fieldIds;
        
        public RemoveAllPredefinedValuesMethod(String sessionId, String catalogId, String[] fieldIds) {
            super(sessionId, "removeAllPredefinedValues", false);
            this.catalogId = catalogId;
            this.fieldIds = fieldIds;
        }
        
        @Override
        protected Void doIt() throws Exception {
            // Forwards the field ids and returns null.
            getIdentityFacade().removeAllPredefinedValues(sessionId, catalogId, fieldIds);
            return null;
        }
        
    }

    /**
     * Adds nested (tree-shaped) predefined values under the parent id and returns the list of
     * values the facade reports.
     */
    public List<NestedValue> addNestedPredefinedValues(String sessionId, String catalogId,
        String fieldDefinitionId, List<NestedValue> newValueList, String parentId) throws PortfolioFault {
        
        ServiceMethod<List<NestedValue>> m = new AddNestedPredefinedValuesMethod(sessionId, catalogId,
                fieldDefinitionId, newValueList, parentId);
        return m.invoke();
    }
    
    /**
     * Holds the catalog, the field, the new values and the parent under which they are added.
     */
    protected class AddNestedPredefinedValuesMethod extends ServiceMethod<List<NestedValue>> {
        
        String catalogId;
        String fieldDefinitionId;
        List<NestedValue> newValueList;
        String parentId;
        
        public AddNestedPredefinedValuesMethod(String sessionId, String catalogId,
                String fieldDefinitionId, List<NestedValue> newValueList, String parentId) {
            super(sessionId, "addNestedPredefinedValues", false);
            this.catalogId = catalogId;
            this.fieldDefinitionId = fieldDefinitionId;
            this.newValueList = newValueList;
            this.parentId = parentId;
        }
        
        @Override
        public List<NestedValue> doIt() throws Exception {
            // The debug message shows only the value of the first list entry, not every new value.
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[addNestedPredefinedValue] params={sessionId=" + sessionId +
                    ", catalogId=" + catalogId + ", fieldDefinitionId=" + fieldDefinitionId + ", newValue=" + 
                    newValueList.get(0).getValue() + ", parentId=" + parentId + "}.", IdentitySEI.class);
            }
            // The whole list is forwarded in one call, together with the parent id.
            return getIdentityFacade().addNestedPredefinedValues(sessionId, catalogId,
                    fieldDefinitionId, newValueList, parentId);
        }
        
    }
    
    /**
     * Renames one nested predefined value, identified by its id.
     */
    public void changeNestedPredefinedValue(String sessionId, String catalogId, 
        String fieldDefinitionId,String nestedValueId, String newName) throws PortfolioFault {

        ServiceMethod<Void> m = new ChangeNestedPredefinedValueMethod(sessionId,
           catalogId, fieldDefinitionId, nestedValueId, newName);
        m.invoke();    
    }
    
    /**
     * Carries the catalog, the field, the value id and the new name.
     */
    protected class ChangeNestedPredefinedValueMethod extends ServiceMethod<Void> {
        
        String catalogId;
        String fieldDefinitionId;
        String nestedValueId;
        String newName;
        
        public ChangeNestedPredefinedValueMethod(String sessionId, String catalogId,
                String fieldDefinitionId, String nestedValueId, String newName) {
            super(sessionId, "changeNestedPredefinedValue", false);
            this.catalogId = catalogId;
            this.fieldDefinitionId = fieldDefinitionId;
            this.nestedValueId = nestedValueId;
            this.newName = newName;
        }
        
        @Override
        public Void doIt() throws Exception {
            // Forwards all four values after the session id and returns null.
            getIdentityFacade().changeNestedPredefinedValue(sessionId, catalogId, fieldDefinitionId, nestedValueId, newName);
            return null;
        }
        
    }

    /**
     * Moves one nested value under a new parent.
     */
    public void moveNestedPredefinedValue(String sessionId, String catalogId,
        String fieldDefinitionId, String nestedValueId, String newParentId) throws PortfolioFault {

        ServiceMethod<Void> m = new MoveNestedPredefinedValueMethod(sessionId, catalogId, 
            fieldDefinitionId, nestedValueId, newParentId);
        m.invoke();
    }
    
    /**
     * Carries the catalog, the field, the value id and the new parent id.
     */
    protected class MoveNestedPredefinedValueMethod extends ServiceMethod<Void> {
        
        String catalogId;
        String fieldDefinitionId;
        String nestedValueId;
        String newParentId;
        
        public MoveNestedPredefinedValueMethod(String sessionId, String catalogId,
                String fieldDefinitionId, String nestedValueId, String newParentId) {
            super(sessionId, "moveNestedPredefinedValue", false);
            this.catalogId = catalogId;
            this.fieldDefinitionId = fieldDefinitionId;
            this.nestedValueId = nestedValueId;
            this.newParentId = newParentId;
        }
        
        @Override
        public Void doIt() throws Exception {
            // Forwards the move to the facade and returns null.
            getIdentityFacade().moveNestedPredefinedValue(sessionId, catalogId, fieldDefinitionId, nestedValueId, newParentId);
            return null;
        }
        
    }

    /**
     * Deletes several nested values of one field in one call.
     */
    public void deleteNestedPredefinedValues(String sessionId, String catalogId, String fieldDefinitionId,
        List<String> nestedValueIds) throws PortfolioFault {

        ServiceMethod<Void> m = new DeleteNestedPredefinedValuesMethod(sessionId, catalogId, fieldDefinitionId,
                nestedValueIds);
        m.invoke(); 
    }
    
    /**
     * Holds the list of nested value ids to delete.
     */
    protected class DeleteNestedPredefinedValuesMethod extends ServiceMethod<Void> {
        
        String catalogId;
        String fieldDefinitionId;
        List<String> nestedValueIds;
        
        public DeleteNestedPredefinedValuesMethod(String sessionId, String catalogId,
                String fieldDefinitionId, List<String> nestedValueIds) {
            super(sessionId, "deleteNestedPredefinedValues", false);
            this.catalogId = catalogId;
            this.fieldDefinitionId = fieldDefinitionId;
            this.nestedValueIds = nestedValueIds;
        }
        
        @Override
        public Void doIt() throws Exception {
            // Forwards the id list and returns null.
            getIdentityFacade().deleteNestedPredefinedValues(sessionId, catalogId, fieldDefinitionId, nestedValueIds);
            return null;
        }
        
    }

    /**
     * Takes no session id, so this key can be fetched before login.
     */
    @Override
    public KeySpecification getRSAPublicEncryptionKey() throws PortfolioFault {
        ServiceMethod<KeySpecification> m = new GetRSAPublicEncryptionKeyMethod();
        return m.invoke(); 
    }
    
    /**
     * Fetches the server's RSA public key as a KeySpecification.
     */
    protected class GetRSAPublicEncryptionKeyMethod extends ServiceMethod<KeySpecification> {
        
        public GetRSAPublicEncryptionKeyMethod() {
            // This wrapper and LoginMethod are the two wrappers in this class built with a null
            // session id.
            super(null, "getRSAPublicEncryptionKey", false);
        }
        
        @Override
        protected KeySpecification doIt() throws Exception {
            // The facade call takes no arguments.
            return getIdentityFacade().getRSAPublicEncryptionKey();
        }
        
    
    }

    /**
     * Starts an import of the named catalog through the facade. Progress is read with
     * getFetchCatalogImportStatus.
     */
    public void importFetchCatalog(String sessionId, String catalogName) throws PortfolioFault {
        ServiceMethod<Void> m = new ImportFetchCatalogMethod(sessionId, catalogName);
        m.invoke();
    }
    
    /**
     * Holds the catalog name to import.
     */
    protected class ImportFetchCatalogMethod extends ServiceMethod<Void> {
        
        String catalogName;
        
        public ImportFetchCatalogMethod(String sessionId, String catalogName) {
            super(sessionId, "importFetchCatalog", false);
            this.catalogName = catalogName;
        }
        
        @Override
        protected Void doIt() throws Exception {
            // Returns null once the facade call returns. Any failure arrives as an exception.
            getIdentityFacade().importFetchCatalog(sessionId, catalogName);
            return null;
        }
        
    }

    /**
     * Lists the catalogs offered for import.
     */
    @Override
    public List<Catalog> listFetchCatalogsForImport(String sessionId) throws PortfolioFault {
        ServiceMethod<List<Catalog>> m = new ListFetchCatalogsForImportMethod(sessionId);
        return m.invoke(); 
    }
    
    /**
     * Needs only the session id.
     */
    protected class ListFetchCatalogsForImportMethod extends ServiceMethod<List<Catalog>> {
        
        public ListFetchCatalogsForImportMethod(String sessionId) {
            super(sessionId, "importFetchCatalog", false);
        }
        
        @Override
        protected List<Catalog> doIt() throws Exception {
            // The facade's list is returned unchanged.
            return getIdentityFacade().listFetchCatalogsForImport(sessionId);
        }
        
    }

    /**
     * Returns the import status as a list of strings from the facade.
     */
    @Override
    public List<String> getFetchCatalogImportStatus(String sessionId) throws PortfolioFault {
        ServiceMethod<List<String>> m = new GetFetchCatalogImportStatusMethod(sessionId);
        return m.invoke();
    }
    
    /**
     * Unlike the other fetch-catalog wrappers, this one passes true as the third ServiceMethod
     * constructor argument.
     */
    protected class GetFetchCatalogImportStatusMethod extends ServiceMethod<List<String>> {
        
        public GetFetchCatalogImportStatusMethod(String sessionId) {
            super(sessionId, "getFetchCatalogImportStatus", true);
        }
        
        @Override
        protected List<String> doIt() throws Exception {
            // The facade's list is returned unchanged.
            return getIdentityFacade().getFetchCatalogImportStatus(sessionId);
        }
        
    }

    /**
     * Every IdentityFacade-backed wrapper calls this method on each doIt(), so each call does a
     * fresh JNDI lookup and creates a new remote reference; nothing is cached in this class.
     */
    private IdentityFacadeRemote getIdentityFacade() throws Exception {
        // The context is obtained before the try, so the finally block closes only a context that
        // was actually obtained.
        Context ctx = JNDIUtils.getRemoteContext();
        IdentityFacadeRemote ifr;
        try {
            // The key follows the EJB client "ejb:" naming scheme: application portfolio, module
            // portfolio-ejb, an empty distinct name between the double slashes, bean
            // IdentityFacade and the home interface as the view.
            Object obj = JNDIUtils.lookup(ctx, IdentitySEI.IDENTITY_FACADE_JNDI_KEY);
            // PortableRemoteObject.narrow converts the looked-up object to the IdentityFacadeHome
            // type, as EJB 2.x remote homes require, before create() is called on it.
            IdentityFacadeHome identityFacade = (IdentityFacadeHome) PortableRemoteObject.narrow(obj, IdentityFacadeHome.class);
            // create() on the home returns the remote business interface that the wrappers call.
            ifr = identityFacade.create();
        } catch (CommunicationException ce) {
            // A communication failure with the naming service is reported to SOAP clients as
            // identitySeiUnavailable rather than as a raw NamingException.
            throw new PortfolioFault(PortfolioFault.FaultType.identitySeiUnavailable);
        } catch (NameNotFoundException nnfe) {
            // A missing JNDI binding gets the same identitySeiUnavailable fault as a communication
            // failure.
            throw new PortfolioFault(PortfolioFault.FaultType.identitySeiUnavailable);
        } catch (IllegalStateException e) {
            // Only an IllegalStateException whose message starts with this exact text is
            // translated. For example, a message beginning "No EJB receiver available for handling
            // [appName:portfolio" becomes identitySeiUnavailable, while any other message, or a
            // null one, takes the else branch. The null check stops startsWith from throwing.
            if(null != e.getMessage() &&
                e.getMessage().startsWith("No EJB receiver available for handling [appName:portfolio")){
                PortfolioLog.debug("Error looking up identity facade.", e);
                throw new PortfolioFault(PortfolioFault.FaultType.identitySeiUnavailable);
            } else {
                // Other IllegalStateExceptions are rethrown unchanged. Because this catch comes
                // before catch(Exception), they are also not logged at error level here.
                throw e;
            }
        } catch (Exception e) {
            // Any remaining failure is logged at error level and then rethrown unchanged to the
            // caller.
            PortfolioLog.error(e, IdentitySEI.class);
            throw e;
        } finally {
            // Runs on success and on every failure branch so the naming context is closed either
            // way.
            if (null != ctx) {
                ctx.close();
            }
        }
        // Reached only when create() succeeded, because every catch branch throws.
        return ifr;
    }

    /**
     * Same lookup pattern as getIdentityFacade, but against the SystemFacade key in the
     * esp-core-ejb module. It is used only by the identity-service and identity-mapping wrappers.
     */
    private SystemFacadeRemote getSystemFacade() throws Exception {
        Context ctx = JNDIUtils.getRemoteContext();
        SystemFacadeRemote sfr;
        try {
            Object obj = JNDIUtils.lookup(ctx, IdentitySEI.SYSTEM_FACADE_JNDI_KEY);
            SystemFacadeHome systemFacade = (SystemFacadeHome) PortableRemoteObject.narrow(obj, SystemFacadeHome.class);
            // Returns the remote SystemFacade interface through the EJB 2.x home.
            sfr = systemFacade.create();
        } catch (CommunicationException ce) {
            // SystemFacade lookup failures are reported with the same identitySeiUnavailable fault
            // type as IdentityFacade failures.
            throw new PortfolioFault(PortfolioFault.FaultType.identitySeiUnavailable);
        } catch (NameNotFoundException nnfe) {
            throw new PortfolioFault(PortfolioFault.FaultType.identitySeiUnavailable);
        } catch (Exception e) {
            PortfolioLog.error(e, IdentitySEI.class);
            throw e;
        } finally {
            // Closes the naming context on success and on failure.
            if (null != ctx) {
                ctx.close();
            }
        }
        return sfr;
    }

    /**
     * First of the IdentityFacade-backed wrappers that log their parameters at debug level before
     * forwarding.
     */
    private class ListMediaEnginesMethod extends ServiceMethod<Set<MediaEngine>> {

        private static final String NAME = "listMediaEngines";

        public ListMediaEnginesMethod(String sessionId) {
            super(sessionId, "listMediaEngines", true);
        }

        @Override
        protected  Set<MediaEngine> doIt() throws Exception {
            // The isDebugEnabled check keeps the message string from being built when debug
            // logging is off.
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[listMediaEngines] params={sessionId=" + sessionId + "}.", IdentitySEI.class);
            }

            // The facade's Set goes back to listMediaEngines, which converts it to an array.
            return getIdentityFacade().listMediaEngines(sessionId);
        }
    }

    /**
     * Carries the engines to add. The facade's addMediaEngines takes the engines first and the
     * session id last.
     */
    private class AddMediaEnginesMethod extends ServiceMethod<Set<MediaEngine>> {
        private static final String NAME = "addMediaEngines";
        private MediaEngine[] mediaEngines;

        public AddMediaEnginesMethod(MediaEngine[] mediaEngines, String sessionId) {
            super(sessionId, "addMediaEngines", true);
            this.mediaEngines = mediaEngines;
        }

        @Override
        protected Set<MediaEngine> doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[addMediaEngines] params={sessionId=" + sessionId + ", mediaEngines=" + mediaEngines + "}.",
                        IdentitySEI.class);
            }

            // Returns the facade's resulting set of engines.
            return getIdentityFacade().addMediaEngines(mediaEngines, sessionId);
        }
    }

    /**
     * Carries the engines to delete.
     */
    private class DeleteMediaEnginesMethod extends ServiceMethod<Object> {
        private static final String NAME = "deleteMediaEngines";
        private MediaEngine[] mediaEngines;

        public DeleteMediaEnginesMethod(MediaEngine[] engines, String sessionId) {
            super(sessionId, "deleteMediaEngines", true);
            this.mediaEngines = engines;
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[deleteMediaEngines] params={sessionId=" + sessionId + ", engines=" + mediaEngines + "}.",
                        IdentitySEI.class);
            }

            // The facade call's outcome is not checked here; an error propagates as an exception.
            getIdentityFacade().deleteMediaEngines(mediaEngines, sessionId);

            return null;
        }
    }

    /**
     * Carries the engines whose settings are updated.
     */
    private class UpdateMediaEnginesMethod extends ServiceMethod<Object> {
        private static final String NAME = "updateMediaEngines";
        private MediaEngine[] mediaEngines;

        public UpdateMediaEnginesMethod(MediaEngine[] engines, String sessionId) {
            super(sessionId, "updateMediaEngines", true);
            this.mediaEngines = engines;
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[updateMediaEngines] params={sessionId=" + sessionId + ", mediaEngines=" + mediaEngines +
                        "}.", IdentitySEI.class);
            }

            // Forwards the engines and returns null.
            getIdentityFacade().updateMediaEngines(mediaEngines, sessionId);

            return null;
        }
    }

    /**
     * Lists media script names for the session.
     */
    private class ListMediaScriptsMethod extends ServiceMethod<Set<String>> {
        private static final String NAME = "listMediaScripts";

        public ListMediaScriptsMethod(String sessionId) {
            super(sessionId, "listMediaScripts", true);
        }

        @Override
        protected Set<String> doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[listMediaScripts] params={sessionId=" + sessionId + "}.", IdentitySEI.class);
            }

            // The facade's Set is returned and converted by the caller.
            return getIdentityFacade().listMediaScripts(sessionId);
        }
    }

    /**
     * Lists roles for the session.
     */
    private class ListRolesMethod extends ServiceMethod<Set<Role>> {
        private static final String NAME = "listRoles";

        public ListRolesMethod(String sessionId) {
            super(sessionId, "listRoles", true);
        }

        @Override
        protected Set<Role> doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[listRoles] params={sessionId=" + sessionId + "}.", IdentitySEI.class);
            }

            // The facade's Set is returned and converted by listRoles.
            return getIdentityFacade().listRoles(sessionId);
        }
    }

    /**
     * Holds the role name and the permissions to turn on and off.
     */
    private class UpdateRoleMethod extends ServiceMethod<Object> {
        private static final String NAME = "updateRole";
        private String roleName;
        private UserPermission[] enabledPerms;
        private UserPermission[] disabledPerms;

        UpdateRoleMethod(String roleName, UserPermission[] enabledPerms, UserPermission[] disabledPerms, String sessionId) {
            super(sessionId, "updateRole", true);
            this.roleName = roleName;
            this.enabledPerms = enabledPerms;
            this.disabledPerms = disabledPerms;
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[updateRole] params={sessionId=" + sessionId + ", roleName=" + roleName + ",enabledPerms=" +
                        enabledPerms + ", disabledPerms=" + disabledPerms + "}.", IdentitySEI.class);
            }

            // Argument order for the facade is role name, enabled, disabled, and then the session
            // id.
            getIdentityFacade().updateRole(roleName, enabledPerms, disabledPerms, sessionId);

            return null;
        }
    }

    /**
     * Holds the catalog whose enabled scripts are listed.
     */
    private class ListMediaScriptsForCatalogMethod extends ServiceMethod<Set<String>> {
        private static final String NAME = "listMediaScriptsForCatalog";
        private String catalogName;

        public ListMediaScriptsForCatalogMethod(String sessionId, String catalogName) {
            super(sessionId, "listMediaScriptsForCatalog", true);
            this.catalogName = catalogName;
        }

        @Override
        protected Set<String> doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[listMediaScriptsForCatalog] params={sessionId=" + sessionId + ", catalogName=" + catalogName + "}.", IdentitySEI.class);
            }

            // Here the session id comes before the catalog name.
            return getIdentityFacade().listMediaScriptsForCatalog(sessionId, catalogName);
        }
    }

    /**
     * Holds the catalogs and the scripts to enable and disable in them.
     */
    private class UpdateMediaScriptsForCatalogsMethod extends ServiceMethod<Object> {
        private static final String NAME = "updateMediaScriptsForCatalogs";
        private String[] catalogNames;
        private String[] scriptsToEnable;
        private String[] scriptsToDisable;

        public UpdateMediaScriptsForCatalogsMethod(String sessionId, String[] catalogNames,
                String[] scriptsToEnable, String[] scriptsToDisable) {
            super(sessionId, "updateMediaScriptsForCatalogs", true);
            this.catalogNames = catalogNames;
            this.scriptsToEnable = scriptsToEnable;
            this.scriptsToDisable = scriptsToDisable;
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[updateMediaScriptsForCatalogs] params={sessionId=" + sessionId + ", catalogNames=" + catalogNames +
                        ", scriptsToEnable=" + scriptsToEnable + ", scriptsToDisable=" + scriptsToDisable + "}.",
                        IdentitySEI.class);
            }

            // Forwards all three arrays in one call and returns null.
            getIdentityFacade().updateMediaScriptsForCatalogs(sessionId, catalogNames, scriptsToEnable, scriptsToDisable);

            return null;
        }
    }

    /**
     * Creates a catalog from the given description.
     */
    private class CreateCatalogMethod extends ServiceMethod<Catalog> {

        private static final String NAME = "createCatalog";
        private Catalog catalog;

        CreateCatalogMethod(Catalog cat, String sessionId) {
            super(sessionId, "createCatalog", true);
            this.catalog = cat;
        }

        @Override
        protected Catalog doIt() throws Exception {

            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[createCatalog] params={sessionId=" + sessionId + ", catalog=" + catalog + "}.", IdentitySEI.class);
            }

            // The facade's createCatalog takes the catalog first and the session id last.
            return getIdentityFacade().createCatalog(catalog, sessionId);
        }
    }


    /**
     * Creates a single user.
     */
    private class CreateUserMethod extends ServiceMethod<User> {
        private static final String NAME = "createUser";
        private User user;

        CreateUserMethod(User u, String sessionId) {
            super(sessionId, "createUser", true);
            this.user = u;
        }

        @Override
        protected User doIt() throws Exception  {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.info("[createUser] params={sessionId=" + sessionId + ", user=" + user + "}.",
                    IdentitySEI.class);
            }
            // The session id comes first for the facade's createUser.
            return getIdentityFacade().createUser(sessionId, user);
        }
    }
    
    /**
     * Creates a batch of users and converts the facade's Set into the array the SOAP operation
     * returns.
     */
    private class CreateUsersMethod extends ServiceMethod<User[]> {
        private static final String NAME = "createUsers";
        private User[] users;

        CreateUsersMethod(User[] users, String sessionId) {
            super(sessionId, "createUsers", true);
            this.users = users;
        }

        @Override
        protected User[] doIt() throws Exception  {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[createUsers] params={sessionId=" + sessionId + ", users=" + users + "}.",
                    IdentitySEI.class);
            }
            // Users come back in the set's iteration order, which is not tied to the order of the
            // request array.
            Set<User> result = getIdentityFacade().createUsers(users, sessionId);
            return result.toArray(new User[0]);
        }
    }

    /**
     * Holds the name of the catalog to delete.
     */
    private class DeleteCatalogMethod extends ServiceMethod<Object> {
        private static final String NAME = "deleteCatalog";
        private String catalogName;

        DeleteCatalogMethod(String catalogName, String sessionId) {
            super(sessionId, "deleteCatalog", true);
            this.catalogName = catalogName;
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[deleteCatalog] params={sessionId=" + sessionId + ", catalogName=" + catalogName + "}.", IdentitySEI.class);
            }

            // Forwards the name and the session id, then returns null.
            getIdentityFacade().deleteCatalog(catalogName, sessionId);

            return null;
        }
    }
    
    /**
     * Holds the user names to delete and the cleanup tokens to apply.
     */
    private class DeleteUsersMethod extends ServiceMethod<Object> {
        private static final String NAME = "deleteUsers";
        private String[] userNames;
        private String[] cleanupTokens;

        DeleteUsersMethod(String[] userNames, String[] cleanupTokens, String sessionId) {
            super(sessionId, "deleteUsers", true);
            this.userNames = userNames;
            this.cleanupTokens = cleanupTokens;
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[deleteUsers] params={sessionId=" + sessionId + ", userNames=" + userNames + 
                    ", cleanupTokens=" + cleanupTokens + "}.", IdentitySEI.class);
            }
            // The facade takes sets, so the arrays are copied into HashSets. A null array becomes
            // an empty set and duplicates collapse: ["ann","ann","bob"] becomes {ann, bob}.
            Set<String> names = new HashSet<String>();
            if (null != userNames) for (String s : userNames) { names.add(s); }
            Set<String> tokens = new HashSet<String>();
            if (null != cleanupTokens) for (String s : cleanupTokens) { tokens.add(s); }
            // Both sets go to the facade with the session id last.
            getIdentityFacade().deleteUsers(names, tokens, sessionId);
            return null;
        }
    }

    /**
     * Holds the catalog whose assets are counted.
     */
    private class GetAssetCountMethod extends ServiceMethod<Integer> {
        private static final String NAME = "getAssetCount";
        private String catalogName;

        GetAssetCountMethod(String catalogName, String sessionId) {
            super(sessionId, "getAssetCount", true);
            this.catalogName = catalogName;
        }

        @Override
        protected Integer doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.info("[getAssetCount] params={sessionId=" + sessionId + ", catalogName=" + catalogName + "}.", IdentitySEI.class);
            }

            // Returns the facade's count.
            return getIdentityFacade().getAssetCount(catalogName, sessionId);
        }
    }

    /**
     * Counts assets over all catalogs the facade considers for this session.
     */
    private class GetTotalAssetCountMethod extends ServiceMethod<Integer> {
        private static final String NAME = "getTotalAssetCount";

        GetTotalAssetCountMethod(String sessionId) {
            super(sessionId, "getTotalAssetCount", true);
        }

        @Override
        protected Integer doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[getTotalAssetCount] params={sessionId=" + sessionId + "}.", IdentitySEI.class);
            }

            // Returns the facade's count unchanged.
            return getIdentityFacade().getTotalAssetCount(sessionId);
        }
    }

    /**
     * Holds the catalog name whose preview settings are read.
     */
    private class GetDiskPreviewInfoMethod extends ServiceMethod<DiskPreviewInfo> {
        private static final String NAME = "getDiskPreviewInfo";
        private String catalogName;

        GetDiskPreviewInfoMethod(String catalogName, String sessionId) {
            super(sessionId, "getDiskPreviewInfo", true);
            this.catalogName = catalogName;
        }

        @Override
        protected DiskPreviewInfo doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[getDiskPreviewInfo] params={sessionId=" + sessionId + ", catalogName=" + catalogName + "}.",
                                   IdentitySEI.class);
            }

            // The facade returns the DiskPreviewInfo for that catalog.
            return getIdentityFacade().getDiskPreviewInfo(catalogName, sessionId);
        }
    }

    /**
     * Lists catalogs for the session.
     */
    private class ListCatalogsMethod extends ServiceMethod<Set<Catalog>> {
        private static final String NAME = "listCatalogs";

        ListCatalogsMethod(String sessionId) {
            super(sessionId, "listCatalogs", true);
        }

        @Override
        protected Set<Catalog> doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[listCatalogs] params={sessionId=" + sessionId + "}.", IdentitySEI.class);
            }

            // The Set is returned and converted by listCatalogs.
            return getIdentityFacade().listCatalogs(sessionId);
        }
    }

    /**
     * Holds SQL connection details for listing databases.
     */
    private class ListSqlDatabasesMethod extends ServiceMethod<Set<String>> {
        private static final String NAME = "listSqlDatabases";
        private String driver;
        private String host;
        private int port;
        private String username;
        private String password;

        ListSqlDatabasesMethod(String driver, String host, int port, String username, String password, String sessionId) {
            super(sessionId, "listSqlDatabases", true);
            this.driver = driver;
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        @Override
        protected Set<String> doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                // The password is written as a fixed mask so it never reaches the log; the other
                // connection details are logged in clear.
                PortfolioLog.debug("[listSqlDatabases] params={sessionId=" + sessionId +
                        ", driver=" + driver + ", host=" + host + ", port=" + port + ", username=" + username + ", password=******" + "}.",
                        IdentitySEI.class);
            }

            // All connection details are forwarded to the facade with the session id last.
            return getIdentityFacade().listSqlDatabases(driver, host, port, username, password, sessionId);
        }
    }

    /**
     * Lists the SQL driver names for the session.
     */
    private class ListSqlDriversMethod extends ServiceMethod<Set<String>> {
        private static final String NAME = "listSqlDrivers";

        ListSqlDriversMethod(String sessionId) {
            super(sessionId, "listSqlDrivers", true);
        }

        @Override
        protected Set<String> doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[listSqlDrivers] params={sessionId=" + sessionId + "}.", IdentitySEI.class);
            }

            return getIdentityFacade().listSqlDrivers(sessionId);
        }
    }

    /**
     * Holds the catalog filter, which may be null after the "*" mapping in listUsers, and the user
     * data tokens to return.
     */
    private class ListUsersMethod extends ServiceMethod<Set<User>> {
        private static final String NAME = "listUsers";
        private String catalogName;
        private String[] userDataToReturn;

        ListUsersMethod(String catalogName, String[] userDataToReturn, String sessionId) {
            super(sessionId, "listUsers", true);
            this.catalogName = catalogName;
            this.userDataToReturn = userDataToReturn;
        }

        @Override
        protected Set<User> doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[listUsers] params={sessionId=" + sessionId + ", catalogName=" + catalogName
                                   + ", userDataToReturn=" + userDataToReturn + "}.", IdentitySEI.class);
            }

            // The tokens choose which user data the facade fills in.
            return getIdentityFacade().listUsers(catalogName, userDataToReturn, sessionId);
        }
    }

    /**
     * Performs the login and registers the resulting session locally.
     */
    private class LoginMethod extends ServiceMethod<String> {
        private static final String NAME = "login";
        private String userName;
        private String password;

        LoginMethod(String userName, String password) {
            // There is no session before login, so null is passed as the session id.
            super(null, "login", false);
            this.userName = userName;
            this.password = password;
        }

        @Override
        protected String doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                // The password is masked in the debug log.
                PortfolioLog.debug("[login] params={userName=" + userName + ", password=******" + "}.", IdentitySEI.class);
            }

            String result = null;
            try {
                // The facade checks the credentials and returns the new session id.
                result = getIdentityFacade().login(userName, password);
            } catch (InvalidCredentialsException ice) {
                // Wrong credentials become an eInvalidCredentials fault. Other exceptions leave
                // unchanged and no session is registered.
                throw new PortfolioFault(PortfolioFault.FaultType.eInvalidCredentials, ice);
            }

            // Runs only after a successful facade login. It stores the session id with the user
            // name and password so that the SystemFacade wrappers can later fetch credentials for
            // this id.
            PortfolioAdminSessionFactory.getInstance().addSession(result, userName, password, PortfolioAdminSessionFactory.SessionType.Identity);

            return result;
        }
    }

    /**
     * Ends the session on the server and then locally.
     */
    private class LogoutMethod extends ServiceMethod<Object> {
        private static final String NAME = "logout";

        LogoutMethod(String sessionId) {
            super(sessionId, "logout", true);
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[logout] params={sessionId=" + sessionId + "}.", IdentitySEI.class);
            }

            try {
                // The remote logout runs first. If it throws, the next step is skipped and the
                // local session entry stays.
                getIdentityFacade().logout(sessionId);
            } catch (InvalidCredentialsException ice) {
                throw new PortfolioFault(PortfolioFault.FaultType.eInvalidCredentials, ice);
            }

            // Drops the locally stored credentials, after which SystemFacade wrappers can no
            // longer resolve this session id here.
            PortfolioAdminSessionFactory.getInstance().invalidateSession(sessionId);

            return null;
        }
    }

    /**
     * Holds the catalog name and the detail tokens that choose what is filled in.
     */
    private class GetCatalogDetailsMethod extends ServiceMethod<Catalog> {
        private static final String NAME = "getCatalogDetails";
        private String catalogName;
        private CatalogDetail[] detailTokens;

        GetCatalogDetailsMethod(String catalogName, CatalogDetail[] detailTokens, String sessionId) {
            super(sessionId, "getCatalogDetails", true);
            this.catalogName = catalogName;
            this.detailTokens = detailTokens;
        }

        @Override
        protected Catalog doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[getCatalogDetails] params={sessionId=" + sessionId + ", catalogName=" + catalogName
                                   + ", detailTokens=" + detailTokens + "}.", IdentitySEI.class);
            }

            Catalog result = null;
            try {
                // result is assigned only if the facade call returns normally.
                result = getIdentityFacade().getCatalogDetails(catalogName, detailTokens, sessionId);
            } catch (InvalidCredentialsException ice) {
                // Here InvalidCredentialsException becomes eInvalidSessionId, whereas login and
                // logout turn the same exception into eInvalidCredentials.
                throw new PortfolioFault(PortfolioFault.FaultType.eInvalidSessionId, ice);
            }

            return result;
        }
    }

    /**
     * Holds the catalog to start serving.
     */
    private class ServeCatalogMethod extends ServiceMethod<Object> {
        private static final String NAME = "serveCatalog";
        private String catalogName;

        ServeCatalogMethod(String catalogName, String sessionId) {
            super(sessionId, "serveCatalog", true);
            this.catalogName = catalogName;
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[serveCatalog] params={sessionId=" + sessionId + ", catalogName=" + catalogName + "}.", IdentitySEI.class);
            }

            // Forwards the catalog name and the session id, then returns null.
            getIdentityFacade().serveCatalog(catalogName, sessionId);

            return null;
        }
    }

    /**
     * Holds the preview settings for one catalog and the doCreate flag.
     */
    private class SetDiskPreviewInfoMethod extends ServiceMethod<Object> {
        private static final String NAME = "setDiskPreviewInfo";
        /**
         * Receives the catalog id passed in by setDiskPreviewInfo despite its name.
         */
        private String catalogName;
        private DiskPreviewInfo diskPreviewInfo;
        private boolean doCreate;

        SetDiskPreviewInfoMethod(String catalogName, DiskPreviewInfo dpi, String sessionId, boolean doCreate) {
            super(sessionId, "setDiskPreviewInfo", true);
            this.catalogName = catalogName;
            this.diskPreviewInfo = dpi;
            this.doCreate = doCreate;
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[setDiskPreviewInfo] params={sessionId=" + sessionId + ", catalogName=" + catalogName
                                   + ", diskPreviewInfo=" + diskPreviewInfo + ", doCreate=" + doCreate + "}.", IdentitySEI.class);
            }

            // The facade takes the session id first here, unlike the constructor.
            getIdentityFacade().setDiskPreviewInfo(sessionId, catalogName, diskPreviewInfo, doCreate);

            return null;
        }
    }

    /**
     * Holds the default upload settings to store.
     */
    private class UpdateDefaultUploadSettings extends ServiceMethod<Object> {
        private static final String NAME = "updateDefaultUploadSettings";
        private UploadSettings uploadSettings;

        UpdateDefaultUploadSettings(String sessionId, UploadSettings uploadSettings) {
            super(sessionId, "updateDefaultUploadSettings", true);
            this.uploadSettings = uploadSettings;
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[updateDefaultUploadSettings] params={sessionId=" + sessionId + ", uploadSettings=" + 
                                   uploadSettings.toString() + "}.", IdentitySEI.class);
            }

            // Forwards the settings and returns null.
            getIdentityFacade().updateDefaultUploadSettings(sessionId, uploadSettings);

            return null;
        }
    }

    /**
     * Holds the catalog id whose cataloging options are read.
     */
    private class GetCatalogingOptions extends ServiceMethod<CatalogingOptions> {
        private static final String NAME = "getCatalogingOptions";
        private String catalogId;

        GetCatalogingOptions(String sessionId, String catalogId) {
            super(sessionId, "getCatalogingOptions", true);
            this.catalogId = catalogId;
        }

        @Override
        protected CatalogingOptions doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[getCatalogingOptions] params={sessionId=" + sessionId + ", catalogId=" + catalogId + "}.", IdentitySEI.class);
            }

            // Returns the facade's CatalogingOptions unchanged.
            return getIdentityFacade().getCatalogingOptions(sessionId, catalogId);
        }
    }

    /**
     * Holds the catalog id and its new cataloging options.
     */
    private class UpdateCatalogingOptions extends ServiceMethod<Object> {
        private static final String NAME = "updateCatalogingOptions";
        private String catalogId;
        private CatalogingOptions catalogingOptions;

        UpdateCatalogingOptions(String sessionId, String catalogId, CatalogingOptions catalogingOptions) {
            super(sessionId, "updateCatalogingOptions", true);
            this.catalogId = catalogId;
            this.catalogingOptions = catalogingOptions;
        }

        @Override
        protected Object doIt() throws Exception {

            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[updateCatalogingOptions] params={sessionId=" + sessionId + ", catalogId=" + catalogId + 
                                   ", catalogingOptions=" + catalogingOptions.toString() + "}.", IdentitySEI.class);
            }

            // Forwards both values and returns null.
            getIdentityFacade().updateCatalogingOptions(sessionId, catalogId, catalogingOptions);

            return null;
        }
    }

    /**
     * Passes NAME to super instead of a repeated literal. The value is the same string.
     */
    private class GetExclusionInfo extends ServiceMethod<ExclusionInfo> {
        private static final String NAME = "getExclusionInfo";
        private String catalogId;

        GetExclusionInfo(String sessionId, String catalogId) {
            super(sessionId, NAME, true);
            this.catalogId = catalogId;
        }

        @Override
        protected ExclusionInfo doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[getExclusionInfo] params={sessionId=" + sessionId + ", catalogId=" + catalogId + "}.", IdentitySEI.class);
            }
            // Returns the facade's ExclusionInfo unchanged.
            return getIdentityFacade().getExclusionInfo(sessionId, catalogId);
        }
    }

    /**
     * Holds the catalog id and the exclusion settings to store.
     */
    private class SetExclusionInfo extends ServiceMethod<Void> {
        private static final String NAME = "setExclusionInfo";
        private String catalogId;
        private ExclusionInfo exclusionInfo;

        SetExclusionInfo(String sessionId, String catalogId, ExclusionInfo exclusionInfo) {
            super(sessionId, NAME, true);
            this.catalogId = catalogId;
            this.exclusionInfo = exclusionInfo;
        }

        @Override
        protected Void doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[setExclusionInfo] params={sessionId=" + sessionId + ", catalogId=" + catalogId + ", exclusionInfo=" + exclusionInfo.toString() + "}.", IdentitySEI.class);
            }

            // Forwards both values and returns null.
            getIdentityFacade().setExclusionInfo(sessionId, catalogId, exclusionInfo);

            return null;
        }
    }

    /**
     * Holds the catalog id and whether predefined values are wanted.
     */
    private class GetIngestConfig extends ServiceMethod<IngestConfig> {
        private static final String NAME = "getIngestConfig";
        private String catalogId;
        private boolean getPredefinedValues;

        GetIngestConfig(String sessionId, String catalogId, boolean getPredefinedValues) {
            super(sessionId, "getIngestConfig", true);
            this.catalogId = catalogId;
            this.getPredefinedValues = getPredefinedValues;
        }

        @Override
        protected IngestConfig doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[getIngestConfig] params={sessionId=" + sessionId + ", catalogId=" + catalogId +
                                   ", getPredefinedValues=" + getPredefinedValues + "}.", IdentitySEI.class);
            }

            // Returns the facade's IngestConfig unchanged.
            return getIdentityFacade().getIngestConfig(sessionId, catalogId, getPredefinedValues);
        }
    }

    /**
     * Holds the catalog id and the ingest configuration to store.
     */
    private class SetIngestConfig extends ServiceMethod<Object> {
        private static final String NAME = "setIngestConfig";
        private String catalogId;
        private IngestConfig ingestConfig;

        SetIngestConfig(String sessionId, String catalogId, IngestConfig ingestConfig) {
            super(sessionId, "setIngestConfig", true);
            this.catalogId = catalogId;
            this.ingestConfig = ingestConfig;
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                // The explicit null check lets a null ingestConfig be logged as "null" and still
                // be forwarded to the facade.
                PortfolioLog.debug("[setIngestConfig] params={sessionId=" + sessionId + ", catalogId=" + catalogId +
                                   ", ingestConfig=" + (ingestConfig == null ? "null" : ingestConfig.toString()) + "}.", IdentitySEI.class);
            }

            getIdentityFacade().setIngestConfig(sessionId, catalogId, ingestConfig);

            return null;
        }
    }

    /**
     * Holds the locale used to describe catalog types.
     */
    private class ListCatalogTypesMethod extends ServiceMethod<CatalogType[]> {
        private static final String NAME = "listCatalogTypes";
        private String locale;

        ListCatalogTypesMethod(String locale, String sessionId) {
            super(sessionId, NAME, true);
            this.locale = locale;
        }

        @Override
        protected CatalogType[] doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[listCatalogTypes] params={sessionId=" + sessionId + ", locale=" + locale + "}.", IdentitySEI.class);
            }

            Set<CatalogType> s = getIdentityFacade().listCatalogTypes(locale, sessionId);

            // Sizing the array to s.size() lets toArray fill it in place; the element order
            // follows the set's iteration order.
            return s.toArray(new CatalogType[s.size()]);
        }
    }

    /**
     * Holds the catalog to stop serving.
     */
    private class UnserveCatalogMethod extends ServiceMethod<Object> {
        private static final String NAME = "unserveCatalog";
        private String catalogName;

        UnserveCatalogMethod(String catalogName, String sessionId) {
            super(sessionId, "unserveCatalog", true);
            this.catalogName = catalogName;
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[unserveCatalog] params={sessionId=" + sessionId + ", catalogName=" + catalogName + "}.", IdentitySEI.class);
            }

            // Forwards the name and the session id, then returns null.
            getIdentityFacade().unserveCatalog(catalogName, sessionId);

            return null;
        }
    }

    /**
     * Holds the per-user catalog info entries to add or update.
     */
    private class AddOrUpdateUserCatalogInfoMethod extends ServiceMethod<Object> {
        private static final String NAME = "addOrUpdateUserCatalogInfo";
        private UserCatalogInfo[] infos;

        AddOrUpdateUserCatalogInfoMethod(UserCatalogInfo[] infos, String sessionId) {
            super(sessionId, "addOrUpdateUserCatalogInfo", true);
            this.infos = infos;
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[addOrUpdateUserCatalogInfo] params={sessionId=" + sessionId + ", infos=" + infos + "}.",
                                   IdentitySEI.class);
            }

            // The whole array is sent in one facade call.
            getIdentityFacade().addOrUpdateUserCatalogInfo(infos, sessionId);

            return null;
        }
    }

    /**
     * Holds the catalog names whose user info is requested.
     */
    private class GetUserCatalogInfoForCatalogsServiceMethod extends ServiceMethod<UserCatalogInfo[]> {
        private static final String NAME = "getUserCatalogInfoForCatalogs";
        private String[] catalogNames;

        GetUserCatalogInfoForCatalogsServiceMethod(String[] catalogNames, String sessionId) {
            super(sessionId, "getUserCatalogInfoForCatalogs", true);
            this.catalogNames = catalogNames;
        }

        @Override
        protected UserCatalogInfo[] doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[getUserCatalogInfoForCatalogs] params={sessionId=" + sessionId + ", catalogNames=" + catalogNames + "}.",
                                   IdentitySEI.class);
            }

            // The facade returns a Set, which is converted to the array the operation returns.
            Set<UserCatalogInfo> result = getIdentityFacade().getUserCatalogInfoForCatalogs(catalogNames, sessionId);
            return result.toArray(new UserCatalogInfo[0]);
        }
    }

    /**
     * Holds the catalog name and the users to remove from it.
     */
    private class RemoveUsersFromCatalogServiceMethod extends ServiceMethod<Object> {

        private static final String NAME = "removeUsersFromCatalog";
        private String catalogName;
        private String[] userNames;

        RemoveUsersFromCatalogServiceMethod(String catalogName, String[] userNames, String sessionId) {
            super(sessionId, "removeUsersFromCatalog", true);
            this.catalogName = catalogName;
            this.userNames = userNames;
        }

        @Override
        protected Object doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[removeUsersFromCatalog] params={sessionId=" + sessionId +
                                   ", catalogName=" + catalogName + ", userNames=" + userNames + "}.", IdentitySEI.class);
            }

            // Forwards the catalog name and user names, with the session id last.
            getIdentityFacade().removeUsersFromCatalog(catalogName, userNames, sessionId);

            return null;
        }
    }

    /**
     * Holds the users to update and converts the facade's result set into an array.
     */
    private class UpdateUsersServiceMethod extends ServiceMethod<User[]> {

        private static final String NAME = "updateUsers";
        private User[] users;

        UpdateUsersServiceMethod(User[] users, String sessionId) {
            super(sessionId, "updateUsers", true);
            this.users = users;
        }

        @Override
        protected User[] doIt() throws Exception {

            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[updateUsers] params={sessionId=" + sessionId + ", users=" + this.users + "}.",
                                   IdentitySEI.class);
            }

            // The local users shadows the field, which is why the request array is read as
            // this.users and the result as users.
            Set<User> users = getIdentityFacade().updateUsers(this.users, sessionId);

            // The returned array follows the set's iteration order.
            return users.toArray(new User[0]);
        }
    }

    /**
     * Holds the catalog whose database settings are updated.
     */
    private class UpdateDatabaseServiceMethod extends ServiceMethod<Catalog> {

        private static final String NAME = "updateDatabase";
        private Catalog catalog;

        UpdateDatabaseServiceMethod(String sessionId, Catalog catalog) {
            super(sessionId, "updateDatabase", true);
            this.catalog = catalog;
        }

        @Override
        protected Catalog doIt() throws Exception {

            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[updateDatabase] params={sessionId=" + sessionId + ", catalog=" + catalog + "}.",
                                   IdentitySEI.class);
            }

            // Returns the Catalog produced by the facade.
            return getIdentityFacade().updateDatabase(sessionId, catalog);
        }
    }

    /**
     * Verifies, and optionally creates, a server folder.
     */
    private class VerifyFolderServiceMethod extends ServiceMethod<String> {

        private static final String NAME = "verifyFolder";
        /**
         * Holds the path passed to verifyFolder despite its name.
         */
        private String catalogName;
        private boolean doCreate;
        private boolean doReturnInternalPath;

        VerifyFolderServiceMethod(String sessionId, String catalogName, boolean doCreate, boolean doReturnInternalPath) {
            super(sessionId, "verifyFolder", true);
            this.catalogName = catalogName;
            this.doCreate = doCreate;
            this.doReturnInternalPath = doReturnInternalPath;
        }

        @Override
        protected String doIt() throws Exception {

            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[verifyFolder] params={sessionId=" + sessionId + ", catalogName=" + catalogName + 
                    ", doCreate=" + doCreate + ", doReturnInternalPath=" + doReturnInternalPath + "}.",
                    IdentitySEI.class);
            }

            // Both flags are forwarded, and the facade's string is returned unchanged.
            return getIdentityFacade().verifyFolder(sessionId, catalogName, doCreate, doReturnInternalPath);
        }
    }

    /**
     * Holds the catalog, the watch folder to add and the doCreate flag.
     */
    private class AddWatchFolderServiceMethod extends ServiceMethod<Object> {

        private static final String NAME = "addWatchFolder";
        private String catalogName;
        private WatchFolder rootFolder;
        private boolean doCreate;

        AddWatchFolderServiceMethod(String sessionId, String catalogName, WatchFolder rootFolder, boolean doCreate) {
            super(sessionId, "addWatchFolder", true);
            this.catalogName = catalogName;
            this.rootFolder = rootFolder;
            this.doCreate = doCreate;
        }

        @Override
        protected Object doIt() throws Exception {

            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[addWatchFolder] params={sessionId=" + sessionId + ", catalogName=" + catalogName + 
                    ", rootFolder=" + rootFolder + ", doCreate=" + doCreate + "}.", IdentitySEI.class);
            }

            // Forwards all three values after the session id and returns null.
            getIdentityFacade().addWatchFolder(sessionId, catalogName, rootFolder, doCreate);

            return null;
        }
    }

    /**
     * Holds the catalog and the root path of the watch folder to remove.
     */
    private class RemoveWatchFolderServiceMethod extends ServiceMethod<Object> {

        private static final String NAME = "removeWatchFolder";
        private String catalogName;
        private String rootFolderPath;

        RemoveWatchFolderServiceMethod(String sessionId, String catalogName, String rootFolderPath) {
            super(sessionId, "removeWatchFolder", true);
            this.catalogName = catalogName;
            this.rootFolderPath = rootFolderPath;
        }

        @Override
        protected Object doIt() throws Exception {

            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[removeWatchFolder] params={sessionId=" + sessionId + ", catalogName=" + catalogName + 
                    ", rootFolderPath=" + rootFolderPath + "}.", IdentitySEI.class);
            }

            // Forwards both values and returns null.
            getIdentityFacade().removeWatchFolder(sessionId, catalogName, rootFolderPath);

            return null;
        }
    }

    /**
     * Reads the seat count through the facade. The constructor is private, which inner-class
     * access still allows from getSeatCount.
     */
    private class GetSeatCountMethod extends ServiceMethod<Integer> {
        private static final String NAME = "getSeatCount";

        private GetSeatCountMethod(String sessionId) {
            super(sessionId, "getSeatCount", true);
        }

        @Override
        protected Integer doIt() throws Exception {
            if (PortfolioLog.isDebugEnabled(IdentitySEI.class)) {
                PortfolioLog.debug("[getSeatCount] params={sessionId=" + sessionId + "}.", IdentitySEI.class);
            }

            // The facade's count is held as an int and boxed back into the Integer that doIt()
            // returns.
            int i = getIdentityFacade().getSeatCount(sessionId);

            return i;
        }
    }
}
