/*
 * Renames one nested predefined value of a catalog's Keywords field definition. invoke checks the
 * catalog, the session and administer rights, then loads the field definition by numeric id and
 * confirms it belongs to this catalog and is the Keywords field. It passes the definition, the
 * value id and the new name to the database, then bumps the field-definition change number.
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

public class ChangeNestedPredefinedValue implements Invocable<Void> {
	private String sessionId;
	private String catalogId;
	String fieldDefinitionId;
	private String nestedValueId;
	private String newName;
	
	public ChangeNestedPredefinedValue(String sessionId, String catalogId, String fieldDefinitionId, String nestedValueId, String newName) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fieldDefinitionId = fieldDefinitionId;
		this.nestedValueId = nestedValueId;
		this.newName = newName;
	}

	@Override
	public Void invoke() throws DamEspException {
	    PortfolioLog.debug("ChangeNestedPredefinedValue invoked");
	    
	    ImplementationUtils.checkValidCatalog(catalogId);
	    SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
	    ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);

		FieldDefinition fd = null;
		try {
			DB db = new DB();
			// A null or non-numeric id makes Long.valueOf throw; like the DamEspExceptions below,
			// that error goes through damEspExceptionForException in the catch.
			fd = db.getFieldDefinitionById(Long.valueOf(fieldDefinitionId));
			if (fd == null || !db.doesFieldDefinitionExist(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId, fieldDefinitionId)) {
				throw new DamEspException(FaultCode.ItemNotFound, "invalid field definition id " + fieldDefinitionId);
			}
			// Only a field whose system name equals "Keywords" passes; any other field of this
			// catalog is refused with NotAllowed.
			if (!fd.getSystemName().equals("Keywords")) {
				throw new DamEspException(FaultCode.NotAllowed, "field definition   is not a Keywords field.");
			}
			db.changeNestedPredefinedValue(fd, nestedValueId, newName);
			TemporaryCacheManager.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);
			return null;
		} catch (Exception e) {
		    throw DamEspException.damEspExceptionForException(e);
		}
	}
	
}
