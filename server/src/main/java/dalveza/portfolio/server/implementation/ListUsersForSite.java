/*
 * Returns the users of one net-publish site as JSON. The site id text is parsed to a long, and the
 * site is loaded to find its catalog. Net-publish permission for that catalog is checked against
 * the session before the user list is read.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import org.codehaus.jettison.json.JSONArray;

public class ListUsersForSite implements Invocable<JSONArray>
{
    String sessionId;
    String siteId;

    public ListUsersForSite(String sessionId, String siteId)
    {
        this.sessionId = sessionId;
        this.siteId = siteId;
    }

    public JSONArray invoke() throws DamEspException
    {
        ImplementationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
        ImplementationUtils.checkNullOrEmptyParameter(siteId, "siteId");
        long internalSiteId = 0;
        try {
            // A site id that is not a number is reported as ItemNotFound, not as a bad parameter.
            internalSiteId = Long.valueOf(siteId);
        } catch (NumberFormatException e) {
            throw new DamEspException(FaultCode.ItemNotFound, "bad site id: " + siteId);
        }

        DB db = new DB();
        NetPublishSite site = db.getSite(internalSiteId);

        ImplementationUtils.checkNetPublishPermissions(sessionId, site.getCatalogId());

        return db.listUsersForSite(internalSiteId);
    }
}
