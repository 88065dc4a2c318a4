/*
 * Checks sessions, the serving and templates of catalogs, per-user presets and settings, users and
 * memberships, the media engine and script registries and the server's folders, reusing the base
 * class's helpers for catalogs, member sessions and cleanup. Several tests assert what the
 * unlicensed server refuses or hides, and where the facade's list differs from the registry's own
 * they compare the two. Failing cases expect either a DamEspException with a given fault code or
 * any EspException. The private helpers at the end turn the returned sets into names, or into
 * address:port strings, for the assertions.
 */
package dalveza.portfolio.server.ejb;

import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.FileUtils;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FileSystemObject;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.implementation.CreateCatalogTemplate;
import dalveza.portfolio.server.implementation.DeleteCatalogTemplate;
import dalveza.portfolio.server.implementation.GetServerFolderContents;
import dalveza.portfolio.server.implementation.GetServerFolderNames;
import dalveza.portfolio.server.implementation.GetServerSystemInformation;
import dalveza.portfolio.server.implementation.Login;
import dalveza.portfolio.server.implementation.Logout;
import dalveza.portfolio.server.implementation.RenameCatalogTemplate;
import dalveza.portfolio.server.manager.IdentityManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;



/**
 * Sessions, catalogs' serving and templates, presets and settings, users and memberships, the media
 * engine and script registries and the server's folders, run through the operations and facades as
 * the web layer calls them, on a datastore refilled from the product's scripts with PostgreSQL and
 * elasticsearch running. The server is unlicensed, so the sessions are the ones the login would
 * have opened.
 */
public class SessionsUsersAndRegistriesTest extends PortfolioFacadesTestCase
{
	public void testLoginIsRefusedUnlicensedAndASessionLogsOut() throws Exception
	{
		try
		{
			// The API login must fail with NotSerialized, so the sessions in these tests are
			// opened through SessionFactory instead.
			new Login("administrator", "password", false).invoke();
			fail("an unlicensed server let an API login in");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.NotSerialized, e.getFaultCode());
		}

		String member = SessionFactory.getInstance().newSession("administrator", null, SessionFactory.SessionType.Regular);
		// Listing once first shows that the session was valid, so the refusal below can only come
		// from Logout.
		identity.listCatalogs(member);
		new Logout(member).invoke();
		try
		{
			identity.listCatalogs(member);
			fail("a logged out session was let in");
		}
		catch (EspException expected)
		{
		}
	}

	public void testCatalogServedUnservedAndItsDetailsAndCountsRead() throws Exception
	{
		createCatalog("Served");
		// Both serving and unserving must succeed on a fresh catalog; the details are read after
		// it is unserved.
		identity.serveCatalog("Served", session);
		identity.unserveCatalog("Served", session);

		Catalog details = identity.getCatalogDetails("Served", new CatalogDetail[] { CatalogDetail.numberOfMembers }, session);
		assertEquals("Served", details.getName());
		assertEquals(0, identity.getAssetCount("Served", session));
		// The total across all catalogs is zero because setUp refills the datastore and this test
		// catalogs no assets.
		assertEquals(0, identity.getTotalAssetCount(session));
	}

	public void testCatalogTemplateCreatedRenamedAndDeleted() throws Exception
	{
		String guid = createCatalog("Templated").getCatalogId();
		// The template is made from the catalog under the member's session, and its id is then
		// found by name through listCatalogTypes.
		new CreateCatalogTemplate(memberSession("Templated"), guid, "Mine").invoke();
		String templateId = customTemplate("Mine");
		assertNotNull(templateId);

		// Renaming keeps the id, so a lookup by the new name returns the same guid; after deletion
		// that name resolves to nothing.
		new RenameCatalogTemplate(session, templateId, "Ours").invoke();
		assertEquals(templateId, customTemplate("Ours"));

		new DeleteCatalogTemplate(session, templateId).invoke();
		assertNull(customTemplate("Ours"));
	}

	public void testTaskPresetViewSettingsAndPreferencesKeptPerUser() throws Exception
	{
		String guid = createCatalog("Presets").getCatalogId();
		String member = memberSession("Presets");
		Task preset = new Task();
		preset.setName("Small");
		preset.setType(TaskType.convert);
		preset.setCatalogId(guid);
		preset.setSettings(new Attribute[] { new Attribute("outputFileFormat", "jpg"), new Attribute("colorMode", "RGB") });
		// The preset belongs to the member session that created it, and the update and delete
		// below use that same session.
		Task created = assets.createTaskPreset(member, preset);
		created.setName("Smaller");
		assets.updateTaskPreset(member, created);
		// A convert preset needs image processing, which the unlicensed server (no media engine
		// licence) hides from the list, as its gate says.
		assertTrue(created.requiresImagePro());
		assertEquals(0, assets.getTaskPresets(member, guid, TaskType.convert.name()).size());
		assets.deleteTask(member, created);

		// User and default view settings are kept apart: each getter returns what its own setter
		// stored.
		assets.setUserViewSettings(member, guid, "grid");
		assets.setDefaultViewSettings(member, guid, "list");
		assertEquals("grid", assets.getUserViewSettings(member, guid));
		assertEquals("list", assets.getDefaultViewSettings(member, guid));

		// A user with no stored preferences reads as the empty string, while storing an empty
		// string is refused, as the last test checks.
		assertEquals("", assets.getUserPreferences(member));
		assets.setUserPreferences(member, "dark");
		assertEquals("dark", assets.getUserPreferences(member));
	}

	public void testUserCreatedUpdatedJoinedToACatalogAndDeleted() throws Exception
	{
		createCatalog("Members");
		User user = new User();
		user.setName("writer");
		user.setPassword("secret");
		// The user returned by createUser is the object updated, with a new password.
		User created = identity.createUser(session, user);
		created.setPassword("other");
		identity.updateUsers(new User[] { created }, session);

		UserCatalogInfo info = new UserCatalogInfo();
		info.setAccountName("writer");
		info.setCatalogName("Members");
		info.setRoleName("Catalog Administrator");
		// Joining writer to Members puts the name in that catalog's user list; removal takes it
		// out of that list but keeps the account until deleteUsers.
		identity.addOrUpdateUserCatalogInfo(new UserCatalogInfo[] { info }, session);
		assertTrue(userNames(identity.listUsers("Members", null, session)).contains("writer"));
		identity.removeUsersFromCatalog("Members", new String[] { "writer" }, session);
		assertFalse(userNames(identity.listUsers("Members", null, session)).contains("writer"));

		identity.deleteUsers(Collections.singleton("writer"), null, session);
		assertFalse(userNames(identity.listUsers(null, null, session)).contains("writer"));
	}

	public void testMediaEnginesAddedUpdatedDeletedAndScriptsUpdated() throws Exception
	{
		MediaEngine engine = new MediaEngine();
		engine.setAddress("localhost");
		engine.setPort(18092);
		// The first engine returned is the one just added; its port is changed below and sent back
		// through updateMediaEngines.
		MediaEngine added = identity.addMediaEngines(new MediaEngine[] { engine }, session).iterator().next();
		// unlicensed for remote engines, the facade lists only the built-in one; the licensed list
		// is the registry's own
		assertFalse(engineAddresses(identity.listMediaEngines(session)).contains("localhost:18092"));
		IdentityManager registry = new IdentityManager();
		// The registry takes credentials rather than a session id, so they are read from the
		// administrator session.
		Credentials creds = SessionFactory.getInstance().getCredentialsForSessionId(session);
		assertTrue(engineAddresses(registry.listMediaEngines(creds)).contains("localhost:18092"));
		try
		{
			// Adding an engine with the same address and port again must throw.
			identity.addMediaEngines(new MediaEngine[] { engine }, session);
			fail("a second engine took the same address");
		}
		catch (EspException expected)
		{
		}

		added.setPort(18093);
		identity.updateMediaEngines(new MediaEngine[] { added }, session);
		assertTrue(engineAddresses(registry.listMediaEngines(creds)).contains("localhost:18093"));
		identity.deleteMediaEngines(new MediaEngine[] { added }, session);
		assertFalse(engineAddresses(registry.listMediaEngines(creds)).contains("localhost:18093"));

		createCatalog("Scripted");
		Set<String> scripts = identity.listMediaScripts(session);
		try
		{
			// Enabling a name that listMediaScripts does not offer must throw.
			identity.updateMediaScriptsForCatalogs(session, new String[] { "Scripted" }, new String[] { "no such script" }, null);
			fail("an unknown script was enabled");
		}
		catch (EspException expected)
		{
		}
		// With no scripts installed the positive check is skipped, so the test passes either way.
		if (!scripts.isEmpty())
		{
			String script = scripts.iterator().next();
			// After exactly one script is enabled, the catalog's list must hold that one script
			// alone.
			identity.updateMediaScriptsForCatalogs(session, new String[] { "Scripted" }, new String[] { script }, null);
			assertEquals(Collections.singleton(script), identity.listMediaScriptsForCatalog(session, "Scripted"));
		}
	}

	public void testServerInformationAndFoldersListed() throws Exception
	{
		Attribute[] information = new GetServerSystemInformation(session).invoke();
		assertTrue(information.length > 0);

		// The folder is rebuilt on each run with one subfolder and one file, so the expected
		// listings are fixed.
		File folder = new File(System.getProperty("java.io.tmpdir"), "server-folders-test");
		FileUtils.deleteFolderStructure(folder);
		new File(folder, "inner").mkdirs();
		new File(folder, "notes.txt").createNewFile();
		// Folder names list subfolders only, so notes.txt is absent; folder contents list both,
		// through the operation and through the identity facade.
		assertEquals(Arrays.asList("inner"), Arrays.asList(new GetServerFolderNames(session, folder.getPath()).invoke()));
		Set<String> names = new HashSet<String>();
		for (FileSystemObject object : new GetServerFolderContents(session, folder.getPath(), Boolean.TRUE, null).invoke())
		{
			names.add(object.getName());
		}
		assertEquals(new HashSet<String>(Arrays.asList("inner", "notes.txt")), names);
		assertEquals(2, identity.getServerFolderContents(session, folder.getPath(), Boolean.TRUE, null).length);
	}

	public void testMissingRightAndEmptyParameterAreRefused() throws Exception
	{
		createCatalog("Guarded");
		String member = memberSession("Guarded");
		try
		{
			// A catalog administrator lacks the server-wide right to rename templates, and the
			// expected fault is the missing privilege rather than the id.
			new RenameCatalogTemplate(member, "00000000-0000-0000-0000-000000000000", "x").invoke();
			fail("a catalog administrator renamed a server template");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.InsufficientPrivileges, e.getFaultCode());
		}
		try
		{
			// The administrator has the right, so the empty template name is what yields
			// InvalidParameters.
			new CreateCatalogTemplate(session, "00000000-0000-0000-0000-000000000000", "").invoke();
			fail("a template was made without a name");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
		try
		{
			assets.setUserPreferences(member, "");
			fail("empty preferences were stored");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
	}

	/** A catalog administrator of the catalog, with the seat the licence gate would have given. */

	/** The id of the custom template of that name, as the catalog types list shows it. */
	private String customTemplate(String name) throws EspException
	{
		// Built-in types have no custom template guid; only a custom type with the matching name
		// counts, and the first one found is returned.
		for (CatalogType type : identity.listCatalogTypes(null, session))
		{
			if (type.getCustomTemplateGuid() != null && name.equals(type.getName()))
				return type.getCustomTemplateGuid();
		}
		return null;
	}

	private Set<String> userNames(Set<User> users)
	{
		Set<String> names = new HashSet<String>();
		for (User user : users)
		{
			names.add(user.getName());
		}
		return names;
	}

	/**
	 * Joins address and port as address:port, for example localhost:18092, the form the assertions
	 * compare.
	 */
	private Set<String> engineAddresses(Set<MediaEngine> engines)
	{
		Set<String> addresses = new HashSet<String>();
		for (MediaEngine engine : engines)
		{
			addresses.add(engine.getAddress() + ":" + engine.getPort());
		}
		return addresses;
	}
}
