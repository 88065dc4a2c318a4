/*
 * Exercises LDAPBindCredentialsValidator: the connection setter and getter, detection of the
 * password key, and the order of validateLdapBind's guards. That order is null credentials first,
 * then a missing connection, then a failed connect or bind.
 */
package dalveza.esp.core.identity.auth;

import dalveza.esp.core.identity.IdentityServiceConnection;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.EspTestCase;

public class TestLDAPBindCredentialsValidator extends EspTestCase {
	
	public void testConstructor(){
		LDAPBindCredentialsValidator validator = new LDAPBindCredentialsValidator();
		assertNotNull(validator);
		assertNull(validator.getConnection());
	}
	
	public void testSetConnection(){
		IdentityServiceConnection mockConn = new IdentityServiceConnection( new IdentityServiceDescription() );
		
		LDAPBindCredentialsValidator validator = new LDAPBindCredentialsValidator();
		validator.setConnection(mockConn);
		// getConnection hands back the very object passed to setConnection, so identity rather
		// than equality is asserted.
		assertSame(mockConn, validator.getConnection());
		
		// setConnection does no null check, so clearing the connection this way is allowed and is
		// observable through getConnection.
		validator.setConnection(null);
		assertNull(validator.getConnection());
	}
	
	public void testHasLdapBindCredential(){
		Credentials creds = new Credentials();
		assertFalse( LDAPBindCredentialsValidator.hasLdapBindCredential(creds) ) ;
		
		Attribute passwordAttr = new Attribute("credentials.esp.password", "foo");
		creds.addOrReplaceAttribute(passwordAttr);
		assertTrue( LDAPBindCredentialsValidator.hasLdapBindCredential(creds) ) ;
		
		// hasLdapBindCredential only asks whether the key is present right now, so removing the
		// attribute turns the answer back to false.
		creds.clearAttribute("credentials.esp.password");
		assertFalse( LDAPBindCredentialsValidator.hasLdapBindCredential(creds) ) ;
	}
	
	public void testValidateLdapBindFailureBadConnection(){
		IdentityServiceConnection mockConn = new IdentityServiceConnection( new IdentityServiceDescription() );
		
		LDAPBindCredentialsValidator validator = new LDAPBindCredentialsValidator();
		validator.setConnection(mockConn);
		
		Credentials mockCreds = new Credentials() ;
		// With a null user, validateLdapBind takes the principal from this name attribute. The
		// non-empty password gets past the empty-password guard and on to the connect and bind
		// steps.
		Attribute nameAttr = new Attribute("credentials.esp.user.name", "x" ) ;
		mockCreds.addOrReplaceAttribute(nameAttr);
		Attribute passwordAttr = new Attribute("credentials.esp.password", "y" ) ;
		mockCreds.addOrReplaceAttribute(passwordAttr);
		
		boolean correctExceptionCaught = false;
		try{
			// validateLdapBind rethrows any exception from connect or connectAs as
			// InvalidCredentialsException, so the test relies on one of them failing with a
			// default IdentityServiceDescription.
			validator.validateLdapBind(mockCreds, null) ;
		} catch (InvalidCredentialsException e){
			correctExceptionCaught = true;
		} catch (Exception e2){
			// Any other exception type is only printed and leaves the flag false, so the assertion
			// below fails.
			e2.printStackTrace();
		}
		
		assertTrue(correctExceptionCaught);
	}
	

	public void testValidateLdapBindFailureNullConnection(){
		LDAPBindCredentialsValidator validator = new LDAPBindCredentialsValidator();
		// These credentials are non-null but empty. The connection check throws
		// IllegalStateException before the password is read, so the missing password never
		// matters.
		Credentials mockCreds = new Credentials() ;
		boolean correctExceptionCaught = false;
		
		try{
			validator.validateLdapBind(mockCreds, null) ;
		} catch (IllegalStateException e){
			correctExceptionCaught = true;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
		assertTrue(correctExceptionCaught);
	}
	
	
	public void testValidateLdapBindFailureNullCredentials(){
		LDAPBindCredentialsValidator validator = new LDAPBindCredentialsValidator();
		boolean correctExceptionCaught = false;
		
		try{
			// Both arguments are null, but the credentials check runs first, so
			// IllegalArgumentException wins over the missing-connection IllegalStateException.
			validator.validateLdapBind(null, null) ;
		} catch (IllegalArgumentException e){
			correctExceptionCaught = true;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
		assertTrue(correctExceptionCaught);
	}
	
}
