/*
 * Imports one catalog by running the native catalog-dumper process and streaming its JSON output
 * through a set of path-keyed collectors. invoke writes a length-prefixed JSON request to the
 * process, then parses standard output with a CollectorTransformer. Each inner collector's done()
 * runs when its JSON path closes. The collectors share this object's fields: the created catalog,
 * its internal id, the field definitions map and the old-to-new id maps for assets and galleries.
 * Because of that sharing, the catalog language must arrive before the tables, and asset records
 * must come before galleries and saved finds.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.OSUtils;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.Collation;
import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryAccessType;
import dalveza.portfolio.server.dto.GalleryType;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.dto.MetadataType;
import dalveza.portfolio.server.dto.MultiValueType;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.SyncOptions;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.FetchCatalogUtils.QueryClause;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.service.ServiceUtils;
import dalveza.portfolio.util.CatalogSettingsUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.FetchImportStatus;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PreviewUtils;
import dalveza.portfolio.util.ProcessUtilities;
import dalveza.portfolio.util.SystemFields;
import dalveza.portfolio.util.json.CollectorTransformer;
import dalveza.portfolio.util.json.DataCollector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

/**
 * Each collector is an inner class so its done() callback can read and update the shared fields
 * below; invoke always returns null.
 */
public class ImportFetchCatalog implements Invocable<Void> {

  /**
   * Passed to the identity facade when the catalog is created and to AddItemsToGallery when
   * galleries are filled.
   */
  String sessionId;
  String catalogName;
  /**
   * Stays null until CatalogCollector.done creates the catalog; every later collector dereferences
   * it for the catalog GUID.
   */
  Catalog catalog = null;
  FetchImportStatus fetchStatus = FetchImportStatus.getInstance();
  /**
   * Set only by CatalogOptionsCollector when disk previews are enabled and the resolved path
   * exists on this machine; invoke passes it to PreviewUtils.renameDiskPreviews after parsing, so
   * it may still be null there.
   */
  String nativePreviewPath = null;
  /**
   * Keys are record ids as strings from the dump and values are the new asset ids;
   * GalleriesCollector looks up "Record IDs" through it after calling Long.toString on each id.
   */
  Map<String, String> oldAssetIdsToNew = new HashMap<String, String>();
  /**
   * Filled with the dump's gallery id and the created gallery id for each "Saved Galleries"
   * record.
   */
  Map<Long, Long> oldGalleryIdsToNew = new HashMap<Long, Long>();
  /**
   * Keyed by a smart gallery record's "GalleryFind" value, which SmartGalleriesCollector later
   * matches against the "id" of a "Saved Finds" record.
   */
  Map<Long, Long> smartGalleryIdsToGalleryIds = new HashMap<Long, Long>();
  /**
   * Internal database id of the new catalog, resolved from its GUID in CatalogCollector.done; it
   * stays 0 if that step fails.
   */
  long internalCatalogId = 0;
  /**
   * Keyed by field system name; it starts with the new catalog's existing definitions and then
   * gains each entry read from "fieldInfo". The first definition seen for a name wins.
   */
  Map<String, FieldDefinition> fieldDefs = new HashMap<String, FieldDefinition>();

  /**
   * Field initializers, including the collectors list declared last, run before this body, so the
   * list already exists when the collectors are added.
   */
  public ImportFetchCatalog(String sessionId, String catalogName) {
    this.sessionId = sessionId;
    this.catalogName = catalogName;

    collectors.add(tableNameCollector);
    collectors.add(tableRecordsCollector);
    collectors.add(catalogCollector);
    collectors.add(fieldDefCollector);
    collectors.add(fieldDefEntryCollector);
    collectors.add(watchFolderCollector);
    collectors.add(galleriesCollector);
    collectors.add(smartGalleriesCollector);
    collectors.add(catalogOptionsCollector);
    collectors.add(pathExcludeListCollector);
    collectors.add(pathExcludeListEntryCollector);
    collectors.add(defaultValueCollector);
    collectors.add(metadataMappingsCollector);
    collectors.add(metadataDefinitionsCollector);
    collectors.add(metadataSettingsCollector);
  }
  
  /**
   * Builds the path to the dumper under the server home's applications/native-server folder: an
   * .exe on Windows, otherwise the executable inside the .app bundle.
   */
  public static String getCatalogDumperPath() {
    return Manifest.getServerHome().getAbsolutePath() + File.separator + "applications" + File.separator +
           "native-server" + File.separator +
           ((OSUtils.isWin()) ? "catalog-dumper.exe" : "catalog-dumper.app/Contents/MacOS/catalog-dumper");
  }
  
  /**
   * Runs the dumper, feeds it one request and parses its standard output in one pass. All catalog
   * creation and data writing happens inside the collector callbacks fired by parser.parse.
   */
  public Void invoke() throws DamEspException {
    List<String> command = new ArrayList<String>();
    command.add(getCatalogDumperPath());
    
    JSONObject json = new JSONObject();
    try {
      json.put("command", "dump catalog");
      json.put("catalog name", catalogName);
      // The request asks for the dump on "-" instead of a file name; the output is read back from
      // the process's standard output below.
      json.put("dump file", "-");
      
      byte [] jsonDoc = json.toString().getBytes("UTF-8");
      // The request is framed as its UTF-8 byte count in decimal plus a newline, then the JSON
      // bytes. For example, a 60-byte JSON body gets the 3-byte prefix "60\n", for 63 bytes in
      // all.
      byte [] length = ("" + jsonDoc.length + "\n").getBytes("UTF-8");
      byte [] inputBytes = new byte[jsonDoc.length + length.length];
      
      // Copies the length prefix first and the JSON body right after it, offset by the prefix
      // length.
      for (int i = 0; i < length.length; i++) {
        inputBytes[i] = length[i];
      }
      
      for (int i = 0; i < jsonDoc.length; i++) {
        inputBytes[i + length.length] = jsonDoc[i];
      }
      
      ByteArrayInputStream input = new ByteArrayInputStream(inputBytes);
      
      Process process = ProcessUtilities.invokeProcessPipeInput(command, input, null);
      
      Reader reader = new InputStreamReader(process.getInputStream(), "UTF-8");
      JSONParser parser = new JSONParser();
      
      // Clears progress from any previous import before the collectors begin adding status steps.
      fetchStatus.reset();
      CollectorTransformer contentHandler = new CollectorTransformer(collectors);
      // Blocks until the whole output is consumed; each collector's done() fires as the parser
      // leaves the JSON path that collector registered.
      parser.parse(reader, contentHandler);
      
      // Runs after every record has been mapped, so all old asset ids are known when disk previews
      // are renamed to the new ids.
      PreviewUtils.renameDiskPreviews(nativePreviewPath, oldAssetIdsToNew);
   
    } catch (Exception e) {
      // Any failure in framing, launching or parsing is logged and rethrown as a DamEspException.
      // Failures inside individual collectors are caught and logged there, so they do not reach
      // this handler.
      PortfolioLog.error("There was a problem importing the catalog " + catalogName, e);
      throw DamEspException.damEspExceptionForException(e);
    } 
    return null;
  }
  
  /**
   * Registered under catalog/language; it creates the catalog that every other collector writes
   * into.
   */
  private DataCollector catalogCollector = new CatalogCollector();
  
  @SuppressWarnings("unchecked")
  class CatalogCollector extends DataCollector {

    /**
     * Numeric language ids from the dump; getLanguageForId maps these five values to collations.
     */
    private final static int FETCH_LANGUAGE_ENGLISH = 0x0001;
    private final static int FETCH_LANGUAGE_GERMAN = 0x0002;
    private final static int FETCH_LANGUAGE_FRENCH = 0x0003;
    private final static int FETCH_LANGUAGE_SWEDISH = 0x0004;
    private final static int FETCH_LANGUAGE_JAPANESE = 0x000A;

    public CatalogCollector() {
      super(Arrays.asList(new String [] { "catalog", "language"}));
    }

    /**
     * Creates the catalog with the collation for the dumped language, loads it into the cache,
     * then reads its internal id and existing field definitions into the shared fields. Errors are
     * only logged, which leaves catalog and internalCatalogId unset.
     */
    public void done() {
      try {
        String language = getLanguageForId(getStringData());

        catalog = createSimpleCatalog(catalogName, language);

        DB.clearHandle();
        DB db = new DB();
        // make sure the new catalog is loaded into the cache
        TemporaryCacheManager.getCachedCatalogInfo(catalog.getCatalogId());
        internalCatalogId = 
          db.getInternalCatalogIdFromGuid(catalog.getCatalogId());
        fieldDefs = db.getFieldDefinitionMap(internalCatalogId);

      } catch (Exception e) {
        PortfolioLog.error(e);
      }

    }

    /**
     * A non-numeric id keeps the English default and an unknown number hits the default branch, so
     * the result is never null. For example, "10" parses to 0x000A and yields Collation.ja.
     */
    private String getLanguageForId(String languageId) {
      int id = FETCH_LANGUAGE_ENGLISH;
      try {
        id = Integer.parseInt(languageId);
      } catch (NumberFormatException nfe) {
      }
      String result = null;
      switch (id) {

        case FETCH_LANGUAGE_ENGLISH: {
          result = Collation.en.name();
          break;
        }

        case FETCH_LANGUAGE_GERMAN: {
          result = Collation.de.name();
          break;
        }

        case FETCH_LANGUAGE_FRENCH: {
          result = Collation.fr.name();
          break;
        }

        case FETCH_LANGUAGE_SWEDISH: {
          result = Collation.sv.name();
          break;
        }

        case FETCH_LANGUAGE_JAPANESE: {
          result = Collation.ja.name();
          break;
        }
        
        default: {
          result = Collation.en.name();
        }

      }

      return result;
    }


    /**
     * Creates a "Simple" catalog with its collation detail through the identity facade using the
     * session id.
     */
    private Catalog createSimpleCatalog(String catalogName, String language) throws Exception {
      Catalog catalog = new Catalog();
      
      catalog.setName(catalogName);
      List<Attribute> catalogDetails = new ArrayList<Attribute>();
      catalogDetails.add(new Attribute(CatalogDetail.catalogType.toString(), "Simple"));
      catalogDetails.add(new Attribute(CatalogDetail.collation.toString(), language));
      catalog.setDetails(catalogDetails.toArray(new Attribute[] {}));

      catalog = ServiceUtils.getIdentityFacade().createCatalog(catalog, sessionId);
      // Sets the collation again on the catalog the facade returned, because FieldDefCollector
      // reads that detail from this object when it builds the search mapping.
      catalog.setDetail(CatalogDetail.collation, language);
      
      return catalog;
    }
  }

  /**
   * Holds the name of the table currently being streamed. Every record collector compares it in
   * done() and ignores tables other than its own.
   */
  private TableNameCollector tableNameCollector = new TableNameCollector();

  class TableNameCollector extends DataCollector {

    public TableNameCollector() {
      // Matches the "name" inside each element of catalog/tables; each record collector checks it
      // in done(), so it must hold the current table's name by the time that table's records are
      // reached.
      super(Arrays.asList(new String [] {"catalog", "tables", "[]", "name"}));
    }

    public String getTableName() {
      return getStringData();
    }

  }

  /**
   * Registered on every record of every table; only "Item Table" records are handled.
   */
  private DataCollector tableRecordsCollector = new AssetRecordsCollector();

  class AssetRecordsCollector extends DataCollector {

    public AssetRecordsCollector() {
      super(Arrays.asList(new String [] {"catalog", "tables", "[]", "records", "[]"}));
    }

    /**
     * Turns each item record into an asset under a freshly allocated id, indexes it, writes its
     * thumbnail through a database update and records the old-to-new id pair. A failing record is
     * logged and left out of the id map, so galleries later skip it.
     */
    public void done() {
      if (!"Item Table".equals(tableNameCollector.getTableName())) {
        return;
      }

      fetchStatus.addStatusUpdate("Records");

      // Since store the "tables", not all info is available at this point;
      // There is no problem with putting current data into the DB, only we 
      // have to be sure to upadte modifications if possible. 
      Map<String, Object> assetObj = getData();

      DB db;
      try {
        Asset asset = objectToAsset(assetObj);
        // Keeps the dump's id before it is replaced, because galleries and disk previews refer to
        // assets by that old id.
        String oldId = asset.getAssetId();
        db = new DB();
        asset.setAssetId(db.getNewAssetId(internalCatalogId));
        // Refreshed at once: the galleries later in the dump find their records by searching.
        ElasticSearchServer.saveAsset(asset, 
            catalog.getCatalogId(), fieldDefs, true);
        // only need to update the thumbnail
        Asset tmp = new Asset();
        tmp.setAssetId(asset.getAssetId());
        String thumbnail = asset.getSingleValueForName("Thumbnail");
        tmp.setAttributeValue("Thumbnail", thumbnail);
        new DB.UpdateAssetTransaction(catalog.getCatalogId(), tmp).execute();
        oldAssetIdsToNew.put(oldId, asset.getAssetId());
      } catch (Exception e1) {
        PortfolioLog.error(e1);
      }

    }

    /**
     * Converts a record map: "id" becomes the asset id, list values become multi-values, and null
     * scalar values are skipped.
     */
    private Asset objectToAsset(Map<String, Object> object) {
      Asset asset = new Asset();
      for (Map.Entry<String, Object> entry : object.entrySet()) {
        if ("id".equals(entry.getKey())) {
          asset.setAssetId(entry.getValue().toString());
        } else {
          Object v = entry.getValue();
          if (v instanceof List) {
            List<?> list = (List<?>)v;
            String[] values = new String[list.size()];
            int i = 0;
            for (Object o : list) {
              // Each list element is stored as its toString form, so numbers and strings alike
              // become string values.
              values[i] = o.toString();
              ++i;
            }
            asset.setValuesForName(entry.getKey(), values);
          } else if (v != null) {
            String value = v.toString();
            // Multiplies a numeric "File Size" by 1024, so "12" is stored as "12288"; a value that
            // does not parse as a long is kept as is.
            if ("File Size".equals(entry.getKey())) {
              // scc file size is in K ...
              try {
                long lv = Long.valueOf(value);
                value = String.valueOf(lv * 1024);
              } catch (Exception e) {
                // just ignore it
              }
            }
            // For fields outside SystemFields.systemFields, a value that DateUtils.stringToDate
            // accepts and that is longer than 19 characters is cut to its first 19 characters;
            // system field values are never cut.
            boolean isNotSystemField = !SystemFields.systemFields.contains(entry.getKey());
            if (isNotSystemField) {
              boolean isValidDateString = (DateUtils.stringToDate(value) == null) ? false : true;
              if (isValidDateString && (value.length() > 19)) {
                value = value.substring(0, 19);
              }
            }
            asset.setSingleValueForName(entry.getKey(), value);
          }
        }
      }
      return asset;
    }

  }

  /**
   * Fires when the whole catalog/fieldInfo array closes, after FieldDefEntryCollector has added
   * each entry to fieldDefs.
   */
  private DataCollector fieldDefCollector = new FieldDefCollector();

  class FieldDefCollector extends DataCollector {

    public FieldDefCollector() {
      super(Arrays.asList(new String [] { "catalog", "fieldInfo" }));
    }

    /**
     * Status is reported before the work, so a failure still shows the step; errors are only
     * logged.
     */
    public void done() {
      try {
        fetchStatus.addStatusUpdate("Field Definitions");
        addFieldDefs();
      } catch (Exception e) {
        PortfolioLog.error(e);
      } 
    }

    /**
     * Saves every non-system definition in one add transaction, then creates the search index type
     * from the definitions that were added and refreshes the cached name maps. Of the system
     * definitions, only Keywords is written here.
     */
    private void addFieldDefs() throws Exception {
      //first pass through the new field defs to see if we have any we don't want to add yet
      List<FieldDefinition> toAdd = new ArrayList<FieldDefinition>();
      for (Map.Entry<String, FieldDefinition> entry : fieldDefs.entrySet()) {
        FieldDefinition fd = entry.getValue();
        if (!fd.isSystem()) {
          toAdd.add(fd);
        } else {
          // Keywords stores its predefined values as nested values, so the flat list copied in by
          // FieldDefEntryCollector is moved into NestedValue objects and then cleared before the
          // update.
          if ("Keywords".equals(fd.getSystemName())) {
            List<NestedValue> nestedValues = new ArrayList<NestedValue>();
            for (String s : fd.getPredefinedValues()) {
              NestedValue nv = new NestedValue();
              nv.setValue(s);
              nestedValues.add(nv);
            }
            fd.getPredefinedValues().clear();
            fd.setNestedPredefinedValues(nestedValues);
            new UpdateFieldDefinitions.UpdateFieldDefinitionsTransaction(internalCatalogId, new FieldDefinition[] { fd, }).execute();
          }
        }
      }
      // The last argument is false in this call, and the returned list holds the definitions that
      // were added; only those go into the search mapping.
      List<FieldDefinition> addedDefs = (List<FieldDefinition>) new AddFieldDefinitions.AddFieldDefinitionsTransaction(internalCatalogId, toAdd.toArray(new FieldDefinition[] {}), false).execute();

      // Field definitions added, now add mapping for the asset records.
      org.json.JSONObject esMapping = ElasticSearchServer.elasticSearchMappingsForFieldDefinitions(addedDefs, catalog.getDetail(CatalogDetail.collation).getValue());
      ElasticSearchServer.createType(ElasticSearchServer.indexNameFromCatalogId(internalCatalogId), "asset", esMapping.toString());

      TemporaryCacheManager.updateFieldDefintionNameMaps(catalog.getCatalogId());
    }
  }

  /**
   * Registered on each element of catalog/fieldInfo; it builds one FieldDefinition per element and
   * merges it into fieldDefs.
   */
  private DataCollector fieldDefEntryCollector = new FieldDefEntryCollector();

  class FieldDefEntryCollector extends DataCollector {

    /**
     * System field names from the dump that are never added as definitions.
     */
    private Set<String> obsoleteSystemFields = new HashSet<String>();
    private FieldDefinition fieldDef = null;

    public FieldDefEntryCollector() {
      super(Arrays.asList(new String[] { "catalog", "fieldInfo", "[]" }));

      obsoleteSystemFields.add("Mac Alias");
      obsoleteSystemFields.add("Watermarked");
      obsoleteSystemFields.add("RID");
      obsoleteSystemFields.add("Custom Thumbnail");
      obsoleteSystemFields.add("XMP");
    }

    @SuppressWarnings("unchecked")
    public void done() {
      // A new definition is built per element, so nothing carries over between entries.
      fieldDef = new FieldDefinition();

      Map<String, Object> data = getData();
      // Expects name, type, max-length and precision to be present; the three numbers arrive as
      // Long from the JSON parser.
      fieldDef.setSystemName((String) data.get("name"));
      fieldDef.setType(((Long) data.get("type")).intValue());
      fieldDef.setMaxLength(((Long) data.get("max-length")).intValue());
      fieldDef.setPrecision(((Long) data.get("precision")).intValue());
      // Each flag reads as true only when the key is present and true; an absent key gives false.
      boolean multiValued = (data.get("is-multivalued") != null && (Boolean) data.get("is-multivalued")) ? true : false;
      fieldDef.setMultivalued(multiValued);
      boolean usePredef = (data.get("use-predef-only") != null && (Boolean) data.get("use-predef-only")) ? true : false;
      fieldDef.setUsePredefinedOnly(usePredef);
      fieldDef.setShowTime(data.get("show-time") != null && (Boolean) data.get("show-time"));
      if (data.get("predefined-values") != null) {
        // type 3 is date-time
        if (fieldDef.getType() == 3) {
          PortfolioLog.info("Predefined values for field " + fieldDef.getSystemName() + " ignored since predefined values for date-time fields are no longer supported.");
          fieldDef.setUsePredefinedOnly(false);
        } else {
          List<String> predefinedValues = (List<String>) data.get("predefined-values");
          fieldDef.setPredefinedValues(predefinedValues);
          fieldDef.setHasPredefinedValues(true);
        }
      }// end predefined values

      String name = fieldDef.getSystemName();

      // This field is already added so we want to skip it.
      if (fieldDefs.containsKey(name) || isObsoleteSystemField(name)) {
        if ("Keywords".equals(name)) {// System fields may have predefined values, we need to keep those.
          FieldDefinition keywordsDef = fieldDefs.get("Keywords");
          if (keywordsDef != null) {
            keywordsDef.setHasPredefinedValues(fieldDef.getHasPredefinedValues());
            keywordsDef.setUsePredefinedOnly(fieldDef.getUsePredefinedOnly());
            keywordsDef.setPredefinedValues(fieldDef.getPredefinedValues());
          }
        }
        return;
      }

      fieldDefs.put(name, fieldDef);
    }

    private boolean isObsoleteSystemField(String name) {
      return obsoleteSystemFields.contains(name);
    }
  }
  /**
   * Registered on every record; only "JobFoldersTable" records become watch folders.
   */
  private DataCollector watchFolderCollector = new WatchFolderCollector();

  class WatchFolderCollector extends DataCollector {

    public WatchFolderCollector() {
      super(Arrays.asList(new String [] {"catalog", "tables", "[]", "records", "[]"}));
    }

    /**
     * Each record is converted and added to the catalog's folder manager right away; a failure
     * affects only that folder and is logged.
     */
    public void done() {
      if (!"JobFoldersTable".equals(tableNameCollector.getTableName())) {
        return;
      }

      fetchStatus.addStatusUpdate("Watch Folders");
      

      try {
        WatchFolder folder = objectToWatchFolder(getData());
        WatchFolderManager.CatalogFolderManager manager =
            WatchFolderManager.instance().folderManagerForCatalog(catalog.getCatalogId());
        manager.addWatchFolder(folder, false, true);
      } catch (Exception e1) {
        PortfolioLog.error(e1);
      }


    }

    /**
     * Reads the record through the inherited getString, getBoolean and getInteger helpers with the
     * fallbacks shown; the cataloging options id is copied only when CatalogingOptionsEnabled is
     * true.
     */
    private WatchFolder objectToWatchFolder(Map<String, Object> object) {
      WatchFolder result = new WatchFolder();
      result.setPath(getString("Root", object, null));
      if (Boolean.TRUE.equals(getBoolean("CatalogingOptionsEnabled", object, null))) {
        result.setCatalogingOptionsId(getString("CatalogingOptionsRID", object, null));
      }
      result.setRemoveMissingItems(getBoolean("RemoveMissing", object, Boolean.FALSE));
      result.setSyncStartTimeInSecondsFromMidnight(getInteger("StartTime", object, 0));
      int scanFrequency = getInteger("ScanFrequency", object, -1);
      int syncFrequency = getInteger("SyncFrequency", object, -1);
      // The result is whenChangesAreFound only when SyncFrequency is -2 and ScanFrequency is 0 or
      // more; every other combination, including any non-negative SyncFrequency, leaves manual.
      // For example, scan 60 and sync -2 gives whenChangesAreFound, while scan -1 and sync -2
      // gives manual.
      SyncOptions syncOption = SyncOptions.manual;
      if (scanFrequency < 0 && syncFrequency < 0) {
        syncOption = SyncOptions.manual;
      } else if (syncFrequency == -2) {
        syncOption = SyncOptions.whenChangesAreFound;
      } else if (syncFrequency < 0) {
        syncOption = SyncOptions.manual;
      }
      result.setSynchronize(syncOption);
      // Continuous scanning follows ScanFrequency alone, and the raw SyncFrequency is stored even
      // when negative.
      result.setScanContinuouslyForChanges(scanFrequency >= 0);
      result.setSyncFrequencyInSeconds(syncFrequency);
      return result;
    }
  }
  /**
   * Registered on every record; only "Saved Galleries" records are handled, and each creates one
   * gallery.
   */
  private DataCollector galleriesCollector = new GalleriesCollector();

  class GalleriesCollector extends DataCollector {

    public GalleriesCollector() {
      super(Arrays.asList(new String [] {"catalog", "tables", "[]", "records", "[]"}));
    }

    /**
     * Creates the gallery first so that it has an id before assets are added to it; the assets
     * rely on the asset id map built from "Item Table".
     */
    public void done() {
      if (!"Saved Galleries".equals(tableNameCollector.getTableName())) {
        return;
      }

      fetchStatus.addStatusUpdate("Static Galleries");
      
      try {
        Gallery gallery = objectToGallery(getData());
        addGallery(gallery);
        remapAssetsToGallery(gallery);
      } catch (Exception e) {
        PortfolioLog.error(e);
      }

    }
    
    /**
     * The new gallery id is read back from the gallery after the create transaction and parsed as
     * a long for the id maps.
     */
    private void addGallery(Gallery gallery) throws Exception {
      String catalogId = catalog.getCatalogId();
      long dbId = TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId;
      new CreateGallery.CreateGalleryTransaction(dbId, gallery).execute();
      Long oldId = (Long)getData().get("id");
      Long newId = Long.parseLong(gallery.getGalleryId());
      oldGalleryIdsToNew.put(oldId, newId);
      // For smart galleries, the record's GalleryFind value is linked to the new gallery so the
      // matching "Saved Finds" record can attach its query later.
      if (gallery.getType().equals(GalleryType.smart)) {
        smartGalleryIdsToGalleryIds.put((Long) getData().get("GalleryFind"), newId);
      }
    }

    private Gallery objectToGallery(Map<String, Object> object) throws Exception {
      Gallery gallery = new Gallery();
      // A GalleryFind of "0" means a plain saved gallery; any other value makes it smart.
      if ("0".equals(object.get("GalleryFind").toString())) {
        gallery.setType(GalleryType.saved);
      } else {
        gallery.setType(GalleryType.smart);
      }
      
      Object tmp = object.get("Gallery Access");
      // A missing "Gallery Access" becomes "other" so it falls into the default branch: public for
      // smart galleries, private for saved ones.
      String accessCode = (tmp == null) ? "other" : tmp.toString();
      switch (accessCode) {

        case "0": {
          gallery.setAccessType(GalleryAccessType.publicAccess);
          break;
        }

        case "1": {
          gallery.setAccessType(GalleryAccessType.lockedAccess);
          break;
        }

        case "2": {
          gallery.setAccessType(GalleryAccessType.privateAccess);
          break;
        }

        default: {
          if (gallery.getType() == GalleryType.smart) {
            /*
             * Gallery access = "other" && GalleryFind != 0 -> smart
             * gallery is public
             */
            gallery.setAccessType(GalleryAccessType.publicAccess);
          } else {
            gallery.setAccessType(GalleryAccessType.privateAccess);
          }
        }
      }
      
      // The owner falls back to "administrator" when it is missing or does not match any user's
      // shortName.
      Object galleryOwner = object.get("Gallery Owner");
      if (null == galleryOwner) {
      	gallery.setOwner("administrator");
      } else {
      	String username = object.get("Gallery Owner").toString();

      	if (checkUsers(username)) {
      		gallery.setOwner(username);
      	} else {
      		gallery.setOwner("administrator");
	}
      }
      
      gallery.setName(object.get("Name").toString());

      // Validated before the create transaction runs, so an invalid record fails here and is
      // logged by done().
      Gallery.validateForCreate(gallery);
      return gallery;
    }

    @SuppressWarnings("unchecked")
    private void remapAssetsToGallery(Gallery gallery) throws Exception {
      if (getData() == null) {
        return;
      }
      Object recordIdsObj = getData().get("Record IDs");
      if (recordIdsObj == null) {
        return;
      }
      List<Long> tmpRecords = (List<Long>) recordIdsObj;
      String catalogId = catalog.getCatalogId();
      AssetQuery assetQuery = new AssetQuery();
      AssetQueryTerm aqt = new AssetQueryTerm();
      List<String> newAssetIds = new ArrayList<String>();
      for (Long rid : tmpRecords) {
        String newAssetId = oldAssetIdsToNew.get(rid.toString());
        if (newAssetId != null) {
          newAssetIds.add(newAssetId);
        }
      }
      aqt.setOperator(QueryOperator.assetsById);
      aqt.setValues(newAssetIds.toArray(new String[newAssetIds.size()]));
      assetQuery.setQueryTerm(aqt);
      new AddItemsToGallery(sessionId, catalogId, gallery.getGalleryId(), assetQuery).addGalleryUnchecked();
    }
    
    /**
     * Loads the full user list and compares shortName exactly, once for every gallery that names
     * an owner.
     */
    private Boolean checkUsers(String username) throws Exception {
      DB db = new DB();
      org.codehaus.jettison.json.JSONArray users = db.listUsers();
      for (int i = 0; i < users.length(); i++) {
        if (users.getJSONObject(i).get("shortName").toString().equals(username)) {
          return true;
        }
      }
      return false;
    }
  }
  
  /**
   * Registered on every record; only "Saved Finds" records are handled, each attaching a query to
   * a smart gallery created earlier.
   */
  private DataCollector smartGalleriesCollector = new SmartGalleriesCollector();

  class SmartGalleriesCollector extends DataCollector {

    public SmartGalleriesCollector() {
      super(Arrays.asList(new String [] {"catalog", "tables", "[]", "records", "[]"}));
    }

    public void done() {
      if (!"Saved Finds".equals(tableNameCollector.getTableName())) {
        return;
      }
      
      fetchStatus.addStatusUpdate("Smart Galleries");
     
      importSmartGallery();
    }
    
    /**
     * Formats the query clauses for logging.
     */
    private String queryClausesToLogString(List<QueryClause> clauses) {
      // Writes one line per clause ending in CRLF, with each non-null value followed by a comma.
      StringBuilder sb = new StringBuilder();
      for (QueryClause clause : clauses) {
        sb.append("connector=" + clause.getConnector() +
               ", attribute=" + clause.getAttributeId() +
               ", operator=" + clause.getOperator() +
               ", value=");
        Object[] values = clause.getValues();
        if (values != null) {
          for (Object o : values) {
            if (o != null) {
              sb.append(o.toString() + ",");
            }
          }
        }
        sb.append("\r\n");
      }
      return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private void importSmartGallery() {
      if (getData() == null) {
        return;
      }
      Object recordSpecObj = getData().get("Record Spec");
      if (recordSpecObj == null) {
      	return;
      }
      List<Map<String,Object>> tmpRecordSpecs = (List<Map<String,Object>>) recordSpecObj;
      // This record's "id" is the key that GalleriesCollector stored from a smart gallery's
      // GalleryFind.
      Long smartGalleryId = (Long) getData().get("id");
      Long newLongId = smartGalleryIdsToGalleryIds.get(smartGalleryId);
      String newId = null;
      if (newLongId != null) {
        newId = newLongId.toString();
      }
      try {
        List<QueryClause> queryClauses = new ArrayList<QueryClause>();
        for (Map<String,Object> recordSpec : tmpRecordSpecs) {
          if (recordSpec == null) {
            continue;
          }
          String connector = (String) recordSpec.get("connector");
          String attribute = (String) recordSpec.get("attribute");
          String operator = (String) recordSpec.get("operator");
          JSONArray sValue = (JSONArray)recordSpec.get("values");
          Object value = null;
          // Only the first of a spec's values is kept; an empty or missing list gives a null
          // value.
          if (sValue != null && sValue.size() > 0) {
            value = sValue.get(0);
          }
          queryClauses.add(new QueryClause(connector, operator, attribute, value));
        }
        if (newId == null) {
          // no gallery was created for this saved find, so there is nothing to attach it to
          PortfolioLog.info("Saved Find data not imported: " +
                         queryClausesToLogString(queryClauses));
          return;
        }
        // The gallery is reloaded by its new id so the update writes back its full current state
        // along with the saved find.
        DB db = new DB();
        Gallery smartGallery = db.getGalleryById(newId);
        QueryClause[] qClauseArray = queryClauses.toArray(new QueryClause[queryClauses.size()]);
        AssetQueryTerm qTerm = null;
        try {
          qTerm = FetchCatalogUtils.convertQueryClauses(qClauseArray);
        } catch (EspException ee) {// log and keep the gallery without a saved find
          PortfolioLog.error(ee);
        }
        if (qTerm != null) {
        	smartGallery.setSavedFind(qTerm);
        }

        String catalogId = catalog.getCatalogId();
        long dbId = TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId;
        new UpdateGallery.UpdateGalleryTransaction(dbId, smartGallery).execute();
      } catch (Exception e) {
        PortfolioLog.error(e);
      }
    }
  }
  
  /**
   * Runs db.saveCatalogingOptions inside a DB.Transaction on a new DB handle, for the catalog's
   * internal id.
   */
  static class SaveCatalogingOptionsTransaction extends DB.Transaction<Void> {

    private long catalogId;
    private CatalogingOptions options;

    public SaveCatalogingOptionsTransaction(long catalogId, CatalogingOptions options) {
      super(new DB());
      this.catalogId = catalogId;
      this.options = options;
    }

    @Override
    public Void runDatabaseCommands() throws Exception {
      db.saveCatalogingOptions(catalogId, options);
      return null;
    }
  }
  
  /**
   * Runs db.saveDiskPreviewInfo inside a DB.Transaction on a new DB handle.
   */
  private static class SaveDiskPreviewInfoTransaction extends DB.Transaction<Void> {

    private long catalogId;
    private DiskPreviewInfo dpi;

    public SaveDiskPreviewInfoTransaction(long catalogId, DiskPreviewInfo dpi) {
      super(new DB());
      this.catalogId = catalogId;
      this.dpi = dpi;
    }

    @Override
    public Void runDatabaseCommands() throws Exception {
      db.saveDiskPreviewInfo(catalogId, dpi);
      return null;
    }
  }

  /**
   * Handles the single "Catalog Info" record: it migrates the keywords-from-path setting, then the
   * disk preview and audio/video preview settings, each in its own try block.
   */
  class CatalogOptionsCollector extends DataCollector {

    public CatalogOptionsCollector() {
      super(Arrays.asList(new String [] {"catalog", "tables", "[]", "records", "[]"}));
    }

    public void done() {
      //Note that this wouldn't work in general but does for Catalog Info as the table name appears
      //before the data.
    	if (!"Catalog Info".equals(tableNameCollector.getTableName())) {
        return;
      }

      // Bit 0x8000 turns keywords-from-path on; bit 0x4000 marks a value already in the new
      // format.
      final int kKeywordsFromPathMask = 0x8000;
      final int kNewKeywordsFromPathFormatMask = 0x4000;

      // A missing "Include Type" leaves tmp null; the intValue call inside the try then fails, so
      // only the keywords migration is skipped and logged.
      Long tmp = (Long) getData().get("Include Type");

      try {
        int keywordsFlags = tmp.intValue();
        // Example: 0x8002 clears to 2 and maps to 3, and 0x8004 maps to 31. A value with 0x4000
        // set, such as 0xC005, keeps 0x4005 unchanged. Old values outside 1 to 4 become 0.
        if ((keywordsFlags & kKeywordsFromPathMask) == 0) {
          keywordsFlags = 0;
        } else { 
          keywordsFlags &= ~kKeywordsFromPathMask;
          if ((keywordsFlags & kNewKeywordsFromPathFormatMask) == 0) {
            int newFlags = 0;
            switch (keywordsFlags) {
              case 1:
                newFlags = 1;
                break;
              case 2:
                newFlags = 3;
                break;
              case 3:
                newFlags = 15;
                break;
              case 4:
                newFlags = 31;
                break;
              default:
                break;
            }
            keywordsFlags = newFlags;
          }
        }
        // Reads the current options and changes only the keywords style before saving them back.
        CatalogingOptions options = new DB().getCatalogingOptions(internalCatalogId);
        options.setKeywordsFromPathStyle(keywordsFlags);
        new SaveCatalogingOptionsTransaction(internalCatalogId, options).execute();
      } catch (Exception e) {
        PortfolioLog.error("unable to migrate keywords from path settings", e);
      }

      // Now let's do items from disk preview settings
      try {
        DiskPreviewInfo dpi = new DB().getDiskPreviewInfo(internalCatalogId);
        tmp = (Long) getData().get("DiskPreviews");
        // A missing or zero "DiskPreviews" disables disk previews.
        boolean enabled = ((tmp != null) && (tmp.intValue() != 0)) ? true : false;
        String path = (String) getData().get("DiskPreviewPath");
        if (enabled && (path != null)) { // then make sure the preview path exists here
          try {
            // Only the resolved path is checked and stored in nativePreviewPath; the settings
            // below keep the dumped path string. A path that does not resolve or exist is logged
            // and disk preview renaming gets a null path.
            String nativePath = ImplementationUtils.resolvePath(path);

            if (!new File(nativePath).exists()) {
              throw new Exception();
            }
            nativePreviewPath = nativePath;
          } catch (Exception e1) {
            PortfolioLog.error("Unable to resolve preview path [" + path + "] for catalog " + catalogName);
          }
        }
        Long maxDimension = (Long) getData().get("DiskPreviewMaxSize");
        Long compression = (Long) getData().get("DiskPreviewCompression");

    		// These keys are read as flags and limits for audio/video previews; each missing
    		// number leaves the current DiskPreviewInfo value alone.
    		tmp = (Long) getData().get("VideoFrameUpdt");
        boolean avClipsEnabled = ((tmp != null) 
        		                      && (tmp.intValue() != 0)) ? true : false;
        Long maxVideoResolution = (Long) getData().get("FrameNumberUpdt");
        tmp = (Long) getData().get("FrameTimeUpdt");
        boolean limitDuration = ((tmp != null) 
        		                      && (tmp.intValue() != 0)) ? true : false;
        Long maxVideoDuration = (Long) getData().get("IndexDocTextUpdt");

        dpi.setDiskPreviewsEnabled(enabled);
        if (path != null) dpi.setDiskPreviewPath(path);

        if (maxDimension != null) {
          dpi.setMaxDimension(maxDimension.intValue());
        }
        if (compression != null) {
          dpi.setJpegCompression(compression.intValue());
        }

        dpi.setAudioVideoPreviewsEnabled(avClipsEnabled);

        if (maxVideoResolution != null) {
          dpi.setMaxVideoResolution(maxVideoResolution.intValue());
        }

        dpi.setLimitVideoDurationEnabled(limitDuration);

        if (maxVideoDuration != null) {
          dpi.setMaxVideoDuration(maxVideoDuration.intValue());
      	}
      	
        new SaveDiskPreviewInfoTransaction(internalCatalogId, dpi).execute();
      } catch (Exception e) {
        PortfolioLog.error("unable to migrate disk preview settings", e);
      }
      
    }
  }
  /**
   * Created as an instance of CatalogOptionsCollector.
   */
  private DataCollector catalogOptionsCollector = new CatalogOptionsCollector();

  /**
   * Runs db.setExclusionInfo inside a DB.Transaction on a new DB handle.
   */
  private static class SetExclusionInfoTransaction extends DB.Transaction<Void> {

    private long catalogId;
    private ExclusionInfo info;

    public SetExclusionInfoTransaction(long catalogId, ExclusionInfo info) {
      super(new DB());
      this.catalogId = catalogId;
      this.info = info;
    }

    @Override
    public Void runDatabaseCommands() throws Exception {
      db.setExclusionInfo(catalogId, info);
      return null;
    }
  }
  /**
   * Shared between the two "EXP Table" collectors: entries are appended per record, and the whole
   * list is saved when the records array closes.
   */
  private List<Attribute> pathExclusions = new ArrayList<Attribute>();

  /**
   * Turns one "EXP Table" record into a path exclusion: operator 0, 1 and 2 map to startsWith,
   * contains and endsWith. Records with another operator, or with no operator or path, are
   * dropped.
   */
  class PathExcludeListEntryCollector extends DataCollector {

    public PathExcludeListEntryCollector() {
      super(Arrays.asList(new String [] {"catalog", "tables", "[]", "records", "[]"}));
    }

    public void done() {
      if (!"EXP Table".equals(tableNameCollector.getTableName())) {
        return;
      }

      Long op = (Long) getData().get("Exclusion Operator");
      String path = (String) getData().get("Exclusion Path");

      if ((op == null) || (path == null)) {
        return;
      }

      String newOp = null;
      switch (op.intValue()) {

        case 0: {
          newOp = CatalogSettingsUtils.PathExclusionTypes.startsWith.toString();
          break;
        }

        case 1: {
          newOp = CatalogSettingsUtils.PathExclusionTypes.contains.toString();
          break;
        }

        case 2: {
          newOp = CatalogSettingsUtils.PathExclusionTypes.endsWith.toString();
          break;
        }

        default: {
        }
      }

      if (newOp != null) {
        pathExclusions.add(new Attribute(newOp, path));
      }
    }
  }
  private DataCollector pathExcludeListEntryCollector = new PathExcludeListEntryCollector();

  /**
   * Registered on the records array itself (no trailing "[]"), so it fires once after every "EXP
   * Table" entry has been collected.
   */
  class PathExcludeListCollector extends DataCollector {

    public PathExcludeListCollector() {
      super(Arrays.asList(new String [] {"catalog", "tables", "[]", "records"}));
    }

    public void done() {
      if (!"EXP Table".equals(tableNameCollector.getTableName())) {
        return;
      }

      try {
        ExclusionInfo exclusionInfo = new DB().getExclusionInfo(internalCatalogId);
        // Replaces the catalog's path exclusions with exactly the collected list, which may be
        // empty.
        exclusionInfo.setPathExclusions(pathExclusions.toArray(new Attribute[] {}));
        new SetExclusionInfoTransaction(internalCatalogId, exclusionInfo).execute();
        TemporaryCacheManager.updateDiskPreviewInfo(catalog.getCatalogId());
      } catch (Exception e) {
        PortfolioLog.error("unable to migrate path exclusion settings", e);
      }
    }
  }
  private DataCollector pathExcludeListCollector = new PathExcludeListCollector();

  /**
   * Registered on every record; only "Default Field Values" records are handled, each giving
   * default values to one field definition.
   */
  class DefaultValueCollector extends DataCollector {

    public DefaultValueCollector() {
      super(Arrays.asList(new String [] {"catalog", "tables", "[]", "records", "[]"}));
    }

    @SuppressWarnings("unchecked")
    public void done() {
      if (!"Default Field Values".equals(tableNameCollector.getTableName())) {
        return;
      }
      
      // "Field ID" holds a field system name and is looked up in fieldDefs; unknown names are
      // logged and skipped.
      String fieldName = (String) getData().get("Field ID");
      if (fieldName == null) {
      	return;
      }
      
      FieldDefinition fd = fieldDefs.get(fieldName);
      if (fd == null) {
      	PortfolioLog.error("default value found for field " + fieldName + " but no corresponding field def");
      	return;
      }
      
      List<String> defaultValues = null;
      
      // The value key depends on the field type: 0 uses "Text Values", 1 and 4 use "Number
      // Values", 2 uses "Decimal Values", 3 uses "Date/Time Values", and 5 wraps "Text Block" in a
      // one-element list. Any other type sets no defaults.
      switch (fd.getType()) {	
	      case 0:
	        defaultValues = (List<String>)getData().get("Text Values");
	        break;
	        
	      case 1:
	      case 4: {
	      	// Numbers arrive as Long and are stored as decimal strings, so 42 becomes "42".
	      	List<Long> integerValues = (List<Long>) getData().get("Number Values");
	      	if (integerValues != null) {
	      		defaultValues = new ArrayList<String>();
	      		for (Long l : integerValues) {
	      			defaultValues.add(l.toString());
	      		}
	      	}
	        break;
	      }
	
	      case 2:
	        defaultValues = (List<String>)getData().get("Decimal Values");
	        break;
	        
	      case 3:
	        defaultValues = (List<String>)getData().get("Date/Time Values");
	        break;
	        
	      case 5: {
	      	String textBlockValue = (String)getData().get("Text Block");
	      	if (textBlockValue != null) {
	      		defaultValues = Arrays.asList(new String[] { textBlockValue });
	      	}
	      	break;
	      }
      }
      
      if (defaultValues != null) {
       	fd.setDefaultValues(defaultValues);
       	try {
	       	// The definition is updated once per record, right away.
	       	new UpdateFieldDefinitions.UpdateFieldDefinitionsTransaction(internalCatalogId, new FieldDefinition[] { fd }).execute();
       	} catch (Exception e) {
       		PortfolioLog.error("unable to update default values for field " + fieldName, e);
       	}
      }
    }
    
  }
  private DataCollector defaultValueCollector = new DefaultValueCollector();

  /**
   * Collects mappings from "Mappings Table 7" without saving them; MetadataSettingsCollector later
   * rewrites their definition ids and saves them, so this table must come before "Metadata Table".
   */
  class MetadataMappingsCollector extends DataCollector {

    /**
     * Public so MetadataSettingsCollector can read and replace it.
     */
    public List<MetadataMapping> mappings = new ArrayList<MetadataMapping>();

    public MetadataMappingsCollector() {
      super(Arrays.asList(new String [] {"catalog", "tables", "[]", "records", "[]"}));
    }

    public void done() {
      if (!"Mappings Table 7".equals(tableNameCollector.getTableName())) {
        return;
      }

      fetchStatus.addStatusUpdate("Metadata Mappings");

      MetadataMapping m = new MetadataMapping();
      MetadataMappingType type = MetadataMappingType.extract;
      // Only a "Flags" value of "1" gives an embed mapping; any other value or no value gives
      // extract.
      Object o = getData().get("Flags");

      // 0 - extract metadata
      // 1 - embed metadata
      //
      if ((o != null) && o.toString().equals("1")) {
        type = MetadataMappingType.embed;
      }

      m.setType(type);
      o = getData().get("Field");

      if (o == null) {
        return;
      }

      // "Field" is matched by system name in fieldDefs; records with an unknown field or no
      // "Metadata RID" are dropped.
      FieldDefinition fd = fieldDefs.get(o.toString());
      if (fd == null) {
        return;
      }

      m.setFieldDefinitionId(fd.getId());
      o = getData().get("Metadata RID");
      if (o == null) {
        return;
      }

      // At this point, we only have a definition ID which points to embedded
      // metadata definitions.  When we are actually saving the mappings, we 
      // have to match the tags for the embedded definitions and change the ID
      // to match the mappings. 
      //
      m.setMetadataDefinitionId(o.toString());
      mappings.add(m);
    }
  }
  private MetadataMappingsCollector metadataMappingsCollector = new MetadataMappingsCollector();

  /**
   * Collects one definition per "Metadata Table" record, keyed by its dumped id, so mappings can
   * be matched to it.
   */
  class MetadataDefinitionsCollector extends DataCollector {

    public Map<String, MetadataDefinition> idMapDefinition = new HashMap<String, MetadataDefinition>();

    public MetadataDefinitionsCollector() {
      super(Arrays.asList(new String [] {"catalog", "tables", "[]", "records", "[]"}));
    }

    public void done() {
      if (!"Metadata Table".equals(tableNameCollector.getTableName())) {
        return;
      }

      fetchStatus.addStatusUpdate("Metadata Definitions");
      MetadataDefinition md = new MetadataDefinition();

      // Set Tag and Display Name here
      Object o = getData().get("Label");
      // A record missing Label, Title or id is skipped, so every stored definition has a tag,
      // display name and id.
      if (o == null) {
        return;
      }

      md.setTag(o.toString());
      o = getData().get("Title");
      if (o == null) {
        return;
      }

      md.setDisplayName(o.toString());
      o = getData().get("id");

      if (o == null) {
        return;
      }

      md.setId(o.toString());
      idMapDefinition.put(md.getId(), md);
    }
  }
  private MetadataDefinitionsCollector metadataDefinitionsCollector = new MetadataDefinitionsCollector();

  /**
   * Registered on the records array, so it fires once after all "Metadata Table" records; it
   * reconciles the collected definitions with existing ones and saves the mappings.
   */
  class MetadataSettingsCollector extends DataCollector {

    public MetadataSettingsCollector() {
      super(Arrays.asList(new String [] {"catalog", "tables", "[]", "records"}));
    }

    public void done() {
      if (!"Metadata Table".equals(tableNameCollector.getTableName())) {
        return;
      }

      // Check to see that the mappings all have valid metadata definitions,
      // so that if not, the mappings can be trimmed and not saved.
      List<MetadataMapping> mappingsToKeep = new ArrayList<MetadataMapping>();

      // Mappings whose dumped definition id was not collected are logged and dropped before any
      // database work.
      for (MetadataMapping mm : metadataMappingsCollector.mappings) {
        if (metadataDefinitionsCollector.idMapDefinition.get(mm.getMetadataDefinitionId()) != null) {
          mappingsToKeep.add(mm);
        } else {
          PortfolioLog.info("no metadata definition found for mapping for field id " + mm.getFieldDefinitionId() + " of type " + mm.getType().toString()); 
        }
      }
      metadataMappingsCollector.mappings = mappingsToKeep;

      try {
        // Existing definitions are indexed by tag; if two share a tag, the later one in the list
        // wins.
        List<MetadataDefinition> existingDefs = new DB().getMetadataDefinitions();
        Map<String, MetadataDefinition> tagToDef = new HashMap<String, MetadataDefinition>();

        for (MetadataDefinition md : existingDefs) {
          tagToDef.put(md.getTag(), md);
        }

        Map<String, String> oldDefinitionIdToNew = new HashMap<String, String>();
        List<MetadataDefinition> definitionsToUpdate = new ArrayList<MetadataDefinition>();
        List<MetadataDefinition> definitionsToAdd = new ArrayList<MetadataDefinition>();

        for (Map.Entry<String, MetadataDefinition> entry : metadataDefinitionsCollector.idMapDefinition.entrySet()) {
          MetadataDefinition existing = tagToDef.get(entry.getValue().getTag());
          // A matching tag reuses the existing definition's id and updates it only if the display
          // name differs; unmatched definitions are queued for adding.
          if (existing != null) {
              //Now, if we have need to change the display name, do so here.
            if (!existing.getDisplayName().equals(entry.getValue().getDisplayName())) {
              existing.setDisplayName(entry.getValue().getDisplayName());
              definitionsToUpdate.add(existing);
            }
            oldDefinitionIdToNew.put(entry.getValue().getId(), existing.getId());
          } else {
            definitionsToAdd.add(entry.getValue());
          }
        }
        new UpdateMetadataDefinitions.UpdateMetadataDefinitionsTransaction(definitionsToUpdate.toArray(new MetadataDefinition[] {})).execute();

        // Iterates over a copy, so entries can be removed from definitionsToAdd inside the loop.
        for (MetadataDefinition md : new ArrayList<MetadataDefinition>(definitionsToAdd)) {
          md.setDataType(DataType.String);
          MetadataType metadataType = MetadataType.Unknown;
          // A tag containing ":" is XMP; numeric tags are classed by range, for example 2350 is
          // Movie, 2250 is MSOffice, 600 is IPTC, and 300 or 3500 is EXIF. Any other tag, such as
          // 150 or a non-numeric one, stays Unknown and is dropped.
          if (md.getTag().contains(":")) {
            metadataType = MetadataType.XMP;
          } else {
            try {
              long n = Long.valueOf(md.getTag());
              if (n >= 2300 && n < 2400) {
                metadataType = MetadataType.Movie;
              } else if (n >= 2200 && n < 2300) {
                metadataType = MetadataType.MSOffice;
              } else if (n >= 500 && n < 700) {
                metadataType = MetadataType.IPTC;
              } else if ((n >= 200 && n < 500) || (n >= 3000 && n < 100000)) {
                metadataType = MetadataType.EXIF;
              }
            } catch (Exception e) {
                //not a numeric tag, leave it as Unknown
            }
          }
          if (metadataType == MetadataType.Unknown) {
            PortfolioLog.error("Unable to create metadata definition for tag '" + md.getTag() + "': unknown metadata type");
            definitionsToAdd.remove(md);
            continue;
          }

          md.setMetadataType(metadataType);
          // Only XMP and IPTC definitions can be embedded; every added definition is a
          // single-valued, editable string.
          md.setCanEmbed((metadataType == MetadataType.XMP || metadataType == MetadataType.IPTC));
          md.setIsEditable(true);
          md.setMultiValueType(MultiValueType.NotMultiValued);
        }

        Map<String, String> tagToOldId = new HashMap<String, String>();
        {
          // Added definitions are matched back to their dumped ids by tag; if two queued
          // definitions share a tag, only the last one's id is linked.
          for (MetadataDefinition md : definitionsToAdd) {
            tagToOldId.put(md.getTag(), md.getId());
          }
          @SuppressWarnings("unchecked")
           Set<MetadataDefinition> addedDefs = (Set<MetadataDefinition>) new AddMetadataDefinitions.AddMetadataDefinitionsTransaction(definitionsToAdd.toArray(new MetadataDefinition[] {})).execute();
          for (MetadataDefinition added : addedDefs) {
            String oldId = tagToOldId.get(added.getTag());
            if (oldId != null) {
              oldDefinitionIdToNew.put(oldId, added.getId());
            }
          }
        }
        List<MetadataMapping> mappingsToSave = new ArrayList<MetadataMapping>();
        // Each mapping is rewritten to the new definition id; mappings whose definition was
        // dropped or could not be linked are logged and not saved.
        for (MetadataMapping mm : metadataMappingsCollector.mappings) {
          String newDefinitionId = oldDefinitionIdToNew.get(mm.getMetadataDefinitionId());
          if (newDefinitionId != null) {
            mm.setMetadataDefinitionId(newDefinitionId);
            mappingsToSave.add(mm);
          } else {
            PortfolioLog.error("unable to save metadata mapping. No metadata definition exists for old id " + mm.getMetadataDefinitionId());
          }
        }
        // Mappings are saved under the catalog GUID, while the other writes in this import use the
        // internal id.
        new AddOrUpdateMetadataMappings.AddOrUpdateMetadataMappingsTransaction(catalog.getCatalogId(), mappingsToSave.toArray(new MetadataMapping[] {})).execute();
      } catch (Exception e) {
        PortfolioLog.error("unable to process metadata mappings and definitions", e);
      }

    }

  }
  private DataCollector metadataSettingsCollector = new MetadataSettingsCollector();

  /**
   * Declared last, but field initializers run before the constructor body, so this list exists
   * when the constructor fills it and invoke hands it to the transformer.
   */
  private List<DataCollector> collectors = new ArrayList<DataCollector>();
  
}
