/*
 * Runs the change-list deletion inside the HibernateTransaction frame. The session argument goes
 * unused because ChangesManager does the work, and no returnObject is set.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.manager.ChangelistTransactionOptions;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;

import org.hibernate.Session;

/**
 * Input: ChangelistTransactionOptions naming the changes to keep; all others are deleted.
 */
public class DeleteChangesHibernateTransaction extends HibernateTransaction {

	public DeleteChangesHibernateTransaction(Credentials creds, boolean checkCredentials) {
		super(creds, checkCredentials);
	}

	@Override
	protected void doDatabaseTransaction(Session session) throws PersistenceException {
		// The cast requires inputObject to be a ChangelistTransactionOptions; any other type fails
		// with ClassCastException.
		ChangesManager.getInstance().deleteChanges((ChangelistTransactionOptions) inputObject);
	}
}
