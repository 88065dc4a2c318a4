/*
 * Gives every manager transaction the persistor it works through and the credentials its calls
 * pass along; subclasses read both protected fields in their doTransaction.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.dto.Credentials;

/**
 * Base of the manager transactions. Each subclass takes its input in the constructor and does
 * its work in its own doTransaction(), inside the caller's persistor transaction.
 */
public abstract class EspTransaction {
    protected PersistorIF persistor;

    protected Credentials creds;

    /**
     * With this constructor creds stays null.
     */
    public EspTransaction(PersistorIF persistor) {
        this.persistor = persistor;
    }

    public EspTransaction(PersistorIF persistor, Credentials creds) {
        this(persistor);
        this.creds = creds;
    }
}
