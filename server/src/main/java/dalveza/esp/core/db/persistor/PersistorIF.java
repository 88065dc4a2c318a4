/*
 * Serves as the single entry point to persistence. It hands out the query, CRUD, permission,
 * session, transaction and utility interfaces used elsewhere, for example by EspSessionBean
 * through PersistorFactory.getPersistor().
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;

import java.util.Collection;

import org.hibernate.Session;

public interface PersistorIF
{
	public static final int MAX_DB_STRING_LENGTH = 1024;

	public abstract DefsIF getDefsIF();

	public abstract QueryIF getQueryIF();

	/**
	 * The only accessor that needs a Hibernate Session from the caller; the others take no
	 * arguments.
	 */
	public abstract QueryBuilderIF getQueryBuilderIF(Session session);

	public abstract CommonQueriesIF getCommonQueriesIF();

	/**
	 * @return an object that is able to return common permissions (security) related data.
	 */
	public abstract PermissionsQueriesIF getPermissionsQueriesIF();

	public abstract CrudIF getCrudIF();

	public abstract SessionIF getSessionIF();

	public abstract TransactionIF getTransactionIF();

	public abstract UtilsIF getUtilsIF();

	/**
	 * Returns a raw Collection of the domains for the given guids, with includeDeleted deciding
	 * whether deleted domains are included.
	 */
	public Collection getDomains(String[] domainGuids, Credentials credentials, boolean includeDeleted)
		throws PersistenceException;
}
