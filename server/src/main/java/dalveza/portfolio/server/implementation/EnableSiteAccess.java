/*
 * Sets site access for several users of one site in a single database transaction. invoke checks
 * the session and site id, checks net-publish permission against the catalog that owns the site,
 * parses the site id as a number, and then runs the nested transaction. The transaction walks the
 * user-to-flag map and applies each entry to the site.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Map;

public class EnableSiteAccess implements Invocable<Void>
{
    private String sessionId;
    private String siteId;
    private boolean enable;
    /**
     * Maps a user name to true to grant access or false to revoke it.
     */
    Map<String, Boolean> usersToEnable;
    
    public EnableSiteAccess(String sessionId, String siteId, Map<String, Boolean> usersToEnable)
    {
        this.sessionId = sessionId;
        this.siteId = siteId;
        this.usersToEnable = usersToEnable;
    }

    @Override
    public Void invoke() throws DamEspException
    {
        ImplementationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
        ImplementationUtils.checkNullOrEmptyParameter(siteId, "siteId");
        
        // The permission check looks up the site's catalog from the raw string id, so it runs
        // before the numeric parse below.
        ImplementationUtils.checkNetPublishPermissions(sessionId, SiteManager.instance().getSiteCatalogId(siteId));
        
        long internalSiteId = 0;
        try
        {
            // A non-numeric id such as "abc" makes Long.valueOf throw, which becomes ItemNotFound
            // "bad site id: abc".
            internalSiteId = Long.valueOf(siteId);
        }
        catch (Exception e)
        {
            throw new DamEspException(FaultCode.ItemNotFound, "bad site id: " + siteId, e);
        }
        
        // Any failure inside the transaction, including a database error, is converted by
        // damEspExceptionForException.
        try
        {
            new EnableSiteAccessTransaction(internalSiteId, usersToEnable).execute();
        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }        
        return null;
    }

    private static class EnableSiteAccessTransaction extends DB.Transaction<Void>
    {
        private long internalSiteId;
        Map<String, Boolean> usersToEnable;

        public EnableSiteAccessTransaction(long internalSiteId, Map<String, Boolean> usersToEnable)
        {
            // Each transaction is given a new DB instance, which runDatabaseCommands uses as db.
            super(new DB());
            this.internalSiteId = internalSiteId;
            this.usersToEnable = usersToEnable;
        }

        @Override
        public Void runDatabaseCommands() throws Exception
        {
            // Every entry is applied in map order, and an empty map makes no database calls.
            for (Map.Entry<String, Boolean> entry : usersToEnable.entrySet())
                db.enableSiteAccess(internalSiteId, entry.getKey(), entry.getValue().booleanValue());
            return null;
        }
    }
}
