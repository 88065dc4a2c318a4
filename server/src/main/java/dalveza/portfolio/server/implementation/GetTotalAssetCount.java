/*
 * Returns the total number of assets from the search index, for an administrator or the
 * administrator of any catalog. A failed count is logged and reported as zero instead of raising
 * an error.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class GetTotalAssetCount implements Invocable<Integer> {
	private String sessionId;

	public GetTotalAssetCount(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public Integer invoke() throws DamEspException {
        // This runs a plain session check before the admin check, so an invalid session fails
        // first.
        ImplementationUtils.checkSessionId(sessionId, null);

        // Check session ID is from admin or catalog admin on any catalog
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        Integer total = 0;
        try {
            // The count is narrowed to int, so totals beyond Integer.MAX_VALUE do not fit.
            total = (int) ElasticSearchServer.countAssets(null);
        } catch (Exception e) {
            // Log the failure and return zero
            PortfolioLog.error("unable to retrieve portfolio total asset count.", e);
        }

        return total;
    }
}
