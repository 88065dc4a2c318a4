/*
 * Stands in for a directory connection: its connect and disconnect methods do nothing, queries
 * return null or fixed values, and it reports an Active Directory connection that is never
 * connected. Static members decide once per JVM, from a system property, whether the mock service
 * is enabled; if it is, they register one hostname so callers can recognize mock hosts.
 */
package dalveza.esp.core.identity.mock;

import dalveza.esp.core.identity.IdentityServiceConnectionIF;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.util.CoreServiceLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;

/**
 * The mockIdentityServiceConnection only exists for the purpose of simulating lots of users and groups.  It is NOT intended to be a full-fledged mock connection class.
 */
public class MockIdentityServiceConnection implements IdentityServiceConnectionIF {
    /**
     * Read only on the first call to isMockIdentityServiceEnabled.
     */
    public static String MOCK_SERVICE_ENABLED_PROPERTY = "dalveza.mock.identity.service.enabled";

    public static String MOCK_SERVICE_HOSTNAME = "esp.mock.identity.service";
    /**
     * Null means the property has not been checked yet; after the first check the answer is
     * cached, so later changes to the property have no effect.
     */
    public static Boolean mockIdentityServiceEnabled = null;
    /**
     * Filled only when the service is enabled; the null check under the lock means the hostname is
     * added at most once.
     */
    public static List<String> validMockHostnames = new ArrayList<String>();

    private IdentityServiceDescription desc;

    public MockIdentityServiceConnection(IdentityServiceDescription serviceDesc) {
        desc = serviceDesc;
    }

    public static synchronized boolean isMockIdentityServiceEnabled() {
        if (null == mockIdentityServiceEnabled) {
            String property = System.getProperty(MOCK_SERVICE_ENABLED_PROPERTY);
            CoreServiceLog.info("Checking property dalveza.mock.identity.service.enabled: " + property);
            // Any letter case of "true" enables the mock; a missing property or any other value
            // disables it.
            if (null != property && property.equalsIgnoreCase("true")) {
                mockIdentityServiceEnabled = Boolean.TRUE;
                validMockHostnames.add(MOCK_SERVICE_HOSTNAME);
            } else {
                mockIdentityServiceEnabled = Boolean.FALSE;
            }
        }
        return mockIdentityServiceEnabled;
    }


    /**
     * Exact, case-sensitive match against the registered names; a null hostname, or a disabled
     * service, gives false.
     */
    public static boolean isMockIdentityServiceHostname(String hostname) {
        if (isMockIdentityServiceEnabled() && null != hostname) {
            return validMockHostnames.contains(hostname);
        }
       return false;
    }


    public void anonymousConnect() throws Exception {
    }


    public void connect() throws Exception {
    }


    public void connectAs(String principal, String credential) throws Exception {

    }


    public void connectCramMd5As(String principal, String credential) throws Exception {

    }


    public void connectDigestMd5As(String principal, String credential) throws Exception {

    }


    public void disconnect() throws Exception {
    }


    public NamingEnumeration<SearchResult> fetchByDN(String dn, String[] restrictAttrs, Integer searchScope) throws Exception {
        CoreServiceLog.warn("Invocation of fetchByDN() on MockIdentityServiceConnection - returning null.");
        return null;
    }


    public IdentityServiceDescription getDesc() {
        return desc;
    }


    /**
     * Reports Active Directory, so callers that branch on directory type take that path, which
     * matches the fixed search base returned below.
     */
    public boolean isActiveDirectory() {
        return true;
    }


    /**
     * Stays false even after connect, since no connection is ever made.
     */
    public boolean isConnected() {
        return false;
    }


    public boolean isOpenDirectory() {
        return false;
    }


    public String queryActiveDirectoryLDAPForDefaultSearchBase() throws Exception {
        return "mock-default-search-base";
    }


    public Map<String, Collection<String>> queryForRootDSEAttributes() throws Exception {
        return null;
    }


    public String resolveOpenDirectoryUserDN(String uid) throws Exception {
        return uid;
    }


    /**
     * Returns null instead of an empty enumeration, so callers must check for null before
     * iterating.
     */
    public NamingEnumeration<SearchResult> search(String searchBaseDN, String searchFilter, String[] restrictAttrs, Integer searchScope) throws Exception {
        CoreServiceLog.warn("Invocation of search() on MockIdentityServiceConnection - returning null.");
        return null;
    }


    public boolean isMockConnection() {
        return true;
    }

} // end class MockIdentityServiceConnection
