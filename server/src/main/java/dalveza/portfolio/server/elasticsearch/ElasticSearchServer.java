/*
 * Every request goes through the inherited sendToElasticSearch, and every body is built with
 * org.json. initialize has to run before any catalog index is created so that the template applies
 * to it and the log index exists. The field definitions cached by TemporaryCacheManager translate
 * between the system names callers use and the internal names stored in documents: the mapping
 * builder and saveAsset translate one way, and searchBody and assetFromHit translate back. Queries
 * are built recursively by the two toEsQuery methods. getAssets reads one page at a time, while
 * processAssets and the delete methods scroll through every hit with ProcessAssetsByScrolling and
 * a reader. Log events are stored, queried and purged in their own index.
 */
package dalveza.portfolio.server.elasticsearch;

import dalveza.portfolio.server.autosync.ServerFolderTree;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.util.AssetFieldsReader;
import dalveza.portfolio.util.AssetIdsQueryReader;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.PortfolioPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The asset store and search: one index per catalog (cat_<id>) with types asset, collection
 * (gallery membership, child of asset) and catalog_info, plus an index of NetPublish log events.
 * Asset attributes are named by field system name; documents by field internal name.
 */
public class ElasticSearchServer extends ElasticSearch
{
    /**
     * Name of the log index; the type below names its only document type, used by addLogEvent,
     * getLogEvents and removeLogEvents.
     */
    static final String kLogIndex = "portfolio_log";
    static final String kLogType = "event";
    static final String kKeywordAnalyzer = "lowercase_keyword";
    static final int kMaxResultWindow = 10000; // elasticsearch's default for from + size
    /**
     * Page size for every ProcessAssetsByScrolling run in this class.
     */
    static final int kScrollSize = 500;

    /**
     * Wrapped with Collections.synchronizedSet so that concurrent calls to flagRecentlyUpdated do
     * not corrupt the set.
     */
    private static final Set<String> recentlyUpdated = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Registers the settings every catalog index is created with (single shard, the keyword
     * analyzer, the collection type's parent) and creates the log index.
     */
    public static void initialize() throws Exception
    {
        // The keyword tokenizer keeps the whole value as one token and the lowercase filter folds
        // it, so "Photos/Cat.JPG" is indexed as the single term "photos/cat.jpg".
        JSONObject analyzer = new JSONObject().put("type", "custom").put("tokenizer", "keyword").put("filter", new JSONArray().put("lowercase"));
        // One primary shard and no replicas for each catalog index.
        JSONObject settings = new JSONObject().put("number_of_shards", 1).put("number_of_replicas", 0)
                .put("analysis", new JSONObject().put("analyzer", new JSONObject().put(kKeywordAnalyzer, analyzer)));
        // The _parent mapping makes collection documents children of asset documents, so that
        // has_child in toEsQuery can find assets by gallery; child documents must then be
        // addressed with their parent, as deleteGallery does.
        JSONObject mappings = new JSONObject().put(kType_Collection, new JSONObject().put("_parent", new JSONObject().put("type", kType_Asset)));
        // The template applies to every index whose name starts with the catalog prefix, and only
        // when that index is created, so it must already be in place when a catalog is created.
        JSONObject template = new JSONObject().put("template", CATALOG_INDEX_PREFIX + "*").put("settings", settings).put("mappings", mappings);
        // PUT replaces any earlier template of this name, so calling initialize again is harmless.
        sendToElasticSearch(HTTP_PUT, "/_template/portfolio_catalogs", template.toString());

        try
        {
            // The mapping request only probes whether the index exists; any exception it throws
            // leads to the create in the catch.
            sendToElasticSearch(HTTP_GET, "/" + kLogIndex + "/_mapping", null);
        }
        catch (Exception missing)
        {
            // a missing index answers 404: create it, with its strings kept whole
            JSONObject strings = new JSONObject().put("match_mapping_type", "string")
                    .put("mapping", new JSONObject().put("type", "string").put("index", "not_analyzed"));
            // With date_detection off and every string not_analyzed, fields such as type, site_id
            // and timestamp stay exact strings, which the term and range queries in getLogEvents
            // and removeLogEvents rely on.
            JSONObject logMapping = new JSONObject().put("date_detection", false)
                    .put("dynamic_templates", new JSONArray().put(new JSONObject().put("strings", strings)));
            // Log events get no replicas; their mapping is the only one the log index declares.
            sendToElasticSearch(HTTP_PUT, "/" + kLogIndex + "/",
                    new JSONObject().put("settings", new JSONObject().put("number_of_replicas", 0))
                    .put("mappings", new JSONObject().put(kLogType, logMapping)).toString());
        }
    }

    public static void createCatalogInfo(String catalogGuid) throws Exception
    {
        // The created date is formatted by DateUtils with false as its second argument.
        JSONObject doc = new JSONObject().put(kCatalogInfo_CreatedDate, DateUtils.dateToString(new Date(), false));
        // Every catalog has a single info document under the fixed id kCatalogInfo_Id;
        // refresh=true makes it visible to searches at once.
        sendToElasticSearch(HTTP_PUT, makeUriForType(catalogGuid, kType_CatalogInfo) + kCatalogInfo_Id + "?refresh=true", doc.toString());
    }

    public static String getCatalogInfoField(String catalogGuid, String field) throws Exception
    {
        // A GET by id; the document's fields sit under _source.
        JSONObject doc = new JSONObject(sendToElasticSearch(HTTP_GET, makeUriForType(catalogGuid, kType_CatalogInfo) + kCatalogInfo_Id, null));
        JSONObject source = doc.optJSONObject("_source");
        // Returns null when there is no _source or the field is missing, because optString is
        // given null as its default.
        return source == null ? null : source.optString(field, null);
    }

    /**
     * The "asset" mapping: strings, URLs and dates match and sort without case through the keyword
     * analyzer, text blocks are searched by word and sorted on a keyword subfield, pictures are
     * not indexed (saveAsset hands them back). collation is not used: sorting is by lower case.
     */
    public static JSONObject elasticSearchMappingsForFieldDefinitions(List<FieldDefinition> defs, String collation) throws Exception
    {
        // Keyed by internal name, the name saveAsset writes under and searchBody asks for.
        JSONObject properties = new JSONObject();

        for (FieldDefinition fd : defs)
        {
            JSONObject field = new JSONObject();
            // Built anew for each field, because the text-block branch adds ignore_above to it,
            // and a shared object would carry that setting into later fields.
            JSONObject collated = new JSONObject().put("type", "string").put("analyzer", kKeywordAnalyzer);

            switch (fd.getType())
            {
                case FieldDefinition.TYPE_NUMBER:
                    field.put("type", "long");
                    break;
                case FieldDefinition.TYPE_DECIMAL:
                    field.put("type", "double");
                    break;
                case FieldDefinition.TYPE_BOOLEAN:
                    field.put("type", "boolean");
                    break;
                case FieldDefinition.TYPE_PICTURE:
                    // Inside the switch, continue moves on to the next definition, so no mapping
                    // is written for a picture field.
                    continue;
                case FieldDefinition.TYPE_TEXTBLOCK:
                    field.put("type", "string");
                    // The main field keeps the default analyzer so text blocks are searched word
                    // by word; the collated subfield holds the whole lowercased value for sorting
                    // but skips values longer than kMaxCompletionTermLength.
                    field.put("fields", new JSONObject().put("collated", collated.put("ignore_above", kMaxCompletionTermLength)));
                    break;
                default:
                    // String, URL, date and any other remaining type: the whole value is kept as
                    // one lowercased term, plus the same collated subfield.
                    field.put("type", "string").put("analyzer", kKeywordAnalyzer);
                    field.put("fields", new JSONObject().put("collated", collated));
            }

            // A later definition with the same internal name replaces the earlier one.
            properties.put(fd.getInternalName(), field);
        }

        // The completion field that saveAsset fills and getSuggestedTerms reads.
        properties.put(kSuggestField, new JSONObject().put("type", "completion").put("analyzer", "simple"));
        return new JSONObject().put(kType_Asset, new JSONObject().put("properties", properties));
    }

    /**
     * Replaces the asset's document. Returns the attributes that are not indexed (pictures such
     * as Thumbnail), which the caller stores in the database; attributes without a field
     * definition are dropped.
     */
    public static List<MultiValuedAttribute> saveAsset(Asset asset, String catalogGuid, Map<String, FieldDefinition> byName, boolean refresh) throws DamEspException
    {
        List<MultiValuedAttribute> notIndexed = new ArrayList<MultiValuedAttribute>();

        try
        {
            JSONObject doc = new JSONObject();
            JSONArray suggest = new JSONArray();

            for (MultiValuedAttribute a : asset.getAttributes())
            {
                // byName is keyed by system name, the name the attribute carries.
                FieldDefinition fd = byName.get(a.getName());
                String[] values = a.getValues();

                // Attributes with no definition or no values are neither indexed nor returned, so
                // they are lost.
                if (fd == null || values == null)
                {
                    continue;
                }

                if (fd.getType() == FieldDefinition.TYPE_PICTURE)
                {
                    // Pictures are handed back unchanged for the caller to store elsewhere, and
                    // never reach the document.
                    notIndexed.add(a);
                    continue;
                }

                if (fd.isMultivalued())
                {
                    // A multivalued field stores the whole array, so an empty array is stored as
                    // an empty list.
                    doc.put(fd.getInternalName(), new JSONArray(values));
                }
                else if (values.length > 0)
                {
                    // A single-valued field keeps only the first value; with an empty array the
                    // field is left out of the document.
                    doc.put(fd.getInternalName(), values[0]);
                }

                // Suggestions come from every value of string and text-block attributes, even
                // where a single-valued field stores only the first.
                if (fd.getType() == FieldDefinition.TYPE_STRING || fd.getType() == FieldDefinition.TYPE_TEXTBLOCK)
                {
                    for (String v : values)
                    {
                        if (v != null && !v.trim().isEmpty())
                        {
                            // Blank values are skipped and long ones are cut, for example a
                            // 300-character value becomes its first kMaxCompletionTermLength
                            // characters.
                            suggest.put(v.length() > kMaxCompletionTermLength ? v.substring(0, kMaxCompletionTermLength) : v);
                        }
                    }
                }
            }

            if (suggest.length() > 0)
            {
                // The suggest field is written only when at least one input exists.
                doc.put(kSuggestField, new JSONObject().put("input", suggest));
            }

            // PUT replaces the whole document, so fields missing from this asset disappear;
            // refresh decides whether searches see the change at once.
            sendToElasticSearch(HTTP_PUT, makeAssetTypeUri(catalogGuid) + asset.getAssetId() + "?refresh=" + refresh, doc.toString());
        }
        catch (Exception e)
        {
            // Any failure, from JSON building or the request, reaches the caller as a
            // DamEspException.
            throw DamEspException.damEspExceptionForException(e);
        }

        return notIndexed;
    }

    public static Asset getAssetById(String catalogGuid, Object assetId, Set<String> fields) throws DamEspException
    {
        // With no gallery id, the gallery filter is left out.
        return getAssetByIdFilteredByGallery(catalogGuid, assetId, null, fields);
    }

    /**
     * null when the asset does not exist or, with a galleryId, is not in that gallery.
     */
    public static Asset getAssetByIdFilteredByGallery(String catalogGuid, Object assetId, String galleryId, Set<String> fields) throws DamEspException
    {
        // The id is turned into a string so that numeric and string ids build the same ids query.
        AssetQuery query = getAssetQueryByIdFilteredByGallery(new String[] { String.valueOf(assetId) }, galleryId);
        return firstAsset(catalogGuid, query, fields);
    }

    /**
     * Paths match without regard to case, as the keyword analyzer stores them; an exact match is
     * preferred.
     */
    public static Asset getAssetByPath(String catalogGuid, String path, Set<String> fields) throws DamEspException
    {
        AssetQuery query = new AssetQuery();
        // equalValue lowercases text values in toEsQuery, so "/A/b.jpg" and "/a/B.jpg" find the
        // same documents.
        query.setQueryTerm(new AssetQueryTerm(QueryOperator.equalValue, "Path", new String[] { path }, null));
        Set<String> withPath = new HashSet<String>();

        // Path is added so that the exact comparison below can read it; when fields is null every
        // field comes back anyway.
        if (fields != null)
        {
            withPath.addAll(fields);
            withPath.add("Path");
        }

        // At most 100 case-insensitive matches are compared.
        AssetQueryResultOptions options = resultOptions(fields == null ? null : withPath, 100);
        Asset[] assets = getAssets(catalogGuid, query, options).getAssets();

        for (Asset a : assets)
        {
            // A case-sensitive match wins; otherwise the first hit, whose case differs, is
            // returned.
            if (path.equals(a.getSingleValueForName("Path")))
            {
                return a;
            }
        }

        return assets.length > 0 ? assets[0] : null;
    }

    private static Asset firstAsset(String catalogGuid, AssetQuery query, Set<String> fields) throws DamEspException
    {
        // A page size of 1 asks Elasticsearch for only the first hit.
        Asset[] assets = getAssets(catalogGuid, query, resultOptions(fields, 1)).getAssets();
        return assets.length > 0 ? assets[0] : null;
    }

    /**
     * null field names ask for every field.
     */
    private static AssetQueryResultOptions resultOptions(Collection<String> fields, int pageSize)
    {
        AssetQueryResultOptions options = new AssetQueryResultOptions();
        // The page size is stored as given; getAssets treats 0 or less as the whole result window.
        options.setPageSize(pageSize);

        if (fields != null)
        {
            options.setFieldNames(fields.toArray(new String[0]));
        }

        return options;
    }

    public static AssetQuery getAssetQueryByIdFilteredByGallery(String[] assetIds, String galleryId) throws DamEspException
    {
        AssetQuery query = new AssetQuery();
        query.setGalleryId(galleryId);
        // assetsById becomes an ids query in toEsQuery; the field name is not used.
        query.setQueryTerm(new AssetQueryTerm(QueryOperator.assetsById, null, assetIds, null));
        return query;
    }

    /**
     * One page: from startingIndex, at most pageSize assets (within elasticsearch's window of
     * 10000), with the total number that match.
     */
    public static AssetQueryResults getAssets(String catalogGuid, AssetQuery query, AssetQueryResultOptions options) throws DamEspException
    {
        try
        {
            Map<String, String> internalToSystem = new HashMap<String, String>();
            JSONObject search = searchBody(catalogGuid, query, options, internalToSystem);
            // A negative starting index is read as 0.
            int from = Math.max(0, options.getStartingIndex());
            // A page size of 0 or less asks for as many hits as the window allows.
            int size = options.getPageSize() <= 0 ? kMaxResultWindow : options.getPageSize();
            // The size is clipped so that from + size never exceeds 10000: from 9990 with a page
            // size of 50 gives size 10, and from 12000 gives min(50, -2000), raised to 0.
            search.put("from", from).put("size", Math.max(0, Math.min(size, kMaxResultWindow - from)));
            JSONObject hits = new JSONObject(sendToElasticSearch(HTTP_GET, makeAssetTypeUri(catalogGuid) + "_search", search.toString())).getJSONObject("hits");
            AssetQueryResults results = new AssetQueryResults();
            // The total counts every match, not only the hits on this page.
            results.setTotalNumberOfAssets(hits.getInt("total"));
            JSONArray hitList = hits.getJSONArray("hits");

            for (int i = 0; i < hitList.length(); i++)
            {
                // Hits keep Elasticsearch's order, which is the requested sort or, without one,
                // score.
                results.addAsset(assetFromHit(hitList.getJSONObject(i), internalToSystem));
            }

            return results;
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    private static Asset assetFromHit(JSONObject hit, Map<String, String> internalToSystem) throws Exception
    {
        Asset asset = new Asset();
        // The id comes back as a string whatever type the caller used.
        asset.setAssetId(hit.getString("_id"));
        JSONObject source = hit.optJSONObject("_source");

        if (source != null)
        {
            // JSONObject.getNames returns null for an object with no keys, hence the empty-array
            // fallback.
            for (String key : JSONObject.getNames(source) == null ? new String[0] : JSONObject.getNames(source))
            {
                // Keys not requested through searchBody are skipped, the suggest field among them.
                String name = internalToSystem.get(key);

                if (name == null)
                {
                    continue;
                }

                JSONArray values = source.optJSONArray(key);

                if (values == null)
                {
                    // A single value is wrapped into a one-element array, so every attribute ends
                    // up with a String array.
                    values = new JSONArray().put(source.get(key));
                }

                String[] strings = new String[values.length()];

                for (int i = 0; i < strings.length; i++)
                {
                    // Each value is turned into text with toString, so the number 42 becomes "42"
                    // and true becomes "true".
                    strings[i] = values.get(i).toString();
                }

                asset.setValuesForName(name, strings);
            }
        }

        return asset;
    }

    /**
     * The search body for a query: the query itself, the sort, and which fields come back
     * (_source for getAssets, fields for the streaming readers). Fills internalToSystem with the
     * names of the fields asked for.
     */
    private static JSONObject searchBody(String catalogGuid, AssetQuery query, AssetQueryResultOptions options, Map<String, String> internalToSystem) throws Exception
    {
        JSONObject search = new JSONObject().put(kQuery, toEsQuery(catalogGuid, query));
        // The definition map is keyed by system name, the names callers pass in options.
        Map<String, FieldDefinition> defs = TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).fieldDefinitionMap;
        String[] names = options == null ? null : options.getFieldNames();

        if (names == null)
        {
            // With no field names given, every defined field comes back.
            names = defs.keySet().toArray(new String[0]);
        }

        JSONArray fields = new JSONArray();

        for (String name : names)
        {
            FieldDefinition fd = defs.get(name);

            // Names without a definition are dropped, so they neither come back nor appear in
            // internalToSystem.
            if (fd != null)
            {
                internalToSystem.put(fd.getInternalName(), name);
                fields.put(fd.getInternalName());
            }
        }

        // _source filtering by internal name; processAssets moves this list to fields.
        search.put("_source", fields);

        if (query.getSortOptions() != null && query.getSortOptions().getSortFieldName() != null)
        {
            JSONArray sort = new JSONArray();
            // The sort is ascending unless the option is explicitly false, so a null order sorts
            // ascending.
            addSortField(catalogGuid, sort, query.getSortOptions().getSortFieldName(), !Boolean.FALSE.equals(query.getSortOptions().getSortOrderAscending()));
            search.put("sort", sort);
        }

        return search;
    }

    private static JSONObject toEsQuery(String catalogGuid, AssetQuery query) throws Exception
    {
        // A query without a term matches every asset.
        JSONObject q = query.getQueryTerm() == null ? new JSONObject().put("match_all", new JSONObject()) : toEsQuery(catalogGuid, query.getQueryTerm());

        if (query.getGalleryId() != null)
        {
            // A has_child query finds assets that have a collection child whose kCollection_Id
            // phrase-matches the gallery id.
            JSONObject inGallery = new JSONObject().put("match_phrase", new JSONObject().put(kCollection_Id, query.getGalleryId()));
            JSONObject hasChild = new JSONObject().put("has_child", new JSONObject().put("type", kType_Collection).put(kQuery, inGallery));
            // The asset has to match both the term and the gallery membership.
            q = bool("must", new JSONArray().put(q).put(hasChild));
        }

        return q;
    }

    private static JSONObject bool(String occur, JSONArray clauses) throws Exception
    {
        // For example, bool("must", [a, b]) gives {"bool":{"must":[a,b]}}.
        return new JSONObject().put("bool", new JSONObject().put(occur, clauses));
    }

    private static JSONObject not(JSONObject q) throws Exception
    {
        // A bool with only must_not matches every document except those the clause matches.
        return bool("must_not", new JSONArray().put(q));
    }

    /**
     * Strings match without regard to case; contains, starts and ends with are regular
     * expressions on the keyword (on words for text blocks); an unparsed query string goes to
     * elasticsearch's query parser, which refuses bad syntax.
     */
    private static JSONObject toEsQuery(String catalogGuid, AssetQueryTerm term) throws Exception
    {
        QueryOperator op = term.getOperator();

        if (AssetQueryTerm.isLogicalOperator(op))
        {
            JSONArray clauses = new JSONArray();

            for (AssetQueryTerm sub : term.getSubqueries())
            {
                clauses.put(toEsQuery(catalogGuid, sub));
            }

            // And becomes must; every other logical operator becomes should, and a bool with only
            // should clauses needs at least one of them to match.
            return bool(op == QueryOperator.operatorAnd ? "must" : "should", clauses);
        }

        if (op == QueryOperator.assetsById)
        {
            // All values go into one ids query.
            return new JSONObject().put("ids", new JSONObject().put("values", new JSONArray(term.getValues())));
        }

        // With no field name the term searches _all and is treated as a string.
        String field = "_all";
        int type = FieldDefinition.TYPE_STRING;

        if (term.getFieldName() != null)
        {
            FieldDefinition fd = TemporaryCacheManager.getCachedFieldDefinitionByName(catalogGuid, term.getFieldName());

            if (fd == null)
            {
                // An unknown field name ends the whole query with InvalidParameters instead of
                // being ignored.
                throw new DamEspException(FaultCode.InvalidParameters, "Field definition for queryTerm fieldName '" + term.getFieldName() + "' not found.");
            }

            field = fd.getInternalName();
            type = fd.getType();
        }

        if (op == QueryOperator.notNullValue || op == QueryOperator.nullValue)
        {
            // exists matches documents that hold the field; nullValue negates it to match
            // documents without the field.
            JSONObject exists = new JSONObject().put("exists", new JSONObject().put("field", field));
            return op == QueryOperator.notNullValue ? exists : not(exists);
        }

        // Every remaining operator needs at least one value and uses only the first.
        String value = term.getValues()[0];
        // Text and date values are lowercased to match the lowercased keyword index, for example
        // "Report" becomes "report"; numbers and booleans are left unchanged.
        boolean isText = type == FieldDefinition.TYPE_STRING || type == FieldDefinition.TYPE_URL || type == FieldDefinition.TYPE_TEXTBLOCK
                || type == FieldDefinition.TYPE_DATETIME;
        String lower = isText ? value.toLowerCase() : value;
        // The lowercased value goes through escapeForRegularExpression before it is put into the
        // regexp patterns below.
        String regex = escapeForRegularExpression(lower);

        switch (op)
        {
            case equalValue:
                // A term query is not analyzed, so it is given the lowercased value; on a text
                // block's main field it matches one word.
                return new JSONObject().put("term", new JSONObject().put(field, lower));
            case notEqualValue:
                return not(new JSONObject().put("term", new JSONObject().put(field, lower)));
            case containsValue:
            case notContainsValue:
                // Text blocks use match_phrase with the original value, which the field's analyzer
                // breaks into words; other fields use a regexp over the whole term, so "port"
                // becomes ".*port.*" and matches "report.pdf".
                JSONObject contains = type == FieldDefinition.TYPE_TEXTBLOCK ? new JSONObject().put("match_phrase", new JSONObject().put(field, value))
                        : new JSONObject().put("regexp", new JSONObject().put(field, ".*" + regex + ".*"));
                return op == QueryOperator.containsValue ? contains : not(contains);
            case startsWithValue:
                // A prefix query on the lowercased value; on text blocks it applies to each word.
                return new JSONObject().put("prefix", new JSONObject().put(field, lower));
            case notStartsWithValue:
                return not(new JSONObject().put("prefix", new JSONObject().put(field, lower)));
            case endsWithValue:
                // Lucene regular expressions must match the whole term, so ".*jpg" finds values
                // that end in jpg.
                return new JSONObject().put("regexp", new JSONObject().put(field, ".*" + regex));
            case notEndsWithValue:
                return not(new JSONObject().put("regexp", new JSONObject().put(field, ".*" + regex)));
            case lessThanValue:
                // The bound goes to Elasticsearch as a string, which it reads according to the
                // field's mapped type.
                return range(field, "lt", lower);
            case greaterThanValue:
                return range(field, "gt", lower);
            case lessThanOrEqualValue:
                return range(field, "lte", lower);
            case greaterThanOrEqualValue:
                return range(field, "gte", lower);
            default:
                // Any other operator sends the original value to the query_string parser, scoped
                // to the field.
                return new JSONObject().put("query_string", new JSONObject().put(kQuery, value).put("default_field", field));
        }
    }

    private static JSONObject range(String field, String bound, String value) throws Exception
    {
        return new JSONObject().put("range", new JSONObject().put(field, new JSONObject().put(bound, value)));
    }

    /**
     * Hands every asset the query finds to the reader, scrolling through them; the reader gets
     * "_id", "_index" and the fields named in options (none when options is null).
     */
    public static void processAssets(String catalogGuid, AssetQuery query, AssetQueryResultOptions options, AssetFieldsReader reader) throws Exception
    {
        // Null options become an empty field list, so each hit carries only _id and _index.
        JSONObject search = searchBody(catalogGuid, query, options == null ? resultOptions(new ArrayList<String>(), 0) : options, new HashMap<String, String>());
        // The field list is moved from _source to fields, the form these readers receive, for
        // example ["f12","f13"].
        search.put("fields", search.remove("_source"));
        // The scroll visits every match, not just the first 10000.
        new ProcessAssetsByScrolling(makeAssetTypeUri(catalogGuid), search.toString(), kScrollSize, reader).process();
    }

    /**
     * Path to modified time of every asset under the folder basePath, as the watch folder trees
     * keep them.
     */
    public static Map<String, ServerFolderTree.FileInfo> getPathToInfoMapForBasePath(String catalogGuid, PortfolioPath basePath) throws Exception
    {
        final Map<String, ServerFolderTree.FileInfo> result = new HashMap<String, ServerFolderTree.FileInfo>();
        // Both Path and Last Modified must be defined for the catalog; the reader below compares
        // keys with their internal names.
        final String pathField = TemporaryCacheManager.getCachedFieldDefinitionByName(catalogGuid, "Path").getInternalName();
        final String modifiedField = TemporaryCacheManager.getCachedFieldDefinitionByName(catalogGuid, "Last Modified").getInternalName();
        AssetQuery query = new AssetQuery();
        // The prefix is built from basePath with its own separator appended, and startsWithValue
        // then applies it as a prefix query.
        String prefix = PortfolioPath.appendSeparator(basePath.toString(), basePath.getSeparator());
        query.setQueryTerm(new AssetQueryTerm(QueryOperator.startsWithValue, "Path", new String[] { prefix }, null));

        processAssets(catalogGuid, query, resultOptions(java.util.Arrays.asList("Path", "Last Modified"), 0), new AssetFieldsReader()
        {
            // State for the asset being read: getFieldValues fills it, and endFieldValues stores
            // it and starts afresh, so each asset gets its own FileInfo.
            String path = null;
            ServerFolderTree.FileInfo info = new ServerFolderTree.FileInfo();

            @Override
            protected boolean getFieldValues(String key, Object value)
            {
                if (pathField.equals(key))
                {
                    path = value.toString();
                }
                else if (modifiedField.equals(key))
                {
                    // The date string is parsed by DateUtils.stringToDate2 and reduced to whole
                    // seconds by truncateMilliseconds.
                    info.modified = DateUtils.truncateMilliseconds(DateUtils.stringToDate2(value.toString()).getTime());
                }
                return true;
            }

            @Override
            protected void endFieldValues()
            {
                // Assets without a path are left out of the map.
                if (path != null)
                {
                    result.put(path, info);
                }
                path = null;
                // A new FileInfo is needed because the previous one now belongs to the map.
                info = new ServerFolderTree.FileInfo();
            }
        });

        return result;
    }

    /**
     * Sets single values of the named fields and leaves the others as they are.
     */
    public static void updateAsset(String catalogGuid, String assetId, Map<String, String> values) throws Exception
    {
        JSONObject doc = new JSONObject();

        for (Map.Entry<String, String> e : values.entrySet())
        {
            FieldDefinition fd = TemporaryCacheManager.getCachedFieldDefinitionByName(catalogGuid, e.getKey());
            // A name without a definition is written as it stands, as a field of that name.
            doc.put(fd == null ? e.getKey() : fd.getInternalName(), e.getValue());
        }

        // _update merges doc into the stored document, so fields that are not named keep their
        // values.
        sendToElasticSearch("POST", makeAssetTypeUri(catalogGuid) + assetId + "/_update?refresh=true", new JSONObject().put("doc", doc).toString());
    }

    /**
     * Remembers that the asset was just changed by the server itself.
     */
    public static void flagRecentlyUpdated(String assetId)
    {
        recentlyUpdated.add(assetId);
    }

    public static void deleteAssets(String catalogGuid, List<Long> assetIds) throws Exception
    {
        // Returns early so that no empty bulk body is sent.
        if (assetIds.isEmpty())
        {
            return;
        }

        String index = indexNameFromCatalogId(TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId);
        StringBuilder bulk = new StringBuilder();

        for (Long id : assetIds)
        {
            // One delete action per line, each ended by a newline as the bulk format requires; ids
            // are Longs, so they need no escaping.
            bulk.append("{\"delete\":{\"_index\":\"" + index + "\",\"_type\":\"" + kType_Asset + "\",\"_id\":\"" + id + "\"}}\n");
        }

        // refresh=true makes the deletions visible to the next search.
        sendToElasticSearch("POST", "/_bulk?refresh=true", bulk.toString());
    }

    public static void deleteAssetsByQuery(String catalogGuid, AssetQuery query) throws Exception
    {
        AssetIdsQueryReader reader = new AssetIdsQueryReader();
        // With null options only ids are fetched, and the reader gathers them into its ids list.
        processAssets(catalogGuid, query, null, reader);
        // All matches are deleted in one bulk request once the scroll has finished.
        deleteAssets(catalogGuid, reader.ids);
    }

    /**
     * Removes the gallery's membership documents; each id is "<galleryId>_<assetId>" and is
     * routed by its asset.
     */
    public static void deleteGallery(String catalogGuid, final String galleryId) throws Exception
    {
        String index = indexNameFromCatalogId(TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId);
        // Finds the membership documents whose kCollection_Id phrase-matches the gallery.
        String search = new JSONObject().put(kQuery, new JSONObject().put("match_phrase", new JSONObject().put(kCollection_Id, galleryId))).toString();
        new ProcessAssetsByScrolling(makeGalleryTypeUri(catalogGuid), search, kScrollSize, new BulkProcessReader(index)
        {
            @Override
            protected void writeBulkEntry(Object value) throws IOException
            {
                String id = value.toString();
                // The parent is the text after "<galleryId>_": gallery "g7" and id "g7_1234" give
                // "1234".
                String parent = id.substring(galleryId.length() + 1);
                // A child document can only be addressed with its _parent, so the parent goes into
                // each delete line; JSONObject.quote escapes both ids for JSON.
                out.write(("{\"delete\":{\"_index\":" + JSONObject.quote(indexName) + ",\"_type\":\"" + kType_Collection + "\",\"_id\":" + JSONObject.quote(id)
                        + ",\"_parent\":" + JSONObject.quote(parent) + "}}\n").getBytes("UTF-8"));
            }
        }).process();
    }

    public static List<String> getSuggestedTerms(String catalogGuid, String term) throws DamEspException
    {
        try
        {
            // At most 20 suggestions.
            JSONObject completion = new JSONObject().put("field", kSuggestField).put("size", 20);
            JSONObject request = new JSONObject().put("terms", new JSONObject().put("text", term).put("completion", completion));
            String index = indexNameFromCatalogId(TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId);
            JSONObject result = new JSONObject(sendToElasticSearch("POST", "/" + index + "/_suggest", request.toString()));
            // The reply holds one entry under the suggestion name "terms", and its options are the
            // completions.
            JSONArray options = result.getJSONArray("terms").getJSONObject(0).getJSONArray("options");
            List<String> terms = new ArrayList<String>();

            for (int i = 0; i < options.length(); i++)
            {
                terms.add(options.getJSONObject(i).getString("text"));
            }

            return terms;
        }
        catch (DamEspException e)
        {
            // DamEspExceptions pass through unchanged; anything else is wrapped as
            // UnexpectedError.
            throw e;
        }
        catch (Exception e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, e.getMessage(), e);
        }
    }

    public static void addLogEvent(ObjectNode event) throws Exception
    {
        // POST without an id lets Elasticsearch choose one; refresh=true makes the event
        // searchable at once.
        sendToElasticSearch("POST", "/" + kLogIndex + "/" + kLogType + "/?refresh=true", event.toString());
    }

    /**
     * Events of the given type (the event's "type" value) whose timestamp lies between from and
     * to, with the criteria's values; in time order when sorted.
     */
    public static List<ObjectNode> getLogEvents(String types, String from, String to, Map<String, String> criteria, boolean sorted) throws Exception
    {
        JSONArray must = new JSONArray().put(new JSONObject().put("term", new JSONObject().put("type", types)));
        // Both ends are inclusive; timestamp is a not-analyzed string, so these bounds compare
        // text, which follows time order only when every timestamp has one fixed-width format.
        must.put(new JSONObject().put("range", new JSONObject().put("timestamp", new JSONObject().put("gte", from).put("lte", to))));

        if (criteria != null)
        {
            for (Map.Entry<String, String> e : criteria.entrySet())
            {
                must.put(new JSONObject().put("term", new JSONObject().put(e.getKey(), e.getValue())));
            }
        }

        // There is no paging, so at most 10000 events come back.
        JSONObject search = new JSONObject().put(kQuery, bool("must", must)).put("size", kMaxResultWindow);

        if (sorted)
        {
            // Sorted by timestamp in ascending order.
            search.put("sort", new JSONArray().put("timestamp"));
        }

        JSONArray hits = new JSONObject(sendToElasticSearch(HTTP_GET, "/" + kLogIndex + "/" + kLogType + "/_search", search.toString()))
                .getJSONObject("hits").getJSONArray("hits");
        List<ObjectNode> events = new ArrayList<ObjectNode>();
        ObjectMapper mapper = new ObjectMapper();

        for (int i = 0; i < hits.length(); i++)
        {
            // Each _source is parsed again by Jackson from its JSON text.
            events.add((ObjectNode) mapper.readTree(hits.getJSONObject(i).getJSONObject("_source").toString()));
        }

        return events;
    }

    /**
     * Removes the site's events older than limitDate.
     */
    public static void removeLogEvents(String siteId, String limitDate) throws Exception
    {
        JSONArray must = new JSONArray().put(new JSONObject().put("term", new JSONObject().put("site_id", siteId)));
        // Strictly older: an event whose timestamp equals limitDate is kept.
        must.put(new JSONObject().put("range", new JSONObject().put("timestamp", new JSONObject().put("lt", limitDate))));
        String search = new JSONObject().put(kQuery, bool("must", must)).toString();
        // Scrolls through every matching event and deletes each one by id in bulk.
        new ProcessAssetsByScrolling("/" + kLogIndex + "/" + kLogType + "/", search, kScrollSize, new BulkProcessReader(kLogIndex)
        {
            @Override
            protected void writeBulkEntry(Object value) throws IOException
            {
                out.write(("{\"delete\":{\"_index\":\"" + kLogIndex + "\",\"_type\":\"" + kLogType + "\",\"_id\":" + JSONObject.quote(value.toString()) + "}}\n").getBytes("UTF-8"));
            }
        }).process();
    }
}
