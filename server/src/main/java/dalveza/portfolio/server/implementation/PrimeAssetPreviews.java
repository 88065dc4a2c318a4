/*
 * Queues preview priming for the given asset record ids of a catalog and returns at once. The work
 * runs later in a background task built from the catalog id, the ids and the session id.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.server.service.AssetSEI;
import dalveza.portfolio.server.service.PreviewUtilsServer;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

/**
 * Prime asset previews.
 * This returns nothing.  The actual priming of the previews is performed asynchronously, in a background
 * task.
 */
public class PrimeAssetPreviews implements Invocable<Void>
{

    private String sessionId;
    private String catalogId;
    private long[] rids;

    public PrimeAssetPreviews(String sessionId, String catalogId, long[] rids)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.rids = rids;
    }

    @Override
    public Void invoke() throws DamEspException
    {
        // The debug string is built only when debug logging is on for AssetSEI.
        if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
            PortfolioLog.debug("[PrimeAssetPreviews] params={sessionId=" + sessionId + ", catalogId=" + catalogId + ", rids=" + rids + "}.", AssetSEI.class);
        }

        try {
            PreviewUtilsServer.submitPrimeAssetsTask(new PreviewUtilsServer.PrimeAssetPreviewsTask(catalogId, rids, sessionId));
            return null;
            
        } catch (AssetFault af) {
            // An AssetFault raised while submitting the task keeps its fault code, message and
            // cause in the DamEspException.
            throw new DamEspException(af.getFaultCode(), af.getMessage(), af.getCause());
        }
    }
}
