/*
 * Creates one HibernatePersistor on first request and returns it to all later callers; the
 * synchronized method keeps concurrent first calls from creating two.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.persistor.hibernate.HibernatePersistor;

/**
 * Hands out the one persistor of the server.
 */
public class PersistorFactory
{
	public enum PersistorType { HIBERNATE_PERSISTOR }

	private static PersistorIF persistor;

	public static PersistorIF getPersistor()
	{
		return getPersistor(PersistorType.HIBERNATE_PERSISTOR);
	}

	public static synchronized PersistorIF getPersistor(PersistorType type)
	{
		if (persistor == null)
		{
			persistor = new HibernatePersistor();
		}
		return persistor;
	}
}
