/*
 * Drives NetPublish site operations end to end: each test publishes a site on a fresh catalog and
 * runs the server's implementation classes as a catalog member. Results are checked through those
 * classes or by reading the local NetPublish server's admin API over HTTP. setUp starts that
 * server once per JVM and polls until it answers, so later tests reuse it.
 */
package dalveza.portfolio.server.netpublish;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.util.Base64;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.ejb.PortfolioFacadesTestCase;
import dalveza.portfolio.server.implementation.DeleteSite;
import dalveza.portfolio.server.implementation.EnableSiteAccess;
import dalveza.portfolio.server.implementation.GetSites;
import dalveza.portfolio.server.implementation.ListUsersForSite;
import dalveza.portfolio.server.implementation.NetpublishDownloadFrequencyReport;
import dalveza.portfolio.server.implementation.NetpublishUsageReport;
import dalveza.portfolio.server.implementation.PublishSite;
import dalveza.portfolio.server.implementation.SetSiteEnabled;
import dalveza.portfolio.server.implementation.UpdateSite;
import dalveza.portfolio.server.manager.NetPublishServerManager;
import dalveza.portfolio.server.service.rest.netpublish.NetPublishApplication;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.codehaus.jettison.json.JSONObject;

/**
 * NetPublish sites through the operations the REST API runs, with the NetPublish server stand-in
 * (stubs/netpublish) started as the server's start does; what it holds is read from its admin API.
 */
public class NetPublishSitesTest extends PortfolioFacadesTestCase
{
	/**
	 * Static so the server is started and waited for only once per JVM; it is set after the wait
	 * loop whether or not the server ever answered.
	 */
	private static boolean started;
	/**
	 * A new catalog id is made for every test, and site() attaches each published site to it.
	 */
	private String guid;
	/**
	 * The member session is the caller for site operations, while user listing and reports use the
	 * base class's session.
	 */
	private String member;

	protected void setUp() throws Exception
	{
		super.setUp();
		if (!started)
		{
			// put there by the base class's start, as the start script does
			new File(Manifest.getServerHome(), "applications/netpublish/sites.json").delete();
			NetPublishServerManager.initialize();
			// Polls the admin root up to 50 times at 100 ms, about five seconds; status gives -1
			// while the connection is refused, so waiting goes on until a 200 or the tries run
			// out.
			for (int i = 0; i < 50 && status("") != 200; i++)
				Thread.sleep(100);
			started = true;
		}
		guid = createCatalog("Published").getCatalogId();
		member = memberSession("Published");
	}

	public void testSitePublishedUpdatedDisabledAndDeleted() throws Exception
	{
		NetPublishSite site = new PublishSite(member, site("Spring Show"), new HashMap<String, Boolean>()).invoke();
		// A match on siteName in the admin JSON shows that the publish reached the NetPublish
		// server.
		assertTrue(get(site.getUrlName()).contains("\"siteName\":\"Spring Show\""));
		assertEquals(1, new GetSites(member).invoke().size());

		// The update carries catalogId and the unchanged urlName along with the new name.
		JSONObject changes = new JSONObject().put("catalogId", guid).put("siteName", "Summer Show").put("urlName", site.getUrlName());
		new UpdateSite(member, site.getSiteId(), changes).invoke();
		assertTrue(get(site.getUrlName()).contains("\"siteName\":\"Summer Show\""));

		new SetSiteEnabled(member, site.getSiteId(), false).invoke();
		assertFalse(new GetSites(member).invoke().get(0).getEnabled());

		new DeleteSite(member, site.getSiteId()).invoke();
		// After deletion the admin API answers 404 for the url name.
		assertEquals(404, status(site.getUrlName()));
		assertTrue(new GetSites(member).invoke().isEmpty());
	}

	public void testSiteAccessGivenToAUser() throws Exception
	{
		NetPublishSite site = new PublishSite(member, site("Members"), new HashMap<String, Boolean>()).invoke();
		String editor = null;
		// If no user is named editor, editor stays null and null becomes the map key.
		for (User user : identity.listUsers(null, null, session))
			if ("editor".equals(user.getName()))
				editor = user.getUuid();
		new EnableSiteAccess(member, site.getSiteId(), Collections.singletonMap(editor, true)).invoke();
		// Only checks that the uuid appears somewhere in the result's string form.
		assertTrue(new ListUsersForSite(member, site.getSiteId()).invoke().toString().contains(editor));
	}

	public void testUnknownSiteAndTakenUrlNameRefused() throws Exception
	{
		try
		{
			new UpdateSite(member, "999", new JSONObject().put("catalogId", guid).put("siteName", "Nowhere")).invoke();
			fail("an unknown site was updated");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.ItemNotFound, e.getFaultCode());
		}
		NetPublishSite first = new PublishSite(member, site("First"), new HashMap<String, Boolean>()).invoke();
		NetPublishSite second = new PublishSite(member, site("Second"), new HashMap<String, Boolean>()).invoke();
		try
		{
			// Gives the second site the first one's urlName, which must be refused with
			// DuplicateItem.
			new UpdateSite(member, second.getSiteId(), new JSONObject().put("catalogId", guid).put("siteName", "Second")
				.put("urlName", first.getUrlName())).invoke();
			fail("a site took another's url name");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.DuplicateItem, e.getFaultCode());
		}
	}

	public void testDownloadsRefusedWhereTheSiteAllowsNoDownloads() throws Exception
	{
		// a new site keeps the default: no downloads
		NetPublishSite site = new PublishSite(member, site("Closed"), new HashMap<String, Boolean>()).invoke();
		try
		{
			// Calls the REST resource directly with the site's own session and asset id 1,
			// expecting a RestFault with status 403.
			new NetPublishApplication().getOriginalsByIds(site.getSiteSession(), site.getUrlName(), "1", false, null);
			fail("originals were delivered from a site that allows no downloads");
		}
		catch (RestFault e)
		{
			assertEquals(403, e.getResponse().getStatus());
		}
		try
		{
			new NetPublishApplication().getDerivativesByIds(site.getSiteSession(), site.getUrlName(), "1", false, new JSONObject(), null);
			fail("derivatives were delivered from a site that allows no downloads");
		}
		catch (RestFault e)
		{
			assertEquals(403, e.getResponse().getStatus());
		}
	}

	public void testDownloadsReportedBehindTheLicenceGate() throws Exception
	{
		NetPublishSite site = new PublishSite(member, site("Reported"), new HashMap<String, Boolean>()).invoke();
		// a visitor's download, logged as the site's NetPublish REST call logs it
		Asset asset = new Asset();
		asset.setAssetId("7");
		asset.setSingleValueForName("Filename", "sun.jpg");
		// The logging method is private, so it is found by reflection and invoked with a null
		// target; the user argument is "visitor" Base64-encoded from UTF-8 bytes.
		Method log = NetPublishApplication.class.getDeclaredMethod("logNetPublishDownload", NetPublishSite.class, List.class, String.class);
		log.setAccessible(true);
		log.invoke(null, site, Arrays.asList(asset), Base64.encodeBytes("visitor".getBytes("UTF-8")));
		// The window runs from a day before now to a day after, 86400000 ms each way, so today's
		// logged download falls inside it at any hour.
		String from = DateUtils.dateToString(new Date(System.currentTimeMillis() - 86400000L), false);
		String to = DateUtils.dateToString(new Date(System.currentTimeMillis() + 86400000L), false);
		try
		{
			new NetpublishUsageReport(session, site.getSiteId(), from, to, "en", null).invoke();
			fail("a report was made unlicensed");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.NotSerialized, e.getFaultCode());
		}

		// the reports as they go on once the licence check lets them
		String usage = "";
		// Retries up to 50 times with 100 ms sleeps because the logged download may not show at
		// once; the anonymous subclass empties checkPermissions to pass the licence gate.
		for (int i = 0; i < 50 && !usage.contains("sun.jpg"); i++, Thread.sleep(100))
			usage = new NetpublishUsageReport(session, site.getSiteId(), from, to, "en", null)
			{
				protected void checkPermissions()
				{
				}
			}.invoke().toString("UTF-8");
		// The usage report is tab-separated, with the visitor name, then filename and asset id 7
		// as adjacent columns.
		assertTrue(usage, usage.contains("visitor\t") && usage.contains("\tsun.jpg\t7"));
		// Runs once without retrying, because the usage loop has already seen the download.
		String frequency = new NetpublishDownloadFrequencyReport(session, site.getSiteId(), from, to, "en")
		{
			protected void checkPermissions()
			{
			}
		}.invoke().toString("UTF-8");
		assertTrue(frequency, frequency.contains("sun.jpg"));
	}

	private NetPublishSite site(String name)
	{
		NetPublishSite site = new NetPublishSite();
		site.setCatalogId(guid);
		site.setSiteName(name);
		site.setEnabled(true);
		return site;
	}

	// the stand-in's admin API, where the server keeps its sites
	private static HttpURLConnection admin(String urlName) throws Exception
	{
		// Each site lives under its url name at localhost port 8086; an empty name reaches the
		// root that setUp polls.
		return (HttpURLConnection) new URL("http://localhost:8086/admin/api/v1/site/" + urlName).openConnection();
	}

	private static int status(String urlName)
	{
		try
		{
			// Any failure, such as a refused connection during startup, becomes -1 instead of an
			// exception.
			return admin(urlName).getResponseCode();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	private static String get(String urlName) throws Exception
	{
		// getInputStream throws on an error status, so get suits only existing sites.
		try (InputStream in = admin(urlName).getInputStream())
		{
			return IOUtils.toString(in, "UTF-8");
		}
	}
}
