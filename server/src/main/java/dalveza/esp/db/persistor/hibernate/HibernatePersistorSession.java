/*
 * Builds the single SessionFactory lazily on first request and returns the same instance
 * afterwards. The synchronized getter keeps two concurrent first calls from building two
 * factories. Connection settings come either from system properties or from the server datasource,
 * and in each case the dialect is derived from a driver name.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.ConnectionStringFormat;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.common.HibernateSession;
import dalveza.esp.preferences.EspPreferenceKeys;
import dalveza.esp.preferences.PreferencesManager;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Builds the session factory once from the ESP mappings. In the server the connections come
 * from the PortfolioDB datasource; when the system property hibernate.connection.url is set
 * (tests, tools) the hibernate.connection.* system properties are used instead.
 */
public class HibernatePersistorSession extends HibernateSession
{
	public static final String DATASOURCE = "java:jboss/datasources/PortfolioDB";
	public static final String MAPPINGS = "dalveza/esp/db/persistor/hibernate/esp.hbm.xml";

	private SessionFactory sessionFactory;

	public HibernatePersistorSession(PersistorIF persistor)
	{
		super(persistor);
	}

	public synchronized SessionFactory getSessionFactory()
	{
		if (sessionFactory == null)
		{
			Configuration cfg = new Configuration().addResource(MAPPINGS);
			String url = System.getProperty("hibernate.connection.url");
			String dialect;
			// The presence of the URL property alone selects direct connections. Without a driver
			// property the PostgreSQL driver is assumed, and user and password default to empty.
			if (url != null)
			{
				String driver = System.getProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
				cfg.setProperty("hibernate.connection.driver_class", driver);
				cfg.setProperty("hibernate.connection.url", url);
				cfg.setProperty("hibernate.connection.username", System.getProperty("hibernate.connection.username", ""));
				cfg.setProperty("hibernate.connection.password", System.getProperty("hibernate.connection.password", ""));
				// Here the dialect follows the driver class actually configured. The datasource
				// branch below has no driver at hand and derives the dialect from a preference
				// instead.
				dialect = ConnectionStringFormat.getDialectForSpecificDriver(driver);
			}
			else
			{
				cfg.setProperty("hibernate.connection.datasource", DATASOURCE);
				// The datasource names no driver, so the dialect is taken from the default
				// dbDriverName preference.
				dialect = ConnectionStringFormat.getDialectForDriver(
					new PreferencesManager().getDefaultPreference(EspPreferenceKeys.dbDriverName));
			}
			cfg.setProperty("hibernate.dialect", dialect);
			// No second-level cache is configured, so every session reads entities from the
			// database.
			cfg.setProperty("hibernate.cache.use_second_level_cache", "false");
			// the entities carry no Bean Validation constraints
			cfg.setProperty("javax.persistence.validation.mode", "none");
			sessionFactory = cfg.buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * Evicts every cached entity and collection of the factory.
	 */
	public void clearSecondLevelCache() throws PersistenceException
	{
		// Each call goes through getSessionFactory, so clearing also builds the factory if none
		// exists yet.
		getSessionFactory().getCache().evictEntityRegions();
		getSessionFactory().getCache().evictCollectionRegions();
		getSessionFactory().getCache().evictQueryRegions();
	}
}
