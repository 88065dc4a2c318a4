/*
 * Deletes metadata definitions for a system or catalog administrator after first detaching them
 * from every catalog. invoke walks the catalogs returned by GetCatalogs for the session and
 * collects each catalog's mappings whose definition id is in the delete list. It removes those
 * through RemoveMetadataMappings, and only then deletes the definitions themselves in the inner
 * transaction.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.HashSet;
import java.util.Set;

public class RemoveMetadataDefinitions implements Invocable<Void>
{
	private String sessionId;
	private String[] definitionIds;
	
	public RemoveMetadataDefinitions(String sessionId,String[] definitionIds)
	{
		this.sessionId = sessionId;
		this.definitionIds = definitionIds;
	}

    @Override
    public Void invoke() throws DamEspException
    {
		PortfolioLog.debug("RemoveMetadataDefinitions.invoke");
		ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);
		
		// safety net to delete the existing mappings to the deleting definition from catalogs if any.
		try 
		{
			Set<Catalog> catalogs = new GetCatalogs(sessionId).invoke();
			for (Catalog catalog : catalogs) {
				Set<MetadataMapping> mappingsToDelete = new HashSet<MetadataMapping>();
				
				Set<MetadataMapping> mappings = new GetMetadataMappings(sessionId,catalog.getCatalogId()).invoke();
				for(MetadataMapping mapping: mappings) {
					String mdDefId = mapping.getMetadataDefinitionId();
					// Linear scan of the delete list; break stops at the first match, so each
					// mapping is added at most once per pass.
					for (String defIdToDelete: definitionIds) {
						if (mdDefId.equals(defIdToDelete)) {
							mappingsToDelete.add(mapping);
							break;
						}
					}
				}
				if ( !mappingsToDelete.isEmpty() ) {
					MetadataMapping[] mappingsToDeleteArray = mappingsToDelete.toArray(new MetadataMapping[]{});
					// Each catalog's removal is a separate call with its own permission check and
					// change-status bump. If a later catalog fails, earlier catalogs keep their
					// mappings removed while no definition is deleted.
					new RemoveMetadataMappings(sessionId, catalog.getCatalogId(),mappingsToDeleteArray).invoke();
				}
			}
			
			new RemoveMetadataDefinitionsTransaction(definitionIds).execute();
		} 
		catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
		return null;
	}
	
	private class RemoveMetadataDefinitionsTransaction extends DB.Transaction<Void>
	{
		String[] definitionIds;
		
		public RemoveMetadataDefinitionsTransaction(String[] definitionIds) {
			super(new DB());
			this.definitionIds = definitionIds;
		}

		@Override
		public Void runDatabaseCommands() throws Exception {
			db.deleteMetadataDefinitions(definitionIds);
			return null;
		}
	}
}
