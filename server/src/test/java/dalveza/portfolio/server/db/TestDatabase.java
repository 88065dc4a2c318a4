/*
 * Gives DB a JDBI connection to the test database, built from system properties when DB has none.
 */
package dalveza.portfolio.server.db;

import org.skife.jdbi.v2.DBI;

/**
 * Points DB at the test database. In the server DB takes the JNDI datasource; tests have no
 * JNDI, so its DBI is built from the hibernate.connection.* properties the build sets.
 */
public class TestDatabase {

	public static void connect() {
		// Only the first call builds the DBI; later calls keep the existing one.
		if (DB.dbi == null) {
			DB.dbi = new DBI(System.getProperty("hibernate.connection.url"),
				System.getProperty("hibernate.connection.username"), System.getProperty("hibernate.connection.password"));
		}
	}
}
