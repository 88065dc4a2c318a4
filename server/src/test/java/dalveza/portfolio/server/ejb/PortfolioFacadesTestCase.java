/*
 * Sets up, for each test, the facades as a container would run them: a refilled datastore, beans
 * reachable by their JNDI names through the nested Container, change tracking started, the
 * database and index connected, factory settings copied into place and an administrator session
 * opened. Subclasses build on the helpers that create catalogs, member sessions and assets.
 * tearDown deletes every catalog named in catalogs, ends the session and clears the database
 * handle. The native agent and the media engine belong to the whole process and are started at
 * most once per JVM, guarded by static fields.
 */
package dalveza.portfolio.server.ejb;

import dalveza.esp.core.manager.ChangesManager;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.exception.EspException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.EspTestDatastore;
import dalveza.esp.util.FileUtils;
import dalveza.portfolio.mediaprocessor.BaseClassServlet;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.db.TestDatabase;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.IdentityManager;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.mediaprocessing.MediaProcessor;
import dalveza.portfolio.server.service.Cataloger;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.NativeAgentManager;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.rmi.CORBA.PortableRemoteObjectDelegate;

import junit.framework.TestCase;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The portfolio facades as the container runs them, on a datastore refilled from the product's
 * scripts and the shipped factory settings, with PostgreSQL and Elasticsearch
 * (scripts/elasticsearch.sh) running. The administrator's session is the one the admin login
 * would have opened; the catalogs a test names in catalogs are deleted after it.
 */
public abstract class PortfolioFacadesTestCase extends TestCase
{
	/**
	 * Runs when the class loads, before any setUp touches Manifest or SessionFactory; a
	 * server.home that is already set is kept, and the temporary folder is used only when none is.
	 */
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

	/** The context the container hands the beans. */
	protected SessionContext context;
	/**
	 * The facades are built afresh in each setUp and also registered in Container.beans, so code
	 * that looks a bean up by its home name reaches these same instances.
	 */
	protected IdentityFacade identity;
	protected AssetFacade assets;
	/**
	 * The administrator session opened in setUp and invalidated in tearDown.
	 */
	protected String session;
	/**
	 * Names of the catalogs tearDown deletes; createCatalog adds to it, and a test that deletes a
	 * catalog itself must remove the name.
	 */
	protected List<String> catalogs = new ArrayList<String>();

	protected void setUp() throws Exception
	{
		// The datastore is prepared before any bean is created or any connection opened, so each
		// test starts from the same refilled state.
		EspTestDatastore.prepare();
		// the container hands the bean its context; here it answers null to every call
		context = (SessionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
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
		// the beans under the names the code looks them up by
		System.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, Container.class.getName());
		System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", Container.class.getName());
		Container.beans.put(AssetFacadeHome.class.getName(), assets);
		Container.beans.put(IdentityFacadeHome.class.getName(), identity);
		// as the server's start does
		ChangesManager.getInstance().startup();
		TestDatabase.connect();
		ElasticSearchServer.initialize();
		// The settings folders are emptied and the factory settings copied fresh from the data
		// folder, so no test sees settings an earlier one left behind;
		// initializeCatalogSettingsConfiguration then reads them.
		FileUtils.deleteFolderStructure(Manifest.getCatalogSettingsDirectory());
		FileUtils.deleteFolderStructure(Manifest.getFactorySettingsDirectory());
		FileUtils.copy(new File("../data/factory-settings"), Manifest.getFactorySettingsDirectory());
		IdentityManager.initializeCatalogSettingsConfiguration();
		session = SessionFactory.getInstance().newSession("administrator", null, SessionFactory.SessionType.Admin);
		// agentStarted is static, so only the first setUp in the JVM starts the agent and later
		// tests reuse it.
		if (!agentStarted)
		{
			startNativeAgent();
			agentStarted = true;
		}
	}

	private static boolean agentStarted;
	private static Server mediaEngine;

	/**
	 * The media engine's dispatcher servlet on the port the server calls, with the programs
	 * scripts/media-engine.sh lays out (Debian's tools and the stand-ins), and the server's asset
	 * processing engine, as its start begins it.
	 */
	protected static void startMediaEngine() throws Exception
	{
		// Returns at once when an engine already runs in this JVM, so any test may call it.
		if (mediaEngine != null)
			return;
		// The script gets the server home as its only argument and must exit with 0, as run
		// asserts.
		run("bash", "../scripts/media-engine.sh", Manifest.getServerHome().getAbsolutePath());
		Server engine = new Server(new InetSocketAddress("localhost", MediaProcessor.kDefaultMediaEnginePort));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/portfolio-media-processor");
		context.addServlet(new ServletHolder(new BaseClassServlet()), "/MediaProcessor/*");
		engine.setHandler(context);
		// the previous test class's JVM may still hold the port while it ends
		for (int i = 0; !engine.isStarted(); i++)
		{
			try
			{
				engine.start();
			}
			catch (java.io.IOException e)
			{
				// The attempt with i equal to 120 is the last, after 120 sleeps of 500 ms, which
				// is one minute; other exceptions leave the loop at once.
				if (i == 120)
					throw e;
				Thread.sleep(500);
			}
		}
		// mediaEngine is set only after a successful start, so a failed call lets a later one try
		// again; the asset processing engine starts once the dispatcher is listening.
		mediaEngine = engine;
		AssetProcessingEngine.initialize();
	}

	/** The native agent (stubs/native-agent), put where the server looks for it and started as its start does. */
	private static void startNativeAgent() throws Exception
	{
		run("bash", "../scripts/server-programs.sh", Manifest.getServerHome().getAbsolutePath());
		// The agent writes this port file once it listens, and the file's existence is the
		// readiness signal polled below.
		File port = new File(Manifest.getServerHome(), "applications/native-agent/native-agent.port");
		NativeAgentManager.getInstance().initialize();
		// Waits up to 100 times 100 ms, ten seconds, for the port file, and carries on without an
		// error if it never appears.
		for (int i = 0; i < 100 && !port.exists(); i++)
			Thread.sleep(100);
	}

	protected void tearDown() throws Exception
	{
		// Every catalog still named is deleted with the administrator session before that session
		// is invalidated.
		for (String name : catalogs)
		{
			identity.deleteCatalog(name, session);
		}
		SessionFactory.getInstance().invalidateSession(session);
		// Clearing the handle makes the next setUp connect afresh.
		DB.clearHandle();
	}

	/** Runs a program of this machine, which must succeed. */
	protected static void run(String... command) throws Exception
	{
		// inheritIO sends the program's output to this JVM's console; the command text becomes the
		// assertion message when the exit code is not 0.
		Process process = new ProcessBuilder(command).inheritIO().start();
		assertEquals(Arrays.toString(command), 0, process.waitFor());
	}

	/** An empty folder in the build's target folder for the test's files. */
	protected File emptyFolder(String prefix)
	{
		// Named after the prefix and the running test, for example target/media-testFoo for the
		// prefix media in testFoo, and emptied first so that files from an earlier run don't
		// remain.
		File folder = new File("target/" + prefix + "-" + getName()).getAbsoluteFile();
		FileUtils.deleteFolderStructure(folder);
		folder.mkdirs();
		return folder;
	}

	/** A catalog made by the administrator, deleted after the test. */
	protected Catalog createCatalog(String name) throws EspException
	{
		Catalog catalog = new Catalog();
		catalog.setName(name);
		Catalog created = identity.createCatalog(catalog, session);
		// The name is recorded right after creation, so tearDown deletes the catalog even when the
		// test fails later.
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
		// The session is opened only after the membership is stored, and the facade then reads its
		// permissions, as createCatalog does for the administrator.
		String member = SessionFactory.getInstance().newSession("editor", null, SessionFactory.SessionType.Regular);
		assets.getCatalogPermissions(member);
		return member;
	}

	/** Saves an asset as the cataloger does: a new id from the catalog's row count, then the index. */
	protected String catalogAsset(String guid, String path) throws Exception
	{
		// The catalog must already be in the temporary cache: its internal id drives the new asset
		// id, and its field definition map tells the index how to store Path.
		TemporaryCacheManager.CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfo(guid);
		Asset asset = new Asset();
		asset.setAssetId(String.valueOf(new DB().getNewAssetId(info.internalId)));
		asset.setSingleValueForName("Path", path);
		ElasticSearchServer.saveAsset(asset, guid, info.fieldDefinitionMap, true);
		return asset.getAssetId();
	}

	/**
	 * Catalogs a file as far as the server goes unlicensed and beyond: new assets are refused at
	 * the asset cap, so the test makes the asset record the gate would have let through, and the
	 * cataloger scans the file as addOrUpdateAsset goes on to do.
	 */
	protected String catalogFile(String guid, File file) throws Exception
	{
		String id = catalogAsset(guid, file.getAbsolutePath());
		// A cataloger is borrowed from the pool for this catalog and returned in the finally
		// block, even when the scan throws.
		Cataloger cataloger = Cataloger.Pool.catalogerForCatalog(guid);
		try
		{
			// The id string from catalogAsset is parsed back into the long that the cataloger
			// takes.
			cataloger.updateAssetById(Long.parseLong(id), file.getAbsolutePath(), true, true, false, false, false, true);
		}
		finally
		{
			Cataloger.Pool.returnCataloger(cataloger);
		}
		return id;
	}

	protected AssetQuery pathQuery(String value)
	{
		AssetQuery query = new AssetQuery();
		// A single containsValue term on Path, so pathQuery("sun") matches any asset whose path
		// contains sun, such as /pics/sun.jpg.
		query.setQueryTerm(new AssetQueryTerm(QueryOperator.containsValue, "Path", new String[] { value }, null));
		return query;
	}

	/**
	 * The container's naming and remote-object narrowing for the tests: a JNDI name
	 * "...!<home interface>" gives a home whose create() hands calls on to the bean put there.
	 */
	public static class Container implements InitialContextFactory, PortableRemoteObjectDelegate
	{
		/**
		 * Maps a home interface's class name to its bean, keyed by the part of a JNDI name after
		 * the exclamation mark; the map is static and refilled in each setUp.
		 */
		static Map<String, Object> beans = new HashMap<String, Object>();

		public javax.naming.Context getInitialContext(Hashtable<?, ?> environment)
		{
			return (javax.naming.Context) proxy(javax.naming.Context.class, new InvocationHandler()
			{
				public Object invoke(Object context, Method method, Object[] args) throws Exception
				{
					// Every Context method except lookup returns null, close included.
					if (!method.getName().equals("lookup"))
						return null;
					String name = String.valueOf(args[0]);
					// The key is the text after the first exclamation mark, or the whole name when
					// there is none, since indexOf gives -1 and substring(0) keeps everything; for
					// example java:app!x.AssetFacadeHome looks up x.AssetFacadeHome.
					final Object bean = beans.get(name.substring(name.indexOf('!') + 1));
					if (bean == null)
						throw new NameNotFoundException(name);
					// Any bean that is not an AssetFacade is served as an IdentityFacadeHome.
					Class<?> home = bean instanceof AssetFacade ? AssetFacadeHome.class : IdentityFacadeHome.class;
					return proxy(home, new InvocationHandler()
					{
						// Every method called on the home, whatever its name, returns a remote
						// proxy of that method's return type.
						public Object invoke(Object h, Method create, Object[] none)
						{
							return proxy(create.getReturnType(), new InvocationHandler()
							{
								public Object invoke(Object remote, Method call, Object[] values) throws Throwable
								{
									try
									{
										// The remote interface's method is invoked on the bean
										// itself, so the bean must implement that interface for
										// Method.invoke to accept it.
										return call.invoke(bean, values);
									}
									catch (InvocationTargetException e)
									{
										// Unwrapping rethrows the bean's own exception, such as
										// InvalidCredentialsException, so tests can catch it by
										// its type.
										throw e.getCause();
									}
								}
							});
						}
					});
				}
			});
		}

		private static Object proxy(Class<?> type, InvocationHandler handler)
		{
			return Proxy.newProxyInstance(Container.class.getClassLoader(), new Class[] { type }, handler);
		}

		/**
		 * Narrowing is a plain cast, because the proxies already implement the requested
		 * interface; a wrong type throws ClassCastException.
		 */
		public Object narrow(Object object, Class type)
		{
			return type.cast(object);
		}

		/**
		 * Exporting, unexporting and connecting do nothing, and toStub returns the object itself,
		 * as no remote transport is involved.
		 */
		public void exportObject(Remote object)
		{
		}

		public Remote toStub(Remote object)
		{
			return object;
		}

		public void unexportObject(Remote object)
		{
		}

		public void connect(Remote target, Remote source)
		{
		}
	}
}
