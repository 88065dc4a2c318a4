/*
 * Hands out Hibernate sessions and JDBC connections taken from the persistor's session factory,
 * along with per-thread contexts. The constructor opens a fallback session, which getSession and
 * getConnection use whenever the persistor has no current session. threadInit opens a separate
 * session wrapped in a private context object, and threadCleanup closes the session inside such an
 * object, so callers must pass back exactly what threadInit returned.
 */
package dalveza.esp.db.persistor;

import dalveza.esp.core.db.persistor.ConnectionProviderIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.db.exception.PersistenceException;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class ConnectionProvider implements ConnectionProviderIF {
    
    /**
     * This session is opened in the constructor and used only as a fallback; it is never the
     * session of a thread context.
     */
    Session session = null;

    public ConnectionProvider() throws PersistenceException {
        session = PersistorFactory.getPersistor().getSessionIF().getSessionFactory().openSession();
    }
    
    
	public Connection getConnection() {
	    // The current session's connection is preferred; the provider's own session is used only
	    // when there is no current session or that connection is null.
	    Connection connection = getSession().connection();
	    if (null == connection) {
            connection = session.connection();
        }
	    return connection;
	}
    
    public Session getSession() {
        // The local variable shadows the field, which is why the fallback reads this.session.
        Session session = PersistorFactory.getPersistor().getSessionIF().getCurrentSession();
        if (null == session) {
            session = this.session;
        }
        return session;
    }
		
	/**
	 * Acquires a new context object that can be used in future operations on a thread.
	 */
	public Object threadInit() throws SQLException {
	    
	    Object returnObject = null;

	    SessionFactory sessionFactory = null;
	    // Any failure while reaching the session factory is rethrown as an SQLException that
	    // carries the original cause, so callers only see SQLException.
	    try {
            sessionFactory = PersistorFactory.getPersistor().getSessionIF().getSessionFactory();
        } catch (Exception e) {
            SQLException sqlException = new SQLException("Unable to initialize hibernate SessionFactory");
            sqlException.initCause(e);
            throw sqlException;
        }
        if ( null == sessionFactory) {
            throw new SQLException("Unable to initialize hibernate SessionFactory");
        }

        Session session = null;
        try {
            session = sessionFactory.openSession();
        } catch (Exception e) {
            SQLException sqlException = new SQLException("Unable to open new hibernate Session");
            sqlException.initCause(e);
            throw sqlException;
        }
        if (null == session) {
            throw new SQLException("Unable to open new hibernate Session");
        }
        // Callers receive the context only as an Object; because HibernateContext is private, the
        // only use for it is to hand it back to threadCleanup.
        returnObject = new HibernateContext(session);

	    return returnObject;
	}
		
	/**
	 * Finishes up operations by the given context object after it has completed operations
	 * on this thread.
	 */
	public void threadCleanup(Object context) throws SQLException {
	    // Anything other than a HibernateContext from threadInit, including null, is ignored
	    // without error.
	    if (null != context && context instanceof HibernateContext) {
            HibernateContext hibernateContext = (HibernateContext)context;
            if (null != hibernateContext.getSession()) {
                try {
                    hibernateContext.getSession().close();
                } catch (Exception e) {
                    SQLException sqlException = new SQLException("Unable to close hibernate Session");
                    sqlException.initCause(e);
                    throw sqlException;
                }
            }
        }
	}
    
    private class HibernateContext {
        private Session session = null;
        HibernateContext (Session session) {
            this.session = session;
        }
        public Session getSession () {
            return this.session;
        }
    }
}
