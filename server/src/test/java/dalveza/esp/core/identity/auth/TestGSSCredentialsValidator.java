/*
 * Checks that a new GSSCredentialsValidator starts with no context, and that establishContext
 * rejects null and empty Credentials with InvalidCredentialsException.
 */
package dalveza.esp.core.identity.auth;

import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.EspTestCase;

public class TestGSSCredentialsValidator extends EspTestCase {

	/*
	 * Constructor 
	 */
	public void testConstructor(){
		GSSCredentialsValidator validator = new GSSCredentialsValidator();
		assertNotNull(validator);
		// getContext returns the field that only establishContext assigns, so a new validator
		// reports null.
		assertNull(validator.getContext());
	}
	
	/*
	 * establishContext(Credentials creds)
	 */
	public void testEstablishContext_nullCredentials(){
		GSSCredentialsValidator validator = new GSSCredentialsValidator();
		boolean caughtExpectedException = false;
		try{
			validator.establishContext(null);
		} catch (InvalidCredentialsException e){
			caughtExpectedException = true;
		}
		assertTrue(caughtExpectedException);
	}
	
	public void testEstablishContext_emptyCredentials(){
		GSSCredentialsValidator validator = new GSSCredentialsValidator();
		boolean caughtExpectedException = false;
		try{
			// An empty Credentials has no gssapi-context value. Every exception inside
			// establishContext's try is rethrown as InvalidCredentialsException, and a context
			// that is not established ends the same way, so this passes whichever step fails.
			validator.establishContext(new Credentials());
		} catch (InvalidCredentialsException e){
			caughtExpectedException = true;
		}
		assertTrue(caughtExpectedException);
	}

}
