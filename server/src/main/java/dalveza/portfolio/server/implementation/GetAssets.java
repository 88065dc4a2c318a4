/*
 * Runs an asset search against the Elasticsearch index for one catalog and returns the results as
 * ElasticSearchServer produces them. The catalog id and the session's access to that catalog are
 * checked first.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

public class GetAssets implements Invocable<AssetQueryResults>
{
    private String			sessionId;
    private String			catalogId;
    private AssetQuery		assetQuery;
    private AssetQueryResultOptions resultOptions;

    public GetAssets(String sessionId, String catalogId, AssetQuery assetQuery, AssetQueryResultOptions resultOptions)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetQuery = assetQuery;
        this.resultOptions = resultOptions;
    }

    @Override
    public AssetQueryResults invoke() throws DamEspException
    {
        // The catalog id is validated before the session, so a bad catalog is reported before any
        // session check against it.
        ImplementationUtils.checkValidCatalog(this.catalogId);
        ImplementationUtils.checkSessionId(this.sessionId, this.catalogId);

        AssetQueryResults results = ElasticSearchServer.getAssets(this.catalogId, this.assetQuery, this.resultOptions);
        return results;
    }
}
