package dalveza.portfolio.server.ejb;

import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.EspTestDatastore;
import dalveza.esp.util.FileUtils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.db.TestDatabase;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.IdentityManager;
import dalveza.portfolio.session.SessionFactory;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionContext;

import junit.framework.TestCase;

/**
 * The portfolio facades as the container runs them, on a datastore refilled from the product's
 * scripts and the shipped factory settings, with PostgreSQL and Elasticsearch
 * (scripts/elasticsearch.sh) running. The administrator's session is the one the admin login
 * would have opened; the catalogs a test names in catalogs are deleted after it.
 */
public abstract class PortfolioFacadesTestCase extends TestCase
{
	static
	{
		// Manifest reads the server's home once, when first loaded
		PreferencesManager prefs = new PreferencesManager();
		if (prefs.getDefaultPreference("server.home") == null)
		{
			prefs.addDefaultPreference("server.home", System.getProperty("java.io.tmpdir"));
		}
		// SessionFactory reads the sessions' life once, when first loaded
		prefs.addDefaultPreference("session.inactivity.timeout", "900000");
	}

	protected IdentityFacade identity;
	protected AssetFacade assets;
	protected String session;
	protected List<String> catalogs = new ArrayList<String>();

	protected void setUp() throws Exception
	{
		EspTestDatastore.prepare();
		// the container hands the bean its context; here it answers null to every call
		SessionContext context = (SessionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { SessionContext.class }, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					return null;
				}
			});
		identity = new IdentityFacade();
		assets = new AssetFacade();
		identity.setSessionContext(context);
		assets.setSessionContext(context);
		// as the server's start does
		ChangesManager.getInstance().startup();
		TestDatabase.connect();
		ElasticSearchServer.initialize();
		FileUtils.deleteFolderStructure(Manifest.getCatalogSettingsDirectory());
		FileUtils.deleteFolderStructure(Manifest.getFactorySettingsDirectory());
		FileUtils.copy(new File("../data/factory-settings"), Manifest.getFactorySettingsDirectory());
		IdentityManager.initializeCatalogSettingsConfiguration();
		session = SessionFactory.getInstance().newSession("administrator", null, SessionFactory.SessionType.Admin);
	}

	protected void tearDown() throws Exception
	{
		for (String name : catalogs)
		{
			identity.deleteCatalog(name, session);
		}
		SessionFactory.getInstance().invalidateSession(session);
		DB.clearHandle();
	}

	/** A catalog made by the administrator, deleted after the test. */
	protected Catalog createCatalog(String name) throws EspException
	{
		Catalog catalog = new Catalog();
		catalog.setName(name);
		Catalog created = identity.createCatalog(catalog, session);
		catalogs.add(name);
		// the session's rights read through the facade, as the operations do
		assets.getCatalogPermissions(session);
		return created;
	}

	/** The session of a new user "editor", Catalog Administrator of the named catalog. */
	protected String memberSession(String catalogName) throws Exception
	{
		User user = new User();
		user.setName("editor");
		user.setPassword("secret");
		identity.createUser(session, user);
		UserCatalogInfo info = new UserCatalogInfo();
		info.setAccountName("editor");
		info.setCatalogName(catalogName);
		info.setRoleName("Catalog Administrator");
		identity.addOrUpdateUserCatalogInfo(new UserCatalogInfo[] { info }, session);
		String member = SessionFactory.getInstance().newSession("editor", null, SessionFactory.SessionType.Regular);
		assets.getCatalogPermissions(member);
		return member;
	}
}
