/*
 * Runs end-to-end checks of the portfolio operations against a live datastore, each test making
 * its own catalog through the inherited createCatalog so that tearDown deletes it. Work inside a
 * catalog runs under the editor session from memberSession rather than the administrator session.
 * Assets are written straight into the index through catalogAsset, and the queries, updates and
 * jobs then find them by their Path. The helpers at the end build the set of catalog names and the
 * result options that the query tests share.
 */
package dalveza.portfolio.server.ejb;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.JobStatusType;
import dalveza.portfolio.server.dto.Role;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.implementation.CreateGallery;
import dalveza.portfolio.server.implementation.DeleteGallery;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetGalleries;
import dalveza.portfolio.server.implementation.GetStatusForJobs;
import dalveza.portfolio.server.implementation.RunJob;
import dalveza.portfolio.server.implementation.UpdateAssetFieldValues;
import dalveza.portfolio.server.implementation.UpdateGallery;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.util.DamEspException;

import java.util.List;
import java.util.Set;



/**
 * The portfolio operations as the facades and web services run them, on a datastore refilled from
 * the product's scripts, with PostgreSQL and elasticsearch (scripts/elasticsearch.sh) running. The
 * administrator's session is the one the admin login would have opened.
 */
public class PortfolioFacadesTest extends PortfolioFacadesTestCase
{
	public void testAdministratorCreatesListsAndDeletesACatalog() throws Exception
	{
		Catalog created = createCatalog("Photos");
		assertTrue(catalogNames().contains("Photos"));
		// A fresh catalog holds no assets, so the count through the identity facade is zero before
		// anything is catalogued.
		assertEquals(0, identity.getAssetCount("Photos", session));

		identity.deleteCatalog("Photos", session);
		// The name is dropped from the inherited list once the catalog is deleted here, since
		// tearDown deletes every name in that list and would otherwise try this one a second time.
		catalogs.remove("Photos");
		assertFalse(catalogNames().contains("Photos"));
		// Deleting through the facade must also evict the name from the temporary cache, so a
		// lookup by name returns null.
		assertNull(TemporaryCacheManager.getCachedCatalogInfoByName("Photos"));
		// The id assigned at creation stays on the returned object after deletion; only its
		// presence is checked.
		assertNotNull(created.getCatalogId());
	}

	public void testFieldDefinitionAddedAndRead() throws Exception
	{
		String guid = createCatalog("Fields").getCatalogId();
		// Field definitions are added under the editor's session, relying on the Catalog
		// Administrator role it holds for this catalog.
		String session = memberSession("Fields");
		FieldDefinition color = new FieldDefinition();
		color.setSystemName("Color");
		color.setType(FieldDefinition.TYPE_STRING);
		identity.addFieldDefinitions(session, guid, new FieldDefinition[] { color });

		// Reading back only the name Color, with Boolean.FALSE as the last argument, must return
		// exactly the one definition just added.
		Set<FieldDefinition> read = identity.getFieldDefinitions(session, guid, new String[] { "Color" }, Boolean.FALSE);
		assertEquals(1, read.size());
		assertEquals("Color", read.iterator().next().getSystemName());
	}

	public void testAssetFoundByQueryAndItsFieldValueUpdated() throws Exception
	{
		String guid = createCatalog("Assets").getCatalogId();
		String session = memberSession("Assets");
		// The asset goes straight into the index with the Path /pics/sun.jpg, so the containsValue
		// query on sun selects it.
		String id = catalogAsset(guid, "/pics/sun.jpg");

		// Every asset whose Path contains sun gets its Path replaced by the single value
		// /pics/moon.jpg; the query on moon below must then find the same asset id.
		new UpdateAssetFieldValues(session, guid, pathQuery("sun"), new FieldValuesChange[] {
			new FieldValuesChange("Path", FieldValuesChangeAction.replaceAllValues, null, new String[] { "/pics/moon.jpg" }) }, false).invoke();

		// resultOptions asks only for Path, with a page of 10, which is enough for the one match
		// and gives getSingleValueForName a value to return.
		Asset[] found = new GetAssets(session, guid, pathQuery("moon"), resultOptions()).invoke().getAssets();
		assertEquals(1, found.length);
		assertEquals(id, found[0].getAssetId());
		assertEquals("/pics/moon.jpg", found[0].getSingleValueForName("Path"));
	}

	public void testGalleryCreatedRenamedAndDeleted() throws Exception
	{
		String guid = createCatalog("Galleries").getCatalogId();
		String session = memberSession("Galleries");
		Gallery gallery = new Gallery();
		gallery.setName("Best");
		gallery.setType(dalveza.portfolio.server.dto.GalleryType.saved);
		// The created gallery, not the request object, carries the id that the update and delete
		// below need.
		Gallery created = new CreateGallery(session, guid, gallery).invoke();

		created.setName("Better");
		new UpdateGallery(session, guid, created).invoke();
		// The catalog holds only this gallery, so the renamed one is the single entry.
		List<Gallery> galleries = new GetGalleries(session, guid).invoke();
		assertEquals(1, galleries.size());
		assertEquals("Better", galleries.get(0).getName());

		new DeleteGallery(session, guid, created.getGalleryId()).invoke();
		assertEquals(0, new GetGalleries(session, guid).invoke().size());
	}

	public void testJobRunsAndReportsItsStatus() throws Exception
	{
		String guid = createCatalog("Jobs").getCatalogId();
		String session = memberSession("Jobs");
		// The job's query needs at least one matching asset, and the sun asset is that match.
		catalogAsset(guid, "/pics/sun.jpg");
		dalveza.portfolio.server.dto.Task export = new dalveza.portfolio.server.dto.Task();
		export.setType(dalveza.portfolio.server.dto.TaskType.exportData);
		dalveza.portfolio.server.dto.Job job = new dalveza.portfolio.server.dto.Job();
		job.setSourceImage(dalveza.portfolio.server.dto.SourceImage.original);
		job.setTasks(new dalveza.portfolio.server.dto.Task[] { export });

		String jobId = new RunJob(session, guid, pathQuery("sun"), job).invoke();
		JobStatus status = null;
		// Polls up to 100 times at 100 ms, giving the job about ten seconds; the loop ends early
		// on complete, and the assertion below fails if the job never gets there.
		for (int i = 0; i < 100; i++)
		{
			// One id is asked for, so the first entry of the returned array is its status.
			status = new GetStatusForJobs(session, new String[] { jobId }).invoke()[0];
			if (status.getStatus() == JobStatusType.complete)
				break;
			Thread.sleep(100);
		}
		assertEquals(JobStatusType.complete, status.getStatus());
	}

	public void testUsersAndRolesListed() throws Exception
	{
		boolean found = false;
		// Null filters list every user, and the administrator account the session was opened for
		// must be among them.
		for (User user : identity.listUsers(null, null, session))
		{
			// The |= keeps found true once any user matches, so the loop needs no early exit.
			found |= "administrator".equals(user.getName());
		}
		assertTrue(found);
		Set<String> roles = new java.util.HashSet<String>();
		for (Role role : identity.listRoles(session))
		{
			roles.add(role.getName());
		}
		assertTrue(roles.contains("Catalog Administrator"));
	}

	public void testUnknownSessionAndUnknownCatalogAreRefused() throws Exception
	{
		try
		{
			identity.listCatalogs("no-such-session");
			fail("an unknown session was let in");
		}
		catch (InvalidCredentialsException expected)
		{
		}
		try
		{
			// Even with an unknown session the expected fault is InvalidParameters, so the missing
			// catalog id is rejected before the session is judged.
			new GetAssets("no-such-session", null, pathQuery("x"), resultOptions()).invoke();
			fail("an operation ran without a catalog");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
		try
		{
			// The administrator's valid session passes the credentials check, so the failure has
			// to come from the catalog lookup.
			new GetAssets(session, "00000000-0000-0000-0000-000000000000", pathQuery("x"), resultOptions()).invoke();
			fail("an unknown catalog was searched");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.ItemNotFound, e.getFaultCode());
		}
	}

	/**
	 * Collects the names of the catalogs the administrator session can list, skipping null entries
	 * in the result.
	 */
	private Set<String> catalogNames() throws EspException
	{
		Set<String> names = new java.util.HashSet<String>();
		for (Catalog catalog : identity.listCatalogs(session))
		{
			if (catalog != null)
				names.add(catalog.getName());
		}
		return names;
	}

	/**
	 * Result options shared by the query tests: only the Path field, at most 10 assets per page.
	 */
	private AssetQueryResultOptions resultOptions()
	{
		AssetQueryResultOptions options = new AssetQueryResultOptions();
		options.setFieldNames(new String[] { "Path" });
		options.setPageSize(10);
		return options;
	}
}
