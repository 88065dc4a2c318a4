/*
 * Wraps JDBI so that each thread opens one connection handle lazily, keeps it in a ThreadLocal,
 * and shares it with every DB object built on that thread until clearHandle closes it. Each data
 * method fetches SQL text by NamedQuery through Queries.simpleQuery, binds named parameters on the
 * shared handle and maps rows into DTOs. The DTOs cover catalogs, field definitions with their
 * predefined, default and nested values, metadata definitions and mappings, keyed catalog
 * settings, watch folders, assets, galleries, XMP namespaces and NetPublish sites. Multi-statement
 * work is grouped by subclassing Transaction, whose execute runs runDatabaseCommands inside JDBI's
 * inTransaction on that same handle. Stored values are routed by an integer type code, which
 * chooses the statement on writes and the column on reads.
 */
package dalveza.portfolio.server.db;

import dalveza.esp.core.util.ServiceLocator;
import dalveza.esp.util.Base64;
import dalveza.portfolio.server.db.mapper.CatalogMapper;
import dalveza.portfolio.server.db.mapper.FieldDefinitionMapper;
import dalveza.portfolio.server.db.mapper.GalleryMapper;
import dalveza.portfolio.server.db.mapper.MediaEngineMapper;
import dalveza.portfolio.server.db.mapper.MetadataDefinitionMapper;
import dalveza.portfolio.server.db.mapper.MetadataMappingMapper;
import dalveza.portfolio.server.db.mapper.NamespaceDefinitionMapper;
import dalveza.portfolio.server.db.mapper.NestedValueMapper;
import dalveza.portfolio.server.db.mapper.NetPublishSiteMapper;
import dalveza.portfolio.server.db.mapper.UserJSONMapper;
import dalveza.portfolio.server.db.mapper.WatchFolderMapper;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.Collation;
import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.IngestField;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.dto.MetadataType;
import dalveza.portfolio.server.dto.MultiValueType;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetQueryToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.StringMapToJSONObject;
import dalveza.portfolio.util.CatalogSettingsUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.DtoFactory;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.ProcessInChunks;

import java.io.StringWriter;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.GeneratedKeys;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.Query;
import org.skife.jdbi.v2.SQLStatement;
import org.skife.jdbi.v2.TransactionCallback;
import org.skife.jdbi.v2.TransactionIsolationLevel;
import org.skife.jdbi.v2.TransactionStatus;
import org.skife.jdbi.v2.Update;
import org.skife.jdbi.v2.exceptions.UnableToExecuteStatementException;
import org.skife.jdbi.v2.util.LongMapper;
import org.skife.jdbi.v2.util.StringMapper;

import xmlwise.XmlElement;
import xmlwise.Xmlwise;

// Wraps up the JDBI library, and also defines a high-level interface
// to the database queries.
public class DB {

	/**
	 * In the shown code this is read only by DeleteIds, which passes it to its ProcessInChunks
	 * base.
	 */
	public static final int kMaxInExpressionSize = 200;
	/**
	 * The single process-wide DBI built from the ServiceLocator data source in the static block;
	 * every per-thread handle is opened from it.
	 */
	protected static DBI dbi = null;
	/**
	 * The thread handle that was current when this object was built. Every query method runs on
	 * it, while commit and rollback clear the transaction flag of whichever thread calls them, so
	 * a DB object should stay on the thread that created it.
	 */
	private Handle h = null;

	static {
		// A failure here is logged and not rethrown, so loading the class still succeeds; if the
		// DBI constructor throws, SQL logging is never attached.
		try {
			dbi = new DBI(ServiceLocator.getDataSource());
			dbi.setSQLLog(new SQLLog());
		} catch (Exception e) {
			PortfolioLog.error("unable to instantiate or set logging for DBI instance", e);
		}
	}

	// Transaction logic is based on the assumption that these APIs are synchronous:
	// i.e. that a given thread can only be running commands within one transaction context
	// at any point in time
	private static final ThreadLocal<Boolean> transactionInProgress = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			// A thread starts with no transaction recorded; commit, rollback and clearHandle all
			// set the flag back to false.
			return false;
		}
	};
	/**
	 * Per-thread handle cache filled lazily by getOrCreateHandle and emptied by clearHandle;
	 * starting at null means a thread opens a connection only when its first DB is constructed.
	 */
	private static final ThreadLocal<Handle> threadHandle = new ThreadLocal<Handle>() {
		@Override
		protected Handle initialValue() {
			return null;
		}
	};
	/**
	 * Holds the hash codes of handles currently open across all threads; it serves only to count
	 * them for getNumberOfOpenHandles.
	 */
	private static Set<Integer> openHandles = new HashSet<Integer>();

	protected static boolean getTransactionInProgress() {
		return transactionInProgress.get();
	}

	protected static void setTransactionInProgress(boolean v) {
		transactionInProgress.set(v);
	}

	//Protect openHandles with synchronized methods, since the set is shared between threads.
	//calling getNumberOfOpenHandles() is also synchronized to have consistent data
	private static synchronized void addToOpenHandles(Integer hashCode) {
		openHandles.add(hashCode);
	}

	private static synchronized void removeFromOpenHandles(Integer hashCode) {
		openHandles.remove(hashCode);
	}

	public static synchronized int getNumberOfOpenHandles() {
		return openHandles.size();
	}

	/**
	 * Returns the thread's cached handle or opens and records a new one, so two DB objects created
	 * on one thread share a single connection and any transaction open on it.
	 */
	protected static Handle getOrCreateHandle() {
		Handle result = threadHandle.get();
		if (result == null) {
			result = dbi.open();
			addToOpenHandles(result.hashCode());
			threadHandle.set(result);
		}
		return result;
	}

	/**
	 * Releases the calling thread's handle: if the thread still has a transaction flagged, the
	 * pending work is rolled back and an error logged before the handle is removed from the open
	 * set and closed.
	 */
	public static void clearHandle() {
		Handle result = threadHandle.get();
		if (result != null) {
			if (getTransactionInProgress()) {
				result.rollback();
				PortfolioLog.error("DB.clearHandle called with database transaction still in progress - transaction has been rolled back.");
			}
			removeFromOpenHandles(result.hashCode());
			result.close();
			threadHandle.set(null);
		}
		// Reset even when the thread had no handle, so the next DB created on this thread starts
		// with a cleared flag.
		setTransactionInProgress(false);
	}

	/**
	 * No connection is opened per instance; the constructor attaches to the thread's shared handle
	 * and opens one only if this is the first DB on the thread.
	 */
	public DB() {
		h = getOrCreateHandle();
	}

	public Handle getHandle() {
		return h;
	}

	/**
	 * Does nothing: the handle outlives this object and is released only through the static
	 * clearHandle.
	 */
	public void close() {
	}

	/**
	 * Commits everything pending on the shared handle, including work done through other DB
	 * objects on the same thread, then clears the calling thread's transaction flag.
	 */
	public void commit() {
		if (h != null) {
			h.commit();
			setTransactionInProgress(false);
		}
	}

	public void rollback() {
		if (h != null) {
			h.rollback();
			setTransactionInProgress(false);
		}
	}

	/**
	 * INVALID_LEVEL comes back only when no handle was obtained at construction.
	 */
	public TransactionIsolationLevel getTransactionIsolationLevel() {
		if (h != null) {
			return h.getTransactionIsolationLevel();
		}
		return TransactionIsolationLevel.INVALID_LEVEL;
	}

	public List<Catalog> listCatalogs() throws Exception {
		return h.createQuery(Queries.simpleQuery(NamedQuery.LIST_CATALOGS)).map(new CatalogMapper()).list();
	}

	/**
	 * Takes two steps because the rowcount row needs the internal numeric id, which is read back
	 * by guid after the catalog insert; if that lookup finds nothing, ItemNotFound is thrown after
	 * the catalog row has already been written.
	 */
	public void createInternalCatalog(Catalog c) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.CREATE_CATALOG)).bind("guid", c.getCatalogId()).execute();

		// Create the "rowcount" entry for the new catalog.
		long id = getInternalCatalogIdFromGuid(c.getCatalogId());
		h.createStatement(Queries.simpleQuery(NamedQuery.CREATE_ROWCOUNT)).bind("id", id).execute();
	}

	public void deleteInternalCatalogByGuid(String guid) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_CATALOG_BY_GUID)).bind("guid", guid).execute();
	}

	/**
	 * JDBI's first() yields null when no row matches, and that case becomes ItemNotFound; the name
	 * and guid lookups below return the null instead.
	 */
	public long getInternalCatalogIdFromGuid(String guid) throws DamEspException {
		Long result = h.createQuery(Queries.simpleQuery(NamedQuery.GET_CATALOG_ID_BY_GUID)).bind("guid", guid).map(LongMapper.FIRST).first();
		if (result == null) {
			throw new DamEspException(FaultCode.ItemNotFound, "catalog " + guid + " not found");
		}
		return result;
	}

	/**
	 * Returns null when no catalog has this guid.
	 */
	public String getCatalogNameFromGuid(String guid) throws DamEspException {
		return h.createQuery(Queries.simpleQuery(NamedQuery.GET_CATALOG_NAME_BY_GUID))
		.bind("guid", guid)
		.map(StringMapper.FIRST).first();
	}

	/**
	 * Returns null when no catalog has this name.
	 */
	public String getCatalogGuidFromName(String name) throws Exception {
		return h.createQuery(Queries.simpleQuery(NamedQuery.GET_CATALOG_GUID_BY_NAME))
		.bind("name", name)
		.map(StringMapper.FIRST).first();
	}

	/**
	 * The insert generates the id, and the internal name of a custom field embeds it, so a second
	 * UPDATE is needed: a custom field "Rating" given id 42 becomes "Rating_42", while a system
	 * field keeps its bare system name. Flags go in as 1 or 0. Afterwards the field's value lists
	 * are stored, and default values are stored for every kind of field.
	 */
	public void insertFieldDefinition(long catalogId, FieldDefinition fd, boolean isSystem) throws Exception {
		GeneratedKeys<Map<String, Object>> keys = h.createStatement(Queries.simpleQuery(NamedQuery.CREATE_FIELD_DEFINITION))
		.bind("catalog_id", catalogId)
		.bind("system_name", fd.getSystemName())
		.bind("type", fd.getType())
		.bind("multi_valued", fd.isMultivalued() ? 1 : 0)
		.bind("max_text_length", fd.getMaxLength())
		.bind("is_system", isSystem ? 1 : 0)
		.bind("decimal_digits", fd.getPrecision())
		.bind("display_time", fd.getShowTime() ? 1 : 0)
		.bind("has_predefined_values", fd.getHasPredefinedValues())
		.bind("predefined_values_only", fd.getUsePredefinedOnly() ? 1 : 0)
		.bind("is_hierarchical", fd.isHierarchical())
		.executeAndReturnGeneratedKeys();
		// The generated id is written back into fd, which lets the caller see it and lets the
		// value helpers called below bind it through fd.getId().
		fd.setId(keys.first().get("id").toString());

		String internalName = "";
		if (isSystem) {
			internalName = fd.getSystemName();
		} else {
			internalName = fd.getSystemName() + '_' + fd.getId();
		}

		fd.setInternalName(internalName);
		h.createStatement(Queries.simpleQuery(NamedQuery.SET_FIELD_DEFINITION_INTERNAL_NAME)).bind("fd_id", Long.valueOf(fd.getId())).bind("internal_name", internalName).execute();

		// A hierarchical field stores only its nested tree; its flat predefined list is not
		// written.
		if (fd.isHierarchical()) {
			addNestedPredefinedValues(fd.getId(), fd.getNestedPredefinedValues(), null);
		} else {
			addPredefinedValues(fd, fd.getPredefinedValues().toArray(new String[fd.getPredefinedValues().size()]));
		}

		addDefaultFieldValues(fd, fd.getDefaultValues().toArray(new String[fd.getDefaultValues().size()]));
	}

	/**
	 * The delete is scoped to the given catalog as well as to the field id; customFieldIdToRemove
	 * must be numeric text, or Long.valueOf throws NumberFormatException.
	 */
	public void removeFieldDefinition(long catalogId, String customFieldIdToRemove) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.REMOVE_FIELD_DEFINITION))
		.bind("catalog_id", catalogId)
		.bind("field_id", Long.valueOf(customFieldIdToRemove))
		.execute();
	}  

	/**
	 * Rewrites the definition row, then only adds values. Existing predefined, nested and default
	 * rows stay in place, so replacing them means calling deletePredefinedFieldValues,
	 * deleteNestedFieldValues or deleteDefaultFieldValues first. Empty lists add nothing.
	 */
	public void updateFieldDefinition(long catalogId, FieldDefinition fd) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.UPDATE_FIELD_DEFINITION))
		.bind("catalog_id", catalogId)
		.bind("system_name", fd.getSystemName())
		.bind("type", fd.getType())
		.bind("multi_valued", fd.isMultivalued() ? 1 : 0)
		.bind("max_text_length", fd.getMaxLength())
		.bind("decimal_digits", fd.getPrecision())  
		.bind("display_time", fd.getShowTime() ? 1 : 0)
		.bind("has_predefined_values", fd.getHasPredefinedValues())
		.bind("predefined_values_only", fd.getUsePredefinedOnly() ? 1 : 0)
		.bind("is_hierarchical", fd.isHierarchical())
		.bind("id", fd.getId())
		.execute();
		if(!fd.isHierarchical() && !fd.getPredefinedValues().isEmpty()) {
			addPredefinedValues(fd, fd.getPredefinedValues().toArray(new String[fd.getPredefinedValues().size()]));
		}
		else if (fd.isHierarchical() && !fd.getNestedPredefinedValues().isEmpty()) {
			addNestedPredefinedValues(fd.getId(),fd.getNestedPredefinedValues(), null);
		}
		if (fd.getDefaultValues().size() > 0) {
			addDefaultFieldValues(fd, fd.getDefaultValues().toArray(new String[fd.getDefaultValues().size()]));
		}
	}

	public List<FieldDefinition> getFieldDefinitions(long catalogId) throws DamEspException {
		return h.createQuery(Queries.simpleQuery(NamedQuery.LIST_FIELD_DEFINITIONS)).bind("id", catalogId).map(new FieldDefinitionMapper()).list();
	}

	// Field types: 0 string, 1 number, 2 decimal, 3 date, 4 URL, 5 text block, 6 blob, 7 boolean
	protected String valueRowToString(Map<String, Object> row, FieldDefinition fd) {
		// Chooses the column that matches the type code; string and URL both read string_value.
		// Blob (6) and any other code fall through and return null, which callers treat as no
		// value; a null in the chosen column makes toString throw NullPointerException.
		String result = null;
		switch (fd.getType()) {
			case 0:
			case 4:
				result = row.get("string_value").toString();
				break;
			case 1:
				result = row.get("integer_value").toString();
				break;
			case 2:
				result = row.get("decimal_value").toString();
				break;
			case 3:
				result = DateUtils.dateToString((Date) row.get("date_value"), true);
				break;
			case 5:
				result = row.get("long_string_value").toString();
				break;
			case 7:
				result = row.get("boolean_value").toString();
				break;
		}
		return result;
	}

	/**
	 * Reads values exactly as stored, without the lowercase query variants.
	 */
	public void populatePredefinedValues(Set<FieldDefinition> defs, boolean useDefaultValues) throws Exception {
		populatePredefinedValues(defs, useDefaultValues, false);
	}
	/**
	 * Loads predefined values (useDefaultValues false) or default values for all the given
	 * definitions with one query over their ids, appending them to each definition's existing
	 * lists. lowerCase switches to the _LC query variants. A null or empty set returns at once.
	 */
	public void populatePredefinedValues(Set<FieldDefinition> defs, boolean useDefaultValues, boolean lowerCase) throws Exception {

		if (defs == null || defs.isEmpty()) {
			return;
		}

		Map<Long, FieldDefinition> idToDef = new HashMap<Long, FieldDefinition>();
		List<Long> nestedFields = new ArrayList<Long>();
		for (FieldDefinition def : defs) {
			// Nested trees are loaded only on the predefined pass; a default-value pass never
			// touches them, although hierarchical definitions still take part in the flat query.
			if((!useDefaultValues) && def.isHierarchical()) {
				nestedFields.add(Long.valueOf(def.getId()));
			}
			idToDef.put(Long.valueOf(def.getId()), def);
		}

		if (0 < idToDef.size()) {
			NamedQuery namedQuery = (lowerCase ? NamedQuery.GET_FIELD_DEFINITION_VALUES_LC_FOR_FIELD_DEFINITION_IDS : NamedQuery.GET_FIELD_DEFINITION_VALUES_FOR_FIELD_DEFINITION_IDS);
			if(useDefaultValues) {
				namedQuery = (lowerCase ? NamedQuery.GET_DEFAULT_FIELD_VALUES_LC_FOR_FIELD_DEFINITION_IDS : NamedQuery.GET_DEFAULT_FIELD_VALUES_FOR_FIELD_DEFINITION_IDS);
			}
			List<Map<String, Object>> rows = h.createQuery(Queries.simpleQuery(namedQuery))
			.bind("fdIds", getIdList(idToDef.keySet())).list();
			// lastId caches the previous lookup so that consecutive rows of one definition skip
			// the map: rows for ids 7, 7, 9 cost two lookups. A row whose field_definition_id is
			// null maps to id 0 and is skipped unless a definition with id 0 was requested.
			long lastId = -1;
			FieldDefinition fd = null;
			for (Map<String, Object> row : rows) {
				long defId = 0;
				Object o = row.get("field_definition_id");
				if (null != o) {
					defId = Long.valueOf(o.toString());
				}
				if (defId != lastId) {
					fd = idToDef.get(defId);
					lastId = defId;
				}
				// Rows for definitions outside the request are ignored, and so are values that
				// valueRowToString cannot render, such as blobs.
				if (fd == null) {
					continue;
				}
				String value = valueRowToString(row, fd);
				if (value == null) {
					continue;
				}
				if (useDefaultValues) {
					fd.getDefaultValues().add(value);
				} else {
					fd.getPredefinedValues().add(value);
				}
			}
		}
		if(!nestedFields.isEmpty()) {
			populateHierarchicalFields(nestedFields, idToDef, lowerCase);
		}
	}

	/**
	 * Runs one query per nested field and builds the tree in two passes: first every node is
	 * indexed by id, then each node is attached to its parent's children or to the top-level list.
	 * Parents therefore need not arrive before their children. For rows A(id 1), B(id 2, parent
	 * 1), C(id 3, parent 2) the top list is [A], A holds [B] and B holds [C]. Children keep query
	 * row order.
	 */
	private void populateHierarchicalFields(List<Long> nestedFieldDefIds, Map<Long, FieldDefinition> idToDef, boolean lowerCase) throws Exception {
		for (Long fd_id : nestedFieldDefIds) {
			FieldDefinition fd = idToDef.get(fd_id);
			if (fd == null) {
				continue;
			}
			List<NestedValue> finalNVlist = new ArrayList<NestedValue>();
			Map<String,NestedValue> idToNestedValue = new HashMap<String,NestedValue>();
			List<NestedValue> nValueList = h.createQuery(Queries.simpleQuery((lowerCase ? NamedQuery.GET_NESTED_VALUES_LC : NamedQuery.GET_NESTED_VALUES))).bind("fd_id",fd_id)
			.map(new NestedValueMapper()).list();

			for (NestedValue nValue : nValueList) {
				idToNestedValue.put(nValue.getId(),nValue);
			}
			for (NestedValue nValue : nValueList) {
				if (nValue.getParentId() == null) {
					finalNVlist.add(nValue);
				} else {
					idToNestedValue.get(nValue.getParentId()).getChildren().add(nValue);
				}
			}
			// The tree built here replaces whatever nested list the definition held before.
			fd.setNestedPredefinedValues(finalNVlist);
		}
	}

	/**
	 * Shared by the insert and the update. A null parent is bound as an SQL NULL integer, and
	 * otherwise it is parsed as a long. The three enums are turned into stored integer codes by
	 * the converters below, two of which throw InvalidParameters for constants they do not list.
	 */
	private Update bindMetadataDefinition(Update u, MetadataDefinition m) throws Exception {
		u = u.bind("display_name", m.getDisplayName())
		.bind("label", m.getTag())
		.bind("is_editable", m.getIsEditable());
		if (m.getParentId() == null) {
			u = u.bindNull("parent_id", Types.INTEGER);
		} else {
			u = u.bind("parent_id", Long.valueOf(m.getParentId()));
		}
		u = u.bind("metadata_type", dbMetadataValueFromMetadataType(m.getMetadataType()));
		u = u.bind("data_type", dbDataValueFromDataType(m.getDataType()));
		u = u.bind("multivalue_type", dbValueFromMultiValueType(m.getMultiValueType()));
		return u;
	}

	public void insertMetadataDefinition(MetadataDefinition m) throws Exception {
		Update u = h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_METADATA_DEFINITION));
		u = bindMetadataDefinition(u, m);
		GeneratedKeys<Map<String, Object>> keys = u.executeAndReturnGeneratedKeys();
		// The generated id is stored into m before the translations are written, because those
		// rows reference it.
		m.setId(keys.first().get("id").toString());
		insertMetadataDefinitionNames(m);

	}
	
	/**
	 * Replaces the stored translations only when at least one is supplied: the existing rows are
	 * deleted, then one row per Attribute is written with its name as the language. A null or
	 * empty array keeps the translations already stored.
	 */
	private void insertMetadataDefinitionNames(MetadataDefinition m) throws Exception {
		Attribute[] translations = m.getDisplayNames();
		if (translations != null && translations.length > 0) {
			long metadataDefinitionId = Long.valueOf(m.getId());
			deleteMetadataDefinitionNames(metadataDefinitionId);
			for (Attribute trans : translations) {
				Update u = h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_METADATA_DEFINITION_TRANSLATION));
				u.bind("metadata_definition_id", metadataDefinitionId)
					.bind("language", trans.getName())
					.bind("value", trans.getValue())
					.execute();
			}
		}
	}
	
	private void deleteMetadataDefinitionNames(long metadataDefinitionId) throws Exception {
		Update u = h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_METADATA_DEFINITION_TRANSLATIONS));
		u.bind("metadata_definition_id", metadataDefinitionId);
		u.execute();
	}

	/**
	 * Updates the definition row only; translations are not touched here. m.getId() must be
	 * numeric text.
	 */
	public void updateMetadataDefinition(MetadataDefinition m) throws Exception {
		Update u = h.createStatement(Queries.simpleQuery(NamedQuery.UPDATE_METADATA_DEFINITION));
		u = bindMetadataDefinition(u, m);
		u = u.bind("id", Long.valueOf(m.getId()));
		u.execute();
	}

	/**
	 * Existence means the query returned a first row; the id text must parse as a long.
	 */
	public boolean doesMetadataDefinitionExist(String metadataDefinitionId) throws Exception {
		Long id = h.createQuery(Queries.simpleQuery(NamedQuery.DOES_METADATA_DEFINITION_EXIST)).bind("id", Long.valueOf(metadataDefinitionId))
		.map(LongMapper.FIRST).first();
		return id != null;
	}

	public boolean doesFieldDefinitionExist(long catalogId, String fieldDefinitionId) throws Exception {
		Long id = h.createQuery(Queries.simpleQuery(NamedQuery.DOES_FIELD_DEFINITION_EXIST)).bind("catalog_id", catalogId).bind("id", Long.valueOf(fieldDefinitionId))
		.map(LongMapper.FIRST).first();
		return id != null;
	}

	/**
	 * Parses each id, so only numbers reach the SQL, and this also normalises them:
	 * {"7","007","12"} becomes "(7,7,12)". Any non-numeric id throws InvalidParameters naming the
	 * bad value.
	 */
	private String buildInPredicateForIntegerIds(String[] ids) throws DamEspException {
		StringBuilder sb = new StringBuilder("(");
		boolean isFirst = true;
		for (String sId : ids) {
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append(",");
			}
			try {
				sb.append(Long.valueOf(sId));
			} catch (NumberFormatException e) {
				throw new DamEspException(FaultCode.InvalidParameters, "bad id value: " + sId, e);
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * A null or empty array returns without running a statement. Otherwise the parsed id list is
	 * put into placeholder {0} of the SQL template by MessageFormat, so a list of any length is
	 * spliced in rather than bound.
	 */
	public void deleteMetadataDefinitions(String[] definitionIds) throws Exception {
		if (definitionIds == null || definitionIds.length == 0) {
			return;
		}
		String sql = Queries.simpleQuery(NamedQuery.DELETE_METADATA_DEFINITIONS);
		sql = MessageFormat.format(sql, buildInPredicateForIntegerIds(definitionIds));
		h.createStatement(sql).execute();
	}

	/**
	 * A null type maps to 2, the same as XMP; constants not listed here throw InvalidParameters.
	 */
	protected int dbMetadataValueFromMetadataType(MetadataType t) throws DamEspException {
		int type = 2;
		if (t != null) {
			switch (t) {
				case XMP:
					type = 2;
					break;
				case EXIF:
					type = 3;
					break;
				case IPTC:
					type = 4;
					break;
				case Movie:
					type = 6;
					break;
				case MSOffice:
					type = 5;
					break;
				default:
					throw new DamEspException(FaultCode.InvalidParameters, "nonexistent metadata type");

			}
		}
		return type;
	}
	/**
	 * Codes 0 to 7 agree with the field type codes used by valueRowToString and the value
	 * switches, while Structure and LangAlt get 100 and 101, outside that range. A null type maps
	 * to 0, the String code.
	 */
	protected int dbDataValueFromDataType(DataType t) throws DamEspException {
		int type = 0;
		if (t != null) {
			switch (t) {
				case String:
					type = 0;
					break;
				case Number:
					type = 1;
					break;
				case Decimal:
					type = 2;
					break;
				case DateTime:
					type = 3;
					break;
				case URL:
					type = 4;
					break;
				case Boolean:
					type = 7;
					break;
				case TextBlock:
					type = 5;
					break;
				case Blob:
					type = 6;
					break;
				case Structure:
					type = 100;
					break;
				case LangAlt:
					type = 101;
					break;
				default:
					throw new DamEspException(FaultCode.InvalidParameters, "nonexistent data type");
			}
		}
		return type;
	}

	/**
	 * A null or unlisted constant maps to 0, the NotMultiValued code; unlike the two converters
	 * above, this one never throws.
	 */
	protected static int dbValueFromMultiValueType(MultiValueType t) {
		int result = 0;
		if (t != null) {
			switch (t) {
				case NotMultiValued:
					result = 0;
					break;
				case Ordered:
					result = 1;
					break;
				case Unordered:
					result = 2;
					break;
			}
		}
		return result;
	}

	/**
	 * Maps each label to its id; when a label repeats, the id from the later row wins.
	 */
	public Map<String, Long> getMetadataDefinitionNameToIdMap() throws Exception {
		List<Map<String, Object>> metadataDefRows = h.createQuery(Queries.simpleQuery(NamedQuery.GET_METADATA_DEFINITIONS)).list();
		Map<String, Long> metadataDefIds = new HashMap<String, Long>();
		for (Map<String, Object> row : metadataDefRows) {
			metadataDefIds.put(row.get("label").toString(), Long.valueOf(row.get("id").toString()));
		}
		return metadataDefIds;
	}

	/**
	 * Maps each field name in the catalog to its id; when a name repeats, the later row wins.
	 */
	public Map<String, Long> getFieldDefinitionNameToIdMap(long catalogId) throws Exception {

		List<Map<String, Object>> fieldDefRows = h.createQuery(Queries.simpleQuery(NamedQuery.GET_FIELD_DEFINITIONS_FOR_CATALOG))
		.bind("catalog_id", catalogId).list();
		Map<String, Long> fieldDefIds = new HashMap<String, Long>();
		for (Map<String, Object> row : fieldDefRows) {
			fieldDefIds.put(row.get("name").toString(), Long.valueOf(row.get("id").toString()));
		}
		return fieldDefIds;
	}

	/**
	 * extract maps to 0 and embed to 1; a null t throws NullPointerException from the switch
	 * itself, not DamEspException.
	 */
	public static int dbTypeFromMetadataMappingType(MetadataMappingType t) throws DamEspException {
		int dbType = 0;
		switch (t) {
			case extract:
				dbType = 0;
				break;
			case embed:
				dbType = 1;
				break;
			default:
				throw new DamEspException(FaultCode.InvalidParameters, "unknown metadata mapping type");
		}
		return dbType;
	}

	/**
	 * Takes SQLStatement<?>, so one helper binds identical keys on the existence Query and on the
	 * insert, update and delete Updates; both ids must be numeric text.
	 */
	private void bindMetadataMapping(SQLStatement<?> stmt, long catalogId, MetadataMapping m) throws Exception {
		stmt.bind("catalog_id", catalogId)
		.bind("field_definition_id", Long.valueOf(m.getFieldDefinitionId()))
		.bind("metadata_definition_id", Long.valueOf(m.getMetadataDefinitionId()))
		.bind("type", dbTypeFromMetadataMappingType(m.getType()));
	}

	public List<MetadataMapping> getMetadataMappings(long catalogId) throws Exception {
		return h.createQuery(Queries.simpleQuery(NamedQuery.GET_METADATA_MAPPINGS))
		.bind("catalog_id", catalogId).map(new MetadataMappingMapper()).list();
	}

	/**
	 * The answer is whether the first column of the first row is positive.
	 */
	public boolean doesMetadataMappingExist(long catalogId, MetadataMapping m) throws Exception {
		Query<Map<String, Object>> q = h.createQuery(Queries.simpleQuery(NamedQuery.GET_METADATA_MAPPING_ID));
		bindMetadataMapping(q, catalogId, m);
		Long n = q.map(LongMapper.FIRST).first();
		return n > 0;
	}

	public void insertMetadataMapping(long catalogId, MetadataMapping m) throws Exception {
		Update u = h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_METADATA_MAPPING));
		bindMetadataMapping(u, catalogId, m);
		u.bind("priority", m.getPriority()).execute();
	}

	public void updateMetadataMapping(long catalogId, MetadataMapping m) throws Exception {
		Update u = h.createStatement(Queries.simpleQuery(NamedQuery.UPDATE_METADATA_MAPPING));
		bindMetadataMapping(u, catalogId, m);
		u.bind("priority", m.getPriority()).execute();
	}

	public void deleteMetadataMapping(long catalogId, MetadataMapping m) throws Exception {
		Update u = h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_METADATA_MAPPING));
		bindMetadataMapping(u, catalogId, m);
		u.execute();
	}

	/**
	 * A null attribute, the state before the first group, adds nothing. Null values leave the
	 * attribute's values unset, but the attribute is still added.
	 */
	private void finalizeAttributeFromRowList(MultiValuedAttribute attribute, List<String> values, List<MultiValuedAttribute> accumulator) {
		if (attribute != null) {
			if (values != null) {
				attribute.setValues(values.toArray(new String[values.size()]));
			}
			accumulator.add(attribute);
		}
	}

	public List<MultiValuedAttribute> getDefaultFieldValues(long catalogId) throws Exception {
		return getDefaultFieldValues(catalogId, Boolean.valueOf(false));
	}

	/**
	 * Groups consecutive rows by field_definition_id. A change of id closes the previous attribute
	 * and opens a new one named from the row, together with a throwaway FieldDefinition that
	 * carries only data_type so valueRowToString picks the right column. Rows for ids 3, 3, 5 give
	 * two attributes holding 2 and 1 values. Rows for one field must come together, or that field
	 * appears as several attributes.
	 */
	public List<MultiValuedAttribute> getDefaultFieldValues(long catalogId, Boolean lowerCase) throws Exception {
		List<MultiValuedAttribute> result = new ArrayList<MultiValuedAttribute>();
		NamedQuery namedQuery = (lowerCase ? NamedQuery.GET_DEFAULT_FIELD_VALUES_LC : NamedQuery.GET_DEFAULT_FIELD_VALUES);
		List<Map<String, Object>> rows = h.createQuery(Queries.simpleQuery(namedQuery))
		.bind("catalog_id", catalogId)
		.list();
		long field_def_id = -1;
		MultiValuedAttribute attribute = null;
		List<String> values = null;
		FieldDefinition fieldDefinition = null;
		for (Map<String, Object> row : rows) {
			// The casts require field_definition_id and data_type to come back as Integer.
			long fd_id = (Integer) row.get("field_definition_id");
			if (fd_id != field_def_id) {
				field_def_id = fd_id;
				fieldDefinition = new FieldDefinition();
				fieldDefinition.setType((Integer) row.get("data_type"));

				finalizeAttributeFromRowList(attribute, values, result);
				attribute = new MultiValuedAttribute();
				values = new ArrayList<String>();
				attribute.setName(row.get("name").toString());
			}
			// A value the type cannot render, such as a blob, is added as null rather than
			// skipped.
			String value = valueRowToString(row, fieldDefinition);
			values.add(value);

		}
		// Closes the last group, which the loop never reaches; with no rows the attribute is still
		// null and nothing is added.
		finalizeAttributeFromRowList(attribute, values, result);
		return result;
	}

	/**
	 * Removes duplicates case-insensitively before inserting, and index counts only the values
	 * accepted: ["Red","red","Blue"] writes Red at order 0 and Blue at order 1. Each value is
	 * parsed for its type; a parse failure throws partway through, and the rows already inserted
	 * stay unless the caller's transaction rolls back.
	 */
	public void addPredefinedValues(FieldDefinition fd, String[] values) throws Exception {
		Set<String> valueSet = new HashSet<String>();
		int index = 0;
		for (String value : values) {
			// blob values (type 6) skip the case-insensitive duplicate check
			if (fd.getType() == 6 || valueSet.add(value.toLowerCase())) {
				switch(fd.getType()) {
					case 0:
					case 4:
						addPredefinedValueStringValue(fd, value, index);
						break;
					case 5:
						addPredefinedValueLongStringValue(fd, value, index);
						break;
					case 1:
						addPredefinedValueNumberValue(fd, Long.parseLong(value), index);
						break;
					case 3:
						addPredefinedValueDateTimeValue(fd, DateUtils.stringToDate2(value), index);
						break;
					case 7:
						addPredefinedValueBooleanValue(fd, Boolean.parseBoolean(value), index);
						break;
					case 2:
						addPredefinedValueDecimalValue(fd, Double.parseDouble(value), index);
						break;
				}
				index++;
			}
		}
	}

	/**
	 * Uses the same duplicate check and per-type dispatch as addPredefinedValues, but default
	 * values carry no order position.
	 */
	public void addDefaultFieldValues(FieldDefinition fd, String[] values) throws Exception {
		Set<String> valueSet = new HashSet<String>();
		for (String value : values) {
			if (fd.getType() == 6 || valueSet.add(value.toLowerCase())) {
				switch(fd.getType()) {
					case 0:
					case 4:
						addDefaultFieldValueStringValue(fd, value);
						break;
					case 5:
						addDefaultFieldValueLongStringValue(fd, value);
						break;
					case 1:
						addDefaultFieldValueNumberValue(fd, Long.parseLong(value));
						break;
					case 3:
						addDefaultFieldValueDateTimeValue(fd, DateUtils.stringToDate2(value));
						break;
					case 7:
						addDefaultFieldValueBooleanValue(fd, Boolean.parseBoolean(value));
						break;
					case 2:
						addDefaultFieldValueDecimalValue(fd, Double.parseDouble(value));
						break;
				}
			}
		}
	}

	/**
	 * Inserts depth-first: each node receives its generated id before its children are inserted,
	 * so the children can bind that id as their parent. The ids are written into the passed
	 * objects, and the same list is returned. A null parentId means top level.
	 */
	public List<NestedValue> addNestedPredefinedValues(String fd_id, List<NestedValue> nValueList, String parentId) throws Exception {
		for (NestedValue nValue : nValueList) {
			nValue.setId(addNestedPredefinedValue(fd_id, nValue, parentId));
			if (null != parentId) {
				nValue.setParentId(parentId);
			}
			if(nValue.getChildren().size() > 0) {
				addNestedPredefinedValues(fd_id, nValue.getChildren(), nValue.getId());
			}
		}
		return nValueList;
	}

	/**
	 * Checks for a sibling with the same text before inserting; the order column is bound as 1 for
	 * every node, and the generated id comes back as text.
	 */
	public String addNestedPredefinedValue(String fd_id, NestedValue nValue, String parentId) throws Exception {
		checkNestedValueDuplicates(fd_id, parentId, nValue.getValue());
		Update u = h.createStatement(Queries.simpleQuery(NamedQuery.ADD_NEW_NESTED_VALUE)).bind("fd_id", Long.valueOf(fd_id)).bind("value_with_case", nValue.getValue()).bind("order", 1);
		if(parentId == null) {
			u.bindNull("parent_id",Types.INTEGER);
		}
		else {
			u.bind("parent_id",Long.valueOf(parentId));
		}

		GeneratedKeys<Map<String, Object>> keys = u.executeAndReturnGeneratedKeys();
		return keys.first().get("id").toString();
	}

	/**
	 * Checks the new text against the siblings under the node's current parent, or the top level
	 * when it has none, before renaming. The comparison is case-exact, so "Red" is rejected beside
	 * "Red" but allowed beside "red".
	 */
	public void changeNestedPredefinedValue(FieldDefinition fd, String nestedValueId, String newValue) throws Exception {
		String fd_id = fd.getId();
		NestedValue nValue = getNestedValue(nestedValueId);
		String parentId = nValue.getParentId();
		checkNestedValueDuplicates(fd_id, parentId, newValue);
		h.createStatement(Queries.simpleQuery(NamedQuery.CHANGE_NESTED_VALUE)).bind("fd_id", fd_id).bind("nested_value_id", nestedValueId).bind("value_with_case", newValue).execute();
	}

	/**
	 * Runs one DELETE per id, each scoped to this field; every entry must be numeric text.
	 */
	public void deleteNestedPredefinedValues(FieldDefinition fd, List<String> nestedValuesList) throws Exception {
		String fd_id = fd.getId();
		for(String nestedValue : nestedValuesList) {
			h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_NESTED_VALUE)).bind("fd_id", fd_id).bind("id",Long.valueOf(nestedValue)).execute();
		}
	}

	/**
	 * Checks for a name clash under the destination parent, or at the top level when newParentId
	 * is null, before moving the node.
	 */
	public void moveNestedPredefinedValue(FieldDefinition fd, String nestedValueId, String newParentId) throws Exception {
		NestedValue nestedValue = getNestedValue(nestedValueId);

		String nValue = nestedValue.getValue();
		String fd_id = fd.getId();
		checkNestedValueDuplicates(fd_id, newParentId, nValue);
		h.createStatement(Queries.simpleQuery(NamedQuery.MOVE_NESTED_VALUE)).bind("fd_id", fd_id).bind("parent_id",newParentId).bind("nested_value_id",nestedValueId).execute();
	}

	/**
	 * nestedValueId names the parent whose children are compared. With a parent, the descendant
	 * query is run with depth bound to 2; without one, the field's top-level nodes are read. An
	 * exact, case-sensitive match on value_with_case throws DuplicateItem.
	 */
	private void checkNestedValueDuplicates(String fd_id, String nestedValueId, String nValue) throws Exception {
		List<Map<String, Object>> rows;
		if (nestedValueId != null) {
			rows = h.createQuery(Queries.simpleQuery(NamedQuery.GET_NESTED_VALUE_DESCENDENTS)).bind("depth", 2).bind("nested_value_id", nestedValueId).list();
		} else {
			rows = h.createQuery(Queries.simpleQuery(NamedQuery.GET_TOP_LEVEL_NESTED_VALUES)).bind("fd_id", fd_id).list();
		}
		for (Map<String, Object> row : rows) {
			if (row.get("value_with_case").toString().equals(nValue)) {
				throw new DamEspException(FaultCode.DuplicateItem, "Value " + nValue + " already exists in that location.");
			}
		}
	}

	/**
	 * Fills in only the value text, id and parent id; no matching row throws IndexOutOfBoundsException.
	 */
	public NestedValue getNestedValue(String nestedValueId) throws Exception {
		List<Map<String, Object>> rows = h.createQuery(Queries.simpleQuery(NamedQuery.GET_NESTED_VALUE)).bind("nested_value_id",nestedValueId).list();
		String value = rows.get(0).get("value_with_case").toString();
		NestedValue nValue = new NestedValue(value);
		nValue.setId(nestedValueId);
		Object parent = rows.get(0).get("parent_id");
		if (parent != null) {
			nValue.setParentId(parent.toString());
		}
		return nValue;
	}

	/**
	 * Mirrors addPredefinedValues, with the same duplicate check and parsing per type, but deletes
	 * each value instead of inserting it.
	 */
	public void deletePredefinedValues(FieldDefinition fd, String[] values) throws Exception {
		Set<String> valueSet = new HashSet<String>();
		for (String value : values) {
			if (fd.getType() == 6 || valueSet.add(value.toLowerCase())) {
				switch(fd.getType()) {
					case 0:
					case 4:
						deletePredefinedStringValue(fd, value);
						break;
					case 5:
						deletePredefinedLongStringValue(fd, value);
						break;
					case 1:
						deletePredefinedNumberValue(fd, Long.parseLong(value));
						break;
					case 3:
						deletePredefinedDateTimeValue(fd, DateUtils.stringToDate2(value));
						break;
					case 7:
						deletePredefinedBooleanValue(fd, Boolean.parseBoolean(value));
						break;
					case 2:
						deletePredefinedDecimalValue(fd, Double.parseDouble(value));
						break;
				}
			}
		}
	}

	public void deletePredefinedBooleanValue(FieldDefinition fd, boolean value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_BOOLEAN_FIELD_DEFINITION_VALUE)).bind("fdId", fd.getId()).bind("value", value).execute();
	}
	public void deletePredefinedDateTimeValue(FieldDefinition fd, Date value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_DATE_FIELD_DEFINITION_VALUE)).bind("fdId", fd.getId()).bind("value", value).execute();
	}

	public void deletePredefinedDecimalValue(FieldDefinition fd, double value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_DECIMAL_FIELD_DEFINITION_VALUE)).bind("fdId", fd.getId()).bind("value", value).execute();
	}

	public void deletePredefinedLongStringValue(FieldDefinition fd, String value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_LONG_FIELD_DEFINITION_VALUE)).bind("fdId", fd.getId()).bind("value", value).execute();
	}
	public void deletePredefinedNumberValue(FieldDefinition fd, long value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_INTEGER_FIELD_DEFINITION_VALUE)).bind("fdId", fd.getId()).bind("value", value).execute();
	}

	public void deletePredefinedStringValue(FieldDefinition fd, String value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_STRING_FIELD_DEFINITION_VALUE)).bind("fdId", fd.getId()).bind("value", value).execute();
	}

	/**
	 * Removes every default value of the field in one statement, unlike deletePredefinedValues,
	 * which removes them one value at a time.
	 */
	public void deleteDefaultFieldValues(FieldDefinition fd) throws Exception  {
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_DEFAULT_FIELD_VALUES)).bind("fd_id", fd.getId()).execute();
	}

	/**
	 * Removes every flat predefined value of the field at once.
	 */
	public void deletePredefinedFieldValues(FieldDefinition fd) throws Exception  {
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_PREDEFINED_FIELD_VALUES)).bind("fd_id", fd.getId()).execute();
	}

	/**
	 * Removes every nested value of the field at once.
	 */
	public void deleteNestedFieldValues(FieldDefinition fd) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_NESTED_FIELD_VALUES)).bind("fd_id", fd.getId()).execute();
	}

	/**
	 * Delete-then-insert keeps a single row per catalog and key; the two statements are atomic
	 * only when the caller has a transaction open.
	 */
	private void writeCatalogSettings(long catalogId, String settingsKey, String value) throws Exception {
		// Remove any existing catalog settings
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_CATALOG_SETTINGS)).bind("id", catalogId).bind("key", settingsKey).execute();

		h.createStatement(Queries.simpleQuery(NamedQuery.CREATE_CATALOG_SETTINGS)).bind("id", catalogId).bind("key", settingsKey).bind("value", value).execute();
	}

	/**
	 * Returns null when the key was never written, and callers treat null as not configured.
	 */
	protected String getCatalogSettings(long catalogId, String settingsKey) throws DamEspException {
		return h.createQuery(Queries.simpleQuery(NamedQuery.GET_CATALOG_SETTINGS))
		.bind("id", catalogId)
		.bind("key", settingsKey)
		.map(StringMapper.FIRST).first();
	}

	/**
	 * When no preview setting is stored, an empty DiskPreviewInfo is returned instead of null.
	 */
	public DiskPreviewInfo getDiskPreviewInfo(long catalogId) throws DamEspException {
		DiskPreviewInfo result = new DiskPreviewInfo();
		String xml = getCatalogSettings(catalogId, "preview");
		if (xml != null) {
			result = DtoFactory.diskPreviewInfoFromXml(getCatalogSettings(catalogId, "preview"));
		}
		return result;
	}

	public void saveDiskPreviewInfo(long catalogId, DiskPreviewInfo dpi) throws Exception {
		writeCatalogSettings(catalogId, "preview", CatalogSettingsUtils.diskPreviewXml(dpi));
	}

	/**
	 * Combines two separate keys; either may be null and is passed to DtoFactory as it is.
	 */
	public ExclusionInfo getExclusionInfo(long catalogId) throws Exception {
		return DtoFactory.exclusionInfoFromXml(getCatalogSettings(catalogId, "path exclusions"), getCatalogSettings(catalogId, "allowed file types"));
	}

	/**
	 * Writes the same key as savePathExclusions, so whichever call runs last determines the stored
	 * exclusions.
	 */
	public void setExclusionInfo(long catalogId, ExclusionInfo exclusionInfo) throws Exception {
		writeCatalogSettings(catalogId, "path exclusions", CatalogSettingsUtils.pathExclusionXml(exclusionInfo));
	}

	/**
	 * The plist data and the allow-all flag are turned into one XML string stored under "allowed
	 * file types", which getExclusionInfo also reads.
	 */
	public void saveAllowedFileTypes(long catalogId, List<Object> allowedFileTypesPlistData, boolean allowAllFileTypes) throws Exception {
		writeCatalogSettings(catalogId, "allowed file types", CatalogSettingsUtils.fileTypeSettingsXmlFromPlistData(allowedFileTypesPlistData, allowAllFileTypes));
	}

	public void savePathExclusions(long catalogId, List<Object> pathExclusionPlistData) throws Exception {
		writeCatalogSettings(catalogId, "path exclusions", CatalogSettingsUtils.pathExclusionSettingsXmlFromPlistData(pathExclusionPlistData));
	}

	public CatalogingOptions getCatalogingOptions(long catalogId) throws Exception {
		return DtoFactory.catalogingOptionsFromXml(getCatalogSettings(catalogId, "cataloging options"));
	}

	public void saveCatalogingOptions(long catalogId, CatalogingOptions options) throws Exception {
		writeCatalogSettings(catalogId, "cataloging options", CatalogSettingsUtils.catalogingOptionsXml(options));
	}

	/**
	 * The collation is stored as its toString text and read back as a raw string by
	 * getCollationForCatalog.
	 */
	public void saveCollation(long catalogId, Collation collation) throws Exception {
		writeCatalogSettings(catalogId, "collation", collation.toString());
	}

	public String getCollationForCatalog(long catalogId) throws Exception {
		return getCatalogSettings(catalogId, "collation");
	}

	/**
	 * Returns null when the setting is absent or when anything fails, such as bad XML, a missing
	 * fields element or a non-numeric id; a failure is logged with the raw XML. Each field element
	 * supplies an id and a required flag, and a missing required attribute reads as false. A
	 * definition that no longer exists is dropped. With getPredefinedValues, each kept field also
	 * gets its predefined (or nested) values and its defaults, two queries per field.
	 */
	public IngestConfig getIngestConfig(long catalogId, boolean getPredefinedValues) throws Exception {
		String xml = null;
		IngestConfig result = null;
		try {
			xml = getCatalogSettings(catalogId, "ingest config");
			if (null != xml) {
				XmlElement root = Xmlwise.createXml(xml);

				String headerText = DtoFactory.getElementValue(root, CatalogSettingsUtils.IngestSettingsXml.headerText);
				IngestConfig ingestConfig = new IngestConfig();
				List<IngestField> configFields = new ArrayList<IngestField>();

				// A missing header element becomes an empty string, so callers never see a null
				// header.
				if (null != headerText) {
					ingestConfig.setHeaderText(headerText);
				}
				else {
					ingestConfig.setHeaderText("");
				}

				XmlElement fieldsElement = root.getUnique(CatalogSettingsUtils.IngestSettingsXml.fields.toString());

				List<XmlElement> fields = fieldsElement.get(CatalogSettingsUtils.IngestSettingsXml.field.toString());

				for (XmlElement el : fields) {
					long fieldDefId = Long.valueOf(el.getAttribute(CatalogSettingsUtils.IngestSettingsXml.id.toString()));
					boolean required = Boolean.valueOf((el.getAttribute(CatalogSettingsUtils.IngestSettingsXml.required.toString())));

					FieldDefinition fd = getFieldDefinitionById(fieldDefId);
					if (fd != null) {
						if (getPredefinedValues) {
							Set<FieldDefinition> field = new HashSet<FieldDefinition>(Arrays.asList(new FieldDefinition[]{fd}));
							populatePredefinedValues(field, false);
							populatePredefinedValues(field, true);
						}

						configFields.add(new IngestField(fd, required));
					}
				}

				ingestConfig.setFields(configFields);
				result = ingestConfig;
			}
		} catch (Exception e) {
			PortfolioLog.error("couldn't parse ingest config xml [" + xml + "]", e);
		}
		return result;
	}

	/**
	 * A null config removes the stored key, and a failure there is logged and swallowed, so the
	 * caller cannot tell the delete failed. Otherwise the config is serialised and replaces the
	 * old value.
	 */
	public void setIngestConfig(long catalogId, IngestConfig ingestConfig) throws Exception {
		if (null == ingestConfig) {
			PortfolioLog.debug("setIngestConfig invoked with a null value for ingestConfig");
			try {
				h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_CATALOG_SETTINGS)).bind("id", catalogId).bind("key", "ingest config").execute();
			} catch (Exception e) {
				PortfolioLog.error("Unable to delete ingest config");
			}
		}
		else {
			writeCatalogSettings(catalogId, "ingest config", CatalogSettingsUtils.ingestConfigXml(ingestConfig));
		}
	}

	public long getAssetCount(long catalogId) throws Exception {
		return h.createQuery(Queries.simpleQuery(NamedQuery.GET_ASSET_COUNT)).bind("catalog_id", catalogId).map(LongMapper.FIRST).first();
	}

	/**
	 * A null cataloging-options id is stored as 0 with the enabled flag false, while "5" is stored
	 * as 5 with the flag true. access_protocol is always written as -1. The generated id is copied
	 * into the same folder object, which is returned.
	 */
	public WatchFolder addWatchFolder(long catalogId, WatchFolder folder) throws Exception {

		long catalogingOptions = null == folder.getCatalogingOptionsId() ? 0 : Long.valueOf(folder.getCatalogingOptionsId());

		GeneratedKeys<Map<String, Object>> keys = h.createStatement(Queries.simpleQuery(NamedQuery.CREATE_WATCH_FOLDER))
		.bind("catalog_id", catalogId)
		.bind("path", folder.getPath())
		.bind("sync_frequency", folder.legacySyncFrequencyInSeconds())
		.bind("scan_frequency", folder.legacyScanFrequency())
		.bind("start_time", folder.legacySyncStartTimeInSecondsFromMidnight())
		.bind("remove_missing", folder.getRemoveMissingItems() ? 1:0)
		.bind("cataloging_options", catalogingOptions)
		.bind("cataloging_options_enabled", 0 != catalogingOptions)
		.bind("access_protocol", -1)
		.executeAndReturnGeneratedKeys();

		folder.setWatchFolderId(keys.first().get("id").toString());


		return folder;
	}


	/**
	 * Subclasses place multi-statement work in runDatabaseCommands. execute runs it through JDBI's
	 * inTransaction on the thread's shared handle, which commits on a normal return and rolls back
	 * when an exception escapes.
	 */
	public abstract static class Transaction<T> {
		protected DB db;
		/**
		 * Null means the work runs at the handle's current isolation level.
		 */
		protected TransactionIsolationLevel isolationLevel = null;

		protected Transaction(DB db) {
			this.db = db;
		}

		public abstract T runDatabaseCommands() throws Exception;

		/**
		 * When a level is requested and differs from the handle's, pending work on the handle is
		 * rolled back first, with errors ignored, and only then is the callback run at that level.
		 * Work that other DB objects on this thread left uncommitted is discarded by that
		 * rollback.
		 */
		public T execute() throws Exception {
			if ((isolationLevel != null) && (!isolationLevel.equals(db.getHandle().getTransactionIsolationLevel()))) {
				try {
					db.rollback();
				} catch (Exception e) {
					// Ignore error here...
				}
				return db.getHandle().inTransaction(isolationLevel, new DBTransactionCallback<T>(this));
			} else {
				return db.getHandle().inTransaction(new DBTransactionCallback<T>(this));
			}
		}
	}

	/**
	 * Runs deleteWatchFolder inside a transaction; as an inner class it is bound to the enclosing
	 * DB and its handle.
	 */
	public class DeleteWatchFolderTransaction extends Transaction<Void> {
		private long catalogId;
		private String watchFolderId;

		public DeleteWatchFolderTransaction(long catalogId, String watchFolderId) {
			super(DB.this);
			this.catalogId = catalogId;
			this.watchFolderId = watchFolderId;
		}

		@Override
		public Void runDatabaseCommands() throws Exception {
			deleteWatchFolder(catalogId, watchFolderId);
			return null;
		}
	}

	public void deleteWatchFolder(long catalogId, String watchFolderId) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_WATCH_FOLDER))
		.bind("catalog_id", catalogId)
		.bind("id", Long.valueOf(watchFolderId)).execute();
	}

	/**
	 * Binds the same columns as addWatchFolder plus the folder id. A null cataloging-options id is
	 * written as 0 with the feature disabled, and access_protocol is written as -1.
	 */
	public class UpdateWatchFolderTransaction extends Transaction<Void> {
		private long catalogId;
		private WatchFolder folder;

		public UpdateWatchFolderTransaction(long catalogId, WatchFolder folder) {
			super(DB.this);
			this.catalogId = catalogId;
			this.folder = folder;
		}

		@Override
		public Void runDatabaseCommands() throws Exception {
			long catalogingOptions = null == folder.getCatalogingOptionsId() ? 0 : Long.valueOf(folder.getCatalogingOptionsId());

			h.createStatement(Queries.simpleQuery(NamedQuery.UPDATE_WATCH_FOLDER))
			.bind("id", Long.valueOf(folder.getWatchFolderId()))
			.bind("catalog_id", catalogId)
			.bind("path", folder.getPath())
			.bind("sync_frequency", folder.legacySyncFrequencyInSeconds())
			.bind("scan_frequency", folder.legacyScanFrequency())
			.bind("start_time", folder.legacySyncStartTimeInSecondsFromMidnight())
			.bind("remove_missing", folder.getRemoveMissingItems() ? 1 : 0)
			.bind("cataloging_options", catalogingOptions)
			.bind("cataloging_options_enabled", 0 != catalogingOptions)
			.bind("access_protocol", -1)
			.execute();
			return null;
		}
	}

	/**
	 * Bridges JDBI's callback to Transaction; the connection and status JDBI supplies are ignored,
	 * because the commands use their DB's own handle.
	 */
	public static class DBTransactionCallback<T> implements TransactionCallback<T> {
		private Transaction<T> transaction;

		public DBTransactionCallback(Transaction<T> t) {
			transaction = t;
		}

		@Override
		public T inTransaction(Handle conn, TransactionStatus status) throws Exception {
			return transaction.runDatabaseCommands();
		}
	}

	public List<WatchFolder> listWatchFolders(long catalogId) throws Exception {
		return h.createQuery(Queries.simpleQuery(NamedQuery.LIST_WATCH_FOLDERS)).bind("catalog_id", catalogId).map(new WatchFolderMapper()).list();
	}

	/**
	 * Returns null when no folder matches both the catalog and the folder id.
	 */
	public WatchFolder getWatchFolder(long catalogId, long watchFolderId) throws Exception {
		return h.createQuery(Queries.simpleQuery(NamedQuery.GET_WATCH_FOLDER))
		.bind("catalog_id", catalogId)
		.bind("watchfolder_id", watchFolderId)
		.map(new WatchFolderMapper())
		.first();
	}

	/**
	 * The asset ids are spliced in by buildInPredicateForIntegerIds, and only rows named
	 * "Thumbnail" are read. The result maps asset id text to blob bytes. Assets without a
	 * thumbnail are absent from it, and if one asset has several rows the last one wins. A
	 * non-numeric id throws InvalidParameters.
	 */
	public Map<String,byte[]> getThumbnails(long catalogId, Set<String> assetIds) throws DamEspException {
		String sql = Queries.simpleQuery(NamedQuery.GET_THUMBNAILS_FOR_IDS);
		sql = MessageFormat.format(sql, buildInPredicateForIntegerIds(assetIds.toArray(new String[assetIds.size()])));
		List<Map<String, Object>> data = h.createQuery(sql)
		.bind("catalog_id", catalogId)
		.bind("thumbnail_name","Thumbnail")
		.list();

		Map<String,byte[]> result = new HashMap<String,byte[]>();
		for(Map<String, Object> m : data) {
			String assetId = m.get("asset_id").toString();
			byte[] thumb = (byte[]) m.get("blob_value");
			result.put(assetId, thumb);
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Deleting assets
	private class DeleteAssetsWithListOfIdsTransaction extends Transaction<Void> {

		/**
		 * A comma-separated list of numeric ids built by DeleteIds; it is concatenated straight
		 * into the DELETE text.
		 */
		private String list;

		public DeleteAssetsWithListOfIdsTransaction(String list) {
			super(DB.this);
			this.list = list;
		}

		@Override
		public Void runDatabaseCommands() throws Exception {
			h.createStatement("DELETE FROM asset WHERE id IN (" + list + ")").execute();
			return null;
		}
	}

	/**
	 * handleItem appends each id to a buffer, and processChunk deletes the buffered ids in a
	 * transaction of its own and then empties the buffer: ids 4 and 9 produce DELETE FROM asset
	 * WHERE id IN (4,9). An empty buffer runs no statement.
	 */
	private static class DeleteIds extends ProcessInChunks<Long> {
		StringBuilder list = new StringBuilder();
		DB db;

		public DeleteIds(DB db) {
			super(kMaxInExpressionSize);
			this.db = db;
		}

		@Override
		public void handleItem(Long id) throws DamEspException {
			if (list.length() != 0) {
				list.append(',');
			}
			list.append(id);
		}

		@Override
		public void processChunk() throws DamEspException {
			if (list.length() != 0) {
				try {
					// Each chunk commits on its own, so a failure leaves earlier chunks already
					// deleted; the error is converted to DamEspException.
					db.new DeleteAssetsWithListOfIdsTransaction(list.toString()).execute();
				} catch (Exception e) {
					throw DamEspException.damEspExceptionForException(e);
				}
			}
			// Emptying the buffer keeps the next chunk from sending ids that were already deleted.
			list.setLength(0);
		}

	}

	/**
	 * The ids are fed to DeleteIds in list order; since processChunk skips an empty buffer, an
	 * empty list runs no DELETE.
	 */
	public void deleteAssetsById(List<Long> ids) throws DamEspException {
		(new DeleteIds(this)).process(ids.iterator());
	}


	private long getFieldDefinitionIdByName(long catalogId, String fieldDefinitionName) throws Exception {
		return h.createQuery(Queries.simpleQuery(NamedQuery.GET_FIELD_DEFINITION_ID_BY_NAME))
		.bind("catalog_id", catalogId)
		.bind("field_definition_name", fieldDefinitionName)
		.map(new LongMapper())
		.first();
	}

	/**
	 * Returns null when no definition has this id.
	 */
	public FieldDefinition getFieldDefinitionById(long id) throws Exception {
		return h.createQuery(Queries.simpleQuery(NamedQuery.GET_FIELD_DEFINITION_BY_ID))
		.bind("id", id)
		.map(new FieldDefinitionMapper())
		.first();
	}


	////////////////////////////////////////////////////////////////////////////////////
	//Remove assets from db under a specified path
	public void deleteAssetsByPath(long catalogId, String path) throws Exception {
		// Looks up the catalog's Path field, escapes LIKE wildcards in the path with '!', and
		// appends ":%". "Vol:Shots_1" becomes "Vol:Shots!_1:%", which matches "Vol:Shots_1:a.jpg"
		// but neither "Vol:Shots_10:a.jpg" nor "Vol:Shots_1" itself.
		long field_definition_id = getFieldDefinitionIdByName(catalogId, "Path");
		char kLikeEscapeCharacter = '!';
		path = escapeForLikeOperator(path, kLikeEscapeCharacter) + ":%";

		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_ASSETS_BY_PATH))
		.bind("catalog_id", catalogId)
		.bind("field_definition_id", field_definition_id)
		.bind("path", path)
		.execute();
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Adding data to an asset

	public Map<String,FieldDefinition> getFieldDefinitionMap(String catalogId) throws DamEspException {
		// Resolves the catalog guid to its internal id through TemporaryCacheManager's cached
		// catalog info, then delegates to the id-based overload.
		return getFieldDefinitionMap(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId);
	}

	/**
	 * Keys the definitions by system name, the name updateAsset matches attributes against; when a
	 * system name repeats, the later definition wins.
	 */
	public Map<String,FieldDefinition> getFieldDefinitionMap(long catalogId) throws DamEspException {
		Map<String,FieldDefinition> result = new HashMap<String,FieldDefinition>();
		List<FieldDefinition> defs = getFieldDefinitions(catalogId);
		for (FieldDefinition fd : defs) {
			result.put(fd.getSystemName(), fd);
		}
		return result;
	}

	/**
	 * Keys the same definitions by their id text instead of their name.
	 */
	public Map<String,FieldDefinition> getFieldDefinitionIdMap(long catalogId) throws DamEspException {
		Map<String,FieldDefinition> result = new HashMap<String,FieldDefinition>();
		List<FieldDefinition> defs = getFieldDefinitions(catalogId);
		for (FieldDefinition fd : defs) {
			result.put(fd.getId(), fd);
		}
		return result;
	}

	/**
	 * Null and empty strings are never stored, so in updateAsset an empty value leaves the field
	 * with no row at all.
	 */
	private void addFieldValueStringValue(long asset_id, FieldDefinition fd, String value) throws Exception {
		if (null == value || value.isEmpty()) {
			return;
		}

		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_STRING_FIELD_VALUE))
		.bind("assetId", asset_id)
		.bind("fdId", fd.getId())
		.bind("value", value)
		.execute();
	}

	/**
	 * Empty defaults are skipped, as for asset string values.
	 */
	private void addDefaultFieldValueStringValue(FieldDefinition fd, String value) throws Exception {
		if (null == value || value.isEmpty()) {
			return;
		}

		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_STRING_DEFAULT_FIELD_VALUE))
		.bind("fdId", fd.getId())
		.bind("value", value)
		.execute();
	}

	/**
	 * An empty predefined string writes nothing, but the caller has already assigned it an order
	 * index, so a gap is left in the order positions.
	 */
	private void addPredefinedValueStringValue(FieldDefinition fd, String value, int index) throws Exception {
		if (null == value || value.isEmpty()) {
			return;
		}

		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_STRING_FIELD_DEFINITION_VALUE))
		.bind("fdId", fd.getId())
		.bind("value", value)
		.bind("order",index)
		.execute();
	}

	/**
	 * Long strings are stored even when empty, unlike short strings.
	 */
	private void addFieldValueLongStringValue(long asset_id, FieldDefinition fd, String value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_LONG_STRING_FIELD_VALUE))
		.bind("assetId", asset_id)
		.bind("fdId", fd.getId())
		.bind("value", value)
		.execute();
	}

	private void addDefaultFieldValueLongStringValue(FieldDefinition fd, String value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_LONG_STRING_DEFAULT_FIELD_VALUE))
		.bind("fdId", fd.getId())
		.bind("value", value)
		.execute();
	}

	private void addPredefinedValueLongStringValue(FieldDefinition fd, String value, int index) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_LONG_STRING_FIELD_DEFINITION_VALUE))
		.bind("fdId", fd.getId())
		.bind("value", value)
		.bind("order",index)
		.execute();
	}

	private void addFieldValueNumberValue(long assetId, FieldDefinition fd, long value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_INTEGER_FIELD_VALUE))
		.bind("assetId", assetId)
		.bind("fdId", fd.getId())
		.bind("value", value)
		.execute();
	}

	private void addDefaultFieldValueNumberValue(FieldDefinition fd, long value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_INTEGER_DEFAULT_FIELD_VALUE))
		.bind("fdId", fd.getId())
		.bind("value", value)
		.execute();
	}

	private void addPredefinedValueNumberValue(FieldDefinition fd, long value, int index) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_INTEGER_FIELD_DEFINITION_VALUE))
		.bind("fdId", fd.getId())
		.bind("value", value)
		.bind("order",index)
		.execute();
	}

	private void addFieldValueBooleanValue(long assetId, FieldDefinition fd, boolean value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_BOOLEAN_FIELD_VALUE))
		.bind("assetId", assetId)
		.bind("fdId", fd.getId())
		.bind("value", value)
		.execute();
	}

	private void addDefaultFieldValueBooleanValue(FieldDefinition fd, boolean value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_BOOLEAN_DEFAULT_FIELD_VALUE))
		.bind("fdId", fd.getId())
		.bind("value", value)
		.execute();
	}

	private void addPredefinedValueBooleanValue(FieldDefinition fd, boolean value, int index) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_BOOLEAN_FIELD_DEFINITION_VALUE))
		.bind("fdId", fd.getId())
		.bind("value", value)
		.bind("order",index)
		.execute();
	}

	private void addFieldValueDecimalValue(long assetId, FieldDefinition fd, double value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_DECIMAL_FIELD_VALUE))
		.bind("assetId", assetId)
		.bind("fdId", fd.getId())
		.bind("value", value)
		.execute();
	}

	private void addDefaultFieldValueDecimalValue(FieldDefinition fd, double value) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_DECIMAL_DEFAULT_FIELD_VALUE))
		.bind("fdId", fd.getId())
		.bind("value", value)
		.execute();
	}

	private void addPredefinedValueDecimalValue(FieldDefinition fd, double value, int index) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_DECIMAL_FIELD_DEFINITION_VALUE))
		.bind("fdId", fd.getId())
		.bind("value", value)
		.bind("order",index)
		.execute();
	}

	private void addFieldValueDateTimeValue(long assetId, FieldDefinition fd, Date value) throws Exception
	{
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_DATE_FIELD_VALUE))
		.bind("assetId", assetId)
		.bind("fdId", fd.getId())
		.bind("value", value)
		.execute();
	}

	private void addDefaultFieldValueDateTimeValue(FieldDefinition fd, Date value) throws Exception
	{
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_DATE_DEFAULT_FIELD_VALUE))
		.bind("fdId", fd.getId())
		.bind("value", value)
		.execute();
	}

	private void addPredefinedValueDateTimeValue(FieldDefinition fd, Date value, int index) throws Exception
	{
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_DATE_FIELD_DEFINITION_VALUE))
		.bind("fdId", fd.getId())
		.bind("value", value)
		.bind("order",index)
		.execute();
	}

	/**
	 * Stores a blob as two rows: a field-value row is inserted first to obtain its generated id,
	 * then the bytes go into a separate row keyed by that id as fvId.
	 */
	private void addFieldValueBinaryValue(long assetId, FieldDefinition fd, byte value[]) throws Exception {

		GeneratedKeys<Map<String, Object>> keys = null;
		keys = h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_BLOB_FIELD_VALUE))
		.bind("assetId", assetId)
		.bind("fdId", fd.getId())
		.executeAndReturnGeneratedKeys();

		long fieldValueId = Long.valueOf(keys.first().get("id").toString());
		h.createStatement(Queries.simpleQuery(NamedQuery.INSERT_BLOB_FIELD_VALUE_BLOB))
		.bind("fvId", fieldValueId)
		.bind("value", value).execute();
	}
	/**
	 * Adds each value as a top-level node after the duplicate check; the generated ids are not
	 * handed back.
	 */
	public void addNestedValues(FieldDefinition fd, String[] values) throws Exception {
		for (String value : values) {
			NestedValue nValue = new NestedValue();
			nValue.setValue(value);
			addNestedPredefinedValue(fd.getId(), nValue, null);
		}
	}

	/**
	 * Uses the same case-insensitive duplicate check as the predefined-value writers, so
	 * ["a","A","b"] stores "a" and "b" in a string field. Blobs skip the check and are the only
	 * values decoded from Base64 before storage.
	 */
	private void addFieldValues(long asset_id, FieldDefinition fd, String[] values) throws Exception {

		Set<String> valueSet = new HashSet<String>();
		for (String value : values) {
			if (fd.getType() == 6 || valueSet.add(value.toLowerCase())) {
				switch(fd.getType()) {
					case 0:
					case 4:
						addFieldValueStringValue(asset_id, fd, value);
						break;
					case 5:
						addFieldValueLongStringValue(asset_id, fd, value);
						break;
					case 1:
						addFieldValueNumberValue(asset_id, fd, Long.parseLong(value));
						break;
					case 3:
						addFieldValueDateTimeValue(asset_id, fd, DateUtils.stringToDate2(value));
						break;
					case 7:
						addFieldValueBooleanValue(asset_id, fd, Boolean.parseBoolean(value));
						break;
					case 2:
						addFieldValueDecimalValue(asset_id, fd, Double.parseDouble(value));
						break;
					case 6:
						addFieldValueBinaryValue(asset_id, fd, Base64.decode(value));
						break;
				}
			}
		}
	}

	/**
	 * Being static, it builds its own DB in the constructor; on the same thread that DB shares the
	 * handle. The catalog guid is resolved through the cache when the commands run, inside the
	 * transaction.
	 */
	public static class UpdateAssetTransaction extends Transaction<Void> {

		private String catalogGuid;
		private Asset asset;

		public UpdateAssetTransaction(String catalogGuid, Asset asset) {
			super(new DB());
			this.catalogGuid = catalogGuid;
			this.asset = asset;
		}

		@Override
		public Void runDatabaseCommands() throws Exception {
			db.updateAsset(TemporaryCacheManager.getCachedCatalogInfo(catalogGuid).internalId, asset);
			return null;
		}
	}

	/**
	 * Replaces values one attribute at a time: for each attribute named after one of the catalog's
	 * fields, all stored values of that field are deleted and the new ones added. Attributes with
	 * unknown names are ignored, fields not mentioned are left alone, and an empty values array
	 * clears the field. The asset id must be numeric text.
	 */
	private void updateAsset(long catalogId, Asset asset) throws Exception {

		Map<String,FieldDefinition> defs = getFieldDefinitionMap(catalogId);
		long asset_id = Long.valueOf(asset.getAssetId());

		MultiValuedAttribute[] attributes = asset.getAttributes();

		for (MultiValuedAttribute a : attributes) {
			FieldDefinition fd = defs.get(a.getName());
			if (fd != null) {
				h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_FIELD_VALUES))
				.bind("asset_id", Long.valueOf(asset.getAssetId()))
				.bind("field_definition_id", fd.getId())
				.execute();

				addFieldValues(asset_id, fd, a.getValues());
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Adding a new asset

	public String getNewAssetId(long catalogId) throws Exception {
		// Inserts a bare asset row for the catalog and returns its generated id; field values are
		// added separately.
		GeneratedKeys<Map<String, Object>> keys = h.createStatement(Queries.simpleQuery(NamedQuery.ADD_ASSET))
		.bind("catalog_id", catalogId)
		.executeAndReturnGeneratedKeys();

		return keys.first().get("id").toString();
	}

	/**
	 * For the string and URL codes, forDisplay selects the case-preserving column; otherwise the
	 * result is the column valueRowToString reads. Codes without a column, including 100 and 101,
	 * return null.
	 */
	public static String datatypeToColumn(int type, boolean forDisplay) {
		switch (type) {
			case 7:
				return "boolean_value";
			case 1:
				return "integer_value";
			case 2:
				return "decimal_value";
			case 3:
				return "date_value";
			case 0:
			case 4:
				return forDisplay ? "string_value_with_case" : "string_value";
			case 5:
				return "long_string_value";
			case 6:
				return "blob_value";
		}
		return null;
	}

	/**
	 * Prefixes '%', '_', '[' and the escape character itself with escapeChar, so with '!' the text
	 * "a!b%" becomes "a!!b!%".
	 */
	private static String escapeForLikeOperator(String s, char escapeChar) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' || c == '_' || c == '[' || c == escapeChar) {
				sb.append(escapeChar);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Gallery operations
	public List<Gallery> listGalleries(long catalogId, String userName) throws DamEspException {
		// Filters by catalog and by the bound user name.
		return h.createQuery(Queries.simpleQuery(NamedQuery.LIST_GALLERIES_FOR_CATALOG))
		.bind("catalog_id", catalogId)
		.bind("user_name", userName)
		.map(new GalleryMapper())
		.list();
	}

	public Gallery getGalleryById(String id) throws DamEspException {
		return h.createQuery(Queries.simpleQuery(NamedQuery.GET_GALLERY_BY_ID))
		.bind("id", id)
		.map(new GalleryMapper())
		.first();

	}

	/**
	 * Type and access type are stored as their toString text, and the saved find as XML or null. A
	 * failure to read the generated key is only logged, and the gallery is then returned without
	 * an id.
	 */
	public Gallery createGallery(long catalogId, Gallery gallery) throws Exception {
		GeneratedKeys<Map<String, Object>> keys = h.createStatement(Queries.simpleQuery(NamedQuery.CREATE_GALLERY))
		.bind("catalog_id", catalogId)
		.bind("name", gallery.getName())
		.bind("type", gallery.getType().toString())
		.bind("owner", gallery.getOwner())
		.bind("access_type", gallery.getAccessType().toString())
		.bind("saved_find", getSavedFindString(gallery.getSavedFind()))
		.executeAndReturnGeneratedKeys();

		try {
			gallery.setGalleryId(keys.first().get("id").toString());
		} catch (Exception e) {
			PortfolioLog.error("Could not create gallery " + gallery.getName() + "owned by " + gallery.getOwner(), e);
		}
		return gallery;
	}

	/**
	 * The delete is scoped to the catalog as well as to the gallery id.
	 */
	public void deleteGallery(long catalogId, String galleryId) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_GALLERY))
		.bind("id", galleryId)
		.bind("catalogId", catalogId)
		.execute();
	}

	public void updateGallery(long catalogId, Gallery gallery) throws Exception {
		h.createStatement(Queries.simpleQuery(NamedQuery.UPDATE_GALLERY))
		.bind("id", gallery.getGalleryId())
		.bind("catalog_id", catalogId)
		.bind("name", gallery.getName())
		.bind("type", gallery.getType().toString())
		.bind("owner", gallery.getOwner())
		.bind("access_type", gallery.getAccessType().toString())
		.bind("saved_find", getSavedFindString(gallery.getSavedFind()))
		.execute();
	}

	/**
	 * Serialises the query term to XML with Simple XML's Persister; a null term gives null, and a
	 * serialisation failure is rethrown as an unchecked RuntimeException.
	 */
	private String getSavedFindString(AssetQueryTerm savedFind) {
		if (null == savedFind) {
			return null;
		}
		try {
			StringWriter sw = new StringWriter();
			Serializer serializer = new Persister();
			serializer.write(savedFind, sw);
			return sw.getBuffer().toString();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	////////////////////////////////////////////////////////////////////////////////////
	//Asset operations
	//Update an asset's path
	private void updateAssetPath(long catalogId, Asset asset, String oldPath, String newPath) throws DamEspException {
		// Acts only when the asset's Path is unset or equal to oldPath, and otherwise returns
		// silently. It sets Path and a Directory Path made of the new path's parent plus its
		// separator, then calls updateAsset, which rewrites every attribute the asset carries, not
		// only these two.
		String path = asset.getSingleValueForName("Path");

		if ((path != null) && (!path.equals(oldPath))) {
			//bail out if the asset's current path isn't the old path
			return;
		}

		path = newPath;
		asset.setSingleValueForName("Path", path);
		PortfolioPath portfolioPath = new PortfolioPath(newPath);
		PortfolioPath directory = portfolioPath.getParent();
		String directoryPath = directory.toString() + directory.getSeparator();
		asset.setSingleValueForName("Directory Path", directoryPath);

		try {
			updateAsset(catalogId, asset);
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	public List<MetadataDefinition> getMetadataDefinitions() throws Exception {
		return h.createQuery(Queries.simpleQuery(NamedQuery.GET_METADATA_DEFINITIONS)).map(new MetadataDefinitionMapper()).list();
	}
	
	/**
	 * Builds a map from metadata definition id to language to text; if a definition and language
	 * pair repeats, the later row wins.
	 */
	public Map<String, Map<String, String>> getMetadataDefinitionTranslationsMap() throws Exception {
		Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
		List<Map<String, Object>> rows = h.createQuery(Queries.simpleQuery(NamedQuery.GET_METADATA_DEFINITION_TRANSLATIONS)).list();
		for (Map<String, Object> row : rows) {
			String id = row.get("metadata_definition_id").toString();
			Map<String, String> names = result.get(id);
			if (names == null) {
				names = new HashMap<String, String>();
				result.put(id, names);
			}
			names.put(row.get("language").toString(), row.get("value").toString());
		}
		return result;
	}

	public List<MediaEngine> getMediaEngines() throws Exception {
		return h.createQuery(Queries.simpleQuery(NamedQuery.LIST_MEDIA_ENGINES)).map(new MediaEngineMapper()).list();
	}

	////////////////////////////////////////////////////////////////////////////////////
	// Custom Metadata
	public String addCustomXmpNamespaceDefinition(NamespaceDefinition ns) throws DamEspException {

		// Returns the generated namespace id as text.
		GeneratedKeys<Map<String, Object>> keys = h.createStatement(Queries.simpleQuery(NamedQuery.ADD_CUSTOM_XMP_NAMESPACE_DEF))
		.bind("namespace", ns.getNamespace())
		.bind("preferred_abbreviation", ns.getPreferredAbbreviation()).executeAndReturnGeneratedKeys();

		return keys.first().get("id").toString();
	}

	public List<NamespaceDefinition> getCustomXmpNamespaceDefinitions() throws DamEspException {
		return h.createQuery(Queries.simpleQuery(NamedQuery.GET_CUSTOM_XMP_NAMESPACE_DEFS)).map(new NamespaceDefinitionMapper()).list();
	}

	public void removeCustomXmpNamespaceDefinition(String id) throws DamEspException {
		h.createStatement(Queries.simpleQuery(NamedQuery.REMOVE_CUSTOM_XMP_NAMESPACE_DEF)).bind("id", id).execute();
	}

	////////////////////////////////////////////////////////////////////////////////////
	// NetPublish
	public String createSite(long catalog_id, NetPublishSite site) throws DamEspException {

		// The optional asset query is serialised to JSON by AssetQueryToJSONObject, and a missing
		// query or URL is bound as SQL NULL. The properties map is serialised with the key set
		// {"watermark"} passed to StringMapToJSONObject. Returns the generated site id.
		Update update = h.createStatement(Queries.simpleQuery(NamedQuery.CREATE_SITE))
		.bind("catalog_id", catalog_id)
		.bind("site_name", site.getSiteName())
		.bind("enabled", site.getEnabled());
		if (site.getAssetQuery() != null) {
			String json = (new AssetQueryToJSONObject()).map(site.getAssetQuery()).toString();
			update.bind("asset_query", json);
		} else {
			update.bindNull("asset_query",Types.VARCHAR);
		}

		update.bind("site_session", site.getSiteSession());

		if (site.getUrlName() != null) {
			update.bind("site_url", site.getUrlName());
		} else {
			update.bindNull("site_url",Types.VARCHAR);
		}
		Set<String> objectKeys = new HashSet<String>();
		objectKeys.add("watermark");
		update.bind("properties", (new StringMapToJSONObject(objectKeys, null)).map(site.getSiteProperties()).toString());
		GeneratedKeys<Map<String, Object>> keys = update.executeAndReturnGeneratedKeys();
		return keys.first().get("id").toString();
	}

	public void deleteSite(long siteId) throws DamEspException {
		h.createStatement(Queries.simpleQuery(NamedQuery.DELETE_SITE)).bind("id", siteId).execute();
	}

	public List<NetPublishSite> listSites() throws DamEspException {
		return h.createQuery(Queries.simpleQuery(NamedQuery.LIST_SITES)).map(new NetPublishSiteMapper()).list();
	}

	public List<Long> listSiteIds() throws DamEspException {
		return h.createQuery(Queries.simpleQuery(NamedQuery.LIST_SITE_IDS)).map(new LongMapper()).list();
	}

	/**
	 * Maps each user row to a JSONObject and copies them into a JSONArray in query order.
	 */
	public JSONArray listUsersForSite(long site_id) throws DamEspException {
		JSONArray result = new JSONArray();
		List<JSONObject> list= h.createQuery(Queries.simpleQuery(NamedQuery.LIST_USERS_FOR_SITE)).bind("site_id", site_id)
		.map(new UserJSONMapper(true))
		.list();
		for(JSONObject o : list) {
			result.put(o);
		}
		return result;
	}
	
	public JSONArray listUsers() throws DamEspException {
		JSONArray result = new JSONArray();
		List<JSONObject> list= h.createQuery(Queries.simpleQuery(NamedQuery.LIST_USERS))
		.map(new UserJSONMapper(false))
		.list();
		for(JSONObject o : list) {
			result.put(o);
		}
		return result;
	}

	public void enableSiteAccess(long site_id, String userGuid, boolean enable) throws Exception {

		if (enable) {
			try {
				// A grant that already exists is not inserted again, so enabling access twice
				// leaves one grant.
				if (!isUserNetpublishSiteAuthorizedById(userGuid, site_id)) {
					h.createStatement(Queries.simpleQuery(NamedQuery.ENABLE_SITE_ACCESS)).bind("userGuid",userGuid).bind("site_id", site_id).execute();
				}
			} catch (UnableToExecuteStatementException e) {
				// An unknown user guid surfaces as a not-null violation on user_id, matched by the
				// start of the driver's message text (PostgreSQL 15 names the table after the
				// column) and turned into InvalidParameters; other failures propagate.
				if ((e.getMessage() != null) && (e.getMessage().contains("null value in column \"user_id\""))) {
					throw new DamEspException(FaultCode.InvalidParameters, "user id " + userGuid + " not found");
				}
				throw e;
			}
		}
		else {
			// Revoking runs the delete directly, without the existence check used when granting.
			h.createStatement(Queries.simpleQuery(NamedQuery.DISABLE_SITE_ACCESS)).bind("userGuid",userGuid).bind("site_id", site_id).execute();
		}
	}

	public NetPublishSite getSite(long siteId) throws DamEspException {
		return h.createQuery(Queries.simpleQuery(NamedQuery.GET_SITE)).bind("id", siteId)
		.map(new NetPublishSiteMapper())
		.first();
	}

	/**
	 * A non-numeric site id throws InvalidParameters, and an unknown catalog guid throws
	 * ItemNotFound from the lookup. The same columns as createSite are rebound, except that
	 * site_session is not among them.
	 */
	public void updateSite(NetPublishSite site) throws DamEspException {

		long internalSiteId;
		try {
			internalSiteId = Long.valueOf(site.getSiteId());
		} catch (Exception e) {
			throw new DamEspException(FaultCode.InvalidParameters, "bad site id", e);
		}
		long internalCatalogId = getInternalCatalogIdFromGuid(site.getCatalogId());

		Update update = h.createStatement(Queries.simpleQuery(NamedQuery.UPDATE_SITE))
		.bind("catalog_id", internalCatalogId)
		.bind("id", internalSiteId)
		.bind("site_name", site.getSiteName())
		.bind("enabled", site.getEnabled());
		if (site.getAssetQuery() != null) {
			String json = (new AssetQueryToJSONObject()).map(site.getAssetQuery()).toString();
			update.bind("asset_query", json);
		} else {
			update.bindNull("asset_query",Types.VARCHAR);
		}
		if (site.getUrlName() != null) {
			update.bind("site_url", site.getUrlName());
		} else {
			update.bindNull("site_url",Types.VARCHAR);
		}
		Set<String> objectKeys = new HashSet<String>();
		objectKeys.add("watermark");
		update.bind("properties", (new StringMapToJSONObject(objectKeys, null)).map(site.getSiteProperties()).toString());
		update.execute();
	}

	/**
	 * Authorized means the query returned at least one row; the site id is bound as text.
	 */
	public boolean isUserNetpublishSiteAuthorized(String userName, String siteId) throws DamEspException {
		List<Map<String, Object>> rows = h.createQuery(Queries.simpleQuery(NamedQuery.IS_USER_NETPUBLISH_SITE_AUTHORIZED))
		.bind("siteId", siteId)
		.bind("userName", userName)
		.list();
		return (null != rows && 0 < rows.size());
	}

	/**
	 * Looks the user up by guid instead of by name and binds the site id as a number;
	 * enableSiteAccess uses it to avoid duplicate grants.
	 */
	private boolean isUserNetpublishSiteAuthorizedById(String userGuid, long site_id) throws DamEspException {
		List<Map<String, Object>> rows = h.createQuery(Queries.simpleQuery(NamedQuery.IS_USER_NETPUBLISH_SITE_AUTHORIZED_BY_ID))
		.bind("site_id", site_id)
		.bind("userGuid", userGuid)
		.list();
		return (null != rows && 0 < rows.size());
	}

	/**
	 * Builds a brace-wrapped, comma-separated list bound as a single string parameter for the
	 * fdIds query, for example "{12,7}". The order follows HashSet iteration, not the order the
	 * definitions were given in.
	 */
	private String getIdList(Set<Long> ids) {
		StringBuilder idList = new StringBuilder();
		for (Long l : ids) {
			if (idList.length() > 0 ) {
				idList.append(",");
			}
			idList.append(l);
		}
		idList.insert(0, "{");
		idList.append("}");
		return idList.toString();
	}
}
