/*
 * Catalogs one file at a time into a catalog. It builds a media-processing request for the file's
 * path, sends it, and turns the response into asset attributes: thumbnail, disk preview, general
 * image info and extracted metadata. The asset is saved to Elasticsearch, and any attributes the
 * save hands back are written through a DB transaction. Pool hands out instances per catalog and
 * reloads each cached setting (field definitions, preview info, options, exclusions, mappings)
 * only when that setting's change-status number has moved. Per-file state (fileToProcess,
 * originalModifiedTime) is captured on first use and cleared when the instance goes back to the
 * pool. updateAsset compares the modification time afterwards and throws RetryException when the
 * file changed or was only partially cataloged.
 */
package dalveza.portfolio.server.service;

import dalveza.esp.util.Base64;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.ejb.AssetFacadeIF;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.mediaprocessing.GeneralInfo;
import dalveza.portfolio.server.mediaprocessing.MediaProcessingRequest;
import dalveza.portfolio.server.mediaprocessing.MediaProcessingResponse;
import dalveza.portfolio.server.mediaprocessing.MediaProcessor;
import dalveza.portfolio.server.mediaprocessing.Metadata;
import dalveza.portfolio.server.mediaprocessing.Parameter;
import dalveza.portfolio.util.CatalogSettingsUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.PreviewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;

@SuppressWarnings("deprecation")
public class Cataloger
{
	/**
	 * Keyword-source switches used by setupAsset. All but separatePhrasesIntoKeywords are
	 * overwritten from the cataloging options' bit flags whenever
	 * updateSettingsForChangesToConfiguration sees a new options change number.
	 */
	public boolean includeFilenameInKeywords = true;
	public boolean includePathInKeywords = true;
	public boolean includeVolumeInKeywords = true;
	public boolean includeParentInKeywords = false;
	public boolean includeServerInKeywords = false;
	public boolean separatePhrasesIntoKeywords = false;
	
	/**
	 * Written into Cataloged By and Updated By. updateAsset also compares it case-insensitively
	 * with "autosync" to choose the refresh flag passed to saveAsset.
	 */
	private String username = "AutoSync";
	
	public void setUsername(String un)
	{
		username = un;
	}

	private String catalogId;
	private AssetFacadeIF assetFacade;

	/**
	 * Per-file state, set only by ensureOriginalModifiedTime while fileToProcess is null and reset
	 * by Pool.returnCataloger. Between checkouts these keep the first file's values, so a later
	 * call with another path still refers to the first file.
	 */
	private long originalModifiedTime;
	private File fileToProcess;

	/**
	 * Private, so instances come from Pool.catalogerForCatalog, which also runs the setup calls
	 * the cataloging methods depend on.
	 */
	private Cataloger(String catalogGuid, AssetFacadeIF facade) throws Exception
	{
		catalogId = catalogGuid;
		assetFacade = facade;
	}

	/**
	 * How addOrUpdateAsset treats a path that is already cataloged. neverUpdate fails with
	 * DuplicateFile. alwaysUpdate rescans the media. updateIfModified refreshes only path, keyword
	 * and file properties, because scanImage is false for existing assets unless the mode is
	 * alwaysUpdate.
	 */
	public enum EHandleExistence
	{
		alwaysUpdate, neverUpdate, updateIfModified
	}

	/**
	 * Replaced by the catalog's stored options whenever its options change number differs; a null
	 * result from the facade falls back to a fresh CatalogingOptions.
	 */
	CatalogingOptions options = new CatalogingOptions();

	public static final String kComponent_GeneralInfo = "info";
	public static final String kComponent_Thumbnail = "thumbnail";
	public static final String kComponent_Image = "image";
	public static final String kComponent_Iptc = "iptc";
	public static final String kComponent_Exif = "exif";
	public static final String kComponent_Xmp = "xmp";
	public static final String kComponent_MovieMetadata = "movie-metadata";
	public static final String kComponent_MsOfficeMetadata = "msoffice-metadata";
	public static final String kComponent_DocText = "doctext";
	public static final String kComponent_Disk_Preview = "diskpreview";

	/**
	 * JPEG quality for catalog thumbnails; disk previews take their quality from diskPreviewInfo
	 * instead.
	 */
	private static int kGoodThumbnailQuality = 94;

	/**
	 * Every request carries general info, EXIF and a JPEG thumbnail bounded by the thumbnail size
	 * on both axes. IPTC, XMP, movie and Office metadata are added only when the caller asks for
	 * metadata and the options enable extraction. Document text needs extraction requested and
	 * text indexing enabled. Each component is registered under a kComponent_ key that processFile
	 * later reads back with getComponent.
	 */
	private MediaProcessingRequest generateCatalogingRequest(String path, boolean makePreview, boolean extractMetadata, boolean streamFile)
	{
		MediaProcessingRequest result = new MediaProcessingRequest(path);
		MediaProcessingRequest.Component comp = null;

		comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.GeneralInformation);
		result.addComponent(kComponent_GeneralInfo, comp);

		comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
		result.addComponent(kComponent_Exif, comp);
		comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.EXIF);

		comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Derivative);
		result.addComponent(kComponent_Thumbnail, comp);
		comp.setParameter(Parameter.DerivativeFormat, "JPEG");
		comp.setParameter(Parameter.MaxDimensionX, options.getThumbnailSize());
		comp.setParameter(Parameter.MaxDimensionY, options.getThumbnailSize());
		// Thumbnails are stripped of metadata and never enlarged, so an image smaller than the
		// thumbnail size keeps its own dimensions.
		comp.setParameter(Parameter.SaveMetadata, false);
		comp.setParameter(Parameter.JpegQuality, kGoodThumbnailQuality);
		comp.setParameter(Parameter.Colorspace, "RGB");
		comp.setParameter(Parameter.Resolution, 72);
		comp.setParameter(Parameter.Upscale, false);
		comp.setParameter(Parameter.AlwaysColorCorrect, true);

		if(extractMetadata && options.getExtractMetadata())
		{
			comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
			result.addComponent(kComponent_Iptc, comp);
			comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.IPTC);

			comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
			result.addComponent(kComponent_Xmp, comp);
			comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.XMP);

			comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
			result.addComponent(kComponent_MovieMetadata, comp);
			comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.Movie);

			comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
			result.addComponent(kComponent_MsOfficeMetadata, comp);
			comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.MsOffice);
		}

		if(extractMetadata && options.getIndexDocumentText())
		{
			comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Metadata);
			result.addComponent(kComponent_DocText, comp);
			comp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.DocText);
		}

		// Requires diskPreviewInfo as well as makePreview. When processFile sets makePreview only
		// because a temporary preview was requested and no preview info was loaded, no preview
		// component is requested.
		if(makePreview && (null != diskPreviewInfo))
		{
			comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Derivative);
			result.addComponent(kComponent_Disk_Preview, comp);
			comp.setParameter(Parameter.DerivativeFormat, "JPEG");
			comp.setParameter(Parameter.MaxDimensionX, diskPreviewInfo.getMaxDimension());
			comp.setParameter(Parameter.MaxDimensionY, diskPreviewInfo.getMaxDimension());
			comp.setParameter(Parameter.JpegQuality, diskPreviewInfo.getJpegCompression());
			comp.setParameter(Parameter.Colorspace, "RGB");
			comp.setParameter(Parameter.Resolution, 72);
			comp.setParameter(Parameter.MaxVideoDimensionX, diskPreviewInfo.getMaxVideoResolution());
			comp.setParameter(Parameter.MaxVideoDimensionY, diskPreviewInfo.getMaxVideoResolution());
			comp.setParameter(Parameter.MaxDuration, diskPreviewInfo.getMaxVideoDuration());
			comp.setParameter(Parameter.Upscale, false);
			comp.setParameter(Parameter.AlwaysColorCorrect, true);
		}

		return result;
	}

	/**
	 * False for a missing component, null content or zero-length content, so callers can use the
	 * bytes directly when this returns true.
	 */
	private static boolean isValidImage(MediaProcessingResponse.Component comp)
	{
		return ((comp != null) && (comp.content != null) && (comp.content.length > 0));
	}


	/**
	 * Renders one image once and applies the same thumbnail, and the disk preview when disk
	 * previews are enabled, to every listed asset. Ids that no longer resolve in Elasticsearch are
	 * skipped. A failed render or a missing thumbnail throws before any asset is touched.
	 */
	public void setCustomPreview(List<String> assetIds, String customImagePath) throws Exception
	{
		MediaProcessingRequest request = generateCatalogingRequest(customImagePath, ((diskPreviewInfo != null) && diskPreviewInfo.isDiskPreviewsEnabled()), false, false);
		MediaProcessingResponse response = MediaProcessor.sendRequest(request);
		// A non-zero error code or an icon-only response means the image could not be rendered,
		// which leads to the exception at the bottom.
		if (response.getErrorCode() == 0 && !response.getIconOnly())
		{
			MediaProcessingResponse.Component thumbnailComp = response.getComponent("thumbnail");
			if (isValidImage(thumbnailComp))
			{
				MediaProcessingResponse.Component previewComp = response.getComponent("diskpreview");
				for (String assetId : assetIds)
				{
					Asset asset = ElasticSearchServer.getAssetById(catalogId, assetId, null);
					if (asset == null)
					{
						continue;
					}
					// Flags is then set to the custom-preview bit, which updateAsset checks so
					// that later rescans keep this thumbnail unless the caller allows overwriting.
					asset.setAttributeValue("Thumbnail", Base64.encodeBytes(thumbnailComp.content));
					asset.setAttributeValue("Thumbnail Size", options.getThumbnailSize());
					// 8 = custom preview flag
					asset.setAttributeValue("Flags", 8);
					// saveAsset returns the attributes it did not store. Those are written through
					// a separate DB transaction, and clearHandle runs in finally so the handle is
					// released whether or not that write succeeds.
					List<MultiValuedAttribute> nonEsAttributes =
						ElasticSearchServer.saveAsset(asset, catalogId, nameMapFieldDefinition, true);
					if (!nonEsAttributes.isEmpty())
					{
						try
						{
							Asset tmp = null;
							tmp = new Asset();
							tmp.setAssetId(asset.getAssetId());
							tmp.setAttributes(nonEsAttributes.toArray(new MultiValuedAttribute[0]));
							new DB.UpdateAssetTransaction(catalogId, tmp).execute();
						}
						catch (Exception e)
						{
							throw DamEspException.damEspExceptionForException(e);
						}
						finally
						{
							DB.clearHandle();
						}
					}
					if (isValidImage(previewComp))
					{
						// The asset id string must parse as a long, because preview files are
						// located by numeric id under nativePreviewPath.
						long asset_id = Long.valueOf(asset.getAssetId());
						// The parent folders are created first, because the preview location may
						// not exist yet for a new id. FileOutputStream then replaces any earlier
						// preview bytes.
						File previewFile = PreviewUtils.getStillPreviewFileForRid(asset_id, nativePreviewPath);
						(new File((new PortfolioPath(previewFile.getAbsolutePath())).getParent().toString())).mkdirs();
						previewFile.createNewFile();

						OutputStream os = new FileOutputStream(previewFile);
						os.write(previewComp.content);
						os.close();
					}
				}
			}
			else
			{
				throw new Exception("Thumbnail image component not found when applying custom preview.");
			}
		}
		else
		{
			throw new Exception("Unable to create a preview with image provided");
		}
	}

	/**
	 * Returns the asset id, allocating one for new assets. Existing-asset handling follows
	 * whatToDoIfExists, exclusion and asset-cap checks apply only to new assets, and updateAsset
	 * may throw RetryException after the asset has already been saved.
	 */
	public String addOrUpdateAsset(String path, EHandleExistence whatToDoIfExists, boolean partiallyCatalogUnreadableFiles) throws Exception
	{
		String result = null;
		PortfolioPath ppath = new PortfolioPath(path);
		if (PortfolioPath.PathType.Invalid == ppath.getType())
		{
			throw new DamEspException(FaultCode.InvalidPath, "bad path: " + path, null);
		}

		Asset asset = null;
		// Under neverUpdate only the id is looked up, so asset stays null and the path always
		// continues as a new asset.
		if (whatToDoIfExists == EHandleExistence.neverUpdate)
		{
			String assetId = ImplementationUtils.getAssetIdByPath(catalogId, path);
			if (assetId != null)
			{
				throw new DamEspException(FaultCode.DuplicateFile, "file is already cataloged");
			}
		}
		else
		{
			asset = ImplementationUtils.getAssetByPath(catalogId, path);
		}

		boolean didExist = (asset != null);

		if (!didExist)
		{
			// Exclusion rules and the license cap are checked only when the asset does not exist
			// yet, so files already cataloged keep updating after a rule is added or the cap is
			// reached.
			if (isFileExcluded(exclusionInfo, ppath))
			{
				throw new DamEspException(FaultCode.ItemExcluded, "file excluded");
			}
			if (!didExist && LicenseUtils.isAssetCapReached())
			{
				throw new DamEspException(FaultCode.NotSerialized, "The asset cap has been reached.");
			}
		}

		// Captures the native file and its modification time before setupAsset. updateAsset
		// compares against this value after processing, and File.lastModified gives 0 for a
		// missing file, which the existence check below then rejects.
		ensureOriginalModifiedTime(path);
		if (!fileToProcess.exists())
		{
			throw new DamEspException(FaultCode.ItemNotFound, "file " + path + " not found");
		}

		// setupAsset writes path, name, keywords and file properties onto the new or loaded asset
		// before any media processing.
		if (asset == null)
			asset = new Asset();
		setupAsset(asset, path, true);

		// New assets are announced to the watch-folder manager and counted in the itemsAdded
		// change number before an id is allocated below.
		if (!didExist)
		{
			WatchFolderManager.instance().notifyAssetAdded(catalogId, asset);
			TemporaryCacheManager.incrementChangeStatusNumber(catalogId, ChangeStatusType.itemsAdded);
		}

		if (asset.getAssetId() == null)
		{
			// New assets get an id from the database, drawn against the catalog's internal id;
			// clearHandle runs whether or not allocation fails.
			try
			{
				// Allocate asset ID here if one has not been allocated yet
				asset.setAssetId
					(
						new dalveza.portfolio.server.db.DB().getNewAssetId(TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId)
					);
			}
			catch (Exception e)
			{
				throw DamEspException.damEspExceptionForException(e);
			}
			finally
			{
				DB.clearHandle();
			}
		}

		result = asset.getAssetId();

		// initialProcessing is true only for new assets, so default field values are applied once.
		// Media scanning runs for new assets or under alwaysUpdate. Thumbnail and disk previews
		// follow diskPreviewInfo, and a custom preview is never overwritten here.
		updateAsset(asset, false == didExist, false == didExist || whatToDoIfExists.equals(EHandleExistence.alwaysUpdate), false, false, partiallyCatalogUnreadableFiles, true);

		return result;
	}
	
	
	
	/**
	 * Lowercases the path, splits it on its own separator, and tests each component against each
	 * rule's lowercased value. The first match returns true. For example, a contains rule "tmp"
	 * matches a path with a folder "mytmpdir". A rule value containing the separator never
	 * matches, because components lack it. Rules with an unknown name are ignored, and a null path
	 * or null exclusionInfo means not excluded.
	 */
	public static boolean isFileExcluded(ExclusionInfo exclusionInfo, PortfolioPath filePath)
	{
		String STARTS_WITH = CatalogSettingsUtils.PathExclusionTypes.startsWith.toString();
		String CONTAINS = CatalogSettingsUtils.PathExclusionTypes.contains.toString();
		String ENDS_WITH = CatalogSettingsUtils.PathExclusionTypes.endsWith.toString();
		
		if(null != filePath)
		{
			String[] pathParts = filePath.toString().toLowerCase().split(Pattern.quote(String.valueOf(filePath.getSeparator())));
			if(null != exclusionInfo)
			{
				for(Attribute att : exclusionInfo.getPathExclusions())
				{
					String name = att.getName();
					String value = att.getValue().toLowerCase();
					if(name.equals(STARTS_WITH))
					{
						for(String part : pathParts)
						{
							if(part.startsWith(value))
							{
								return true;
							}
						}
					}
					else if(name.equals(CONTAINS))
					{
						for(String part : pathParts)
						{
							if(part.contains(value))
							{
								return true;
							}
						}
					}
					else if(name.equals(ENDS_WITH))
					{
						for(String part : pathParts)
						{
							if(part.endsWith(value))
							{
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Copies each default only into fields that currently have no values, so extracted or existing
	 * values always take precedence. updateAsset calls this only on initial full processing.
	 */
	private void processDefaultValues(Asset asset)
	{
		for (MultiValuedAttribute mva : defaultFieldValues)
		{
			String[] currentValues = asset.getMultiValuesForName(mva.getName());
			if (currentValues != null && currentValues.length != 0)
			{
				continue;
			}
			asset.setValuesForName(mva.getName(), mva.getValues());
		}
	}

	/**
	 * Thrown by updateAsset after the asset has been saved. It carries the asset id and the
	 * reason, either a partial catalog or a file changed during processing, so the caller can
	 * schedule another attempt.
	 */
	public static class RetryException extends Exception
	{
		public enum ExceptionType
		{
			fileModified,
			processingError
		}

		private static final long serialVersionUID = 8046456184833155301L;

		public RetryException(String assetId, String message, ExceptionType exceptionType)
		{
			super(message);
			this.assetId = assetId;
			this.exceptionType = exceptionType;
		}

		private String assetId;
		private ExceptionType exceptionType;

		public String getAssetId()
		{
			return assetId;
		}

		public ExceptionType getExceptionType()
		{
			return exceptionType;
		}
	}


	/**
	 * Runs only when no file has been captured since the last pool return, so the first path
	 * resolved through NativeAgent and its modification time win for the rest of the checkout.
	 */
	private void ensureOriginalModifiedTime(String path) throws Exception
	{
		if (fileToProcess == null)
		{
			String nativePath = NativeAgent.resolvePath(path);
			fileToProcess = new File(nativePath);
			originalModifiedTime = fileToProcess.lastModified();
		}
	}

	/**
	 * Loads the asset by id and rebuilds its path-derived attributes. With createPreviewOnly it
	 * refreshes only file properties and timestamps before updateAsset runs with the caller's
	 * flags.
	 */
	public void updateAssetById(long id, String newPath, boolean initialProcessing, boolean scanImage, boolean createTempPreviewIfNeeded, boolean createPreviewOnly, boolean partiallyCatalogUnreadableFiles, boolean dontOverwriteCustomPreview) throws Exception
	{
		long timeRef = new Date().getTime();
		Asset asset = ImplementationUtils.getAssetById(catalogId, id, null);
		if (false == createPreviewOnly)
		{
			setupAsset(asset, newPath, scanImage);
		}
		else
		{
			setupBasicFileProperties(asset, newPath, scanImage);
		}
		long now = new Date().getTime();
		PortfolioLog.debug("UpdateAssetById: Pre-scan processing: " + (now - timeRef));
		timeRef = now;

		updateAsset(asset, initialProcessing, scanImage, createTempPreviewIfNeeded, createPreviewOnly, partiallyCatalogUnreadableFiles, dontOverwriteCustomPreview);
	}

	private DiskPreviewInfo diskPreviewInfo = null;

	/**
	 * Builds a lookup from metadata tag to the set of extract-type mappings for that tag. Tags
	 * starting with "xap" are keyed under "xmp", and mappings whose metadata definition id is
	 * unknown are dropped. Several mappings on one tag share a set, so one metadata value can feed
	 * several fields.
	 */
	private Map<String, Set<MetadataMapping>> getExtractMappings() throws Exception
	{
		List<MetadataMapping> all = assetFacade.getMetadataMappings(catalogId);
		List<MetadataDefinition> definitions = assetFacade.getMetadataDefinitions();

		Map<String, MetadataDefinition> idMapDefinition = new HashMap<String, MetadataDefinition>();
		for (MetadataDefinition md : definitions)
		{
			idMapDefinition.put(md.getId(), md);
		}

		Map<String, Set<MetadataMapping>> result = new HashMap<String, Set<MetadataMapping>>();

		for (MetadataMapping m : all)
		{
			if (MetadataMappingType.extract.equals(m.getType()))
			{
				MetadataDefinition md = idMapDefinition.get(m.getMetadataDefinitionId());
				if (md == null)
				{
					continue;
				}
				String label = changeXmpLabel("xap", "xmp", md.getTag());
				Set<MetadataMapping> metadataMappingSet = result.get(label);
				if (null == metadataMappingSet)
				{
					metadataMappingSet = new HashSet<MetadataMapping>();
					result.put(label, metadataMappingSet);
				}
				metadataMappingSet.add(m);
			}
		}
		return result;
	}

	/**
	 * Rewrites only a leading prefix, for example "xapCreator" becomes "xmpCreator"; labels
	 * without the prefix come back unchanged.
	 */
	private String changeXmpLabel(String prefix, String newPrefix, String label)
	{
		if (label.startsWith(prefix))
		{
			label = newPrefix + label.substring(prefix.length());
		}
		return label;
	}

	/**
	 * Filled by updateSettingsForChangesToConfiguration through getExtractMappings; processFile
	 * reads it during metadata extraction.
	 */
	Map<String, Set<MetadataMapping>> labelMapMetadataMapping = null;
	
	/**
	 * These caches are rebuilt together by refreshFieldDefinitions. predefinedValueSets holds
	 * entries only for fields restricted to predefined values, so a null lookup means no
	 * restriction.
	 */
	List<MultiValuedAttribute> defaultFieldValues = null;
	Map<String, FieldDefinition> nameMapFieldDefinition = new HashMap<String, FieldDefinition>();
	Map<String, Set<String>> predefinedValueSets = new HashMap<String, Set<String>>();
	Map<String, FieldDefinition> idMapFieldDefinition = new HashMap<String, FieldDefinition>();

	/**
	 * Collects the values for one asset, one ValueSet per field system name, and finally turns
	 * them back into attributes.
	 */
	static class ValueMap
	{
		private Map<String, ValueSet> valueMap = new HashMap<String, ValueSet>();

		/**
		 * Creates the set on first use per field. URL fields (type 4) get a UrlValueSet,
		 * multivalued fields a MultiStringValueSet, and all others a SingleStringValueSet.
		 */
		protected ValueSet ensureValueSet(FieldDefinition fd)
		{
			ValueSet vs = valueMap.get(fd.getSystemName());
			if (vs == null)
			{
				switch (fd.getType())
				{
					case 4:	// URL field
						vs = new UrlValueSet();
						break;
					default:
						vs = (fd.isMultivalued() ? new MultiStringValueSet(fd) : new SingleStringValueSet(fd));
						break;
				}
				if (vs != null)
				{
					valueMap.put(fd.getSystemName(), vs);
				}
			}
			return vs;
		}

		/**
		 * Unlike addValue, this does not install predefinedValues. Values added here are filtered
		 * only by a list an earlier addValue set on the same field, or not at all.
		 */
		public void addValues(Collection<String> values, FieldDefinition fd, Set<String> predefinedValues)
		{
			ValueSet vs = ensureValueSet(fd);
			if (vs == null)
			{
				return;
			}
			for (String v : values)
			{
				vs.addValue(v);
			}
		}

		/**
		 * Installs the predefined list on every call before adding, so passing null lifts any
		 * earlier restriction for this field.
		 */
		public void addValue(String value, FieldDefinition fd, Set<String> predefinedValues)
		{
			ValueSet vs = ensureValueSet(fd);
			if (vs == null)
			{
				return;
			}
			vs.setPredefinedValueList(predefinedValues);
			vs.addValue(value);
		}

		public ValueSet getValueSet(String fieldName)
		{
			return valueMap.get(fieldName);
		}

		/**
		 * One attribute per field, in HashMap order, each carrying that set's current values.
		 */
		public MultiValuedAttribute[] toMultiValuedAttributeArray()
		{
			MultiValuedAttribute[] result = new MultiValuedAttribute[valueMap.size()];
			int i = 0;
			for (String name : valueMap.keySet())
			{
				ValueSet vs = valueMap.get(name);

				MultiValuedAttribute mva = new MultiValuedAttribute();
				result[i++] = mva;
				mva.setName(name);
				mva.setValues(vs.getValues().toArray(new String[0]));
			}
			return result;
		}
	}

	/**
	 * Rebuilds the name and id lookups from the catalog's field definitions and loads predefined
	 * values for fields that allow only those. Hierarchical fields contribute every nested value
	 * string. Default field values are reloaded at the end.
	 */
	private void refreshFieldDefinitions() throws Exception
	{
		nameMapFieldDefinition.clear();
		idMapFieldDefinition.clear();
		predefinedValueSets.clear();
		List<FieldDefinition> fdList = assetFacade.getFieldDefinitions(catalogId);
		Set<FieldDefinition> fdSet = new HashSet<FieldDefinition>();
		for (FieldDefinition fd : fdList)
		{
			nameMapFieldDefinition.put(fd.getSystemName(), fd);
			idMapFieldDefinition.put(fd.getId(), fd);

			if (fd.getUsePredefinedOnly())
			{
				fdSet.add(fd);
			}
		}

		// get predefined values for any fields that require them
		fdSet = assetFacade.getPredefinedValues(fdSet);
		// One case-insensitive set per field, so an extracted "Red" is accepted when "red" is
		// predefined.
		for (FieldDefinition fd : fdSet)
		{
			Set<String> set = predefinedValueSets.get(fd.getSystemName());
			if (set == null)
			{
				set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			}

			List<String> predefinedValues = (fd.isHierarchical() ? fd.getAllValueStringsForNestedPredefinedValues() : fd.getPredefinedValues());
			for (String v : predefinedValues)
			{
				set.add(v);
			}

			predefinedValueSets.put(fd.getSystemName(), set);

			// This is only necessary when we are getting the predefined values from the db,
			// as opposed to the value strings for a hierarchical field.
			fd.getPredefinedValues().clear();
		}

		defaultFieldValues = assetFacade.getDefaultFieldValues(catalogId);
	}

	/**
	 * With disk previews enabled, previews go to the configured path resolved to a native path.
	 * Otherwise they go to previews/<catalog name> under the work folder. setCustomPreview and
	 * processFile both write there.
	 */
	private void refreshDiskPreviewInfo() throws Exception
	{
		diskPreviewInfo = assetFacade.getDiskPreviewInfo(catalogId);
		if ((diskPreviewInfo != null) && diskPreviewInfo.isDiskPreviewsEnabled())
		{
			nativePreviewPath = NativeAgent.resolvePath(diskPreviewInfo.getDiskPreviewPath());
		}
		else
		{
			PortfolioPath path = new PortfolioPath(GlobalSettingsManager.getWorkFolder(true));
			String catalogName = TemporaryCacheManager.getCachedCatalogInfo(catalogId).catalogName;

			nativePreviewPath = path.appendSingleComponent("previews").appendSingleComponent(catalogName).toString();
		}
	}

	/**
	 * Refreshes catalog-wide settings first, then records the root-folder parameters.
	 */
	public void initializeCataloging(long catalogingOptionsId, final String rootGlobalPath, final long accessProtocols) throws Exception
	{
		// set up the data that is shared across all root folders in a catalog

		updateSettingsForChangesToConfiguration();

		// set up cataloging for a root folder

		initializeRootFolderSpecificData(catalogingOptionsId, rootGlobalPath, accessProtocols);
	}


	ExclusionInfo exclusionInfo = null;

	private long m_catalogOptionsId = 0L;
	private long m_accessProtocols = 0L;
	private String m_rootGlobalPath = null;

	/**
	 * Returns early when all three parameters match the previous call. The starting values 0, null
	 * and 0 match Pool's first call initializeCataloging(0, null, 0), so that call stores nothing.
	 */
	void initializeRootFolderSpecificData(final long catalogingOptionsRID, final String rootGlobalPath, final long accessProtocols) throws Exception
	{
		// is the information that is used to set up cataloging for a root folder the same as the information
		// that was passed the last time?

		if
		(
			(catalogingOptionsRID == m_catalogOptionsId)	&&
			(accessProtocols == m_accessProtocols)			&&
			(((null == rootGlobalPath) && (null == m_rootGlobalPath)) ||
			 ((rootGlobalPath != null) && (m_rootGlobalPath != null) &&
			  rootGlobalPath.equals(m_rootGlobalPath)))
		)
		{
			// return now as there is nothing to do

			return;
		}

		// save off the information required to set up cataloging for a root folder

		m_accessProtocols = accessProtocols;
		// One trailing separator is stripped, so "/Vol/Photos/" is stored as "/Vol/Photos" and
		// both spellings compare equal next time.
		m_rootGlobalPath = null;

		if (null != rootGlobalPath)
		{
			m_rootGlobalPath = rootGlobalPath;

			// remove trailing slash if it exists...

			PortfolioPath ppath = new PortfolioPath(rootGlobalPath);

			if ((rootGlobalPath.length() > 0) && (rootGlobalPath.charAt(rootGlobalPath.length() - 1) == ppath.getSeparator()))
			{
				m_rootGlobalPath = rootGlobalPath.substring(0, rootGlobalPath.length() - 1);
			}
		}

		m_catalogOptionsId = catalogingOptionsRID;
	}


	/**
	 * Accumulates the values for one field; subclasses decide whether a new value replaces or
	 * joins the earlier ones.
	 */
	abstract static class ValueSet
	{
		protected FieldDefinition fieldDefinition;

		public abstract void addValue(String value);

		public abstract List<String> getValues();

		public abstract void setPredefinedValueList(Set<String> predefinedValues);
	}

	/**
	 * Adds decimal formatting and optional predefined-value filtering shared by the single- and
	 * multi-valued string sets.
	 */
	abstract static class StringValueSet extends ValueSet
	{
		protected DecimalFormat decimalFormat = null;
		protected Set<String> predefinedValues = null;

		public StringValueSet(FieldDefinition fd)
		{
			fieldDefinition = fd;
			decimalFormat = FieldDefinition.getDecimalFormatForFieldDefinition(fd);

		}

		@Override
		public void setPredefinedValueList(Set<String> predefinedValues)
		{
			this.predefinedValues = predefinedValues;
		}

		/**
		 * With no list installed every value is accepted. With a list, membership uses the list's
		 * comparator, which is case-insensitive for lists built by refreshFieldDefinitions.
		 */
		protected boolean isInPredefinedValues(String v)
		{
			return (predefinedValues == null ? true : predefinedValues.contains(v));
		}

		/**
		 * Only decimal fields (type 2) are reformatted, by parsing as a double and formatting with
		 * the field's DecimalFormat. Text that does not parse is kept unchanged because the
		 * exception is swallowed.
		 */
		protected String formatValue(String v)
		{
			// 2 = decimal field
			if (fieldDefinition.getType() == 2)
			{
				try
				{
					v = FieldDefinition.formatDecimalValue((Double.valueOf(v)), decimalFormat);
				}
				catch (Exception e)
				{
				}
			}

			return v;
		}
	}

	/**
	 * Keeps one value: each accepted value replaces the previous one, while a rejected value
	 * leaves the earlier value in place.
	 */
	static class SingleStringValueSet extends StringValueSet
	{
		protected String value;

		public SingleStringValueSet(FieldDefinition fd)
		{
			super(fd);
		}

		@Override
		public void addValue(String v)
		{
			v = formatValue(v);

			if (isInPredefinedValues(v))
			{
				value = v;
			}
		}

		@Override
		public List<String> getValues()
		{
			List<String> result = new ArrayList<String>();
			if (value != null)
			{
				result.add(value);
			}
			return result;
		}
	}

	/**
	 * Case-insensitive TreeSet, so "Dog" and "dog" collapse to whichever came first, and getValues
	 * returns them in case-insensitive sorted order.
	 */
	static class MultiStringValueSet extends StringValueSet
	{
		protected Set<String> values = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		public MultiStringValueSet(FieldDefinition fd)
		{
			super(fd);
		}

		@Override
		public void addValue(String v)
		{
			v = formatValue(v);

			if (isInPredefinedValues(v))
			{
				values.add(v);
			}
		}

		@Override
		public List<String> getValues()
		{
			List<String> result = new ArrayList<String>();
			for (String s : values)
			{
				result.add(s);
			}
			return result;
		}
	}

	/**
	 * Holds one tab-joined pair; the last value added wins and no predefined filtering applies.
	 */
	static class UrlValueSet extends ValueSet
	{
		String value;

		@Override
		public void addValue(String v)
		{
			value = v;
		}

		@Override
		public List<String> getValues()
		{
			List<String> result = new ArrayList<String>();
			// Splits at the first tab into two values, so "a\tb" gives [a, b]. Without a tab the
			// value is returned twice, and null or empty gives an empty list.
			if ((value != null) && (false == value.isEmpty()))
			{
				int pos = value.indexOf('\t');
				if (pos != -1)
				{
					result.add(value.substring(0, pos));
					result.add(value.substring(pos + 1));
				}
				else
				{
					result.add(value);
					result.add(value);
				}
			}
			return result;
		}

		@Override
		public void setPredefinedValueList(Set<String> predefinedValues)
		{
			// do nothing
		}
	}


	/**
	 * Needs fileToProcess, which setupAsset and setupBasicFileProperties capture first. It runs
	 * media processing according to the custom-preview flag, applies defaults, saves the asset,
	 * and only then throws RetryException for a partial catalog or a modified file.
	 */
	private void updateAsset(Asset asset, boolean initialProcessing, boolean scanImage, boolean createTempPreviewIfNeeded, boolean createPreviewOnly, boolean partiallyCatalogUnreadableFiles, boolean dontOverwriteCustomPreview) throws Exception
	{
		if (fileToProcess == null)
		{
			throw new Exception("internal error - cataloger not set up with file to process");
		}

		long timeRef = new Date().getTime();

		int flags = 0;
		String tmp = asset.getSingleValueForName("Flags");
		if (tmp != null)
		{
			flags = Integer.valueOf(tmp);
		}

		// 8 = custom preview flag
		boolean hasCustomPreview = ((flags & 8) != 0);

		// Preset so that, when processFile throws, the asset is still reported as partial whenever
		// the caller asked for partial cataloging. The exception itself is only logged.
		boolean wasPartiallyCataloged = false;
		if (scanImage)
		{
			if (hasCustomPreview && (false == dontOverwriteCustomPreview))
			{
				// Clearing bit 8 lets this scan regenerate the thumbnail and treats the asset as
				// no longer having a custom preview.
				flags &= ~8;
				asset.setAttributeValue("Flags", flags);
				hasCustomPreview = false;
			}

			if (false == hasCustomPreview)
			{
				wasPartiallyCataloged = partiallyCatalogUnreadableFiles;
				try
				{
					wasPartiallyCataloged = processFile(asset, createTempPreviewIfNeeded, createPreviewOnly, partiallyCatalogUnreadableFiles, false);
				}
				catch (Exception e)
				{
					// don't throw the exception if it's just a file that we can't read metadata from
					PortfolioLog.error("Catalog.processFile failed", e);
				}
			}
			else
			{
				// With a custom preview kept, only a metadata pass runs and its failures are
				// ignored, so the stored thumbnail and disk preview stay untouched.
				try
				{
					processFile(asset, false, false, false, true);
				}
				catch (Exception e)
				{
				}
				asset.setAttributeValue("FullyCataloged", false);
			}
		}

		long now = new Date().getTime();
		PortfolioLog.debug("UpdateAssetById: Media processing: " + (now - timeRef));
		timeRef = now;

		// Defaults are filled only on the first full scan, after extraction, so they never replace
		// extracted values.
		if (scanImage && (false == createPreviewOnly) && initialProcessing)
		{
			processDefaultValues(asset);
		}

		if (scanImage && (false == createPreviewOnly))
		{
			asset.setAttributeValue("PlaceHolder", false);
		}

		List<MultiValuedAttribute> nonEsAttributes = new ArrayList<MultiValuedAttribute>();

		// The AutoSync user, in any letter case, saves with refresh off; every other user saves
		// with refresh on.
		boolean refresh = !("autosync".equals(username.toLowerCase()));

		nonEsAttributes = ElasticSearchServer.saveAsset(asset, catalogId, nameMapFieldDefinition, refresh);
		if (false == nonEsAttributes.isEmpty())
		{
			try
			{
				Asset tmp1 = null;
				tmp1 = new Asset();
				tmp1.setAssetId(asset.getAssetId());
				tmp1.setAttributes(nonEsAttributes.toArray(new MultiValuedAttribute[0]));
				new dalveza.portfolio.server.db.DB.UpdateAssetTransaction(catalogId, tmp1).execute();
			}
			catch (Exception e)
			{
				throw DamEspException.damEspExceptionForException(e);
			}
			finally
			{
				DB.clearHandle();
			}
		}

		now = new Date().getTime();
		PortfolioLog.debug("UpdateFile: Post-scan processing: " + (now - timeRef) + ". wasPartiallyCataloged = " + wasPartiallyCataloged);

		// Partial cataloging is reported before the modification check, so a file that is both
		// partial and modified yields a processingError retry.
		if (wasPartiallyCataloged)
		{
			throw new RetryException(asset.getAssetId(), "updateAsset: partially cataloged [" + asset.getSingleValueForName("Path") + "]", RetryException.ExceptionType.processingError);
		}

		// Any difference counts, including an older time. The value was captured before
		// processing, so an edit during the media request makes it differ.
		if (fileToProcess.lastModified() != originalModifiedTime)
		{
			throw new RetryException(asset.getAssetId(), "updateAsset: file modified during processing [" + asset.getSingleValueForName("Path") + "]", RetryException.ExceptionType.fileModified);
		}
	}

	String nativePreviewPath = null;
	boolean usingTempPreviews = false;

	/**
	 * Maps colorspace names from the general-info component to stored color-mode numbers. Unknown
	 * names yield 0, which processFile does not store.
	 */
	static Map<String, Integer> stringMapToColorModel = null;

	// translate the colorspace name in a MediaProcessingResponse to the color model value
	static
	{
		stringMapToColorModel = new HashMap<String, Integer>();
		stringMapToColorModel.put("BlackWhite", 1);
		stringMapToColorModel.put("Grayscale", 2);
		stringMapToColorModel.put("RGB", 3);
		stringMapToColorModel.put("CMYK", 4);
		stringMapToColorModel.put("YUV", 5);
		stringMapToColorModel.put("LAB", 6);
		stringMapToColorModel.put("YCCK", 7);
		stringMapToColorModel.put("CFA", 8);
		stringMapToColorModel.put("Linear", 9);
	}

	static int stringToColorModel(String s)
	{
		Integer t = stringMapToColorModel.get(s);
		if (t != null)
		{
			return t;
		}
		return 0;
	}

	static void resolveIptcEncoding(List<Metadata> xmpMetadata, List<Metadata> iptcMetadata)
	{
		// nothing to do
	}

	/**
	 * Reads the asset's Path, sends one request and copies the results onto the asset.
	 * metadataOnly skips the thumbnail, corrupt-file marking and disk preview. The return value
	 * tells updateAsset whether the file counts as partially cataloged.
	 */
	private boolean processFile(Asset asset, boolean createTempPreviewIfNeeded, boolean createPreviewOnly, boolean partiallyCatalogUnreadableFiles, boolean metadataOnly) throws Exception
	{
		boolean makePreview = false;
		boolean wasPartiallyCataloged = false;
		MediaProcessingResponse response = null;
		String path = asset.getSingleValueForName("Path");
		if (path == null)
		{
			throw new Exception("Path attribute of asset may not be null");
		}

		if (metadataOnly)
		{
			MediaProcessingRequest request = generateCatalogingRequest(path, false, false == createPreviewOnly, false);
			response = MediaProcessor.sendRequest(request);
		}
		else
		{
			// A preview is requested when disk previews are enabled or a temporary one is
			// requested, subject to the diskPreviewInfo check in generateCatalogingRequest.
			if (((diskPreviewInfo != null) && diskPreviewInfo.isDiskPreviewsEnabled()) || createTempPreviewIfNeeded)
			{
				makePreview = true;
			}
			MediaProcessingRequest request = generateCatalogingRequest(path, makePreview, false == createPreviewOnly, false);
			response = MediaProcessor.sendRequest(request);

			// Skipped only when the response is icon-only and the call is preview-only, so a
			// preview-only call that does render still updates the thumbnail.
			if ((false == response.getIconOnly()) || (false == createPreviewOnly))
			{
				MediaProcessingResponse.Component comp = response.getComponent(kComponent_Thumbnail);
				if ((comp != null) && (comp.content != null) && (comp.content.length > 0))
				{
					asset.setAttributeValue("Thumbnail", Base64.encodeBytes(comp.content));
					asset.setAttributeValue("Thumbnail Size", options.getThumbnailSize());
				}

				// Icon-only output for an extension MediaTypes supports means the file could not
				// be read. It is then either marked for retry or flagged corrupt, while an
				// unsupported extension leaves CorruptFile as it was.
				if (response.getIconOnly())
				{
					String extension = (new PortfolioPath(path)).getExtension();
					if (MediaTypes.isExtensionSupported(extension))
					{
						if (partiallyCatalogUnreadableFiles)
						{
							wasPartiallyCataloged = true;
						}
						else
						{
							asset.setAttributeValue("CorruptFile", true);
						}
					}
				}
				else
				{
					asset.setAttributeValue("CorruptFile", false);
				}

				asset.setAttributeValue("FullyCataloged", wasPartiallyCataloged);
			}

			// The disk preview is written whenever the response has one, including preview-only
			// calls.
			MediaProcessingResponse.Component comp = response.getComponent(kComponent_Disk_Preview);
			if ((comp != null) && (comp.content != null) && (comp.content.length > 0))
			{
				long asset_id = Long.valueOf(asset.getAssetId());
				File previewFile = PreviewUtils.getStillPreviewFileForRid(asset_id, nativePreviewPath);
				(new File((new PortfolioPath(previewFile.getAbsolutePath())).getParent().toString())).mkdirs();
				previewFile.createNewFile();

				OutputStream os = new FileOutputStream(previewFile);
				os.write(comp.content);
				os.close();
			}
		}

		// Resolutions are stored only when non-zero, while width, height and page count are always
		// copied from the parsed info.
		MediaProcessingResponse.Component infocomp = response.getComponent(kComponent_GeneralInfo);
		if (infocomp != null)
		{
			GeneralInfo info = new GeneralInfo();
			info.fromXml(infocomp.text);
			int colormodel = stringToColorModel(info.colorspace);
			if ((colormodel > 0) && (colormodel < 99))
			{
				asset.setAttributeValue("Color Mode", colormodel);
			}
			if (info.hres != 0)
			{
				asset.setAttributeValue("Horizontal Resolution", String.valueOf(info.hres));
			}

			if (info.vres != 0)
			{
				asset.setAttributeValue("Vertical Resolution", String.valueOf(info.vres));
			}
			asset.setAttributeValue("Width", info.width);
			asset.setAttributeValue("Height", info.height);
			asset.setAttributeValue("MultipageCount", info.nimages);
		}

		// Source order sets precedence: IPTC, EXIF, Office, movie, then XMP. Existing values go in
		// first. For a single-valued field mapped from both IPTC and XMP, the XMP value therefore
		// replaces the IPTC one, which replaced the stored one.
		if ((false == createPreviewOnly) && options.getExtractMetadata())
		{
			List<Metadata> metadataList = new ArrayList<Metadata>();
			List<Metadata> iptcMetadata = new ArrayList<Metadata>();
			List<Metadata> xmpMetadata = new ArrayList<Metadata>();
			MediaProcessingResponse.Component iptccomp = response.getComponent(kComponent_Iptc);
			if (iptccomp != null)
			{
				response.getIptcMetadata(iptccomp.text, iptcMetadata);
			}
			MediaProcessingResponse.Component xmpcomp = response.getComponent(kComponent_Xmp);
			if (xmpcomp != null)
			{
				response.getXmpMetadata(xmpcomp.text, xmpMetadata);
			}

			resolveIptcEncoding(xmpMetadata, iptcMetadata);

			metadataList.addAll(iptcMetadata);

			MediaProcessingResponse.Component exifcomp = response.getComponent(kComponent_Exif);
			if (exifcomp != null)
			{
				response.getExifMetadata(exifcomp.text, metadataList);
			}
			MediaProcessingResponse.Component officecomp = response.getComponent(kComponent_MsOfficeMetadata);
			if (officecomp != null)
			{
				response.getOfficeMetadata(officecomp.text, metadataList);
			}
			MediaProcessingResponse.Component moviecomp = response.getComponent(kComponent_MovieMetadata);
			if (moviecomp != null)
			{
				response.getMovieMetadata(moviecomp.text, metadataList);
			}

			metadataList.addAll(xmpMetadata);

			// Existing attributes are loaded first. Any whose name has no field definition is
			// skipped and is not restored after the asset's attributes are cleared below.
			ValueMap valueMap = new ValueMap();

			// put existing values into the valueMap
			for (MultiValuedAttribute mva : asset.getAttributes())
			{
				FieldDefinition fd = nameMapFieldDefinition.get(mva.getName());
				if (fd == null)
				{
					continue;
				}

				Set<String> predefinedValues = predefinedValueSets.get(fd.getSystemName());
				String[] values = mva.getValues();
				// 4 = URL field, stored as tab-separated pair
				if (fd.getType() == 4)
				{
					// A URL field's two stored values are joined with a tab so UrlValueSet can
					// split them again; a single value is passed on alone.
					String v = null;
					if (values.length >= 1)
					{
						v = values[0];
					}
					if (values.length >= 2)
					{
						v += '\t';
						v += values[1];
					}
					if (v != null)
					{
						valueMap.addValue(v, fd, predefinedValues);
					}
				}
				else
				{
					valueMap.addValues(Arrays.asList(values), fd, predefinedValues);
				}
			}

			// Document text is indexed only inside the extraction block, so it also needs metadata
			// extraction enabled. Passing null as the predefined list lifts any restriction on
			// that field.
			if ((false == createPreviewOnly) && options.getIndexDocumentText())
			{
				MediaProcessingResponse.Component comp = response.getComponent(kComponent_DocText);
				if ((comp != null) && (comp.text != null))
				{
					valueMap.addValue(comp.text, nameMapFieldDefinition.get("Document Text"), null);
				}
			}

			// set extracted metadata into the asset
			asset.clearAttributes();
			// Attributes were just cleared, so the asset ends with exactly what valueMap holds.
			// Labels without a mapping are retried with "xap" rewritten to "xmp" and otherwise
			// skipped.
			for (Metadata m : metadataList)
			{
				// get the field definitions for the metadata label
				Set<MetadataMapping> mappingSet = labelMapMetadataMapping.get(m.name);
				if (mappingSet == null)
				{
					if (m.name.startsWith("xap"))
					{
						mappingSet = labelMapMetadataMapping.get(changeXmpLabel("xap", "xmp", m.name));
					}
					if (mappingSet == null)
					{
						continue;
					}
				}

				for (MetadataMapping mapping : mappingSet)
				{
					FieldDefinition fieldDefinition = idMapFieldDefinition.get(mapping.getFieldDefinitionId());
					if (fieldDefinition == null)
					{
						continue;
					}

					Set<String> predefinedValues = predefinedValueSets.get(fieldDefinition.getSystemName());
					String value = null;
					try
					{
						// Rationals go to integer fields (type 0) as their raw text, to other
						// fields as a double. Date strings have all whitespace removed, and one
						// that fails to parse skips only this mapping via continue. Strings longer
						// than a positive max length are cut, so with a max of 10 a 15-character
						// value keeps its first 10.
						switch (m.getType())
						{
							case rational:
								// 0 = integer field
								if (fieldDefinition.getType() == 0)
								{
									value = m.getValue().toString();
								}
								else
								{
									value = String.valueOf(m.asDouble());
								}
								break;
							case date_string:
								value = m.getValue().toString().replaceAll("\\s+", "");
								Date d = DateUtils.stringToDate2(value, false);
								if (d == null)
								{
									continue;
								}
								value = DateUtils.dateToString(d, true);
								break;
							case date:
								value = DateUtils.dateToString((Date)m.getValue(), true);
								break;
							case string:
								value = m.getValue().toString();
								if(fieldDefinition.getMaxLength() > 0 && value.length() > fieldDefinition.getMaxLength())
								{
									value = value.substring(0, fieldDefinition.getMaxLength());
								}
								break;
							default:
								value = m.getValue().toString();
								break;
						}

						valueMap.addValue(value, fieldDefinition, predefinedValues);
					}
					catch (Exception e)
					{
						// A conversion failure is logged and affects only this mapping; the
						// remaining mappings and metadata items still run.
						PortfolioLog.error("Error assigning metadata value '" + m.value + "' to field " + fieldDefinition.getSystemName(),e);
					}
				}
			}

			// Replaces the asset's attributes with the merged, formatted and filtered values.
			asset.setAttributes(valueMap.toMultiValuedAttributeArray());
		}

		return wasPartiallyCataloged;
	}

	/**
	 * Returns the whole phrase plus, when keyword parsing is on, each space-separated word. "red
	 * barn door" gives {red barn door, red, barn, door}: each pass takes text before the first
	 * space and trims the rest, so repeated spaces add no empty words.
	 */
	private Collection<String> makeKeywordCollection(String kw)
	{
		Set<String> result = new HashSet<String>();

		result.add(kw);
		if (options.getParseKeywords())
		{
			for (;;)
			{
				int pos = kw.indexOf(' ');
				if (pos < 0)
				{
					break;
				}
				String k = kw.substring(0, pos);
				kw = kw.substring(pos).trim();
				k = k.trim();
				if (k.length() > 0)
				{
					result.add(k);
				}
			}
			if (kw.length() > 0)
			{
				result.add(kw);
			}
			return result;
		}
		else
			return result;
	}

	/**
	 * Phrases are split into words only when separatePhrasesIntoKeywords is set, which
	 * updateSettingsForChangesToConfiguration leaves untouched.
	 */
	private void addKeyword(String kw, Collection<String> keywords)
	{
		kw = kw.trim();
		if (separatePhrasesIntoKeywords)
		{
			keywords.addAll(makeKeywordCollection(kw));
		}
		else
		{
			keywords.add(kw);
		}
	}

	/**
	 * Derives path, name, directory (parent plus separator), extension and volume attributes,
	 * builds keywords from the enabled parts of the path, then fills file properties. Throws on an
	 * invalid path before changing the asset.
	 */
	private void setupAsset(Asset asset, String path, boolean scanImage) throws Exception
	{
		PortfolioPath ppath = new PortfolioPath(path);

		if (PortfolioPath.PathType.Invalid == ppath.getType())
		{
			throw new Exception("bad path: " + path);
		}

		asset.setAttributeValue("Path", path);
		asset.setAttributeValue("Filename", ppath.getName());
		asset.setAttributeValue("Directory Path", ppath.getParent().toString() + ppath.getSeparator());	

		asset.setAttributeValue("Extension Win", ppath.getExtension());

		PortfolioPath volume = ppath.getVolume();
		asset.setAttributeValue("Volume", volume.getName());

		// Add to default keywords.
		Set<String> keywords = new HashSet<String>();
		if (includeFilenameInKeywords)
		{
			addKeyword(ppath.getName(), keywords);
		}
		PortfolioPath parent = ppath.getParent();
		// Walks from the parent toward the volume and adds the folders in between, excluding both.
		// For Vol/A/B/C/file the loop adds B and A, while C is added only by the parent switch and
		// Vol by the volume switch.
		if (includePathInKeywords)
		{
			PortfolioPath tmp = parent;
			while (false == volume.equals(tmp))
			{
				if (tmp != parent)
				{
					addKeyword(tmp.getName(), keywords);
				}
				tmp = tmp.getParent();
			}
		}

		if (includeParentInKeywords)
		{
			addKeyword(parent.getName(), keywords);
		}

		if (includeVolumeInKeywords)
		{
			addKeyword(volume.getName(), keywords);
		}

		if (includeServerInKeywords)
		{
			String server = volume.getServer();
			if (server != null)
			{
				addKeyword(server, keywords);
			}
		}

		String[] existingKeywords = asset.getMultiValuesForName("Keywords");
		// Existing keywords are merged with the new ones and deduplicated through a HashSet, which
		// is case-sensitive and drops order. With no existing keywords, ArrayUtils.addAll returns
		// a copy of the new array.
		String[] mergedKeywords = (String[])(String[])
				ArrayUtils.addAll(existingKeywords, keywords.toArray(new String[0]));
		Set<String> tmp = new HashSet<String>(Arrays.asList(mergedKeywords));
		String[] uniqueKeywords = tmp.toArray(new String[tmp.size()]);
		asset.setValuesForName("Keywords", uniqueKeywords);

		setupBasicFileProperties(asset, path, scanImage);
	}

	/**
	 * Uses the modification time captured by ensureOriginalModifiedTime, not a fresh read. Last
	 * Modified is written only when setModified is true, while Cataloged and Cataloged By are set
	 * only when Cataloged is absent. Last Updated and Updated By change on every call.
	 */
	private void setupBasicFileProperties(Asset asset, String path, boolean setModified) throws Exception
	{
		ensureOriginalModifiedTime(path);

		Date modified = new Date(originalModifiedTime);
		long filesize = fileToProcess.length();

		java.nio.file.attribute.BasicFileAttributes attrs =
			java.nio.file.Files.readAttributes
			(
				java.nio.file.Paths.get(fileToProcess.getAbsolutePath()),
				java.nio.file.attribute.BasicFileAttributes.class
			);

		java.nio.file.attribute.FileTime t = attrs.creationTime();
		if (null != t)
		{
			Date created = new Date(t.toMillis());

			asset.setAttributeValue("Created", DateUtils.dateToString(created, false));
		}

		if (setModified)
		{
			asset.setAttributeValue("Last Modified", DateUtils.dateToString(modified, false));
		}

		asset.setAttributeValue("File Size", String.valueOf(filesize));

		String now = DateUtils.dateToString(new Date(), false);

		Boolean notCataloged = (null == asset.getSingleValueForName("Cataloged"));

		if (notCataloged)
		{
			asset.setAttributeValue("Cataloged", now);
			asset.setAttributeValue("Cataloged By", username);
		}

		asset.setAttributeValue("Last Updated", now);
		asset.setAttributeValue("Updated By", username);
	}

	public FieldDefinition getFieldDefinitionForId(String id)
	{
		FieldDefinition result = null;

		if (idMapFieldDefinition != null)
		{
			result = idMapFieldDefinition.get(id);
		}

		return result;
	}


	public File getFileToProcess()
	{
		return fileToProcess;
	}

	public long getOriginalModifiedTime()
	{
		return originalModifiedTime;
	}

	/**
	 * Keeps a stack of idle catalogers per catalog, guarded by the class lock. A cataloger is
	 * removed from the stack while in use, so only one caller holds it at a time.
	 */
	public static class Pool
	{
		private static Map<String, List<Cataloger>> catalogToCatalogerList = new HashMap<String, List<Cataloger>>();
		
		/**
		 * Reuses the most recently returned instance after refreshing any changed settings.
		 * Otherwise it creates one and runs the full initialization, so callers always receive a
		 * ready cataloger.
		 */
		public static synchronized Cataloger catalogerForCatalog(String catalogId) throws Exception
		{
			Cataloger result = null;
			
			List<Cataloger> catalogers = catalogToCatalogerList.get(catalogId);
			if (catalogers == null)
			{
				catalogers = new ArrayList<Cataloger>();
				catalogToCatalogerList.put(catalogId, catalogers);
			}
			
			int poolSize = catalogers.size();
			if (poolSize > 0)
			{
				result = catalogers.remove(poolSize - 1);
				result.updateSettingsForChangesToConfiguration();				
			}
			else
			{
				result = new Cataloger(catalogId, ServiceUtils.getAssetFacade());
				result.initializeCataloging(0, null, 0);
			}
			
			return result;
		}
		
		/**
		 * Clears the per-file state so the next checkout captures its own file. The list exists
		 * because catalogerForCatalog created it when handing this instance out.
		 */
		public static synchronized void returnCataloger(Cataloger cataloger)
		{
			cataloger.fileToProcess = null;
			cataloger.originalModifiedTime = 0;
			
			List<Cataloger> catalogers = catalogToCatalogerList.get(cataloger.catalogId);
			if (catalogers != null)
			{
				catalogers.add(cataloger);
			}
		}
	}

	/**
	 * Last seen change-status numbers for each cached setting. Starting at -1 forces the first
	 * refresh unless the catalog's current number is also -1.
	 */
	private long catalogingOptionsCn = -1;
	private long pathExclusionsCn = -1;
	private long metadataMappingsCn = -1;
	private long previewInfoCn = -1;
	private long fieldDefinitionsCn = -1;

	/**
	 * Compares each cached setting's change number with the catalog's current one and reloads only
	 * the settings that moved, then records the new number, so repeated checkouts avoid needless
	 * facade calls.
	 */
	private void updateSettingsForChangesToConfiguration() throws Exception
	{
		TemporaryCacheManager.CatalogInfo info = TemporaryCacheManager.getCachedCatalogInfo(catalogId);

		Long currentFieldDefsCn = (Long) info.getChangeStatusNumbers().get(ChangeStatusType.fieldDefsModified);
		if (fieldDefinitionsCn != currentFieldDefsCn)
		{
			refreshFieldDefinitions();
			fieldDefinitionsCn = currentFieldDefsCn;
		}

		Long currentPreviewInfoCn = (Long) info.getChangeStatusNumbers().get(ChangeStatusType.diskPreviewInfoModified);
		if (previewInfoCn != currentPreviewInfoCn)
		{
			refreshDiskPreviewInfo();
			previewInfoCn = currentPreviewInfoCn;
		}

		Long optionsCn = (Long) info.getChangeStatusNumbers().get(ChangeStatusType.catalogingOptionsModified);
		if (catalogingOptionsCn != optionsCn)
		{
			CatalogingOptions catalogingOptions = assetFacade.getCatalogingOptions(catalogId);
			if (catalogingOptions == null)
			{
				catalogingOptions = new CatalogingOptions();
			}
			options = catalogingOptions;

			// bit flags: 1 = filename, 2 = parent folder, 4 = full path, 8 = volume, 0x10 = server
			long pathInKeywordsFlags = catalogingOptions.getKeywordsFromPathStyle();
			// For example, flags 13 (1 + 4 + 8) enable filename, full path and volume keywords and
			// disable parent folder and server.
			includeFilenameInKeywords = ((pathInKeywordsFlags & 1L) != 0);
			includeParentInKeywords = ((pathInKeywordsFlags & 2L) != 0);
			includePathInKeywords = ((pathInKeywordsFlags & 4L) != 0);
			includeVolumeInKeywords = ((pathInKeywordsFlags & 8L) != 0);
			includeServerInKeywords = ((pathInKeywordsFlags & 0x10L) != 0);

			catalogingOptionsCn = optionsCn;
		}

		Long exclusionsCn = (Long) info.getChangeStatusNumbers().get(ChangeStatusType.pathExclusionsModified);
		if (pathExclusionsCn != exclusionsCn)
		{
			exclusionInfo = assetFacade.getExclusionInfo(catalogId);
			pathExclusionsCn = exclusionsCn;
		}

		Long mappingsCn = (Long) info.getChangeStatusNumbers().get(ChangeStatusType.metadataMappingsModified);
		if (metadataMappingsCn != mappingsCn)
		{
			labelMapMetadataMapping = getExtractMappings();
			metadataMappingsCn = mappingsCn;
		}
	}
}
