/*
 * Server-wide persistence helpers reached through the persistor; most take the caller's
 * credentials, while getNumCountableSeats, truncateChangelist, reapSeats, cleanDatabase(boolean),
 * getDBEngine and cullEvents act without them.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.core.manager.ChangelistTransactionOptions;
import dalveza.esp.db.exception.ConcurrencyException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.InvalidCredentialsException;

import java.util.Date;

/**
 * Server-wide helpers: seats, server ids, the change list, database cleaning and error checks.
 */
public interface UtilsIF
{
	public int getNumCountableSeats(String clientType)
		throws PersistenceException;

	public String getServerUUID(Credentials creds)
		throws PersistenceException;

	public String getDatastoreUUID(Credentials creds)
		throws PersistenceException;

	public boolean isA(Entity e, String entityDefName, Credentials creds)
		throws PersistenceException;

	/**
	 * Both read their selection from ChangelistTransactionOptions, whose pivot fields pick which
	 * change entries are read or deleted.
	 */
	public Change[] getChanges(ChangelistTransactionOptions options, Credentials creds)
		throws PersistenceException;

	public void deleteChanges(ChangelistTransactionOptions options, Credentials creds)
		throws PersistenceException;

	public void truncateChangelist(int size)
		throws PersistenceException;

	/**
	 * Integer results, not int, so the type allows a null return.
	 */
	public Integer getLatestChangeNumber(Credentials creds)
		throws PersistenceException;

	public Integer getTotalChangeCount(Credentials creds)
		throws PersistenceException;

	/**
	 * Two overloads: one authorised by credentials, one with an insertDomains flag and no
	 * credentials.
	 */
	public void cleanDatabase(Credentials creds)
		throws PersistenceException;

	public void cleanDatabase(boolean insertDomains)
		throws PersistenceException;

	public int reapSeats(Date date)
		throws PersistenceException;

	public void reapAllSeats(Credentials credentials)
		throws PersistenceException;

	/**
	 * EntityManager calls this for an untrusted operation that loads no ACLs.
	 */
	public void verifyCredentialsAndLoginID(Credentials credentials)
		throws InvalidCredentialsException, PersistenceException;

	/**
	 * Returns a plain Object; only the engine name call declares PersistenceException.
	 */
	public Object getDBEngine();

	public String getDBEngineName()
		throws PersistenceException;

	/**
	 * Throws a ConcurrencyException when the exception may succeed on retry.
	 */
	public void isRetryableException(Exception exception)
		throws ConcurrencyException, InternalDatabaseException;

	public void cullEvents()
		throws PersistenceException;
}
