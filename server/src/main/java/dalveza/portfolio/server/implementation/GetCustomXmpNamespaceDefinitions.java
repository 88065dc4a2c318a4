/*
 * Returns the custom XMP namespace definitions, restricted to administrators or catalog
 * administrators. invoke performs the role check and then calls execute, which belongs to the
 * DB.Transaction base. The query itself is in runDatabaseCommands and uses the db passed to the
 * base in the constructor.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.List;

public class GetCustomXmpNamespaceDefinitions extends DB.Transaction<List<NamespaceDefinition>> implements Invocable<List<NamespaceDefinition>>
{
    private String			sessionId;

    public GetCustomXmpNamespaceDefinitions(String sessionId)
    {
        super(new DB());
        this.sessionId = sessionId;
    }

    @Override
    public List<NamespaceDefinition> invoke() throws DamEspException
    {
        PortfolioLog.debug("GetCustomXmpNamespaceDefinitions invoked");
        // The role check sits outside the try, so its fault is thrown unchanged.
        ImplementationUtils.checkIfAdminOrCatalogAdmin(this.sessionId);
        try
        {
            return execute();
        }
        catch(Exception e)
        {
            // Any failure from the transaction is converted to a DamEspException.
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    @Override
    public List<NamespaceDefinition> runDatabaseCommands() throws Exception
    {
        return db.getCustomXmpNamespaceDefinitions();
    }
}
