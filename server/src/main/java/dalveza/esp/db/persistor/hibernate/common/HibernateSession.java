/*
 * Keeps one Hibernate Session per thread in a ThreadLocal, and flushes or clears it together with
 * its map-mode child session. setCurrentSession must run on a thread before getCurrentSession,
 * flushCurrentSession or clearFirstLevelCache, which otherwise see null. Subclasses supply the
 * SessionFactory and the clearing of the second-level cache.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.db.persistor.SessionIF;
import dalveza.esp.db.exception.PersistenceException;

import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.impl.SessionFactoryImpl;

/**
 * Holds data structures and methods shared by all Hibernate form persistors.
 */
public abstract class HibernateSession extends HibernateAbstractSubinterface
        implements SessionIF {

    /**
     * The Hibernate session bound to the current thread.
     */
    protected ThreadLocal<Session> currentSession;

    public HibernateSession(PersistorIF persistor) {
        super(persistor);
        currentSession = new ThreadLocal<>();
    }

    public abstract SessionFactory getSessionFactory();

    public Session getCurrentSession() {
        return currentSession.get();
    }

    public void setCurrentSession(Session session) {
        currentSession.set(session);
    }

    /**
     * Flushes the POJO session first, then the map-mode session derived from it. On a
     * HibernateException, each violation and retry check on the persistor receives it before it is
     * rethrown.
     */
    public void flushCurrentSession() throws PersistenceException {
        try {
            Session pojoSession = currentSession.get();
            pojoSession.flush();
            Session dynamicSession = pojoSession.getSession(EntityMode.MAP);
            dynamicSession.flush();
        } catch (HibernateException he) {
            persistor.getCrudIF().isUniqueAttributeViolation(he);
            persistor.getCrudIF().isRelationCardinalityViolation(he);
            persistor.getUtilsIF().isRetryableException(he);
            throw he;
        }
    }

    public void clearFirstLevelCache() throws PersistenceException {
        Session pojoSession = currentSession.get();
        pojoSession.clear();
        Session dynamicSession = pojoSession.getSession(EntityMode.MAP);
        dynamicSession.clear();
    }

    /**
     * Requires getSessionFactory to return a SessionFactoryImpl, or the cast fails.
     */
    public Dialect getDialect() {
        return ((SessionFactoryImpl) getSessionFactory()).getDialect();
    }

    public abstract void clearSecondLevelCache() throws PersistenceException;
}
