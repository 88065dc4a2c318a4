/*
 * setUp resets the store and then begins a persistor transaction, and tearDown rolls it back, so
 * nothing a test writes is committed. The tests check four things: the core domain and server ids;
 * login sessions through the login, listing and forced-logout transactions; an access control
 * whose removal and re-adding flips an AclManager check; and a created entity that surfaces in the
 * changelist.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.util.EspTestDatastore;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.AclManager;
import dalveza.esp.core.manager.ChangelistTransactionOptions;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.core.manager.transaction.AddAccessControlsTransaction;
import dalveza.esp.core.manager.transaction.DeleteAccessControlsTransaction;
import dalveza.esp.core.manager.transaction.ForceLogoutsTransaction;
import dalveza.esp.core.manager.transaction.GetLoginSessionsTransaction;
import dalveza.esp.core.manager.transaction.LoginTransaction;
import dalveza.esp.core.util.CacheManager;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.util.UUID;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import junit.framework.TestCase;

/**
 * The ESP store on the local PostgreSQL: each test starts from a datastore cleaned and refilled
 * from the product's scripts, and runs inside one persistor transaction.
 */
public class EspPersistenceTest extends TestCase
{
	/**
	 * GUID of the permission set whose access controls the ACL test searches; it is used exactly
	 * as written.
	 */
	private static final String ADMIN_PERMSET = "C8CDB91A-9998-42C9-9C9B-D23B6D07B68A";

	private PersistorIF persistor;
	private Credentials creds;

	/**
	 * The transaction begins only after prepare has reset the store and the administrator
	 * credentials are loaded, so it wraps just the test body that tearDown rolls back.
	 */
	public void setUp() throws Exception
	{
		persistor = PersistorFactory.getPersistor();
		EspTestDatastore.prepare();
		creds = Credentials.getAdministratorCreds();
		persistor.getTransactionIF().beginTransaction();
	}

	public void tearDown() throws Exception
	{
		persistor.getTransactionIF().rollbackTransaction();
	}

	public void testScriptsCreateCoreDomainAndIds() throws Exception
	{
		Collection<?> domains = persistor.getDomains(new String[] { "esp.core" }, creds, false);
		assertEquals(1, domains.size());
		// The esp.core domain must come back exactly once, with seven entity definitions.
		assertEquals(7, ((Domain) domains.iterator().next()).getEntityDefs().length);
		assertTrue(UUID.isValidUUID(persistor.getUtilsIF().getServerUUID(creds)));
		// Both ids must exist, and the server UUID must differ from the datastore UUID.
		assertFalse(persistor.getUtilsIF().getServerUUID(creds).equals(persistor.getUtilsIF().getDatastoreUUID(creds)));
		persistor.getPermissionsQueriesIF().assertUserInGroup("administrator", "esp.default.all-users", creds);
	}

	public void testLoginListAndForceLogout() throws Exception
	{
		LoginSession clientInfo = new LoginSession();
		clientInfo.setMachineIP("10.1.2.3");
		clientInfo.setMachineUUID("machine-1");
		String loginId = new LoginTransaction(persistor, clientInfo, creds).doTransaction();

		Attribute[] byLogin = { new Attribute("credentials.esp.loginID", loginId) };
		// Filtering on the credentials.esp.loginID attribute narrows the listing to the session
		// the login transaction just returned.
		Set<LoginSession> sessions = new GetLoginSessionsTransaction(persistor, byLogin, creds).doTransaction();
		assertEquals(1, sessions.size());
		assertEquals("administrator", sessions.iterator().next().getUserShortName());
		// The single new login must be the only countable seat.
		assertEquals(1, persistor.getUtilsIF().getNumCountableSeats(null));

		new ForceLogoutsTransaction(persistor, new String[] { loginId }, creds).doTransaction();
		// A null filter lists every session, so an empty set shows the forced logout removed the
		// only one.
		assertTrue(new GetLoginSessionsTransaction(persistor, null, creds).doTransaction().isEmpty());
	}

	public void testAccessControlDeleteAndAddDecideTheCheck() throws Exception
	{
		AclManager aclManager = new AclManager(persistor);
		assertTrue(aclManager.isActionAllowed(creds, Integer.valueOf(18)));

		AccessControl forceLogouts = null;
		// Scans the permission set's controls for the one with action number 18 and keeps a copy
		// of the last match. The copy outlives the delete below and is added back later.
		for (AccessControl acl : persistor.getPermissionsQueriesIF().getAccessControlsForSubjects(Collections.singleton(ADMIN_PERMSET), creds))
		{
			if (acl.getActionInt().intValue() == 18)
			{
				forceLogouts = new AccessControl(acl);
			}
		}
		new DeleteAccessControlsTransaction(persistor, new String[] { forceLogouts.getGUID() }, creds).doTransaction();
		// The acl cache family is invalidated after each change; otherwise isActionAllowed could
		// answer from the result cached by the earlier check.
		CacheManager.getInstance().invalidateFamily("acl");
		assertFalse(aclManager.isActionAllowed(creds, Integer.valueOf(18)));

		// GUID and primary key are cleared, so the add transaction receives the control without
		// the deleted row's identity.
		forceLogouts.setGUID(null);
		forceLogouts.setPrimaryKey(null);
		new AddAccessControlsTransaction(persistor, new AccessControl[] { forceLogouts }, creds).doTransaction();
		CacheManager.getInstance().invalidateFamily("acl");
		assertTrue(aclManager.isActionAllowed(creds, Integer.valueOf(18)));
	}

	public void testEntityChangesCommitToChangelist() throws Exception
	{
		ChangesManager changes = ChangesManager.getInstance();
		// The manager is started before the entity is created. commit followed by persistChanges
		// then writes the recorded change where getChanges can read it.
		changes.startup();
		Entity group = new Entity();
		group.setEntityDef("esp.group");
		group.addAttribute(new Attribute("esp.group.name", "editors"));
		persistor.getCrudIF().createEntity(group, creds);
		changes.commit();
		changes.persistChanges();

		Change[] read = persistor.getUtilsIF().getChanges(new ChangelistTransactionOptions(), creds);
		// The first change read must belong to the new group, and its number must equal the latest
		// change number.
		assertEquals(group.getGUID(), read[0].getEntityGuid());
		assertEquals(Integer.valueOf(read[0].getChangeNumber()), persistor.getUtilsIF().getLatestChangeNumber(creds));
		// Asking for EDITORS with the case-sensitive option set to false must still find the group
		// stored as editors.
		assertEquals("editors", persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("esp.group", "esp.group.name",
			"EDITORS", null, new Attribute[] { new Attribute("query.option.case-sensitive", "false") }, creds).getAttributeValueString("esp.group.name"));
	}
}
