/*
 * Applies edits from a JSON object to an existing NetPublish site. invoke checks its arguments and
 * reads the catalog id from the JSON to check publishing permission. It then maps the JSON to a
 * site object, works out which properties the caller cleared and builds the user access map. All
 * three go to SiteManager, whose result invoke returns.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToNetPublishSite;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Edit settings for an existing site.
 */
public class UpdateSite
    implements Invocable<String> 
{
    /**
     * Constructor
     */
    public UpdateSite(String sessionId, String siteId, JSONObject jsonSite) {
        this.sessionId = sessionId;
        this.siteId = siteId;
        this.jsonSite = jsonSite;
    }
    String sessionId;
    String siteId;
    JSONObject jsonSite;

    @Override
    public String invoke()
        throws DamEspException 
    {
        // check sessionId arg
        ImplementationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
        // check siteId arg
        ImplementationUtils.checkNullOrEmptyParameter(siteId, "siteId");
        // check jsonSite arg
        ImplementationUtils.checkNullParameter(jsonSite, "site");

        // get catalogId from json site obj
        String catalogId = null;
        
        try {
            // getString throws when the key is absent, which becomes an InvalidParameters fault;
            // the catalog id is used here only for the permission check.
            catalogId = jsonSite.getString("catalogId");
        }
        catch (JSONException e) {
            throw new DamEspException(FaultCode.InvalidParameters, "catalog id not specified");
        }
        
        ImplementationUtils.checkNetPublishPermissions(sessionId, catalogId);

        DB.clearHandle();

        // convert json to a site obj
        NetPublishSite site = new JsonObjectToNetPublishSite().map(jsonSite);

        // build up a set of properties that are going to be removed
        Set<String> propertiesToRemove = new HashSet<String>();
        
        // Only properties present in the JSON with an explicit null count here; an absent key
        // leaves that property unchanged. For example, "bannerImage": null resets the banner to
        // the default file, while any other listed property given as null is added to the removal
        // set.
        for (NetPublishSite.Property prop : NetPublishSite.knownUpdatableSiteProperties) {
            if (jsonSite.has(prop.name) && jsonSite.isNull(prop.name)) {
                if (prop.name.equals("bannerImage")) {
                    // if explicitly set to null, restore default value for the file
                    try {
                        site.getSiteProperties().put("bannerImage", SiteManager.getDefaultBannerForFile());
                    }
                    catch (IOException ioe) {
                        throw DamEspException.damEspExceptionForException(ioe);
                    }
                }
                else {
                    // other properties explicitly set to null are marked for removal
                    propertiesToRemove.add(prop.name);
                }
            }
        }

        // build map of userId -> boolean (allow)
        Map<String,Boolean> userAccess = ImplementationUtils.jsonToUserAccessMap(jsonSite);

        // This is set after mapping, so the siteId argument replaces any site id the JSON carried.
        site.setSiteId(siteId);
        
        return SiteManager.instance().updateSite(site, propertiesToRemove, userAccess);
    }
}
