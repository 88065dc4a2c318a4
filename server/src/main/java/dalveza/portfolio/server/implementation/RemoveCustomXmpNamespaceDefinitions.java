/*
 * Lets a system or catalog administrator delete custom XMP namespace definitions by id. The class
 * is both the invocable and its own transaction. invoke checks the caller and the list, then
 * execute runs runDatabaseCommands, which removes each id in turn. Unlike the catalog-scoped
 * removals, it bumps no change-status counter.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.List;

public class RemoveCustomXmpNamespaceDefinitions extends DB.Transaction<Void> implements Invocable<Void>
{
	private String sessionId;
	private List<String> ids;
	
	public RemoveCustomXmpNamespaceDefinitions(String sessionId,List<String> ids)
	{
		super(new DB());
		this.sessionId = sessionId;
		this.ids = ids;
	}

	@Override
	public Void invoke() throws DamEspException
	{
		PortfolioLog.debug("RemoveCustomXmpNamespaceDefinitions invoked");
		ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);
        
        // A null or empty list is rejected here, before any transaction starts.
        if(null == ids || 0 == ids.size()) {
            throw new DamEspException(FaultCode.InvalidParameters, FaultCode.InvalidParameters.name());
        }
        
		try {
			execute();
		}
        catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
		
		return null;
	}

	@Override
	public Void runDatabaseCommands() throws Exception
	{
		try {
		    if(null != ids) {
                for(String id : ids) {
                    db.removeCustomXmpNamespaceDefinition(id);
                }
		    }
		}
        catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
		
		return null;
	}
}
