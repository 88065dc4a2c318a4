/*
 * Exposes the core entity, domain, login, access-control, identity-mapping and event operations as
 * an RPC-style SOAP web service, and forwards each call to one of three facades obtained from
 * ServiceLocator. Each public web method builds an instance of a matching inner ServiceMethod
 * subclass from the caller's credentials, a single input object and a label string, then calls
 * invokeServiceMethod on it. Each inner class overrides doIt to cast the inherited inputObject
 * back to its real type and pass it, with the inherited creds, to a facade method. The web method
 * then casts what invokeServiceMethod returns to its declared type, turning Collections into
 * arrays where the facade returns one. The service class declares no fields; all per-call data
 * lives in the ServiceMethod instance built for that call.
 */
package dalveza.esp.core.service;

import dalveza.esp.constraint.QueryTermValidator;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.ServiceLocator;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;

import javax.jws.soap.SOAPBinding;

/**
 * The JAX-WS annotations publish this class under the given namespace with the port type name
 * Core. RPC style wraps each call's parameters in an element named after the operation rather than
 * in one document element.
 */
@javax.jws.WebService(targetNamespace = "http://dalveza.com/service/core", name = "Core")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class CoreServiceImpl implements CoreServiceIF {

    static {
        // Runs once, when the class is initialised, so the debug log records when the container
        // loads the service implementation.
        CoreServiceLog.debug("LOADING " + CoreServiceImpl.class.getName());
    }

    // -----------------------------------------
    // Domain Interface methods
    // -----------------------------------------
    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public Domain[] getDomains(Credentials creds, String[] names) throws EspException, RemoteException {

        // Every web method passes a label string as the last constructor argument. Here, as in
        // most methods, the label is the operation's own name.
        ServiceMethod methodObject = new GetDomainsMethodImpl(creds, names, "getDomains");
        // The domain facade's result must be a Collection, or this cast throws ClassCastException.
        // toArray with a presized typed array yields a Domain[] of the same length as the
        // collection; three domains give a Domain[3].
        Collection results = (Collection)methodObject.invokeServiceMethod();
        return (Domain[])((Domain[])results.toArray(new Domain[results.size()]));

    }


    // -----------------------------------------
    // Entity Interface methods
    // -----------------------------------------
    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public Entity[] addEntities(Credentials creds, Entity[] entities)
        throws
            EspException,
            RemoteException
    {
        // Logging happens before the ServiceMethod is built, so the client message is recorded
        // even if the facade call later throws.
        CoreServiceLog.logClientMessage("addEntities", entities);

        // AddEntitiesMethodImpl wraps the array as a list for the entity facade. The facade's
        // Collection result is converted to Entity[] on the next lines in the same way as
        // getDomains.
        ServiceMethod methodObject = new AddEntitiesMethodImpl(creds, entities, "addEntities");
        Collection results = (Collection)methodObject.invokeServiceMethod();
        return (Entity[])((Entity[])results.toArray(new Entity[results.size()]));
    }

    /**
     * No value goes back to the client. DeleteEntitiesMethodImpl.doIt returns null, and the result
     * of invokeServiceMethod is discarded.
     */
    @javax.jws.WebMethod
    public void deleteEntities(Credentials creds, Entity[] entities)
        throws
            EspException,
            RemoteException
    {
        CoreServiceLog.logClientMessage("deleteEntities", entities);

        ServiceMethod methodObject = new DeleteEntitiesMethodImpl(creds, entities, "deleteEntities");
        methodObject.invokeServiceMethod();
    }

    /**
     * Shares DeleteAttributesFromEntitiesMethodImpl with the Ex variant below. Both run the same
     * facade call; this one drops whatever the facade returned.
     */
    @javax.jws.WebMethod
    public void deleteAttributesFromEntities(Credentials creds, Entity[] entities)
            throws
            EspException,
            RemoteException
    {
        CoreServiceLog.logClientMessage("deleteAttribtuesFromEntities", entities);

        ServiceMethod methodObject = new DeleteAttributesFromEntitiesMethodImpl(creds, entities, "deleteAttributesFromEntities");
        methodObject.invokeServiceMethod();
    }

    /**
     * Same work as deleteAttributesFromEntities, but it hands the facade's result back to the
     * client instead of discarding it.
     */
    @javax.jws.WebMethod
    public Attribute[] deleteAttributesFromEntitiesEx(Credentials creds, Entity[] entities)
            throws
            EspException,
            RemoteException
    {
        CoreServiceLog.logClientMessage("deleteAttribtuesFromEntitiesEx", entities);

        ServiceMethod methodObject = new DeleteAttributesFromEntitiesMethodImpl(creds, entities, "deleteAttributesFromEntitiesEx");
        // Unlike the Collection-returning methods, the result is cast straight to Attribute[]. It
        // must be an Attribute[] or null, or the cast throws ClassCastException.
        return (Attribute[])(Attribute[])methodObject.invokeServiceMethod();
    }

    /**
     * Shares UpdateEntitiesMethodImpl with updateEntitiesEx; this variant ignores the facade's
     * result.
     */
    @javax.jws.WebMethod
    public void updateEntities(Credentials creds, Entity[] entities)
        throws
            EspException,
            RemoteException
    {
        CoreServiceLog.logClientMessage("updateEntities", entities);

        ServiceMethod methodObject = new UpdateEntitiesMethodImpl(creds, entities, "updateEntities");
        methodObject.invokeServiceMethod();
    }

    @javax.jws.WebMethod
    public Attribute[] updateEntitiesEx(Credentials creds, Entity[] entities)
        throws
            EspException,
            RemoteException
    {
        CoreServiceLog.logClientMessage("updateEntitiesEx", entities);

        ServiceMethod methodObject = new UpdateEntitiesMethodImpl(creds, entities, "updateEntitiesEx");
        // The facade's update result reaches the client only through this variant, cast directly
        // to Attribute[].
        return (Attribute[])(Attribute[])methodObject.invokeServiceMethod();
    }

    /**
     * Takes the same entity-array input as abortAddAssets below. Both only forward to the entity
     * facade; nothing in this class ties a prepare call to a later abort.
     */
    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public Entity[] prepareToAddAssets(Credentials creds, Entity[] entities)
        throws EspException, RemoteException
    {
        CoreServiceLog.logClientMessage("prepareToAddAssets", entities);

        ServiceMethod methodObject = new PrepareToAddAssetsMethodImpl(creds, entities, "prepareToAddAssets");
        Collection results = (Collection)methodObject.invokeServiceMethod();
        // The entity facade's prepareToAddAssets must return a Collection, which is copied into an
        // Entity[] of equal length.
        return (Entity[])((Entity[])results.toArray(new Entity[results.size()]));
    }

    @javax.jws.WebMethod
    public void abortAddAssets(Credentials creds, Entity[] entities)
        throws
            EspException,
            RemoteException
    {
        // Logs the entities before aborting, so the payload is recorded even if the facade call
        // fails.
        CoreServiceLog.logClientMessage("abortAddAssets", entities);

        ServiceMethod methodObject = new AbortAddAssetsMethodImpl(creds, entities, "abortAddAssets");
        methodObject.invokeServiceMethod();
    }

    // ----------------------------------
    // System Interface methods
    // ----------------------------------
    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public String login(Credentials creds, LoginSession clientInfo) throws EspException, RemoteException {

        // The check guards the string building: creds and clientInfo are turned into strings only
        // when message logging is on. In that case both must be non-null, or toString throws
        // NullPointerException before any login work starts.
        if (CoreServiceLog.isMessageLoggingEnabled()) {
            CoreServiceLog.logClientMessage("login", creds.toString() + "\n" + clientInfo.toString());
        }

        // LoginMethodImpl carries clientInfo as its input object. The facade's String result is
        // returned to the client unchanged.
        ServiceMethod methodObject = new LoginMethodImpl(creds, clientInfo, "login");
        return (String)methodObject.invokeServiceMethod();
    }

    @javax.jws.WebMethod
    public void logout(Credentials creds) throws EspException, RemoteException {

        // Same guard as login, but only the credentials are logged, since logout takes no other
        // input.
        if (CoreServiceLog.isMessageLoggingEnabled()) {
            CoreServiceLog.logClientMessage("login", creds.toString());
        }

        ServiceMethod methodObject = new LogoutMethodImpl(creds, "logout");
        methodObject.invokeServiceMethod();
    }

    @javax.jws.WebMethod
    public void forceLogouts(Credentials creds, String[] loginUUIDs) throws EspException, RemoteException {

        // The array of login identifiers is passed to ForceLogoutsMethodImpl as is. This class
        // does not check the array for null or empty before the facade sees it.
        ServiceMethod methodObject = new ForceLogoutsMethodImpl(creds, loginUUIDs, "forceLogouts");
        methodObject.invokeServiceMethod();
    }

    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public LoginSession[] getLoginSessions(Credentials creds, Attribute[] matchCriteria) throws EspException, RemoteException {

        ServiceMethod methodObject = new GetLoginSessionsMethodImpl(creds, matchCriteria, "getLoginSessions");
        // The system facade's result is cast directly to LoginSession[]; the match criteria are
        // not logged.
        return (LoginSession[])(LoginSession[])methodObject.invokeServiceMethod();
    }

    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public Entity getCascadedPermissionSet(Credentials creds, String permSetDefname)throws EspException, RemoteException {

        if (CoreServiceLog.isMessageLoggingEnabled()) {
            // The credentials and the permission-set name go into the log on separate lines. The
            // text is built only when message logging is enabled.
            CoreServiceLog.logClientMessage("getCascadedPermissionSet", creds.toString() + "\n" + "permSetDefname: " + permSetDefname);
        }

        ServiceMethod methodObject = new GetCascadedPermissionSetMethodImpl(creds, permSetDefname, "getCascadedPermissionSet");
        return (Entity)methodObject.invokeServiceMethod();
    }

    @javax.jws.WebMethod
    public void changePassword(Credentials creds, String hashedPassword)throws EspException, RemoteException {

        if (CoreServiceLog.isMessageLoggingEnabled()) {
            // Only the credentials are logged, never hashedPassword, even when message logging is
            // on.
            CoreServiceLog.logClientMessage("changePassword", creds.toString());
        }

        ServiceMethod methodObject = new ChangePasswordMethodImpl(creds, hashedPassword, "changePassword");
        methodObject.invokeServiceMethod();
    }

    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public Change[] getChanges(Credentials creds, Attribute[] options) throws EspException, RemoteException {

        // This log call, unlike the login one, is not wrapped in an isMessageLoggingEnabled check.
        // The options array is handed over as is, without building a string here.
        CoreServiceLog.logClientMessage("getChanges", options);

        ServiceMethod methodObject = new GetChangesMethodImpl(creds, options, "getChanges");
        return (Change[])(Change[])methodObject.invokeServiceMethod();
    }

    @javax.jws.WebMethod
    public void deleteChanges(Credentials creds, Attribute[] options) throws EspException, RemoteException {

        // Options are logged before the delete runs, so the request is recorded even if the facade
        // rejects it.
        CoreServiceLog.logClientMessage("deleteChanges", options);

        ServiceMethod methodObject = new DeleteChangesMethodImpl(creds, options, "deleteChanges");
        methodObject.invokeServiceMethod();
    }

    @javax.jws.WebMethod
    public void cleanDatabase(Credentials creds) throws EspException, RemoteException {

        // CleanDatabaseMethodImpl is built with a null input object; the facade call relies on
        // creds alone.
        ServiceMethod methodObject = new CleanDatabaseMethodImpl(creds, "cleanDatabase");
        methodObject.invokeServiceMethod();
    }

    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public Integer seatCount(Credentials creds) throws EspException, RemoteException {

        ServiceMethod methodObject = new SeatCountMethodImpl(creds, "seatCount");
        // The facade's value must be an Integer or null. Any other type fails this cast.
        return (Integer)methodObject.invokeServiceMethod();
    }

    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public Attribute[] getServerInfo(Credentials creds) throws EspException, RemoteException {

        // Logs an empty payload because the call carries nothing but credentials.
        CoreServiceLog.logClientMessage("getServerInfo", "");

        ServiceMethod methodObject = new GetServerInfoMethodImpl(creds, "getServerInfo");
        // The server info arrives as a Collection and is copied into an Attribute[] of the same
        // size.
        Collection results = (Collection)methodObject.invokeServiceMethod();
        return (Attribute[])((Attribute[])results.toArray(new Attribute[results.size()]));
    }


    // ----------------------------------
    // Query Interface methods
    // ----------------------------------
    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public Entity[] queryForEntities(Credentials creds, QueryTerm qt, Entity returnTemplate, Attribute[] options)
        throws EspException, RemoteException {

        CoreServiceLog.logClientMessage("queryForEntities", qt);
        // The three arguments are packed in a fixed order: query term, return template, options.
        // QueryForEntitiesMethodImpl.doIt reads them back at indexes 0, 1 and 2, so the packing
        // and the reads must change together.
        Object[] inputObject = {qt, returnTemplate, options};
        // The label appends the query term by string concatenation, which calls qt.toString(). A
        // null term gives the label queryForEntitiesnull instead of throwing here.
        ServiceMethod methodObject = new QueryForEntitiesMethodImpl(creds, inputObject, "queryForEntities"+qt);
        Entity[] results = (Entity[])(Entity[])methodObject.invokeServiceMethod();
        return results;

    }

    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public String[] queryForGuids(Credentials creds, QueryTerm qt, Attribute[] options)
        throws EspException, RemoteException {

        CoreServiceLog.logClientMessage("queryForGuids", qt);

        // A two-element array: the query term at index 0 and the options at index 1, matching the
        // reads in QueryForGuidsMethodImpl.
        Object[] inputObject = {qt, options};
        // The label embeds qt's string form, as in queryForEntities.
        ServiceMethod methodObject = new QueryForGuidsMethodImpl(creds, inputObject, "queryForGuids"+qt);
        String[] results = (String[])(String[])methodObject.invokeServiceMethod();
        return results;
    }


    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")  
    public long queryForCount(Credentials creds, QueryTerm qt, Attribute[] options)
        throws EspException, RemoteException {

        CoreServiceLog.logClientMessage("queryForCount", qt);
        Object[] inputObject = {qt, options};
        ServiceMethod methodObject = new QueryForCountMethodImpl(creds, inputObject, "queryForCount"+qt);
        // The facade's result is cast to Long and unboxed to long on return. A null result throws
        // NullPointerException rather than yielding zero.
        Long count =  (Long)methodObject.invokeServiceMethod();
        return count;
    }


    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public Entity[] queryByExample(Credentials creds, Entity matchTemplate, Entity returnTemplate, Attribute[] options)
        throws EspException, RemoteException {

        CoreServiceLog.logClientMessage("queryByExample", matchTemplate);

        // The match template goes at index 0, the return template at 1 and the options at 2, the
        // order QueryByExampleMethodImpl.doIt reads them in.
        Object[] input = {matchTemplate, returnTemplate, options};
        ServiceMethod methodObject = new QueryByExampleMethodImpl(creds, input,"queryByExample"+matchTemplate);
        Entity[] results =  (Entity[])(Entity[])methodObject.invokeServiceMethod();
        return results;
    }


    // --------------------------------------
    // AccessControl methods
    // --------------------------------------
    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public AccessControl[] addAccessControls(Credentials creds, AccessControl[] acs)
        throws EspException, RemoteException {

        // Access-control results are cast straight to AccessControl[]; no Collection conversion is
        // done for them.
        ServiceMethod methodObject = new AddAccessControlsMethodImpl(creds, acs, "addAccessControls");
        return (AccessControl[])(AccessControl[])methodObject.invokeServiceMethod();

    }

    @javax.jws.WebMethod
    public void deleteAccessControls(Credentials creds, String[] acGUIDs)
        throws EspException, RemoteException {

        // Deletion takes identifier strings rather than AccessControl objects; nothing is
        // returned.
        ServiceMethod methodObject = new DeleteAccessControlsMethodImpl(creds, acGUIDs, "deleteAccessControls");
        methodObject.invokeServiceMethod();
    }

    @javax.jws.WebMethod
    public void updateAccessControls(Credentials creds, AccessControl[] acs)

        throws EspException, RemoteException {
        // The updated controls are forwarded without logging, and the facade's result is
        // discarded.
        ServiceMethod methodObject = new UpdateAccessControlsMethodImpl(creds, acs, "updateAccessControls");
        methodObject.invokeServiceMethod();

    }

    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public AccessControl[] getAccessControls(Credentials creds, Attribute[] conditions)
        throws EspException, RemoteException {

        // The conditions array is forwarded unlogged, and the facade's result is cast directly to
        // AccessControl[].
        ServiceMethod methodObject = new GetAccessControlsMethodImpl(creds, conditions, "getAccessControls");
        return (AccessControl[])(AccessControl[])methodObject.invokeServiceMethod();

    }

    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public IdentityMapping[] createIdentityMappings(Credentials creds, IdentityMapping[] mappings)
        throws EspException, RemoteException {

        // From here on, each inner class is declared next to its web method, and the local
        // variable has the concrete type instead of ServiceMethod. The call pattern is the same as
        // above.
        CreateIdentityMappingsMethodImpl impl
            = new CreateIdentityMappingsMethodImpl(creds, mappings, "createIdentityMappings");
        return (IdentityMapping[])(IdentityMapping[])impl.invokeServiceMethod();
    }

    /**
     * Forwards the mapping array to the system facade and returns its result, which
     * createIdentityMappings casts to IdentityMapping[].
     */
    protected class CreateIdentityMappingsMethodImpl extends ServiceMethod {

        /**
         * The constructor takes IdentityMapping[], so the compiler ensures the cast in doIt can
         * only see that array type or null.
         */
        public CreateIdentityMappingsMethodImpl(Credentials creds, IdentityMapping[] mappings, String msg) {
            super(creds, mappings, msg);

        }

        public Object doIt()
            throws Exception {

            IdentityMapping[] mappings = (IdentityMapping[])(IdentityMapping[])inputObject;
            return   ServiceLocator.getSystemFacade().createIdentityMappings(creds, mappings);
        }
    }

    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public IdentityServiceDescription createIdentityService(Credentials creds, IdentityServiceDescription service)
        throws EspException, RemoteException {

        CreateIdentityServiceMethodImpl impl
            = new CreateIdentityServiceMethodImpl(creds, service, "createIdentityService");
        // The facade's result must be an IdentityServiceDescription or null, or this cast throws.
        IdentityServiceDescription ret = (IdentityServiceDescription)impl.invokeServiceMethod();
        return ret;
    }

    /**
     * The constructor accepts any Object, but doIt casts it to IdentityServiceDescription. A wrong
     * type therefore fails only when doIt runs, with ClassCastException.
     */
    protected class CreateIdentityServiceMethodImpl extends ServiceMethod {

        public CreateIdentityServiceMethodImpl(Credentials creds, Object input, String msg) {
            super(creds, input, msg);

        }

        public Object doIt()
            throws Exception {

            IdentityServiceDescription service = (IdentityServiceDescription)inputObject;
            return ServiceLocator.getSystemFacade().createIdentityService(creds, service);

        }
    }

    @javax.jws.WebMethod
    public void deleteIdentityMappings(Credentials creds, String[] mappingUuids)
        throws EspException, RemoteException {


        DeleteIdentityMappingsMethodImpl impl
            = new DeleteIdentityMappingsMethodImpl(creds, mappingUuids, "deleteIdentityMappings");
        // The facade call has no result; doIt returns null and the value of invokeServiceMethod is
        // ignored.
        impl.invokeServiceMethod();

    }

    protected class DeleteIdentityMappingsMethodImpl extends ServiceMethod {

        public DeleteIdentityMappingsMethodImpl(Credentials creds, String[] mappingUuids, String msg) {
            super(creds, mappingUuids, msg);
        }

        public Object doIt()
            throws Exception {

            // The identifier array is passed unchanged to the system facade, null or empty
            // included.
            String[] mappingUuids = (String[])(String[])inputObject;
            ServiceLocator.getSystemFacade().deleteIdentityMappings(creds, mappingUuids);
            return null;
        }

    }

    @javax.jws.WebMethod
    public void deleteIdentityService(Credentials creds, String serviceUuid)
        throws EspException, RemoteException {

        DeleteIdentityServiceMethodImpl method
            = new DeleteIdentityServiceMethodImpl(creds, serviceUuid, "deleteIdentityService");
        // Deletes one identity service by its identifier string; nothing is returned to the
        // client.
        method.invokeServiceMethod();
    }

    protected class DeleteIdentityServiceMethodImpl extends ServiceMethod {

        public DeleteIdentityServiceMethodImpl(Credentials creds, String serviceUuid, String msg) {
            super(creds, serviceUuid, msg);

        }

        public Object doIt() throws Exception {

            // The constructor only accepts a String, so this cast cannot fail on a non-null value.
            String serviceUuid = (String)inputObject;
            ServiceLocator.getSystemFacade().deleteIdentityService(creds, serviceUuid);
            return null;

        }
    }


    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public IdentityMapping[] getIdentityMappingsForService(Credentials creds, String serviceUuid)
        throws EspException, RemoteException {

        GetIdentityMappingsForServiceMethodImpl impl
            = new GetIdentityMappingsForServiceMethodImpl(creds, serviceUuid, "getIdentityMappingsForService");
        // The facade's mappings for the given service are cast directly to IdentityMapping[].
        return (IdentityMapping[])(IdentityMapping[])impl.invokeServiceMethod();

    }

    protected class GetIdentityMappingsForServiceMethodImpl extends ServiceMethod {

        public GetIdentityMappingsForServiceMethodImpl(Credentials creds, String serviceUuid, String msg) {
            super(creds, serviceUuid, msg);

        }

        public Object doIt() throws Exception {

            String serviceUuid = (String)inputObject;
            return ServiceLocator.getSystemFacade().getIdentityMappingsForService(creds, serviceUuid);
        }
    }


    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds)
        throws EspException, RemoteException {

        // GetIdentityServiceDescriptionMethodImpl stores null as its input; the lookup uses creds
        // alone.
        GetIdentityServiceDescriptionMethodImpl impl
            = new GetIdentityServiceDescriptionMethodImpl(creds, "getIdentityServiceDescription");
        IdentityServiceDescription[] idsvc
            = (IdentityServiceDescription[])(IdentityServiceDescription[])impl.invokeServiceMethod();
        return idsvc;
    }

    protected class GetIdentityServiceDescriptionMethodImpl extends ServiceMethod {

        public GetIdentityServiceDescriptionMethodImpl(Credentials creds, String msg) {
            // The null input object is never read in doIt.
            super(creds, null, msg);
        }

        public Object doIt() throws Exception {
            return ServiceLocator.getSystemFacade().getIdentityServiceDescription(creds);            
        }
    }

    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public IdentityServiceQueryResult queryIdentityService(Credentials creds, IdentityServiceDescription service,
            Attribute[] searchCriteria, String[] restrictAttrs) throws EspException, RemoteException {


        // Packs service, searchCriteria and restrictAttrs at indexes 0, 1 and 2, matching the
        // reads in QueryIdentityServiceMethodImpl.doIt.
        Object[] inputs = {service, searchCriteria, restrictAttrs};
        QueryIdentityServiceMethodImpl impl
            = new QueryIdentityServiceMethodImpl(creds, inputs, "queryIdentityService");
        return (IdentityServiceQueryResult)impl.invokeServiceMethod();
    }

    protected class QueryIdentityServiceMethodImpl extends ServiceMethod {

        /**
         * Takes a plain Object, so the compiler does not check the packing order. Only the casts
         * in doIt catch a mismatch, by throwing ClassCastException.
         */
        public QueryIdentityServiceMethodImpl(Credentials creds, Object inputObject, String msg) {
            super(creds, inputObject, msg);

        }

        public Object doIt() throws Exception {
            // Each element is read by its fixed index. The array must have at least three entries,
            // or indexing throws ArrayIndexOutOfBoundsException.
            Object[] inputObjectArray = (Object[])(Object[])inputObject;
            IdentityServiceDescription service = (IdentityServiceDescription)inputObjectArray[0];
            Attribute[] searchCriteria = (Attribute[])(Attribute[])inputObjectArray[1];
            String[] restrictAttrs = (String[])(String[])inputObjectArray[2];
            return ServiceLocator.getSystemFacade().queryIdentityService(creds, service, searchCriteria, restrictAttrs);
        }
    }

    @javax.jws.WebMethod
    public void updateIdentityMapping(Credentials creds, IdentityMapping mapping)
        throws EspException, RemoteException {

        UpdateIdentityMappingMethodImpl impl
            = new UpdateIdentityMappingMethodImpl(creds, mapping, "updateIdentityMapping");
        // The update has no result; the facade is called for its effect only.
        impl.invokeServiceMethod();
    }

    protected class UpdateIdentityMappingMethodImpl extends ServiceMethod {

        public UpdateIdentityMappingMethodImpl(Credentials creds, IdentityMapping input, String msg) {
            super(creds, input, msg);

        }

        public Object doIt() throws Exception {

            // The constructor restricts the input to IdentityMapping, so this cast matches what
            // updateIdentityMapping stored.
            IdentityMapping mapping = (IdentityMapping)inputObject;
            ServiceLocator.getSystemFacade().updateIdentityMapping(creds, mapping);
            return null;
        }
    }


    @javax.jws.WebMethod
    public void updateIdentityService(Credentials creds, IdentityServiceDescription service)
        throws EspException, RemoteException {

        // UpdateIdentityServiceMethodImpl is declared further down, after addEvents and
        // regenerateReport, not next to this method.
        UpdateIdentityServiceMethodImpl impl
            = new UpdateIdentityServiceMethodImpl(creds, service, "updateIdentityService");
        impl.invokeServiceMethod();
    }

    @javax.jws.WebMethod
    public void addEvents(Credentials creds, Event[] events, Long referenceTime)
        throws EspException, RemoteException {

        // referenceTime does not fit ServiceMethod's single input slot, so AddEventsMethodImpl
        // takes it as an extra constructor argument and keeps it in its own field.
        ServiceMethod methodObject = new AddEventsMethodImpl(creds, events, referenceTime, "deleteEntities");
        methodObject.invokeServiceMethod();
    }


    @javax.jws.WebMethod
        public void regenerateReport(Credentials creds, String reportName)
        throws EspException, RemoteException {

        // Only the report name is forwarded; the regeneration itself happens in the system facade.
        ServiceMethod methodObject = new RegenerateReportMethodImpl(creds, reportName, "regenerateReport");
        methodObject.invokeServiceMethod();
    }


    protected class UpdateIdentityServiceMethodImpl extends ServiceMethod {

        public UpdateIdentityServiceMethodImpl(Credentials creds, IdentityServiceDescription service, String msg) {
            super(creds, service, msg);

        }

        public Object doIt() throws Exception {

            // The constructor's parameter type guarantees the input is an
            // IdentityServiceDescription or null.
            IdentityServiceDescription service = (IdentityServiceDescription)inputObject;
            ServiceLocator.getSystemFacade().updateIdentityService(creds, service);
            return null;

        }
    }

    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public Entity[] updateWorkgroupsFromMappings(Credentials creds, IdentityServiceDescription service)
        throws EspException, RemoteException {

        UpdateWorkgroupsFromMappingsImpl impl
            = new UpdateWorkgroupsFromMappingsImpl(creds, service, "updateWorkgroupsFromMappings");
        // The facade's result is cast directly to Entity[] and returned to the client.
        return (Entity[])(Entity[])impl.invokeServiceMethod();
    }

    protected class UpdateWorkgroupsFromMappingsImpl extends ServiceMethod {

        public UpdateWorkgroupsFromMappingsImpl(Credentials creds, Object inputObj, String msg) {
            super(creds, inputObj, msg);

        }

        public Object doIt()
            throws Exception {

            IdentityServiceDescription service = (IdentityServiceDescription)inputObject;
            // The service description is the only input; the facade's return value passes through
            // unchanged.
            return ServiceLocator.getSystemFacade().updateWorkgroupsFromMappings(creds, service);
            
        }
    }

    @javax.jws.WebMethod
    @javax.jws.WebResult(name="return")
    public String checkUserName(Credentials creds) 
        throws EspException, RemoteException {

        // Passes null as the input object; the check works from the credentials alone.
        CheckUserNameImpl impl = new CheckUserNameImpl(creds, null, "checkUserName");
        return (String)impl.invokeServiceMethod();
    }

    protected class CheckUserNameImpl extends ServiceMethod {

        public CheckUserNameImpl(Credentials creds, Object inputObj, String msg) {
            super(creds, inputObj, msg);
        }

        public Object doIt()
            throws Exception {
            
            return ServiceLocator.getSystemFacade().checkUserName(creds);
        }
    }

    /**
     * The facades differ in argument order. getDomains, getChanges and the entity add, update and
     * delete calls take creds last, while login, the identity calls and the query calls take creds
     * first. Keep each facade method's own order when adding a call.
     */
    protected class GetDomainsMethodImpl extends ServiceMethod {

        public GetDomainsMethodImpl(Credentials creds, String[] names, String msg) {
            super(creds, names, msg);
        }
        public Object doIt() throws Exception {
             // names is forwarded as given; a null array reaches the domain facade unchanged.
             String[] names = (String[])(String[])inputObject;
             return  ServiceLocator.getDomainFacade().getDomains(names, creds);

        }
    }

    protected class AddEntitiesMethodImpl extends ServiceMethod {

        public AddEntitiesMethodImpl(Credentials creds, Entity[] entities, String msg) {
            super(creds, entities, msg);
        }
        public Object doIt()
            throws Exception {

            // Arrays.asList wraps the array as a fixed-size list backed by it, without copying. A
            // null entities array throws NullPointerException here, before the facade is reached.
            Collection ents = Arrays.asList((Entity[])(Entity[])inputObject);
            return ServiceLocator.getEntityFacade().addEntities(ents, creds);
        }
    }

    protected class DeleteEntitiesMethodImpl extends ServiceMethod {

        public DeleteEntitiesMethodImpl(Credentials creds, Entity[] entities, String msg) {
            super(creds, entities, msg);
        }
        public Object doIt()
            throws Exception{

            // Same array-backed list as in AddEntitiesMethodImpl. The facade's outcome is dropped,
            // and null is returned.
            Collection ents = Arrays.asList((Entity[])(Entity[])inputObject);
            ServiceLocator.getEntityFacade().deleteEntities(ents,creds);
            return null;

        }
    }

    protected class DeleteAttributesFromEntitiesMethodImpl extends ServiceMethod {

        public DeleteAttributesFromEntitiesMethodImpl(Credentials creds, Entity[] entities, String msg) {
            super(creds, entities, msg);
        }
        public Object doIt()
                throws Exception{

            Collection ents = Arrays.asList((Entity[])(Entity[])inputObject);
            // Unlike the delete-entities call, this returns the facade's result, which
            // deleteAttributesFromEntitiesEx casts to Attribute[] and the plain variant discards.
            return ServiceLocator.getEntityFacade().deleteAttributesFromEntities(ents,creds);
        }
    }

    protected class UpdateEntitiesMethodImpl extends ServiceMethod {

        public UpdateEntitiesMethodImpl(Credentials creds, Entity[] entities, String msg) {
            super(creds, entities, msg);
        }
        public Object doIt()
            throws Exception{

            Collection ents = Arrays.asList((Entity[])(Entity[])inputObject);
            // The facade result is passed up; updateEntitiesEx uses it and updateEntities ignores
            // it.
            return ServiceLocator.getEntityFacade().updateEntities(ents,creds);

        }
    }

    protected class GetCascadedPermissionSetMethodImpl extends ServiceMethod {

        public GetCascadedPermissionSetMethodImpl(Credentials creds, String permSetDefname, String msg) {
            super(creds, permSetDefname, msg);

        }

        public Object doIt()
            throws Exception {

            // The permission-set name is the only input, and it is passed before creds in this
            // facade call.
            String permSetDefname = (String)inputObject;
            return ServiceLocator.getEntityFacade().getCascadedPermissionSet(permSetDefname, creds);
        }
    }

    protected class GetChangesMethodImpl extends ServiceMethod {

        public GetChangesMethodImpl(Credentials creds, Attribute[] options, String msg) {
            super(creds, options, msg);

        }

        public Object doIt()
            throws Exception {

            // Options go first and creds last in this system facade call, the reverse of most
            // other system facade calls here.
            Attribute[] options = (Attribute[])(Attribute[])inputObject;
            return ServiceLocator.getSystemFacade().getChanges(options, creds);
        }
    }

    protected class DeleteChangesMethodImpl extends ServiceMethod {

        public DeleteChangesMethodImpl(Credentials creds, Attribute[] options, String msg) {
            super(creds, options, msg);
        }

        public Object doIt()
            throws Exception {

            Attribute[] options = (Attribute[])(Attribute[])inputObject;
            // The deletion result is not used; doIt returns null.
            ServiceLocator.getSystemFacade().deleteChanges(options, creds);
            return null;
            
        }
    }

    protected class CleanDatabaseMethodImpl extends ServiceMethod {

        public CleanDatabaseMethodImpl(Credentials creds, String msg) {
            super(creds, null, msg);

        }

        public Object doIt()
            throws Exception {
            
            // The clean-up runs on credentials alone, with no options or filters passed.
            ServiceLocator.getSystemFacade().cleanDatabase(creds);
            return null;

        }
    }

    protected class SeatCountMethodImpl extends ServiceMethod {

        public SeatCountMethodImpl(Credentials creds, String msg) {
            super(creds, null, msg);

        }

        public Object doIt()
            throws Exception {

            // The facade's value passes through untouched; seatCount then casts it to Integer.
            return ServiceLocator.getSystemFacade().seatCount(creds);
        }
    }

    protected class GetServerInfoMethodImpl extends ServiceMethod {

        public GetServerInfoMethodImpl(Credentials creds, String msg) {
            super(creds, null, msg);

        }

        public Object doIt()
            throws Exception {

            // Must return a Collection, because getServerInfo casts to Collection before building
            // the Attribute[].
            return ServiceLocator.getSystemFacade().getServerInfo(creds);
        }
    }

    protected class PrepareToAddAssetsMethodImpl extends ServiceMethod {

        public PrepareToAddAssetsMethodImpl(Credentials creds, Entity[] entities, String msg) {
            super(creds, entities, msg);
        }
        public Object doIt()
            throws Exception {

            // The array-backed list goes to the entity facade. Its Collection result becomes the
            // Entity[] returned by prepareToAddAssets.
            Collection ents = Arrays.asList((Entity[])(Entity[])inputObject);
            return ServiceLocator.getEntityFacade().prepareToAddAssets(ents, creds);
        }
    }

    protected class AbortAddAssetsMethodImpl extends ServiceMethod {

        public AbortAddAssetsMethodImpl(Credentials creds, Entity[] entities, String msg) {
            super(creds, entities, msg);

        }

        public Object doIt()
            throws Exception {

            // Same list wrapping as prepareToAddAssets; the abort returns nothing.
            Collection input = Arrays.asList((Entity[])(Entity[])inputObject);
            ServiceLocator.getEntityFacade().abortAddAssets(input, creds);
            return null;


        }
    }

    protected class LoginMethodImpl extends ServiceMethod {

        public LoginMethodImpl(Credentials creds, LoginSession clientInfo, String msg) {
            super(creds, clientInfo, msg);
        }

        public Object doIt() throws Exception {

            // The input object is cast back to LoginSession; LoginMethodImpl's constructor already
            // restricts it to that type.
            return ServiceLocator.getSystemFacade().login(creds, (LoginSession)inputObject);
        }
    }

    protected class LogoutMethodImpl extends ServiceMethod {

        public LogoutMethodImpl(Credentials creds, String msg) {
            super(creds, null, msg);
        }
        public Object doIt() throws Exception {

            // Logout uses only the credentials, and the input object is null.
            ServiceLocator.getSystemFacade().logout(creds);
            return null;

        }
    }

    protected class ForceLogoutsMethodImpl extends ServiceMethod {

        public ForceLogoutsMethodImpl(Credentials creds, String[] loginUUIDs, String msg) {
            super(creds, loginUUIDs, msg);
        }

        public Object doIt() throws Exception {

            // The inherited input is cast back to the String[] of login identifiers before being
            // forwarded.
            ServiceLocator.getSystemFacade().forceLogouts(creds, (String[])(String[])inputObject);
            return null;

        }
    }

    protected class GetLoginSessionsMethodImpl extends ServiceMethod {

        public GetLoginSessionsMethodImpl(Credentials creds, Attribute[] matchCriteria, String msg) {
            super(creds, matchCriteria, msg);
        }

        public Object doIt() throws Exception {

            // The match criteria are passed after creds; the result is cast to LoginSession[] by
            // getLoginSessions.
            return ServiceLocator.getSystemFacade().getLoginSessions(creds, (Attribute[])(Attribute[])inputObject);
        }
    }

    protected class QueryForEntitiesMethodImpl extends ServiceMethod {

        public QueryForEntitiesMethodImpl(Credentials creds, Object inputObject, String msg) {
            super(creds, inputObject, msg);
        }
        public Object doIt() throws Exception {

            // The query term is read and checked before the other elements are unpacked. A term
            // that QueryTermValidator.check rejects never reaches the entity facade.
            QueryTerm qt = (QueryTerm)((Object[])(Object[]) inputObject)[0];
            QueryTermValidator.check(qt);

            Entity returnTemplate = (Entity)((Object[])(Object[]) inputObject)[1];
            // Options sit at index 2 of the array built in queryForEntities.
            Attribute[] options = (Attribute[])(Attribute[])((Object[])(Object[]) inputObject)[2];
            return ServiceLocator.getEntityFacade().queryForEntities(creds, qt, returnTemplate, options);
        }
    }

    protected class QueryForGuidsMethodImpl extends ServiceMethod {

        public QueryForGuidsMethodImpl(Credentials creds, Object inputObject, String msg) {
            super(creds, inputObject, msg);
        }

        public Object doIt() throws Exception {

           QueryTerm qt = (QueryTerm)((Object[])(Object[]) inputObject)[0];
           // Same validation as queryForEntities. A rejected term stops the call before the
           // options are read.
           QueryTermValidator.check(qt);

           Attribute[] options = (Attribute[])(Attribute[])((Object[])(Object[]) inputObject)[1];
           return ServiceLocator.getEntityFacade().queryForGuids(creds, qt, options);
        }
    }

    protected class QueryForCountMethodImpl extends ServiceMethod {

        public QueryForCountMethodImpl(Credentials creds, Object inputObject, String msg) {
            super(creds, inputObject, msg);
        }

        public Object doIt() throws Exception {

           QueryTerm qt = (QueryTerm)((Object[])(Object[]) inputObject)[0];
           // Validation comes first here too, so a count is never computed for an unchecked term.
           QueryTermValidator.check(qt);
           Attribute[] options = (Attribute[])(Attribute[])((Object[])(Object[]) inputObject)[1];

           return ServiceLocator.getEntityFacade().queryForCount(creds, qt, options);
        }
    }

    protected class QueryByExampleMethodImpl extends ServiceMethod {

        public QueryByExampleMethodImpl(Credentials creds, Object inputObject, String msg) {
            super(creds, inputObject, msg);

        }

        public Object doIt() throws Exception {

            // Both templates are read by index from the array built in queryByExample; only the
            // match template is checked below.
            Entity matchTemplate = (Entity)((Object[])(Object[]) inputObject)[0];
            Entity returnTemplate = (Entity)((Object[])(Object[]) inputObject)[1];

            // Match template values are limited to 1024 characters.
            Attribute[] attrs = matchTemplate.getAttributes();
            // A null attribute array skips the length check entirely. matchTemplate itself must be
            // non-null, since getAttributes is called on it.
            if(attrs != null){
                for(int i = 0; i < attrs.length; i++){
                    // Each value must be non-null and at most 1024 characters. A 1025-character
                    // value throws IllegalQuerySyntaxException before the facade runs, while
                    // exactly 1024 passes.
                    if(attrs[i].getValue().length() > 1024){
                        throw new IllegalQuerySyntaxException("Attribute values in match template cannot exceed 1024 characters.");
                    }
                }
            }
    	    // Options are read only after the length check passes.
    	    Attribute[] options = (Attribute[])(Attribute[])((Object[])(Object[]) inputObject)[2];
            return ServiceLocator.getEntityFacade().queryByExample(creds, matchTemplate, returnTemplate, options);
        }
    }

    protected class AddAccessControlsMethodImpl extends ServiceMethod {

        public AddAccessControlsMethodImpl(Credentials creds, AccessControl[] acs, String msg) {
            super(creds, acs, msg);

        }

        public Object doIt() throws Exception {

            // The array is forwarded and the facade's result returned; addAccessControls casts it
            // to AccessControl[].
            AccessControl[] acs = (AccessControl[])(AccessControl[])inputObject;
            return ServiceLocator.getEntityFacade().addAccessControls(creds, acs);
        }
    }

    protected class DeleteAccessControlsMethodImpl extends ServiceMethod {

        public DeleteAccessControlsMethodImpl(Credentials creds, String[] acGUIDs, String msg) {
            super(creds, acGUIDs, msg);

        }

        public Object doIt() throws Exception {

            // The identifiers go to the entity facade, and doIt returns null.
            String[] acGUIDs = (String[])(String[])inputObject;
            ServiceLocator.getEntityFacade().deleteAccessControls(creds, acGUIDs);
            return null;
            
        }
    }

    protected class UpdateAccessControlsMethodImpl extends ServiceMethod {

        public UpdateAccessControlsMethodImpl(Credentials creds, AccessControl[] acs, String msg) {
            super(creds, acs, msg);

        }

        public Object doIt() throws Exception {

            // The updated controls are forwarded in a single call; doIt returns null.
            AccessControl[] acs = (AccessControl[])(AccessControl[])inputObject;
            ServiceLocator.getEntityFacade().updateAccessControls(creds, acs);
            return null;

        }
    }

    protected class GetAccessControlsMethodImpl extends ServiceMethod {

        public GetAccessControlsMethodImpl(Credentials creds, Attribute[] conditions, String msg) {
            super(creds, conditions, msg);

        }

        public Object doIt() throws Exception {

            // The conditions array is passed straight to the facade, null included.
            Attribute[] conditions = (Attribute[])(Attribute[])inputObject;
            return ServiceLocator.getEntityFacade().getAccessControls(creds, conditions);

        }
    }

    protected class ChangePasswordMethodImpl extends ServiceMethod {

        public ChangePasswordMethodImpl(Credentials creds, String hashedPassword, String msg) {
            super(creds, hashedPassword, msg);
        }

        public Object doIt() throws Exception {
            // hashedPassword is passed unchanged; nothing in this class transforms or logs it.
            String hashedPassword = (String)inputObject;
            ServiceLocator.getSystemFacade().changePassword(creds, hashedPassword);
            return null;
        }
    }

    protected class AddEventsMethodImpl extends ServiceMethod {

        /**
         * Holds the per-call reference time outside the inherited inputObject, which carries only
         * the events. Nothing here checks it for null.
         */
        private Long referenceTime;

        public AddEventsMethodImpl(Credentials creds, Event[] events, Long referenceTime, String msg) {
            super(creds, events, msg);
            this.referenceTime = referenceTime;
        }

        public Object doIt() throws Exception {
            Event[] events = (Event[])(Event[])inputObject;
            // The events and the stored reference time are forwarded together in one facade call.
            ServiceLocator.getSystemFacade().addEvents(creds, events, referenceTime);
            return null;
        }
    }

    protected class RegenerateReportMethodImpl extends ServiceMethod {

        public RegenerateReportMethodImpl(Credentials creds, String reportName, String msg) {
            super(creds, reportName, msg);
        }

        public Object doIt() throws Exception {
            // The report name is cast back from the inherited input object and forwarded
            // unchanged.
            String reportName = (String)inputObject;
            ServiceLocator.getSystemFacade().regenerateReport(creds, reportName);
            return null;
        }
    }

}
