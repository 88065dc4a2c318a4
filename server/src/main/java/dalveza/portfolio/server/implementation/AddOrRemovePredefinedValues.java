/*
 * Adds and removes plain predefined values of one field definition in a catalog as a single
 * database transaction. invoke checks the catalog, the session and administer rights, resolves the
 * catalog's internal id and runs AddOrRemovePredefinedValuesTransaction. The field-definition
 * change number is bumped only after execute returns. The transaction finds the field among the
 * catalog's definitions, checks its type, normalizes the values to add, writes them and then
 * deletes the values to remove.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.Arrays;
import java.util.List;

public class AddOrRemovePredefinedValues implements Invocable<Void> {
	private String sessionId;
	private String catalogId;
	String fieldDefinitionId;
	private String[] addPredefinedValues;
	private String[] removePredefinedValues;
	
	public AddOrRemovePredefinedValues(String sessionId, String catalogId, String fieldDefinitionId, String[] addPredefinedValues, String[] removePredefinedValues) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fieldDefinitionId = fieldDefinitionId;
		this.addPredefinedValues = addPredefinedValues;
		this.removePredefinedValues = removePredefinedValues;
	}

	@Override
	public Void invoke() throws DamEspException {
	    PortfolioLog.debug("AddOrRemovePredefinedValues invoked");
	    
	    ImplementationUtils.checkValidCatalog(catalogId);
	    SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
	    ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);

		try {
            new AddOrRemovePredefinedValuesTransaction(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId,
                             fieldDefinitionId, addPredefinedValues, removePredefinedValues).execute();
			TemporaryCacheManager.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);
			return null;
		} catch (Exception e) {
		    throw DamEspException.damEspExceptionForException(e);
		}
	}
	
	
	/**
	 * catalog_id is the internal numeric id that invoke takes from the catalog cache, not the
	 * catalog id the client sent.
	 */
	public static class AddOrRemovePredefinedValuesTransaction extends DB.Transaction<Void> {
		private long catalog_id;
		private String fd_id;
		private String[] addPredefinedValues;
		private String[] removePredefinedValues;

		public AddOrRemovePredefinedValuesTransaction(long catalog_id, String fd_id, String[] addPredefinedValues, String[] removePredefinedValues) {
			super(new DB());
			this.catalog_id = catalog_id;
			this.fd_id = fd_id;
			this.addPredefinedValues = addPredefinedValues;
			this.removePredefinedValues = removePredefinedValues;
		}

		@Override
		public Void runDatabaseCommands() throws Exception {
			FieldDefinition fd = null;
			DB db = new DB();
			// Searching the catalog's own list means an id from another catalog is reported as not
			// found; the match is exact string equality on the id.
			List<FieldDefinition> fields = db.getFieldDefinitions(catalog_id);
			for (FieldDefinition field : fields) {
				if (field.getId().equals(fd_id)) {
					fd = field;
					break;
				}
			}
			if (fd == null) {
				throw new DamEspException(FaultCode.FileNotFound, "invalid field definition id " + fd_id);
			}
			ImplementationUtils.checkValidFieldDefinitionType(fd);
			// The definition's predefined values are replaced by the add list alone, so
			// normalization and validation see only the new values, and the normalized list, not
			// the raw input, is what gets written.
			fd.setPredefinedValues(Arrays.asList(addPredefinedValues));
			fd.normalizeAndValidatePredefinedValues();
			db.addPredefinedValues(fd, fd.getPredefinedValues().toArray(new String[fd.getPredefinedValues().size()]));
			// Removal runs after the additions and uses the raw removePredefinedValues array,
			// which is not normalized.
			db.deletePredefinedValues(fd, removePredefinedValues);
			return null;
		}
	}
	
}
