/*
 * Resolves a preview for one catalog asset: it returns the preview value already stored on the
 * asset, or it starts background preview generation and returns an empty string. The static
 * gallery check is also used by GetAssetPreviewREST. In invoke, a preview request record is
 * fetched or created before the disk-cache work, so any later failure can be stored on it. A
 * request that is still pending ends the call early. Video transcoding is queued separately on the
 * asset processing engine.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.server.service.AssetSEI;
import dalveza.portfolio.server.service.PreviewUtilsServer;
import dalveza.portfolio.server.service.ServiceUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The galleryId parm is optional:  if used ensure that the assetId is in the
 * specified gallery
 */
public class GetAssetPreview implements Invocable<String> {

    private String sessionId;
    private String catalogId;
    /**
     * Null when the four-argument constructor is used, which turns the gallery membership check
     * off.
     */
    private String galleryId;
    private int pageNumber;

    private String assetId;

    public GetAssetPreview(String sessionId, String catalogId, int pageNumber, String assetId)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.pageNumber = pageNumber;
        this.assetId = assetId;
    }

    public GetAssetPreview(String sessionId, String catalogId, String galleryId, int pageNumber, String assetId)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.galleryId = galleryId;
        this.pageNumber = pageNumber;
        this.assetId = assetId;
    }

    @Override
    public String invoke() throws DamEspException
    {
        if (PortfolioLog.isDebugEnabled(AssetSEI.class)) {
            PortfolioLog.debug("[GetAssetPreview] params={catalogId=" + catalogId +
            ", pageNumber="+pageNumber+", assetId="+assetId+"}.", AssetSEI.class);
        }

        long rid = 0L;
        try
        {
            // The asset id must parse as a decimal long: "1024" gives rid 1024, while "12a" raises
            // InvalidParameters before any lookup.
            rid = Long.parseLong(this.assetId);
        }
        catch(NumberFormatException nfe)
        {
            throw new DamEspException(FaultCode.InvalidParameters, "invalid assetId: " + this.assetId);
        }

        // verify asset is contained in the gallery if one was specified
        GetAssetPreview.filterItemByGallery(this.catalogId, this.galleryId, assetId);

        PreviewUtilsServer.PreviewRequest pr = null;

        if (catalogId == null || catalogId.equals(""))
            throw new DamEspException(FaultCode.InvalidParameters, "catalog id cannot be null or empty");
        else
        {
            Asset asset=null;

            // Both calls are wrapped, so any failure from the asset lookup or the preview-error
            // check surfaces as UnexpectedError with the original message.
            try {
                asset = PreviewUtilsServer.getAssetForRid(catalogId, rid);
                PreviewUtilsServer.checkForPreviewErrors(rid);
            } catch (Exception e) {
                throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
            }

            try
            {
                // boolean to distinguish the return of a failed request and
                // no request at all
                boolean[] isNotYetExpiredRequest = new boolean[1];

                // if exceptions occur in these calls assume they are permanent and just rethrow them
                pr =
                    PreviewUtilsServer.getOrCreatePreviewRequest(Long
                        .toString(rid), isNotYetExpiredRequest);

                // The one-element array acts as an out-parameter. When getOrCreatePreviewRequest
                // sets it to true, an unexpired request already exists, so this caller returns an
                // empty string instead of submitting a second generation task.
                if (isNotYetExpiredRequest[0])
                {
                    // a request for this preview is still active
                    return "";
                }
            }
            catch (Exception e)
            {
                throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
            }

            // we need to look for the preview in the disk cache
            try
            {
                // Disk-cache settings are read per catalog, and the folder is verified only when
                // disk previews are enabled.
                DiskPreviewInfo dpi = ServiceUtils.getAssetFacade().getDiskPreviewInfo(catalogId);

                if (dpi.isDiskPreviewsEnabled()){
                    ImplementationUtils.verifyFolder(dpi.getDiskPreviewPath(), false, false);
                }

                String fileExt = asset.getSingleValueForName("Extension Win");

                // Transcoding is queued only when audio/video previews are on, the extension is
                // transcodable and the disk preview checked with the true flag is stale. This step
                // is independent of the still-image path below and never returns early.
                if (dpi.isAudioVideoPreviewsEnabled() && MediaTypes.isExtensionSupportedForTranscode(fileExt) && !PreviewUtilsServer.isDiskPreviewUpToDate(asset, dpi, catalogId, true))
                {
                    // create video preview of supported video file
                    AssetProcessingEngine.instance().addItem("Video Preview Queue", new QueueItems.CreateVideoPreviewItem(catalogId, rid));
                }

                String preview = asset.getSingleValueForName("com.dalveza.portfolio.Preview");

                // A stored preview is used only if it is non-empty and the disk preview checked
                // with the false flag is up to date. In that case the pending request is removed
                // and the stored value is returned directly.
                if (null != preview && !"".equals(preview) && PreviewUtilsServer.isDiskPreviewUpToDate(asset, dpi, catalogId, false))
                {
                    // We found the preview already pre-cached, so
                    // we don't need any request anymore.
                    PreviewUtilsServer.removeRequestedPreview(this.assetId);
                    return preview;
                }
                else if ("".equals(preview) && !"".equals(fileExt)
                        && !MediaTypes.isExtensionSupported(fileExt))
                {
                    // An empty preview with a non-empty but unsupported extension is an
                    // UnsupportedType fault. An empty extension or a null preview falls through to
                    // generation instead.
                    throw new AssetFault(FaultCode.UnsupportedType, "File type is not supported for previewing");
                }
                else{
                    // preview is not cached
                    String path = asset.getSingleValueForName("Path");
                    // Generation needs the asset path, so an empty path is reported as
                    // UnexpectedError.
                    if("".equals(path)){
                        throw new AssetFault(FaultCode.UnexpectedError, "Could not retrieve asset path from the portfolio server.");
                    }
                    //Task to be run
                    Callable<String> task = new PreviewUtilsServer.GeneratePreviewTask(this.catalogId, rid, SessionFactory.getInstance().getUserNameForSessionId(this.sessionId), path);

                    //Submit the task
                    Future<String> future = PreviewUtilsServer.submitTask(task);
                    // The future is attached to the request record created above. This call does
                    // not wait for it and returns an empty string at the end.
                    pr.setFuture(future);
                }
            }
            catch (EspException ee)
            {
                DamEspException dee = DamEspException.damEspExceptionForEspException(ee);
                // Each catch stores the fault on the request record, when there is one, before
                // rethrowing, so the failure is kept on pr as well as reaching this caller.
                if (null != pr)
                    pr.setFault(new AssetFault(dee.getFaultCode(), dee.getMessage()));
                throw dee;
            }
            catch (AssetFault pf)
            {
                DamEspException dee = new DamEspException(pf.getFaultCode(), pf.getMessage());
                if (null != pr)
                    pr.setFault(pf);
                throw dee;
            }
            catch (Exception e)
            {
                AssetFault pf = new AssetFault(FaultCode.UnexpectedError, e.getMessage());
                if (null != pr)
                    pr.setFault(pf);
                throw new DamEspException(pf.getFaultCode(), pf.getMessage());
            }
        }

        return "";
    }

    /**
     * Throws item not found exception if a gallery is specified and the item is not part of the gallery
     */
    public static void filterItemByGallery(String catalogId, String galleryId, Object assetId) throws DamEspException
    {
        // verify asset is contained in the gallery if one was specified
        if (null != galleryId)
        {
            // Only the RID field is requested because the result serves only as an existence test.
            // A null galleryId skips the search entirely.
            Set<String> fields = new HashSet<String>();
            fields.add("RID");
            Asset a = ElasticSearchServer.getAssetByIdFilteredByGallery(catalogId, assetId, galleryId, fields);
            if (null == a)
            {
                // A null result means the asset was not found within the gallery, which is
                // reported as ItemNotFound.
                throw new DamEspException(FaultCode.ItemNotFound, "No item found for id: " + assetId);
            }
        }

    }

}
