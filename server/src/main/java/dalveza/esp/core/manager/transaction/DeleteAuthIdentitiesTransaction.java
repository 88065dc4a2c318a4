/*
 * Deletes each given authentication identity through the CRUD interface, passing the whole object
 * and the caller's credentials, in array order.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;

/**
 * Delete authentication identities, found by their identity name.
 */
public class DeleteAuthIdentitiesTransaction extends EspTransaction {
    private AuthenticationIdentity[] authIdentities;

    public DeleteAuthIdentitiesTransaction(PersistorIF persistor, AuthenticationIdentity[] authIdentities, Credentials creds) throws PersistenceException {
        super(persistor, creds);
        this.authIdentities = authIdentities;
    }

    public void doTransaction() throws PersistenceException {
        // Unlike AddAuthIdentitiesTransaction, this loop has no null check, so callers must pass
        // an array, even an empty one.
        for (AuthenticationIdentity ai: this.authIdentities) {
            this.persistor.getCrudIF().deleteAuthenticationIdentity(ai, this.creds);
        }
    }
}
