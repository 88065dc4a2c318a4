/*
 * Stores each AccessControl in the given array through the persistor's CRUD interface under the
 * caller's credentials, and returns what the store hands back for each one. The constructor only
 * keeps the inputs, and doTransaction does all the work with one create call per element.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Credentials;

/**
 * Add a list of AccessControl objects.
 */
public class AddAccessControlsTransaction extends EspTransaction {
    private AccessControl[] acs;

    public AddAccessControlsTransaction(PersistorIF persistor, AccessControl[] acs, Credentials creds) throws PersistenceException {
        super(persistor, creds);
        this.acs = acs;
    }

    /**
     * @return the stored AccessControls, in input order.
     * @exception PersistenceException
     */
    public AccessControl[] doTransaction() throws PersistenceException {
        // The CRUD interface is fetched once and reused for every element.
        CrudIF crudIF = this.persistor.getCrudIF();
        AccessControl[] ret = new AccessControl[this.acs.length];

        for (int i = 0; i < this.acs.length; i++) {
            // Index i of the result matches index i of the input, so for three controls ret[2] is
            // what the store returned for acs[2].
            ret[i] = crudIF.createAccessControl(this.acs[i], this.creds);
        }
        return ret;
    }
}
