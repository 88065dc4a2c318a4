/*
 * Looks up login sessions by login ID, by user name, or both, using the common query interface.
 * The constructor sorts the match criteria into two sets by attribute name and rejects any other
 * name. doTransaction then runs one query per non-empty set and merges the results, or fetches all
 * sessions when both sets are empty.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;

import java.util.HashSet;
import java.util.Set;

/**
 * Get the login sessions that match the criteria: login ids under "credentials.esp.loginID",
 * user names under "credentials.esp.user.name". No criteria means all sessions.
 */
public class GetLoginSessionsTransaction extends EspTransaction {
    /**
     * Sets drop duplicate criteria values, so a login ID given twice is queried once.
     */
    private Set<String> loginIDs = new HashSet<String>();

    private Set<String> userNames = new HashSet<String>();

    public GetLoginSessionsTransaction(PersistorIF persistor, Attribute[] matchCriteria, Credentials creds) throws PersistenceException {
        super(persistor, creds);

        if (matchCriteria != null) {
            for (Attribute attr: matchCriteria) {
                if (attr.getName().equals("credentials.esp.loginID")) {
                    loginIDs.add(attr.getValue());
                } else if (attr.getName().equals("credentials.esp.user.name")) {
                    userNames.add(attr.getValue());
                } else {
                    // Unknown keys fail at construction, before any query runs.
                    throw new IllegalArgumentException("Condition '" + attr.getName() + "' is not a valid login session key.");
                }
            }
        }
    }

    public Set<LoginSession> doTransaction() throws PersistenceException {
        CommonQueriesIF queries = this.persistor.getCommonQueriesIF();

        // A null or empty criteria array leaves both sets empty and ends up here.
        if (loginIDs.isEmpty() && userNames.isEmpty()) {
            return queries.getAllLoginSessions(this.creds);
        }
        // Results are joined as a union, not an intersection: a login-ID criterion and a user-name
        // criterion for different users return the sessions of both.
        Set<LoginSession> ret = new HashSet<LoginSession>();
        if (!loginIDs.isEmpty()) {
            ret.addAll(queries.getLoginSessionsForGuids(loginIDs, this.creds));
        }
        if (!userNames.isEmpty()) {
            ret.addAll(queries.getLoginSessionsForUserNames(userNames, this.creds));
        }
        return ret;
    }
}
