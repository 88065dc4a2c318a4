/*
 * Renders FreeMarker templates over a list of asset ids and writes UTF-8 output to a caller's
 * stream. processAssetList puts the asset list, the context itself and any extra params into the
 * data model, then stores the processing environment on the context before running the template.
 * While rendering, the template calls back into AssetListContext to page through assets, fetch
 * their attributes from Elasticsearch and write JPEG image files into a temporary folder. Asset
 * holds one asset's attribute values keyed by field name, and its contact-sheet accessors format
 * those values using the context's field definitions and locale.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.mediaprocessing.MediaProcessingRequest;
import dalveza.portfolio.server.mediaprocessing.MediaProcessingResponse;
import dalveza.portfolio.server.mediaprocessing.MediaProcessor;
import dalveza.portfolio.server.mediaprocessing.Parameter;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PreviewUtils;

import freemarker.core.Environment;
import freemarker.ext.beans.BeansWrapper;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateHashModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FreemarkerInterface
{
	public static final String CONTACT_SHEET_TEMPLATE = "ContactSheet.ftl";

	/**
	 * Shared by every call: templates load from the classpath relative to this class, use
	 * square-bracket tags, and Java objects are exposed through BeansWrapper so templates can call
	 * public methods such as pageOfAssets.
	 */
	private static final Configuration FREEMARKER_CONFIG = new Configuration();

	static
	{
		FREEMARKER_CONFIG.setClassForTemplateLoading(FreemarkerInterface.class, "");
		FREEMARKER_CONFIG.setTagSyntax(Configuration.SQUARE_BRACKET_TAG_SYNTAX); // [] syntax
		FREEMARKER_CONFIG.setObjectWrapper(new BeansWrapper());
	}

	public static void processAssetList(String template, AssetListContext context, OutputStream os) throws Exception
	{
		Map<String, Object> params = new HashMap<>();
		params.put("assetList", context.assetList);
		Template temp = FREEMARKER_CONFIG.getTemplate(template);
		temp.setLocale(Locale.US);
		params.put("context", context);
		// Added last, so entries in context.params replace "assetList" or "context" if they use
		// those keys.
		params.putAll(context.params);

		try (Writer out = new OutputStreamWriter(os, "UTF-8"))
		{
			Environment env = temp.createProcessingEnvironment(params, out);
			// Must be stored before process(), because createImageSource reads image specs from
			// this environment's global variables during rendering.
			context.freemarkerEnv = env;
			env.process();
		}
	}

	/**
	 * Before rendering, catalogInfo, assetList, temporaryFolder and db must be set for paging and
	 * image generation to work; freemarkerEnv is filled in by processAssetList.
	 */
	public static class AssetListContext
	{
		public TemporaryCacheManager.CatalogInfo catalogInfo;

		public List<String> assetList;
		Environment freemarkerEnv;
		public File temporaryFolder;
		public Map<String, Object> params = new HashMap<>();
		/**
		 * Offset in hours, added to dates that a field definition marks for local-time display.
		 */
		int timezoneOffset = 0;
		String locale = "en";
		Map<String, FieldDefinition> fieldDefMap = new HashMap<>();
		Map<String, String> localizedFieldNames = new HashMap<>();
		DB db;

		/**
		 * Falls back to the given name when no localized name is mapped for it.
		 */
		public String localizedFieldName(String s)
		{
			String localized = localizedFieldNames.get(s);
			return localized == null ? s : localized;
		}

		public AssetListContext()
		{
		}

		public String createImageSource(Asset asset)
		{
			return createImageSource(asset, "defaultImageSpec");
		}

		/**
		 * Returns an empty string when the asset is a placeholder past the end of the list, and
		 * also on any failure, which is logged. imageSpec names a global hash in the template that
		 * supplies max-width and max-height. A stored still preview is used when it exists;
		 * otherwise thumbnail bytes come from the database.
		 */
		public String createImageSource(Asset asset, String imageSpec)
		{
			TemplateHashModel globals = freemarkerEnv.getGlobalVariables();
			String result = "";
			try
			{
				TemplateHashModel model = (TemplateHashModel)globals.get(imageSpec);
				// Placeholder assets from pageOfAssets have globalIndex at or beyond the list
				// size, so they get no image.
				if (asset.globalIndex < assetList.size())
				{
					MediaProcessingRequest mpr = null;
					File preview = catalogInfo.basePreviewPath == null ? null : PreviewUtils.getStillPreviewFileForRid(Long.valueOf(asset.id).longValue(), catalogInfo.basePreviewPath);
					if (preview != null && preview.exists())
					{
						mpr = new MediaProcessingRequest(preview.getAbsolutePath());
					}
					else
					{
						Set<String> assetIds = new HashSet<>();
						assetIds.add(asset.id);
						Map<String, byte[]> thumbs = db.getThumbnails(catalogInfo.internalId, assetIds);
						byte[] thumbnailData = thumbs.get(asset.id);
						if (thumbnailData == null)
						{
							throw new Exception("unable to retrieve thumbnail data for asset id " + asset.id);
						}
						mpr = new MediaProcessingRequest(thumbnailData, "jpg");
					}

					MediaProcessingRequest.Component comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Derivative);
					comp.setParameter(Parameter.DerivativeFormat, "JPEG");
					comp.setParameter(Parameter.Colorspace, "RGB");
					comp.setParameter(Parameter.MaxDimensionX, model.get("max-width"));
					comp.setParameter(Parameter.MaxDimensionY, model.get("max-height"));
					comp.setParameter(Parameter.SaveMetadata, false);
					comp.setParameter(Parameter.JpegQuality, 92);
					comp.setParameter(Parameter.Resolution, 72);
					mpr.addComponent("x", comp);
					MediaProcessingResponse response = MediaProcessor.sendRequest(mpr);
					MediaProcessingResponse.Component img = response.getComponent("x");
					// The file is named by globalIndex, so asset index 3 gives img3.jpg and a
					// result of "<{{base}}>img3.jpg". Rendering the same index twice overwrites
					// that file.
					File f = new File(temporaryFolder.getAbsolutePath() + File.separator + "img" + asset.globalIndex + ".jpg");
					try (OutputStream os = new FileOutputStream(f))
					{
						os.write(img.content);
					}
					result = "<{{base}}>" + f.getName();
				}
			}
			catch (Exception e)
			{
				PortfolioLog.error("Failed generating image source.", e);
			}
			return result;
		}

		/**
		 * Always returns pageSize entries unless index is already past the end, in which case it
		 * returns an empty array. For example, with 5 assets, index 3 and pageSize 4, the result
		 * is assets 3 and 4 followed by placeholders with globalIndex 5 and 6.
		 */
		public Asset[] pageOfAssets(int index, int pageSize)
		{
			if (index >= assetList.size())
			{
				return new Asset[0];
			}

			Asset[] result = new Asset[pageSize];
			for (int i = 0; i < pageSize; i++)
			{
				int globalIndex = i + index;
				if (index + i < assetList.size())
				{
					result[i] = getAsset(catalogInfo.catalogGuid, assetList.get(globalIndex), globalIndex);
				}
				else
				{
					// This is a placeholder for an asset index that goes beyond the end of the asset list.
					// It lets the template writer know when the asset list has "ended", which is important
					// in some design situations.
					result[i] = new Asset();
					result[i].globalIndex = globalIndex;
				}
			}

			return result;
		}

		/**
		 * A null or empty catalogGuid yields an asset with only its id and index. Lookup errors
		 * are logged, leaving properties empty rather than failing the render.
		 */
		public Asset getAsset(String catalogGuid, String id, int globalIndex)
		{
			Asset result = new Asset();
			result.id = id;
			result.globalIndex = globalIndex;
			result.properties = new HashMap<>();
			try
			{
				if (catalogGuid != null && !catalogGuid.isEmpty())
				{
					dalveza.portfolio.server.dto.Asset assetDto = ElasticSearchServer.getAssetById(catalogGuid, id, null);
					if (assetDto.getAttributes() != null)
					{
						for (MultiValuedAttribute mva : assetDto.getAttributes())
						{
							result.properties.put(mva.getName(), mva.getValues());
						}
					}
				}
			}
			catch (Exception e)
			{
				PortfolioLog.error("Unable to retrieve asset.", e);
			}

			return result;
		}

		/**
		 * Works in place: the given array is modified and returned. Null or empty input is
		 * returned unchanged. Type 0 values are sorted case-insensitively, so {"b","A"} becomes
		 * {"A","b"}. Type 3 values are formatted as dates, and all other types go through the file
		 * size and color mode decoration.
		 */
		protected String[] formatForContactSheet(String[] fieldValues, FieldDefinition fieldDef) throws Exception
		{
			if (null == fieldValues || fieldValues.length == 0)
			{
				return fieldValues;
			}
			boolean isDateField = (fieldDef.getType() == 3);
			boolean shouldSort = (fieldDef.getType() == 0);
			if (fieldValues.length > 1 && shouldSort)
			{
				Arrays.sort(fieldValues,  String.CASE_INSENSITIVE_ORDER);
			}

			for (int x = 0; x < fieldValues.length; x++)
			{
				String value = fieldValues[x];
				fieldValues[x] = isDateField ? formatDateForLocale(value, fieldDef) : formatTypeSpecificDecoration(value, fieldDef);
			}
			return fieldValues;
		}

		protected FieldDefinition getFieldDefinition(String name)
		{
			return fieldDefMap.get(name);
		}

		/**
		 * Convert filesize and color mode values into a localized human readable form.  The logic can
		 * be conditional based on the parameter supplied.
		 *
		 * @param s
		 *            String value for fieldDef
		 * @param fieldDef
		 *            definition dictating format logic
		 * @return converted version of s.
		 * @throws Exception
		 */
		private String formatTypeSpecificDecoration(String s, FieldDefinition fieldDef) throws Exception
		{
			String result = s;
			// Matching is case-insensitive on the system name. Fields other than file size and
			// color mode pass through unchanged.
			if (fieldDef.getSystemName().toLowerCase().equals("file size"))
			{
				result = FileUtils.formatFilesize(result);
			}
			else if (fieldDef.getSystemName().toLowerCase().equals("color mode"))
			{
				int colorCode = 0;
				try
				{
					colorCode = Integer.parseInt(s);
				}
				catch (NumberFormatException e)
				{
					// A non-numeric color mode aborts formatting of the whole value list with this
					// exception.
					throw new IllegalArgumentException("got invalid value for color code");
				}
				result = DamConstants.ColorMode.getLocalizedLabelForColorMode(colorCode, locale);
			}
			return result;
		}

		/**
		 * Create a pre-defined localized date format for the UI, based on user locale. Allows values to be optionally rendered for users live in their locale.
		 *
		 * @param dateString
		 *            date value
		 * @param fieldDef
		 *            definition dictating format logic.
		 * @return formatted date value
		 * @throws Exception
		 */
		private String formatDateForLocale(String dateString, FieldDefinition fieldDef) throws Exception
		{
			String result = "";
			boolean showTime = fieldDef.getShowTime();
			boolean showInLocalTime = FieldDefinition.dateTimeFieldsToShowLocalTime().contains(fieldDef.getSystemName());
			boolean showSeconds = FieldDefinition.dateTimeFieldsThatShowSeconds().contains(fieldDef.getSystemName());

			Date date = DateUtils.stringToDate(dateString);
			SimpleDateFormat sdf = DateUtils.getDateFormatterForLocale(locale, showTime, showSeconds, showInLocalTime);
			// If no formatter is available for the locale, the date comes back as an empty string.
			if (null != sdf)
			{
				if (showInLocalTime)
				{
					// Turn the date into the user's local timezone
					long gmtDate = date.getTime() + (timezoneOffset * 60 * 60 * 1000);
					result = sdf.format(gmtDate);
				}
				else
				{
					result = sdf.format(date);
				}
			}
			return result;
		}
	}

	public static class Asset
	{
		/**
		 * Left null for placeholder assets, which multiValuedProperty treats as having no values.
		 */
		private Map<String, String[]> properties;
		private String id;
		int globalIndex;

		public String getId()
		{
			return id;
		}

		public String[] multiValuedPropertyForContactSheet(String name, AssetListContext context) throws Exception
		{
			FieldDefinition fieldDef = context.getFieldDefinition(name);
			if (fieldDef == null)
			{
				throw new Exception("field definition for " + name + " not found.");
			}

			// Copied so that sorting and formatting do not reorder or overwrite the stored values,
			// which multiValuedProperty returns by reference.
			String[] unformatted = multiValuedProperty(name);
			String[] result = Arrays.copyOf(unformatted, unformatted.length);
			return context.formatForContactSheet(result, fieldDef);
		}

		public String[] multiValuedProperty(String name)
		{
			String[] defaultValues = new String[0];
			if (properties == null)
			{
				return defaultValues;
			}
			String[] values = properties.get(name);
			if (values == null)
			{
				return defaultValues;
			}
			return values;
		}

		public String propertyForContactSheet(String name, AssetListContext context) throws Exception
		{
			String[] values = multiValuedPropertyForContactSheet(name, context);
			if (values.length == 0)
			{
				return "";
			}
			return values[0];
		}

		/**
		 * Gives the first raw value, or an empty string when the property is missing.
		 */
		public String property(String name)
		{
			String[] values = multiValuedProperty(name);
			if (values.length == 0)
			{
				return "";
			}
			return values[0];
		}
	}
}
