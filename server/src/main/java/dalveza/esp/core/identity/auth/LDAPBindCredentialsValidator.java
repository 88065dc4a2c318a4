package dalveza.esp.core.identity.auth;

import dalveza.esp.core.identity.IdentityServiceConnection;
import dalveza.esp.core.identity.IdentityServiceConnectionIF;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.query.IdentityServiceLDAPQueries;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.InvalidCredentialsException;

/**
 * Validate a given set of LDAP bind credentials against an identity service. An LDAP bind
 * is attempted with the principal and password and if successful, the credentials are
 * verified to represent a valid identity.
 */
public class LDAPBindCredentialsValidator
{
	
	/**
	 * Null until setConnection is called; validateLdapBind refuses to run without it.
	 */
	protected IdentityServiceConnection connection ;
	
	/**
	 * Set the connection to use in the bind authentication attempt.
	 * 
	 * @param c Connection to use for bind authentication attempt.
	 */
	public void setConnection(IdentityServiceConnection c){
		connection = c ;
	}
	
	/**
	 * @return The internal reference to the <code>IdentityServiceConnection</code> set using
	 * <code>setConnection(IdentityServiceConnection c)</code> or otherwise. May return null
	 * if no connection has been set.
	 */
	public IdentityServiceConnectionIF getConnection(){
		return connection ;
	}
	
	/**
	 * @param creds Credentials received from user agent; may or may not include password
	 *                
	 * @return true if possibly credential received represents ldap bind
	 */
	public static boolean hasLdapBindCredential(Credentials creds){
		boolean result = false ;
		
		if (creds != null){
			// Only checks that the key is present, so an empty password still returns true;
			// validateLdapBind rejects it later.
			result = creds.hasValueForKey("credentials.esp.password");
		}
		
		return result ;
	}
	
	
	/**
	 * @param creds Credentials received from user agent; may or may not include password
	 * @param user  Entity to associate with the indicated credentials; may be null
	 * @throws InvalidCredentialsException
	 */
	public void validateLdapBind(Credentials creds, Entity user) throws InvalidCredentialsException {
		// be strict about some things: need non-null creds and established connection to be strict
		if (creds == null){
			// Caller errors raise unchecked exceptions rather than InvalidCredentialsException,
			// and the tests depend on these exact types.
			throw new IllegalArgumentException("Credentials object must be non-null to be validated");
		}
		
		if (connection == null){
			throw new IllegalStateException("A valid IdentityServiceConnection must be set before validating credentials with this class");
		}
		
		// an empty password would result in an unauthenticated bind
		String credential = creds.getValueForKey("credentials.esp.password");
		if (credential == null || credential.length() == 0){
			// Uses the same message as a failed bind, so callers cannot tell the two cases apart.
			throw new InvalidCredentialsException("LDAP bind authentication failed");
		}
		
		//connect
		try {
			// Connecting first lets the Active Directory lookup below use the same connection.
			connection.connect();
		} catch (Exception e) {
			throw new InvalidCredentialsException("Failed to connect to LDAP server", e);
		}
		
		// get username and password
		String principal = (user != null) ? user.getAttributeValueString("dam.user.ssoPrincipal") : null;
        // The ssoPrincipal attribute is used only when it is present and the server is not Open
        // Directory; otherwise the login name is used.
        if (principal == null || principal.length() == 0 || connection.isOpenDirectory()) {
        	 principal = creds.getValueForKey("credentials.esp.user.name");
        	 if (connection.isActiveDirectory()) {
        		String userPrincipalName = null;
        		try {
        			IdentityServiceQueryResultItem userAccount = IdentityServiceLDAPQueries.queryForLdapUserByAccountName(principal, connection);
        			userPrincipalName = userAccount.getAttributeValue("userPrincipalName");
        		} catch (Exception e){
        			CoreServiceLog.error("Unable to query for user [" + principal + "]", e);
        		}
            	if (null != userPrincipalName) {
            		CoreServiceLog.debug("userPrincipalName=" + userPrincipalName);
                	principal = userPrincipalName;
            	} else {
            		principal += "@" + connection.getDesc().getKerberosRealm();
            	}
            }
        }
        try {
			connection.connectAs(principal, credential);
		} catch (Exception e) {
			CoreServiceLog.debug(e.getMessage(), e);
			// Bind details go only to the debug log; the caller sees a fixed message.
			throw new InvalidCredentialsException("LDAP bind authentication failed");
		} finally {
			// Disconnects whether the bind succeeded or failed. Errors while disconnecting are
			// logged and never replace the bind outcome.
			if (connection.isConnected()) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					CoreServiceLog.warn("An error occurred when closing the LDAP Bind connection used for authentication", e);
				}
			}
		}
	}
}
