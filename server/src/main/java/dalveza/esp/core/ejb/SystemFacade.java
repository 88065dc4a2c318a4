/*
 * Exposes system-level operations as a session bean: server info, database cleaning, seat counts,
 * change records, login and logout, login sessions, authentication identities, identity services
 * and mappings, events and report regeneration. Most public methods build a small inner command
 * object extending AbstractFacadeMethod with the credentials and arguments, call invoke on it, and
 * cast the returned Object to the declared type. Each command's doTransaction holds the work,
 * usually one call on the shared SystemManager singleton. Login has the most logic: an optional
 * admin check, the login itself, seat counting for non-local clients, then license and seat-limit
 * checks that give the seat back on failure; logout releases the seat.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.core.identity.IdentityServiceUpdateDelegate;
import dalveza.esp.core.manager.ReportManager;
import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.ExternalDatabase;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Event;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.Port;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InsufficientPrivilegesException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.license.LicenseManager;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.util.ProductImplLookup;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ejb.SessionContext;

/**
 * The implementation class for the SystemFacade EJB.
 * Each call is wrapped in a facade method object that delegates to the SystemManager.
 */
public class SystemFacade extends EspSessionBean implements SystemFacadeIF
{
    /**
     * Fetched once when the bean instance is created; every inner command reaches this same
     * reference through the enclosing instance rather than looking the manager up itself.
     */
    private SystemManager  systemManager = SystemManager.getInstance();

    /**
     * The command is built with credentials authentication turned off in its constructor; the
     * Object from invoke is cast to Collection, so a result of another type fails here with
     * ClassCastException.
     */
    public Collection getServerInfo(final Credentials creds) throws EspException, RemoteException {
        AbstractFacadeMethod method = new GetServerInfoFacadeMethod(creds);
        return (Collection)method.invoke();
    }

    public void cleanDatabase(final Credentials creds) throws EspException, RemoteException {
        AbstractFacadeMethod method = new CleanDatabaseFacadeMethod(creds);
        method.invoke();
    }

    /**
     * Always counts main-product seats, whatever client types are logged in; other seat types are
     * not included in this figure.
     */
    public Integer seatCount(final Credentials creds) throws EspException, RemoteException {
        AbstractFacadeMethod method = new SeatCountFacadeMethod(creds);
        return (Integer)method.invoke();
    }

    /**
     * The options array is forwarded unchanged to SystemManager.getChanges; the double cast to
     * Change[] has the same effect as a single one.
     */
    public Change[] getChanges(final Attribute[] options, final Credentials creds) throws EspException, RemoteException  {
        AbstractFacadeMethod method = new GetChangesFacadeMethod(options, creds);
        return (Change[]) (Change[])method.invoke();
    }

    public void deleteChanges(final Attribute[] options, final Credentials creds) throws EspException, RemoteException  {
        AbstractFacadeMethod method = new DeleteChangesFacadeMethod(options, creds);
        method.invoke();
    }

    /**
     * Equivalent to the three-argument form with requiresAdmin set to false, so any valid
     * credentials may log in through this entry point.
     */
    public String login(final Credentials creds, final LoginSession clientInfo) throws EspException, RemoteException {
        return login(creds, clientInfo, false);
    }

    /**
     * With requiresAdmin true, the command rejects credentials that SystemManager does not report
     * as admin, before any login or seat counting happens.
     */
    public String login(final Credentials creds, final LoginSession clientInfo, boolean requiresAdmin)
            throws EspException, RemoteException
    {
        AbstractFacadeMethod method = new LoginFacadeMethod(creds, clientInfo, requiresAdmin);
        String result = (String) method.invoke();

        return result;
    }

    public void regenerateReport(final Credentials creds, final String reportName) throws EspException, RemoteException {
        AbstractFacadeMethod method = new RegenerateReportFacadeMethod(creds, reportName);
        method.invoke();
    }

    /**
     * Licensing gate used by the login command after a non-local login has been counted. Checks
     * run in a fixed order: main product licensed, then ExternalDatabase.isLicensed, then the seat
     * limit for the client's seat type. The first failure throws LicenseCountExceededException and
     * the later checks are skipped.
     */
    private void assertLicensed(
        String clientType) throws EspException
    {
        LicenseManagerIF licenseManager = ProductImplLookup.getLicenseManagerIF();

        if(!licenseManager.isMainProductLicensed())
        {
            throw new LicenseCountExceededException("Main product is not licensed");
        }
        else if(!ExternalDatabase.isLicensed(licenseManager))
        {
            throw new LicenseCountExceededException("External database add-on module is configured but not licensed");
        }

        assertLicenseCountNotExceeded(licenseManager,clientType);
    }

    /**
     * Compares the licensed seats for the seat type mapped from clientType with the seats
     * SystemManager currently counts. For a new, non-reused login the caller has already counted
     * the seat, so the test is strictly greater: with 5 seats licensed, a fifth login gives 5
     * taken and passes, while a sixth gives 6 taken and throws.
     */
    private void assertLicenseCountNotExceeded(
        LicenseManagerIF    licenseManager,
        String              clientType)
        throws EspException
    {
        LicenseManagerIF.SEAT_TYPE   seatType    = SystemManager.getSeatTypeFromClientType(clientType);

        int numSeatsAvail   = licenseManager.getNumSeats(seatType);
        int numSeatsTaken   = systemManager.getNumberOfCountableSeats(seatType);

        // Main-product seats produce a message without the client type; every other seat type
        // names clientType so the message shows which pool is full.
        if( numSeatsTaken > numSeatsAvail) {
            if (LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT == seatType)
                throw new LicenseCountExceededException(numSeatsAvail+" total seats already taken");
            else
                throw new LicenseCountExceededException(numSeatsAvail+" total " + clientType + " seats already taken");
        }

        // Reached only when the count is within the limit, so this info line records a successful
        // check with the figures used.
        CoreServiceLog.info(numSeatsTaken + " seats out of " + numSeatsAvail + " total seats taken.");
    }

    public void logout(final Credentials creds) throws EspException, RemoteException {
        AbstractFacadeMethod method = new LogoutFacadeMethod(creds);
        method.invoke();
    }

    /**
     * The UUID array is passed straight to SystemManager.forceLogouts; this facade does not touch
     * the seat counts itself, unlike the logout command.
     */
    public void forceLogouts(final Credentials creds, final String[] loginUUIDs) throws EspException, RemoteException {
        AbstractFacadeMethod method = new ForceLogoutsFacadeMethod(creds, loginUUIDs);
        method.invoke();
    }

    public LoginSession[] getLoginSessions(final Credentials creds, final Attribute[] matchCriteria) throws EspException, RemoteException {
        AbstractFacadeMethod method = new GetLoginSessionsFacadeMethod(creds, matchCriteria);
        return (LoginSession[])(LoginSession[])method.invoke();
    }

    /**
     * Answered directly from the SystemManager singleton, with no command object and no
     * credentials involved.
     */
    public Set<Port> getCurrentlyBoundPorts()
    {
        return SystemManager.getInstance().getCurrentlyBoundPorts();
    }

    /**
     * The identities array is forwarded as given; no per-identity checks happen in this class.
     */
    public void addAuthIdentities(final Credentials creds, final AuthenticationIdentity[] authIdentities) throws java.rmi.RemoteException {
        AbstractFacadeMethod method = new AddAuthIdentitiesFacadeMethod(creds, authIdentities);
        method.invoke();
    }

    /**
     * The command turns the array into a map keyed by identity before it reaches SystemManager;
     * see UpdateAuthIdentitiesFacadeMethod for how duplicates are handled.
     */
    public void updateAuthIdentities(final Credentials creds, final AuthenticationIdentity[] authIdentities) throws java.rmi.RemoteException {
        AbstractFacadeMethod method = new UpdateAuthIdentitiesFacadeMethod(creds, authIdentities);
        method.invoke();
    }

    public AuthenticationIdentity[] getAuthIdentities(final Credentials creds) throws java.rmi.RemoteException
    {
        AbstractFacadeMethod method = new GetAuthIdentitiesFacadeMethod(creds);
        return (AuthenticationIdentity[])(AuthenticationIdentity[])method.invoke();
    }

    public void deleteAuthIdentities(final Credentials creds, final AuthenticationIdentity[] authIdentities) throws java.rmi.RemoteException
    {
        AbstractFacadeMethod method = new DeleteAuthIdentitiesFacadeMethod(creds, authIdentities);
        method.invoke();
    }

    public void changePassword(final Credentials creds, final String newPassword) throws java.rmi.RemoteException
    {
        AbstractFacadeMethod method = new ChangePasswordFacadeMethod(creds, newPassword);
        method.invoke();
    }

    public IdentityMapping[] createIdentityMappings(final Credentials creds, final IdentityMapping[] mappings) throws EspException, java.rmi.RemoteException {
        AbstractFacadeMethod method = new CreateIdentityMappingsFacadeMethod(creds, mappings);
        return (IdentityMapping[])(IdentityMapping[])method.invoke();
    }

    /**
     * Command for creating identity mappings. The constructor keeps the caller's array reference,
     * and doTransaction returns SystemManager's result, which the public method casts to
     * IdentityMapping[].
     */
    protected class CreateIdentityMappingsFacadeMethod extends AbstractFacadeMethod
    {
        IdentityMapping[] mappings;
        protected CreateIdentityMappingsFacadeMethod(Credentials creds, IdentityMapping[] mappings)
        {
            super(creds);

            this.mappings = mappings;
        }

        protected final Object doTransaction() throws EspException
        {
            // Both the credentials and the mappings go to SystemManager together, so any per-user
            // checks on the mappings happen in that call, not here.
            return systemManager.createIdentityMappings(creds, mappings);
        }
    }

    public IdentityServiceDescription createIdentityService(final Credentials creds, final IdentityServiceDescription service) throws EspException, java.rmi.RemoteException {
        AbstractFacadeMethod method = new CreateIdentityServiceFacadeMethod(creds, service);
        return (IdentityServiceDescription)method.invoke();
    }

    protected class CreateIdentityServiceFacadeMethod extends AbstractFacadeMethod
    {
        IdentityServiceDescription service;
        protected CreateIdentityServiceFacadeMethod(Credentials creds, IdentityServiceDescription service)
        {
            super(creds);

            this.service = service;
        }

        protected final Object doTransaction() throws EspException
        {
            return systemManager.createIdentityService(creds, service);
        }
    }

    public void deleteIdentityMappings(final Credentials creds, final String [] mappingUuids) throws EspException, java.rmi.RemoteException {
        AbstractFacadeMethod method = new DeleteIdentityMappingsFacadeMethod(creds, mappingUuids);
        method.invoke();
    }

    protected class DeleteIdentityMappingsFacadeMethod extends AbstractFacadeMethod
    {
        String[] mappingUuids;
        protected DeleteIdentityMappingsFacadeMethod(Credentials creds, String[] mappingUuids)
        {
            super(creds);

            this.mappingUuids = mappingUuids;
        }

        /**
         * Returns null because the void public method discards whatever invoke produces.
         */
        protected final Object doTransaction() throws EspException
        {
            systemManager.deleteIdentityMappings(creds, mappingUuids);
            return null;
        }
    }

    public void deleteIdentityService(final Credentials creds, final String serviceUuid) throws EspException, java.rmi.RemoteException {
        AbstractFacadeMethod method = new DeleteIdentityServiceFacadeMethod(creds, serviceUuid);
        method.invoke();
    }

    protected class DeleteIdentityServiceFacadeMethod extends AbstractFacadeMethod
    {
        String serviceUuid;
        protected DeleteIdentityServiceFacadeMethod(Credentials creds, String serviceUuid)
        {
            super(creds);

            this.serviceUuid = serviceUuid;
        }

        protected final Object doTransaction() throws EspException
        {
            // The single service UUID is passed as received; a null value reaches SystemManager
            // unchanged.
            systemManager.deleteIdentityService(creds, serviceUuid);
            return null;
        }
    }

    public IdentityMapping[] getIdentityMappingsForService(final Credentials creds, final String serviceUuid) throws EspException, java.rmi.RemoteException {
        AbstractFacadeMethod method = new GetIdentityMappingsForServiceFacadeMethod(creds, serviceUuid);
        return (IdentityMapping[])(IdentityMapping[])method.invoke();
    }

    protected class GetIdentityMappingsForServiceFacadeMethod extends AbstractFacadeMethod
    {
        String serviceUuid;
        protected GetIdentityMappingsForServiceFacadeMethod(Credentials creds, String serviceUuid)
        {
            super(creds);

            this.serviceUuid = serviceUuid;
        }

        protected final Object doTransaction() throws EspException
        {
            // The result is whatever SystemManager returns for the UUID; the public method casts
            // it to IdentityMapping[].
            return systemManager.getIdentityMappingsForService(creds, serviceUuid);
        }
    }

    public IdentityServiceDescription[] getIdentityServiceDescription(final Credentials creds) throws EspException, java.rmi.RemoteException {
        AbstractFacadeMethod method = new GetIdentityServiceDescriptionFacadeMethod(creds);
        return (IdentityServiceDescription[])(IdentityServiceDescription[])method.invoke();
    }

    protected class GetIdentityServiceDescriptionFacadeMethod extends AbstractFacadeMethod
    {
        protected GetIdentityServiceDescriptionFacadeMethod(Credentials creds)
        {
            super(creds);
        }

        protected final Object doTransaction() throws EspException
        {
            return systemManager.getIdentityServiceDescription(creds);
        }
    }

    /**
     * The service description, search criteria and attribute restrictions are carried through the
     * command unchanged; how they filter results is decided by SystemManager.queryIdentityService.
     */
    public IdentityServiceQueryResult queryIdentityService(final Credentials creds, final IdentityServiceDescription service, final Attribute[] searchCriteria, final String[] restrictAttrs) throws EspException, java.rmi.RemoteException {
        AbstractFacadeMethod method = new QueryIdentityServiceFacadeMethod(creds, service, searchCriteria, restrictAttrs);
        return (IdentityServiceQueryResult)method.invoke();
    }

    protected class QueryIdentityServiceFacadeMethod extends AbstractFacadeMethod
    {
        IdentityServiceDescription service;
        Attribute[] searchCriteria;
        String[] restrictAttrs;

        protected QueryIdentityServiceFacadeMethod(Credentials creds, IdentityServiceDescription service, Attribute[] searchCriteria, String[] restrictAttrs)
        {
            super(creds);

            this.service = service;
            this.searchCriteria = searchCriteria;
            this.restrictAttrs = restrictAttrs;
        }

        protected final Object doTransaction() throws EspException
        {
            return systemManager.queryIdentityService(creds, service, searchCriteria, restrictAttrs);
        }
    }

    public void updateIdentityMapping(final Credentials creds, final IdentityMapping mapping) throws EspException, java.rmi.RemoteException {
        AbstractFacadeMethod method = new UpdateIdentityMappingFacadeMethod(creds, mapping);
        method.invoke();
    }

    protected class UpdateIdentityMappingFacadeMethod extends AbstractFacadeMethod
    {
        IdentityMapping mapping;

        protected UpdateIdentityMappingFacadeMethod(Credentials creds, IdentityMapping mapping)
        {
            super(creds);

            this.mapping = mapping;
        }

        protected final Object doTransaction() throws EspException
        {
            // Updates a single mapping; callers with several mappings must call this once per
            // mapping.
            systemManager.updateIdentityMapping(creds, mapping);
            return null;
        }
    }

    public void updateIdentityService(final Credentials creds, final IdentityServiceDescription service) throws EspException, java.rmi.RemoteException {
        AbstractFacadeMethod method = new UpdateIdentityServiceFacadeMethod(creds, service);
        method.invoke();
    }

    /**
     * referenceTime is a boxed Long, so null passes through this class and reaches
     * SystemManager.addEvents as null.
     */
    public void addEvents(final Credentials creds, final Event[] events, final Long referenceTime) throws EspException, java.rmi.RemoteException {
        AbstractFacadeMethod method = new AddEventsFacadeMethod(creds, events, referenceTime);
        method.invoke();
    }

    protected class UpdateIdentityServiceFacadeMethod extends AbstractFacadeMethod
    {
        IdentityServiceDescription service;

        protected UpdateIdentityServiceFacadeMethod(Credentials creds, IdentityServiceDescription service)
        {
            super(creds);

            this.service = service;
        }

        protected final Object doTransaction() throws EspException
        {
            systemManager.updateIdentityService(creds, service);
            return null;
        }
    }

    /**
     * The Entity[] cast expects SystemManager.updateWorkgroupsFromMappings to return an Entity
     * array for the given service.
     */
    public Entity[] updateWorkgroupsFromMappings(final Credentials creds, final IdentityServiceDescription service) throws EspException, java.rmi.RemoteException {
        AbstractFacadeMethod method = new UpdateWorkgroupsFromMappingsFacadeMethod(creds, service);
        return (Entity[])(Entity[])method.invoke();
    }

    protected class UpdateWorkgroupsFromMappingsFacadeMethod extends AbstractFacadeMethod
    {
        IdentityServiceDescription service;
        protected UpdateWorkgroupsFromMappingsFacadeMethod(Credentials creds, IdentityServiceDescription service)
        {
            super(creds);

            this.service = service;
        }

        protected final Object doTransaction() throws EspException
        {
            return systemManager.updateWorkgroupsFromMappings(creds, service);
        }
    }

    /**
     * Reports progress straight from the static IdentityServiceUpdateDelegate.isUpdateRunning
     * without building a command object; the credentials are not passed on.
     */
    public boolean isUpdateWorkgroupsFromMappingsInProgress(final Credentials creds) throws EspException, java.rmi.RemoteException
    {
        return IdentityServiceUpdateDelegate.isUpdateRunning();
    }

    public String checkUserName(final Credentials creds) throws EspException, java.rmi.RemoteException {
        AbstractFacadeMethod method = new CheckUserNameFacadeMethod(creds);
        return (String)method.invoke();
    }

    protected class CheckUserNameFacadeMethod extends AbstractFacadeMethod
    {
        protected CheckUserNameFacadeMethod(Credentials creds)
        {
            // Uses the three-argument base constructor with both flags false, unlike the other
            // commands, which pass only the credentials.
            super(creds, false, false);
        }

        protected final Object doTransaction() throws EspException
        {
            // Only the credentials are given; the second argument to checkUserName is always null
            // from this path.
            return systemManager.checkUserName(creds, null);
        }
    }

    /**
     * Forwards the container's context to EspSessionBean without adding anything.
     */
    public void setSessionContext(SessionContext sessionContext) {
        super.setSessionContext(sessionContext);
    }

    protected class GetServerInfoFacadeMethod extends AbstractFacadeMethod
    {
        protected GetServerInfoFacadeMethod(Credentials creds)
        {
            super(creds);
            // Set in the constructor so the setting is already in place by the time invoke runs
            // for this command.
            setPerformCredentialsAuthentication(false);
        }

        protected final Object doTransaction() throws EspException
        {
            return systemManager.getServerInfo(creds);
        }
    }

    protected class CleanDatabaseFacadeMethod extends AbstractFacadeMethod
    {
        protected CleanDatabaseFacadeMethod(Credentials creds)
        {
            super(creds);
        }

        protected final Object doTransaction() throws EspException
        {
            // Returns nothing; the public cleanDatabase ignores the result of invoke.
            systemManager.cleanDatabase(creds);
            return null;
        }
    }

    protected class SeatCountFacadeMethod extends AbstractFacadeMethod
    {
        protected SeatCountFacadeMethod(Credentials creds)
        {
            super(creds);
        }

        protected final Object doTransaction() throws EspException
        {
            // The seat type is fixed to MAIN_PRODUCT here, which is why seatCount never reflects
            // other seat pools.
            return systemManager.getNumberOfCountableSeats(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT);
        }
    }

    protected class GetChangesFacadeMethod extends AbstractFacadeMethod
    {
        private Attribute[] options;

    /**
     * Takes options before credentials, matching the argument order of the public getChanges
     * method.
     */
    protected GetChangesFacadeMethod(Attribute[] options, Credentials creds)
    {
        super(creds);

        this.options = options;
    }

        protected final Object doTransaction() throws EspException
        {
            return systemManager.getChanges(options, creds);
        }
    }

    protected class DeleteChangesFacadeMethod extends AbstractFacadeMethod
    {
        private Attribute[] options;

        /**
         * Same argument order as GetChangesFacadeMethod, so options and credentials are stored
         * identically for both commands.
         */
        protected DeleteChangesFacadeMethod(Attribute[] options, Credentials creds)
        {
        super(creds);

        this.options = options;
    }

        protected final Object doTransaction() throws EspException
        {
            systemManager.deleteChanges(options, creds);
            return null;
        }
    }

    protected class LoginFacadeMethod extends AbstractFacadeMethod
    {
        LoginSession clientInfo;
        boolean requiresAdmin;
        protected LoginFacadeMethod(Credentials creds, LoginSession clientInfo, boolean requiresAdmin)
        {
            super(creds);
            this.clientInfo = clientInfo;
            this.requiresAdmin = requiresAdmin;
        }

        protected final Object doTransaction() throws EspException
        {
            // The admin check comes first, so a non-admin caller asking for an admin login gets
            // InsufficientPrivilegesException without any session or seat being created here.
            if(requiresAdmin && !systemManager.isAdmin(creds))
            {
                throw new InsufficientPrivilegesException("Admin credentials required.");
            }
            // Login runs before any seat or license check; its result string is returned only if
            // every later check passes.
            String result = systemManager.login(creds, clientInfo);
            // Local clients skip seat counting, license checks and the admin log entirely.
            if(!systemManager.isLocal(clientInfo))
            {
                // A session flagged as reused is not counted again, so only a new session raises
                // the seat count before the limit check.
                if(!clientInfo.isReused())
                {
                    systemManager.incrementSeatsTaken(SystemManager.getSeatTypeFromClientType(clientInfo.getClientType()));
                }
                // On any EspException from the license checks, the seat count for this client's
                // type is lowered and the exception rethrown, so the caller sees the original
                // failure.
                try {
                    assertLicensed(clientInfo.getClientType());
                } catch (EspException e) {
                    systemManager.decrementSeatsTaken(SystemManager.getSeatTypeFromClientType(clientInfo.getClientType()));
                    throw e;
                }

                // Local admin sessions are kept out of the admin log, even though they still pass
                // the seat and license checks above.
                if(!systemManager.isLocalAdmin(clientInfo))
                {
                    String ipAddy = clientInfo.getMachineIP();
                    // Log the short name along with the IP address
                    String shortName = creds.getValueForKey("credentials.esp.user.name");
                    AdminLog.logUserLoggedOn(shortName, ipAddy);
                }
            }

            return result;
        }
    }

    protected class LogoutFacadeMethod extends AbstractFacadeMethod
    {
        protected LogoutFacadeMethod(Credentials creds)
        {
            super(creds);
        }

        protected final Object doTransaction() throws EspException
        {
            // Evaluated before systemManager.logout runs, so it reflects state as it was prior to
            // the logout.
            boolean isLocalAdmin = systemManager.isLocalAdmin(creds);
            LoginSession loginSession = systemManager.logout(creds);
            // Locality is judged from the LoginSession that logout returns, mirroring login, where
            // only non-local sessions touch the seat count.
            boolean isLocal = systemManager.isLocal(loginSession);
            if(!isLocal)
            {
                LicenseManagerIF.SEAT_TYPE seatType = SystemManager.getSeatTypeFromClientType(loginSession.getClientType());
                // The seat type is derived from the session's client type in the same way as at
                // login, so the matching pool is decremented.
                systemManager.decrementSeatsTaken(seatType);
                if(!isLocalAdmin)
                {
                    AdminLog.logUserLoggedOff(creds.getValueForKey("credentials.esp.user.name"));
                }

                // Seat reporting needs a LicenseManager lookup, so it runs only when info logging
                // is enabled.
                if (CoreServiceLog.isInfoEnabled())
                {
                    LicenseManager mgr = null;
                    try
                    {
                        // Any exception from the lookup or from the cast to LicenseManager lands
                        // in the catch below, leaving mgr null.
                        mgr = (LicenseManager) ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.LICENSE_MANAGER);
                    }
                    catch(Exception e)
                    {
                        CoreServiceLog.warn("Cannot get LicenseManager for seat logging",e);
                    }

                    // A failed lookup only skips the seat line; the logout itself has already
                    // completed and still returns normally.
                    if (mgr != null)
                    {
                        int numSeatsAvail   = mgr.getNumSeats(seatType);
                        int numSeatsTaken   = systemManager.getNumberOfCountableSeats(seatType);
                        // Uses the same message shape as the login check: main-product seats omit
                        // the client type, other pools name it.
                        if (LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT == seatType)
                            CoreServiceLog.info(numSeatsTaken + " seats out of " + numSeatsAvail + " total seats taken.");
                        else
                            CoreServiceLog.info(numSeatsTaken + " seats out of " + numSeatsAvail + " total " +
                                            loginSession.getClientType() + " seats taken.");
                    }
                }
            }

            return null;
        }
    }

    protected class ForceLogoutsFacadeMethod extends AbstractFacadeMethod
    {
        String[] loginUUIDs;
        protected ForceLogoutsFacadeMethod(Credentials creds, String[] loginUUIDs)
        {
            super(creds);
            this.loginUUIDs = loginUUIDs;
        }

        protected final Object doTransaction() throws EspException
        {
            // Takes an array of login UUIDs, so several sessions can be ended in one call.
            systemManager.forceLogouts(creds, loginUUIDs);
            return null;
        }
    }

    protected class GetLoginSessionsFacadeMethod extends AbstractFacadeMethod
    {
        Attribute[] matchCriteria;
        protected GetLoginSessionsFacadeMethod(Credentials creds, Attribute[] matchCriteria)
        {
            super(creds);
            this.matchCriteria = matchCriteria;
        }

        protected final Object doTransaction() throws EspException
        {
            // matchCriteria is forwarded unchanged; the public method casts the result to
            // LoginSession[].
            return systemManager.getLoginSessions(creds, matchCriteria);
        }
    }

    protected class AddAuthIdentitiesFacadeMethod extends AbstractFacadeMethod
    {
        AuthenticationIdentity[] authIdentities;
        protected AddAuthIdentitiesFacadeMethod(Credentials creds, AuthenticationIdentity[] authIdentities)
        {
            super(creds);
            this.authIdentities = authIdentities;
        }

        protected final Object doTransaction() throws EspException
        {
            systemManager.addAuthIdentities(creds, authIdentities);
            return null;
        }
    }

    protected class UpdateAuthIdentitiesFacadeMethod extends AbstractFacadeMethod
    {
        AuthenticationIdentity[] authIdentities;
        protected UpdateAuthIdentitiesFacadeMethod(Credentials creds, AuthenticationIdentity[] authIdentities)
        {
            super(creds);
            this.authIdentities = authIdentities;
        }

        protected final Object doTransaction() throws EspException
        {
            // Builds a map keyed by each identity's getIdentity value. With duplicates the later
            // entry wins: for identities [a(v1), a(v2)] only a(v2) is passed on. A null array or
            // null element throws NullPointerException here, before SystemManager is called.
            Map<String, AuthenticationIdentity> namesToAuthIdents = new HashMap<String, AuthenticationIdentity>();
            for (AuthenticationIdentity ai : authIdentities) {
                namesToAuthIdents.put(ai.getIdentity(), ai);
            }
            // SystemManager receives the map, not the original array, so the caller's array order
            // is not preserved.
            systemManager.updateAuthIdentities(creds, namesToAuthIdents);
            return null;
        }
    }

    protected class GetAuthIdentitiesFacadeMethod extends AbstractFacadeMethod
    {
        protected GetAuthIdentitiesFacadeMethod(Credentials creds)
        {
            super(creds);
        }

        protected final Object doTransaction() throws EspException
        {
            // The result goes back to the public method, which casts it to
            // AuthenticationIdentity[].
            return systemManager.getAuthIdentities(creds);
        }
    }

    protected class DeleteAuthIdentitiesFacadeMethod extends AbstractFacadeMethod
    {
        private AuthenticationIdentity[] authIdentities;
        protected DeleteAuthIdentitiesFacadeMethod(Credentials creds, AuthenticationIdentity[] authIdentities)
        {
            super(creds);
            this.authIdentities = authIdentities;
        }

        protected final Object doTransaction() throws EspException
        {
            // Unlike update, the array is passed straight through without being turned into a map.
            systemManager.deleteAuthIdentities(creds, authIdentities);

            return null;
        }
    }

    protected class ChangePasswordFacadeMethod extends AbstractFacadeMethod
    {
        String newPassword;
        protected ChangePasswordFacadeMethod(Credentials creds, String newPassword)
        {
            super(creds);
            this.newPassword = newPassword;
        }

        protected final Object doTransaction() throws EspException
        {
            // The new password is forwarded as a plain String alongside the credentials.
            systemManager.changePassword(creds, newPassword);

            return null;
        }
    }

    protected class AddEventsFacadeMethod extends AbstractFacadeMethod
    {
        Event[] events;
        Long referenceTime;
        protected AddEventsFacadeMethod(Credentials creds, Event[] events, Long referenceTime)
        {
            super(creds);
            this.events = events;
            this.referenceTime = referenceTime;
        }

        protected final Object doTransaction() throws EspException
        {
            // Events and referenceTime are forwarded together in one call, so the reference time
            // applies to the whole batch.
            systemManager.addEvents(creds, events, referenceTime);

            return null;
        }
    }


    protected class RegenerateReportFacadeMethod extends AbstractFacadeMethod
    {
        private String reportName;

        protected RegenerateReportFacadeMethod(Credentials creds, String _reportName)
        {
            super(creds);
            reportName = _reportName;
        }

        protected final Object doTransaction() throws EspException
        {
            // Credentials and login ID are verified through the persistor's utilities first;
            // ReportManager is reached only if this call returns normally.
            PersistorFactory.getPersistor().getUtilsIF().verifyCredentialsAndLoginID(creds);
            // Regeneration goes through the static ReportManager rather than the shared
            // SystemManager, unlike the other commands.
            ReportManager.regenerateReport(creds, reportName);
            return null;
        }
    }
}
