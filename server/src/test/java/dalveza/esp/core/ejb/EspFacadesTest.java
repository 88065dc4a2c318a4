/*
 * Calls SystemFacade, EntityFacade and DomainFacade directly, without a container, after setUp
 * resets the datastore and starts ChangesManager. Each bean gets a proxy SessionContext that only
 * records setRollbackOnly in a field of the test. Checks against the database open their own
 * transaction through PersistorFactory and roll it back after reading. adminSession opens a real
 * login session from a loopback address, whose ID the facades accept in place of a password check.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.util.EspTestDatastore;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.manager.transaction.LoginTransaction;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.LicenseCountExceededException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;

import javax.ejb.SessionContext;

import junit.framework.TestCase;

/**
 * The ESP session beans run their facade methods as the container would call them, on a datastore
 * cleaned and refilled from the product's scripts. The server is unlicensed (SerialNumber refuses
 * every serial), so only local clients log in.
 */
public class EspFacadesTest extends TestCase
{
	/**
	 * JUnit makes a new instance for each test method, so this starts false in every test and,
	 * once set by the proxy, is never cleared.
	 */
	private boolean rollbackOnly;

	/** Stands in for the container's context: records setRollbackOnly, answers null otherwise. */
	private SessionContext sessionContext = (SessionContext) Proxy.newProxyInstance(
		getClass().getClassLoader(), new Class[] { SessionContext.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if ("setRollbackOnly".equals(method.getName()))
				{
					rollbackOnly = true;
				}
				// Every other method gets null, so one with a primitive return type would throw
				// NullPointerException when the proxy's answer is unboxed.
				return null;
			}
		});

	public void setUp() throws Exception
	{
		EspTestDatastore.prepare();
		// as the server's start does
		ChangesManager.getInstance().startup();
	}

	public void testSystemFacadeRefusesRemoteLoginUnlicensedAndLetsLocalClientInAndOut() throws Exception
	{
		SystemFacade facade = new SystemFacade();
		facade.setSessionContext(sessionContext);
		Credentials admin = adminSession();
		try
		{
			// A non-loopback address counts as a remote client; besides the exception, the refusal
			// must mark the transaction for rollback.
			facade.login(admin, client("10.1.2.3"));
			fail("an unlicensed server must refuse a remote client");
		}
		catch (LicenseCountExceededException expected)
		{
		}
		assertTrue(rollbackOnly);

		String loginId = facade.login(admin, client("127.0.0.1"));
		Credentials session = Credentials.getAdministratorCreds();
		session.addOrReplaceAttribute(new Attribute("credentials.esp.loginID", loginId));
		facade.logout(session);
		PersistorIF persistor = PersistorFactory.getPersistor();
		persistor.getTransactionIF().beginTransaction();
		// Logout must have removed the session; the check reads in its own transaction, rolled
		// back since it only reads.
		assertNull(persistor.getCrudIF().readLoginSession(loginId, session));
		persistor.getTransactionIF().rollbackTransaction();
	}

	public void testSystemFacadeUpdatesAnExistingAuthIdentity() throws Exception
	{
		SystemFacade facade = new SystemFacade();
		facade.setSessionContext(sessionContext);
		AuthenticationIdentity identity = new AuthenticationIdentity();
		identity.setIdentity("administrator");
		identity.setCredential("changed");
		// The identity named administrator already exists, so this call updates its credential
		// instead of adding a new identity.
		facade.updateAuthIdentities(adminSession(), new AuthenticationIdentity[] { identity });
		PersistorIF persistor = PersistorFactory.getPersistor();
		persistor.getTransactionIF().beginTransaction();
		assertEquals("changed", persistor.getCommonQueriesIF().getCredentialForIdentity("administrator", true));
		persistor.getTransactionIF().rollbackTransaction();
	}

	public void testEntityFacadeAddsQueriesAndDeletesAnEntity() throws Exception
	{
		Credentials session = adminSession();
		EntityFacade facade = new EntityFacade();
		facade.setSessionContext(sessionContext);
		Entity group = new Entity();
		group.setEntityDef("esp.group");
		group.addAttribute(new Attribute("esp.group.name", "editors"));

		Entity added = (Entity) facade.addEntities(Collections.singleton(group), session).iterator().next();
		Entity[] found = facade.queryForEntities(session, new Query("esp.group").eq("esp.group.name", "editors").toQueryTerm(),
			Query.makeReturnTemplate(true, false), null);
		assertEquals(1, found.length);
		// The entity found by name must carry the GUID that addEntities gave it.
		assertEquals(added.getGUID(), found[0].getGUID());

		facade.deleteEntities(Collections.singleton(found[0]), session);
		// After deletion the same query must count zero, returned as a Long.
		assertEquals(Long.valueOf(0), facade.queryForCount(session, new Query("esp.group").eq("esp.group.name", "editors").toQueryTerm(), null));
	}

	public void testDomainFacadeListsTheCoreDomain() throws Exception
	{
		DomainFacade facade = new DomainFacade();
		facade.setSessionContext(sessionContext);
		// Only esp.core is asked for, so exactly one domain is expected back.
		Collection<?> domains = facade.getDomains(new String[] { "esp.core" }, adminSession());
		assertEquals(1, domains.size());
		assertEquals("esp.core", ((Domain) domains.iterator().next()).getName());
	}

	private LoginSession client(String machineIP)
	{
		LoginSession clientInfo = new LoginSession();
		clientInfo.setMachineIP(machineIP);
		clientInfo.setMachineUUID("machine-1");
		return clientInfo;
	}

	/**
	 * The administrator's credentials with the login ID of a session opened on this machine.
	 * The beans then skip the password check, which needs the dam.user entity of the product
	 * domain.
	 */
	private Credentials adminSession() throws Exception
	{
		Credentials session = Credentials.getAdministratorCreds();
		PersistorIF persistor = PersistorFactory.getPersistor();
		persistor.getTransactionIF().beginTransaction();
		// The login transaction is committed, not rolled back, so the facades, which run their own
		// transactions, can see the session.
		String loginId = new LoginTransaction(persistor, client("127.0.0.1"), session).doTransaction();
		persistor.getTransactionIF().commitTransaction();
		session.addOrReplaceAttribute(new Attribute("credentials.esp.loginID", loginId));
		return session;
	}
}
