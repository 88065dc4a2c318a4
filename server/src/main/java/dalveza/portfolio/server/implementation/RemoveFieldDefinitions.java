/*
 * Deletes field definitions from one catalog for a catalog administrator. invoke loads the
 * catalog's definitions twice: as a list for the system-field check and as a name-to-id map for
 * existence checks. It filters the caller's ids down to those whose value appears in the map,
 * refuses if a requested field is a system field, and deletes the survivors in the nested
 * transaction. The fieldDefsModified change-status counter is bumped only after that transaction
 * completes.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RemoveFieldDefinitions implements Invocable<Void>
{
	private String sessionId;
	private String catalogId;
	String[] fieldIds;
	
	public RemoveFieldDefinitions(String sessionId,String catalogId,String[] fieldIds)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.fieldIds = fieldIds;
	}
	
	
	@Override
	public Void invoke() throws DamEspException
	{
		PortfolioLog.debug("Entering RemoveFieldDefinitions");
		ImplementationUtils.checkValidCatalog(catalogId);
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId,catalogId);
		ImplementationUtils.checkPermission(session,catalogId, UserPermission.canAdministerCatalog);
		
		if (fieldIds == null || fieldIds.length == 0)
			throw new DamEspException(FaultCode.InvalidParameters, "fieldIds is empty or null");
		
		List<FieldDefinition> defs = null;
		try
		{
			defs = new DB().getFieldDefinitions(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId);
		} catch (Exception e)
		{
			throw new DamEspException(FaultCode.UnexpectedError,"unable to retrieve field definitions from database",e);
		}
		
		
			Map<String,Long> fieldDefIds = null;
			List<String> fieldIdsToRemove = new ArrayList<String>();
			try
			{
				fieldDefIds = new DB().getFieldDefinitionNameToIdMap(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId);
			} catch (Exception e)
			{
				throw new DamEspException(FaultCode.UnexpectedError,"unable to retrieve field definitions from database",e);
			}
			
			if (fieldDefIds == null)
				throw new DamEspException(FaultCode.UnexpectedError,"unable to retrieve field definitions from database");
			
			List<String> fieldIdList = Arrays.asList(fieldIds);
			for (String s: fieldIdList)
			{
				// Each id must parse as a long. "17" passes, while "abc" fails the whole call with
				// InvalidParameters before anything is deleted.
				long id = 0;
				try
				{
					id = Long.parseLong(s);
				} catch (NumberFormatException e)
				{
					throw new DamEspException(FaultCode.InvalidParameters, "unrecognized field definition id "+s);
				}
				// Ids that parse but match no definition of this catalog are dropped silently
				// rather than rejected. With fieldIds {"17","99"} and only 17 defined, just "17"
				// is removed.
				if (!fieldDefIds.containsValue(id)) continue;
				
				fieldIdsToRemove.add(s);
			}
			
			// This check runs over the caller's full list, not the filtered one. It comes before
			// the transaction, so a request naming a system field deletes nothing.
			for (FieldDefinition fd: defs)
			{
				if (fieldIdList.contains(fd.getId()) && fd.isSystem())
					throw new DamEspException(FaultCode.InvalidOperation, "cannot remove system field "+fd.getSystemName());
			}
			
			try
			{
				// The catalog's internal id is looked up from the cache again here.
				// fieldIdsToRemove may be empty; the transaction then removes nothing, but the
				// counter is still bumped.
				new RemoveFieldDefinitionsTransaction(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId,fieldIdsToRemove.toArray(new String[0])).execute();
				TemporaryCacheManager.incrementChangeStatusNumber(catalogId,ChangeStatusType.fieldDefsModified);
			} catch (Exception e)
			{
				throw DamEspException.damEspExceptionForException(e);
			}
		

			return null;
	}


	public static class RemoveFieldDefinitionsTransaction extends DB.Transaction<Void>
	{
		private long catalogId;
		private String[] fieldDefIds;
		
		
		public RemoveFieldDefinitionsTransaction(long catalogId, String[] fieldDefIds)
		{
			super(new DB());
			this.catalogId = catalogId;
			this.fieldDefIds = fieldDefIds;
		}

		@Override
		public Void runDatabaseCommands() throws Exception
		{
			// Each id is removed by its own call, scoped to the catalog id passed to the
			// constructor.
			for (String fd_id: fieldDefIds)
				db.removeFieldDefinition(catalogId, fd_id);  
			return null;
		}
		
	}
}
