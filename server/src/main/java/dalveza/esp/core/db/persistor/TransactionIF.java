/*
 * EntityManager begins a transaction before each operation and then calls exactly one of commit or
 * rollback in a finally block.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;

/**
 * The persistor's thread-bound transaction; calls may nest.
 */
public interface TransactionIF
{
	public void beginTransaction()
		throws PersistenceException;

	public void commitTransaction()
		throws PersistenceException;

	public void rollbackTransaction()
		throws PersistenceException;
}
