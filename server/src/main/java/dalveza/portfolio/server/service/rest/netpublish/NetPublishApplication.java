/*
 * Serves the site-scoped REST endpoints under /v1/netpublish. Every endpoint except the two job
 * endpoints first resolves a NetPublishSite from the URL name and session through SiteManager and
 * rejects disabled or expired sites. It then builds an implementation call (preview, asset search,
 * completion, derivatives, originals, video, field definitions), runs it through
 * InvocableMethodWrapper, and uses a mapper to shape the result. Site properties set the policy:
 * allowDownloads and allowedDownloadType gate downloads, a watermark JSON document becomes either
 * a Parameter map for in-memory preview watermarking or TaskSetting entries in the imageOptions
 * given to GetAssetDerivatives, and retainReportData decides whether downloads are logged to
 * ElasticSearchServer.
 */
package dalveza.portfolio.server.service.rest.netpublish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.ProductId;
import dalveza.esp.util.Base64;
import dalveza.esp.util.ProductImplLookup;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.CancelJobs;
import dalveza.portfolio.server.implementation.GetAssetDerivatives;
import dalveza.portfolio.server.implementation.GetAssetOriginal;
import dalveza.portfolio.server.implementation.GetAssetPreview;
import dalveza.portfolio.server.implementation.GetAssetPreviewREST;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetCompletionTerms;
import dalveza.portfolio.server.implementation.GetFieldDefinitions;
import dalveza.portfolio.server.implementation.GetServerFeatures;
import dalveza.portfolio.server.implementation.GetStatusForJobs;
import dalveza.portfolio.server.implementation.GetVideo;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.NetpublishAuthorize;
import dalveza.portfolio.server.mediaprocessing.Parameter;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.server.service.rest.RestUtils;
import dalveza.portfolio.server.service.rest.v1.InvocableMethodWrapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetQueryResultsToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.Base64StringToByteArray;
import dalveza.portfolio.server.service.rest.v1.mappers.FieldDefinitionsToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.JobStatusArrayToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQueryResultOptions;
import dalveza.portfolio.server.service.rest.v1.mappers.StringCollectionToJSONArray;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.MediaUtils;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/v1/netpublish")
public class NetPublishApplication extends Application {

	/**
	 * Used as the produced media type of the thumbnail and preview endpoints, and it matches the
	 * "JPEG" format passed to MediaUtils.applyWatermark.
	 */
	private static final String JPEG_MIME_TYPE = "image/jpeg";

	/**
	 * Returns the thumbnail bytes as produced, since IdentityMapper passes the byte array through
	 * unchanged. Unlike the preview endpoint, no site watermark is applied here.
	 */
	@GET
	@Produces(JPEG_MIME_TYPE)
	@Path("/{url_name}/asset/{asset_id}/thumbnail")
	public byte[] assetThumbnail(@QueryParam("session") String sessionId, 
			@PathParam("url_name") String urlName, @PathParam("asset_id") String assetId) 
					throws DamEspException, JSONException {

		NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		checkSiteEnabled(site);

		byte[] thumbsBytes = (byte[]) new InvocableMethodWrapper<>().execute(
				new GetAssetPreviewREST(ImplementationUtils.SKELETON_KEY, 
						site.getCatalogId(), site.getAssetQuery().getGalleryId(), assetId),
				new IdentityMapper<>());

		return thumbsBytes;
	}	

	/**
	 * Returns null rather than an empty set for a null array, and duplicate names collapse into
	 * one entry. It is used to ask ElasticSearchServer for nothing but the Path field.
	 */
	private static Set<String> toSet(String[] names) {
		Set<String> result = null;
		if (names != null) {
			result = new HashSet<String>();
			for (String name : names) {
				result.add(name);
			}
		}
		return result;
	}

	/**
	 * Reads the "watermark" site property as a JSON string, so a malformed document throws
	 * JSONException to the caller. The document is kept only when its scope is "all".
	 * "thumbnails", "thumbnails_previews" and any other value give null, so for example
	 * {"scope":"thumbnails","content":"X"} disables watermarking on every path that uses this
	 * method.
	 */
	private static JSONObject getWatermarkDocIfWatermarkingIsEnabled(NetPublishSite site) throws JSONException {

		JSONObject result = null;
		String watermarkDoc = (String)site.getSiteProperties().get("watermark");
		if (watermarkDoc != null) {
			result = new JSONObject(watermarkDoc);
			String scope = result.optString("scope");
			if (scope == null) {
				result = null;
			} else {
				switch (scope) {
					case "all":
						break;

					case "thumbnails":
					case "thumbnails_previews":
					default:
						result = null;
						break;

				}		
			}
		}

		// The license is checked last, so the license lookup only runs when the document already
		// qualifies. An unlicensed server silently gets no watermark instead of an error.
		if (result != null) {
			// Make sure watermarking is licensed.
			if (!isLicensedForWaterMarking()) {
				result = null;
			}
		}

		return result;
	}
	
	/**
	 * GetAssetPreview yields a Base64 string that Base64StringToByteArray decodes into JPEG bytes.
	 * The watermark, when enabled, is applied afterwards in memory, not by the preview call.
	 */
	@GET
	@Produces(JPEG_MIME_TYPE )
	@Path("/{url_name}/asset/{asset_id}/preview")
	public byte[] assetPreview(@QueryParam("session") String sessionId, 
			@PathParam("url_name") String urlName, @PathParam("asset_id") String assetId) throws DamEspException, JSONException, SerialNumberException {

		NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		checkSiteEnabled(site);

		byte[] preview = 
				(byte[]) new InvocableMethodWrapper<>().execute(
						new GetAssetPreview(ImplementationUtils.SKELETON_KEY,
								site.getCatalogId(), 
								site.getAssetQuery().getGalleryId(),
								0, 
								assetId), 
								new Base64StringToByteArray());
		
		JSONObject watermark = getWatermarkDocIfWatermarkingIsEnabled(site);
		if (watermark != null) {
			// An empty preview is returned as is, without looking up the asset or running the
			// watermark code.
			if (preview.length > 0) {
				String extension = null;
				// Only the Path field is fetched, to derive the file extension. If the asset or
				// its path is missing, extension stays null and that null is what reaches
				// isUnsupportedDerivativeExtension.
				Asset asset = ElasticSearchServer.getAssetById(site.getCatalogId(), assetId, toSet(new String[] {"Path"}));
				if (asset != null) {
					String path = asset.getSingleValueForName("Path");
					if (path != null) {
						extension = new PortfolioPath(path).getExtension();
					}
				}

				if (!MediaTypes.isUnsupportedDerivativeExtension(extension)) {
					try {
						// The site's watermark settings are translated into media-processing
						// Parameters, and the output is forced to JPEG to match the declared
						// response type.
						preview = MediaUtils.applyWatermark(watermarkSettingsToParameterMap(watermark), preview, "JPEG");
					} catch (Exception e) {
						PortfolioLog.error(e);
						throw new RestFault(FaultCode.UnexpectedError, "unable to watermark preview");
					}
				}
			}
		}
		return preview;
	}

	/**
	 * Maps watermark keys from the site document to media-processing Parameters for in-memory
	 * preview watermarking. Keys absent from this map, such as "scope", are dropped during
	 * translation.
	 */
	static Map<String,Parameter> siteWatermarkSettingToParameter = new HashMap<>();
	/**
	 * Holds the same seven keys as the Parameter map, mapped to TaskSetting names for derivative
	 * jobs. Both maps must list the same keys, or previews and downloads would watermark
	 * differently.
	 */
	static Map<String,TaskSetting> siteWatermarkSettingToTaskSetting;

	 
	static {
		 // No site key maps to a font-style entry; the style is derived from the font value after
		 // translation.
		 siteWatermarkSettingToParameter.put("type",         Parameter.WatermarkType);
		 siteWatermarkSettingToParameter.put("content",      Parameter.Watermark);
		 siteWatermarkSettingToParameter.put("transparency", Parameter.WatermarkTransparency);
		 siteWatermarkSettingToParameter.put("font",         Parameter.WatermarkFont);
		 siteWatermarkSettingToParameter.put("fontSize",     Parameter.WatermarkFontSize);
		 siteWatermarkSettingToParameter.put("color",        Parameter.WatermarkColor);
		 siteWatermarkSettingToParameter.put("position",     Parameter.WatermarkPosition);
		 
		 siteWatermarkSettingToTaskSetting = new HashMap<>();
		 siteWatermarkSettingToTaskSetting.put("type",         TaskSetting.watermarkType);
		 siteWatermarkSettingToTaskSetting.put("content",      TaskSetting.watermark);
		 siteWatermarkSettingToTaskSetting.put("transparency", TaskSetting.watermarkTransparency);
		 siteWatermarkSettingToTaskSetting.put("font",         TaskSetting.watermarkFont);
		 siteWatermarkSettingToTaskSetting.put("fontSize",     TaskSetting.watermarkFontSize);
		 siteWatermarkSettingToTaskSetting.put("color",        TaskSetting.watermarkColor);
		 siteWatermarkSettingToTaskSetting.put("position",     TaskSetting.watermarkPosition);
	}
	 
	 /**
	  * Copies each watermark key that has a mapped Parameter and a non-null value as a string. For
	  * example {"scope":"all","fontSize":24} becomes {WatermarkFontSize:"24"}, because "scope" has
	  * no mapping.
	  */
	 private static Map<Parameter,String> watermarkSettingsToParameterMap(JSONObject watermark) throws JSONException {
		 Map<Parameter,String> result = new HashMap<>();
		 Iterator<?> iter = watermark.keys();
		 while (iter.hasNext()) {
			 Object key = iter.next();
			 Parameter p = siteWatermarkSettingToParameter.get(key);
			 Object o = watermark.opt(key.toString());
			 if (p != null && o != null) {
				 result.put(p,  o.toString());
			 }
		 }
		 
		 // No site key maps to WatermarkFontStyle, so fontStyle is null here. The style therefore
		 // becomes the font value when that value is a style keyword, and "normal" otherwise.
		 String fontName = result.get(Parameter.WatermarkFont);
		 String fontStyle = result.get(Parameter.WatermarkFontStyle);
		 // A font of "bold" becomes the fixed default family with style "bold". A font of "Arial"
		 // is kept, with style "normal".
		 if (fontName != null) {
			 result.put(Parameter.WatermarkFont, getRealFontName(fontName));
			 result.put(Parameter.WatermarkFontStyle, getFontStyle(fontStyle, fontName));			 
		 }
		 
		 return result;
	 }
	
	 
	/**
	 * Streams the original file as an attachment unless site watermarking is enabled and the
	 * extension supports derivatives. In that case a watermarked derivative is produced and
	 * returned through GetAssetDerivatives instead.
	 */
	@Deprecated
	@GET
	@Path("/{url_name}/asset/{asset_id}/original")
	public Response assetOriginal(@QueryParam("session") String sessionId, 
			@PathParam("url_name") String urlName, @PathParam("asset_id") String assetId, 
			@HeaderParam(value="np-user") String username) 
					throws DamEspException, JSONException {

		NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		checkSiteEnabled(site);

		checkOriginalDownloadsAllowed(site, urlName);

		final File f = (File) new InvocableMethodWrapper<>().execute(
						new GetAssetOriginal(ImplementationUtils.SKELETON_KEY,
								site.getCatalogId(), 
								site.getAssetQuery().getGalleryId(),
								assetId), 
								new IdentityMapper<>());

		JSONObject imageOptions = new JSONObject();

		// Passing true stores processImageFilesOnly=true alongside the watermark settings in
		// imageOptions.
		if (applySiteWatermark(site, imageOptions, true)) {

			// The extension is lowercased before the supported-derivative check.
			String extension = new PortfolioPath(f.getAbsolutePath()).getExtension().toLowerCase();
			if (!MediaTypes.isUnsupportedDerivativeExtension(extension)) {
				// The session id is appended to the key for derivative jobs, unlike the preview
				// and thumbnail calls.
				GetAssetDerivatives method = new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY + sessionId, 
						site.getCatalogId(), assetId, imageOptions);
				return invokeGetAssetDerivatives(method, site, username);
			}
		}
		
		// The file is copied only when the container writes the response body, after this method
		// returns, which is why f must be final. The buffer is flushed but not closed, so closing
		// is left to the container's stream.
		StreamingOutput stream = new StreamingOutput() {

			@Override
			public void write(OutputStream os)
					throws IOException, WebApplicationException {
				OutputStream out = new BufferedOutputStream(os);
				Files.copy(f.toPath(), out);
				out.flush();
			}
		};		
		// A one-element list holding only Filename and the asset id is enough for
		// logNetPublishDownload, which skips assets that lack either value.
		List<Asset> assetList = new ArrayList<Asset>();
		Asset asset = new Asset();
		assetList.add(asset);
		asset.setSingleValueForName("Filename", f.getName());
		asset.setAssetId(assetId);
		// The log entry is written before the body is streamed, so a logged download does not
		// prove the transfer completed.
		logNetPublishDownload(site, assetList, username);
		
		// The file's own name is placed in the Content-Disposition header unchanged.
		return Response.ok(stream).type(MediaType.APPLICATION_OCTET_STREAM_TYPE)
				.header("Content-Transfer-Encoding", "binary")
				.header("Content-Disposition", "attachment; filename=\""+f.getName()+"\"")
				.build();
	}	

	/**
	 * The GET form parses the query parameter as JSON and delegates to the POST form. A missing
	 * parameter sends null, which selects the default paging. Malformed JSON raises
	 * InvalidParameters and echoes the raw text.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{url_name}/asset/")
	public JSONObject getAssets(@QueryParam("session") String sessionId, @PathParam("url_name") String urlName, 
			@QueryParam("query") String queryParam) throws DamEspException {

		JSONObject json = null;
		if (queryParam != null) {
			
			try {

				json = new JSONObject(queryParam);

			} catch (Exception e) {
				throw new DamEspException(FaultCode.InvalidParameters, "query parameter did not exist or contained invalid json: " + queryParam, e);
			}
		}
		
		return getAssetsPost(sessionId, urlName, json);
	}

	/**
	 * With no body, results default to the Filename field, 50 per page from index 0, and an empty
	 * query. With a body, the same JSON object feeds both the result-options mapper and the query
	 * mapper.
	 */
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("{url_name}/asset/")
	public JSONObject getAssetsPost(@QueryParam("session") String sessionId, 
			@PathParam("url_name") String urlName, JSONObject json)
					throws DamEspException {

		NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		checkSiteEnabled(site);

		AssetQueryResultOptions options = null;
		if (json == null) {
			options = new AssetQueryResultOptions();
			options.setFieldNames(new String[] {"Filename"});
			options.setPageSize(50);
			options.setStartingIndex(0);
		} else {
			options = new JsonObjectToAssetQueryResultOptions().map(json);
		}

		AssetQuery query = new AssetQuery();

		if(json != null) {

			try {

				AssetQuery siteAssetQuery = site.getAssetQuery();
				
				if(null != siteAssetQuery) {

					// The site's gallery id is written into the JSON before it is mapped to a
					// query. A failure here is only logged, because sanitizeAssetQuery sets the
					// gallery again below.
					json.put("galleryId", siteAssetQuery.getGalleryId());
				}

			} catch (JSONException e) {
				PortfolioLog.error("Failed to set Gallery ID:" + e);
			}

			query = new JsonObjectToAssetQuery().map(json);
		}
		
		// A galleryId sent by the client is replaced by the site's gallery id whenever the site
		// defines one.
		sanitizeAssetQuery(site, query);

		// The catalog id is passed to the mapper so it can build the per-asset JSON for this
		// catalog.
		JSONObject result = (JSONObject) new InvocableMethodWrapper<>().execute(
						new GetAssets(ImplementationUtils.SKELETON_KEY, site.getCatalogId(), query, options), 
						new AssetQueryResultsToJSONObject(site.getCatalogId()));

		return result;
	}

	/**
	 * The term is passed to GetCompletionTerms as given, and the returned strings become a
	 * JSONArray.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("{url_name}/completion/")
	public JSONArray getCompletionTerms(@QueryParam("session") String sessionId, 
			@PathParam("url_name") String urlName, @QueryParam("term") String term) 
					throws DamEspException {

		NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		checkSiteEnabled(site);

		JSONArray result = (JSONArray) new InvocableMethodWrapper<>().execute(
						new GetCompletionTerms(ImplementationUtils.SKELETON_KEY, site.getCatalogId(),	term), 
						new StringCollectionToJSONArray());

		return result;
	}

	/**
	 * The site is still resolved and checked, so a disabled or expired site also hides the server
	 * feature list.
	 */
	@GET
	@Path("{url_name}/server/_features")
	public JSONArray getServerFeatures(@QueryParam("session") String sessionId, @PathParam("url_name") String urlName) throws DamEspException {

		NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		checkSiteEnabled(site);

		JSONArray result = (JSONArray) new InvocableMethodWrapper<>().execute(new GetServerFeatures(ImplementationUtils.SKELETON_KEY), new IdentityMapper<>());

		return result;
	}
	/**
	 * Returns nothing on success; any rejection surfaces from the wrapped NetpublishAuthorize
	 * call. Missing fields reach it as empty strings, because Jettison's optString returns "" for
	 * absent keys.
	 */
	@POST
	@Path("/{site_name}/auth/login")
	@Consumes(MediaType.APPLICATION_JSON)
	public void authorize(@QueryParam("session") String sessionId,  
			@PathParam("site_name") String siteName, JSONObject json) 
					throws DamEspException, JSONException {

		NetPublishSite site = SiteManager.instance().getSite(siteName, sessionId);
		checkSiteEnabled(site);

		String userName = json.optString("userName");
		String encryptedPassword = json.optString("encryptedPassword");

		new InvocableMethodWrapper<>().execute(new NetpublishAuthorize(userName, encryptedPassword, site.getSiteId()), null);
	}

	/**
	 * Any exception from the license lookup is treated as "not licensed", so watermarking is
	 * switched off instead of failing the request.
	 */
	private static boolean isLicensedForWaterMarking() {
		boolean isLicensed = false;
		
		try {
			isLicensed = 
					ProductImplLookup.getLicenseManagerIF().isLicensed(ProductId.PortfolioMediaEngine);
		} catch (Exception e) {
			// suppress.
		}
		
		return isLicensed;		
	}
	
	/**
	 * Cribs the watermark portion from the site properties if watermarking is enabled
	 * for all derivatives(jpg, png, gif, etc) on the site and adds it to the imageOptions.
	 * 
	 * @param site
	 * @param imageOptions
	 * @param toOriginal value stored as the processImageFilesOnly setting
	 * @return true if watermarking is enabled for the site.
	 */

	private static boolean applySiteWatermark(NetPublishSite site, JSONObject imageOptions, boolean toOriginal) {
		// imageOptions is changed in place only when a watermark applies. Any exception, including
		// a malformed watermark property, becomes an UnexpectedError fault.
		boolean result = false;

		try {
			JSONObject watermark = getWatermarkDocIfWatermarkingIsEnabled(site);

			if (watermark != null) {
				result = true;
				applySiteWatermarkOptionsToImageOptions(watermark, imageOptions);
				imageOptions.put(TaskSetting.processImageFilesOnly.toString(), toOriginal);
			}

			return result;

		} catch (Exception e) {

			throw new RestFault(FaultCode.UnexpectedError,
					"unable to apply site watermark options to image options");
		}
	}

	/**
	 * A null imageOptions is replaced by an empty object. processImageFilesOnly is then set to
	 * true unconditionally, overwriting the false that applySiteWatermark just wrote when a
	 * watermark applies.
	 */
	private static JSONObject preprocessImageOptions(NetPublishSite site, JSONObject imageOptions) {
		
		if (imageOptions == null) {
			imageOptions = new JSONObject();
		}
		
		applySiteWatermark(site, imageOptions, false);

		try {
			imageOptions.put(TaskSetting.processImageFilesOnly.toString(), true); 
			return imageOptions;
		} catch (Exception e) {
			throw new RestFault(FaultCode.UnexpectedError,
					"unable to add processImageFilesOnly setting to image options");
		}
	}

	/**
	 * The comma-separated ids are resolved into a query restricted to the site's gallery, so ids
	 * outside that gallery are filtered out. Faults from the site, permission and lookup steps are
	 * rethrown as RestFault with the same code and message.
	 */
	@GET
	@Path("/{site_name}/asset/{asset_ids}/_derivative")
	public Response getDerivativesByIds(@QueryParam("session") String sessionId,  
			@PathParam("site_name") String siteName,
			@PathParam("asset_ids") String assetIds,
			@QueryParam("async") Boolean async,
			@QueryParam("imageOptions") JSONObject imageOptions,
			@HeaderParam(value="np-user") String username) {

		try {

			NetPublishSite site = SiteManager.instance().getSite(siteName, sessionId);
			checkSiteEnabled(site);

			checkDownloadsAllowed(site, siteName);
			imageOptions = preprocessImageOptions(site, imageOptions);

			GetAssetDerivatives method = 
					new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY + sessionId, 
							site.getCatalogId(), 
							ElasticSearchServer.getAssetQueryByIdFilteredByGallery(assetIds.split(","), site.getAssetQuery().getGalleryId()), 
							imageOptions);
			// A missing async parameter counts as false; only an explicit true makes the job
			// asynchronous.
			method.async = Boolean.TRUE.equals(async);

			return invokeGetAssetDerivatives(method, site, username);

		} catch (DamEspException e) {
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}
	}

	/**
	 * Logs only when retainReportData is present and not exactly "false", so "true" or any other
	 * text enables logging. The np-user header is expected as Base64-encoded UTF-8; if decoding
	 * fails, the error is logged and the username is left out.
	 */
	private static void logNetPublishDownload(NetPublishSite site, List<Asset> assets, String username) {
		Map<String,String> siteProperties = site.getSiteProperties();
		String property = null;
		if (siteProperties != null) {
			property = siteProperties.get("retainReportData");
		}

		if (property == null || property.equals(Boolean.FALSE.toString())) {
			return;
		}

		ObjectNode json = new ObjectMapper().createObjectNode();
		json.put("site_id", site.getSiteId());
		json.put("catalog_id", site.getCatalogId());
		json.put("type", "netpublish,download");
		// The timestamp is taken when the event is built, which is after the response was
		// prepared.
		json.put("timestamp", DateUtils.dateToString(new Date(), false));
		ArrayNode assetsArray = new ObjectMapper().createArrayNode();
		// The array node is attached before it is filled; the ObjectNode keeps the same node, so
		// the entries added below appear in the event.
		json.put("assets", assetsArray);

		if (username != null) {
			try {
				byte[] bytes = Base64.decode(username);
				username = new String(bytes, "UTF-8");
				json.put("username", username);
			} catch (Exception e) {
				PortfolioLog.error("unable to decode username from " + username, e);
			}		
		}

		for (Asset asset : assets) {
			String assetId = asset.getAssetId();
			String filename = asset.getSingleValueForName("Filename");
			if (null != assetId && null != filename) {
				ObjectNode jsonAsset = new ObjectMapper().createObjectNode();
				jsonAsset.put("asset_id", assetId);
				jsonAsset.put("filename", filename);
				assetsArray.add(jsonAsset);
			}
		}

		try {
			// A failure to store the event is logged and never fails the download itself.
			ElasticSearchServer.addLogEvent(json);
		} catch (Exception e) {
			PortfolioLog.error(e);
		}

	}	

	/**
	 * setCollectAssetData must be called before the invocation so that getAssetData returns the
	 * downloaded assets for the log entry. Logging runs after the Response is built.
	 */
	private static Response invokeGetAssetDerivatives(GetAssetDerivatives method, NetPublishSite site, String username) {

		method.setCollectAssetData(true);
		Response result = RestUtils.invokeGetAssetDerivativesAndReturnResponse(method);
		logNetPublishDownload(site, method.getAssetData(), username);
		return result;
	}	

	/**
	 * The query comes from the client's JSON, but its gallery id is always overwritten with the
	 * site's before the job is built.
	 */
	@GET
	@Path("/{site_name}/asset/_derivative")
	public Response getDerivatives(@QueryParam("session") String sessionId,  
			@PathParam("site_name") String siteName,
			@QueryParam("query") JSONObject jsonQuery,
			@QueryParam("async") Boolean async,
			@QueryParam("imageOptions") JSONObject imageOptions,
			@HeaderParam(value="np-user") String username) {

		try {

			NetPublishSite site = SiteManager.instance().getSite(siteName, sessionId);
			checkSiteEnabled(site);

			checkDownloadsAllowed(site, siteName);
			imageOptions = preprocessImageOptions(site, imageOptions);

			AssetQuery assetQuery = new JsonObjectToAssetQuery().map(jsonQuery);
			assetQuery.setGalleryId(site.getAssetQuery().getGalleryId());
			
			
			GetAssetDerivatives method = 
					new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY + sessionId, 
							site.getCatalogId(), 
							assetQuery, imageOptions);
			method.async = Boolean.TRUE.equals(async);
			return invokeGetAssetDerivatives(method, site, username);
		} catch (DamEspException e) {
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}
	}	

	/**
	 * Starts from the original-only options. If a site watermark applies, applySiteWatermark sets
	 * originalOnly to false and adds the watermark settings, so the client receives watermarked
	 * derivatives.
	 */
	@GET
	@Path("/{site_name}/asset/{asset_ids}/_original")
	public Response getOriginalsByIds(@QueryParam("session") String sessionId,  
			@PathParam("site_name") String siteName,
			@PathParam("asset_ids") String assetIds,
			@QueryParam("async") Boolean async,
			@HeaderParam(value="np-user") String username) {

		NetPublishSite site = getEnabledSite(siteName, sessionId);
		try {
			checkOriginalDownloadsAllowed(site, siteName);
			JSONObject imageOptions = RestUtils.getOriginalOnlyOptions();
			// The boolean result is ignored; the effect is carried entirely by the changes to
			// imageOptions.
			applySiteWatermark(site, imageOptions, true);
			AssetQuery assetQuery =	ElasticSearchServer.getAssetQueryByIdFilteredByGallery(assetIds.split(","), site.getAssetQuery().getGalleryId());
			GetAssetDerivatives method = 
					new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY + sessionId, 
							site.getCatalogId(), 
							assetQuery,	imageOptions);
			method.async = Boolean.TRUE.equals(async);
			return invokeGetAssetDerivatives(method, site, username);
		} catch (DamEspException e) {
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}	
	}	

	/**
	 * The permission fault is converted to a RestFault here because this method declares no
	 * checked exceptions. Mapping and gallery pinning then follow the same steps as
	 * getDerivatives.
	 */
	@GET
	@Path("/{site_name}/asset/_original")
	public Response getOriginals(@QueryParam("session") String sessionId,  
			@PathParam("site_name") String siteName,
			@QueryParam("query") JSONObject jsonQuery,
			@QueryParam("async") Boolean async,
			@HeaderParam(value="np-user") String username) {

		
		NetPublishSite site = getEnabledSite(siteName, sessionId);
		try {
			checkOriginalDownloadsAllowed(site, siteName);
		} catch (DamEspException e) {
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}

		JSONObject imageOptions = RestUtils.getOriginalOnlyOptions();
		applySiteWatermark(site, imageOptions, true);

		AssetQuery assetQuery = new JsonObjectToAssetQuery().map(jsonQuery);
		assetQuery.setGalleryId(site.getAssetQuery().getGalleryId());
		
		GetAssetDerivatives method = 
				new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY + sessionId, 
						site.getCatalogId(), 
						assetQuery,	imageOptions);
		method.async = Boolean.TRUE.equals(async);
		return invokeGetAssetDerivatives(method, site, username);
	}	

	/**
	 * Style keywords given as a font name are replaced by the fixed default family, and any other
	 * name is returned unchanged. Callers pass a non-null name, because switching on a null String
	 * throws NullPointerException.
	 */
	private static String getRealFontName(String fontName) {
		String result = fontName;
		switch (fontName) {
		case kStyleBold:
		case kStyleItalic:
		case kStyleNormal:
			result = "Journal Sans";
			break;
		}
		return result;
	}

	/**
	 * A style keyword used as the font name wins over fontStyle. Otherwise fontStyle is kept, and
	 * null becomes "normal". For example ("bold","italic") gives "italic", and (null,"Arial")
	 * gives "normal".
	 */
	private static String getFontStyle(String fontStyle, String fontName) {
		String result = fontStyle;
		switch (fontName) {
		case kStyleBold:
		case kStyleItalic:
		case kStyleNormal:
			result = fontName;
			break;
		}

		if (result == null) {
			result = kStyleNormal;
		}

		return result;
	}

	private final static String kStyleNormal = "normal";
	private final static String kStyleItalic = "italic";
	private final static String kStyleBold = "bold";

	/**
	 * Writes each mapped, non-null watermark value into imageOptions as a string, then sets
	 * originalOnly to false, overriding any value already present.
	 */
	private static void applySiteWatermarkOptionsToImageOptions(JSONObject watermark, JSONObject imageOptions) throws JSONException {
		Iterator<?> iter = watermark.keys();
		while (iter.hasNext()) {
			Object key = iter.next();
			TaskSetting ts = siteWatermarkSettingToTaskSetting.get(key);
			Object o = watermark.opt(key.toString());
			if (ts != null && o != null) {
				imageOptions.put(ts.toString(),  o.toString());
			}
		}

		imageOptions.put(TaskSetting.originalOnly.toString(), false);

		// The null default leaves a missing font as null, which skips normalization. Here
		// fontStyle is read from imageOptions, so a style supplied by the client survives unless
		// the font value is itself a style keyword.
		String fontName = imageOptions.optString(TaskSetting.watermarkFont.toString(), null);
		String fontStyle =imageOptions.optString(TaskSetting.watermarkFontStyle.toString(), null);
		if (fontName != null) {
			imageOptions.put(TaskSetting.watermarkFont.toString(), getRealFontName(fontName));
			imageOptions.put(TaskSetting.watermarkFontStyle.toString(), getFontStyle(fontStyle, fontName));			 
		}
	}

	/**
	 * This endpoint is not tied to any site: job ids are split on commas and queried directly,
	 * with the session appended to the key.
	 */
	@GET
	@Path("/job/{job_ids}/_status")
	public JSONArray getJobStatus(@QueryParam("session") String sessionId, @PathParam("job_ids") String jobIds) {

		GetStatusForJobs method = new GetStatusForJobs(ImplementationUtils.SKELETON_KEY + sessionId, jobIds.split(","));
		JSONArray result = (JSONArray) new InvocableMethodWrapper<>().execute(method, new JobStatusArrayToJSONArray());

		return result;
	}

	/**
	 * Always returns null, so a successful cancel sends no body; failures surface from the wrapped
	 * CancelJobs call.
	 */
	@PUT
	@Path("/job/{job_ids}/_cancel")
	public JSONArray cancelJobs(@QueryParam("session") String sessionId, 
			@PathParam("job_ids") String jobIds) {

		CancelJobs method = new CancelJobs(ImplementationUtils.SKELETON_KEY + sessionId, jobIds.split(","));
		new InvocableMethodWrapper<>().execute(method, null);
		return null;
	}

	/**
	 * The "t" start time and the Range header are passed through to GetVideo. A site fault is
	 * raised before the try block and propagates as a RestFault; any later exception is logged and
	 * answered with a bare 500.
	 */
	@GET
	@Path("{url_name}/asset/{asset_id}/video")
	public Response getVideo(@QueryParam("session") String sessionId,  
			@PathParam("url_name") String siteName,
			@PathParam("asset_id") String assetId,
			@QueryParam("t") String startTime,
			@HeaderParam("range") String range) {

		Response resp;
		NetPublishSite site = getEnabledSite(siteName, sessionId);
		try {

			GetVideo m = new GetVideo(ImplementationUtils.SKELETON_KEY + sessionId, site.getCatalogId(), assetId, null, startTime, range);
			resp = (Response) new InvocableMethodWrapper<>().execute(m, new IdentityMapper<>());

		} catch (Exception e) {
			PortfolioLog.error(e);
			resp = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		} 

		return resp;
	}	

	/**
	 * Method for calling GetFieldDefinitions via RESTful web service.
	 * 
	 * @param sessionId Session information passed as GET request parameter from url.
	 * @param siteName URL name passed in the url.
	 * @param fieldNames A JSONArray of field names that correspond to field definitions that should be get. If null block simply returns all.
	 * @param getPredefinedValues Whether or not to get predefined values for the given field definitions.
	 * @param flattenPredefined Whether to add the nested predefined values as a flat list.
	 * @return A JSONArray of field definitions.
	 */
	@GET
	@Path("/{url_name}/field_definition")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getFieldDefinitions(@QueryParam("session") String sessionId,
			@PathParam("url_name") String siteName,
			@QueryParam("fieldNames") JSONArray fieldNames,
			@QueryParam("predefined_values") Boolean getPredefinedValues,
			@QueryParam("flatten_predefined") Boolean flattenPredefined) {

		// A null fieldNames array is passed through as null, so GetFieldDefinitions receives no
		// name filter. Flattening errors are only logged, and the unflattened array is still
		// returned.
		NetPublishSite site = getEnabledSite(siteName, sessionId);
		String[] fieldNameArray = null;

		if(null != fieldNames) {

			fieldNameArray = RestUtils.jsonArrayOfStringsToList(fieldNames).toArray(new String[0]);
		}

		GetFieldDefinitions getFieldDefs = new GetFieldDefinitions(ImplementationUtils.SKELETON_KEY + sessionId, 
				site.getCatalogId(),
				fieldNameArray,
				Boolean.TRUE.equals(getPredefinedValues));

		JSONArray fieldDefsJSONArray = (JSONArray) new InvocableMethodWrapper<>().execute(getFieldDefs, new FieldDefinitionsToJSONArray());

		if(Boolean.TRUE.equals(flattenPredefined)) {

			try {
				addFlatPDLValuesToFieldDefs(fieldDefsJSONArray);

			} catch (JSONException e) {
				PortfolioLog.error("Error flattening PDL values for GET field_definition");
			}
		}

		return fieldDefsJSONArray;
	}

	/**
	 * For each definition that has nestedPredefinedValues, predefinedValues is replaced with the
	 * flattened list. Definitions without nested values keep whatever predefinedValues they had.
	 */
	private static void addFlatPDLValuesToFieldDefs(JSONArray fieldDefsJSONArray) throws JSONException {

		for(int i = 0; i < fieldDefsJSONArray.length(); i++) {

			JSONObject currentFieldDef = fieldDefsJSONArray.getJSONObject(i);
			List<String> flatPDLValues = new ArrayList<String>();

			if(currentFieldDef.optJSONArray("nestedPredefinedValues") != null) {

				JSONArray currentNestedPDLValues = currentFieldDef.optJSONArray("nestedPredefinedValues");
				flatPDLValues.addAll(flattenPDLValues(currentNestedPDLValues));
				currentFieldDef.put("predefinedValues", flatPDLValues);
			}
		}
	}

	/**
	 * Flattens depth-first with each parent before its children:
	 * [{value:A,children:[{value:B}]},{value:C}] gives [A,B,C]. An entry without "value" makes
	 * getString throw, which aborts the whole flatten.
	 */
	private static List<String> flattenPDLValues(JSONArray nestedPDLValues) throws JSONException {

		List<String> flatPDLValues = new ArrayList<String>();
		
		for(int j = 0; j < nestedPDLValues.length(); j++) {

			JSONObject currentObject = nestedPDLValues.getJSONObject(j);

			String value = currentObject.getString("value");
			flatPDLValues.add(value);
			if(currentObject.optJSONArray("children") != null) {

				List<String> flatChildren = flattenPDLValues(currentObject.optJSONArray("children"));
				flatPDLValues.addAll(flatChildren);
			}
		}

		return flatPDLValues;
	}

	/**
	 * REST FAULT HANDLING METHODS
	 */
	private static NetPublishSite getEnabledSite(String siteName, String sessionId) {

		// Wraps the lookup and enabled check for endpoints that declare no checked exceptions,
		// converting DamEspException to a RestFault with the same fault code and message.
		try {
			NetPublishSite result = 
					SiteManager.instance().getSite(siteName, sessionId);
			checkSiteEnabled(result);
			return result;
		} catch (DamEspException e) {
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}
	}

	private static void checkDownloadsAllowed(NetPublishSite site, String urlName) throws DamEspException {
		// Boolean.parseBoolean accepts only "true", ignoring case, so a missing or misspelled
		// allowDownloads property denies downloads.
		boolean allowDownloads = Boolean.parseBoolean((String)site.getSiteProperties().get("allowDownloads"));
		if (!allowDownloads) {
			throw new DamEspException(FaultCode.InsufficientPrivileges, urlName + " does not allow downloads.");
		}
	}

	/**
	 * Originals require both general downloads and an allowedDownloadType that is either absent or
	 * equal to "all". Any other download type is refused with InsufficientPrivileges.
	 */
	private static void checkOriginalDownloadsAllowed(NetPublishSite site, String urlName) throws DamEspException {
		//Check to be sure downloads are allowed.
		checkDownloadsAllowed(site, urlName);
		
		//Check the download type to be sure original downloads are allowed.
		boolean allowOriginals = false;
		String downloadType = (String)site.getSiteProperties().get("allowedDownloadType");
		if (downloadType != null) {
			allowOriginals = downloadType.equals(RestConstants.allowedDownloadType.all.toString());
        } else {
        	// Default to all downloads.
        	allowOriginals = true;
        }
		
		if (!allowOriginals) {
			throw new DamEspException(FaultCode.InsufficientPrivileges, urlName + " does not allow downloading originals.");
		}
	}

	/**
	 * The disabled state is checked before expiry, so a site that is both disabled and expired
	 * reports "disabled". Both cases use NotAllowed.
	 */
	private static void checkSiteEnabled(NetPublishSite site) throws DamEspException {
		if (!site.getEnabled()) {
			throw new DamEspException(FaultCode.NotAllowed, "site " + site.getUrlName() + " is disabled");
		}

		if (site.expired()) {
			throw new DamEspException(FaultCode.NotAllowed, "site " + site.getUrlName() + " is expired.");
		}
	}

	/**
	 * A null site, query or site query raises a fault before any gallery change. The site's
	 * gallery id replaces the query's only when the site has one; otherwise the client's gallery
	 * id stays.
	 */
	private static void sanitizeAssetQuery(NetPublishSite site, AssetQuery query) throws DamEspException {

		if(null == site) {

			throw new DamEspException(FaultCode.UnexpectedError, "Error retrieving site information.");

		} else if(null == query) {

			throw new DamEspException(FaultCode.InvalidParameters, "query cannot be null");
		}

		AssetQuery siteQuery = site.getAssetQuery();

		if(null == siteQuery) {

			throw new DamEspException(FaultCode.UnexpectedError, "Error retrieving site information.");
		}

		//force the site gallery id
		if(null != siteQuery.getGalleryId()) {

			query.setGalleryId(siteQuery.getGalleryId());
		}
	}
}
