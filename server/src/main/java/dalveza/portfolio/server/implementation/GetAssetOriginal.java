/*
 * Finds the original file of one asset. invoke checks that the catalog and asset ids are present
 * and that the asset id is numeric. It then loads only the asset's Path field from the
 * ElasticSearch index, optionally restricted to one gallery. Finally it resolves that stored path
 * to a local path and returns the file if it exists as a regular file.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * A quick utility class to get the original file for an asset.
 */
public class GetAssetOriginal implements Invocable<File>
{
    String sessionId;
    String catalogId;
    String galleryId;
    String assetId;
    
    public GetAssetOriginal(String sessionId, String catalogId, String assetId)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetId = assetId;
    }
    
    public GetAssetOriginal(String sessionId, String catalogId, String galleryId, String assetId)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.galleryId = galleryId;
        this.assetId = assetId;
    }
        
    @Override
    public File invoke() throws DamEspException
    {
        ImplementationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
        ImplementationUtils.checkNullOrEmptyParameter(assetId, "assetId");
        
        try
        {
            // An id such as "12a" fails here and is reported as InvalidParameters before any
            // lookup is made.
            Long.parseLong(assetId); // convert to number to check for formatting errors.
        }
        catch (NumberFormatException e)
        {
            throw new DamEspException(FaultCode.InvalidParameters, "invalid assetId: " + assetId);
        }
        
        Asset asset;
        // Only the Path field is requested, since the path is all this method needs.
        Set<String> fields = new HashSet<>();
        fields.add("Path");
        
        if(null != galleryId) {
            // a gallery id was given: load the asset as seen through that gallery
            asset = ElasticSearchServer.getAssetByIdFilteredByGallery(catalogId, assetId, galleryId, fields);
        } else {
            asset = ElasticSearchServer.getAssetById(catalogId, assetId, fields);
        }
        
        // An asset that does not exist, or that is not visible through the given gallery, is
        // reported as ItemNotFound.
        if (null == asset)
            throw new DamEspException(FaultCode.ItemNotFound, "no asset for id: " + assetId);
        
        String internalPath = asset.getSingleValueForName("Path");
        
        // An asset record without a path is logged and reported as UnexpectedError.
        if(null == internalPath) {
            PortfolioLog.error("Asset located with no path: "+assetId);
            throw new DamEspException(FaultCode.UnexpectedError, "no path found for asset with id: " + assetId);
        }
        
        //translate to local path
        String path = ImplementationUtils.resolvePath(internalPath);
        
        // The resolved path must exist and be a regular file; a directory or a missing file gives
        // UnexpectedError.
        if(Paths.get(path).toFile().exists() && Paths.get(path).toFile().isFile()) {
            return Paths.get(path).toFile();
        } else {
            throw new DamEspException(FaultCode.UnexpectedError, "Unable to locate original for asset id: "+assetId);
        }
    }

}
