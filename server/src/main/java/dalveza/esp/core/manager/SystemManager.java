/*
 * Acts as the server-side manager for system operations, exposed through one eagerly created
 * instance. Most public methods follow the same pattern: verify the credentials and login ID,
 * sometimes check an ACL action id, run a transaction object or a persistor utility/CRUD call,
 * turn InternalDatabaseException into InternalServerException, and log the elapsed time.
 * Per-seat-type counts of countable seats are cached in memory; the constructor primes them, and
 * cleanDatabase and reapSeats invalidate them. The identity-service methods manage one directory
 * service and its mappings. They connect through JNDI LDAP or mock data, read the root DSE to fill
 * in the search base and Kerberos realm, run a test query to validate credentials, and set
 * JVM-wide Kerberos system properties. Static initialisers read port numbers from
 * JbossConfigurator when the class loads.
 */
package dalveza.esp.core.manager;

import dalveza.esp.core.db.persistor.PermissionsQueriesIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.TransactionIF;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceCleanupDelegate;
import dalveza.esp.core.identity.IdentityServiceConnection;
import dalveza.esp.core.identity.IdentityServiceConnectionIF;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServicePeriodicUpdate;
import dalveza.esp.core.identity.IdentityServiceQueryResult;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.IdentityServiceUpdateDelegate;
import dalveza.esp.core.identity.auth.GSSCredentialsValidator;
import dalveza.esp.core.identity.mock.MockData;
import dalveza.esp.core.identity.mock.MockIdentityServiceConnection;
import dalveza.esp.core.identity.query.IdentityServiceLDAPQueries;
import dalveza.esp.core.manager.transaction.AddAuthIdentitiesTransaction;
import dalveza.esp.core.manager.transaction.CheckUserNameTransaction;
import dalveza.esp.core.manager.transaction.DeleteAuthIdentitiesTransaction;
import dalveza.esp.core.manager.transaction.ForceLogoutsTransaction;
import dalveza.esp.core.manager.transaction.GetAuthIdentitiesTransaction;
import dalveza.esp.core.manager.transaction.GetLoginSessionsTransaction;
import dalveza.esp.core.manager.transaction.LoginTransaction;
import dalveza.esp.core.manager.transaction.LogoutTransaction;
import dalveza.esp.core.manager.transaction.UpdateAuthIdentitiesTransaction;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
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
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.InvalidParameterDataException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.properties.PropertiesManager;
import dalveza.esp.system.ConfigException;
import dalveza.esp.system.JbossConfigurator;
import dalveza.esp.util.ProductImplLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * All instance methods share the single persistor field set in the constructor, but the admin
 * checks near the end call PersistorFactory.getPersistor() again on each call instead of using
 * that field.
 */
public class SystemManager {

    /**
     * Attribute name under which getServerInfo reports element 0 of
     * ChangesManager.getChangelistStatistics().
     */
    public static final String TOTAL_NUM_CHANGES = "changelist.numChanges";

    /**
     * Attribute name under which getServerInfo reports element 1 of the same statistics array.
     */
    public static final String LATEST_CHANGE_NUMBER = "changelist.latestChangeNumber";

    /**
     * Used as the reap cutoff in reapSeats unless the seat.time-to-live preference overrides it;
     * the value is 14 × 24 × 3600 × 1000 = 1,209,600,000 msecs.
     */
    public static final long loginSessionDefaultTimeToLive = 1209600000; /*
                                                                          * two weeks in msecs
                                                                          */

    private PersistorIF persistor;

    /**
     * Per seat type, true means the matching seatsTaken value has been loaded from the datastore
     * and may be returned as is; false makes the next getNumberOfCountableSeats reload it. The
     * constructor adds an entry for every SEAT_TYPE, so a lookup for any enum value finds one.
     */
    private Map<LicenseManagerIF.SEAT_TYPE, AtomicBoolean> useSeatsTaken = Collections
            .synchronizedMap(new HashMap<LicenseManagerIF.SEAT_TYPE, AtomicBoolean>());

    /**
     * In-memory seat count for each seat type. It is adjusted in place by incrementSeatsTaken and
     * decrementSeatsTaken and overwritten when it is reloaded or reset.
     */
    private Map<LicenseManagerIF.SEAT_TYPE, AtomicInteger> seatsTaken = Collections
            .synchronizedMap(new HashMap<LicenseManagerIF.SEAT_TYPE, AtomicInteger>());

    /**
     * Gives the client type string that getNumCountableSeats is queried with. MAIN_PRODUCT maps to
     * a null value, which HashMap allows.
     */
    private static Map<LicenseManagerIF.SEAT_TYPE, String> seatTypeToClientTypeMap = new HashMap<LicenseManagerIF.SEAT_TYPE, String>();

    /**
     * The inverse of the map above, with MAIN_PRODUCT stored under a null key.
     * getSeatTypeFromClientType relies on that null key.
     */
    private static Map<String, LicenseManagerIF.SEAT_TYPE> clientTypeToSeatTypeMap = new HashMap<String, LicenseManagerIF.SEAT_TYPE>();
    static {
        // The two maps are filled as exact inverses; a new seat type needs an entry in both, or
        // lookups in one direction return null.
        seatTypeToClientTypeMap.put(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT, null);
        seatTypeToClientTypeMap.put(LicenseManagerIF.SEAT_TYPE.CORE_CLIENT, "CoreClient");

        clientTypeToSeatTypeMap.put(null, LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT);
        clientTypeToSeatTypeMap.put("CoreClient", LicenseManagerIF.SEAT_TYPE.CORE_CLIENT);
    }

    /**
     * Created during class initialisation, and static initialisers run in textual order. The
     * constructor therefore runs after the two seat maps above are filled
     * (getNumberOfCountableSeats reads them) but before the port fields below are set (the
     * constructor does not use those).
     */
    private static SystemManager instance = new SystemManager();

    /**
     * Port strings reported by getServerInfo. They are computed once here and never reread.
     */
    private static String cachedHttpPort = null;
    private static String cachedHttpsPort = null;
    static {
        // If the ports cannot be read from the configuration,
        // just use default values.
        try {
            // A ConfigException here is not fatal: the port falls back to a fixed string, so
            // getServerInfo always has a value to report.
            cachedHttpPort = Integer.toString(JbossConfigurator.getHttpPort());
        } catch (ConfigException e) {
            cachedHttpPort = "8090";
        }
        try {
            // The HTTPS port is handled the same way, with its own fallback, so a failure for one
            // port does not affect the other.
            cachedHttpsPort = Integer.toString(JbossConfigurator.getHttpsPort());
        } catch (ConfigException e) {
            cachedHttpsPort = "8453";
        }
    }

    /**
     * Unlike the cached ports above, any ConfigException in this block is rethrown as
     * RuntimeException. That fails initialisation of the whole class, so SystemManager cannot be
     * used when these ports cannot be read.
     */
    private static final Set<Port> boundPorts;
    static {
        Set<Port> ports = new HashSet<Port>();
        // Each port is added twice: once as a Port, and once as a default preference under the
        // same key string, so the two stay in step.
        PreferencesManager pm = new PreferencesManager();

        int httpPort, httpsPort, jndiPort, cliPort, remotingPort;
        try {
            httpPort = JbossConfigurator.getHttpPort();
            httpsPort = JbossConfigurator.getHttpsPort();
            jndiPort = JbossConfigurator.getJndiPort();
            cliPort = JbossConfigurator.getEspCliPort();
            remotingPort = JbossConfigurator.getRemotingPort();
        } catch (ConfigException e) {
            // An exception escaping a static initialiser surfaces as ExceptionInInitializerError
            // on first use of the class and as NoClassDefFoundError on later uses.
            throw new RuntimeException(e);
        }

        ports.add(new Port("esp.port.http", httpPort));
        pm.addDefaultPreference("esp.port.http", Integer.toString(httpPort));

        ports.add(new Port("esp.port.https", httpsPort));
        pm.addDefaultPreference("esp.port.https", Integer.toString(httpsPort));

        ports.add(new Port("esp.port.jndi", jndiPort));
        pm.addDefaultPreference("esp.port.jndi", Integer.toString(jndiPort));

        ports.add(new Port("esp.port.remoting", remotingPort));
        pm.addDefaultPreference("esp.port.remoting", Integer.toString(remotingPort));

        ports.add(new Port("esp.port.cli.management", cliPort));
        pm.addDefaultPreference("esp.port.cli.management", Integer.toString(cliPort));

        // Wrapped as unmodifiable so that getCurrentlyBoundPorts can return this set directly
        // without callers being able to change it.
        boundPorts = Collections.unmodifiableSet(ports);
    }

    /**
     * Protected, so the public route to an instance is getInstance; the persistor type is fixed to
     * the HIBERNATE_PERSISTOR variant.
     */
    protected SystemManager() {
        persistor = PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR);
        LicenseManagerIF.SEAT_TYPE[] sts = LicenseManagerIF.SEAT_TYPE.values();
        for (LicenseManagerIF.SEAT_TYPE st : sts) {
            // Every enum value gets both a flag (false) and a count (0) before anything reads
            // them, so later get calls never return null for a valid seat type.
            useSeatsTaken.put(st, new AtomicBoolean(false));
            seatsTaken.put(st, new AtomicInteger(0));
        }
        // Prime the seat counts.
        try {
            // All seat types are primed inside one transaction; each successful
            // getNumberOfCountableSeats call sets that type's flag to true. An EspException is
            // swallowed, so types that did not load keep a false flag and are loaded on first use.
            // A RuntimeException is not caught and would fail class initialisation.
            TransactionIF transaction = persistor.getTransactionIF();
            transaction.beginTransaction();
            // success is set only after the loop completes. Any exception, checked or not,
            // therefore rolls the transaction back instead of committing it.
            boolean success = false;
            try {
                for (LicenseManagerIF.SEAT_TYPE st : sts) {
                    getNumberOfCountableSeats(st);
                }
                success = true;
            } finally {
                if (success)
                    transaction.commitTransaction();
                else
                    transaction.rollbackTransaction();
            }
        } catch (EspException e) {
            // Ignored; the counts are computed again on first use.
        }
    }

    /**
     * Always returns the instance created at class load; no lazy creation and no synchronisation
     * are needed.
     */
    public static SystemManager getInstance() {
        return instance;
    }

    /**
     * Passing false both invalidates the cached count and zeroes it; passing true marks the
     * current count as valid without querying the datastore. This method holds the same monitor as
     * getNumberOfCountableSeats, so a reset cannot interleave with a reload. A null seatType finds
     * no entry and fails on ust.set.
     */
    public synchronized void setUseSeatsTaken(LicenseManagerIF.SEAT_TYPE seatType, boolean b) {
        AtomicBoolean ust = useSeatsTaken.get(seatType);
        ust.set(b);
        if (!b) {
            AtomicInteger st = seatsTaken.get(seatType);
            st.set(0);
        }
    }

    /**
     * Applies the per-type overload to every SEAT_TYPE. Java monitors are reentrant, so calling
     * the synchronized overload while holding the lock is allowed.
     */
    public synchronized void setUseSeatsTaken(boolean b) {
        LicenseManagerIF.SEAT_TYPE[] sts = LicenseManagerIF.SEAT_TYPE.values();
        for (LicenseManagerIF.SEAT_TYPE st : sts) {
            setUseSeatsTaken(st, b);
        }
    }

    /**
     * Not synchronized; the AtomicInteger alone makes concurrent increments safe. If the flag is
     * false, the next reload overwrites any increments. Example: the count is reset to 0, an
     * increment makes it 1, then a reload sets it to the datastore value.
     */
    public void incrementSeatsTaken(LicenseManagerIF.SEAT_TYPE seatType) {
        AtomicInteger st = seatsTaken.get(seatType);
        st.incrementAndGet();
    }

    /**
     * No lower bound is applied: after a reset to 0, a decrement yields -1 until the next reload
     * replaces the value.
     */
    public void decrementSeatsTaken(LicenseManagerIF.SEAT_TYPE seatType) {
        AtomicInteger st = seatsTaken.get(seatType);
        st.decrementAndGet();
    }

    /**
     * An empty string is normalised to null first. So "" and null both give MAIN_PRODUCT,
     * "CoreClient" gives CORE_CLIENT, and any other string gives null.
     */
    public static LicenseManagerIF.SEAT_TYPE getSeatTypeFromClientType(String clientType) {
        if (clientType != null && clientType.length() == 0)
            clientType = null;
        return clientTypeToSeatTypeMap.get(clientType);
    }

    /**
     * Retrieve server information.
     * 
     * @param creds User Credentials.
     */
    public Collection getServerInfo(Credentials creds) throws EspException {

        // Attributes are added in a fixed order: server properties, server UUID, datastore UUID,
        // changelist statistics, license information, Kerberos settings, then the two cached
        // ports.
        Collection<Attribute> ret = new ArrayList<Attribute>();

        // Add any properties that are interesting.
        ret.addAll(PropertiesManager.getInstance().getServerProperties());

        // should always have at least one record. But if this method
        // is invoked to check credentials, we don't want to throw
        // InvalidCredentialsException as we'll need the other info returned
        // => catch it and return ret here.
        try {
            // Catch clauses are tried from top to bottom. ConcurrencyException must therefore stay
            // above the general Exception clause, or it would be logged and dropped.
            String strUUID = persistor.getUtilsIF().getServerUUID(creds);
            ret.add(new Attribute("server UUID", strUUID));
        } catch (InvalidCredentialsException e) {
            return ret;
        } catch (ConcurrencyException e) {
            throw e; /*
                      * We must not swallow a ConcurrencyException thrown by an impending cleanDatabase
                      */
        } catch (Exception e) {
            CoreServiceLog.error("Error getting server UUID: " + e.getMessage());
        }

        // This block has no InvalidCredentialsException clause. A credentials failure here falls
        // into the general clause, is logged, and the method carries on.
        try {
            String strUUID = persistor.getUtilsIF().getDatastoreUUID(creds);
            ret.add(new Attribute("datastore UUID", strUUID));
        } catch (ConcurrencyException e) {
            throw e; /*
                      * We must not swallow a ConcurrencyException thrown by an impending cleanDatabase
                      */
        } catch (Exception e) {
            CoreServiceLog.error("Error getting server UUID: " + e.getMessage());
        }

        // Element 0 is reported as the total and element 1 as the latest change number; a null
        // element would throw on toString.
        Integer stats[] = ChangesManager.getInstance().getChangelistStatistics();
        ret.add(new Attribute(TOTAL_NUM_CHANGES, stats[0].toString()));
        ret.add(new Attribute(LATEST_CHANGE_NUMBER, stats[1].toString()));

        // Add license information
        Collection<Attribute> licenseInfo = ProductImplLookup.getLicenseManagerIF()
                .getLicenseInfoForServerInfo();
        // A null or empty license collection adds nothing, so the result has no license attributes
        // in that case.
        if (null != licenseInfo && licenseInfo.size() > 0)
            ret.addAll(licenseInfo);

        try {
            // The Kerberos attributes are reported only when all three system properties are
            // non-empty. createIdentityService and updateIdentityService set the realm and kdc
            // properties; the service-principal property is not set anywhere in this class.
            String krb5Realm = System.getProperty("java.security.krb5.realm");
            String krb5KDC = System.getProperty("java.security.krb5.kdc");
            String krb5Principal = System.getProperty("dalveza.krb5.service-principal");
            if (krb5Realm != null && krb5Realm.length() > 0 && krb5KDC != null
                    && krb5KDC.length() > 0 && krb5Principal != null && krb5Principal.length() > 0) {
                // kerberos has been set up
                ret.add(new Attribute("java.security.krb5.realm", krb5Realm));
                ret.add(new Attribute("java.security.krb5.kdc", krb5KDC));
                ret.add(new Attribute("dalveza.krb5.service-principal", krb5Principal));
            }
        } catch (Exception ssoEx) {
            CoreServiceLog.error("Error getting SSO policy: " + ssoEx.getMessage());
        }

        // The ports come from the static cache filled at class load, so a configuration change is
        // not reported until the class is reloaded.
        ret.add(new Attribute("esp.port.http", cachedHttpPort));
        ret.add(new Attribute("esp.port.https", cachedHttpsPort));

        return ret;
    }

    /**
     * Order matters here: credentials are verified first, the datastore is cleaned outside the
     * critical-operation semaphore, the deletion is logged, and every cached seat count is
     * invalidated because the sessions behind them are gone.
     */
    public void cleanDatabase(Credentials creds) throws EspException {

        Date managerStartDate = new Date();

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        try {
            try {
                // leave() is paired with enter() in the finally block, so the semaphore is
                // re-entered even if the clean throws; only the persistor call runs outside it.
                CriticalOperationSemaphore.getInstance().leave();
                persistor.getUtilsIF().cleanDatabase(creds);
            } finally {
                CriticalOperationSemaphore.getInstance().enter();
            }
            // The log call and the seat reset run only after a successful clean and re-entry,
            // because a failure above skips them.
            AdminLog.logDatastoreDeletion();

            setUseSeatsTaken(false);
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            // Computed in finally, so the debug timing is logged for failed calls as well.
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("Clean Database manager layer time: " + managerTime + " msecs.");
        }

    }

    /**
     * Returns whatever the persistor utilities yield for the parsed options. Unlike deleteChanges,
     * no ACL action is checked.
     */
    public Change[] getChanges(Attribute[] options, Credentials creds) throws EspException {

        Date managerStartDate = new Date();

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        ChangelistTransactionOptions optionsObject = new ChangelistTransactionOptions();
        // Options are applied through the setter here, whereas deleteChanges passes them to the
        // constructor.
        optionsObject.setTransactionOptions(options);

        try {
            return persistor.getUtilsIF().getChanges(optionsObject, creds);
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("Get Changes manager layer time: " + managerTime + " msecs.");
        }

    }

    /**
     * Requires ACL action 17 after credentials are verified. An insufficient-privilege failure is
     * thrown before the options are parsed or anything is deleted.
     */
    public void deleteChanges(Attribute[] options, Credentials creds) throws EspException {

        Date managerStartDate = new Date();

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        AclManager aclManager = new AclManager(creds);
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(17))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        ChangelistTransactionOptions optionsObject = new ChangelistTransactionOptions(options);

        try {
            persistor.getUtilsIF().deleteChanges(optionsObject, creds);
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("Delete Changes manager layer time: " + managerTime + " msecs.");
        }

    }

    /**
     * Takes no credentials and does no timing. The size goes straight to the persistor utilities,
     * and any exception from there propagates without translation.
     */
    public void truncateChangelist(int size) throws EspException {
        persistor.getUtilsIF().truncateChangelist(size);
    }

    /**
     * Returns the login ID produced by LoginTransaction. Seat counts are not adjusted in this
     * method.
     */
    public String login(Credentials creds, LoginSession clientInfo) throws EspException {

        Date managerStartDate = new Date();

        // Credentials are not verified here; authentication is expected
        // to have been done by a separate call.

        try {
            String loginId = new LoginTransaction(persistor, clientInfo, creds).doTransaction();
            return loginId;
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("Login manager layer time: " + managerTime + " msecs.");
        }

    }

    /**
     * Returns the LoginSession that LogoutTransaction yields for the session named in the
     * credentials, which are verified first.
     */
    public LoginSession logout(Credentials creds) throws EspException {

        Date managerStartDate = new Date();

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        try {
            LogoutTransaction tx = new LogoutTransaction(persistor, creds);
            LoginSession result = tx.doTransaction();
            return result;

        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("Logout manager layer time: " + managerTime + " msecs.");
        }
    }

    /*
     * This call requires administrative permissions.
     */
    public void forceLogouts(Credentials creds, String[] loginUUIDs) throws EspException {

        Date managerStartDate = new Date();

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        AclManager aclManager = new AclManager(creds);
        // Requires ACL action 18. The check runs before the transaction, so an unauthorised call
        // changes nothing.
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(18))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        try {
            new ForceLogoutsTransaction(persistor, loginUUIDs, creds).doTransaction();

            // Each requested UUID is logged as logged off only after the transaction returns
            // without throwing; if the transaction fails, nothing is logged.
            for (String loginUuid : loginUUIDs) {
                AdminLog.logUserLoggedOff(loginUuid);
            }
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("ForceLogouts manager layer time: " + managerTime + " msecs.");
        }
    }

    /*
     * This call requires administrative permissions.
     */
    public LoginSession[] getLoginSessions(Credentials creds, Attribute[] matchCriteria)
            throws EspException {

        Date managerStartDate = new Date();

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        AclManager aclManager = new AclManager(creds);
        // Requires ACL action 19 before any sessions are read.
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(19))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        try {
            Set<LoginSession> loginSessions = new GetLoginSessionsTransaction(persistor,
                    matchCriteria, creds).doTransaction();

            List<LoginSession> returnSessions = new ArrayList<LoginSession>(loginSessions.size());
            for (LoginSession loginSession : loginSessions) {
                if (!isLocal(loginSession) && loginSession.getIsActive()) {
                    // reduce the size of what we return to the client
                    // by including only those fields we actually care
                    // to include
                    returnSessions.add(new LoginSession(loginSession));
                }
            }
            return returnSessions.toArray(new LoginSession[returnSessions.size()]);

        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("Get LoginSessions manager layer time: " + managerTime
                    + " msecs.");
        }

    }

    /**
     * Synchronized with setUseSeatsTaken so that loading and resetting cannot interleave. Example:
     * with the flag false the datastore returns 5, the count becomes 5 and the flag true; a later
     * incrementSeatsTaken makes the next call return 6 without a query. If the query throws, the
     * flag stays false.
     */
    public synchronized int getNumberOfCountableSeats(LicenseManagerIF.SEAT_TYPE seatType)
            throws EspException {
        // The count is read from the datastore once and then
        // kept in memory until it is reset.

        AtomicBoolean ust = useSeatsTaken.get(seatType);
        AtomicInteger st = seatsTaken.get(seatType);

        if (!ust.get()) {
            // The client type string for the seat type comes from seatTypeToClientTypeMap, so
            // MAIN_PRODUCT is counted with a null client type.
            st.set(persistor.getUtilsIF().getNumCountableSeats(
                    seatTypeToClientTypeMap.get(seatType)));
            ust.set(true);
        }
        return st.get();
    }

    /**
     * Takes no credentials. It computes a cutoff date of now minus the time-to-live, passes it to
     * the persistor, logs how many seats were reaped, and invalidates every cached seat count so
     * they are reloaded from the datastore.
     */
    public int reapSeats() throws EspException {
        Date managerStartDate = new Date();

        CoreServiceLog.debug("Reaping old login seats starting.");

        // default to two weeks
        long ttl = loginSessionDefaultTimeToLive;

        // The default can be overridden by a preference, in msecs.
        String prefKey = "seat.time-to-live";
        // Read from the default preferences; a missing key leaves the two-week constant in force.
        String overriddenTtlString = (new PreferencesManager()).getDefaultPreference(prefKey);
        if (overriddenTtlString != null) {
            try {
                // The value is taken as msecs. Example: "86400000" puts the cutoff one day back. A
                // non-numeric value is logged and ignored, and a negative value moves the cutoff
                // past the current time.
                long overriddenTTL = Long.parseLong(overriddenTtlString);
                ttl = overriddenTTL;
            } catch (NumberFormatException e) {
                CoreServiceLog.warn("Found and ignored preference for " + prefKey
                        + " that was not of the expected type: long.");
            }
        }
        long now = (new Date()).getTime();
        // Example: with the default TTL and now = 2,000,000,000,000 ms, the cutoff is
        // 1,998,790,400,000 ms.
        Date reapDate = new Date(now - ttl);

        try {
            int numSeatsReaped = persistor.getUtilsIF().reapSeats(reapDate);
            AdminLog.logReapSeats(numSeatsReaped);

            // Counts are invalidated only after a successful reap, since an exception above skips
            // this line.
            setUseSeatsTaken(false);

            return numSeatsReaped;
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("Reap Seats manager layer time: " + managerTime + " msecs.");
            CoreServiceLog.debug("Reaping old login seats done.");
        }
    }

    public void addAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities)
            throws EspException {
        Date managerStartDate = new Date();

        // Here the ACL check (action 20) runs before credential verification, the reverse of the
        // order in forceLogouts and getLoginSessions.
        AclManager aclManager = new AclManager(creds);
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(20))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        try {
            new AddAuthIdentitiesTransaction(persistor, authIdentities, creds).doTransaction();

            // A null array is passed to the transaction unchanged; only the per-identity logging
            // is skipped for it.
            if (null != authIdentities) {
                for (AuthenticationIdentity ai : authIdentities) {
                    AdminLog.logUserAdded(ai.getIdentity());
                }
            }
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("addAuthIdentities manager layer time: " + managerTime
                    + " msecs.");
        }
    }

    public void updateAuthIdentities(Credentials creds,
            Map<String, AuthenticationIdentity> namesToAuthIdents) throws EspException {
        // The whole map is validated before the ACL check, so malformed input is rejected even for
        // callers who lack the privilege.
        Date managerStartDate = new Date();

        // Validate the input before checking access.
        if (namesToAuthIdents == null) {
            // Null and empty maps raise the unchecked IllegalArgumentException, while bad entries
            // raise IllegalQuerySyntaxException.
            throw new IllegalArgumentException("namesToAuthIdents input param is null");
        }
        if (namesToAuthIdents.size() == 0) {
            throw new IllegalArgumentException("namesToAuthIdents input param is empty");
        }
        for (String name : namesToAuthIdents.keySet()) {
            if (name == null || name.trim().equals("")) {
                throw new IllegalQuerySyntaxException("Auth Identity name can't be the empty string");
            }
            AuthenticationIdentity ai = namesToAuthIdents.get(name);
            if (ai == null) {
                throw new IllegalQuerySyntaxException("Auth Identity for " + name + " is null");
            }
            // An entry is rejected only when both identity and credential are blank. Example:
            // identity "bob" with credential "" passes, as does a blank identity with a non-blank
            // credential.
            if (((ai.getIdentity() == null || ai.getIdentity().trim().equals("")) && (ai.getCredential() == null || ai
                    .getCredential().trim().equals("")))) {
                throw new IllegalQuerySyntaxException("Auth Identity for " + name
                        + " has null name and password");
            }
        }

        AclManager aclManager = new AclManager(creds);
        // Requires ACL action 22, checked only after the map has passed validation.
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(22))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        try {
            new UpdateAuthIdentitiesTransaction(persistor, namesToAuthIdents, creds)
                    .doTransaction();

            // Logged once for the whole batch, after the transaction commits.
            AdminLog.logUpdateAuthIdentities();
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("addAuthIdentities manager layer time: " + managerTime
                    + " msecs.");
        }
    }

    public void changePassword(Credentials creds, String newPassword) throws EspException {
        Date managerStartDate = new Date();

        AclManager aclManager = new AclManager(creds);
        // Requires ACL action 24.
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(24))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        // create authIdentity and update
        // First, build the map that the transaction expects
        String userName = creds.getValueForKey("credentials.esp.user.name");
        AuthenticationIdentity authId = new AuthenticationIdentity();
        authId.setCredential(newPassword);
        authId.setIdentity(userName);

        Map<String, AuthenticationIdentity> nameToAuthIdent = new HashMap<String, AuthenticationIdentity>();
        nameToAuthIdent.put(userName, authId);

        try {
            // Reuses UpdateAuthIdentitiesTransaction with a one-entry map. It does not go through
            // the blank checks in updateAuthIdentities and writes no AdminLog entry.
            new UpdateAuthIdentitiesTransaction(persistor, nameToAuthIdent, creds).doTransaction();
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("changePassword manager layer time: " + managerTime + " msecs.");
        }
    }

    public AuthenticationIdentity[] getAuthIdentities(Credentials creds) throws EspException {
        Date managerStartDate = new Date();

        AclManager aclManager = new AclManager(creds);
        // Requires ACL action 21; the access is logged only after the identities are read without
        // error.
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(21))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        try {
            AuthenticationIdentity[] authIdents = new GetAuthIdentitiesTransaction(persistor, creds)
                    .doTransaction();

            AdminLog.logGetAuthIdentities();

            return authIdents;
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("getAuthIdentities manager layer time: " + managerTime
                    + " msecs.");
        }
    }

    public void deleteAuthIdentities(Credentials creds, AuthenticationIdentity[] authIdentities)
            throws EspException {
        Date managerStartDate = new Date();

        AclManager aclManager = new AclManager(creds);
        // Requires ACL action 23; AdminLog records the deletion only after the transaction
        // succeeds.
        if (!aclManager.isActionAllowed(creds, Integer.valueOf(23))) {
            throw new InsufficientPrivilegesException("Activity forbidden by Access Controls");
        }

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        try {
            new DeleteAuthIdentitiesTransaction(persistor, authIdentities, creds).doTransaction();

            AdminLog.logDeleteAuthIdentities();
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("addAuthIdentities manager layer time: " + managerTime
                    + " msecs.");
        }
    }

    /**
     * Performs no credential verification and no ACL check. It returns the case-corrected user
     * name produced by CheckUserNameTransaction.
     */
    public String checkUserName(Credentials creds, String userName) throws EspException {

        Date managerStartDate = new Date();

        try {
            String caseCorrectedUserName = new CheckUserNameTransaction(persistor, userName, creds)
                    .doTransaction();

            return caseCorrectedUserName;
        } catch (InternalDatabaseException e) {
            throw new InternalServerException(e);
        } finally {
            long managerTime = (new Date()).getTime() - managerStartDate.getTime();
            CoreServiceLog.debug("CheckUserName manager layer time: " + managerTime + " msecs.");
        }

    }

    public IdentityMapping[] createIdentityMappings(Credentials creds, IdentityMapping[] mappings)
            throws EspException {

        // Every mapping is validated and given a new UUID before anything is persisted, then all
        // are created in one persistor call; the returned array holds copies of what the persistor
        // gives back.
        List<IdentityMapping> result = new ArrayList<IdentityMapping>();

        // Passed as the template argument to readEntity when checking that the target workgroup
        // exists.
        Entity emptyEnt = new Entity();

        /*
         * Server-side validation: 1) Ensure identity service uuid is valid 2) Ensure workgroup is valid 3) Ensure mapping type is valid
         */

        // we need a list to track which mappings are the same
        // no exclusion that is a user mapping that is explicitly excluded
        // no group that is explicitly imported in two mappings
        // no ou that is included in two different mappings

        Set<String> userMappingDNs = new HashSet<String>();
        // Reused for each mapping rather than allocated per mapping; they are cleared at the start
        // of every mapping that has entries.
        Set<String> userExclusionDNs = new HashSet<String>();
        Set<String> groupDNs = new HashSet<String>();
        Set<String> ouDNs = new HashSet<String>();

        for (IdentityMapping mapping : mappings) {
            // A blank target group GUID or identity service UUID rejects the whole batch before
            // anything is persisted.
            if (mapping.getTargetGroupGuid() == null || mapping.getTargetGroupGuid().length() == 0
                    || mapping.getIdentityServiceUuid() == null
                    || mapping.getIdentityServiceUuid().length() == 0) {
                throw new EspException("InvalidMapping");
            }
            Collection<IdentityMappingEntry> entries = mapping.getEntries();
            if (entries != null) {

                // Because the sets are cleared per mapping, the duplicate checks below compare
                // entries within the current mapping only.
                userMappingDNs.clear();
                userExclusionDNs.clear();
                groupDNs.clear();
                ouDNs.clear();

                for (IdentityMappingEntry entry : entries) {
                    // A null or zero source type is rejected. Types other than 1–4 pass without
                    // any duplicate check.
                    if (entry.getSourceDN() == null || entry.getSourceDN().length() == 0
                            || entry.getSourceType() == null || entry.getSourceType() == 0) {
                        throw new EspException("InvalidMapping");
                    }

                    // source types: 3 user, 4 user exclusion, 2 group, 1 OU
                    if (entry.getSourceType() == 3) {
                        // Example: two type-3 entries with the same source DN in one mapping cause
                        // InvalidMapping.
                        if (userMappingDNs.contains(entry.getSourceDN())) {
                            throw new EspException("InvalidMapping");
                        }
                        userMappingDNs.add(entry.getSourceDN());
                    } else if (entry.getSourceType() == 4) {
                        if (userExclusionDNs.contains(entry.getSourceDN())) {
                            throw new EspException("InvalidMapping");
                        }
                        userExclusionDNs.add(entry.getSourceDN());
                    } else if (entry.getSourceType() == 2) {
                        if (groupDNs.contains(entry.getSourceDN())) {
                            throw new EspException("InvalidMapping");
                        }
                        groupDNs.add(entry.getSourceDN());
                    } else if (entry.getSourceType() == 1) {
                        if (ouDNs.contains(entry.getSourceDN())) {
                            throw new EspException("InvalidMapping");
                        }
                        ouDNs.add(entry.getSourceDN());
                    }
                }

                // now check for user exclusions that are the same as a user
                // mapping

                for (String exclusionDN : userExclusionDNs) {
                    // A DN that appears both as a type-3 user mapping and as a type-4 exclusion in
                    // the same mapping is rejected.
                    if (userMappingDNs.contains(exclusionDN)) {
                        throw new EspException("InvalidMapping");
                    }
                }
            }

            // The identity service is read once per mapping, and every mapping must name an
            // existing one.
            IdentityServiceDescription desc = persistor.getCrudIF().readIdentityService(
                    mapping.getIdentityServiceUuid(), creds);
            if (desc == null) {
                CoreServiceLog.error("Unable to find identity service description.");
                throw new EspException("UnknownIdentityService");
            }

            // The two sentinel GUIDs on IdentityMapping skip the workgroup lookup; any other GUID
            // must resolve to an esp.group entity.
            if (false == IdentityMapping.kAllWorkgroupsWorkgroupGuid.equals(mapping
                    .getTargetGroupGuid())
                    && false == IdentityMapping.kImportOnlyWorkgroupGuid.equals(mapping
                            .getTargetGroupGuid())) {
                Entity wg = persistor.getCrudIF().readEntity("esp.group",
                        mapping.getTargetGroupGuid(), emptyEnt, creds);
                if (wg == null) {
                    CoreServiceLog.error("Unable to find workgroup.");
                    throw new EspException("UnknownEntityException");
                }
            }
            // The UUID is written into the caller's objects before persisting. If a later mapping
            // fails validation, earlier mappings keep their new UUIDs although nothing has been
            // stored.
            mapping.setUuid(UUID.randomUUID().toString().toUpperCase());
        }
        Collection<IdentityMapping> mapColl = persistor.getCrudIF().createIdentityMappings(
                mappings, creds);
        if (mapColl != null) {
            for (IdentityMapping im : mapColl) {
                // Each stored mapping is copied through the copy constructor before being
                // returned; a null collection yields an empty array.
                IdentityMapping mapping = new IdentityMapping(im);
                result.add(mapping);
            }
        }

        return result.toArray(new IdentityMapping[0]);
    }

    public IdentityServiceDescription createIdentityService(Credentials creds,
            IdentityServiceDescription service) throws EspException {

        /*
         * Server-side validation: 1) There exists no other IS Description in the database 2) Host / Port
         * specified and can be connected to
         */

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        // Hostname, port and service type are required; a null service also ends here, before any
        // lookup.
        if (service == null || service.getHostname() == null
                || service.getHostname().length() == 0 || service.getPort() == null
                || service.getPort().length() == 0 || service.getServiceType() == null
                || service.getServiceType().length() == 0) {
            throw new EspException("InvalidServiceDescription");
        }

        // getIdentityServiceDescription always returns a one-element array. A non-null slot 0
        // means a service is already stored, and only one is allowed.
        IdentityServiceDescription[] currentService = getIdentityServiceDescription(creds);
        if (currentService[0] != null) {
            // Another service has already been set up.
            throw new EspException("IdentityServiceDescriptionAlreadyExists");
        }

        // Mock data is reset only when the hostname is recognised as the mock host.
        if (MockIdentityServiceConnection.isMockIdentityServiceHostname(service.getHostname())) {
            MockData.getSingleton().reset();
        }

        // Saved before verifyAndResolveIdentityService can replace the login DN, so that the
        // returned copy shows what the caller sent.
        String originalLoginDN = service.getLoginDN();
        String originalCredential = service.getCredential();
        // The UUID is assigned before verification, so the description carries it through the
        // connection checks.
        service.setUuid(UUID.randomUUID().toString().toUpperCase());

        verifyAndResolveIdentityService(service);

        // execute an LDAP query to see if the credentials are valid
        verifyLdapCredentialsValid(creds, service);
        // The credentials were still in place for the test query above; when caching is off, they
        // are cleared afterwards so the persisted description holds neither login DN nor
        // credential.
        if (!service.isCacheCredentials()) {
            service.setCredential(null);
            service.setLoginDN(null);
        }

        IdentityServiceDescription added = persistor.getCrudIF().createIdentityService(service,
                creds);
        IdentityServiceDescription returnIdsvc = null;

        // When the persistor returns null, Kerberos setup is skipped and null is returned, but the
        // auto-update interval below is still applied.
        if (added != null) {
            // Sets JVM-wide system properties. The kdc property is set before the realm is
            // checked, so a missing realm throws after the kdc has changed and after the service
            // has been persisted.
            if (service.isKerberosEnabled()) {
                if (service.getHostname() == null) {
                    throw new EspException("InvalidKerberosConfiguration - no hostname");
                }

                System.setProperty("java.security.krb5.kdc", service.getHostname());
                if (service.getKerberosRealm() == null) {
                    throw new EspException(
                            "InvalidKerberosConfiguration - could not determine Kerberos realm");
                }
                System.setProperty("java.security.krb5.realm", service.getKerberosRealm());

                GSSCredentialsValidator.verifyServerConfiguration();
            }
            returnIdsvc = new IdentityServiceDescription();
            // The returned copy excludes credentials; the caller's original login DN and
            // credential are then restored on it when they were non-null.
            returnIdsvc.copyAllFieldsExceptCredentials(added);
            if (originalLoginDN != null) {
                returnIdsvc.setLoginDN(originalLoginDN);
            }
            if (originalCredential != null) {
                returnIdsvc.setCredential(originalCredential);
            }
        }
        // The schedule is changed only for auto-update services with a positive interval; zero or
        // negative values leave the current schedule alone.
        if (service.isAutoUpdate()) {
            int interval = service.getUpdateInterval();
            if (interval > 0) {
                IdentityServicePeriodicUpdate.changeTimeInterval(interval);
            }
        }

        return returnIdsvc;
    }

    private void verifyAndResolveIdentityService(IdentityServiceDescription service)
            throws EspException {
        // Captured before any change, so the DN resolution retry works from the login the caller
        // supplied.
        String originalLoginDN = service.getLoginDN();
        IdentityServiceConnectionIF serviceConn = null;
        // Hostnames recognised as the mock host use MockIdentityServiceConnection; all others use
        // a real IdentityServiceConnection.
        if (!MockIdentityServiceConnection.isMockIdentityServiceHostname(service.getHostname())) {
            serviceConn = new IdentityServiceConnection(service);
        } else {
            serviceConn = new MockIdentityServiceConnection(service);
        }
        try {
            try {
                serviceConn.connect();
            } catch (javax.naming.AuthenticationException authException) {
                try {
                    // with Open Directory, many authentication errors are
                    // caused by
                    // the specified username, not actually the password.
                    // See if we can resolve the username to a different LDAP
                    // DN,
                    // and then try another authentication.
                    serviceConn.anonymousConnect();
                    // The resolution runs over an anonymous connection, which is closed before the
                    // authenticated retry.
                    String resolvedUserFQDN = serviceConn.resolveOpenDirectoryUserDN(originalLoginDN);
                    serviceConn.disconnect();
                    // A null or empty resolution leads to rethrowing the original
                    // AuthenticationException. The surrounding catch also rethrows that same
                    // exception for any other failure in this block, so callers always see the
                    // first authentication error.
                    if (resolvedUserFQDN != null && resolvedUserFQDN.length() != 0) {
                        service.setLoginDN(resolvedUserFQDN);
                    } else {
                        throw authException;
                    }
                } catch (Exception ex) {
                    // rethrow the original authException
                    throw authException;
                }
                // if we make it here, then we were able to resolve
                // the supplied user name into a unique FQDN
                serviceConn.connect();
            }
            // Returns root DSE attributes keyed by name. When it returns null, no coercion or
            // discovery happens and the description keeps the values the caller supplied.
            Map<String, Collection<String>> rootDSE = serviceConn.queryForRootDSEAttributes();

            // check the service type to see if the client made the correct
            // config
            // choice. Bad choice w/can cause this validation to otherwise fail.
            // In some specific cases, we can safely coerce the choice.
            if (rootDSE != null) {
                CoreServiceLog.debug("rootDSE:\n" + rootDSE.toString());

                Collection<String> values = null;
                // Coercion rewrites the service type in place, and the type decides which root DSE
                // attributes are read below.
                if (rootDSE.containsKey("dnsHostName") && service.isServiceTypeOpenDirectory()) {
                    // coerce to AD
                    CoreServiceLog
                            .warn("Client specified Open Directory but Root DSE suggests Active Directory - attempting to coerce to AD");
                    service.setServiceType("ActiveDirectory");
                } else if (rootDSE.containsKey("dNSHostName")
                        && service.isServiceTypeActiveDirectory()) {
                    // coerce to OD
                    CoreServiceLog
                            .warn("Client specified Active Directory but Root DSE suggests Open Directory - attempting to coerce to OD");
                    service.setServiceType("OpenDirectory");
                }

                String defaultSearchBase = null;
                String krb5Realm = null;
                // For the ActiveDirectory type, the first defaultNamingContext value becomes the
                // search base, and the text after '@' in ldapServiceName becomes the realm.
                // split("@")[1] takes only the second piece: "a@B@C" gives "B".
                if (service.isServiceTypeActiveDirectory()) {
                    values = rootDSE.get("defaultNamingContext");
                    if (values != null && values.size() > 0) {
                        defaultSearchBase = values.iterator().next();
                    }
                    values = rootDSE.get("ldapServiceName");
                    if (values != null && values.size() > 0) {
                        String serviceName = values.iterator().next();
                        if (serviceName.contains("@")) {
                            krb5Realm = serviceName.split("@")[1];
                        }
                    }
                } else {
                    // For other types, the first namingContexts value not equal to cn=accesslog
                    // (case-insensitive) is used. Example: ["cn=accesslog", "dc=x"] gives "dc=x".
                    // The realm comes from krbName the same way as above.
                    values = rootDSE.get("namingContexts");
                    if (values != null && values.size() > 0) {
                        for (String value : values) {
                            if ("cn=accesslog".equalsIgnoreCase(value)) {
                                // AccessLog OU is not something you want to
                                // import.
                                continue;
                            }
                            defaultSearchBase = value;
                            break;
                        }
                    }
                    values = rootDSE.get("krbName");
                    if (values != null && values.size() > 0) {
                        String serviceName = values.iterator().next();
                        if (serviceName.contains("@")) {
                            krb5Realm = serviceName.split("@")[1];
                        }
                    }
                }

                // if the client did not supply a specific search base,
                // then set the "good" value if it was discovered.
                String passedInSearchBase = service.getDefaultSearchBase();
                // Values supplied by the caller always win. When nothing was discovered, a blank
                // search base or realm is replaced with null.
                if (passedInSearchBase == null || passedInSearchBase.length() == 0) {
                    service.setDefaultSearchBase(defaultSearchBase);
                }

                // same deal for kerberos realm - if client did not supply
                // a specific value, then use the value we found, if any
                String passedInRealm = service.getKerberosRealm();
                if (passedInRealm == null || passedInRealm.length() == 0) {
                    service.setKerberosRealm(krb5Realm);
                }
            }
            // Disconnects on success; the catch below disconnects on failure, so the connection is
            // closed on both paths.
            serviceConn.disconnect();
        } catch (Exception ex) {
            try {
                // A failure while disconnecting is only logged, so the original exception still
                // determines the error reported.
                serviceConn.disconnect();
            } catch (Exception de) {
                CoreServiceLog.warn("Exceptoin disconnecting identity service", de);
            }

            CoreServiceLog.error(ex.getMessage(), ex);
            // This call always throws, so verification failures reach the caller as EspException.
            handleIdentityServiceConnectionExcetion(ex);
        }
    }

    public void deleteIdentityMappings(Credentials creds, String[] mappingUuids)
            throws EspException {
        // Users tied to the mappings are removed before the mappings themselves; if that removal
        // throws, the mappings are left in place.
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        IdentityServiceCleanupDelegate delegate = new IdentityServiceCleanupDelegate(creds);
        delegate.removeUsersForMappingsBeingDeleted(mappingUuids);
        persistor.getCrudIF().deleteIdentityMappings(mappingUuids, creds);
    }

    public void deleteIdentityService(Credentials creds, String serviceUuid) throws EspException {
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        // A UUID that reads as no service raises InvalidServiceDescription before anything is
        // deleted.
        IdentityServiceDescription service = persistor.getCrudIF().readIdentityService(serviceUuid,
                creds);

        if (null == service) {
            throw new EspException("InvalidServiceDescription");
        }
        // try to cascade the removal to mappings
        try {
            // Cascading is best effort: an EspException while removing users or mappings is
            // logged, and the service is still deleted below.
            IdentityMapping[] mappings = getIdentityMappingsForService(creds, serviceUuid);
            // Collected into a set, so repeated mapping UUIDs are passed to the delete only once.
            Collection<String> mappingUuids = new HashSet<String>();
            if (mappings != null && mappings.length > 0) {
                for (IdentityMapping mapToDelete : mappings) {
                    mappingUuids.add(mapToDelete.getUuid());
                }

                // delete users who are no longer mapped
                IdentityServiceCleanupDelegate delegate = new IdentityServiceCleanupDelegate(creds);
                delegate.removeUsersForServiceBeingDeleted(serviceUuid, mappings);
                persistor.getCrudIF().deleteIdentityMappings(
                        mappingUuids.toArray(new String[0]), creds);
            }
        } catch (EspException ex1) {
            CoreServiceLog.warn(
                    "Error when attempting to cascade identity service deletion to mappings", ex1);
        }
        persistor.getCrudIF().deleteIdentityService(service, creds);

    }

    public IdentityMapping[] getIdentityMappingsForService(Credentials creds, String serviceUuid)
            throws EspException {
        // An unknown service UUID raises UnknownIdentityService instead of returning an empty
        // array; a known service with no mappings does return an empty array.
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        IdentityServiceDescription desc = persistor.getCrudIF().readIdentityService(serviceUuid,
                creds);
        if (desc == null) {
            throw new EspException("UnknownIdentityService");
        }
        List<IdentityMapping> results = new ArrayList<IdentityMapping>();
        Collection<IdentityMapping> mapColl = persistor.getCrudIF().readIdentityMappingsForService(
                serviceUuid, creds);

        if (mapColl != null) {
            for (IdentityMapping im : mapColl) {
                IdentityMapping mapping = new IdentityMapping(im);
                results.add(mapping);
            }
        }

        return results.toArray(new IdentityMapping[0]);
    }

    public IdentityServiceDescription[] getIdentityServiceDescription(Credentials creds)
            throws EspException {

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        // Always length 1; slot 0 stays null when no service is stored, and callers check it
        // instead of the array length.
        IdentityServiceDescription[] isda = new IdentityServiceDescription[1];
        IdentityServiceDescription isd = persistor.getCrudIF().readIdentityService(creds);

        if (null != isd) {
            isda[0] = isd;
        }

        return isda;
    }

    public IdentityServiceQueryResult queryIdentityService(Credentials creds,
            IdentityServiceDescription service, Attribute[] searchCriteria, String[] restrictAttrs)
            throws EspException {
        // Defaults to merging the stored description over the passed-in one.
        return queryIdentityService(creds, service, searchCriteria, restrictAttrs, true);
    }

    public IdentityServiceQueryResult queryIdentityService(Credentials creds,
            IdentityServiceDescription service, Attribute[] searchCriteria, String[] restrictAttrs,
            boolean retrieveServiceFromDb) throws EspException {
        // Credentials are verified before the parameters are checked, so a null service with bad
        // credentials fails on the credentials.
        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        if (service == null || searchCriteria == null) {
            throw new InvalidParameterDataException("Required parameter was null");
        }

        // With retrieveServiceFromDb false, as in verifyLdapCredentialsValid, the passed-in values
        // are used unchanged. This lets a description that is not yet stored, or a candidate
        // update, be tested as given. A blank UUID also skips the lookup.
        if (service.getUuid() != null && service.getUuid().length() > 0 && retrieveServiceFromDb) {
            IdentityServiceDescription dbService = persistor.getCrudIF().readIdentityService(
                    service.getUuid(), creds);
            if (dbService == null) {
                throw new EspException("UnknownIdentityService");
            }
            // the database version of the identity service description
            // should override any of the parameters passed in except
            // for the login *if the service has been configured by the
            // admin to allow for the caching of the client-supplied
            // credentials*. If the service has been configured to not
            // allow client-supplied credentials, then the login/creds
            // that are stored in the db take precedence, period. Any
            // other logic would cause confusion when no-caching credentials
            // are in force.
            service.copyAllFieldsExceptCredentials(dbService);
            // When caching is off, create and update store no login or credential, so the caller's
            // values remain; when it is on, copyCredentialsIfNonNull applies the stored ones.
            if (service.isCacheCredentials()) {
                service.copyCredentialsIfNonNull(dbService);
            }

        }

        // we have to iterate through the attributes matching the
        // search criteria and restrict attributes and look for the ones
        // that we know how to process: searchBaseDN, searchFilter, searchScope
        boolean searchBaseSpecified = false;
        String searchBaseDN = "";
        String searchFilter = "";
        Integer searchScope = SearchControls.SUBTREE_SCOPE;

        // Names match case-insensitively and unknown names are ignored. A repeated name keeps its
        // last value. A non-numeric searchScope throws NumberFormatException from Integer.valueOf.
        for (Attribute paramAttr : searchCriteria) {
            if (paramAttr.getName().equalsIgnoreCase("searchBaseDN")) {
                searchBaseDN = paramAttr.getValue();
                searchBaseSpecified = true;
            } else if (paramAttr.getName().equalsIgnoreCase("searchFilter")) {
                searchFilter = paramAttr.getValue();
            } else if (paramAttr.getName().equalsIgnoreCase("searchScope")) {
                searchScope = Integer.valueOf(paramAttr.getValue());
            }
        }
        if (searchBaseSpecified) {
            CoreServiceLog.debug("IDLOGIC client query request, base: " + searchBaseDN
                    + " filter: " + searchFilter);
        } else {
            CoreServiceLog.debug("IDLOGIC client query request, filter: " + searchFilter);
        }

        // if the identity service is configured with a default search base
        // and the client does not override it with a custom search base,
        // then apply the default search base before the query call is made.
        if (!searchBaseSpecified && service.getDefaultSearchBase() != null) {
            // The default search base applies only when no searchBaseDN was given. An explicit
            // empty or null base suppresses it. Example: no searchBaseDN and a default of "dc=x"
            // gives base "dc=x".
            searchBaseDN = service.getDefaultSearchBase();
        }

        IdentityServiceQueryResult results = new IdentityServiceQueryResult();

        // The mock branch ignores the search base, scope and restricted attributes and picks a
        // data set from the filter text alone.
        if (MockIdentityServiceConnection.isMockIdentityServiceHostname(service.getHostname())) {
            // answer from the mock identity service data
            if (searchFilter
                    .equalsIgnoreCase("(&(&(objectClass=person)(sAMAccountName=*))(!(objectClass=computer)))")) {
                results = MockData.getSingleton().getAllUsers();
            } else if (searchFilter.startsWith("memberOf=")) {
                // substring(9) drops exactly the length of "memberOf=", so "memberOf=cn=g" yields
                // "cn=g".
                String groupDN = searchFilter.substring(9);
                results = MockData.getSingleton().getAllUsersInGroup(groupDN);
            } else {
                results = MockData.getSingleton().getAllGroups();
            }
        } else {

            // Before we use the query attributes, we must escape the forward
            // slashes
            // character (\/)
            // which is identified as a special case in the JNDI LDAP spec, that
            // is in java.naming.ldap.
            if (null != searchBaseDN) {
                // The replacement string is regex-escaped, so each "/" becomes a literal backslash
                // followed by "/". Example: "a/b" becomes "a\/b". The null check matters because a
                // searchBaseDN attribute with a null value leaves the base null.
                searchBaseDN = searchBaseDN.replaceAll("/", "\\\\/");
            }

            if (null != searchFilter) {
                searchFilter = searchFilter.replaceAll("/", "\\\\/");
            }

            IdentityServiceConnectionIF serviceConn = new IdentityServiceConnection(service);
            try {
                serviceConn.connect();
                CoreServiceLog.debug("Performaing ldap query: searchBase " + searchBaseDN
                        + ", searchFilter " + searchFilter + ", searchScope "
                        + searchScope.toString());
                NamingEnumeration<SearchResult> jndiResults = serviceConn.search(searchBaseDN,
                        searchFilter, restrictAttrs, searchScope);
                // A null enumeration yields no items, and null results or entries that fail
                // conversion are skipped, so the result may be empty without an error.
                while (jndiResults != null && jndiResults.hasMoreElements()) {
                    SearchResult jndiResult = jndiResults.next();
                    if (jndiResult != null) {
                        IdentityServiceQueryResultItem entry = IdentityServiceLDAPQueries
                                .createResultItemFromJndiSearchResult(jndiResult);
                        if (entry != null) {
                            results.addItem(entry);
                        }
                    }
                }
                serviceConn.disconnect();
            } catch (Exception ex) {
                CoreServiceLog.error(ex.getMessage(), ex);
                // Failures while disconnecting are swallowed so that the search exception
                // determines the error reported.
                try {
                    serviceConn.disconnect();
                } catch (Exception disconnectException) {
                }
                handleIdentityServiceConnectionExcetion(ex);
            }
        }
        return results;
    }

    /**
     * Always throws and never returns normally. Only javax.naming AuthenticationException,
     * InvalidNameException and CommunicationException get specific messages; any other exception,
     * including one from the mock connection, gets the generic message.
     */
    private void handleIdentityServiceConnectionExcetion(Exception ex) throws EspException {
        String errorMessage = null;
        if (ex instanceof AuthenticationException) {
            errorMessage = "AuthenticationException communicating with identity service";
        } else if (ex instanceof InvalidNameException) {
            errorMessage = "InvalidNameException communicating with identity service";
        } else if (ex instanceof CommunicationException) {
            errorMessage = "CommunicationException communicating with identity service";
        } else {
            errorMessage = "Exception communicating with identity service";
        }
        throw new EspException(errorMessage);
    }

    public void updateIdentityMapping(Credentials creds, IdentityMapping mapping)
            throws EspException {

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        // Only the UUID is checked here; the entry and duplicate checks done in
        // createIdentityMappings are not repeated.
        if (mapping == null || mapping.getUuid() == null || mapping.getUuid().length() == 0) {
            throw new EspException("InvalidMapping");
        }
        persistor.getCrudIF().updateIdentityMapping(mapping, creds);

    }

    public void updateIdentityService(Credentials creds, IdentityServiceDescription service)
            throws EspException {

        persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);

        // Requires the same fields as createIdentityService plus a UUID, but does not enforce the
        // single-service rule.
        if (service == null || service.getUuid() == null || service.getUuid().length() == 0
                || service.getHostname() == null || service.getHostname().length() == 0
                || service.getPort() == null || service.getPort().length() == 0
                || service.getServiceType() == null || service.getServiceType().length() == 0) {
            throw new EspException("InvalidServiceDescription");
        }

        IdentityServiceDescription oldService = getIdentityServiceDescription(creds)[0];

        // The candidate description is resolved and test-queried before anything is written, so a
        // failing connection leaves the stored service unchanged.
        verifyAndResolveIdentityService(service);
        // execute an LDAP query to see if the credentials are valid
        verifyLdapCredentialsValid(creds, service);
        if (!service.isCacheCredentials()) {
            service.setCredential(null);
            service.setLoginDN(null);
        }

        persistor.getCrudIF().updateIdentityService(service, creds);

        // Kerberos properties are set only after the update is persisted. As in create, the kdc
        // property changes before a missing realm is detected.
        if (service.isKerberosEnabled()) {
            String kdcAddress = service.getHostname();
            String krb5realm = service.getKerberosRealm();

            if (kdcAddress == null) {
                throw new EspException("InvalidKerberosConfiguration - no hostname");
            }
            System.setProperty("java.security.krb5.kdc", kdcAddress);

            if (krb5realm == null) {
                throw new EspException(
                        "InvalidKerberosConfiguration - could not determine Kerberos realm");
            }
            System.setProperty("java.security.krb5.realm", krb5realm);

            GSSCredentialsValidator.verifyServerConfiguration();
        }

        if (service.isAutoUpdate()) {
            int interval = service.getUpdateInterval();
            if (interval > 0) {
                IdentityServicePeriodicUpdate.changeTimeInterval(interval);
            }
        }
        // pass the login and credential to the mock identity service data
        if (MockIdentityServiceConnection.isMockIdentityServiceHostname(service.getHostname())) {
            // When caching is off, the login and credential were cleared above, so nulls are
            // passed to the mock handler.
            MockData.getSingleton().handleCommand(service.getLoginDN(), service.getCredential());
        }
    }

    public Entity[] updateWorkgroupsFromMappings(Credentials creds,
            IdentityServiceDescription service) throws EspException {
        Entity[] results = new Entity[0];

        // Verification is skipped for credentials already marked verified.
        if (!creds.wasVerified()) {
            persistor.getUtilsIF().verifyCredentialsAndLoginID(creds);
        }

        if (!IdentityServiceUpdateDelegate.isUpdateRunning()) {
            // A one-off update is scheduled only when none is running; the result is always an
            // empty array, since the work happens in the scheduled update.
            IdentityServicePeriodicUpdate.scheduleOneOffUpdate(1.0);
        }

        return results;
    }

    // All this does is write the events to the datastore.
    public void addEvents(Credentials creds, Event[] events, Long clientTime) throws EspException {
        // Times here are in seconds: server time is the current millisecond time divided by 1000.
        Long serverTime = new Date().getTime() / 1000;
        if (null == clientTime) {
            // if the client supplies no time, use current server
            // time.
            for (Event event : events) {
                event.setTime(serverTime);
            }
        } else {

            // Example: clientTime 1000 and serverTime 990 give a difference of 10, so an event
            // stamped 995 is stored as 985; a null or 0 event time gets 990 instead.
            Long timeDifference = clientTime - serverTime;
            for (Event event : events) {
                Long eventTime = event.getTime(); // in seconds.
                if (null == eventTime || eventTime == 0) {
                    // use server time
                    event.setTime(serverTime);
                } else {
                    // adjust event time to line up with server.
                    event.setTime(event.getTime() - timeDifference);
                }
            }
        }
        // Events are created one at a time, so a failure partway leaves the earlier events stored;
        // credentials are handed to createEvent without being verified first in this method.
        for (Event event : events) {
            persistor.getCrudIF().createEvent(event, creds);
        }
    }

    public boolean isLocal(LoginSession ls) {

        String ipAddress = ls.getMachineIP();

        if ("127.0.0.1".equals(ipAddress) || "localhost".equals(ipAddress)) {
            return true;
        }
        return false;
    }

    public boolean isLocalAdmin(Credentials creds) {
        // A missing loginID or a PersistenceException while reading the session gives false.
        String loginId = creds.getValueForKey("credentials.esp.loginID");
        if (null != loginId) {
            try {
                LoginSession ls = PersistorFactory.getPersistor().getCrudIF()
                        .readLoginSession(loginId, creds);
                return isLocalAdmin(ls);
            } catch (PersistenceException pe) {
                return false;
            }
        }
        return false;
    }

    public boolean isLocalAdmin(LoginSession ls) {

        String userName = ls.getUserShortName();
        boolean retVal = false;

        // A user whose short name is "administrator" (any case) is a local admin whenever the
        // session is local, without a permissions query.
        retVal = isLocal(ls);

        if (!"administrator".equalsIgnoreCase(userName)) {
            try {
                // The && short-circuits, so a non-local session never triggers the permissions
                // query; the query runs with a fresh, empty Credentials.
                retVal = retVal && isUserFullAdministrator(new Credentials(), userName);
            } catch (PersistenceException e) {
                CoreServiceLog.error("Problem determining if user is admin", e);
                retVal = false;
            }
        }

        return retVal;
    }

    public boolean isAdmin(Credentials creds) {
        String userName = creds.getValueForKey("credentials.esp.user.name");
        // A local admin is accepted first; otherwise the user name from the credentials is
        // checked. A null name raises IllegalArgumentException, which is not caught here.
        if (isLocalAdmin(creds)) {
            return true;
        }

        try {
            return isUserFullAdministrator(creds, userName);
        } catch (PersistenceException pe) {
            CoreServiceLog.error("Problem determining if user is admin", pe);
            return false;
        }

    }

    private boolean isUserFullAdministrator(Credentials creds, String userName)
            throws PersistenceException {
        if (null == creds) {
            throw new NullPointerException("credentials cannot be null.");
        } else if (null == userName) {
            throw new IllegalArgumentException("userName cannot be null.");
        }

        PermissionsQueriesIF permQueries = PersistorFactory.getPersistor().getPermissionsQueriesIF();

        // The user name is resolved to a GUID first, and the permissions are looked up by that
        // GUID under "dam.permissions".
        String userGuid = permQueries.getGuidForUserName(userName, creds);

        List<Entity> perms = permQueries.getUserSpecificPerms(userGuid, "dam.permissions");

        // A user without exactly one set of permissions is not treated
        // as an administrator.
        if (perms.size() != 1) {
            // Example: zero or two permission entities give false, even if one of them grants
            // server administration.
            return false;
        } else {
            Entity perm = perms.get(0);
            Attribute a = perm.getAttribute("dam.permissions.canAdministerServer");
            // Only the exact lowercase string "true" grants administration; "TRUE" or a missing
            // attribute gives false.
            if (a != null && "true".equals(a.getValue())) {
                return true;
            }
        }
        return false;

    }

    public Set<Port> getCurrentlyBoundPorts() {
        // The set was fixed at class load, so later configuration changes are not reflected.
        return boundPorts;
    }

    /**
     * The test query filter for service types other than ActiveDirectory, used by
     * verifyLdapCredentialsValid.
     */
    private static final Attribute testODSearchFilter = new Attribute("searchFilter",
            "(objectClass=apple-group)");

    private static final Attribute testADSearchFilter = new Attribute("searchFilter",
            "(objectClass=group)");

    /**
     * Stored as a string because queryIdentityService parses searchScope back with
     * Integer.valueOf.
     */
    private static final Attribute testSearchScope = new Attribute("searchScope", Integer
            .toString(SearchControls.SUBTREE_SCOPE));

    private void verifyLdapCredentialsValid(Credentials creds, IdentityServiceDescription service)
            throws EspException {
        try {
            // The search base is always added, even when getDefaultSearchBase is null. It then
            // counts as specified, so queryIdentityService does not substitute a default.
            List<Attribute> criteria = new ArrayList<Attribute>();
            List<String> restrictions = new ArrayList<String>();

            criteria.add(new Attribute("searchBaseDN", service.getDefaultSearchBase()));
            if (service.isServiceTypeActiveDirectory()) {
                criteria.add(testADSearchFilter);
                restrictions.add("name");
            } else {
                criteria.add(testODSearchFilter);
                restrictions.add("apple-group-realname");
            }
            criteria.add(testSearchScope);

            // Passes false so the candidate description's own login and settings are tested
            // instead of stored ones. The results are discarded; only whether the query throws
            // matters.
            queryIdentityService(creds, service, criteria.toArray(new Attribute[0]),
                    restrictions.toArray(new String[0]), false);
        } catch (EspException e) {
            CoreServiceLog.error(e.getMessage(), e);
            // Any EspException, whether from connection, naming or authentication, is reported as
            // this single authentication message; the original is only logged.
            throw new EspException("AuthenticationException communicating with identity service");
        }
    }

}
