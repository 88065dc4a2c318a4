/*
 * Reads every authentication identity through the permissions query interface and returns them as
 * an array.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;

import java.util.Set;

/**
 * Get all authentication identities.
 */
public class GetAuthIdentitiesTransaction extends EspTransaction {

    public GetAuthIdentitiesTransaction(PersistorIF persistor, Credentials creds) throws PersistenceException {
        super(persistor, creds);
    }

    public AuthenticationIdentity[] doTransaction() throws PersistenceException {
        Set<AuthenticationIdentity> idents = this.persistor.getPermissionsQueriesIF().getAllAuthenticationIdentities(this.creds);
        // The array is sized to the set, so toArray fills it in place; its order is whatever the
        // set's iterator gives, so callers should not rely on it.
        return idents.toArray(new AuthenticationIdentity[idents.size()]);
    }
}
