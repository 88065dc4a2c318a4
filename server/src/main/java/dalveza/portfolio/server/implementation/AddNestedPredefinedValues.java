/*
 * Adds a list of nested predefined values to the Keywords field definition of one catalog and
 * returns what the database layer reports for them. invoke checks the catalog, the session, the
 * right to administer the catalog and that the list is non-null. It then loads the field
 * definition, confirms it belongs to this catalog and is the Keywords field, writes the values
 * under parentId, and bumps the catalog's field-definition change number.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.List;

public class AddNestedPredefinedValues implements Invocable<List<NestedValue>> {
	private String sessionId;
	private String catalogId;
	String fieldDefinitionId;
	private List<NestedValue> newValues;
	private String parentId;
	
	public AddNestedPredefinedValues(String sessionId, String catalogId, String fieldDefinitionId, List<NestedValue> newValues, String parentId) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fieldDefinitionId = fieldDefinitionId;
		this.newValues = newValues;
		this.parentId = parentId;
	}

	@Override
	public List<NestedValue> invoke() throws DamEspException {
	    PortfolioLog.debug("AddNestedPredefinedValue invoked");
	    
	    ImplementationUtils.checkValidCatalog(catalogId);
	    SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
	    ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
	    ImplementationUtils.checkNullParameter(newValues, "Nested Value List");

		FieldDefinition fd = null;
		List<NestedValue> results = null;
		try {
			DB db = new DB();
			// Long.valueOf throws for a null or non-numeric id, so such ids fail here and reach
			// the catch below like any other error.
			fd = db.getFieldDefinitionById(Long.valueOf(fieldDefinitionId));
			// Loading by id alone does not tie the definition to this catalog; the second check
			// against the catalog's internal id rejects an id that belongs to another catalog.
			if (fd == null || !db.doesFieldDefinitionExist(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId, fieldDefinitionId)) {
				throw new DamEspException(FaultCode.ItemNotFound, "invalid field definition id " + fieldDefinitionId);
			}
			if (!fd.getSystemName().equals("Keywords")) {
				throw new DamEspException(FaultCode.NotAllowed, "field definition   is not a Keywords field.");
			}
			results = db.addNestedPredefinedValues(fd.getId(), newValues, parentId);
			// Reached only when the write returned, so a failed insert leaves the change number
			// untouched.
			TemporaryCacheManager.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);
			return results;
		} catch (Exception e) {
		    throw DamEspException.damEspExceptionForException(e);
		}
	}
	
}
