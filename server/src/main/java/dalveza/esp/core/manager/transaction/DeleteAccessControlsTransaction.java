/*
 * Deletes AccessControl records one at a time by guid through the CRUD interface under the
 * caller's credentials.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;

/**
 * Delete AccessControl objects by guid.
 */
public class DeleteAccessControlsTransaction extends EspTransaction {
    private String[] acGUIDs;

    public DeleteAccessControlsTransaction(PersistorIF persistor, String[] acGUIDs, Credentials creds) throws PersistenceException {
        super(persistor, creds);
        this.acGUIDs = acGUIDs;
    }

    public void doTransaction() throws PersistenceException {
        // Deletes run in array order, and an exception for one guid stops the loop before the
        // rest.
        for (String guid: this.acGUIDs) {
            this.persistor.getCrudIF().deleteAccessControl(guid, this.creds);
        }
    }
}
