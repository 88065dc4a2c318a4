/*
 * Returns the stored thumbnail bytes for one asset, read from the database using the catalog's
 * internal id. Before the read it validates the catalog id and, when a gallery is given, checks
 * the asset's membership through GetAssetPreview.filterItemByGallery.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.service.AssetSEI;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GetAssetPreviewREST implements Invocable<byte[]>
{
    String sessionId;
    String catalogId;
    String assetId;
    /**
     * Left null by the three-argument constructor, which skips the gallery check.
     */
    String galleryId;

    public GetAssetPreviewREST(String sessionId, String catalogId, String assetId)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetId = assetId;
    }

    public GetAssetPreviewREST(String sessionId, String catalogId, String galleryId, String assetId)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.galleryId = galleryId;
        this.assetId = assetId;
    }

    @Override
    public byte[] invoke() throws DamEspException
    {
        if (PortfolioLog.isDebugEnabled(AssetSEI.class))
        {
            PortfolioLog.debug("[GetAssetPreviewREST] params={catalogId="
                    + catalogId + ", assetId=" + assetId + "}.", AssetSEI.class);
        }

        if (catalogId == null || catalogId.equals(""))
        {
            throw new DamEspException(FaultCode.InvalidParameters, "catalog id cannot be null or empty");
        }
        else
        {
            GetAssetPreview.filterItemByGallery(this.catalogId, this.galleryId, assetId);
            DB db = new DB();
            try
            {
                Set<String> assetIds = new HashSet<String>();
                assetIds.add(assetId);
                Map<String, byte[]> thumbs = db.getThumbnails(TemporaryCacheManager.getCachedCatalogInfo(this.catalogId).internalId, assetIds);
                // The map is keyed by asset id. An empty map means no thumbnail was found and is
                // reported as FileNotFound.
                if (thumbs.isEmpty())
                    throw new DamEspException(FaultCode.FileNotFound, "asset for id " + assetId + " not found");
                else
                    return thumbs.get(assetId);
            }
            finally
            {
                // Runs after getThumbnails whether it returns or throws, so clearHandle is always
                // reached once the lookup starts.
                DB.clearHandle();
            }
        }

    }
}
