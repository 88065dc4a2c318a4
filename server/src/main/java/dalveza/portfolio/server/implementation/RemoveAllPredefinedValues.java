/*
 * Removes every predefined value from a list of field definitions in one catalog, for a catalog
 * administrator. invoke checks the catalog, session, permission and id array, then resolves the
 * catalog GUID to its internal numeric id through TemporaryCacheManager. It hands the ids to the
 * nested transaction, which maps each id to its FieldDefinition and deletes that definition's
 * predefined values. The fieldDefsModified change-status counter is bumped only after the
 * transaction returns without an exception.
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
import java.util.Map;

public class RemoveAllPredefinedValues implements Invocable<Void>
{
	private String sessionId;
	private String catalogId;
	private String[] fieldDefinitionIds;
	
	public RemoveAllPredefinedValues(String sessionId,String catalogId,String[] fieldDefinitionIds)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fieldDefinitionIds = fieldDefinitionIds;
	}

	@Override
	public Void invoke() throws DamEspException
	{
		PortfolioLog.debug("RemoveAllPredefinedValues invoked");
		ImplementationUtils.checkValidCatalog(catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId,catalogId);
		ImplementationUtils.checkPermission(session,catalogId, UserPermission.canAdministerCatalog);
		
		ImplementationUtils.checkNullParameter(fieldDefinitionIds,"field definition ids");
		// checkNullParameter has already rejected a null array; an empty one is rejected here, so
		// every call names at least one field.
		if (fieldDefinitionIds.length == 0)
			throw new DamEspException(FaultCode.InvalidParameters,"fieldDefinitionIds is empty");
		
		try
		{
			new RemoveAllPredefinedValuesTransaction(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId,fieldDefinitionIds).execute();
			// Skipped when execute throws, so a failed removal leaves the change-status number
			// untouched.
			TemporaryCacheManager.incrementChangeStatusNumber(catalogId,ChangeStatusType.fieldDefsModified);
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		} 
		

		
		return null;
	}
	
	public static class RemoveAllPredefinedValuesTransaction extends DB.Transaction<Void>
	{
		private long catalog_id;
		private String[] fieldDefinitionIds;
		
		public RemoveAllPredefinedValuesTransaction(long catalogId, String[] fieldDefinitionIds)
		{
			super(new DB());
			catalog_id = catalogId;
			this.fieldDefinitionIds = fieldDefinitionIds;
		}

		@Override
		public Void runDatabaseCommands() throws Exception
		{
			Map<String,FieldDefinition> fieldDefs = null;
			try
			{
				// The id-to-definition map is read through a separate DB instance and only serves
				// to turn the caller's string ids into FieldDefinition objects.
				fieldDefs = new DB().getFieldDefinitionIdMap(catalog_id);
			} catch (Exception e)
			{
				throw new DamEspException(FaultCode.UnexpectedError,"unable to retrieve field definitions from database",e);
			}
			
			if (fieldDefs == null)
				throw new DamEspException(FaultCode.UnexpectedError,"unable to retrieve field definitions from database");
			
			List<String> fieldIdList = Arrays.asList(fieldDefinitionIds);
			for (String s: fieldIdList)
			{
				// Ids are checked one at a time inside the delete loop. With ids {a, x} where x is
				// unknown, a's values have already been deleted within this transaction when the
				// exception for x is thrown.
				if (!fieldDefs.containsKey(s))
					throw new DamEspException(FaultCode.InvalidParameters,"unrecognized field definition id "+s);
				
				db.deletePredefinedFieldValues(fieldDefs.get(s));
			}
			
			return null;
		}
		
	}
}
