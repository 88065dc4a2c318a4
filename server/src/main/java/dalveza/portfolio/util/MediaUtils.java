package dalveza.portfolio.util;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.license.ProductId;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.esp.util.ProductImplLookup;
import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.ejb.AssetFacadeIF;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.mediaprocessing.MediaProcessingRequest;
import dalveza.portfolio.server.mediaprocessing.MediaProcessingResponse;
import dalveza.portfolio.server.mediaprocessing.MediaProcessor;
import dalveza.portfolio.server.mediaprocessing.Parameter;
import dalveza.portfolio.server.service.ServiceUtils;

import java.io.File;
import java.util.Map;

/**
 * MediaUtils methods for dealing with media, such as video and audio
 */
public class MediaUtils {
    public static final int DEFAULT_MEDIA_PROCESSING_TIMEOUT = 300;
    public static final String REQUEST_PARAM_PATH = "path";
    public static final String REQUEST_PARAM_COMPONENTS = "components";
    public static final String REQUEST_PARAM_TIMEOUT = "timeout";

    public static final String PORTFOLIO_MS_SCRIPT_ENTRY = "doFile";
    public static final String PORTFOLIO_TEMPFILE_GET_NUMBER_OF_CORES = "getNumberOfCores";

    public static final String PORTFOLIO_TEMPFILE_GET_FONT_FOR_MEDIA_ENGINE_OS = "getFontForMediaEngineOS";
    public static final String PORTFOLIO_TEMPFILE_SCALE_AND_COPY_FILE_TO_BATCH_JOB_FOLDER = "scaleAndCopyFileToBatchJobFolder";
    public static final String PORTFOLIO_TEMPFILE_GET_NATIVE_BATCH_FOLDER_PATH = "getNativeBatchFolderPath";

    public static final String DEFAULT_FONT = "Journal Sans";

    /**
     * Returns an overridden video processing resolution based on licensed settings and the resolution passed
     * @param maxResolution the requested maximum resolution
     * @return the resolution allowed by the license
     */
    public static Integer getMaxVideoResolutionForLicense(Integer maxResolution) {

        // Enforce 480px maximum allowance for install if not licensed for Media Engine
        if (maxResolution != null
                && maxResolution.intValue() > DamConstants.DAM_MAX_VIDEO_RESOLUTION_480.intValue()) {
            try {
                if (!ProductImplLookup.getLicenseManagerIF()
                                .isLicensed(ProductId.PortfolioMediaEngine)) {
                    maxResolution = DamConstants.DAM_MAX_VIDEO_RESOLUTION_480;
                }
            }
            catch(Exception e) {
                // keep the given resolution if the license information cannot be obtained
            }
        }
        return maxResolution;
    }

    /**
     * Transcodes the source main asset and writes it to disk preview destination
     * @param catalogGuid
     * @param srcPath
     * @param rid
     * @throws Exception 
     */
    public static void generateAvClip(String catalogGuid, String srcPath, long rid) throws Exception {
        // Must be one of the supported formats
        boolean supportsTranscode = MediaTypes.isExtensionSupportedForTranscode(ManagerUtils.getExtension(srcPath));
        PortfolioLog.info("generateAvClip file "+srcPath+", supportsTranscode "+supportsTranscode);
        // Unsupported extensions return silently without writing a preview.
        if (supportsTranscode) {
            // Get values from settings
            AssetFacadeIF assetFacade = ServiceUtils.getAssetFacade();
            DiskPreviewInfo dpi = assetFacade.getDiskPreviewInfo(catalogGuid);
            // When audio and video previews are disabled for the catalog, nothing is written.
            if (dpi.isAudioVideoPreviewsEnabled()) {
                PortfolioLog.info("generateAvClip file isAudioVideoPreviewsEnabled true");
                String previewPath = dpi.getDiskPreviewPath();
                boolean limitDuration = dpi.isLimitVideoDurationEnabled();
                int durationLimit = dpi.getMaxVideoDuration();
                int maxResolution = dpi.getMaxVideoResolution();
                // Enforce the max resolution based on license
                maxResolution = MediaUtils.getMaxVideoResolutionForLicense(maxResolution);
                // Now have a UNC or local server path for disk preview destination
                String nativepreviewPath = NativeAgent.resolvePath(previewPath);
                File previewDestination = PreviewUtils.getPreviewDirectoryForRid(rid, nativepreviewPath);
                // When the directory cannot be created, the method logs and returns without
                // throwing, so the caller gets no error.
                if (!previewDestination.exists() && !previewDestination.mkdirs()) {
                    PortfolioLog.error("Preview destination does not exist and cannot be created: "+previewDestination.getAbsolutePath());
                    return;
                }
                File preview = new File(previewDestination, PreviewUtils.getVideoPreviewFilenameForRid(rid));

                // The cast requires getInstance to return a LicenseManagerImpl; any other type
                // throws ClassCastException.
                LicenseManagerImpl licenseManager = (LicenseManagerImpl)
                        LicenseManagerImpl.getInstance();
                // A time-bombed license gets a static preview file in place of a transcode.
                if (licenseManager.isVideoPreviewGenerationTimeBombed()) {
                    PreviewUtils.writeStaticVideoPreview(preview);
                } else {
                    // Issue the transcode request via the media engine
                    transcodeAudioOrVideo(srcPath, preview.getAbsolutePath(), "MP4",
                        limitDuration, durationLimit, maxResolution);
                }
            }
        }
    }

    /**
     * Transcodes audioVideo content to given destination, with configurable parameters
     * @param sourcePath
     * @param destination
     * @param format
     * @param limitDuration
     * @param durationLimit
     * @param maxResolution 
     */
    private static void transcodeAudioOrVideo(String sourcePath, String destination, String format,
            boolean limitDuration, Integer durationLimit, Integer maxResolution) throws Exception {
        // Prepare the Request
        MediaProcessingRequest request = new MediaProcessingRequest(sourcePath);

        // Prepare the DISK PREVIEW COMPONENT
        MediaProcessingRequest.Component comp = new MediaProcessingRequest.Component(
            MediaProcessingRequest.eComponentType.Derivative);
        // The component is added before its parameters are set, so it must be the same object the
        // parameters go to.
        request.addComponent("diskpreview", comp);

        comp.setParameter(Parameter.ServerHome, Manifest.getServerHome().getAbsolutePath());
        comp.setParameter(Parameter.DerivativeFormat, format);
        // The same value bounds both width and height; for example, 480 limits each dimension to
        // 480.
        comp.setParameter(Parameter.MaxVideoDimensionX, maxResolution);
        comp.setParameter(Parameter.MaxVideoDimensionY, maxResolution);
        // 0 is sent when duration is not limited; durationLimit is unboxed only when limitDuration
        // is true, so it may be null otherwise.
        comp.setParameter(Parameter.MaxDuration,
                (limitDuration ? durationLimit.intValue() : 0));
        // The script will write the disk preview asset directly to the given native destination
        comp.setParameter(Parameter.ClientDestinationPath, destination);

        // The response is ignored; the media engine writes the file itself to
        // ClientDestinationPath.
        MediaProcessor.sendRequest(request);
    }

    /**
     * Uses the media engine to generate a watermarked image, using given source type and content
     * @param watermark
     * @param image
     * @param imageType
     * @return
     * @throws Exception 
     */
    public static byte[] applyWatermark(Map<Parameter, String> watermark, byte[] image,
			String imageType) throws Exception {

		MediaProcessingRequest mprequest = new MediaProcessingRequest(image, imageType);

		// prepare the COMPONENT
		MediaProcessingRequest.Component comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Derivative);
		// The same name is used both to add the component and to read it back from the response.
		final String kResultName = "result";
		mprequest.addComponent(kResultName, comp);
		// The output is always RGB JPEG at quality 95, whatever imageType the source has.
		comp.setParameter(Parameter.DerivativeFormat, "JPEG");
		comp.setParameter(Parameter.Colorspace, "RGB");
		comp.setParameter(Parameter.JpegQuality, 95);

		// add the watermark parameters
		for (Map.Entry<Parameter, String> entry : watermark.entrySet()) {
			comp.setParameter(entry.getKey(), entry.getValue());
		}

		// send the request
		MediaProcessingResponse response = MediaProcessor.sendRequest(mprequest);

		// retrieve the image
		MediaProcessingResponse.Component c = response.getComponent(kResultName);
		// This expects the response to contain the "result" component, otherwise it throws
		// NullPointerException.
		return c.content;

	}

}
