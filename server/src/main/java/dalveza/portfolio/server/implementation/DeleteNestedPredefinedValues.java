/*
 * Removes nested predefined values from one field definition in a catalog. invoke checks the
 * catalog, session, a non-null id list and administer-catalog permission. It then loads the field
 * definition by numeric id and confirms that it belongs to this catalog before deleting. The
 * fieldDefsModified counter is bumped after the delete.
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

import java.util.List;

public class DeleteNestedPredefinedValues implements Invocable<Void>
{
    private String sessionId;
    private String catalogId;
    String fieldDefinitionId;
    private List<String> nestedValueIds;
    
    public DeleteNestedPredefinedValues (String sessionId, String catalogId, String fieldDefinitionId, List<String> nestedValueIds)
    {
    	this.sessionId = sessionId;
    	this.catalogId = catalogId;
    	this.fieldDefinitionId = fieldDefinitionId;
    	this.nestedValueIds = nestedValueIds;
    }
    
	@Override
	public Void invoke() throws DamEspException
	{
		PortfolioLog.debug("DeleteNestedPredefinedValues invoked");
		
		// check input
		ImplementationUtils.checkValidCatalog(catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId (sessionId, catalogId);
		ImplementationUtils.checkNullParameter(nestedValueIds, "Nested Value List");

		// check permissions 
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);

		FieldDefinition fd = null;

		try
		{
			DB db = new DB ();
			// Long.valueOf throws NumberFormatException for a non-numeric or null id, and the
			// catch below converts it.
			fd = db.getFieldDefinitionById( Long.valueOf(fieldDefinitionId));
			// getFieldDefinitionById looks up the id alone, so the second check against the
			// internal catalog id confirms the field belongs to the requested catalog.
			if (fd == null || !db.doesFieldDefinitionExist(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId, fieldDefinitionId))
			{
				// Thrown inside the try, so it also passes through damEspExceptionForException in
				// the catch.
				throw new DamEspException(FaultCode.ItemNotFound, "invalid field definition id " + fieldDefinitionId);
			}
			db.deleteNestedPredefinedValues(fd, nestedValueIds);
			// Clients tracking field-definition changes see the counter move only once the delete
			// has returned.
			TemporaryCacheManager.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);
		}
		catch (Exception ex)
		{
			throw DamEspException.damEspExceptionForException (ex);
		}
		
		return null;
	}

}
