/*
 * Creates one authentication identity per array element through the CRUD interface using the
 * caller's credentials, and returns nothing.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;

/**
 * Store new authentication identities (login name and password hash).
 */
public class AddAuthIdentitiesTransaction extends EspTransaction {
    private AuthenticationIdentity[] authIdentities;

    public AddAuthIdentitiesTransaction(PersistorIF persistor, AuthenticationIdentity[] authIdentities, Credentials creds) throws PersistenceException {
        super(persistor, creds);
        this.authIdentities = authIdentities;
    }

    public void doTransaction() throws PersistenceException {
        // SystemManager allows null: nothing is added.
        if (this.authIdentities == null) return;
        // Identities are created one at a time in array order; if one create throws, the loop
        // stops and the later elements are not attempted.
        for (AuthenticationIdentity ai: this.authIdentities) {
            this.persistor.getCrudIF().createAuthenticationIdentity(ai, this.creds);
        }
    }
}
