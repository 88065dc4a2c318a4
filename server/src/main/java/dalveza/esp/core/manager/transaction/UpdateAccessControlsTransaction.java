package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Credentials;

/**
 * Update a list AccessControl objects.
 */
public class UpdateAccessControlsTransaction extends EspTransaction {
    private AccessControl[] acs;

    /**
     * Constructor for UpdateAccessControlsTransaction.
     *
     * @param persistor
     * @param acs
     * @param creds
     * @exception PersistenceException.
     * @exception IllegalArgumentException, if acs is null or empty.
     */
    public UpdateAccessControlsTransaction(PersistorIF persistor, AccessControl[] acs, Credentials creds) throws PersistenceException {
        super(persistor, creds);

        // Null or empty input fails at construction, so doTransaction always has at least one
        // element.
        if( acs == null) throw new IllegalArgumentException( "acs input param is null");
        if( acs.length == 0) throw new IllegalArgumentException( "acs input param is empty");

        this.acs = acs;
    }

    /**
     * @exception PersistenceException
     */
    public void doTransaction() throws PersistenceException {
        CrudIF crudIF = this.persistor.getCrudIF();

        // loop through list updating each AccessControl
        for (int i = 0; i < this.acs.length; i++) {
            // Elements are processed in array order. An exception from the update or from the
            // permset lookup after it stops the loop, leaving later elements unprocessed.
            AccessControl ac = this.acs[i];

                // Each element is updated before its subject is looked up as an esp.permset, so a
                // failing lookup comes after that element's update.
                crudIF.updateAccessControl(ac, this.creds);
                
                // look up the subject as a permset by its guid
                this.persistor.getCommonQueriesIF().getEntityForGuid( "esp.permset", this.acs[i].getSubject(), Query.makeReturnTemplate(false, false), true,   this.creds);
        }
    }
}
