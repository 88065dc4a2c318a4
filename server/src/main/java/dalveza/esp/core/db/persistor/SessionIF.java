/*
 * Hibernate access for the persistor: the session factory, a replaceable session for the current
 * thread, flushing, and clearing of the first and second level caches, plus the SQL dialect in
 * use.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;

/**
 * The session factory and the Hibernate session bound to the current thread.
 */
public interface SessionIF
{
	public SessionFactory getSessionFactory();

	public Session getCurrentSession();

	public void setCurrentSession(Session session);

	public void flushCurrentSession()
		throws PersistenceException;

	public void clearFirstLevelCache()
		throws PersistenceException;

	public Dialect getDialect();

	public void clearSecondLevelCache()
		throws PersistenceException;
}
