/*
 * Runs the change-list query inside the HibernateTransaction frame, delegating the work to
 * ChangesManager.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.manager.ChangelistTransactionOptions;
import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;

import org.hibernate.Session;

/**
 * Input: ChangelistTransactionOptions; output: the selected Change[], newest first.
 */
public class GetChangesHibernateTransaction extends HibernateTransaction {

	public GetChangesHibernateTransaction(Credentials creds) {
		super(creds);
	}

	@Override
	protected void doDatabaseTransaction(Session session) throws PersistenceException {
		// The result goes into returnObject for the superclass to hand back; input of any other
		// type fails the cast with ClassCastException.
		returnObject = ChangesManager.getInstance().query((ChangelistTransactionOptions) inputObject);
	}
}
