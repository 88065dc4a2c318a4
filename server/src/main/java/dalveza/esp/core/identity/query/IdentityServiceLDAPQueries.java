/*
 * Looks up users, groups, OUs and entries of unknown type in an LDAP directory through an
 * IdentityServiceConnectionIF, and turns the JNDI search results into
 * IdentityServiceQueryResultItem objects. Most query methods first check whether the connection is
 * a mock. If it is, they ask the MockData singleton or return null. Otherwise they escape the DN
 * or build an equality filter, call a private helper that runs fetchByDN or search with a fixed
 * attribute list, and convert the first result. Naming and search failures are rethrown as
 * EspException. All members are static, and the shared state is the filter constant and the
 * attribute lists the helpers pass to the directory.
 */
package dalveza.esp.core.identity.query;

import dalveza.esp.core.identity.IdentityServiceConnectionIF;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.mock.MockData;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.EspException;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Has only static members, so callers use it without creating an instance.
 */
public class IdentityServiceLDAPQueries {

    /**
     * Same text that the private fetch helpers below use as the message of the EspException they
     * throw, although they write the literal rather than this constant.
     */
    public static final String IDENTITY_SERVICE_QUERY_EXCEPTION_STRING = "IdentityServiceQueryException";

    /**
     * For an entity that has already been determined to be a Group, and about which no other
     * information is known, get the group and all of its attributes (create the identityServiceLdapQueryItem for it).
     */
    public static IdentityServiceQueryResultItem queryForLdapGroupByDN(String sourceDN, IdentityServiceConnectionIF connection) throws EspException {

        // Stays null when the mock has no match or the directory returns no entry, so a null
        // return means not found rather than an error.
        IdentityServiceQueryResultItem item = null;

        if (connection.isMockConnection()) {
            item = MockData.getSingleton().getMockGroupForDN(sourceDN);
        }
        else {
            // Java unescaping turns the replacement into backslash backslash slash, and the regex
            // engine then inserts one literal backslash before each slash, so cn=Sales/East,dc=x
            // reaches JNDI as cn=Sales\/East,dc=x.
            String jndiEscapedDN = sourceDN.replaceAll("/","\\\\/"); // JNDI doesn't like forward slash in DNs

            // The helper reads with OBJECT_SCOPE, which limits the read to the named entry itself,
            // and asks only for the group attribute list.
            NamingEnumeration<SearchResult> jndiResults = queryForLdapGroup(jndiEscapedDN, connection);

            if (jndiResults != null) {
                try {
                    // Only the first result is converted; any further results are logged and
                    // ignored.
                    if (jndiResults.hasMoreElements()) {
                        // There should be only one result returned for this DN, if any
                        item = IdentityServiceLDAPQueries.createResultItemFromJndiSearchResult(jndiResults.next());

                        if (jndiResults.hasMoreElements())
                            CoreServiceLog.warn("Identity service returned more than one result for DN " + sourceDN);

                    }
                }
                catch (NamingException ne) {
                    // A NamingException from hasMoreElements or next, or from reading attributes
                    // during conversion, is wrapped so that callers see only EspException.
                    throw new EspException("Exception scrolling through search results", ne);
                }
            }
        }

        return item;
    }


    /**
     * Finds a group by an attribute value expected on only one group, searching the whole subtree
     * below the connection's default search base, and returns null when nothing matches. The match
     * value is escaped, but attrName goes into the filter as given, so it must be a valid
     * attribute type.
     */
    public static IdentityServiceQueryResultItem queryForLdapGroupByGloballyUniqueAttribute(String attrName, String attrMatch,
                                                                                            IdentityServiceConnectionIF connection)
            throws EspException
    {
        IdentityServiceQueryResultItem item = null;

        if (connection.isMockConnection()) {
            item = MockData.getSingleton().getMockGroupWithAttribute(attrName, attrMatch);
        }
        else {
            // Builds a single equality filter, so attrName cn with attrMatch R&D (West) gives
            // (cn=R&D \28West\29).
            StringBuffer filterBuf = new StringBuffer();
            filterBuf.append("(");
            filterBuf.append(attrName);
            filterBuf.append("=");
            filterBuf.append(escapeFilterValue(attrMatch));
            filterBuf.append(")");

            // Uses the same group attribute list as the DN lookup, so both paths fill the item
            // with the same kinds of attributes.
            NamingEnumeration<SearchResult> jndiResults = queryForLdapGroupWithFilter(filterBuf.toString(), connection);

            if (jndiResults != null) {
                try {
                    if (jndiResults.hasMoreElements()) {
                        item = createResultItemFromJndiSearchResult(jndiResults.next());

                        if (jndiResults.hasMoreElements()) {
                            CoreServiceLog.warn("Identity service returned more than one result for filter " + filterBuf.toString());
                        }
                    }
                }
                catch (NamingException ne) {
                    throw new EspException("Error scrolling through search results", ne);
                }
            }

        }

        return item;
    }


    /**
     * For an entity that has already been determined to be an OU, and about which no other
     * information is known, get the OU and all of its attributes (create the identityServiceLdapQueryItem for it).
     */
    public static IdentityServiceQueryResultItem queryForLdapOUByDN(String sourceDN, IdentityServiceConnectionIF connection) throws EspException {

        IdentityServiceQueryResultItem item = null;

        // OUs have no mock data, so a mock connection always yields null here.
        if (connection.isMockConnection()) {
            // No mocking for OUs
        }
        else {
            String jndiEscapedDN = sourceDN.replaceAll("/","\\\\/"); // JNDI doesn't like forward slash in DNs

            // queryForLdapOU asks only for the four naming and objectClass attributes, so the
            // returned item carries no membership data.
            NamingEnumeration<SearchResult> jndiResults = queryForLdapOU(jndiEscapedDN, connection);

            if (jndiResults != null) {
                try {
                    if (jndiResults.hasMoreElements()) {
                        // There should be only one result returned for this DN, if any
                        item = IdentityServiceLDAPQueries.createResultItemFromJndiSearchResult(jndiResults.next());

                        if (jndiResults.hasMoreElements())
                            CoreServiceLog.warn("Identity service returned more than one result for DN " + sourceDN);

                    }
                }
                catch (NamingException ne) {
                    throw new EspException("Error scrolling through search results", ne);
                }
            }
        }

        return item;
    }


    /**
     * For an entity that has already been determined to be a user, and for which the DN is known,
     * get the user and all of its attributes (assume that the caller has done the work to verify
     * the full DN).
     */
    public static IdentityServiceQueryResultItem queryForLdapUserByDN(String sourceDN, IdentityServiceConnectionIF connection) throws EspException {

        IdentityServiceQueryResultItem item = null;

        if (connection.isMockConnection()) {
            item = MockData.getSingleton().getMockUserForDN(sourceDN);
        }
        else {
            NamingEnumeration<SearchResult> jndiResults = null;

            String jndiEscapedDN = sourceDN.replaceAll("/","\\\\/"); // JNDI doesn't like forward slash in DNs

            jndiResults = queryForLdapUser(jndiEscapedDN, connection);

            if (jndiResults != null) {
                try {
                    // The entry is accepted only when its full DN equals sourceDN exactly as the
                    // caller passed it (String.equals, so case and spacing must match). Otherwise
                    // a warning is logged and null is returned.
                    if (jndiResults.hasMoreElements()) {
                        // There should be only one result returned for this DN, if any
                        SearchResult jndiResult = jndiResults.next();

                        // Is the returned object the one requested ?
                        if ((jndiResult != null) && (jndiResult.getNameInNamespace().equals(sourceDN))) {
                            // Yes.
                            item = IdentityServiceLDAPQueries.createResultItemFromJndiSearchResult(jndiResult);
                        }
                        else {
                            CoreServiceLog.warn("Identity service did not return object with requested DN - oject may not exist.");
                        }

                        if (jndiResults.hasMoreElements())
                            CoreServiceLog.warn("Identity service returned more than one result for DN " + sourceDN);

                    }
                }
                catch (NamingException ne) {
                    throw new EspException("Error scrolling through search results", ne);
                }
            }
        }

        return item;
    }


    /**
     * Picks the account-name attribute by directory type. On Active Directory, accountName jdoe
     * gives the filter (sAMAccountName=jdoe); on any other directory it gives (uid=jdoe).
     */
    public static IdentityServiceQueryResultItem queryForLdapUserByAccountName(String accountName,
                                                                               IdentityServiceConnectionIF connection)
            throws EspException
    {
        return queryForLdapUserByGloballyUniqueAttribute((connection.isActiveDirectory() ? "sAMAccountName" : "uid"),
                accountName, connection);
    }


    /**
     * Finds a user by an attribute value that should be unique across the directory, searching the
     * subtree under the default search base and returning the user attribute list. It has no DN to
     * compare against, so it accepts the first entry whose DN is non-empty.
     */
    public static IdentityServiceQueryResultItem queryForLdapUserByGloballyUniqueAttribute(String attrName, String attrMatch,
                                                                                           IdentityServiceConnectionIF connection)
            throws EspException
    {
        IdentityServiceQueryResultItem item = null;

        if (connection.isMockConnection()) {
            item = MockData.getSingleton().getMockUserWithAttribute(attrName, attrMatch);
        }
        else {
            NamingEnumeration<SearchResult> jndiResults = null;

            // Same filter shape as the group variant, with attrMatch escaped by escapeFilterValue.
            StringBuffer filterBuf = new StringBuffer();
            filterBuf.append("(");
            filterBuf.append(attrName);
            filterBuf.append("=");
            filterBuf.append(escapeFilterValue(attrMatch));
            filterBuf.append(")");

            try
            {
                // The search runs inline rather than through a helper, so any exception thrown
                // here, not only NamingException, is wrapped without a message text.
                jndiResults = connection.search(connection.getDesc().getDefaultSearchBase(), filterBuf.toString(),
                        userRestrictAttrs, SearchControls.SUBTREE_SCOPE);
            }
            catch (Exception searchExc)
            {
                throw new EspException(searchExc);
            }

            try
            {
                if (jndiResults != null && jndiResults.hasMoreElements())
                {
                    SearchResult jndiResult = jndiResults.next();

                    // An entry with an empty DN is treated as no match and produces only a
                    // warning.
                    if (jndiResult != null && jndiResult.getNameInNamespace().length() > 0)
                    {
                        item = createResultItemFromJndiSearchResult(jndiResult);
                    }
                    else
                    {
                        CoreServiceLog.warn("Identity service did not return object with requested filter - oject may not exist.");
                    }

                    if (jndiResults.hasMoreElements())
                        CoreServiceLog.warn("Identity service returned more than one result for filter " + filterBuf.toString());
                }
            }
            catch (NamingException ne)
            {
                throw new EspException("Error scrolling through search results", ne);
            }

        }

        return item;
    }


    /**
     * Lists users and groups below an OU. When shallow is true it returns only the OU's direct
     * children; when false it returns every match in the subtree. Returns null for a mock
     * connection, and otherwise a collection that may be empty.
     */
    public static Collection<IdentityServiceQueryResultItem> queryForOUChildUserOrGroupItems(String ouDN,
                                                                                             IdentityServiceConnectionIF connection,
                                                                                             boolean shallow)
            throws EspException
    {
        Collection<IdentityServiceQueryResultItem> result = null;

        if (connection.isMockConnection()) {
            // TODO:  no mocking implemented for this yet
            result = null;
        }
        else {
            String jndiEscapedDN = ouDN.replaceAll("/","\\\\/"); // JNDI doesn't like forward slash in DNs

            NamingEnumeration<SearchResult> childResults = queryForOUChildUsersOrGroups(jndiEscapedDN, connection, shallow);

            // Drains every result; entries whose conversion yields null are left out.
            result = convertJndiResultsToItems(childResults);
        }

        return result;
    }

    /**
     * Reads an entry whose kind is not yet known, asking for the union of the user and group
     * attribute lists so either kind comes back complete. Returns null when nothing is found.
     */
    public static IdentityServiceQueryResultItem queryForLdapUnknownByDN(String sourceDN, IdentityServiceConnectionIF connection)
            throws EspException
    {
        IdentityServiceQueryResultItem item  = null;

        if (connection.isMockConnection()) {
            item = MockData.getSingleton().getUnknownItemForDN(sourceDN);
        }
        else {
            String jndiEscapedDN = sourceDN.replaceAll("/","\\\\/"); // JNDI doesn't like forward slash in DNs

            NamingEnumeration<SearchResult> jndiResults = fetchLdapUnknownByDN(jndiEscapedDN, connection);

            if (jndiResults != null) {
                try {
                    if (jndiResults.hasMoreElements()) {
                        // There should be only one result returned for this DN, if any
                        item = createResultItemFromJndiSearchResult(jndiResults.next());

                        if (jndiResults.hasMoreElements())
                            CoreServiceLog.warn("Identity service returned more than one result for DN " + sourceDN);

                    }
                }
                catch (NamingException ne) {
                    throw new EspException("Error scrolling through search results", ne);
                }
            }
        }

        return item;
    }


    /**
     * Copies the entry's full DN and every attribute value into a new item, and returns null for a
     * null search result. A multi-valued attribute becomes several entries with the same id, so a
     * member attribute with three values adds three dto Attributes named member. Attributes with
     * no values are skipped, and each value is stored through toString.
     */
    public static IdentityServiceQueryResultItem createResultItemFromJndiSearchResult(SearchResult jndiResult) throws NamingException
    {

        IdentityServiceQueryResultItem entry = null;

        if (jndiResult != null) {

            entry = new IdentityServiceQueryResultItem();

            entry.setDn(jndiResult.getNameInNamespace());

            Attributes jndiAttrs = jndiResult.getAttributes();

            NamingEnumeration<String> jndiAttrIds = jndiAttrs.getIDs();

            // getIDs covers only the attributes the server returned, which the restrict lists
            // passed to the search limit.
            while (jndiAttrIds != null && jndiAttrIds.hasMoreElements()) {
                String attrId = jndiAttrIds.next();

                Attribute attr = jndiAttrs.get(attrId);

                if (attr == null)
                    continue;

                int numValues = attr.size();

                if (numValues == 0)
                    continue;

                for (int valueIndex = 0; valueIndex < numValues; valueIndex++) {
                    entry.addAttribute(new dalveza.esp.dto.Attribute(attrId,attr.get(valueIndex).toString()));
                }
            }
        }
        return entry;
    }

    /**
     * Drains the whole enumeration into a new ArrayList in the order the server returned the
     * results. An empty enumeration gives an empty list, never null. The enumeration itself must
     * not be null, since hasMoreElements is called on it at once.
     */
    public static Collection<IdentityServiceQueryResultItem> convertJndiResultsToItems(NamingEnumeration<SearchResult> jndiResults)
            throws EspException
    {
        Collection<IdentityServiceQueryResultItem> resultItems = new ArrayList<IdentityServiceQueryResultItem>();

        SearchResult jndiResult = null;

        try {
            while (jndiResults.hasMoreElements()) {
                jndiResult = jndiResults.next();

                IdentityServiceQueryResultItem item = createResultItemFromJndiSearchResult(jndiResult);

                if (item != null)
                    resultItems.add(item);
            }
            return resultItems;
        }
        catch (NamingException ne) {
            throw new EspException("Error scrolling through search results", ne);
        }
    }   // convertJndiResultsToItems()

    // Escapes the characters that would change the structure of an LDAP search filter
    private static String escapeFilterValue(String value)
    {
        if (value == null)
            return null;

        // Each special character becomes a backslash and two hex digits, so a*(b) becomes
        // a\2a\28b\29 and matches only literally. Every other character, including spaces and
        // non-ASCII, passes through unchanged.
        StringBuilder escaped = new StringBuilder(value.length());

        for (char c : value.toCharArray()) {
            switch (c) {
                case '*':  escaped.append("\\2a"); break;
                case '(':  escaped.append("\\28"); break;
                case ')':  escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                case '\\': escaped.append("\\5c"); break;
                default:   escaped.append(c);
            }
        }

        return escaped.toString();
    }

    /**
     * Matches entries with objectClass person that do not also have objectClass computer, plus any
     * entry with objectClass group.
     */
    private static final String USER_OR_GROUP_QUERY = "(|(&(objectClass=person)(!(objectClass=computer)))(objectClass=group))";

    private static final String[] ouChildRestrictAttrs = new String[] {"distinguishedName", "name", "cn", "objectClass",
            // user attributes
            "sAMAccountName", "mail", "memberOf", "userPrincipalName",
            // group attributes
            "groupType", "member"};

    /**
     * Runs the child search rooted at the OU, and returns null for a mock connection.
     */
    private static NamingEnumeration<SearchResult> queryForOUChildUsersOrGroups(String ouDN,
                                                                                IdentityServiceConnectionIF connection,
                                                                                boolean shallow)
            throws EspException
    {
        if (connection.isMockConnection()) {
            return null;
        }
        else {
            NamingEnumeration<SearchResult> result = null;
            try
            {
                // Requests the combined user and group attribute list. ONELEVEL_SCOPE returns only
                // the OU's immediate children, while SUBTREE_SCOPE also walks nested OUs.
                result = connection.search(ouDN, USER_OR_GROUP_QUERY, unknownRestrictAttrs,
                        (shallow ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE));
                return result;
            }
            catch (Exception e) { throw new EspException("IdentityServiceQueryException", e); }
        }
    }

	/**
	 * Naming and objectClass attributes only, so OU reads return no other data.
	 */
	private final static String[] ouRestrictAttrs = {"distinguishedName","name", "cn","objectClass" };

    /**
     * For an entity that has already been determined to be an OU, and for which the DN is known,
     * get the OU and all of its attributes.
     */

    private static NamingEnumeration<SearchResult> queryForLdapOU(final String ouDN, IdentityServiceConnectionIF connection)
            throws EspException
    {
        // queryForLdapOUByDN already handles mock connections before calling here, so this null
        // return covers only other callers.
        if (connection.isMockConnection())
            return null;

        NamingEnumeration<SearchResult> result = null;
        try
        {
            result = connection.fetchByDN(ouDN, ouRestrictAttrs, SearchControls.OBJECT_SCOPE);
            return result;
        }
        catch (Exception e) { throw new EspException("IdentityServiceQueryException", e); }
    }


    /**
     * For an entity that has already been determined to be a group, and for which the DN is known,
     * get the group and all of its attributes.
     */

    private final static String[] groupRestrictAttrs = {"distinguishedName", "name", "cn", "objectClass", "groupType", "member",
			"memberUid", "apple-group-memberguid", "apple-group-nestedgroup", "apple-group-realname"};

    /**
     * Has no mock check of its own; its only caller, queryForLdapGroupByDN, filters mock
     * connections out before calling.
     */
    private static NamingEnumeration<SearchResult> queryForLdapGroup(String groupDN, IdentityServiceConnectionIF connection)
            throws EspException
    {
        NamingEnumeration<SearchResult> result = null;

        try
        {
            result = connection.fetchByDN(groupDN, groupRestrictAttrs, SearchControls.OBJECT_SCOPE);
            return result;
        }
        catch (Exception e) { throw new EspException("IdentityServiceQueryException", e); }
    }


    /**
     * Subtree search from the connection's default search base with the group attribute list; it
     * serves the globally unique attribute lookup.
     */
    private static NamingEnumeration<SearchResult> queryForLdapGroupWithFilter(String filter, IdentityServiceConnectionIF connection) throws EspException {

        NamingEnumeration<SearchResult> result = null;

        try
        {
            result = connection.search(connection.getDesc().getDefaultSearchBase(), filter, groupRestrictAttrs,
                    SearchControls.SUBTREE_SCOPE);
            return result;
        }
        catch (Exception e) { throw new EspException("IdentityServiceQueryException", e); }
    }


    /**
     * For an entity that has already been determined to be a user, and for which the DN is known,
     * get the user and all of its attributes.
     */

    private static final String[] userRestrictAttrs = {"distinguishedName", "name", "cn", "objectClass", "sAMAccountName",
            "mail", "memberOf", "userPrincipalName", "apple-user-mailattribute", "authAuthority", "uid", "apple-generateduid"};

    /**
     * Reads one user entry by DN with the user attribute list, which the attribute search above
     * also requests.
     */
    private static NamingEnumeration<SearchResult> queryForLdapUser(String userDN, IdentityServiceConnectionIF connection)
            throws EspException
    {
        NamingEnumeration<SearchResult>  result = null;

        try
        {
            result = connection.fetchByDN(userDN, userRestrictAttrs, SearchControls.OBJECT_SCOPE);
            return result;
        }
        catch (Exception e) { throw new EspException("IdentityServiceQueryException", e); }
    }


    /**
     * Exactly the union of the group and user lists, so a single read returns whatever either kind
     * needs; the OU child search uses it too.
     */
    private final static String[] unknownRestrictAttrs =
            { "distinguishedName", "name", "cn", "objectClass",	"groupType", "member",
              "sAMAccountName", "mail", "memberOf", "userPrincipalName",
              "memberUid", "apple-group-realname",
              "apple-user-mailattribute", "authAuthority",
              "apple-group-memberguid", "apple-group-nestedgroup",
              "uid", "apple-generateduid" };

    /**
     * Base-object read like the other DN helpers, but with the combined attribute list.
     */
    private static NamingEnumeration<SearchResult> fetchLdapUnknownByDN(final String unknownDN, IdentityServiceConnectionIF connection)
            throws EspException
    {
        NamingEnumeration<SearchResult>  result = null;

        try
        {
            result = connection.fetchByDN(unknownDN, unknownRestrictAttrs, SearchControls.OBJECT_SCOPE);
            return result;
        }
        catch (Exception e) { throw new EspException("IdentityServiceQueryException", e); }
    }


}   // IdentityServiceLDAPQueries
