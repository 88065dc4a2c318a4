/*
 * Tests the DB data access class directly against the test database, without the service layer.
 * setUp refills the datastore, connects DB through TestDatabase and creates a catalog with a
 * random GUID. It keeps both that GUID and the internal numeric id DB resolves from it, and most
 * DB calls below take the numeric id. tearDown clears DB's handle after each test. The tests cover
 * catalog rows, field definitions with flat and hierarchical predefined values, private galleries,
 * metadata mappings, the media engine list and query lookup by name.
 */
package dalveza.portfolio.server.db;

import dalveza.esp.util.EspTestDatastore;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryAccessType;
import dalveza.portfolio.server.dto.GalleryType;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.util.DamEspException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import junit.framework.TestCase;

/**
 * The portfolio tables on the local PostgreSQL, through DB as the services call it. Each test
 * starts from a datastore refilled from the product's scripts, with one catalog row.
 */
public class DBTest extends TestCase
{
	private DB db;
	/**
	 * GUID of the catalog made in setUp, random for each test.
	 */
	private String guid;
	/**
	 * Internal id that DB resolved from guid; the DB calls below take this one.
	 */
	private long catalogId;

	public void setUp() throws Exception
	{
		EspTestDatastore.prepare();
		// connect builds DB's DBI only when none is set, so later setUps reuse the first one.
		TestDatabase.connect();
		db = new DB();
		Catalog catalog = new Catalog();
		catalog.setCatalogId(UUID.randomUUID().toString());
		guid = catalog.getCatalogId();
		db.createInternalCatalog(catalog);
		// The lookup succeeds here, and testCatalogRowCreatedAndRemoved relies on the same lookup
		// failing once the row is deleted.
		catalogId = db.getInternalCatalogIdFromGuid(guid);
	}

	public void tearDown()
	{
		// Clears the handle DB holds between tests; the DBI set by TestDatabase stays.
		DB.clearHandle();
	}

	public void testCatalogRowCreatedAndRemoved() throws Exception
	{
		assertEquals(0, db.getAssetCount(catalogId));
		// getNewAssetId counts as an asset of the catalog: the count goes from 0 to 1 with nothing
		// else stored.
		db.getNewAssetId(catalogId);
		assertEquals(1, db.getAssetCount(catalogId));

		// After deletion the GUID lookup throws ItemNotFound instead of returning an id.
		db.deleteInternalCatalogByGuid(guid);
		try {
			db.getInternalCatalogIdFromGuid(guid);
			fail("deleted catalog still found");
		} catch (DamEspException e) {
			assertEquals(FaultCode.ItemNotFound, e.getFaultCode());
		}
	}

	public void testFieldDefinitionWithPredefinedValues() throws Exception
	{
		FieldDefinition color = new FieldDefinition();
		color.setSystemName("Color");
		color.setHasPredefinedValues(true);
		// Red and red differ only in case, so three values given yield the two stored values
		// asserted below.
		color.setPredefinedValues(Arrays.asList("Red", "red", "Blue"));
		color.setDefaultValues(Arrays.asList("Blue"));
		db.insertFieldDefinition(catalogId, color, false);

		List<FieldDefinition> defs = db.getFieldDefinitions(catalogId);
		assertEquals(1, defs.size());
		FieldDefinition read = defs.get(0);
		// The internal name is the system name plus the assigned id, e.g. Color_7 for id 7.
		assertEquals("Color_" + read.getId(), read.getInternalName());
		assertTrue(read.getHasPredefinedValues());
		Set<FieldDefinition> set = Collections.singleton(read);
		// Both flag values are loaded into the same definition, and the asserts then read its
		// predefined and default values.
		db.populatePredefinedValues(set, false);
		db.populatePredefinedValues(set, true);
		// duplicates differing only in case are stored once, in the given order
		assertEquals(Arrays.asList("Red", "Blue"), read.getPredefinedValues());
		assertEquals(Arrays.asList("Blue"), read.getDefaultValues());
		List<MultiValuedAttribute> defaults = db.getDefaultFieldValues(catalogId);
		assertEquals("Color", defaults.get(0).getName());

		// RED matches the stored Red, so deletion ignores case and leaves only Blue.
		db.deletePredefinedValues(read, new String[] { "RED" });
		// Cleared first so the reload shows only what is stored, not what was left in memory.
		read.setPredefinedValues(new java.util.ArrayList<String>());
		db.populatePredefinedValues(set, false);
		assertEquals(Arrays.asList("Blue"), read.getPredefinedValues());

		db.removeFieldDefinition(catalogId, read.getId());
		assertTrue(db.getFieldDefinitions(catalogId).isEmpty());
	}

	public void testHierarchicalValuesRefuseDuplicateAtSameLevel() throws Exception
	{
		NestedValue europe = new NestedValue("Europe");
		europe.getChildren().add(new NestedValue("Paris"));
		FieldDefinition place = new FieldDefinition();
		place.setSystemName("Place");
		place.setHierarchical(true);
		place.setNestedPredefinedValues(Arrays.asList(europe, new NestedValue("Asia")));
		db.insertFieldDefinition(catalogId, place, false);

		// Read back by numeric id, which insertFieldDefinition set on place.
		FieldDefinition read = db.getFieldDefinitionById(Long.valueOf(place.getId()));
		db.populatePredefinedValues(Collections.singleton(read), false);
		// Nested values flatten depth-first: a parent followed by its children, then the next
		// parent.
		assertEquals(Arrays.asList("Europe", "Paris", "Asia"), read.getAllValueStringsForNestedPredefinedValues());

		try {
			// The insert filled in europe's id; adding Paris again under it is a duplicate at that
			// level.
			db.addNestedPredefinedValue(read.getId(), new NestedValue("Paris"), europe.getId());
			fail("duplicate child accepted");
		} catch (DamEspException e) {
			assertEquals(FaultCode.DuplicateItem, e.getFaultCode());
		}
		// the same text is fine one level up
		db.addNestedPredefinedValue(read.getId(), new NestedValue("Paris"), null);
	}

	public void testPrivateGalleryIsSeenOnlyByItsOwner() throws Exception
	{
		Gallery gallery = new Gallery();
		gallery.setName("Mine");
		gallery.setType(GalleryType.saved);
		gallery.setOwner("Alice");
		gallery.setAccessType(GalleryAccessType.privateAccess);
		// createGallery sets the gallery id used for the delete and lookup below.
		db.createGallery(catalogId, gallery);

		// The owner was stored with a capital initial yet sees the gallery under the lower-case
		// name, so owner matching ignores case; any other user sees no private gallery.
		assertEquals("Mine", db.listGalleries(catalogId, "alice").get(0).getName());
		assertTrue(db.listGalleries(catalogId, "bob").isEmpty());

		db.deleteGallery(catalogId, gallery.getGalleryId());
		// A deleted gallery reads back as null rather than throwing.
		assertNull(db.getGalleryById(gallery.getGalleryId()));
	}

	public void testMetadataMappingExistsOnlyOnceAdded() throws Exception
	{
		FieldDefinition title = new FieldDefinition();
		title.setSystemName("Title");
		db.insertFieldDefinition(catalogId, title, true);
		MetadataDefinition md = new MetadataDefinition();
		md.setTag("dc:title");
		md.setDisplayName("Title");
		db.insertMetadataDefinition(md);
		MetadataMapping mapping = new MetadataMapping();
		mapping.setFieldDefinitionId(title.getId());
		mapping.setMetadataDefinitionId(md.getId());
		mapping.setType(MetadataMappingType.embed);

		// Nothing is stored before the insert, so the check must report no mapping.
		assertFalse(db.doesMetadataMappingExist(catalogId, mapping));
		db.insertMetadataMapping(catalogId, mapping);
		assertTrue(db.doesMetadataMappingExist(catalogId, mapping));
		assertEquals(MetadataMappingType.embed, db.getMetadataMappings(catalogId).get(0).getType());
		// An embed mapping marks the mapped field definition as embeddable.
		assertTrue(db.getFieldDefinitionById(Long.valueOf(title.getId())).isEmbeddable());
	}

	public void testBuiltInMediaEngineIsListed() throws Exception
	{
		List<MediaEngine> engines = db.getMediaEngines();
		// The refilled datastore holds exactly one media engine, the built-in one, and it is
		// enabled.
		assertEquals(1, engines.size());
		assertEquals("BuiltIn", engines.get(0).getType());
		assertEquals(Integer.valueOf(40372), engines.get(0).getPort());
		assertTrue(engines.get(0).getEnabled());
	}

	public void testQueryWithoutNameIsRefused()
	{
		try {
			// A null query name is refused with a DamEspException carrying UnexpectedError.
			Queries.simpleQuery(null);
			fail("null query name accepted");
		} catch (DamEspException e) {
			assertEquals(FaultCode.UnexpectedError, e.getFaultCode());
		}
	}
}
