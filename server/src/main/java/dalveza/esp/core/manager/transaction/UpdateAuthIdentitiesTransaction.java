/*
 * Updates authentication identities through the CRUD interface. Each map key names the identity to
 * change, and its value is the replacement content.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Credentials;

import java.util.Map;

/**
 * Update authentication identities, each keyed by its current identity name.
 */
public class UpdateAuthIdentitiesTransaction extends EspTransaction {
    private Map<String, AuthenticationIdentity> namesToAuthIdents;

    public UpdateAuthIdentitiesTransaction(PersistorIF persistor, Map<String, AuthenticationIdentity> namesToAuthIdents, Credentials creds) throws PersistenceException {
        super(persistor, creds);
        this.namesToAuthIdents = namesToAuthIdents;
    }

    public void doTransaction() throws PersistenceException {
        // Updates follow the map's iteration order, which for a HashMap is unspecified; a failure
        // on one entry stops the loop.
        for (Map.Entry<String, AuthenticationIdentity> entry: this.namesToAuthIdents.entrySet()) {
            this.persistor.getCrudIF().updateAuthenticationIdentity(entry.getKey(), entry.getValue(), this.creds);
        }
    }
}
