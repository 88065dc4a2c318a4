/*
 * Common base for the persistor's parts. It keeps the owning persistor and reaches the current
 * session through it, so every part works on the same thread-bound session.
 */
package dalveza.esp.db.persistor.hibernate.common;

import dalveza.esp.core.db.persistor.PersistorIF;

import org.hibernate.Session;

/**
 * Base of the persistor's parts; each keeps a back-reference to the persistor that owns it.
 */
public abstract class HibernateAbstractSubinterface
{
	protected PersistorIF persistor;

	public HibernateAbstractSubinterface(PersistorIF persistor)
	{
		this.persistor = persistor;
	}

	/**
	 * The Hibernate session bound to the calling thread, or null if none is.
	 */
	public Session getCurrentSession()
	{
		return persistor.getSessionIF().getCurrentSession();
	}
}
