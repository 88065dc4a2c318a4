/*
 * Stores default preferences for the PostgreSQL driver, jboss.home and admin.home, writing both
 * homes under java.io.tmpdir first. It then cleans the database through the persistor and
 * invalidates every cache. Each call rewrites the same two files, so the ports stay fixed across
 * calls: 8090 and 8453 in standalone.xml, and 8091 and 8454 for the admin web app.
 */
package dalveza.esp.util;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.util.CacheManager;
import dalveza.esp.preferences.EspPreferenceKeys;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.util.ElasticSearch;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Prepares what the server's start would have in place for tests that run the ESP against the
 * database: the preferences naming the database driver and the host's home, a standalone.xml with
 * the server's socket bindings, the admin web app's server.xml, and a datastore refilled from the
 * product's scripts, without the catalogs' Elasticsearch indexes. The database
 * connection itself comes from the hibernate.connection.* properties the build sets.
 */
public class EspTestDatastore {

	public static void prepare() throws Exception {
		PreferencesManager prefs = new PreferencesManager();
		prefs.addDefaultPreference(EspPreferenceKeys.dbDriverName, "esp.database.driver.PostgreSQL");
		prefs.addDefaultPreference("jboss.home", writeJbossHome().getPath());
		// The admin home is written with 8091 for HTTP and 8454 for HTTPS, the values the
		// deployer's saveconfig test expects.
		prefs.addDefaultPreference("admin.home", writeAdminHome(new File(System.getProperty("java.io.tmpdir"), "esp-test-admin-home"), 8091, 8454).getPath());
		PersistorFactory.getPersistor().getUtilsIF().cleanDatabase(true);
		// Invalidation comes after the clean, so no cached lookup from before the reset survives.
		CacheManager.getInstance().invalidateAll();
		// The catalogs' Elasticsearch indexes go with the catalog rows (ids start again at 1).
		try {
			// The cat_* pattern removes every catalog index. Any failure is swallowed, so prepare
			// also succeeds with no index or no Elasticsearch.
			ElasticSearch.deleteIndex("cat_*");
		} catch (Exception e) {
			// no index left, or no Elasticsearch for this test
		}
	}

	/**
	 * SystemManager reads the server's ports from the host's standalone.xml under jboss.home, and
	 * the backup its datasource (the test database).
	 */
	private static File writeJbossHome() throws IOException {
		File jbossHome = new File(System.getProperty("java.io.tmpdir"), "esp-test-jboss-home");
		File configuration = new File(jbossHome, "standalone/configuration");
		configuration.mkdirs();
		FileWriter writer = new FileWriter(new File(configuration, "standalone.xml"));
		// Connection details are read from system properties at call time; an unset one is written
		// as the text null by string concatenation.
		writer.write("<server><profile><subsystem><datasources><datasource pool-name=\"PortfolioDB\"><connection-url>"
			+ System.getProperty("hibernate.connection.url") + "</connection-url><driver>org.postgresql</driver><security><user-name>"
			+ System.getProperty("hibernate.connection.username") + "</user-name><password>"
			+ System.getProperty("hibernate.connection.password") + "</password></security></datasource></datasources>"
			+ "</subsystem></profile><socket-binding-group name=\"portfolio-sockets\">"
			+ "<socket-binding name=\"http\" port=\"8090\"/><socket-binding name=\"https\" port=\"8453\"/>"
			+ "<socket-binding name=\"jndi\" port=\"1099\"/><socket-binding name=\"remoting\" port=\"4447\"/>"
			+ "<socket-binding name=\"management-native\" port=\"9999\"/></socket-binding-group></server>");
		writer.close();
		return jbossHome;
	}

	/**
	 * TomcatConfigurator reads and sets the admin web app's ports in conf/server.xml under
	 * admin.home, as the start script writes it.
	 */
	public static File writeAdminHome(File adminHome, int httpPort, int httpsPort) throws IOException {
		File conf = new File(adminHome, "conf");
		conf.mkdirs();
		FileWriter writer = new FileWriter(new File(conf, "server.xml"));
		// The HTTP connector's redirectPort and the HTTPS connector's port are both httpsPort, so
		// the two stay in step.
		writer.write("<Server><Service name=\"Catalina\"><Connector port=\"" + httpPort + "\" redirectPort=\"" + httpsPort
			+ "\"/><Connector port=\"" + httpsPort + "\" sslProtocol=\"TLS\"/></Service></Server>");
		writer.close();
		return adminHome;
	}
}
