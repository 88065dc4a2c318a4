/*
 * Declares the connection contract the delegate works against, so the LDAP-backed connection and a
 * mock connection can be swapped. It covers connect variants that bind with different mechanisms,
 * connection state, raw searches returning JNDI result enumerations, and queries for the rootDSE,
 * the default search base and an OpenDirectory user DN.
 */
package dalveza.esp.core.identity;

import java.util.Collection;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

public interface IdentityServiceConnectionIF
{
	public IdentityServiceDescription getDesc();	

	public boolean isActiveDirectory();
	public boolean isOpenDirectory();
	/**
	 * The LDAP implementation returns false here.
	 */
	public boolean isMockConnection();
	
	// Connection methods.
	public void anonymousConnect() throws Exception;
	public void connect() throws Exception;
	public void connectAs(String principal, String credential) throws Exception;
	public void connectCramMd5As(String principal, String credential) throws Exception;
	public void connectDigestMd5As(String principal, String credential) throws Exception;
	public boolean isConnected();
	public void disconnect() throws Exception;
	
	// General search methods.
	public NamingEnumeration<SearchResult> search(String searchBaseDN, String searchFilter, String[] restrictAttrs, Integer searchScope)
		throws Exception;
	public NamingEnumeration<SearchResult> fetchByDN(String dn, String[] restrictAttrs, Integer searchScope)
		throws Exception;
	
	public String queryActiveDirectoryLDAPForDefaultSearchBase()
		throws Exception;
	public Map<String, Collection<String>> queryForRootDSEAttributes()
		throws Exception;
	public String resolveOpenDirectoryUserDN(String uid)
		throws Exception;
}
