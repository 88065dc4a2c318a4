/*
 * Tests CredentialsHandler with a null persistor, so only checks that fail before any database
 * access are exercised. The constructor builds credentials with a user name, a login ID and a
 * group name. Each failure test then replaces the attributes with a set missing one of them, and
 * expects InvalidCredentialsException. Any other exception fails the test.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.EspTestCase;
import dalveza.esp.util.UUID;

public class CredentialsHandlerTest extends EspTestCase {
	
	/**
	 * Shared by all methods; each failure test overwrites its attributes before calling the
	 * handler.
	 */
	private Credentials creds = new Credentials();
	
	public CredentialsHandlerTest () {
		super();
		
		Attribute[] attrs = new Attribute[] {
				new Attribute("credentials.esp.user.name", "user"),
				new Attribute("credentials.esp.loginID", new UUID().toString()),
				new Attribute("credentials.esp.group.name", "group")
		};
		creds.setAttributes(attrs);
	}
	
	/**
	 * Every listed outcome is accepted, so this method asserts nothing beyond the absence of other
	 * exceptions.
	 */
	public void DISABLED_testVerifyCredentialsAndLoginIDSuccess () {
		try {
			CredentialsHandler.verifyCredentialsAndLoginID(creds, null);
			
		} catch (InvalidCredentialsException e) {
			
		} catch (ConcurrencyException e) {}
		
		catch(IllegalArgumentException e) {
		}
	}
	
	public void testVerifyCredentialsAndLoginIDFailures () {
		
		Attribute[] attrs = new Attribute[] {
				new Attribute("credentials.esp.loginID", new UUID().toString()),
				new Attribute("credentials.esp.group.name", "group")
		};
		creds.setAttributes(attrs);
		
		try {
			// Any InvalidCredentialsException passes, whether it comes from a missing-attribute
			// check or from failing to load the validator, so this does not show which check
			// fired.
			CredentialsHandler.verifyCredentialsAndLoginID(creds, null);
			
		} catch (InvalidCredentialsException e) {
		} catch (Exception e) {
			fail();
		}
		
		attrs = new Attribute[] {
				new Attribute("credentials.esp.user.name", "user"),
				new Attribute("credentials.esp.loginID", new UUID().toString())
		};
		creds.setAttributes(attrs);
		
		try {
			CredentialsHandler.verifyCredentialsAndLoginID(creds, null);
			
		} catch (InvalidCredentialsException e) {
		} catch (Exception e) {
			fail();
		}
		
		// The third case drops only the login ID.
		attrs = new Attribute[] {
				new Attribute("credentials.esp.user.name", "user"),
				new Attribute("credentials.esp.group.name", "group")
		};
		creds.setAttributes(attrs);
		
		try {
			CredentialsHandler.verifyCredentialsAndLoginID(creds, null);
			
		} catch (InvalidCredentialsException e) {
		} catch (Exception e) {
			fail();
		}
	}
	
	public void DISABLED_testVerifyCredentialsSuccess () {
		try {
			CredentialsHandler.verifyCredentials(creds, null);
			
		} catch (PersistenceException e) {}
		
		catch(IllegalArgumentException e) {
		}
	}
		
	public void testVerifyCredentialsFailures () {
		Attribute[] attrs = new Attribute[] {
				new Attribute("credentials.esp.loginID", new UUID().toString()),
				new Attribute("credentials.esp.group.name", "group")
		};
		creds.setAttributes(attrs);
		
		// verifyCredentials throws for the missing user name before the persistor is used, so the
		// null persistor is never reached.
		try {
			CredentialsHandler.verifyCredentials(creds, null);
			
		} catch (InvalidCredentialsException e) {
		} catch (Exception e) {
			fail();
		}
		
		attrs = new Attribute[] {
				new Attribute("credentials.esp.user.name", "user"),
				new Attribute("credentials.esp.loginID", new UUID().toString())
		};
		creds.setAttributes(attrs);
		
		// The missing group name is rejected next, also before the cache or the persistor is
		// consulted.
		try {
			CredentialsHandler.verifyCredentials(creds, null);
			
		} catch (InvalidCredentialsException e) {
		} catch (Exception e) {
			fail();
		}
	}
}
