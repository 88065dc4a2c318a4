/*
 * Ends login sessions by deleting each session record, keyed by its login UUID, through the CRUD
 * interface with the caller's credentials.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;

/**
 * Remove the login sessions with the given UUIDs.
 */
public class ForceLogoutsTransaction extends EspTransaction {
    private String[] loginUUIDs;

    public ForceLogoutsTransaction(PersistorIF persistor, String[] loginUUIDs, Credentials creds) throws PersistenceException {
        super(persistor, creds);
        this.loginUUIDs = loginUUIDs;
    }

    public void doTransaction() throws PersistenceException {
        // One delete call is made per UUID in array order; a duplicate UUID is passed to the store
        // each time it appears.
        for (String loginUUID: this.loginUUIDs) {
            this.persistor.getCrudIF().deleteLoginSession(loginUUID, this.creds);
        }
    }
}
