/*
 * Imports a legacy catalog and checks that each kind of content arrives. setUp clears the server's
 * catalogs folder, copies the Legacy.json test resource into it and creates the watch folder path
 * that the imported watch folder points to. The single test lists the importable catalogs, runs
 * the import and finds the new catalog's guid. It then checks fields, assets, galleries, watch
 * folder, exclusions and metadata mapping through a member session.
 */
package dalveza.portfolio.server.ejb;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.util.FileUtils;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryType;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetGalleries;
import dalveza.portfolio.server.implementation.GetWatchFolders;

import java.io.File;
import java.util.List;

/**
 * A legacy catalog (the test resource Legacy.json in the catalogs folder the catalog dumper
 * stand-in reads) listed and imported through the identity facade, as the identity web service
 * calls it for DBmigrator: its fields, assets, galleries, smart gallery, watch folder, options,
 * exclusions and metadata land in a new catalog of that name.
 */
public class LegacyCatalogImportTest extends PortfolioFacadesTestCase
{
	protected void setUp() throws Exception
	{
		super.setUp();
		File catalogsFolder = new File(Manifest.getServerHome(), "applications/native-server/catalogs");
		// The folder is emptied first so the listing holds exactly the one catalog the test
		// asserts.
		FileUtils.deleteFolderStructure(catalogsFolder);
		catalogsFolder.mkdirs();
		FileUtils.copy(new File("src/test/resources/dalveza/portfolio/server/implementation/Legacy.json"),
			new File(catalogsFolder, "Legacy.json"));
		// The imported watch folder's path, asserted later, is made to exist.
		new File("/tmp/legacy-watch").mkdirs();
	}

	public void testLegacyCatalogIsListedAndImported() throws Exception
	{
		List<Catalog> importable = identity.listFetchCatalogsForImport(session);
		assertEquals(1, importable.size());
		assertEquals("Legacy", importable.get(0).getName());
		String assetCount = null;
		// Reads the totalAssetCount detail. If it is missing, assetCount stays null and the
		// assertion below fails.
		for (Attribute detail : importable.get(0).getDetails())
			if ("totalAssetCount".equals(detail.getName()))
				assetCount = detail.getValue();
		assertEquals("2", assetCount);

		identity.importFetchCatalog(session, "Legacy");
		catalogs.add("Legacy");
		List<String> status = identity.getFetchCatalogImportStatus(session);
		// The status lines must report the two records the file holds.
		assertTrue(status.toString(), status.contains("Records: 2"));
		String guid = null;
		for (Catalog catalog : identity.listCatalogs(session))
			if ("Legacy".equals(catalog.getName()))
				guid = catalog.getCatalogId();
		assertNotNull(guid);

		// the administrator works in a catalog through a role in it
		String member = memberSession("Legacy");
		// Only the Project definition is requested, and its first default and predefined values
		// come from the legacy file.
		FieldDefinition project = identity.getFieldDefinitions(member, guid, new String[] { "Project" }, true).iterator().next();
		assertEquals("Spring", project.getDefaultValues().get(0));
		assertTrue(project.getPredefinedValues().contains("Autumn"));

		AssetQueryResultOptions options = new AssetQueryResultOptions();
		options.setFieldNames(new String[] { "Path", "Project" });
		options.setPageSize(10);
		assertEquals(2, search(member, guid, pathQuery("legacy"), options, 2).length);

		Gallery boats = null, spring = null;
		// Keeps the last gallery of each name. A missing gallery stays null and fails at its first
		// use below.
		for (Gallery gallery : new GetGalleries(member, guid).invoke())
		{
			if ("Boats".equals(gallery.getName()))
				boats = gallery;
			if ("Spring work".equals(gallery.getName()))
				spring = gallery;
		}
		AssetQuery inGallery = new AssetQuery();
		inGallery.setGalleryId(boats.getGalleryId());
		Asset[] boatAssets = search(member, guid, inGallery, options, 1);
		assertEquals(1, boatAssets.length);
		assertEquals("/legacy/photos/harbour.jpg", boatAssets[0].getSingleValueForName("Path"));
		assertEquals(GalleryType.smart, spring.getType());
		assertEquals("Project", spring.getSavedFind().getFieldName());

		assertEquals("/tmp/legacy-watch", new GetWatchFolders(member, guid).invoke().iterator().next().getPath());
		// Reads only the first path exclusion.
		Attribute exclusion = identity.getExclusionInfo(member, guid).getPathExclusions()[0];
		assertEquals(".tmp", exclusion.getValue());

		String eventId = null;
		// Metadata definitions are read with the administrator session, not per catalog, and give
		// the id the catalog's mapping must point to.
		for (MetadataDefinition definition : identity.getMetadataDefinitions(session))
			if ("Iptc4xmpExt:Event".equals(definition.getTag()))
				eventId = definition.getId();
		assertNotNull(eventId);
		// The first mapping must link the Project field to the Iptc4xmpExt:Event definition.
		MetadataMapping mapping = identity.getMetadataMappings(member, guid).iterator().next();
		assertEquals(project.getId(), mapping.getFieldDefinitionId());
		assertEquals(eventId, mapping.getMetadataDefinitionId());
	}

	/** The import indexes without a refresh: its assets are found within the index's refresh time. */
	private Asset[] search(String member, String guid, AssetQuery query, AssetQueryResultOptions options, int expected) throws Exception
	{
		Asset[] found = null;
		// Makes up to 50 tries, about 5 seconds. The sleep runs after every try, including the one
		// that succeeds: expecting 2 and finding 2 at once still waits 100 ms. A short result is
		// returned as it is, and the caller's assertion fails on it.
		for (int i = 0; i < 50 && (found == null || found.length < expected); i++, Thread.sleep(100))
			found = new GetAssets(member, guid, query, options).invoke().getAssets();
		return found;
	}
}
