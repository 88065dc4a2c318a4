/*
 * Tests the SessionFactory singleton through a session's life: creation and seat counting,
 * validation, expiry after the inactivity time, invalidation, and a shortened per-session timeout.
 * A static block sets the inactivity preference to 1500 before the factory is first loaded, which
 * keeps the waits to one or two seconds, and every test ends with its sessions expired or
 * invalidated, since all of them share the one instance.
 */
package dalveza.portfolio.session;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.preferences.PreferencesManager;

import junit.framework.TestCase;

/**
 * A session's life: created, validated, timed out after the inactivity time the
 * session.inactivity.timeout preference sets, and invalidated.
 */
public class SessionFactoryTest extends TestCase {

	static {
		// read once, when SessionFactory is first loaded
		new PreferencesManager().addDefaultPreference("session.inactivity.timeout", "1500");
	}

	/**
	 * The class's static block runs before any instance field is set, so the preference is in
	 * place when getInstance first loads the factory.
	 */
	private SessionFactory factory = SessionFactory.getInstance();

	public void testSessionTimesOutAfterThePreferredInactivity() throws Exception {
		assertEquals(1500, factory.getDefaultSessionTimeout());
		int seats = factory.getSeatCount();
		String id = factory.newSession("Alice", "hash", SessionFactory.SessionType.Regular);
		// A Regular session takes one seat; the count is compared with the one taken before, not
		// with a fixed number.
		assertEquals(seats + 1, factory.getSeatCount());
		factory.validate(id);
		// The name comes back lower-cased: "Alice" is stored as "alice".
		assertEquals("alice", factory.getUserNameForSessionId(id));
		assertEquals(id, factory.getCredentialsForSessionId(id).getValueForKey("credentials.esp.loginID"));

		// 1600 ms is past the 1500 ms limit, so validate throws, and the expired session is gone:
		// no user name and its seat freed.
		Thread.sleep(1600);
		try {
			factory.validate(id);
			fail("an expired session must not validate");
		} catch (InvalidCredentialsException expected) {
		}
		assertNull(factory.getUserNameForSessionId(id));
		assertEquals(seats, factory.getSeatCount());
	}

	public void testValidateRestartsTheInactivityTime() throws Exception {
		String id = factory.newSession("bob", "hash", SessionFactory.SessionType.AuthenticatedNonseated);
		// Three waits of 800 ms add up to 2400 ms, past the 1500 ms limit, but each is under it;
		// the session lives only because every validate restarts the time, and a throw would fail
		// the test.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(800);
			factory.validate(id);
		}
		factory.invalidateSession(id);
	}

	public void testInvalidatedSessionIsGone() throws Exception {
		String id = factory.newSession("carol", "hash", SessionFactory.SessionType.Admin);
		// Found though asked for as "CAROL", so the user name is matched without regard to case.
		assertTrue(factory.hasSessionOfType("CAROL", SessionFactory.SessionType.Admin));
		assertTrue(factory.invalidateSession(id));
		// A second invalidation of the same id returns false.
		assertFalse(factory.invalidateSession(id));
		assertFalse(factory.hasSessionOfType("carol", SessionFactory.SessionType.Admin));
		try {
			factory.getSession(id);
			fail("an invalidated session must not be found");
		} catch (InvalidCredentialsException expected) {
		}
		try {
			factory.getSession(null);
			fail("a null session id must be refused");
		} catch (InvalidCredentialsException expected) {
		}
		// of two like logins, invalidating one keeps the other
		String first = factory.newSession("erin", "hash", SessionFactory.SessionType.NonAuthenticated);
		String second = factory.newSession("erin", "hash", SessionFactory.SessionType.NonAuthenticated);
		factory.invalidateSession(second);
		// Of two NonAuthenticated sessions for "erin", the first is still returned after the
		// second is invalidated.
		assertEquals(first, factory.getNonAuthenticatedSession("erin"));
		factory.invalidateSession(first);
	}

	public void testSessionTimeoutMayOnlyShorten() throws Exception {
		// A null password hash is accepted for a Regular session.
		SessionFactory.Session session = factory.getSession(factory.newSession("dave", null, SessionFactory.SessionType.Regular));
		try {
			// The timeout is given in seconds: 2 s is 2000 ms, above the 1500 ms preference, so it
			// is refused, as is 0; 1 s is taken and read back as 1000 ms.
			session.setInactivityTimeout(2);
			fail("a timeout above the preferred one must be refused");
		} catch (dalveza.portfolio.util.DamEspException expected) {
		}
		try {
			session.setInactivityTimeout(0);
			fail("a timeout of zero must be refused");
		} catch (dalveza.portfolio.util.DamEspException expected) {
		}
		session.setInactivityTimeout(1);
		assertEquals(1000, session.getInactivityTimeout());
		factory.invalidateSession(session.getSessionId());
	}
}
