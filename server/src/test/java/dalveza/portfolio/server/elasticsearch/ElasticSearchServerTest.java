/*
 * Builds a fresh catalog for each test: a random guid, a database row, an Elasticsearch index
 * named from the row's internal id, catalog info, a Path field definition, and the asset and
 * collection mappings. Afterwards it drops the index and the row. The tests write assets through
 * the same save call the catalog jobs use, then exercise search, lookup by id and by path, update,
 * delete, and the gallery membership documents, which are children of assets through the
 * collection type's _parent mapping. The order in setUp matters: the field definition must be in
 * the database and the name maps refreshed before any save reads fieldDefinitionMap.
 */
package dalveza.portfolio.server.elasticsearch;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.db.TestDatabase;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.util.AssetIdsQueryReader;
import dalveza.portfolio.util.DamEspException;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import junit.framework.TestCase;

/**
 * A catalog's index with assets and a gallery, through the calls the catalog and asset jobs make.
 * Needs elasticsearch on localhost:9200 (scripts/elasticsearch.sh) and the database.
 */
public class ElasticSearchServerTest extends TestCase
{
    private String guid;
    private String index;

    @Override
    protected void setUp() throws Exception
    {
        // as IdentityManager.initializeGlobalData and createCatalog do
        ElasticSearchServer.initialize();
        Catalog catalog = new Catalog();
        // A random guid keeps each run's catalog distinct, so a leftover from an interrupted run
        // cannot collide with it.
        catalog.setCatalogId(UUID.randomUUID().toString());
        catalog.setName("es-test");
        guid = catalog.getCatalogId();
        TestDatabase.connect();
        DB db = new DB();
        db.createInternalCatalog(catalog);
        // The index name comes from the database's internal id, which exists only once the catalog
        // row is created.
        long internalId = db.getInternalCatalogIdFromGuid(guid);
        index = ElasticSearchServer.indexNameFromCatalogId(internalId);
        ElasticSearchServer.createIndex(index);
        ElasticSearchServer.createCatalogInfo(guid);
        FieldDefinition path = new FieldDefinition();
        path.setSystemName("Path");
        path.setType(FieldDefinition.TYPE_STRING);
        db.insertFieldDefinition(internalId, path, true);
        // Refreshes the cached name maps from the database, so that save finds Path in
        // fieldDefinitionMap.
        TemporaryCacheManager.updateFieldDefintionNameMaps(guid);
        // The asset mapping is derived from the catalog's field definitions with the language en;
        // the collection mapping names asset as its parent, so membership documents attach to an
        // asset id.
        ElasticSearchServer.createType(index, "asset",
                ElasticSearchServer.elasticSearchMappingsForFieldDefinitions(db.getFieldDefinitions(internalId), "en").toString());
        ElasticSearchServer.createType(index, "collection", "{\"collection\":{\"_parent\":{\"type\":\"asset\"},"
                + "\"properties\":{\"collection_id\":{\"type\":\"string\",\"store\":\"yes\"}}}}");
    }

    @Override
    protected void tearDown() throws Exception
    {
        // The index is dropped before the catalog row is deleted, and the handle is cleared so the
        // next setUp reconnects.
        ElasticSearchServer.deleteIndex(index);
        new DB().deleteInternalCatalogByGuid(guid);
        DB.clearHandle();
    }

    /**
     * Writes an asset holding only a Path value, using the catalog's cached field definitions.
     */
    private void save(String id, String path) throws Exception
    {
        Asset asset = new Asset();
        asset.setAssetId(id);
        asset.setSingleValueForName("Path", path);
        ElasticSearchServer.saveAsset(asset, guid, TemporaryCacheManager.getCachedCatalogInfo(guid).fieldDefinitionMap, true);
    }

    private AssetQuery query(QueryOperator op, String value)
    {
        AssetQuery query = new AssetQuery();
        query.setQueryTerm(new AssetQueryTerm(op, "Path", new String[] { value }, null));
        return query;
    }

    public void testAssetSavedFoundUpdatedAndDeleted() throws Exception
    {
        // createCatalogInfo in setUp must have stored a date_created field for the catalog.
        assertNotNull(ElasticSearchServer.getCatalogInfoField(guid, "date_created"));
        save("1", "/pics/Sun.jpg");
        save("2", "/pics/moon.png");
        assertEquals(2, ElasticSearchServer.countAssets(guid));

        AssetQueryResultOptions options = new AssetQueryResultOptions();
        options.setFieldNames(new String[] { "Path" });
        options.setPageSize(10);
        // SUN in capitals finds /pics/Sun.jpg and not /pics/moon.png, so containsValue matches
        // without regard to case.
        Asset[] found = ElasticSearchServer.getAssets(guid, query(QueryOperator.containsValue, "SUN"), options).getAssets();
        assertEquals(1, found.length);
        assertEquals("/pics/Sun.jpg", found[0].getSingleValueForName("Path"));
        assertEquals("2", ElasticSearchServer.getAssetByPath(guid, "/pics/moon.png", null).getAssetId());

        Map<String, String> change = new HashMap<String, String>();
        change.put("Path", "/pics/moon2.png");
        ElasticSearchServer.updateAsset(guid, "2", change);
        // Lookups take the id either as a long or as a string, and this test uses both forms.
        assertEquals("/pics/moon2.png", ElasticSearchServer.getAssetById(guid, 2L, null).getSingleValueForName("Path"));

        ElasticSearchServer.deleteAssets(guid, Collections.singletonList(1L));
        assertNull(ElasticSearchServer.getAssetById(guid, "1", null));
        // The remaining /pics/moon2.png starts with /pics/, so deleting by this query leaves a
        // count of 0.
        ElasticSearchServer.deleteAssetsByQuery(guid, query(QueryOperator.startsWithValue, "/pics/"));
        assertEquals(0, ElasticSearchServer.countAssets(guid));
    }

    public void testGalleryItems() throws Exception
    {
        save("1", "/a.jpg");
        save("2", "/b.jpg");
        // a membership document as AddItemsToGallery writes it
        File bulk = File.createTempFile("gallery", ".txt");
        // Two bulk lines: an update of document g1_1 of type collection whose parent is asset 1,
        // then an upsert body setting collection_id to g1, so only asset 1 joins gallery g1.
        Files.write(bulk.toPath(), ("{\"update\":{\"_id\":\"g1_1\",\"_type\":\"collection\",\"_index\":\"" + index + "\",\"_parent\":\"1\"}}\n"
                + "{\"doc\":{\"collection_id\":\"g1\"},\"doc_as_upsert\":true}\n").getBytes("UTF-8"));
        ElasticSearchServer.doBulkProcessing(bulk);
        bulk.delete();
        AssetIdsQueryReader reader = new AssetIdsQueryReader();
        // Of the ids 1 and 2, only 1 belongs to g1, so the reader collects just 1.
        ElasticSearchServer.processAssets(guid, ElasticSearchServer.getAssetQueryByIdFilteredByGallery(new String[] { "1", "2" }, "g1"), null, reader);
        assertEquals(Collections.singletonList(1L), reader.ids);

        // Deleting the gallery removes its memberships, so asset 1 no longer matches when filtered
        // by g1.
        ElasticSearchServer.deleteGallery(guid, "g1");
        assertNull(ElasticSearchServer.getAssetByIdFilteredByGallery(guid, "1", "g1", null));
    }

    public void testBadQueryTermIsMalformedQuery() throws Exception
    {
        try
        {
            // The unbalanced (( is a query string Elasticsearch cannot parse, and the server must
            // report it as MalformedQueryString.
            ElasticSearchServer.getAssets(guid, query(QueryOperator.matchUnparsedQueryString, "(("), AssetQueryResultOptions.getDefaultResultOptions());
            fail("a query string elasticsearch cannot parse was accepted");
        }
        catch (DamEspException e)
        {
            assertEquals(FaultCode.MalformedQueryString, e.getFaultCode());
        }
    }
}
