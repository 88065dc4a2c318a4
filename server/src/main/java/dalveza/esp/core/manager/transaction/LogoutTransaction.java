package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;

/**
 * Logout a user / remove a session
 */
public class LogoutTransaction extends EspTransaction {

    /**
     * Constructor for LogoutTransaction.
     *
     * @param persistor
     * @param creds
     */
    public LogoutTransaction(PersistorIF persistor, Credentials creds) throws PersistenceException {
        super( persistor, creds);
    }

    /**
     * Does the work of the transaction.
     */
    public LoginSession doTransaction() throws PersistenceException {
        // This key is written by LoginTransaction when it creates a new session.
        String loginId = this.creds.getValueForKey( "credentials.esp.loginID");
        // The session is read before deletion so the removed session can still be returned.
        LoginSession loginSession = this.persistor.getCrudIF().readLoginSession(loginId, this.creds);

        this.persistor.getCrudIF().deleteLoginSession( loginId, this.creds);
        return loginSession;
    }
}
