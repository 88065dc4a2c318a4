/*
 * Runs the directory identity jobs against a live test directory through SystemFacade with
 * administrator credentials that carry the test session's login ID. setUp loads the directory
 * settings and prepares those credentials. service() and createService() build and register the
 * one identity service, and tearDown removes any service a test leaves behind. importPeople maps
 * the people unit to a catalog and hands off to runUpdate, which uses call() to run the update
 * delegate's private steps in order inside one persistor transaction.
 */
package dalveza.portfolio.server.ejb;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.ejb.AdminFacade;
import dalveza.esp.core.ejb.SystemFacade;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityMappingEntry;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServicePeriodicUpdate;
import dalveza.esp.core.identity.IdentityServiceUpdateDelegate;
import dalveza.esp.core.scheduler.QuartzManager;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.Base64;
import dalveza.esp.util.PasswordUtils;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.KeySpecification;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.manager.SingleSignonManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.PKEUtils;

import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;

import org.quartz.SimpleTrigger;

/**
 * The directory jobs against the test directory (slapd and the KDC of scripts/directory.sh, settings
 * in config/directory.properties): the identity service through the ESP system facade as the
 * identity web service calls it, the workgroup update from its mappings, directory users' login and
 * the single sign-on account. The server is unlicensed, so the update and the login begin behind
 * their licence checks.
 */
public class DirectoryServicesTest extends PortfolioFacadesTestCase
{
	/**
	 * Directory host, ports, DNs, passwords, realm and the comma-separated DIRECTORY_USERS list,
	 * all loaded in setUp.
	 */
	private Properties settings = new Properties();
	/**
	 * The facade needs the inherited session context, which setUp gives it before any test calls
	 * it.
	 */
	private SystemFacade system = new SystemFacade();
	private Credentials admin;

	protected void setUp() throws Exception
	{
		super.setUp();
		// The path is relative to the working directory, so the tests expect a config folder next
		// to the one they run in.
		FileInputStream in = new FileInputStream("../config/directory.properties");
		try { settings.load(in); } finally { in.close(); }
		system.setSessionContext(context);
		// as the identity web service passes a session's credentials
		admin = Credentials.getAdministratorCreds();
		// The attribute ties the administrator credentials to the inherited test session.
		admin.addOrReplaceAttribute(new Attribute("credentials.esp.loginID", session));
	}

	/**
	 * Port and bind password are parameters so tests can pass a wrong password or a port nothing
	 * answers on. LDAPS and Kerberos stay off.
	 */
	private IdentityServiceDescription service(String port, String credential)
	{
		IdentityServiceDescription service = new IdentityServiceDescription();
		service.setServiceType("OpenDirectory");
		service.setHostname(settings.getProperty("LDAP_HOST"));
		service.setPort(port);
		service.setUseLdaps(false);
		service.setLoginDN(settings.getProperty("LDAP_ADMIN_DN"));
		service.setCredential(credential);
		service.setCacheCredentials(true);
		service.setKerberosRealm(settings.getProperty("KRB5_REALM"));
		// The periodic test expects a repeat interval of 5 * 60 * 1000 = 300000 ms from this
		// value, so the interval is taken in minutes.
		service.setUpdateInterval(5);
		service.setAutoUpdate(true);
		service.setKerberosEnabled(false);
		service.setDeleteMissingUsersOnUpdate(false);
		return service;
	}

	private IdentityServiceDescription createService() throws Exception
	{
		// The description returned carries the stored uuid and the default search base that the
		// callers read.
		return system.createIdentityService(admin, service(settings.getProperty("LDAP_PORT"), settings.getProperty("LDAP_ADMIN_PASSWORD")));
	}

	protected void tearDown() throws Exception
	{
		// The first array element is null when no service exists, as the assertions below rely on.
		// Deleting only a leftover service keeps the next test's createService from failing with
		// IdentityServiceDescriptionAlreadyExists.
		IdentityServiceDescription current = system.getIdentityServiceDescription(admin)[0];
		if (current != null)
			system.deleteIdentityService(admin, current.getUuid());
		super.tearDown();
	}

	public void testIdentityServiceIsCreatedQueriedUpdatedAndDeleted() throws Exception
	{
		IdentityServiceDescription created = createService();
		// the search base is read from the directory's root
		assertEquals(settings.getProperty("LDAP_BASE_DN"), created.getDefaultSearchBase());
		try
		{
			// Only one identity service may exist, so a second create must fail with that exact
			// message.
			createService();
			fail("a second identity service was created");
		}
		catch (EspException expected)
		{
			assertEquals("IdentityServiceDescriptionAlreadyExists", expected.getMessage());
		}

		// The query gets a description holding nothing but the uuid of the stored service.
		IdentityServiceDescription stored = new IdentityServiceDescription();
		stored.setUuid(created.getUuid());
		Attribute[] search = { new Attribute("searchFilter", "(objectClass=person)") };
		// One person entry is expected per listed user: DIRECTORY_USERS of "u1,u2,u3" expects 3
		// items.
		assertEquals(settings.getProperty("DIRECTORY_USERS").split(",").length,
			system.queryIdentityService(admin, stored, search, null).getItems().size());

		created.setUpdateInterval(15);
		system.updateIdentityService(admin, created);
		// A fresh read shows that the changed interval was stored, not just set on the local
		// object.
		assertEquals(Integer.valueOf(15), system.getIdentityServiceDescription(admin)[0].getUpdateInterval());

		system.deleteIdentityService(admin, created.getUuid());
		assertNull(system.getIdentityServiceDescription(admin)[0]);
	}

	public void testBadBindAndUnreachableDirectoryAreRefused() throws Exception
	{
		try
		{
			// Right port but wrong bind password: the bind is refused with an authentication
			// error.
			system.createIdentityService(admin, service(settings.getProperty("LDAP_PORT"), "wrong"));
			fail("a wrong directory password was accepted");
		}
		catch (EspException expected)
		{
			assertEquals("AuthenticationException communicating with identity service", expected.getMessage());
		}
		try
		{
			// Port "1" has no listener, so the failure is a communication error rather than an
			// authentication one.
			system.createIdentityService(admin, service("1", settings.getProperty("LDAP_ADMIN_PASSWORD")));
			fail("a directory that does not answer was accepted");
		}
		catch (EspException expected)
		{
			assertEquals("CommunicationException communicating with identity service", expected.getMessage());
		}
		// Neither failed create may leave a service stored.
		assertNull(system.getIdentityServiceDescription(admin)[0]);
	}

	/**
	 * The directory's people mapped to a catalog in the Reader role: the update imports its users,
	 * who then log in with their directory password; deleting the mapping takes them out again.
	 */
	public void testWorkgroupUpdateImportsMappedUsersWhoLogInByDirectoryBind() throws Exception
	{
		IdentityMapping mapping = importPeople();
		String[] users = settings.getProperty("DIRECTORY_USERS").split(",");
		Set<UserCatalogInfo> members = identity.getUserCatalogInfoForCatalogs(new String[] { "directory-catalog" }, session);
		// importPeople maps all people to directory-catalog, so membership equals the configured
		// user count.
		assertEquals(users.length, members.size());
		for (UserCatalogInfo member : members)
			assertEquals("Reader", member.getRoleName());

		String password = settings.getProperty("DIRECTORY_USER_PASSWORD");
		String userSession = assets.authenticateUser(users[0], password, true, SessionFactory.SessionType.Regular);
		// The returned session id must resolve back to the user who logged in.
		assertEquals(users[0], SessionFactory.getInstance().getUserNameForSessionId(userSession));
		try
		{
			assets.authenticateUser(users[0], password + "x", true, SessionFactory.SessionType.Regular);
			fail("a wrong password passed the directory bind");
		}
		catch (InvalidCredentialsException expected)
		{
		}

		// Removing the mapping must remove the users it brought into the catalog.
		system.deleteIdentityMappings(admin, new String[] { mapping.getUuid() });
		assertEquals(0, identity.getUserCatalogInfoForCatalogs(new String[] { "directory-catalog" }, session).size());
	}

	/** The admin tool's convertldapusers: the imported directory users become local users with one password. */
	public void testConvertLdapUsersGivesThemALocalPassword() throws Exception
	{
		importPeople();
		// A separate facade needs its own session context before it is called.
		AdminFacade convert = new AdminFacade();
		convert.setSessionContext(context);
		// The facade receives a hash, and the user then logs in with the plain text it was made
		// from.
		convert.convertLDAPUsers(PasswordUtils.hash("local-password"), admin);
		// Index 1 requires DIRECTORY_USERS to list at least two users.
		String user = settings.getProperty("DIRECTORY_USERS").split(",")[1];
		assets.authenticateUser(user, "local-password", true, SessionFactory.SessionType.Regular);
	}

	/** The directory's people mapped to a new catalog in the Reader role, and the update run. */
	private IdentityMapping importPeople() throws Exception
	{
		// The name must be directory-catalog, because the membership checks query that name.
		String catalog = createCatalog("directory-catalog").getCatalogId();
		IdentityServiceDescription service = createService();
		IdentityMappingEntry entry = new IdentityMappingEntry();
		// With a base DN of dc=example,dc=com the source is ou=people,dc=example,dc=com.
		entry.setSourceDN("ou=people," + settings.getProperty("LDAP_BASE_DN"));
		entry.setSourceType(IdentityMappingEntry.SOURCE_TYPE_OU);
		entry.setMappingOrder(0);
		// If no role is named Reader, the override stays unset. If several are, the last one wins.
		for (Role role : identity.listRoles(session))
			if ("Reader".equals(role.getName()))
				entry.setRoleOverrideGuid(role.getUuid());
		IdentityMapping mapping = new IdentityMapping();
		mapping.setIdentityServiceUuid(service.getUuid());
		mapping.setTargetGroupGuid(catalog);
		mapping.setEntries(new HashSet<IdentityMappingEntry>(Collections.singleton(entry)));
		// The first returned element is the stored mapping, whose uuid the workgroup test uses to
		// delete it.
		mapping = system.createIdentityMappings(admin, new IdentityMapping[] { mapping })[0];
		// The update runs at once instead of waiting for the scheduler.
		runUpdate(service);
		return mapping;
	}

	/** What the update job runs after its licence check, in its transaction with its credentials. */
	private void runUpdate(IdentityServiceDescription service) throws Exception
	{
		Credentials job = Credentials.getAdministratorCreds();
		// The login ID attribute below gets the same value as this attribute.
		job.addOrReplaceAttribute(new Attribute("C3E5C2AD-57D2-EA4A-C316-5DDB90323F17", "96354362-0601-9CE1-C8A3-E753B864E55F"));
		job.addOrReplaceAttribute(new Attribute("credentials.esp.loginID", "96354362-0601-9CE1-C8A3-E753B864E55F"));
		IdentityServiceUpdateDelegate delegate = new IdentityServiceUpdateDelegate(job);
		PersistorIF persistor = PersistorFactory.getPersistor();
		// One transaction covers every step. It commits only when all steps returned, so a failure
		// at any step rolls back and leaves no partial import.
		persistor.getTransactionIF().beginTransaction();
		boolean done = false;
		try
		{
			// The order is fixed because each result feeds the next: connect, mapping state,
			// user-in-group state from it, transient data from both, then run the transactions.
			call(delegate, "resolveServiceAndConnect", service);
			Object mappingState = call(delegate, "buildCurrentServiceMappingState");
			Object userState = call(delegate, "buildCurrentUserInGroupState", mappingState);
			call(delegate, "buildAndRunTransactions", call(delegate, "buildUpdateTransientData", mappingState, userState));
			done = true;
		}
		finally
		{
			if (done)
				persistor.getTransactionIF().commitTransaction();
			else
				persistor.getTransactionIF().rollbackTransaction();
		}
	}

	/**
	 * Walks the class and then its superclasses and invokes the first declared method with a
	 * matching name and parameter count. Parameter types are not compared. Throws
	 * NoSuchMethodException when nothing matches.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception
	{
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
			for (Method method : type.getDeclaredMethods())
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
				{
					// Opens private methods for the call.
					method.setAccessible(true);
					try
					{
						return method.invoke(target, args);
					}
					catch (InvocationTargetException e)
					{
						// Unwraps the invocation wrapper so the test sees the delegate's own
						// exception.
						throw (Exception) e.getCause();
					}
				}
		throw new NoSuchMethodException(name);
	}

	/** The start schedules the sync at the service's interval; unlicensed, a run imports no one. */
	public void testPeriodicSyncIsScheduledAndRefusedUnlicensed() throws Exception
	{
		createService();
		// The trigger lookups below need the scheduler running. The finally block stops it again
		// so it does not outlive the test.
		QuartzManager.getInstance().startSchedulerService();
		try
		{
			IdentityServicePeriodicUpdate.startIdentityServiceUpdates();
			SimpleTrigger trigger = (SimpleTrigger) QuartzManager.getInstance().getScheduler().getTrigger("Identity Service Trigger", "DEFAULT");
			// Interval 5 from service() becomes 300000 ms.
			assertEquals(5 * 60 * 1000L, trigger.getRepeatInterval());

			system.updateWorkgroupsFromMappings(admin, new IdentityServiceDescription());
			// Polls up to 100 times at 100 ms, about 10 seconds, for the continuance trigger to
			// disappear.
			for (int i = 0; i < 100 && QuartzManager.getInstance().getScheduler().getTrigger("Identity Service Continuance Trigger", "Continuance") != null; i++)
				Thread.sleep(100);
			assertFalse(IdentityServiceUpdateDelegate.isUpdateRunning());
			// The run finished and imported nobody: the administrator is the only user.
			assertEquals("the administrator alone", 1, identity.listUsers(null, null, session).size());
		}
		finally
		{
			QuartzManager.getInstance().stopSchedulerService();
		}
	}

	/**
	 * The single sign-on account, its password sent encrypted with the server's key, is kept only
	 * when Kerberos accepts the password (the KDC and realm as a Kerberos identity service sets them).
	 */
	public void testSingleSignOnAccountIsSetOnlyWithItsKerberosPassword() throws Exception
	{
		// JVM-wide Kerberos settings. They must be set before the calls below and remain set after
		// the test.
		System.setProperty("java.security.krb5.kdc", settings.getProperty("LDAP_HOST"));
		System.setProperty("java.security.krb5.realm", settings.getProperty("KRB5_REALM"));
		String account = settings.getProperty("DIRECTORY_USERS").split(",")[0];
		try
		{
			identity.setSingleSignonCredentials(session, account, encrypt("wrong"));
			fail("Kerberos accepted a wrong password");
		}
		catch (EspException expected)
		{
			// A password Kerberos rejects comes back as the InvalidCredentials fault code, and no
			// account is kept.
			assertEquals(FaultCode.InvalidCredentials.toString(), expected.getMessage());
		}
		identity.setSingleSignonCredentials(session, account, encrypt(settings.getProperty("DIRECTORY_USER_PASSWORD")));
		assertEquals(account, identity.getSingleSignonAccountName(session));
		assertNotNull(SingleSignonManager.getAuthenticator());
		// An empty account with a null password clears both the account and the authenticator.
		identity.setSingleSignonCredentials(session, "", null);
		assertNull(SingleSignonManager.getAuthenticator());
	}

	/**
	 * Rebuilds the server's RSA public key from a hexadecimal modulus and a decimal exponent. It
	 * encrypts the UTF-8 bytes with PKCS#1 v1.5 padding and Base64-encodes the result. That
	 * padding limits the input to the modulus length minus 11 bytes, for example 245 bytes for a
	 * 2048-bit key.
	 */
	private static String encrypt(String password) throws Exception
	{
		KeySpecification key = PKEUtils.getPublicKeySpecification();
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
			new RSAPublicKeySpec(new BigInteger(key.getModulusBase16(), 16), new BigInteger(key.getExponent()))));
		return Base64.encodeBytes(cipher.doFinal(password.getBytes("UTF-8")));
	}
}
