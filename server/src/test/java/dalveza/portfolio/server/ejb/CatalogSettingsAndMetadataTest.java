/*
 * Exercises catalog settings, predefined and nested keyword values, metadata definitions and
 * mappings, XMP namespaces and asset reads. Most calls go through the identity facade; some
 * service method classes are invoked directly so the DamEspException fault code can be checked.
 * Most tests begin with createCatalogWithMember, which stores the new catalog's Catalog
 * Administrator session in member. The helpers field, nested and mappingKeys read through that
 * field, so they only work after it is set. Server-wide operations such as namespaces and upload
 * settings use the inherited session instead.
 */
package dalveza.portfolio.server.ejb;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.IngestField;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.dto.MetadataType;
import dalveza.portfolio.server.dto.MultiValueType;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.UploadSettings;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.AddNestedPredefinedValues;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetCompletionTerms;
import dalveza.portfolio.server.implementation.GetMetadataMappings;
import dalveza.portfolio.server.implementation.RemoveAssetsFromCatalog;
import dalveza.portfolio.server.implementation.SetIngestConfig;
import dalveza.portfolio.server.implementation.UpdateCatalogingOptions;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;



/**
 * Catalog settings, predefined values, XMP metadata and asset reads as the facades and web
 * services run them, on a datastore refilled from the product's scripts, with PostgreSQL and
 * elasticsearch (scripts/elasticsearch.sh) running. The administrator's session is the one the
 * admin login would have opened.
 */
public class CatalogSettingsAndMetadataTest extends PortfolioFacadesTestCase
{
	/** the catalog administrator of the catalog last created */
	private String member;

	/**
	 * Round trip: changes two options on the catalog's current settings and expects both to read
	 * back, 128 for the thumbnail size and false for keyword parsing.
	 */
	public void testCatalogingOptionsReadAndUpdated() throws Exception
	{
		String guid = createCatalogWithMember("Options");
		CatalogingOptions options = identity.getCatalogingOptions(member, guid);
		options.setThumbnailSize(128);
		options.setParseKeywords(false);
		identity.updateCatalogingOptions(member, guid, options);

		CatalogingOptions read = identity.getCatalogingOptions(member, guid);
		assertEquals(128, read.getThumbnailSize());
		assertFalse(read.getParseKeywords());
	}

	/**
	 * Stores one path exclusion and an ingest config naming the Keywords field, then checks that
	 * each reads back with the same values and the same field id.
	 */
	public void testPathExclusionsAndIngestConfigSavedAndRead() throws Exception
	{
		String guid = createCatalogWithMember("Ingest");
		ExclusionInfo exclusions = new ExclusionInfo();
		exclusions.setPathExclusions(new Attribute[] { new Attribute("startsWith", "tmp") });
		identity.setExclusionInfo(member, guid, exclusions);
		Attribute[] read = identity.getExclusionInfo(member, guid).getPathExclusions();
		assertEquals(1, read.length);
		assertEquals("startsWith", read[0].getName());
		assertEquals("tmp", read[0].getValue());

		// field reads through member, so it needs the catalog created just above.
		FieldDefinition keywords = field(guid, "Keywords");
		List<IngestField> fields = new ArrayList<IngestField>();
		fields.add(new IngestField(keywords, true));
		identity.setIngestConfig(member, guid, new IngestConfig(guid, "Describe the upload", fields));
		IngestConfig config = identity.getIngestConfig(member, guid, false);
		assertEquals("Describe the upload", config.getHeaderText());
		assertEquals(1, config.getFields().size());
		assertEquals(keywords.getId(), config.getFields().get(0).getFieldDefinition().getId());
	}

	public void testDiskPreviewFolderCreatedAndUsedForPreviews() throws Exception
	{
		String guid = createCatalogWithMember("Previews");
		// nanoTime keeps the folder name unique, so the isDirectory check shows that
		// setDiskPreviewInfo created the folder rather than finding an old one.
		File folder = new File(System.getProperty("java.io.tmpdir"), "previews-" + System.nanoTime());
		DiskPreviewInfo dpi = new DiskPreviewInfo();
		dpi.setDiskPreviewPath(folder.getAbsolutePath());
		dpi.setDiskPreviewsEnabled(true);
		dpi.setMaxDimension(800);
		identity.setDiskPreviewInfo(member, guid, dpi, true);

		assertTrue(folder.isDirectory());
		// The catalog's cached info must already carry the new path, without a reload.
		assertEquals(folder.getAbsolutePath(), TemporaryCacheManager.getCachedCatalogInfo(guid).basePreviewPath);
		// File.delete removes a directory only when it is empty, and its result is not checked.
		folder.delete();
	}

	/**
	 * Relies on the test server having no serial number: switching uploads off succeeds, while
	 * switching them on must fail with NotSerialized as the message and leave the setting off.
	 */
	public void testMobileUploadsTurnedOffAndNotOnWithoutSerial() throws Exception
	{
		UploadSettings settings = new UploadSettings();
		settings.setUploadsEnabled(false);
		identity.updateDefaultUploadSettings(session, settings);
		assertFalse(GlobalSettingsManager.getMobileUploadsEnabled());

		settings.setUploadsEnabled(true);
		try
		{
			identity.updateDefaultUploadSettings(session, settings);
			fail("mobile uploads were turned on without a serial number");
		}
		catch (EspException e)
		{
			assertEquals(FaultCode.NotSerialized.toString(), e.getMessage());
		}
		assertFalse(GlobalSettingsManager.getMobileUploadsEnabled());
	}

	public void testPredefinedValuesAddedAndRemoved() throws Exception
	{
		String guid = createCatalogWithMember("Values");
		String id = field(guid, "Keywords").getId();
		// An empty array means nothing to add or nothing to remove; after red and blue are added
		// and red is removed, only blue remains.
		identity.addOrRemovePredefinedValues(member, guid, id, new String[] { "red", "blue" }, new String[0]);
		identity.addOrRemovePredefinedValues(member, guid, id, new String[0], new String[] { "red" });
		assertEquals(Arrays.asList("blue"), field(guid, "Keywords").getPredefinedValues());

		// Clears every predefined value of each listed field id.
		identity.removeAllPredefinedValues(member, guid, new String[] { id });
		assertTrue(field(guid, "Keywords").getPredefinedValues().isEmpty());
	}

	public void testNestedKeywordsAddedRenamedMovedAndDeleted() throws Exception
	{
		String guid = createCatalogWithMember("Nested");
		String id = field(guid, "Keywords").getId();
		// as in a catalog made from a template whose keywords are hierarchical; the factory one has none
		new DB().getHandle().execute("update field_definition set is_hierarchical = true where id = ?", Long.valueOf(id));
		// A null parent puts Animals and Plants at the top level; the get(0) and get(1) calls rely
		// on the returned list keeping the order given.
		List<NestedValue> added = identity.addNestedPredefinedValues(member, guid, id,
			Arrays.asList(new NestedValue("Animals"), new NestedValue("Plants")), null);
		String animals = added.get(0).getId();
		String plants = added.get(1).getId();
		String cat = identity.addNestedPredefinedValues(member, guid, id, Arrays.asList(new NestedValue("Cat")), animals).get(0).getId();

		// Renames Cat to Tiger and then moves it under Plants, so Tiger becomes Plants' first
		// child and Animals is left with null or empty children.
		identity.changeNestedPredefinedValue(member, guid, id, cat, "Tiger");
		identity.moveNestedPredefinedValue(member, guid, id, cat, plants);
		NestedValue tiger = nested(guid, "Plants").getChildren().get(0);
		assertEquals("Tiger", tiger.getValue());
		assertTrue(nested(guid, "Animals").getChildren() == null || nested(guid, "Animals").getChildren().isEmpty());

		// Deleting Plants removes it; nested searches only the top level, so it finds no Plants
		// while Animals remains.
		identity.deleteNestedPredefinedValues(member, guid, id, Arrays.asList(plants));
		assertNull(nested(guid, "Plants"));
		assertNotNull(nested(guid, "Animals"));

		// the Keywords field of a catalog that the member does not administer
		String other = createCatalog("Elsewhere").getCatalogId();
		String otherId = null;
		// createCatalog does not touch member, so member still administers only the Nested
		// catalog; the loop keeps the id of the other catalog's Keywords field.
		for (FieldDefinition each : new DB().getFieldDefinitions(TemporaryCacheManager.getCachedCatalogInfo(other).internalId))
			if ("Keywords".equals(each.getSystemName()))
				otherId = each.getId();
		try
		{
			// The field id belongs to a catalog other than guid, and the call must report
			// ItemNotFound.
			new AddNestedPredefinedValues(member, guid, otherId, Arrays.asList(new NestedValue("Fish")), null).invoke();
			fail("values were added to another catalog's keywords");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.ItemNotFound, e.getFaultCode());
		}
	}

	public void testMetadataDefinitionAddedUpdatedMappedAndRemoved() throws Exception
	{
		// a catalog administrator of any catalog edits the server's metadata definitions
		String guid = createCatalogWithMember("Metadata");
		MetadataDefinition definition = new MetadataDefinition();
		definition.setTag("xmp:TestRating");
		definition.setDisplayName("Test Rating");
		definition.setMetadataType(MetadataType.XMP);
		definition.setDataType(DataType.String);
		definition.setMultiValueType(MultiValueType.NotMultiValued);
		identity.addMetadataDefinitions(member, new MetadataDefinition[] { definition });
		// stored carries the id the server assigned, which the update, the mapping and the removal
		// below all use.
		MetadataDefinition stored = definition(member, "xmp:TestRating");

		stored.setDisplayName("Test Stars");
		identity.updateMetadataDefinitions(member, new MetadataDefinition[] { stored });
		assertEquals("Test Stars", definition(member, "xmp:TestRating").getDisplayName());

		MetadataMapping mapping = new MetadataMapping();
		mapping.setFieldDefinitionId(field(guid, "Keywords").getId());
		mapping.setMetadataDefinitionId(stored.getId());
		mapping.setType(MetadataMappingType.extract);
		identity.addOrUpdateMetadataMappings(member, guid, new MetadataMapping[] { mapping });
		// makeKey turns a mapping into a string, so membership in mappingKeys tests presence
		// without comparing objects.
		assertTrue(mappingKeys(guid).contains(mapping.makeKey()));
		identity.removeMetadataMappings(member, guid, new MetadataMapping[] { mapping });
		assertFalse(mappingKeys(guid).contains(mapping.makeKey()));

		// removing a definition also removes the catalogs' mappings to it
		identity.addOrUpdateMetadataMappings(member, guid, new MetadataMapping[] { mapping });
		// The mapping was re-added just above, so removing the definition has a mapping to take
		// with it.
		identity.removeMetadataDefinitions(member, new String[] { stored.getId() });
		assertNull(definition(member, "xmp:TestRating"));
		assertFalse(mappingKeys(guid).contains(mapping.makeKey()));
	}

	public void testCustomXmpNamespaceAddedListedAndRemoved() throws Exception
	{
		NamespaceDefinition namespace = new NamespaceDefinition();
		namespace.setNamespace("http://ns.example.org/test/1.0/");
		namespace.setPreferredAbbreviation("tst");
		// Uses the administrator's session; the size check expects exactly one custom namespace,
		// so it holds only if none existed before the test.
		String id = identity.addCustomXmpNamespaceDefinitions(session, Arrays.asList(namespace)).get(0).getId();
		assertEquals(1, identity.getCustomXmpNamespaceDefinitions(session).size());
		Set<String> known = new java.util.HashSet<String>();
		for (NamespaceDefinition each : identity.listKnownXmpNamespaces(session))
		{
			known.add(each.getNamespace());
		}
		assertTrue(known.contains("http://ns.example.org/test/1.0/"));
		// The known list holds built-in namespaces, such as the Dublin Core one, alongside the
		// custom one.
		assertTrue(known.contains("http://purl.org/dc/elements/1.1/"));

		identity.removeCustomXmpNamespaceDefinitions(session, Arrays.asList(id));
		assertTrue(identity.getCustomXmpNamespaceDefinitions(session).isEmpty());
	}

	public void testAssetReadByIdCompletedAndRemoved() throws Exception
	{
		String guid = createCatalogWithMember("Reads");
		// Two assets, with keywords Sunset and Moonrise; only Sunset's id goes into the query.
		String sun = catalogKeywordAsset(guid, "Sunset");
		String moon = catalogKeywordAsset(guid, "Moonrise");

		AssetQuery byId = new AssetQuery();
		byId.setQueryTerm(new AssetQueryTerm(QueryOperator.assetsById, null, new String[] { sun }, null));
		Asset[] found = new GetAssets(member, guid, byId, resultOptions()).invoke().getAssets();
		assertEquals(1, found.length);
		assertEquals("Sunset", found[0].getSingleValueForName("Keywords"));

		// Completing the prefix Sun must yield Sunset alone, not Moonrise.
		Collection<String> terms = new GetCompletionTerms(member, guid, "Sun").invoke();
		assertEquals(Arrays.asList("Sunset"), new ArrayList<String>(terms));

		// The query that selected Sunset also drives the removal; afterwards it finds nothing,
		// while a query for Moonrise still finds one asset.
		new RemoveAssetsFromCatalog(member, guid, byId, false).invoke();
		assertEquals(0, new GetAssets(member, guid, byId, resultOptions()).invoke().getAssets().length);
		byId.setQueryTerm(new AssetQueryTerm(QueryOperator.assetsById, null, new String[] { moon }, null));
		assertEquals(1, new GetAssets(member, guid, byId, resultOptions()).invoke().getAssets().length);
	}

	public void testReaderMayNotChangeCatalogSettings() throws Exception
	{
		String guid = createCatalogWithMember("Rights");
		// A second user, reader, gets the Reader role in the same catalog; each of the three
		// changes below must fail with InsufficientPrivileges.
		String reader = memberSession("Rights", "Reader");
		try
		{
			new UpdateCatalogingOptions(reader, guid, new CatalogingOptions()).invoke();
			fail("a reader changed the cataloging options");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.InsufficientPrivileges, e.getFaultCode());
		}
		try
		{
			new SetIngestConfig(reader, guid, new IngestConfig()).invoke();
			fail("a reader changed the ingest config");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.InsufficientPrivileges, e.getFaultCode());
		}
		AssetQuery byId = new AssetQuery();
		// The asset is written directly by catalogKeywordAsset, so the removal is the only step
		// the reader attempts.
		byId.setQueryTerm(new AssetQueryTerm(QueryOperator.assetsById, null, new String[] { catalogKeywordAsset(guid, "Sunset") }, null));
		try
		{
			new RemoveAssetsFromCatalog(reader, guid, byId, false).invoke();
			fail("a reader removed assets");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.InsufficientPrivileges, e.getFaultCode());
		}
	}

	public void testEmptyParametersAreRefused() throws Exception
	{
		// Each call gets one empty or null parameter: an empty catalog id, an empty completion
		// prefix and null cataloging options; all three must fail with InvalidParameters.
		String guid = createCatalogWithMember("Empty");
		try
		{
			new GetMetadataMappings(session, "").invoke();
			fail("mappings were read without a catalog");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
		try
		{
			new GetCompletionTerms(member, guid, "").invoke();
			fail("completions were looked up for nothing");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
		try
		{
			new UpdateCatalogingOptions(member, guid, null).invoke();
			fail("cataloging options were replaced by nothing");
		}
		catch (DamEspException e)
		{
			assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
		}
	}

	/** A new catalog's GUID, with member set to its Catalog Administrator's session. */
	private String createCatalogWithMember(String name) throws Exception
	{
		// Overwrites member on every call, so later helper calls act for the administrator of the
		// most recent catalog.
		String guid = createCatalog(name).getCatalogId();
		member = memberSession(name, "Catalog Administrator");
		return guid;
	}

	/**
	 * A member of the catalog in the role, with the seat the licence gate would have given, and
	 * the session's rights read through the facade as the operations do.
	 */
	private String memberSession(String catalogName, String role) throws Exception
	{
		// The account name is the role without spaces, in lower case: Catalog Administrator gives
		// catalogadministrator and Reader gives reader, so the name depends only on the role.
		String name = role.replace(" ", "").toLowerCase();
		User user = new User();
		user.setName(name);
		user.setPassword("secret");
		identity.createUser(session, user);
		UserCatalogInfo info = new UserCatalogInfo();
		info.setAccountName(name);
		info.setCatalogName(catalogName);
		info.setRoleName(role);
		identity.addOrUpdateUserCatalogInfo(new UserCatalogInfo[] { info }, session);
		String member = SessionFactory.getInstance().newSession(name, null, SessionFactory.SessionType.Regular);
		assets.getCatalogPermissions(member);
		return member;
	}

	private FieldDefinition field(String guid, String name) throws Exception
	{
		// Asks for the one named field with Boolean.TRUE and takes the first result; an empty
		// result would throw NoSuchElementException.
		return identity.getFieldDefinitions(member, guid, new String[] { name }, Boolean.TRUE).iterator().next();
	}

	private NestedValue nested(String guid, String value) throws Exception
	{
		// Searches only top-level nested values, by exact value, and returns null when none
		// matches.
		for (NestedValue each : field(guid, "Keywords").getNestedPredefinedValues())
		{
			if (value.equals(each.getValue()))
				return each;
		}
		return null;
	}

	private MetadataDefinition definition(String session, String tag) throws Exception
	{
		// Linear search, by exact tag, of the definitions read with the given session; returns
		// null when the tag is absent, as after removal.
		for (MetadataDefinition each : identity.getMetadataDefinitions(session))
		{
			if (tag.equals(each.getTag()))
				return each;
		}
		return null;
	}

	private Set<String> mappingKeys(String guid) throws Exception
	{
		// Collects makeKey of every mapping in the catalog, as read by member.
		Set<String> keys = new java.util.HashSet<String>();
		for (MetadataMapping each : identity.getMetadataMappings(member, guid))
		{
			keys.add(each.makeKey());
		}
		return keys;
	}

	/** Saves an asset as the cataloger does: a new id from the catalog's row count, then the index. */
	private String catalogKeywordAsset(String guid, String keyword) throws Exception
	{
		TemporaryCacheManager.CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfo(guid);
		Asset asset = new Asset();
		// getNewAssetId takes the catalog's internal id from the cache, not its GUID.
		asset.setAssetId(String.valueOf(new DB().getNewAssetId(info.internalId)));
		asset.setSingleValueForName("Path", "/pics/" + keyword + ".jpg");
		asset.setSingleValueForName("Keywords", keyword);
		// The catalog's cached field definition map lets the index resolve the Path and Keywords
		// names.
		ElasticSearchServer.saveAsset(asset, guid, info.fieldDefinitionMap, true);
		return asset.getAssetId();
	}

	private AssetQueryResultOptions resultOptions()
	{
		AssetQueryResultOptions options = new AssetQueryResultOptions();
		// Only Keywords is returned, which is all getSingleValueForName reads; 10 per page covers
		// both test assets.
		options.setFieldNames(new String[] { "Keywords" });
		options.setPageSize(10);
		return options;
	}
}
