/*
 * Moves one predefined value of a catalog's Keywords field, together with its sub-values, under
 * another parent value. The catalog, the session and catalog-admin rights are checked first. The
 * field definition is then loaded, confirmed to belong to the catalog and to be the Keywords
 * field, and moved by DB. Last, the catalog's field-definition change counter is increased.
 * Nothing is returned; success is the absence of an exception.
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

/** move a value (and associated sub-values) under a new parent
 */
public class MoveNestedPredefinedValue implements Invocable<Void> { 

	private String sessionId;
	private String catalogId;
	String fieldDefinitionId;
	private String nestedValueId;
	private String newParentId;

	public MoveNestedPredefinedValue(String sessionId, String catalogId, String fieldDefinitionId, String nestedValueId, String newParentId) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fieldDefinitionId = fieldDefinitionId;
		this.nestedValueId = nestedValueId;
		this.newParentId = newParentId;
	}

	@Override
	public Void invoke() throws DamEspException {
		PortfolioLog.debug("MoveNestedPredefinedValue invoked");

		// These checks run before any DB work, so a bad catalog, a bad session or a missing admin
		// right fails without touching the database.
		ImplementationUtils.checkValidCatalog(catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);

		DB db;
		FieldDefinition fd = null;
		try { 
			db = new DB();
			// Long.valueOf throws NumberFormatException for a non-numeric id, and the catch below
			// turns it into a DamEspException.
			fd = db.getFieldDefinitionById(Long.valueOf(fieldDefinitionId));
			// A definition found by id alone may belong to another catalog, so it must also exist
			// under this catalog's internal id.
			if (fd == null || !db.doesFieldDefinitionExist(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId, fieldDefinitionId)) { 
				throw new DamEspException(FaultCode.ItemNotFound, "invalid field definition id " + fieldDefinitionId);
			}
			if (!fd.getSystemName().equals("Keywords")) { 
				throw new DamEspException(FaultCode.NotAllowed, "field definition " + "  is not a Keywords field.");
			}
			db.moveNestedPredefinedValue(fd, nestedValueId, newParentId);
			// This is reached only after a successful move, so a failed move leaves the change
			// counter as it was.
			TemporaryCacheManager.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);
		} catch (Exception e) { 
			throw DamEspException.damEspExceptionForException(e);
		}
	    return null;
	}
}
