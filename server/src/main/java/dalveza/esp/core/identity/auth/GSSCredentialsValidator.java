package dalveza.esp.core.identity.auth;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.Base64;

import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Validate an incoming Kerberos ticket and associated Dalveza SSO user account. 
 */
public class GSSCredentialsValidator
{  	
	/**
	 * Read only by logEnvironment, which logs whatever value is set for these three properties,
	 * including null when one is unset.
	 */
	public static final String JAVA_KRB5_REALM_KEY = "java.security.krb5.realm" ;
	public static final String JAVA_KRB5_KDC_KEY = "java.security.krb5.kdc" ;
	public static final String DALVEZA_KRB5_SERVICEPRINCIPAL_KEY = "dalveza.krb5.service-principal" ;
	public static final String JAVA_AUTH_USESUBJECTCREDSONLY = "javax.security.auth.useSubjectCredsOnly";
	/**
	 * Used as the JAAS login configuration entry name in both login paths. The JAAS configuration
	 * must supply an entry for it, or the LoginContext constructor throws LoginException.
	 */
	public static final String JGSS_ACCEPT = "com.sun.security.jgss.accept";
	public static final String EXCEPTION_INVALID_KERBEROS_CONFIG = "InvalidKerberosConfiguration";
	
	/**
	 * Cleared at the start of each establishContext call and assigned as soon as createContext
	 * returns. If acceptSecContext then throws, it can still hold a context that is not
	 * established.
	 */
	GSSContext context;
	
	/**
	 * Determines whether the given credentials contain a complete GSSAPI
	 * context, wrapped as a single, Base64 encoded attribute.
	 * 
	 * @param creds Credentials as they have been received from the user agent.
	 * 
	 * @return True if creds contains a GSSAPI context object key-value pair, false otherwise.
	 */
	public static boolean hasGSSAPIContext(Credentials creds){
		// Must stay the same key that establishContext reads.
		return creds.hasValueForKey("credentials.esp.gssapi-context");
	}
	
	/**
	 * Returns internal reference to established <code>GSSContext</code>
	 * object if <code>establishContext</code> has successfully completed.
	 * 
	 * @return Established context object, or null
	 */
	public GSSContext getContext(){
		return context;
	}
	
	/**
	 * Decodes the appropriate credential attribute and populates the internal
	 * instance variable <code>context</code>
	 * if the decoding and establishment of the context succeeds.
	 * 
	 * @param creds Credentials as received from the user agent
	 * 
	 * @throws InvalidCredentialsException If <code>creds</code>
	 * does not contain a GSSAPI context or if the GSSAPI context establishment step
	 * fails.
	 */
	public void establishContext(Credentials creds) throws InvalidCredentialsException{
		if (creds == null){
			throw new InvalidCredentialsException("Credentials is null");
		}
		
		logEnvironment();
		
		GSSManager manager = GSSManager.getInstance();
		
		// Mechanisms are listed only for debug logging; the null check keeps logging from failing.
		Oid oids[] = manager.getMechs();
		if (oids != null) {
			for (Oid oid : oids) {
				CoreServiceLog.debug("GSSManager supports mechanism: "+oid.toString()); 
			}
		}
		
		// A missing value is not checked here. Any failure from decoding or later steps reaches
		// the caller as InvalidCredentialsException through the catches below. The
		// empty-credentials test depends on this.
		String gssContextString = creds.getValueForKey("credentials.esp.gssapi-context");
		GSSCredential myCred = null;
		// Drops any context left by an earlier call on this instance.
		context = null;
		try {
			byte[] gssContextBytes = Base64.decode(gssContextString);
			LoginContext loginCtx = new LoginContext(JGSS_ACCEPT);
			logLoginContext(loginCtx);
			// Login runs before the service credential is created. Its LoginException falls to the
			// generic catch and is not logged.
			loginCtx.login();
			
			CoreServiceLog.debug( "- creating service GSSCredential");
			// ACCEPT_ONLY with no name requests a default acceptor credential, which can accept
			// contexts but not initiate them.
			myCred = manager.createCredential(GSSCredential.ACCEPT_ONLY);
			CoreServiceLog.debug( "- creating GSSContext");
			context = manager.createContext(myCred);
			CoreServiceLog.debug( "- invoking acceptSecContext");
			// Only one token is processed. Any output token returned here is discarded, so a
			// mechanism needing further rounds ends unestablished and is rejected below.
			context.acceptSecContext(gssContextBytes, 0, gssContextBytes.length);
			CoreServiceLog.debug( "context accepted");
		} catch (GSSException e) {
            // This catch must stay ahead of the generic one. Only GSSAPI failures are logged at
            // error level.
            CoreServiceLog.error("Exception from GSSAPI:",e);
			throw new InvalidCredentialsException("Exception from GSSAPI", e);
		} catch (Exception e) {
			throw new InvalidCredentialsException("Failed to decode and establish context", e);
		}
		
		// Success requires a fully established context, not merely a created one.
		if (context != null && context.isEstablished()) {
			return;
		} else {
			throw new InvalidCredentialsException("Failed to establish GSSAPI context.");
		}		 
	}
	
	/**
	 * Determines whether the principal associated with this instance's established GSSAPI 
	 * context is associated with the given user. 
	 * 
	 * @param user
	 * 
	 * @throws InvalidCredentialsException
	 */
	public void verifyUserAgainstContext(Entity user) throws InvalidCredentialsException
	{
		// Only null is checked. establishContext must have been called first.
		if (context == null)
		{
			throw new InvalidCredentialsException("Unexpected null GSSAPI context - establishContext may not have been called on this instance");
		}
		
		String usesSsoString = user.getAttributeValueString("dam.user.usesSSO") ;
		// The match is case-insensitive, so "TRUE" passes; a missing attribute fails.
		if (usesSsoString == null || !usesSsoString.toLowerCase().equals("true")){
			throw new InvalidCredentialsException("Not an SSO user");
		}
		
		String ssoPrincipalString = user.getAttributeValueString("dam.user.ssoPrincipal") ;
		if (ssoPrincipalString == null || ssoPrincipalString.length() == 0){
			throw new InvalidCredentialsException("User does not have required SSO principal attribute");
		}
		
		GSSName gssUserPrincipal;
		try {
			gssUserPrincipal = context.getSrcName();
		} catch (GSSException gssEx) {
			throw new InvalidCredentialsException("Could not get user name from GSS context", gssEx);
		}
		String userPrincipal = gssUserPrincipal.toString() ;
		if (!userPrincipal.equalsIgnoreCase(ssoPrincipalString)){
			CoreServiceLog.debug("MISMATCH: expected gss user principal: "+userPrincipal+", imported user principal: "+ssoPrincipalString);
			throw new InvalidCredentialsException("Principal name in GSS context does not match user SSO principal attribute");
		}
	}
	
	
	
	/**
	 * Confirm that the server is configured to support Kerberos and that it
	 * can create a valid service credential (that it will use when
	 * validating GSS contexts that contain a user credential). This method
	 * does -not- evaluate the validity of the given credential against a
	 * user account or perform other user account validation -- it only
	 * verifies that the service can create a service credential. 
	 * 
	 * @throws EspException
	 * 	Thrown when it is not possible to successfully log in 
	 * 	or create a service GSSCredential -- 
	 *  server Kerberos support appears to be misconfigured or not established at all.
	 */
	public static void verifyServerConfiguration() throws EspException {
		// Uses the same login and credential steps as establishContext, but without a client
		// token. Exceptions other than LoginException and GSSException propagate unwrapped.
		logEnvironment();
		
		GSSManager manager = GSSManager.getInstance();
		
		LoginContext loginCtx;
		try {
			loginCtx = new LoginContext(JGSS_ACCEPT);
			logLoginContext(loginCtx);
			loginCtx.login();
			
			// create the GSSCredential that will be used by the service
			// to validate incoming contexts.
			manager.createCredential(GSSCredential.ACCEPT_ONLY);
		}
		catch (LoginException lex) {
			throw new EspException(EXCEPTION_INVALID_KERBEROS_CONFIG, lex);
		}
		catch (GSSException gss) {
			throw new EspException(EXCEPTION_INVALID_KERBEROS_CONFIG, gss);
		}		
	}
	
	/**
	 * Logs all Kerberos-specific environment configuration
	 */
	public static void logEnvironment(){
		
	    StringBuffer debugBuf = new StringBuffer();
	    debugBuf.append('\n');
	    debugBuf.append(JAVA_KRB5_REALM_KEY);
	    debugBuf.append(':');
	    debugBuf.append(System.getProperty(JAVA_KRB5_REALM_KEY));
	    debugBuf.append('\n');
	    debugBuf.append(JAVA_KRB5_KDC_KEY);
	    debugBuf.append(':');
	    debugBuf.append(System.getProperty(JAVA_KRB5_KDC_KEY));
	    debugBuf.append('\n');
	    debugBuf.append(DALVEZA_KRB5_SERVICEPRINCIPAL_KEY);
	    debugBuf.append(':');
	    debugBuf.append(System.getProperty(DALVEZA_KRB5_SERVICEPRINCIPAL_KEY));
	    debugBuf.append('\n');
	  
	    CoreServiceLog.debug(debugBuf.toString());
	}
	
	/**
	 * Logs information about <code>LoginContext</code> object and its subject.
	 * @param loginCtx
	 */
	public static void logLoginContext(LoginContext loginCtx) {
		// Null-safe, so callers may log before checking the login result.
		if (loginCtx == null) {
			CoreServiceLog.debug("LoginContext is null");
		} else {
			StringBuffer buf = new StringBuffer();
			buf.append("LoginContext: " + loginCtx.toString());
			Subject subject = loginCtx.getSubject();
			if (subject == null) {
				buf.append("\n...Subject is null");
			} else {
				// log subject and all associated principals
				buf.append("\n...Subject: " + subject.toString());
				Set<Principal> principals = subject.getPrincipals();
				// Defensive check; a null or empty set is reported instead of failing the log
				// call.
				if (principals == null) {
					buf.append("\n...principals set is null");
				} else if (principals.size() == 0) {
					buf.append("\n...principals set is empty");
				} else {
					for (Principal princ : principals) {
						buf.append("\n...Principal: "+princ.getName() + " ("+princ.toString()+")");
					}
				}
			}
			CoreServiceLog.debug(buf.toString());
		}
	}
	
}
