/*
 * Returns the database's user list as JSON. The session id must be non-empty, and the session must
 * pass checkIfAdminOrCatalogAdmin.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.codehaus.jettison.json.JSONArray;

public class ListUsers implements Invocable<JSONArray>
{
    private String sessionId;

    public ListUsers(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public JSONArray invoke() throws DamEspException
    {
        ImplementationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        DB db = new DB();
        return db.listUsers();
    }
}
