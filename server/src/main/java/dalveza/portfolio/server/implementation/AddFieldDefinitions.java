/*
 * Adds new field definitions to a catalog. invoke checks the catalog, the session and admin
 * permission, then validates and normalizes each definition. It inserts them through the nested
 * transaction and sends an Elasticsearch "asset" mapping for the inserted definitions to the
 * catalog's index. After that it refreshes the cached field name maps and bumps the catalog's
 * fieldDefsModified change number. Any failure after validation is rethrown as a DamEspException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AddFieldDefinitions implements Invocable<java.util.List<FieldDefinition>> {

	private String sessionId;
	private String catalogId;
	private FieldDefinition[] fieldDefs;
	private Boolean isSystem;
	
	
	public AddFieldDefinitions(String sessionId, String catalogId, FieldDefinition[] fieldDefs, Boolean isSystem) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fieldDefs = fieldDefs;
		this.isSystem = isSystem;
	}
	
	
	@Override
	public java.util.List<FieldDefinition> invoke() throws DamEspException {
		PortfolioLog.debug("AddFieldDefinitions invoked");

		ImplementationUtils.checkValidCatalog(catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);


		// A null or empty array is rejected before any permission-free work or database access
		// happens.
		if (fieldDefs == null || fieldDefs.length == 0) {
			throw new DamEspException(FaultCode.InvalidParameters, "field definitions array is null or empty");
		}

		for (FieldDefinition fd : fieldDefs)
		{
			ImplementationUtils.checkValidFieldDefinitionType(fd);
			ImplementationUtils.checkNullOrEmptyParameter(fd.getSystemName(), "field definition system name");
			// Normalization changes each definition in place, so the transaction inserts and
			// returns the normalized objects.
			fd.normalizeAndValidatePredefinedValues();
			fd.normalizeAndValidateDefaultValues();
		}

		try
		{
			// The cache maps the external catalog id string to the internal numeric id that the
			// database and index names use. The collation is read here because the mapping built
			// below needs it.
			long internalCatId = TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId;
			String collation = (new DB()).getCollationForCatalog(internalCatId);
			java.util.List<FieldDefinition> result = new AddFieldDefinitionsTransaction(internalCatId, fieldDefs, isSystem).execute();
			// The mapping is built only from the newly inserted definitions, not from the full set
			// of catalog fields.
			JSONObject esMapping = ElasticSearchServer.elasticSearchMappingsForFieldDefinitions(result, collation);
			ElasticSearchServer.createType(ElasticSearchServer.indexNameFromCatalogId(internalCatId), "asset", esMapping.toString());
			// The caches are refreshed only after both the insert and the index update have
			// succeeded; an exception in either one skips this step.
			TemporaryCacheManager.updateFieldDefintionNameMaps(catalogId);
			
			TemporaryCacheManager.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);

			return result;
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	public static class AddFieldDefinitionsTransaction extends DB.Transaction<java.util.List<FieldDefinition>> {

		private long catalog_id;
		private FieldDefinition[] fieldDefs;
		private Boolean isSystem;

		public AddFieldDefinitionsTransaction(long catalog_id, FieldDefinition[] fieldDefs, Boolean isSystem) {
			super(new DB());
			this.catalog_id = catalog_id;
			this.fieldDefs = fieldDefs;
			this.isSystem = isSystem;
		}

		@Override
		public java.util.List<FieldDefinition> runDatabaseCommands() throws Exception {
			java.util.List<FieldDefinition> fds = new java.util.ArrayList<>();

			try {
				Map<String,Long> fieldDefIds = null;

				try {
					DB db = new DB();
					// Existing names are read through a separate DB instance, not through the
					// transaction's db field.
					fieldDefIds = db.getFieldDefinitionNameToIdMap(this.catalog_id);
				} catch (Exception e) {
					throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database", e);
				}

				if (fieldDefIds == null) {
					throw new DamEspException(FaultCode.UnexpectedError, "unable to retrieve field definitions from database");
				}

				// New names go into a copy of the existing names, so one set check catches both
				// clashes with stored fields and repeats within the batch. For example, a batch of
				// ["a", "a"] fails on the second "a" after the first has already been inserted in
				// this transaction.
				Set<String> fieldNames = new HashSet<>(fieldDefIds.keySet());

				for (FieldDefinition fd : this.fieldDefs) {

					if (!fieldNames.add(fd.getSystemName())) {
						throw new DamEspException(FaultCode.DuplicateFile, "duplicate field definition name: " + fd.getSystemName());
					}

					// isSystem is passed through unchanged for every definition in the batch.
					this.db.insertFieldDefinition(this.catalog_id, fd, this.isSystem);
					fds.add(fd);
				}

				return fds;

			} catch (Exception e) {
				throw DamEspException.damEspExceptionForException(e);
			}
		}
	}
}
