/*
 * Talks HTTP to an Elasticsearch node at localhost:9200 for the catalog indexes, each named from a
 * catalog's internal id. Every request funnels into the six-argument sendToElasticSearch. It sends
 * a DELETE that has a body as a hand-written socket request and everything else through
 * HttpURLConnection, then feeds the response body to a DataReader such as a string collector, a
 * streaming JSON parser or one of the asset readers. On top of that sit index and mapping calls,
 * counts and aggregations, chunked multi-get of asset ids, scroll-based iteration over all hits,
 * and bulk updates staged in temporary files. Readers that span several responses rely on
 * onFinishedReading being called once after the last one.
 */
package dalveza.portfolio.util;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.manager.TemporaryCacheManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;

public class ElasticSearch
{
    static public final int kElasticSearchPort = 9200;
    static public final String kElasticSearchHost = "localhost";
    static public final String kElasticSearchUrl = "http://" + kElasticSearchHost + ":" + kElasticSearchPort;

    static public final String kType_Asset = "asset";
    static public final String kType_Collection = "collection";
    static public final String kCollection_Id = "collection_id";
    static public final String kCollection_ElementType = "elementType";
    static public final String kType_CatalogInfo = "catalog_info";
    static public final String kCatalogInfo_Id = "1";
    static public final String kCatalogInfo_CreatedDate = "date_created";
	static public final String kQuery = "query", kFilter = "filter"; // elastic search keywords
    static public final String kSuggestField = "all_suggest";
	/**
	 * Limit used by the truncation script: each completion input longer than this is cut to its
	 * first 256 characters.
	 */
	static public final int kMaxCompletionTermLength = 256;
    static public final String CATALOG_INDEX_PREFIX="cat_"; // followed by the catalog id to form an index name

    static protected final String HTTP_GET = "GET";
    static protected final String HTTP_DELETE = "DELETE";
    static protected final String HTTP_PUT = "PUT";

    /**
     * Receives one response body; the code that sends the request decides which reader gets it and
     * closes the stream afterwards.
     */
    static public abstract class DataReader
    {
        /**
         * Called at most once per response, with the open body stream and the length taken from
         * the response headers.
         */
        public abstract void readData(InputStream in, long documentContentLength) throws Exception;
        /**
         * Hook for readers that gather results over several responses; the chunk and scroll
         * helpers call it once after their last request.
         */
        public void onFinishedReading() throws Exception { }
    }

    /**
     * Streams the body into a json-simple parser that reports events to the subclass's handler, so
     * a large response is never held whole in memory.
     */
    static public abstract class JsonDataReader extends DataReader
    {
        @Override
        public void readData(InputStream in, long documentContentLength) throws Exception
        {
            // The declared length is not used here; the parser reads until the JSON value or the
            // stream ends.
            Reader reader = new InputStreamReader(in, "UTF-8");
            JSONParser parser = new JSONParser();
            parser.parse(reader, getContentHandler());
        }

        protected abstract ContentHandler getContentHandler();
    }

    static public class StringDataReader extends DataReader
    {
        /**
         * Stays the empty string when readData is never called, so a response without a body or
         * without a Content-Length yields an empty result.
         */
        String string = "";

        @Override
        public void readData(InputStream in, long documentContentLength) throws Exception
        {
            final int bufferSize = 4096;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[bufferSize];
            long totalBytes = 0;

            // Copies in 4096-byte reads until the declared length is reached or the stream ends
            // early. Bytes are collected first and decoded as UTF-8 once, so a multibyte character
            // split across two reads still decodes correctly.
            while (totalBytes < documentContentLength)
            {
                int nbytes = in.read(buf);

                if (nbytes <= 0)
                {
                    break;
                }

                totalBytes += nbytes;
                baos.write(buf, 0, nbytes);
            }

            string = new String(baos.toByteArray(), "UTF-8");
        }
    }

    /**
     * Returns the response body as text, or the empty string when no body was read.
     */
    static protected String sendToElasticSearch(String method, String uri, String content) throws Exception
    {
        StringDataReader dataReader = new StringDataReader();
        sendToElasticSearch(method, uri, content, dataReader);
        return dataReader.string;
    }

    /**
     * Sends a string body only; the stream arguments of the full form are null and zero.
     */
    static protected void sendToElasticSearch(String method, String uri, String content, DataReader dataReader) throws Exception
    {
        sendToElasticSearch(method, uri, content, null, 0, dataReader);
    }

    /**
     * Holds the request body and the caller's reader for one HttpURLConnection exchange, writing
     * the body and interpreting the status and body of the response.
     */
    static protected class ElasticSearchHttpURLRequester extends HttpURLConnectionWrapper
    {
        byte[] contentBytes;
        InputStream contentStream;
        long outputContentLength;
        DataReader dataReader;

        public ElasticSearchHttpURLRequester(HttpURLConnection conn, byte[] contentBytes, InputStream contentStream, long outputContentLength, DataReader dataReader)
        {
            super(conn);
            this.contentBytes = contentBytes;
            this.contentStream = contentStream;
            this.outputContentLength = outputContentLength;
            this.dataReader = dataReader;
        }

        @Override
        protected void handleOutput() throws IOException
        {
            // Nothing is written for a request without a body; sendToElasticSearch only puts the
            // connection into output mode when it found one.
            if (outputContentLength > 0)
            {
                OutputStream out = conn.getOutputStream();

                // A string body arrives as ready bytes and is preferred. Otherwise the caller's
                // stream is copied in 16 KB reads up to the declared length set for fixed-length
                // streaming.
                if (contentBytes != null)
                {
                    out.write(contentBytes);
                }
                else if (contentStream != null)
                {
                    byte[] buffer = new byte[16384];
                    int totalBytes = 0;

                    while (totalBytes < outputContentLength)
                    {
                        int nBytes = contentStream.read(buffer);

                        // a stream shorter than the declared length ends the copy
                        if (nBytes <= 0)
                        {
                            break;
                        }

                        totalBytes += nBytes;
                        out.write(buffer, 0, nBytes);
                    }
                }
                out.flush();
            }
        }

        @Override
        protected void handleInput() throws Exception
        {
            int resultCode = conn.getResponseCode();

            // A 400 is reported as a malformed query at once, without reading the error body.
            if (resultCode == 400)
            {
                throw new DamEspException(FaultCode.MalformedQueryString, "got http result " + resultCode + " from elasticsearch");
            }

            DataReader reader = dataReader;

            // Read in result data
            StringDataReader stringReader = new StringDataReader();

            // For any other error status the caller's reader is swapped for a local string reader,
            // so the error text can be checked below and the caller's reader never receives an
            // error body.
            if (resultCode >= 400)
            {
                reader = stringReader;
            }

            // getContentLength returns -1 when the response has no Content-Length header; nothing
            // is read then and the caller's reader stays untouched.
            int resultContentLength = conn.getContentLength();

            if (resultContentLength > 0 && reader != null)
            {
                // Error bodies are only reachable through getErrorStream, since getInputStream
                // throws for these status codes.
                InputStream in = (resultCode >= 400) ? conn.getErrorStream() : conn.getInputStream();

                // try-with-resources closes the response stream even when the reader throws.
                try (InputStream autoCloseMe = in)
                {
                    reader.readData(in, resultContentLength);
                }
            }

            if (resultCode >= 400)
            {
                // Example: a 500 whose body contains "Failed to parse query" becomes
                // MalformedQueryString, while a 404 with any other body becomes a plain Exception
                // naming the code.
                if (stringReader.string.contains("Failed to parse query"))
                {
                    throw new DamEspException(FaultCode.MalformedQueryString, "elasticsearch failed to parse query. Result code: " + resultCode);
                }

                throw new Exception("got http result " + resultCode + " from elasticsearch");
            }
        }
    }

    /**
     * Body sources are either a string or a stream with a declared length. The response goes to
     * dataReader, which may be null when the body is not wanted.
     */
    static protected void sendToElasticSearch(String method, String uri, String content, InputStream contentStream,
            long outputContentLength, DataReader dataReader) throws Exception
    {
        // A body counts only if the string is non-empty or a stream with a nonzero length is
        // given; an empty string therefore sends no body.
        boolean haveOutput = ((content != null && !content.isEmpty()) || (contentStream != null && outputContentLength != 0));
        byte[] contentBytes = null;

        // A string body wins over any stream. Its UTF-8 byte count replaces outputContentLength,
        // so "é" counts as 2, not 1, and the fixed length matches the bytes actually written.
        if (content != null)
        {
            contentBytes = content.getBytes("UTF-8");
            outputContentLength = contentBytes.length;
        }

        // A DELETE that carries a body is written by hand over a raw socket
        // to elasticsearch's port instead of going through HttpURLConnection.
        // The callers should not care the difference.

        if (HTTP_DELETE.equals(method) && haveOutput)
        {
            // Request line, Host, Content-Type and Content-Length are written by hand, with the
            // body right after the blank line; only contentBytes is written, so this path sends
            // the string form of the body.
            Socket sock = new Socket(kElasticSearchHost, kElasticSearchPort);
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE " + uri + " HTTP/1.1\r\n");
            sb.append("Host: " + kElasticSearchHost + ":" + kElasticSearchPort + "\r\n");
            sb.append("Content-Type: text/json;charset=utf-8" + "\r\n");
            sb.append("Content-Length: " + contentBytes.length + "\r\n");
            sb.append("\r\n");
            OutputStream out = sock.getOutputStream();
            out.write(sb.toString().getBytes("UTF-8"));
            out.write(contentBytes);
            out.flush();
            InputStream in = sock.getInputStream();
            // The headers are consumed up to the blank line, leaving the stream at the start of
            // the body; keys come back lower-cased, hence the lookup by "content-length".
            Map<String, String> headers = readHttpHeaders(in);
            long resultContentLength = 0;
            String sLength = headers.get("content-length");

            if (sLength != null)
            {
                resultContentLength = Long.valueOf(sLength);
            }

            // The body goes to the reader only when a positive length was announced. Closing the
            // socket afterwards also closes its streams.
            if (resultContentLength > 0)
            {
                dataReader.readData(in, resultContentLength);
            }

            sock.close();
        }
        else
        {
            try
            {
                HttpURLConnection conn = (HttpURLConnection) new URL(kElasticSearchUrl + uri).openConnection();
                conn.setRequestMethod(method);
                conn.setRequestProperty("Accept-Charset", "UTF-8");

                if (haveOutput)
                {
                    // Fixed length streaming keeps HttpURLConnection from buffering the whole body in memory
                    conn.setRequestProperty("Content-Type", "text/json;charset=utf-8");
                    conn.setDoOutput(true);
                    // The length given here must equal what handleOutput writes: the UTF-8 byte
                    // count for a string body, the caller's value for a stream.
                    conn.setFixedLengthStreamingMode(outputContentLength);
                }

                conn.connect();

                // The requester writes the body and interprets the response through its two
                // overrides; with a null reader a successful response body is not read.
                ElasticSearchHttpURLRequester requester = new ElasticSearchHttpURLRequester(conn, contentBytes, contentStream, outputContentLength, dataReader);
                requester.sendHttpRequest();
            }
            catch (Exception e)
            {
                // Logs the method, uri and full string body, then rethrows the same exception.
                PortfolioLog.error("method=" + method + ", uri=" + uri + ", content=" + content, e);
                throw e;
            }
        }
    }

    /**
     * Example: catalog id 42 gives the index name "cat_42".
     */
    public static String indexNameFromCatalogId(final long catalogId)
    {
        return CATALOG_INDEX_PREFIX+catalogId;
    }

	public static void createIndex(final String catalogName) throws Exception
	{
		sendToElasticSearch(HTTP_PUT, "/" + catalogName + "/", null);
	}

	/**
	 * Has no body, so it goes through HttpURLConnection rather than the socket path.
	 */
	public static void deleteIndex(final String catalogName) throws Exception
	{
		sendToElasticSearch(HTTP_DELETE, "/" + catalogName + "/", null);
	}

	/**
	 * PUT of the given mapping body to /<index>/<type>/_mapping.
	 */
	public static void createType(final String catalogName, final String type, final String body) throws Exception
	{
		sendToElasticSearch(HTTP_PUT, "/" + catalogName + "/" + type + "/_mapping", body);
	}

    // Possible optimization: cache the count per catalog.
	public static long countAssets(String catalogGuid) throws Exception
    {
        String uri = null;

        if (null == catalogGuid)
        {
            uri = makeAssetTypeUri(); // search all
        }
        else
        {
            uri = makeAssetTypeUri(catalogGuid);
        }

        uri += "/_count";
		String jsonDoc = sendToElasticSearch(HTTP_GET, uri, null);
        JSONObject esResults = new JSONObject(jsonDoc);
        long count = esResults.getLong("count");
        return count;
    }

    /**
     * Counts catalog indexes by splitting the _cat/indices text on the prefix. With lines naming
     * cat_1 and cat_2 the split gives three pieces, so the result is 2, and an empty listing gives
     * one piece and thus 0. split takes a regular expression, and the prefix holds no
     * metacharacters.
     */
    public static int countCatalogs() throws Exception
    {
        final String uri = "/_cat/indices/" + CATALOG_INDEX_PREFIX + "*";
		String resultStr = sendToElasticSearch(HTTP_GET, uri, null);
        final String separator = CATALOG_INDEX_PREFIX;
        return resultStr.split(separator).length-1; // +1 - 2 for the trailing lines
    }

    /**
     * Runs a count-only search over every catalog index with a terms aggregation on the "Extension
     * Win" field and maps each bucket's key to its document count. When the response lacks the
     * aggregation objects, a warning is logged and an empty map is returned.
     */
    public static Map<String, Integer> getTopExtensions() throws Exception
    {
        JSONObject jsonResult;
        String uri = "/" + CATALOG_INDEX_PREFIX + "*/_search?search_type=count";
        String content = "{"
                + "    \"aggs\" : {"
                + "        \"extensions\" : {"
                + "             \"terms\" : {"
                + "              \"field\" : \"Extension Win\""
                + "             }"
                + "        }"
                + "    }"
                + "}";
        jsonResult = new JSONObject(sendToElasticSearch(HTTP_GET, uri, content));
        Map<String, Integer> topExtensions = new HashMap<>();
        try
        {
            JSONArray jsonArray = jsonResult.getJSONObject("aggregations").getJSONObject("extensions").getJSONArray("buckets");
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject bucket = jsonArray.getJSONObject(i);
                topExtensions.put(bucket.getString("key"), bucket.getInt("doc_count"));
            }
            
        }
        catch (JSONException e)
        {
            // We only expect an exception if the result doesn't have the aggregations object
            // because it's not set - likely if there aren't any assets.
            PortfolioLog.warn("Could not log top exceptions--there may not be any assets.", e);
        }
        return topExtensions;
    }
    
    /**
     * Gives "/_all/asset/"; the trailing slash lets callers append an endpoint such as "_search"
     * directly.
     */
    protected static String makeAssetTypeUri() throws DamEspException
    {
        return makeUriForType(kType_Asset);
    }
    
    /**
     * Gives the collection-type path inside the catalog's own index.
     */
    protected static String makeGalleryTypeUri(String catalogGuid) throws DamEspException
    {
        StringBuilder sb = new StringBuilder(makeUriForType(catalogGuid, kType_Collection));

        return sb.toString();
    }

    protected static String makeAssetTypeUri(String catalogGuid) throws DamEspException
    {
        return makeUriForType(catalogGuid, kType_Asset);
    }

    protected static String makeUriForType(String type) throws DamEspException
    {
        StringBuilder sb = new StringBuilder("/_all/");
        sb.append(type);
        sb.append("/");
        return sb.toString();
    }

    /**
     * Resolves the guid through the temporary cache to the catalog's internal id: internal id 7
     * and type "asset" give "/cat_7/asset/".
     */
    protected static String makeUriForType(String catalogGuid, String type) throws DamEspException
    {
        StringBuilder sb = new StringBuilder("/");
        TemporaryCacheManager.CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfo(catalogGuid);
        sb.append(indexNameFromCatalogId(info.internalId));
        sb.append("/");
        sb.append(type);
        sb.append("/");
        return sb.toString();
    }

    /**
     * Backslash-escapes each character from 33 to 255 that is not an ASCII digit or letter, so
     * ASCII punctuation and the Latin-1 range above 'z' are escaped. Spaces, control characters
     * and characters from 256 up pass through unchanged. Example: "a.b*" becomes "a\.b\*".
     */
    protected static String escapeForRegularExpression(String s)
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            if (c < 256 && c > 32 && (c < 48 || (c > 57 && c < 65) || (c > 90 && c < 97) || (c > 122)))
            {
                // This character has to be escaped (enumerating useful characters like letters or numbers
                // rather than escaping special characters means it will work with different locales)
                sb.append('\\');
            }

            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Appends one clause {name:{"order":"asc"}} or "desc" to the array, so the order of calls sets
     * the sort priority.
     */
    protected static void addSortField(String catalogGuid, JSONArray sort, String fieldName, boolean ascending) throws JSONException, DamEspException
    {
        // fields of these types sort on their .collated subfield
        FieldDefinition fd  = TemporaryCacheManager.getCachedFieldDefinitionByName(catalogGuid, fieldName);
        String n = fieldName;

        // For a cached definition of type 0, 4 or 5 the clause names the internal name plus
        // ".collated". For other types, or a name with no cached definition, the caller's field
        // name is used as given.
        if (null != fd && (0 == fd.getType() || 4 == fd.getType()
                || 5 == fd.getType()))
        {
            n = fd.getInternalName()+".collated";
        }

        JSONObject field = new JSONObject();
        JSONObject fieldOrder = new JSONObject();
        fieldOrder.put("order", ascending ? "asc" : "desc");
        field.put(n, fieldOrder);
        sort.put(field);
    }

    /**
     * Streams the file as the body of POST /_bulk?refresh=true, with the file size as the fixed
     * length, so the file is never loaded whole. No reader is given, so only the response status
     * is checked.
     */
    static public void doBulkProcessing(File bulkComamnds) throws Exception
    {
        try (InputStream in = new BufferedInputStream(new FileInputStream(bulkComamnds)))
        {
            sendToElasticSearch("POST", "/_bulk?refresh=true", null, in, bulkComamnds.length(), null);
        }
    }

    /**
     * Reads one byte at a time so nothing past the blank line is consumed, leaving the body for
     * the caller. Each CRLF-terminated line becomes an entry keyed by its lower-cased text before
     * the first colon, with the trimmed rest as the value. A line without a colon, such as the
     * status line "HTTP/1.1 200 OK", is stored under the empty key.
     */
    static private Map<String, String> readHttpHeaders(InputStream in) throws Exception
    {
        Map<String, String> result = new HashMap<>();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int eohCount = 0;
        byte[] endOfHeaders = {0xD, 0xA, 0xD, 0xA};
        int eolCount = 0;
        byte[] endOfLine = {0xD, 0xA};

        while (true)
        {
            int b = in.read();

            if (b == -1)
            {
                break;
            }

            // eohCount tracks how much of CR LF CR LF was just seen; reaching four ends the loop
            // before the empty line is stored.
            if (b == endOfHeaders[eohCount])
            {
                eohCount++;

                if (eohCount == endOfHeaders.length)
                {
                    break;
                }
            }
            else
            {
                eohCount = 0;
            }

            // The CR of a line ending is written to the buffer and later removed by trim; the LF
            // completes the line and is skipped by the continue.
            if (b == endOfLine[eolCount])
            {
                eolCount++;

                if (eolCount == endOfLine.length)
                {
                    eolCount = 0;
                    String header = new String(baos.toByteArray(), "UTF-8");
                    int pos = header.indexOf((byte) ':');

                    if (pos == -1)
                    {
                        result.put("", header.trim());
                    }
                    else
                    {
                        // Example: "Content-Length: 27" gives key "content-length" and value "27".
                        String key = header.substring(0, pos).toLowerCase();
                        String value = header.substring(pos + 1).trim();
                        result.put(key, value);
                    }

                    baos.reset();
                    continue;
                }
            }

            baos.write(b);
        }

        return result;
    }

    /**
     * Turns a stream of asset ids into multi-get requests: items are appended to one
     * {"docs":[...]} body, and each processChunk sends it to uri with this instance's reader. The
     * base class is given 1000 as its chunk size.
     */
    static protected class ProcessAssetIdsInChunks extends ProcessInChunks<String>
    {
        private String uri;
        private DataReader dataReader;
        private StringBuilder docs = new StringBuilder();
        final String docPrefix = "{\"_id\":\"";
        String docSuffix;
        boolean isFirstInChunk = true;

        public ProcessAssetIdsInChunks(String uri, String[] fields, DataReader dataReader)
        {
            super(1000);
            this.uri = uri;
            this.dataReader = dataReader;
            // docSuffix closes the id string, optionally adds a fields list, and closes the
            // document. Fields {"Name"} give ","fields":["Name"]}, while null fields give "}.
            StringBuilder sb = new StringBuilder();
            sb.append("\"");

            if (fields != null)
            {
                sb.append(",\"fields\":[");
                boolean firstField = true;

                for (String field : fields)
                {
                    if (!firstField)
                    {
                        sb.append(",");
                    }
                    else
                    {
                        firstField = false;
                    }

                    sb.append(org.codehaus.jettison.json.JSONObject.quote(field));
                }

                sb.append("]");
            }

            sb.append("}");
            docSuffix = sb.toString();
        }

        @Override
        public void process(Iterator<String> iter) throws DamEspException
        {
            // The base class drives handleItem and processChunk; only after it returns is the
            // reader told that every chunk has been read.
            super.process(iter);

            try
            {
                dataReader.onFinishedReading();
            }
            catch (Exception e)
            {
                throw DamEspException.damEspExceptionForException(e);
            }
        }

        @Override
        public void handleItem(String assetId) throws DamEspException
        {
            // The first item of a chunk opens the docs array and later ones are comma-separated.
            // Ids a and b with no fields produce {"docs":[{"_id":"a"},{"_id":"b"}, which
            // processChunk then closes.
            if (!isFirstInChunk)
            {
                docs.append(",");
            }
            else
            {
                docs.append("{\"docs\":[");
                isFirstInChunk = false;
            }

            docs.append("{\"_id\":\"");
            docs.append(assetId);
            docs.append(docSuffix);
        }

        @Override
        public void processChunk() throws DamEspException
        {
            // Closes the array opened by the first handleItem. After sending, it clears the buffer
            // and flag so the next item starts a fresh body.
            docs.append("]}");

            try
            {
                sendToElasticSearch("GET", uri, docs.toString(), dataReader);
            }
            catch (Exception e)
            {
                throw DamEspException.damEspExceptionForException(e);
            }

            docs.setLength(0);
            isFirstInChunk = true;
        }
    }

    static public class ProcessAssetsByScrolling
    {

        int scrollSize;
        AssetFieldsReader dataReader;

        /**
         * Create an object for querying all assets by using the ElasticSearch
         * Scroll API, giving a maximum time between scroll requests at one
         * minute and the maximum batch size per shard as specified by the
         * caller.
         */
        public ProcessAssetsByScrolling(String assetTypeUri, String json, int sizePerShard, AssetFieldsReader dataReader) throws Exception
        {
            scrollSize = sizePerShard;
            this.dataReader = dataReader;
            // assetTypeUri must end with a slash, since "_search" is appended directly:
            // "/cat_7/asset/" with 500 gives "/cat_7/asset/_search?size=500&scroll=1m". The first
            // page of hits is read here in the constructor.
            String uri = assetTypeUri + "_search?size=" + scrollSize + "&scroll=1m";
            sendToElasticSearch(HTTP_GET, uri, json, dataReader);
        }

        /**
         * Each scroll request carries the reader's current scrollId as its whole body and keeps
         * the scroll context alive for another minute. The loop ends when the reader's
         * numberOfAssets is zero after a response, or when a request fails; a failure is logged,
         * not thrown, and onFinishedReading runs in both cases.
         */
        public void process() throws Exception
        {
            String uri = "/_search/scroll?scroll=1m";

            do
            {
                try
                {
                    sendToElasticSearch(HTTP_GET, uri, dataReader.scrollId, dataReader);
                }
                catch (Exception e)
                {
                    PortfolioLog.error(e);
                    break;
                }
            }
            while (dataReader.numberOfAssets != 0);

            dataReader.onFinishedReading();
        }
    }

    /**
     * Spreads bulk commands for the hits it reads over temporary files in the work folder, then
     * posts and deletes them when reading ends. Subclasses decide what each entry says by writing
     * it to out.
     */
    static abstract public class BulkProcessReader extends AssetFieldsReader
    {
        final protected int BULK_BATCH_SIZE = 5000;
        final protected String indexName;
        protected int idCount = 0;
        protected List<File> bulkFiles = new ArrayList<>();
        protected OutputStream out = null;
        final protected File workFolder;

        public BulkProcessReader(final String indexName) throws Exception
        {
            this.indexName = indexName;
            workFolder = new File(GlobalSettingsManager.getWorkFolder(true));
        }

        abstract protected void writeBulkEntry(Object value) throws IOException;

        @Override
        protected boolean getFieldValues(String key, Object value)
        {
            if ("_id".equals(key))
            {
                try
                {
                    // A new file is started before the first id and after every 5000: ids 0 to
                    // 4999 go to the first file, and id 5000 closes it and opens the second.
                    if (idCount % BULK_BATCH_SIZE == 0)
                    {
                        if (out != null)
                        {
                            out.close();
                        }

                        // Open a new file for writing the bulk update commands
                        String filename = UUID.randomUUID().toString() + ".txt";
                        File currentBulkFile = new File(workFolder.getAbsolutePath() + File.separator + filename);
                        bulkFiles.add(currentBulkFile);
                        out = new BufferedOutputStream(new FileOutputStream(currentBulkFile));
                    }

                    writeBulkEntry(value);
                    idCount++;
                }
                catch (Exception e)
                {
                    PortfolioLog.error("unable to create bulk update file", e);
                    // The error is logged and false returned; every other key returns true.
                    return false;
                }
            }

            return true;
        }

        @Override
        public void onFinishedReading() throws Exception
        {
            // The last file is still open and must be closed so its buffered commands reach disk
            // before it is posted.
            if (out != null)
            {
                out.close();
            }

            // Do bulk processing
            for (File f : bulkFiles)
            {
                // Files are posted in creation order, and none is deleted until every post has
                // returned.
                doBulkProcessing(f);
            }

            // Delete files
            for (File f : bulkFiles)
            {
                if (false == f.delete())
                {
                    PortfolioLog.error("unable to delete temporary bulk processing file " + f.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Collects an "index:id" string per hit, built in endFieldValues from the _index and _id
     * values seen for it.
     */
    static private class AssetIdsReader extends AssetFieldsReader
    {
        private String id = null;
        private String index = null;
        public List<String> ids = new ArrayList<>();

        @Override
        protected boolean getFieldValues(String key, Object value)
        {
            if ("_id".equals(key))
            {
                id = value.toString();
            }
            else if ("_index".equals(key))
            {
                index = value.toString();
            }

            return true;
        }

        @Override
        protected void endFieldValues()
        {
            if (id != null && index != null)
            {
                ids.add(index + ":" + id);
            }
        }
    }

    /**
     * Works in two passes. A scroll over the asset type in every index, 2000 per shard, collects
     * hits whose "Document Text" is longer than maxTextSize. Each such hit then gets an _update
     * whose script cuts that text to maxTextSize and each all_suggest input to
     * kMaxCompletionTermLength. Returns the "index:id" strings of the updated documents.
     */
    public static String[] truncateDocumentText(int maxTextSize) throws Exception
    {
        // Find which index and id have oversized document text
        AssetIdsReader reader = new AssetIdsReader();
        // The field name travels as a script parameter, while the limit is inlined into the script
        // as a number.
        String oversizedDocTextQuery = "{\"query\":{\"filtered\":{\"filter\":{\"script\":{\"script\":\"_source[kKeyDocText] != null && _source[kKeyDocText].length() > " + maxTextSize + "\","
                + "\"params\":{\"kKeyDocText\":\"" + "Document Text" + "\"" + "}}}}}}";
        new ProcessAssetsByScrolling("/*/" + ElasticSearch.kType_Asset + "/", oversizedDocTextQuery, 2000, reader).process();

        // Update script that truncates the document text and any over-long suggest inputs
        String updatePayload = "{\"script\":\"dt = ctx._source[kKeyDocText]; " + "if (dt != null && dt.length() > " + maxTextSize + ") { " + "ctx._source[kKeyDocText] = dt.substring(0, " + maxTextSize
                + "); " + "all_suggest = ctx._source[kKeyAllSuggest].input; " + "for (int i = 0; i < all_suggest.size(); i++) { "
                + "v = all_suggest[i]; " + "if (v.length() > " + kMaxCompletionTermLength + ") { " + "all_suggest[i] = v.substring(0, " + kMaxCompletionTermLength + ");}"
                + "}" + "}\"," + "\"params\":{\"kKeyDocText\":\"" + "Document Text" + "\", \"kKeyAllSuggest\":\"" + kSuggestField + "\"}}";

        for (String id : reader.ids)
        {
            // Splitting at the first colon keeps any colon inside the asset id: "cat_7:a:b" gives
            // index "cat_7" and id "a:b".
            int pos = id.indexOf((byte) ':');
            String index = id.substring(0, pos);
            String assetId = id.substring(pos + 1);
            sendToElasticSearch("POST", "/" + index + "/" + kType_Asset + "/" + assetId + "/_update", updatePayload);
        }

        return reader.ids.toArray(new String[0]);
    }

    private static String escapeForMvel(char c)
    {
        String s = null;

        if (c == '"')
        {
            s = "\\\"";
        }
        else if (c == '\\')
        {
            s = "\\\\";
        }
        else if (c < 32)
        {
            if (c == '\n')
            {
                s = "\\n";
            }
            else if (c == '\r')
            {
                s = "\\r";
            }
            else
            {
                s = "\\u" + String.format("%04x", (int) c);
            }
        }
        else
        {
            s = new String(new char[]
            {
                c
            });
        }

        return s;
    }

    /**
     * Applies the character form to each char in turn; both surrogates of a supplementary
     * character are 32 or above and pass through unchanged.
     */
    public static String escapeForMvel(String s)
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < s.length(); i++)
        {
            sb.append(escapeForMvel(s.charAt(i)));
        }

        return sb.toString();
    }
}
