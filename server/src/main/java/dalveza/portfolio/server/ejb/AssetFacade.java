/*
 * AssetFacade is a session bean that serves catalog, asset query, task preset, view setting, user
 * preference, media engine and catalog metadata requests. Apart from logout, each public method
 * looks up the caller's Session or Credentials in SessionFactory when it needs them, stores its
 * arguments in a small inner facade-method object and returns that object's invoke() result. Each
 * inner class does its work in doTransaction by delegating to the bean's AssetManager or
 * MediaEngineManager, to the Session, to ManagerUtils, or to a new DB object keyed by a cached
 * catalog's internal id. Because the inner classes are non-static, every facade method built by
 * one bean instance shares that bean's two manager objects.
 */
package dalveza.portfolio.server.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.MediaScript;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.AssetManager;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.manager.MediaEngineManager;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.session.SessionFactory.Session;
import dalveza.portfolio.session.SessionFactory.SessionType;
import dalveza.portfolio.util.DamEspException;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

public class AssetFacade
       extends EspSessionBean
       implements AssetFacadeIF
{
    /**
     * Fixed so that serialized instances of this bean stay compatible as long as the value is left
     * unchanged.
     */
    private static final long serialVersionUID = 4066324246286339842L;

    // manager
    private AssetManager assetManager;
    /**
     * Both managers are created once per bean in the constructor. Each inner facade method reaches
     * them through the enclosing instance, so every call made on the same bean uses the same two
     * objects.
     */
    private MediaEngineManager mediaEngineManager;

    /**
     * Creates the managers eagerly, so they exist before any public method builds a facade method
     * that reads them.
     */
    public AssetFacade()
    {
        assetManager = new AssetManager();
        mediaEngineManager = new MediaEngineManager();
    }

    @Override
    public String authenticateUser(final String userName, final String password, 
                                   final boolean createSession, final SessionType sessionType)
           throws EspException
    {
        // No session exists before login, so the method object gets null credentials. The user
        // name and password are checked only inside ManagerUtils.authenticateUser, and its string
        // result is returned unchanged.
        return new AuthenticateUserFacadeMethod(userName, password, 
                                                createSession, sessionType).invoke();
    }

    /**
     * Holds the login arguments until doTransaction runs. It passes false for both the
     * authenticateCreds and registerChanges flags, like every other facade method in this bean.
     */
    private class AuthenticateUserFacadeMethod extends PortfolioAbstractFacadeMethod<String>
    {
        private String userName;
        private String password;
        private boolean createSession;
        private SessionType sessionType;

        public AuthenticateUserFacadeMethod(final String userName, final String password, 
                                            final boolean createSession, final SessionType sessionType)
        {
            super(null, false, false);
            this.userName = userName;
            this.password = password;
            this.createSession = createSession;
            this.sessionType = sessionType;
        }

        @Override
        protected String doTransaction() throws EspException
        {
            // The createSession flag and sessionType are forwarded as given. What the returned
            // string holds for each combination is decided by ManagerUtils.
            return ManagerUtils.authenticateUser(userName, password, createSession, sessionType);
        }
    }

    public void logout(final String sessionId)
           throws EspException
    {
        // Invalidates the session directly instead of building a facade method. For this call no
        // doTransaction runs and no DB.clearHandle cleanup takes place.
        SessionFactory.getInstance().invalidateSession(sessionId);
    }

    @Override
    public Set<Catalog> getCatalogs(final String sessionId)
           throws EspException
    {
        // Only the Credentials tied to the session id are needed here, not the Session itself,
        // because AssetManager.getCatalogs takes credentials.
        Credentials creds = SessionFactory.getInstance().getCredentialsForSessionId(sessionId);
        GetCatalogsFacadeMethod m = new GetCatalogsFacadeMethod(creds);
        return m.invoke();
    }

    @Override
    public Attribute[] getDetailsForWatchFolder(final String sessionId, final String catalogId,
                                                final String watchFolderId)
           throws EspException
    {
        // The watch folder is looked up with the session's credentials. The resulting Attribute
        // array comes straight from AssetManager.
        Credentials creds = SessionFactory.getInstance().getCredentialsForSessionId(sessionId);
        GetDetailsForWatchFolderFacadeMethod m = 
            new GetDetailsForWatchFolderFacadeMethod(catalogId, watchFolderId, creds);
        return m.invoke();
    }

    @Override
    public void setPredefinedValues(final String sessionId, final String catalogId, 
                                    final FieldDefinition fieldDefinition, final List<String> predefinedValues)
        throws EspException
    {
        // The method object's constructor calls session.getCredentials(), so the session must be
        // non-null before construction, which happens ahead of invoke.
        Session session = SessionFactory.getInstance().getSession(sessionId);
        SetPredefinedValuesFacadeMethod m = 
            new SetPredefinedValuesFacadeMethod(catalogId, fieldDefinition, predefinedValues, session);
        m.invoke();
    }

    @Override
    public AssetQueryResults getAssetsWithBatchOfValues(final String sessionId, final String catalogId,
                                                        final AssetQuery restrictionQuery, final AssetQuery matchingValuesQuery,
                                                        final AssetQueryResultOptions resultOptions)
        throws EspException, RemoteException
    {
        // The restriction query, the matching-values query and the result options all go to
        // AssetManager unchanged, together with the Session rather than bare credentials.
        Session session = SessionFactory.getInstance().getSession(sessionId);
        GetAssetsWithBatchOfValuesFacadeMethod m = 
            new GetAssetsWithBatchOfValuesFacadeMethod(catalogId, restrictionQuery, matchingValuesQuery,
                                                       resultOptions, session);
        return m.invoke();
    }
    
    @Override
    public String getCatalogIdForNameNoLogin(final String catalogName)
           throws EspException
    {
		// Looks the catalog up by name without any session. The facade method is built with null
		// credentials.
		GetCatalogIdForNameNoLoginFacadeMethod m = new GetCatalogIdForNameNoLoginFacadeMethod(catalogName);
        return m.invoke();
    }
    
    public MediaEngine getAvailableMediaEngine(final String clientInformation, boolean forQueue)
           throws EspException
    {
        // Runs without a session. The clientInformation string and the forQueue flag reach
        // MediaEngineManager.getAvailableMediaEngine unchanged.
        GetAvailableMediaEngineFacadeMethod m = new GetAvailableMediaEngineFacadeMethod(clientInformation, forQueue);
        return m.invoke();
    }

    public void releaseMediaEngine(final MediaEngine me)
    	   throws EspException
    {
        // Uses the base type with Object as its result type. The release returns nothing useful,
        // so the invoke() result is discarded.
        PortfolioAbstractFacadeMethod<Object> m = new ReleaseMediaEngineFacadeMethod(me);
        m.invoke();
    }

    @Override
    public MediaEngine[] listMediaEngines() throws EspException
    {
    	// Runs without a session and returns the array that MediaEngineManager.getAllMediaEngines
    	// produces.
    	return new ListMediaEnginesFacadeMethod().invoke();
    }

    @Override
    public Set<CatalogPermissions> getCatalogPermissions(final String sessionId)
           throws EspException
    {
        // Session lookup and method construction are combined in one expression here, but the
        // non-null session precondition of the other session-based calls still applies.
        GetCatalogPermissionsFacadeMethod m = 
            new GetCatalogPermissionsFacadeMethod(SessionFactory.getInstance().getSession(sessionId));
        return m.invoke();
    }

    @Override
    public Task createTaskPreset(final String sessionId, final Task task)
           throws EspException
    {
        // Creation, listing, update and deletion of task presets below all resolve the Session
        // first. They pass it to AssetManager so that it can apply its own checks for the
        // session's user.
        Session session = SessionFactory.getInstance().getSession(sessionId);
        CreateTaskPresetFacadeMethod m = new CreateTaskPresetFacadeMethod(task, session);
        return m.invoke();
    }

    @Override
    public Set<Task> getTaskPresets(final String sessionId, final String catalogId, final String taskType)
           throws EspException
    {
        Session session = SessionFactory.getInstance().getSession(sessionId);
        // The taskType argument is stored in the method object's type field and narrows the
        // presets returned for the catalog.
        GetTaskPresetsFacadeMethod m = new GetTaskPresetsFacadeMethod(catalogId, taskType, session);
        return m.invoke();
    }

    @Override
    public Task updateTaskPreset(final String sessionId, final Task task)
           throws EspException
    {
        Session session = SessionFactory.getInstance().getSession(sessionId);
        UpdateTaskPresetFacadeMethod m = new UpdateTaskPresetFacadeMethod(task, session);
        return m.invoke();
    }

    @Override
    public void deleteTask(final String sessionId, final Task task)
           throws EspException
    {
        Session session = SessionFactory.getInstance().getSession(sessionId);
        DeleteTaskFacadeMethod m = new DeleteTaskFacadeMethod(task, session);
        m.invoke();
    }
    
    @Override
    public Set<String> getServerFeatures(final String sessionId)
           throws EspException    
    {
        // Uses credentials rather than a Session, because AssetManager.getServerFeatures takes
        // Credentials.
        Credentials creds = SessionFactory.getInstance().getCredentialsForSessionId(sessionId);        
        PortfolioAbstractFacadeMethod<Set<String>> m = new GetServerFeaturesFacadeMethod(creds);
        return m.invoke();    	
    }

    @Override
    public boolean hasPermissions(final String sessionId, final String catalogId, final UserPermission[] perms)
           throws EspException
    {
        // The Boolean from invoke is auto-unboxed for the primitive boolean return type.
        Session session = SessionFactory.getInstance().getSession(sessionId);
        PortfolioAbstractFacadeMethod<Boolean> m = new HasPermissionsFacadeMethod(session, catalogId, perms);
        return m.invoke();
    }

    @Override
    public String getUserViewSettings(final String sessionId, final String catalogId)
           throws EspException
    {
        // The per-user view settings of a catalog. The default settings method below follows the
        // same path but calls getDefaultViewSettings.
        Session session = SessionFactory.getInstance().getSession(sessionId);
        PortfolioAbstractFacadeMethod<String> m = new GetUserViewSettingsFacadeMethod(session, catalogId);
        return m.invoke();        
    }
    
    @Override
    public String getDefaultViewSettings(final String sessionId, final String catalogId)
           throws EspException
    {
        Session session = SessionFactory.getInstance().getSession(sessionId);
        PortfolioAbstractFacadeMethod<String> m = new GetDefaultViewSettingsFacadeMethod(session, catalogId);
        return m.invoke();        
    }

    @Override
    public void setUserViewSettings(final String sessionId, final String catalogId, final String settings)
           throws EspException
    {
        // The settings string is passed through unchanged. Any parsing or validation belongs to
        // AssetManager.setUserViewSettings.
        Session session = SessionFactory.getInstance().getSession(sessionId);
        PortfolioAbstractFacadeMethod<Object> m = new SetUserViewSettingsFacadeMethod(session, catalogId, settings);
        m.invoke();        
    }

    @Override
    public void setDefaultViewSettings(final String sessionId, final String catalogId, final String settings)
           throws EspException
    {
        Session session = SessionFactory.getInstance().getSession(sessionId);
        // Stores the catalog-wide default counterpart of the per-user settings written by
        // setUserViewSettings.
        PortfolioAbstractFacadeMethod<Object> m = new SetDefaultViewSettingsFacadeMethod(session, catalogId, settings);
        m.invoke();        
    }
    
    @Override
    public ExclusionInfo getExclusionInfoForCatalog(final String sessionId, final String catalogId)
           throws EspException, RemoteException
    {
        // Session-based variant that delegates to AssetManager. Contrast getExclusionInfo further
        // down, which reads the DB directly by catalog guid without a session.
        Session session = SessionFactory.getInstance().getSession(sessionId);
        PortfolioAbstractFacadeMethod<ExclusionInfo> m = 
                new GetExclusionInfoForCatalogFacadeMethod(session, catalogId);
        return m.invoke();          
    }
    
    public Set<String> getAutomationScripts(final String sessionId, final String catalogId)
           throws EspException
    {
        // The credentials lookup is done inline. The facade method keeps the catalog id and uses
        // its inherited creds field when calling AssetManager.
        GetAutomationScriptsFacadeMethod m = 
                new GetAutomationScriptsFacadeMethod(catalogId, SessionFactory.getInstance().getCredentialsForSessionId(sessionId));
        return m.invoke();
    }
    
    public Set<MediaScript> listMediaScriptsForCatalogNoLogin(final String catalogName, final String username)
           throws EspException
    {
    	// No session is needed. The catalog name and user name are handed to
    	// AssetManager.listMediaScriptsForCatalogNoLogin as plain strings.
    	ListMediaScriptsForCatalogNoLoginFacadeMethod m = 
    			new ListMediaScriptsForCatalogNoLoginFacadeMethod(catalogName, username);
    	return m.invoke();
    }
    
    public String[] getUnmatchedFieldValuesFromBatchFind(final String sessionId, final String queryCacheId)
           throws EspException
	{
        // queryCacheId names the cached results of an earlier batch find. AssetManager uses it to
        // return the field values that matched no asset.
        Session session = SessionFactory.getInstance().getSession(sessionId);
        PortfolioAbstractFacadeMethod<String[]> m = 
        		new GetUnmatchedFieldValuesFromBatchFindFacadeMethod(session, queryCacheId);
        return m.invoke();
	}

    public String getUserPreferences(final String sessionId)
           throws EspException
	{
        // User preferences are read and written as opaque strings bound to the session rather than
        // to a catalog.
        Session session = SessionFactory.getInstance().getSession(sessionId);
        PortfolioAbstractFacadeMethod<String> m = new GetUserPreferencesFacadeMethod(session);
        return m.invoke();
	}

    public void setUserPreferences(final String sessionId, final String settings)
           throws EspException
	{
        Session session = SessionFactory.getInstance().getSession(sessionId);
        PortfolioAbstractFacadeMethod<Object> m = new SetUserPreferencesFacadeMethod(session, settings);
        m.invoke();
	}

    public String getCatalogNameForId(final String sessionId, final String catalogId)
           throws EspException
	{
        // Resolves a catalog name for an authenticated caller. The inner method passes the
        // session's credentials, not the Session, to AssetManager.
        Session session = SessionFactory.getInstance().getSession(sessionId);
        PortfolioAbstractFacadeMethod<String> m = new GetCatalogNameForIdFacadeMethod(session, catalogId);
        return m.invoke();
	}
    
    public String getCatalogNameForIdNoLogin(final String catalogName, final String username)
           throws EspException
	{
    	// Runs without a session. Only the first argument reaches
    	// AssetManager.getCatalogNameForIdNoLogin, where it is used as the catalog id.
    	GetCatalogNameForIdNoLoginFacadeMethod m = 
    			new GetCatalogNameForIdNoLoginFacadeMethod(catalogName, username);
    	return m.invoke();
	}

    /**
     * Facade method that clears the DB handle when the method finishes.
     */
    abstract class PortfolioAbstractFacadeMethod<R> extends AbstractFacadeMethod<R>
    {
        /**
         * Forwards all three values to AbstractFacadeMethod. Every subclass in this bean passes
         * false for both flags, and null credentials where no session is involved.
         */
        public PortfolioAbstractFacadeMethod(final Credentials creds, final boolean authenticateCreds,
                                             final boolean registerChanges)
        {
            super(creds, authenticateCreds, registerChanges);
        }

        /**
         * Inherited by every facade method in this bean, including those that never create a DB
         * object, such as the media engine and session-only ones.
         */
        protected void cleanup()
        {
            DB.clearHandle();
        }
    }

    /**
     * Get metadata mappings for a catalog.
     */
    private class GetMetadataMappingsFacadeMethod extends PortfolioAbstractFacadeMethod<List<MetadataMapping>>
    {
        /**
         * The catalog guid given by the caller. It is turned into the catalog's internal id
         * through TemporaryCacheManager only when doTransaction runs, not at construction.
         */
        private String catalogGuid;

        GetMetadataMappingsFacadeMethod(final String catalogGuid)
        {
            super(null, false, false);
            this.catalogGuid = catalogGuid;
        }

        @Override
        protected List<MetadataMapping> doTransaction()
            throws EspException
        {
            // A new DB object is created per call. The lookup and the query share one try block,
            // so a failure in either is reported the same way.
            DB db = new DB();
            try {
                // The DB methods take the internal id rather than the guid, so the guid has to be
                // resolved from the cached catalog info first.
                return db.getMetadataMappings(TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId);
            } catch (Exception e) {
                // Any Exception from the cache lookup or the DB call is rethrown as a
                // DamEspException with FaultCode.UnexpectedError, keeping the original as its
                // cause.
                throw new DamEspException(FaultCode.UnexpectedError, "unable to get metadata mappings", e);
            }
        }
    }

    @Override
    public List<MetadataMapping> getMetadataMappings(final String catalogGuid)
        throws EspException
    {
        return new GetMetadataMappingsFacadeMethod(catalogGuid).invoke();
    }

    /**
     * Get metadata definitions.
     */
    private class GetMetadataDefinitionsFacadeMethod extends PortfolioAbstractFacadeMethod<List<MetadataDefinition>>
    {

        /**
         * Metadata definitions are not tied to a catalog, so the method object holds no state.
         */
        GetMetadataDefinitionsFacadeMethod()
        {
            super(null, false, false);
        }

        @Override
        protected List<MetadataDefinition> doTransaction()
            throws EspException
        {
            DB db = new DB();
            try {
                // Unlike the catalog-specific queries, this one needs no cache lookup, so only the
                // DB call can fail inside the try.
                return db.getMetadataDefinitions();
            } catch (Exception e) {
                throw new DamEspException(FaultCode.UnexpectedError, "unable to get metadata definitions", e);
            }
        }
    }

    @Override
    public List<MetadataDefinition> getMetadataDefinitions()
        throws EspException
    {
        return new GetMetadataDefinitionsFacadeMethod().invoke();
    }

    /**
     * Get field definitions.
     */
    private class GetFieldDefinitionsInternalFacadeMethod extends PortfolioAbstractFacadeMethod<List<FieldDefinition>>
    {
        /**
         * The catalog guid. It is resolved to the internal id at transaction time, the same way
         * the other DB-backed methods do it.
         */
        private String catalogGuid;

        GetFieldDefinitionsInternalFacadeMethod(final String catalogGuid)
        {
            super(null, false, false);
            this.catalogGuid = catalogGuid;
        }

        @Override
        protected List<FieldDefinition> doTransaction()
            throws EspException
        {
            DB db = new DB();
            try {
                return db.getFieldDefinitions(TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId);
            } catch (Exception e) {
                // The message names the operation so that the wrapped UnexpectedError can be told
                // apart from the other DB-backed methods.
                throw new DamEspException(FaultCode.UnexpectedError, "unable to get field definitions", e);
            }
        }
    }

    @Override
    public List<FieldDefinition> getFieldDefinitions(final String catalogGuid)
        throws EspException
    {
        return new GetFieldDefinitionsInternalFacadeMethod(catalogGuid).invoke();
    }

    /**
     * Get predefined values.
     */
    private class GetPredefinedValuesFacadeMethod extends PortfolioAbstractFacadeMethod<Set<FieldDefinition>>
    {
        /**
         * The caller's own set. doTransaction fills it in place and returns the same reference,
         * not a copy.
         */
        private Set<FieldDefinition> fieldDefinitions;

        GetPredefinedValuesFacadeMethod(final Set<FieldDefinition> fieldDefs)
        {
            super(null, false, false);
            this.fieldDefinitions = fieldDefs;
        }

        @Override
        protected Set<FieldDefinition> doTransaction()
            throws EspException
        {
            DB db = new DB();
            try {
                // Populates the predefined values of each definition in the set directly. The
                // false second argument is passed through unchanged.
                db.populatePredefinedValues(fieldDefinitions, false);
                // Returns the input set. An empty input set therefore comes back as the same empty
                // set.
                return fieldDefinitions;
            } catch (Exception e) {
                throw new DamEspException(FaultCode.UnexpectedError, "unable to get predefined values", e);
            }
        }
    }

    @Override
    public Set<FieldDefinition> getPredefinedValues(final Set<FieldDefinition> fields)
        throws EspException
    {
        return new GetPredefinedValuesFacadeMethod(fields).invoke();
    }

    /**
     * Get exclusion info.
     */
    private class GetExclusionInfoFacadeMethod extends PortfolioAbstractFacadeMethod<ExclusionInfo>
    {
        /**
         * The catalog guid, looked up through TemporaryCacheManager when the transaction runs.
         */
        private String catalogGuid;

        GetExclusionInfoFacadeMethod(final String catalogGuid)
        {
            super(null, false, false);
            this.catalogGuid = catalogGuid;
        }

        @Override
        protected ExclusionInfo doTransaction()
            throws EspException
        {
            DB db = new DB();
            try {
                // Reads exclusion info straight from the DB by internal id, with no session or
                // permission context involved.
                return db.getExclusionInfo(TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId);
            } catch (Exception e) {
                throw new DamEspException(FaultCode.UnexpectedError, "unable to get exclusion info", e);
            }
        }
    }

    @Override
    public ExclusionInfo getExclusionInfo(final String catalogGuid)
        throws EspException
    {
        return new GetExclusionInfoFacadeMethod(catalogGuid).invoke();
    }

    /**
     * Get cataloging options.
     */
    private class GetCatalogingOptionsFacadeMethod extends PortfolioAbstractFacadeMethod<CatalogingOptions>
    {
        /**
         * The catalog guid, resolved through the cached catalog info inside doTransaction.
         */
        private String catalogGuid;

        GetCatalogingOptionsFacadeMethod(final String catalogGuid)
        {
            super(null, false, false);
            this.catalogGuid = catalogGuid;
        }

        @Override
        protected CatalogingOptions doTransaction()
            throws EspException
        {
            DB db = new DB();
            try {
                // Same pattern as the other DB-backed methods: resolve the cached internal id,
                // then query a fresh DB object.
                return db.getCatalogingOptions(TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId);
            } catch (Exception e) {
                throw new DamEspException(FaultCode.UnexpectedError, "unable to get cataloging options", e);
            }
        }
    }

    @Override
    public CatalogingOptions getCatalogingOptions(final String catalogGuid)
        throws EspException
    {
        return new GetCatalogingOptionsFacadeMethod(catalogGuid).invoke();
    }

    /**
     * Get default field values.
     */
    private class GetDefaultFieldValuesFacadeMethod extends PortfolioAbstractFacadeMethod<List<MultiValuedAttribute>>
    {
        /**
         * The catalog guid whose default field values are wanted.
         */
        private String catalogGuid;

        GetDefaultFieldValuesFacadeMethod(final String catalogGuid)
        {
            super(null, false, false);
            this.catalogGuid = catalogGuid;
        }

        @Override
        protected List<MultiValuedAttribute> doTransaction()
            throws EspException
        {
            DB db = new DB();
            try {
                // Returns one MultiValuedAttribute per default field value entry as the DB
                // produces them.
                return db.getDefaultFieldValues(TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId);
            } catch (Exception e) {
                throw new DamEspException(FaultCode.UnexpectedError, "unable to get default field values", e);
            }
        }
    }

    @Override
    public List<MultiValuedAttribute> getDefaultFieldValues(final String catalogGuid)
        throws EspException
    {
        return new GetDefaultFieldValuesFacadeMethod(catalogGuid).invoke();
    }

    /**
     * Get disk preview info from the cached catalog info.
     */
    private class GetDiskPreviewInfoFacadeMethod extends PortfolioAbstractFacadeMethod<DiskPreviewInfo>
    {
        /**
         * Looked up through TemporaryCacheManager. The public getDiskPreviewInfo passes its
         * catalogId argument here.
         */
        private String catalogGuid;

        GetDiskPreviewInfoFacadeMethod(final String catalogGuid)
        {
            super(null, false, false);
            this.catalogGuid = catalogGuid;
        }

        @Override
        protected DiskPreviewInfo doTransaction()
            throws EspException
        {
            // No DB object is created. The answer comes entirely from the cached catalog info, yet
            // the shared DB.clearHandle cleanup still applies.
            try {
                TemporaryCacheManager.CatalogInfo info = 
                    TemporaryCacheManager.getCachedCatalogInfo(catalogGuid);
                // Returns the dpi field of the cached entry as stored. Any Exception while reading
                // it is wrapped as an UnexpectedError below.
                return info.dpi;
            } catch (Exception e) {
                throw new DamEspException(FaultCode.UnexpectedError, "unable to get disk preview info", e);
            }
        }
    }

    @Override
    public DiskPreviewInfo getDiskPreviewInfo(final String catalogId)
        throws EspException
    {
        return new GetDiskPreviewInfoFacadeMethod(catalogId).invoke();
    }

    /**
     * Needs only the inherited credentials field, so it declares no fields of its own.
     */
    private class GetCatalogsFacadeMethod extends PortfolioAbstractFacadeMethod<Set<Catalog>>
    {
    	GetCatalogsFacadeMethod(final Credentials creds)
        {
            super(creds, false, false);
        }

        @Override
        protected Set<Catalog> doTransaction()
            throws EspException
        {
            // creds is the credentials value handed to the base constructor, taken from the
            // session id in getCatalogs.
            Set<Catalog> catalogs = assetManager.getCatalogs(creds);
            return catalogs;
        }
    }
    
    private class GetDetailsForWatchFolderFacadeMethod extends PortfolioAbstractFacadeMethod<Attribute[]>
    {
        /**
         * The catalog id and watch folder id are forwarded together. The credentials live in the
         * inherited creds field.
         */
        private String catalogId;
        private String watchFolderId;
    	
    	GetDetailsForWatchFolderFacadeMethod(final String catalogId, final String watchFolderId,
    										 final Credentials creds)
        {
            super(creds, false, false);
            this.catalogId = catalogId;
            this.watchFolderId = watchFolderId;
        }

        @Override
        protected Attribute[] doTransaction()
            throws EspException
        {
            // Delegates with the inherited creds field. The result array is returned without
            // filtering.
            return assetManager.getDetailsForWatchFolder(catalogId, watchFolderId, creds);
        }
    }

    private class SetPredefinedValuesFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
        private String catalogId;
        private FieldDefinition fieldDefinition;
        private List<String> predefinedValues;
        /**
         * Kept in addition to the credentials passed to super, because
         * AssetManager.setPredefinedValues takes the whole Session.
         */
        private Session session;

        SetPredefinedValuesFacadeMethod(final String catalogId, final FieldDefinition fieldDefinition,
                                        final List<String> predefinedValues, final Session session)
        {
            // Credentials are read from the session here, at construction time. They are fixed
            // before invoke runs.
            super(session.getCredentials(), false, false);
            this.catalogId = catalogId;
            this.fieldDefinition = fieldDefinition;
            this.predefinedValues = predefinedValues;
            this.session = session;
        }

        @Override
        protected Object doTransaction()
            throws EspException
        {
            assetManager.setPredefinedValues(catalogId, fieldDefinition, predefinedValues, session);
            // The Object result type has nothing to carry, so null is returned after the update.
            return null;
        }
    }

    private class GetAssetsWithBatchOfValuesFacadeMethod extends PortfolioAbstractFacadeMethod<AssetQueryResults>
    {
        private String catalogId;
    	private AssetQuery restrictionQuery;
        private AssetQuery matchingValuesQuery;
        private AssetQueryResultOptions resultOptions;
        /**
         * The full Session is kept, because AssetManager's batch query takes the Session rather
         * than credentials.
         */
        private Session session;
    	
    	public GetAssetsWithBatchOfValuesFacadeMethod(final String catalogId, final AssetQuery restrictionQuery,
                                                      final AssetQuery matchingValuesQuery,
                                                      final AssetQueryResultOptions resultOptions,
                                                      final Session session)
        {
            super(session.getCredentials(), false, false);
            this.catalogId = catalogId;
            this.restrictionQuery = restrictionQuery;
            this.matchingValuesQuery = matchingValuesQuery;
            this.resultOptions = resultOptions;
            this.session = session;
        }

        @Override
        protected AssetQueryResults doTransaction()
            throws EspException
        {
            // Both queries and the options are forwarded in the same order the public method
            // received them.
            AssetQueryResults aqr = 
                assetManager.getAssetsWithBatchOfValues(catalogId, restrictionQuery, matchingValuesQuery,
                                                        resultOptions, session);
            return aqr;
        }
    }

    private class GetCatalogIdForNameNoLoginFacadeMethod extends PortfolioAbstractFacadeMethod<String>
    {
        /**
         * The catalog name to resolve. The public method passes it from an unauthenticated caller.
         */
        private String catalogName;
        
    	GetCatalogIdForNameNoLoginFacadeMethod(final String catalogName)
        {
            super(null, false, false);
            this.catalogName = catalogName;
        }

        @Override
        protected String doTransaction()
            throws EspException
        {
            // The lookup needs no credentials, which is why the constructor passes null to super.
            return assetManager.getCatalogIdForNameNoLogin(catalogName);
        }
    }
    
    private class GetAvailableMediaEngineFacadeMethod extends PortfolioAbstractFacadeMethod<MediaEngine>
    {
        private String clientInformation;
        /**
         * Passed through to MediaEngineManager. It has no effect inside this class.
         */
        private boolean forQueue;
        
        public GetAvailableMediaEngineFacadeMethod(final String clientInformation, final boolean forQueue)
        {
            super(null, false, false);
            this.clientInformation = clientInformation;
            this.forQueue = forQueue;
        }

        @Override 
        public MediaEngine doTransaction() throws EspException
        {
            // Uses the enclosing bean's MediaEngineManager instance, shared with the release and
            // list methods below.
            return mediaEngineManager.getAvailableMediaEngine(clientInformation, forQueue);
        }
    }

    private class ReleaseMediaEngineFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
        /**
         * The engine to hand back. It is usually one obtained earlier from getAvailableMediaEngine
         * on this bean.
         */
        private MediaEngine engine;

        public ReleaseMediaEngineFacadeMethod(final MediaEngine engine)
        {
            super(null, false, false);
            this.engine = engine;
        }

        @Override 
        public Object doTransaction() throws EspException
        {
            // Calls the static release method and passes this bean's MediaEngineManager instance
            // together with the engine.
            MediaEngineManager.releaseMediaEngine(mediaEngineManager, engine);
            return null;
        }
    }

    private class ListMediaEnginesFacadeMethod extends PortfolioAbstractFacadeMethod<MediaEngine[]>
    {
        public ListMediaEnginesFacadeMethod()
        {
            super(null, false, false);
        }

        @Override 
        public MediaEngine[] doTransaction() throws EspException
        {
            // Lists every engine known to this bean's MediaEngineManager, not only the available
            // ones.
            return mediaEngineManager.getAllMediaEngines();
        }
    }

    private class GetCatalogPermissionsFacadeMethod extends PortfolioAbstractFacadeMethod<Set<CatalogPermissions>>
    {
        /**
         * The Session whose catalog permissions are listed. Its credentials also went to super.
         */
        Session session;

        public GetCatalogPermissionsFacadeMethod(final Session session)
        {
            super(session.getCredentials(), false, false);
            this.session = session;
        }

        @Override 
        public Set<CatalogPermissions> doTransaction() throws EspException
        {
            // Returns a set of per-catalog permission records computed by AssetManager for this
            // session.
            return assetManager.getCatalogPermissions(session);
        }
    }

    private class CreateTaskPresetFacadeMethod extends PortfolioAbstractFacadeMethod<Task>
    {
        private Task task;
        /**
         * The Session is kept for AssetManager. The credentials passed to super are derived from
         * it.
         */
        private Session session;

        public CreateTaskPresetFacadeMethod(final Task task, final Session session)
        {
            super(session.getCredentials(), false, false);
            this.task = task;
            this.session = session;
        }

        @Override 
        public Task doTransaction() throws EspException
        {
            // Returns the Task that AssetManager produces, which may differ from the one passed
            // in.
            return assetManager.createTaskPreset(task, session);
        }
    }

    private class GetTaskPresetsFacadeMethod extends PortfolioAbstractFacadeMethod<Set<Task>>
    {
        private String catalogId;
        /**
         * The task type filter received from getTaskPresets' taskType argument.
         */
        private String type;
        private Session session;

        public GetTaskPresetsFacadeMethod(final String catalogId, final String type, final Session session)
        {
            super(session.getCredentials(), false, false);
            this.catalogId = catalogId;
            this.type = type;
            this.session = session;
        }

        @Override 
        public Set<Task> doTransaction() throws EspException
        {
            // Arguments are forwarded in catalog, type, session order.
            return assetManager.getTaskPresets(catalogId, type, session);
        }
    }
    
    private class UpdateTaskPresetFacadeMethod extends PortfolioAbstractFacadeMethod<Task>
    {
        private Task task;
        /**
         * The Session used by AssetManager when it applies the update.
         */
        private Session session;

        public UpdateTaskPresetFacadeMethod(final Task task, final Session session)
        {
            super(session.getCredentials(), false, false);
            this.task = task;
            this.session = session;
        }

        @Override 
        public Task doTransaction() throws EspException
        {
            // Returns the updated Task from AssetManager rather than the argument.
            return assetManager.updateTaskPreset(task, session);
        }
    }
    
    private class DeleteTaskFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
        private Task task;
        /**
         * The Session used when AssetManager deletes the task.
         */
        private Session session;

        public DeleteTaskFacadeMethod(final Task task, final Session session)
        {
            super(session.getCredentials(), false, false);
            this.task = task;
            this.session = session;
        }

        @Override 
        public Object doTransaction() throws EspException
        {
            // No value is produced for the delete, so null satisfies the Object result type.
            assetManager.deleteTask(task, session);
            return null;
        }
    }

    private class GetServerFeaturesFacadeMethod extends PortfolioAbstractFacadeMethod<Set<String>>
    {
        public GetServerFeaturesFacadeMethod(final Credentials creds)
        {
            // Only credentials are needed. They come from getCredentialsForSessionId in
            // getServerFeatures.
            super(creds, false, false);
        }

        @Override 
        public Set<String> doTransaction() throws EspException
        {
            // Returns the feature names as a set of strings, exactly as AssetManager reports them.
            return assetManager.getServerFeatures(creds);
        }    	
    }

    private class HasPermissionsFacadeMethod extends PortfolioAbstractFacadeMethod<Boolean>
    {
        Session session;
        String catalogId;
        /**
         * The permissions to test against the catalog. The array is forwarded unchanged.
         */
        UserPermission[] perms;

        public HasPermissionsFacadeMethod(final Session session, final String catalogId,
                                          final UserPermission[] perms)
        {
            super(session.getCredentials(), false, false);
            this.session = session;
            this.catalogId = catalogId;
            this.perms = perms;
        }

        @Override 
        public Boolean doTransaction() throws EspException
        {
            // The check is made by the Session itself, with true passed as the third argument. No
            // manager is involved.
            return session.hasPermissions(catalogId, perms, true);
        }
    }

    private class GetUserViewSettingsFacadeMethod extends PortfolioAbstractFacadeMethod<String>
    {
        Session session;
        /**
         * The catalog whose per-user view settings are read.
         */
        String catalogId;

        public GetUserViewSettingsFacadeMethod(final Session session, final String catalogId)
        {
            super(session.getCredentials(), false, false);
            this.session = session;
            this.catalogId = catalogId;
        }

        @Override 
        public String doTransaction() throws EspException
        {
            // Returns the stored settings string for this session's user and catalog.
            return assetManager.getUserViewSettings(session, catalogId);
        }
    }

    private class GetDefaultViewSettingsFacadeMethod extends PortfolioAbstractFacadeMethod<String>
    {
        Session session;
        String catalogId;

        public GetDefaultViewSettingsFacadeMethod(final Session session, final String catalogId)
        {
            super(session.getCredentials(), false, false);
            this.session = session;
            this.catalogId = catalogId;
        }

        @Override 
        public String doTransaction() throws EspException
        {
            // Reads the catalog default, not the per-user value read by
            // GetUserViewSettingsFacadeMethod.
            return assetManager.getDefaultViewSettings(session, catalogId);
        }
    }

    private class SetUserViewSettingsFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
        Session session;
        String catalogId;
        String settings;

        public SetUserViewSettingsFacadeMethod(final Session session, final String catalogId,
                                               final String settings)
        {
            super(session.getCredentials(), false, false);
            this.session = session;
            this.catalogId = catalogId;
            this.settings = settings;
        }

        @Override 
        public Object doTransaction() throws EspException
        {
            // Writes the per-user value. null is returned below because the Object result carries
            // nothing.
            assetManager.setUserViewSettings(session, catalogId, settings);
            return null;
        }
    }

    private class SetDefaultViewSettingsFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
        Session session;
        String catalogId;
        String settings;

        public SetDefaultViewSettingsFacadeMethod(final Session session, final String catalogId,
                                               final String settings)
        {
            super(session.getCredentials(), false, false);
            this.session = session;
            this.catalogId = catalogId;
            this.settings = settings;
        }

        @Override 
        public Object doTransaction() throws EspException
        {
            // Writes the catalog default settings through AssetManager with the caller's session.
            assetManager.setDefaultViewSettings(session, catalogId, settings);
            return null;
        }
    }

    private class GetExclusionInfoForCatalogFacadeMethod extends PortfolioAbstractFacadeMethod<ExclusionInfo>
    {
        Session session;
        String catalogId;

        public GetExclusionInfoForCatalogFacadeMethod(final Session session, final String catalogId)
        {
            super(session.getCredentials(), false, false);
            this.session = session;
            this.catalogId = catalogId;
        }

        @Override 
        public ExclusionInfo doTransaction() throws EspException
        {
            // Goes through AssetManager with the Session, unlike GetExclusionInfoFacadeMethod,
            // which reads the DB directly.
            return assetManager.getExclusionInfoForCatalog(session, catalogId);
        }
    }
    
    private class GetAutomationScriptsFacadeMethod extends PortfolioAbstractFacadeMethod<Set<String>>
    {
    	/**
    	 * The catalog whose automation scripts are listed. The credentials are held in the
    	 * inherited creds field.
    	 */
    	private String catalogId;
    	
    	public GetAutomationScriptsFacadeMethod(final String catalogId, final Credentials creds)
    	{
    		super(creds, false, false);
			this.catalogId = catalogId;
    	}
    	
        protected Set<String> doTransaction() throws EspException
        {
            // Uses the inherited creds field that the constructor passed to super.
            return assetManager.getAutomationScripts(catalogId, creds);
        }
    }

    private class ListMediaScriptsForCatalogNoLoginFacadeMethod extends PortfolioAbstractFacadeMethod<Set<MediaScript>>
    {
    	private String catalogName;
    	/**
    	 * The user name is passed to AssetManager, since no session supplies the user for this
    	 * call.
    	 */
    	private String username;
    	
    	public ListMediaScriptsForCatalogNoLoginFacadeMethod(final String catalogName, final String username)
    	{
    		super(null, false, false);
			this.catalogName = catalogName;
			this.username = username;
    	}
    	
        protected Set<MediaScript> doTransaction() throws EspException
        {
            // The result set of MediaScript objects comes straight from AssetManager.
            return assetManager.listMediaScriptsForCatalogNoLogin(catalogName, username);       	
        }
    }
    
    private class GetUnmatchedFieldValuesFromBatchFindFacadeMethod extends PortfolioAbstractFacadeMethod<String []>
    {
        Session session;
        /**
         * The id of a cached batch-find result. It is meaningful only for a cache entry created by
         * an earlier batch query.
         */
        String queryCacheId;

        public GetUnmatchedFieldValuesFromBatchFindFacadeMethod(final Session session,
                                                                final String queryCacheId)
        {
            super(session.getCredentials(), false, false);
            this.session = session;
            this.queryCacheId = queryCacheId;
        }

        @Override 
        public String [] doTransaction() throws EspException
        {
            // Returns the unmatched values as a string array for the given session and cache id.
            return assetManager.getUnmatchedFieldValuesFromBatchFind(session, queryCacheId);
        }
    }

    private class GetUserPreferencesFacadeMethod extends PortfolioAbstractFacadeMethod<String>
    {
        Session session;

        public GetUserPreferencesFacadeMethod(final Session session)
        {
            super(session.getCredentials(), false, false);
            this.session = session;
        }

        @Override 
        public String doTransaction() throws EspException
        {
            // Returns the preferences string stored for the session's user.
            return assetManager.getUserPreferences(session);
        }
    }

    private class SetUserPreferencesFacadeMethod extends PortfolioAbstractFacadeMethod<Object>
    {
        Session session;
        String settings;

        public SetUserPreferencesFacadeMethod(final Session session, final String settings)
        {
            super(session.getCredentials(), false, false);
            this.session = session;
            this.settings = settings;
        }

        @Override 
        public Object doTransaction() throws EspException
        {
            // Stores the new preferences string. null is returned because the result type is
            // Object.
            assetManager.setUserPreferences(session, settings);
            return null;
        }
    }

    private class GetCatalogNameForIdFacadeMethod extends PortfolioAbstractFacadeMethod<String>
    {
        Session session;
        /**
         * The catalog id to resolve to a name.
         */
        String catalogId;

        public GetCatalogNameForIdFacadeMethod(final Session session, final String catalogId)
        {
            super(session.getCredentials(), false, false);
            this.session = session;
            this.catalogId = catalogId;
        }

        @Override 
        public String doTransaction() throws EspException
        {
            // Uses the inherited creds field, which the constructor set from
            // session.getCredentials(), rather than the stored session.
            return assetManager.getCatalogNameForId(creds, catalogId);
        }
    }
    
    private class GetCatalogNameForIdNoLoginFacadeMethod extends PortfolioAbstractFacadeMethod<String>
    {
    	String catalogId;
        /**
         * Set by the constructor from the caller's user name.
         */
        String username;

		public GetCatalogNameForIdNoLoginFacadeMethod(final String catalogId, final String username)
        {
            super(null, false, false);
            this.catalogId = catalogId;
            this.username = username;
        }

        @Override
        public String doTransaction() throws EspException
        {
            // Only the catalog id is forwarded. The lookup runs with no credentials, since the
            // constructor passed null to super.
            return assetManager.getCatalogNameForIdNoLogin(catalogId);
        }
    }
}
