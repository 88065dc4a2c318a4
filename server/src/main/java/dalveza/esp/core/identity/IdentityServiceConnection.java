/*
 * Wraps one JNDI LdapContext bound to the directory described by an IdentityServiceDescription,
 * and runs searches against it. Each connect method builds a fresh environment from the
 * description (provider URL, referral following, SSL when useLdaps is set) and creates an
 * InitialLdapContext. bindConnection then swaps in principal, credential, mechanism and optional
 * SASL realm, and calls reconnect so the server actually checks the bind. The context field is the
 * only connection state: search, fetchByDN and the rootDSE queries all use it, so a connect call
 * must come first. The rootDSE helpers search the empty base DN at object scope to read
 * server-wide attributes such as namingContexts.
 */
package dalveza.esp.core.identity;

import dalveza.esp.core.util.CoreServiceLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class IdentityServiceConnection implements IdentityServiceConnectionIF
{
	/**
	 * Read on every connect for the URL, SSL flag, service type, login DN, credential and Kerberos
	 * realm.
	 */
	IdentityServiceDescription desc;
	/**
	 * Live context, or null before any connect and after disconnect; every connect method replaces
	 * it, and isConnected tests only this field.
	 */
	private LdapContext context;
	
	public IdentityServiceConnection(IdentityServiceDescription service) { desc = service; }
	public IdentityServiceDescription getDesc() { return desc; }
	/**
	 * Returns the field as it is, so callers get null when no connect has happened.
	 */
	public LdapContext getContext() throws NamingException { return context; }
	
	public boolean isActiveDirectory() { return desc.isServiceTypeActiveDirectory(); }
	public boolean isOpenDirectory() { return desc.isServiceTypeOpenDirectory(); }
	
	//##################################################################
	//## Connection.
	//##################################################################
	public void anonymousConnect() throws Exception { connectAs(null, null); }
	
	/**
	 * Binds as the login DN and credential held in the description, which the delegate fills
	 * either from storage or from the caller.
	 */
	public void connect() throws Exception
	{
		connectAs(desc.getLoginDN(), desc.getCredential());
	}
	
	/**
	 * The type tests compare different strings ignoring case, so the CRAM-MD5 attempt runs just
	 * for OpenDirectory services. Any failure there is logged at debug level and swallowed, and
	 * the method falls back to a fresh context with a simple bind. Exceptions from that simple
	 * bind reach the caller.
	 */
	public void connectAs(String principal, String credential) throws Exception
	{
		// Closing first keeps a repeated connect from leaving the previous context open.
		if ( isConnected() ) { disconnect(); }
		
		boolean md5connectionSuccess = false;
		try {
			if ( ! desc.isServiceTypeActiveDirectory() && desc.isServiceTypeOpenDirectory() )
			{
				connectCramMd5As(principal, credential);
				// Reaching this line means bindConnection returned, so reconnect accepted the
				// CRAM-MD5 bind.
				md5connectionSuccess = isConnected();
			}
		} catch (Exception md5ex) {
			CoreServiceLog.debug(md5ex.getMessage(), md5ex);
		}
		
		// Taken for every service that is not OpenDirectory, and whenever the CRAM-MD5 attempt
		// threw.
		if ( ! md5connectionSuccess )
		{
			Hashtable<String,String> env = makeConnectionHashtable();
			// The context is created without credentials; authentication is applied afterwards by
			// bindConnection.
			context = new InitialLdapContext(env, null);
			bindConnection(principal, credential, "simple", null);	
		}
	}
	
	public void connectCramMd5As(String principal, String credential) throws Exception
	{
		Hashtable<String,String> env = makeConnectionHashtable();
		context = new InitialLdapContext(env, null);
		bindConnection(principal, credential, "CRAM-MD5", null);
	}
	
	public void connectDigestMd5As(String principal, String credential) throws Exception
	{
		Hashtable<String,String> env = makeConnectionHashtable();
		context = new InitialLdapContext(env, null);
		// DIGEST-MD5 is the only mechanism given a SASL realm, taken from the description's
		// Kerberos realm; a null or empty realm is simply left out by bindConnection.
		bindConnection(principal, credential, "DIGEST-MD5", getDesc().getKerberosRealm());
	}
	
	/**
	 * Builds the base environment shared by all three connect variants: the JDK LDAP provider,
	 * referral following, and the URL getLdapURL assembles from hostname, port and the LDAPS flag.
	 */
	private Hashtable<String,String> makeConnectionHashtable()
	{
		Hashtable<String,String> env = new Hashtable<String,String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// With follow, the provider chases referrals returned by the server instead of raising
		// them as exceptions.
		env.put(Context.REFERRAL, "follow");
		env.put(Context.PROVIDER_URL, desc.getLdapURL());
		if ( desc.useLdaps )
		{
	        	// Requested in addition to the ldaps scheme that getLdapURL already puts in the
	        	// URL.
	        	env.put(Context.SECURITY_PROTOCOL, "ssl");
		}
		return env;
	}
	
	/**
	 * Replaces the authentication settings on an already-created context and forces a new bind
	 * through reconnect. A null or empty principal, credential, mechanism or realm is left out
	 * entirely, so connectAs(null, null) ends with a simple bind that carries no principal or
	 * credential.
	 */
	private void bindConnection(String principal, String credential, String authMethod, String saslRealm) throws Exception
	{
		// Check status of the context..
		if ( context == null )
		{
			// Every connect method assigns context just before calling here, so this only fires if
			// that order changes.
			throw new IllegalArgumentException("Cannot bind LDAP context before it is connected!");
		}
		
		// Remove any existing authentication elements from the context environment.
		context.removeFromEnvironment(Context.SECURITY_AUTHENTICATION);
		context.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
		context.removeFromEnvironment(Context.SECURITY_CREDENTIALS);
		// Clearing all four keys first means only the values added below take part in the bind.
		context.removeFromEnvironment("java.naming.security.sasl.realm");
		
		// Add principal, credential, authMethod and saslRealm in if they are non-empty.
		if ( (principal != null) && (principal.length() > 0) )
		{
			context.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
		}
		if ( (credential != null) && (credential.length() > 0) )
		{
			context.addToEnvironment(Context.SECURITY_CREDENTIALS, credential);
		}
		if ( (authMethod != null) && (authMethod.length() > 0) )
		{
			context.addToEnvironment(Context.SECURITY_AUTHENTICATION, authMethod);
		}
		if ( (saslRealm != null) && (saslRealm.length() > 0) )
		{
			context.addToEnvironment("java.naming.security.sasl.realm", saslRealm);
		}
		
		if ( CoreServiceLog.isDebugEnabled() )
		{
			CoreServiceLog.debug("IdentityServiceConnection.bindConnection: logging environment for reconnect.");
			
			Hashtable<?,?> env = context.getEnvironment();
			Set<?> keys = env.keySet();
			for( Object key : keys )
			{
				String value = "<unavailable>";
				// The credential entry is logged as <unavailable>, so the password does not reach
				// the debug log; every other environment entry is logged with its value.
				if ( ! "java.naming.security.credentials".equals(key.toString()) )
				{
					value = env.get(key).toString();
				}
				CoreServiceLog.debug(key.toString()+": "+value);
			}
		}		
		
		// Attempt to reconnect to the server (forces server to attempt binding).
		// Reconnect will throw an exception if authentication fails.
		context.reconnect(context.getConnectControls());
	}
	
	/**
	 * Tests only that a context object is held; it does not contact the server, and a context
	 * whose bind threw is still held.
	 */
	public boolean isConnected() { return (context != null); }
	
	public void disconnect() throws Exception
	{
		// Nulling the field after close makes isConnected false, and makes a second call do
		// nothing.
		if ( context != null ) { context.close(); context = null; }
	}
	
	//##################################################################
	//## Search methods.
	//##################################################################
	public NamingEnumeration<SearchResult> search(String searchBaseDN, String searchFilter, String[] restrictAttrs, Integer searchScope)
		throws Exception
	{
		NamingEnumeration<SearchResult> results = null;
		
		SearchControls constraints = new SearchControls();
		// The scope is unboxed here; callers pass SearchControls constants such as OBJECT_SCOPE or
		// SUBTREE_SCOPE.
		constraints.setSearchScope(searchScope);
		// Per JNDI, a null array returns all attributes and an empty array returns none.
		constraints.setReturningAttributes(restrictAttrs);
		
		// Only size-limit and invalid-name failures are logged and turned into a null result;
		// other NamingExceptions propagate. Callers therefore handle both a null return and a
		// thrown exception.
		try {
			results = context.search(searchBaseDN, searchFilter, constraints);
		} catch (SizeLimitExceededException slee) {
			CoreServiceLog.error("ERROR - LDAP search threw SizeLimitExceededException", slee);
		} catch (InvalidNameException ne) {
			CoreServiceLog.error("ERROR - LDAP search threw InvalidNameException", ne);			
		}
		return results;
	}
	
	/**
	 * A presence test on objectClass, which every LDAP entry carries, so the search matches
	 * whatever lies at the base and within the scope.
	 */
	private static final String MATCH_ANY_OBJECT = "(objectClass=*)";
	/**
	 * Reads the entry at dn, or its subtree depending on scope. A DN that does not exist returns
	 * null silently, and a malformed DN returns null after an error log. Size-limit and other
	 * naming errors propagate.
	 */
	public NamingEnumeration<SearchResult> fetchByDN(String dn, String[] restrictAttrs, Integer searchScope)
		throws Exception
	{
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(searchScope);
		constraints.setReturningAttributes(restrictAttrs);

		NamingEnumeration<SearchResult> results = null;
		
		try {
			results = context.search(dn, MATCH_ANY_OBJECT, constraints);
		} catch (NameNotFoundException nnfe) {
			results = null;
		} catch (InvalidNameException ne) {
			CoreServiceLog.error("ERROR - LDAP search threw InvalidNameException", ne);
			results = null;
		}
		return results;	
	}	
	
	//##################################################################
	//## LDAP specific search methods.
	//##################################################################
	private static final String [] LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY = 
	{
		"namingContexts",
		"defaultNamingContext",
		"ldapServiceName",
		"krbName",
		"supportedSASLMechanisms",
		"dNSHostName",
		"dnsHostName"
	};
	/**
	 * Compared against lower-cased values, so a context written DC=corp,DC=local matches too.
	 */
	private static final String FIRST_DC_MATCHER = "dc=";

	/**
	 * Reads the rootDSE and returns the first namingContexts value starting with dc=, ignoring
	 * case. Example: the values CN=Configuration,DC=corp and DC=corp,DC=local give
	 * DC=corp,DC=local. Returns an empty string when the search yields nothing or no value
	 * qualifies.
	 */
	public String queryActiveDirectoryLDAPForDefaultSearchBase()
	throws Exception
	{
		String defaultSearchBase = "";

		// Find the defaultSearchBase by looking over the value of the initial
		// naming context of the ldap
		NamingEnumeration<SearchResult> results = null;
		
		SearchResult jndiResult = null;
		Attributes jndiAttrs = null;
		Attribute jndiAttr = null;
		String theStringWeHaveBeenLookingFor = null;
		int index = 0;

		results = search(
			"",
			MATCH_ANY_OBJECT,
			LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY,
			SearchControls.OBJECT_SCOPE
		);

		// Only the first result is read; an object-scope search on the empty base returns the
		// single rootDSE entry.
		if ( ( results != null ) && ( defaultSearchBase.length() == 0 ) &&
		     ( results.hasMoreElements() ) )
		{
			jndiResult = (SearchResult)results.next();
			if ( jndiResult != null )
			{
				jndiAttrs = jndiResult.getAttributes();
				jndiAttr  = jndiAttrs.get(
					LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY[0] );
				if ( jndiAttr != null )
				{
					for ( index = 0 ; index < jndiAttr.size() ; index++ )
					{
						theStringWeHaveBeenLookingFor = (String)jndiAttr.get(index);
						if ( ( theStringWeHaveBeenLookingFor != null ) &&
						     ( theStringWeHaveBeenLookingFor.toLowerCase().
							 startsWith( FIRST_DC_MATCHER ) ) )
						{
							defaultSearchBase = theStringWeHaveBeenLookingFor;
							break;
						}
					}
				}
			}
		}

		return defaultSearchBase;
	}
	
	/**
	 * Builds a map from each attribute id the rootDSE returned to the set of its values.
	 * Attributes the server omits are absent from the map, and a null or empty search gives an
	 * empty map. Values go into a HashSet, so duplicates collapse and the server's order is lost.
	 */
	public Map<String, Collection<String>> queryForRootDSEAttributes()
		throws Exception
	{
		Map<String,Collection<String>> rootDseAttrMap = new HashMap<String,Collection<String>>();

		// Collect the values of the requested rootDSE attributes
		NamingEnumeration<SearchResult> jndiResults = search(
			"",
			MATCH_ANY_OBJECT,
			LDAP_ATTR_ROOTDSE_NAMINGCONTEXTS_ARRAY,
			SearchControls.OBJECT_SCOPE
		);

		if ( ( jndiResults != null ) && ( jndiResults.hasMoreElements() ) )
		{
			SearchResult jndiResult = null;
			Attributes jndiAttrs = null;
			NamingEnumeration<String> jndiAttrIds = null;
			String attrId = null;
			Attribute jndiAttr = null;
			int index = 0;
			Collection<String> valueCollection = null;
			
			// next() runs only after a hasMore check, the first time through the test above and
			// later through the break at the loop's end; that break is what actually ends the
			// loop. The attribute-id loop below follows the same pattern.
			for ( jndiResult = jndiResults.next() ; jndiResult != null ; jndiResult = jndiResults.next() )
			{
				jndiAttrs = jndiResult.getAttributes();
				jndiAttrIds = jndiAttrs.getIDs();
				
				if ( ( jndiAttrIds != null ) && ( jndiAttrIds.hasMoreElements() ) )
				{
					for ( attrId = jndiAttrIds.next() ; attrId != null ; attrId = jndiAttrIds.next() )
					{
						jndiAttr  = jndiAttrs.get(attrId);
						if ( jndiAttr != null )
						{
							// An id seen in an earlier result reuses its set, so values from
							// several results merge.
							valueCollection = (Collection<String>)rootDseAttrMap.get(attrId);
							
							// If there is no mapping yet for this attribute
							// then construct the destination collection
							// and add the attribute/collection to the mapping.
							if ( valueCollection == null )
							{
								valueCollection = new HashSet<String>();
								rootDseAttrMap.put(attrId, valueCollection);
							}
							
							// Add each of the attribute's values to the destination
							// collection corresponding to the attribute id.
							for ( index = 0 ; index < jndiAttr.size() ; index++ )
							{
								valueCollection.add( (String)jndiAttr.get(index) );
							}
						}
						
						// If there are no more attributes to process then break
						// out of the enclosing for loop.
						if ( ! jndiAttrIds.hasMore() ) { break; }
					}
				}
				
				// If there are no more SearchResults on the JNDI search 
				// enumeration then break out of the enclosing for loop.
				if ( ! jndiResults.hasMore() ) { break; }
			}
		}

		return rootDseAttrMap;
	}
	
	//##################################################################
	//## OpenDirectory specific search methods.
	//##################################################################
	public String resolveOpenDirectoryUserDN(String uid)
		throws Exception
	{
		// This method assumes that you have correctly authenticated to OpenDirectory
		// with a sufficiently privileged user to search for the requested entity.
		String fqUserDN = null;
	
		// First Query the defaultSearchBase from the LDAPRootDSE by searching with
		// an empty string for the base DN and a "(objectClass=*)" for the filter and
		// requesting the rootDSE's attributes including the namingContexts.
		Map<String, Collection<String>> rootDSE = queryForRootDSEAttributes();
		Collection<String> rootDSEValues = null;
		// Stays empty, so the search starts from the root, when the rootDSE lists no
		// namingContexts.
		String defaultSearchBase = "";
		
		rootDSEValues = (Collection<String>)rootDSE.get("namingContexts");
		if ( ( rootDSEValues != null ) && ( rootDSEValues.size() > 0 ) )
		{
			// The values sit in a HashSet, so with several naming contexts the one picked here
			// does not follow server order.
			defaultSearchBase = (String)rootDSEValues.iterator().next();
		}
		
		// Define a user LDAP filter to find the user's entry by uid.
		StringBuffer strUserFilter = new StringBuffer();
		strUserFilter.append("(&(objectClass=person)(uid=");
		// Escaping keeps characters such as * or ( in the uid from changing the filter; uid jdoe
		// yields (&(objectClass=person)(uid=jdoe)).
		strUserFilter.append(escapeFilterValue(uid));
		strUserFilter.append("))");

		// The DN returned below comes from getNameInNamespace, the full name of the result, not
		// from this attribute's value.
		String[] userAttrs = { "distinguishedName" };
		
		// Query the directory using the defaultSearchBase for the userFilter.
		NamingEnumeration<SearchResult> jndiResults = search(defaultSearchBase,
			strUserFilter.toString(), userAttrs, SearchControls.SUBTREE_SCOPE);
		
		// Keeps the first result with a non-empty DN, and returns null when search returned null
		// or nothing matched.
		if ( jndiResults != null )
		{
			while ( jndiResults.hasMoreElements() )
			{
				SearchResult jndiResult = (SearchResult)jndiResults.next();
				fqUserDN = jndiResult.getNameInNamespace();
				if ( ( fqUserDN != null ) && ( fqUserDN.length() > 0 ) )
				{
					break;
				}
			}
		}
		
		return fqUserDN;
	}
	
	// Escapes the characters that are special inside an LDAP search filter value.
	private static String escapeFilterValue(String value)
	{
		// Null is returned as it is, and StringBuffer.append then writes the text null into the
		// filter.
		if ( value == null ) { return null; }
		StringBuilder buf = new StringBuilder();
		for ( char ch : value.toCharArray() )
		{
			switch ( ch )
			{
				// Each special character becomes a backslash plus its two-digit hex code, so a*b
				// becomes a\2ab. Because characters are handled one at a time, the backslashes
				// added here are not escaped again.
				case '\\': buf.append("\\5c"); break;
				case '*': buf.append("\\2a"); break;
				case '(': buf.append("\\28"); break;
				case ')': buf.append("\\29"); break;
				case '\0': buf.append("\\00"); break;
				default: buf.append(ch);
			}
		}
		return buf.toString();
	}
	
	/**
	 * The delegate picks the mock implementation by hostname instead of this class.
	 */
	public boolean isMockConnection() { return false; }
}
