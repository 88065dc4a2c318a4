/*
 * Checks credentials, which are carried as named attributes on a Credentials object, against the
 * persistence layer. getAttribute finds an attribute value by name, and every other check depends
 * on it. verifyCredentials confirms the user and group pairing and caches positive results, and
 * verifyLoginSession ties a login ID to its stored session. checkUsernameAndPassword compares the
 * stored credential of the user's authentication identity with the supplied password, and
 * authenticateLDAPBindCredentials hands off to an LDAP bind validator. verifyCredentialsAndLoginID
 * delegates to a pluggable validator fetched once from ProductImplLookup and kept in a static
 * field.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.db.QueryOptions;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.IdentityServiceConnection;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.auth.LDAPBindCredentialsValidator;
import dalveza.esp.core.util.Cache;
import dalveza.esp.core.util.CacheManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.ProductImplLookup;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CredentialsHandler {

	/**
	 * Set lazily by getValidator and then reused by every later call in the process.
	 */
	private static CredentialsValidationIF validator;
	public interface CredentialsValidationIF {
		public void verifyCredentials(Credentials creds, PersistorIF persistor) throws InvalidCredentialsException, ConcurrencyException;
	}
	
	/**
	 * A null lookup result throws IllegalStateException and leaves the field null, so the next
	 * call tries the lookup again.
	 */
	private static CredentialsValidationIF getValidator() throws Exception{
		if(validator == null){
			validator = (CredentialsValidationIF)ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.CREDENTIALS_VALIDATION);
			if (validator == null) {
				throw new IllegalStateException("Failed to get credentials validator instance");
			}
		}
		return validator;
	}
	
	public static void verifyCredentialsAndLoginID(Credentials credentials, PersistorIF persistor)
		throws InvalidCredentialsException, ConcurrencyException {
		
		CredentialsValidationIF credentialsValidator = null;
		
		try {
			credentialsValidator = getValidator();
			
		} catch (Exception e1) {
			CoreServiceLog.error("Failed to load credentials validator", e1);
			throw new InvalidCredentialsException("Failed to load credentials validator: " + e1.getMessage());
		}
		
		credentialsValidator.verifyCredentials(credentials, persistor);
	}
	
	public static void verifyLoginSession(Credentials credentials, PersistorIF persistor) throws InvalidCredentialsException, ConcurrencyException {
		String userName, loginID;
		
		// User name, group name and a non-empty login ID must all be present; the group name is
		// only tested for presence here, never compared.
		if ((userName = getAttribute("credentials.esp.user.name", credentials)) == null)
			throw new InvalidCredentialsException("Missing user name");
		
		if ((getAttribute("credentials.esp.group.name", credentials)) == null)
			throw new InvalidCredentialsException("Missing group name");
		
		if ((loginID = getAttribute("credentials.esp.loginID", credentials)) == null)
			throw new InvalidCredentialsException("Missing loginID");
		
		if (loginID.length() == 0)
			throw new InvalidCredentialsException("Missing loginID");
		
		LoginSession loginSession;
		
		// ConcurrencyException passes through unchanged so callers can tell it apart; any other
		// persistence failure becomes InvalidCredentialsException.
		try {
			loginSession = persistor.getCrudIF().readLoginSession(loginID, credentials);
			
			if (loginSession == null)
				throw new InvalidCredentialsException("invalid loginID: " + loginID);
			
		} catch (ConcurrencyException e) {
			throw e;
		
		} catch (PersistenceException e) {
			throw new InvalidCredentialsException(e);
		}
		
		// The stored session must belong to the named user, compared without regard to case. For
		// example, a stored 'ADMIN' matches a supplied 'admin'.
		if (!loginSession.getUserShortName().equalsIgnoreCase(userName))
			throw new InvalidCredentialsException("Wrong login session for user " + loginSession.getUserShortName());
		
		// Mark the session as active, if it's not already so.
		if (!loginSession.getIsActive()) {
			// The login time is reset only when an inactive session becomes active, so repeated
			// calls on an active session keep its first time.
			loginSession.setIsActive(true);
			loginSession.setLoginTimeDate(new Date());
		}
	}
	
	public static void verifyCredentials(Credentials credentials, PersistorIF persistor) throws InvalidCredentialsException, ConcurrencyException {
		if (credentials == null)
			throw new IllegalArgumentException("Missing credentials");
		
		String userName, groupName = null;
		
		if ((userName = getAttribute("credentials.esp.user.name", credentials)) == null)
			throw new InvalidCredentialsException("Missing user name");
		
		if ((groupName = getAttribute("credentials.esp.group.name", credentials)) == null)
			throw new InvalidCredentialsException("Missing group name");
		
		// Called once both names are present and before the membership check, so a later
		// membership failure happens after this call.
		credentials.wasVerified(true);
		
		// See if the user/group combo is authorized.
		Cache<Boolean> cache = CacheManager.getInstance().get("db.UserInGroup");
		
		// The key joins user and group with a colon, e.g. 'user:group'. Only successful checks are
		// stored, so a failing pairing is queried again on every call.
		String cacheKey = userName + ":" + groupName;
		Boolean inGroup = cache.get(cacheKey);
		
		if (inGroup == null) {
			try {
				persistor.getPermissionsQueriesIF().assertUserInGroup(userName, groupName, credentials);
			
			} catch (ConcurrencyException e) {
				throw e;
				
			} catch (PersistenceException e) {
				// Any persistence failure from the membership assertion is reported as the user
				// not being in the group.
				throw new InvalidCredentialsException("Invalid Credentials: User not in group.");
			}
			cache.put(cacheKey, true);
		}
	}
	
	public static void checkUsernameAndPassword(Credentials credentials, PersistorIF persistor) throws InvalidCredentialsException {
		String userName, password, caseSensitiveUserName;
		password = null;
		
		if ((userName = getAttribute("credentials.esp.user.name", credentials)) == null)
			throw new InvalidCredentialsException("Missing user name");
		
		password = getAttribute("credentials.esp.password", credentials);
		
		Entity user = null;
//		Get user based on username gleaned from credentials
		
		Entity template = new Entity();
		template.addAttribute(new Attribute("*", ""));
		
		try {
			// The user is found by short name without regard to case. UnknownEntityException is
			// swallowed, so that case falls through to the 'Unknown user' check below.
			user = persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute("dam.user",
					"esp.user.shortname", userName, template,
					QueryOptions.CASE_INSENSITIVE_OPTION,
					credentials);		
		} catch (UnknownEntityException e) {

		} catch (PersistenceException e) {
			throw new InvalidCredentialsException("Failed to retrieve user from database",e);
		}
		
		if (user == null) { 
			throw new InvalidCredentialsException("Unknown user "+userName);
		}

		// From here on the stored spelling of the short name is used, so the identity lookup and
		// the comparison below follow the database's case, not the supplied one.
		caseSensitiveUserName = (String)user.getAttributeValueString("esp.user.shortname");

		try {
		
			Set<String> names = new HashSet<String>();
			names.add(caseSensitiveUserName);
			Set<AuthenticationIdentity> authIds = persistor.getPermissionsQueriesIF().getAuthenticationIdentitiesForNames(names, true, credentials);
			
			if (authIds.size( ) == 0) {// no auth identities found
				throw new InvalidCredentialsException("no authIds for user");
			}
		
			// Only the first identity the set's iterator yields is checked.
			AuthenticationIdentity auth = (AuthenticationIdentity) authIds.iterator().next();

			// now, verify credential
			if(!caseSensitiveUserName.equals(auth.getIdentity())) {
				throw new InvalidCredentialsException("caseSensitiveUserName not equal to auth identity");
			}
			// A stored null credential allows only a missing password, and a stored credential
			// requires an equal supplied one. For example, stored null with no password passes,
			// stored null with password 'x' fails, and stored 'x' with no password fails.
			if(auth.getCredential() == null) {
				if(password != null) { 
					throw new InvalidCredentialsException("auth.getCredential() is null and password is not null");
				}
			} else {
				if(password == null || !credentialMatches(auth.getCredential(), password)) {
					throw new InvalidCredentialsException("auth.getCredential() is not the same as password");
				}
			} 
			
		} catch (PersistenceException e) {
			throw new InvalidCredentialsException(e);
		}
	}
	
	/**
	 * Compares the UTF-8 bytes with MessageDigest.isEqual, whose running time does not depend on
	 * where the first differing byte lies.
	 */
	private static boolean credentialMatches(String expected, String supplied) {
		Charset utf8 = Charset.forName("UTF-8");
		return MessageDigest.isEqual(expected.getBytes(utf8), supplied.getBytes(utf8));
	}
	
	public static void authenticateLDAPBindCredentials(Credentials credentials, IdentityServiceDescription idsvc, Entity user) throws InvalidCredentialsException {

		// A new validator and connection are built for every call; failures come from
		// validateLdapBind as InvalidCredentialsException.
		LDAPBindCredentialsValidator ldapbind = new LDAPBindCredentialsValidator();		
		IdentityServiceConnection ldapconn = new IdentityServiceConnection(idsvc);

		ldapbind.setConnection(ldapconn);

		ldapbind.validateLdapBind(credentials, user);
	
	}

	/**
	 * Returns the value of the first attribute whose name equals attrName exactly, or null when
	 * none matches or the attribute array is null. A null credentials argument throws
	 * NullPointerException.
	 */
	public static String getAttribute(String attrName, Credentials credentials) {
		if (attrName == null)
			throw new IllegalArgumentException();
		
		Attribute[] attributes = credentials.getAttributes();
		
		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) { 
				if (attributes[i].getName().equals(attrName))
					return attributes[i].getValue();
			}
		}
		return null;
	}
}
