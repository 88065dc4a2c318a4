/*
 * Writes catalog metadata into media files as XMP. First the file's existing XMP is read back
 * through the media processor and parsed, or a fresh object is made if there is none. Then the
 * targeted properties are cleared and rewritten, using either an asset's embed mappings or a JSON
 * object of tag-to-value pairs. The result is serialized and sent back as a ModifyMetadata
 * request. Static tables shared by every call map struct names to their array kind and IPTC tags
 * to XMP tags, and the plist-based definition cache is built once on first use. Within one run,
 * each definition is cleared before it is added to, and a shared removedStructs set keeps a struct
 * from being wiped again once its first field has been written.
 */
package dalveza.portfolio.server.implementation;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPPathFactory;
import com.adobe.xmp.XMPSchemaRegistry;
import com.adobe.xmp.options.PropertyOptions;
import com.adobe.xmp.options.SerializeOptions;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.dto.MetadataType;
import dalveza.portfolio.server.dto.MultiValueType;
import dalveza.portfolio.server.dto.NamespaceDefinition;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.server.mediaprocessing.DetectFileFormat;
import dalveza.portfolio.server.mediaprocessing.MediaProcessingRequest;
import dalveza.portfolio.server.mediaprocessing.MediaProcessingResponse;
import dalveza.portfolio.server.mediaprocessing.MediaProcessor;
import dalveza.portfolio.server.mediaprocessing.Parameter;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioLog;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import xmlwise.Plist;

/**
 * Metadata embedder
 */
public class MetadataEmbedder
{
	/**
	 * Loads any custom metadata namespace definitions from the database and
	 * then register them to be included in embedded metadata.
	 */
	public static void initializeCustomNamespaces()
	{
		// Failure to read the definitions is only logged, so later embedding simply does not
		// recognise these prefixes.
		DB db = new DB();
		List<NamespaceDefinition> customNamespaceDefList = null;
		
		try {
			customNamespaceDefList = db.getCustomXmpNamespaceDefinitions();
		} catch (DamEspException e){
			PortfolioLog.warn("Unable to retrieve custom namespaces", e);
			return;
		}
		
		// A null list registers nothing; each definition is registered on its own, so one bad
		// entry does not stop the rest.
		if(customNamespaceDefList != null){
			
			// register each namespace definition
			for(NamespaceDefinition nsDef : customNamespaceDefList)
			{
				registerCustomNamespace(nsDef);
			}
		}
	}
	
	/**
	 * Register a namespace definition so that is can be used and recognized
	 * while embedding metadata or parsing XMP strings.
	 * @param namespace
	 */
	public static void registerCustomNamespace(NamespaceDefinition namespace) 
	{
		XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();
		try
		{
			// Registration goes into the process-wide XMP schema registry, which expandNamespace
			// later consults to turn a prefix into a namespace URI.
			registry.registerNamespace(namespace.getNamespace(), namespace.getPreferredAbbreviation());
		}
		catch (XMPException e)
		{
			PortfolioLog.warn("Unable to register custom XMP namespace", e);
		}
	}

	/**
	 * Returns true only when a metadata write was sent and reported success; every failure along
	 * the way throws instead.
	 */
	public boolean embed(String catalogId, String path, Asset asset, List<MetadataMapping> mappings) throws DamEspException
	{
		XMPMeta xmpObject = null;
		String xmpTemp = null;
		boolean bXMPchanged = false;
				
		// fetch those couple of components...
		xmpObject = composeXMPMetaObject(xmpObject, path);
		
		// fetch the current metadata mappings
		DB db = new DB();
		// Field definitions come keyed by id for the catalog's internal id, so each mapping's
		// field id can be resolved directly.
		Map<String, FieldDefinition> fieldDefs = db.getFieldDefinitionIdMap(
				TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId);
		Map<String, MetadataDefinition> metadataDefs = new HashMap<String, MetadataDefinition>();
		Map<String, MetadataDefinition> tagMapMetadataDef = new HashMap<String, MetadataDefinition>();
		try {
			// Two indexes are built over the same definitions: one by id for mappings, one by tag
			// for resolving IPTC-to-XMP equivalents; if two definitions share a tag, the later one
			// wins.
			List<MetadataDefinition> metadataDefList = db.getMetadataDefinitions();
			for (MetadataDefinition md : metadataDefList) {
				metadataDefs.put(md.getId(), md);
				tagMapMetadataDef.put(md.getTag(), md);	
			}
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}

		// struct definition IDs that need to be deleted from embedded metadata.
		Set<String> removedStructs = new HashSet<String>();

		// create the metadata that we're going to push through the xmp writing process
		// remember... we're writing this because the metadata mappings are specifying a relationship
		// with the the metadata and the field. Thus, one value could write out to multiple different tags.
		Map<String, List<String>> metadata = new HashMap<String, List<String>>();
		// Only embed-type mappings contribute, and a mapping whose field id is not in this catalog
		// is skipped.
		for (MetadataMapping mapping : mappings) {
			if ( mapping.getType() != MetadataMappingType.embed )
				continue;
			FieldDefinition fieldDef = fieldDefs.get(mapping.getFieldDefinitionId());
			if (fieldDef == null)
				continue; // this shouldn't happen
			MetadataDefinition metadataDef = metadataDefs.get(mapping.getMetadataDefinitionId());
			// One value list is kept per destination definition, so several mappings to the same
			// definition share it. A multi-valued destination gets fields ["a","b"] then ["c"] as
			// ["a","b","c"], while a single-valued one keeps only the last mapping that had
			// values. A mapping whose field has no values still leaves an empty list, which later
			// clears the property without writing anything.
			List<String> metadataDefValues = metadata.get(metadataDef.getId());
			if ( null == metadataDefValues )
			{
				metadataDefValues = new ArrayList<String>();
				metadata.put(metadataDef.getId(), metadataDefValues);					
			}
			
			// fields of type 4 write out a single value
			if (fieldDef.getType() == 4) {
				String values[] = asset.getMultiValuesForName(fieldDef.getSystemName());
				if (values != null && values.length > 0)
				{
					metadataDefValues.clear();
					// the only value, or the second one when there are several
					metadataDefValues.add(values[(values.length == 1) ? 0 : 1]);
				}
			}
			//
			// otherwise, the destination metadata is either array or not array
			// if it's multi-valued, then put the metadata into an array of strings
			// otherwise as a single string
			else if (metadataDef.getMultiValueType() != MultiValueType.NotMultiValued) {
				String values[] = asset.getMultiValuesForName(fieldDef.getSystemName());
				if (values != null)
				{
					// superimpose the mapping...
					for (String value : values) {
						metadataDefValues.add(value);
					}
				}					
			} else {
				// take the first metadata value
				String values[] = asset.getMultiValuesForName(fieldDef.getSystemName());
				if (values != null && values.length > 0)
				{
					metadataDefValues.clear();
					metadataDefValues.add(values[0]);
				}					
			}
		}

		// IPTC definitions are handled before XMP ones, so when a mapping also targets the XMP
		// equivalent directly, the second pass deletes and rewrites that property and the direct
		// XMP value wins.
		for ( String metadataId : metadata.keySet() )
		{
			List<String> values = metadata.get(metadataId);
			
			MetadataDefinition metadataDef = metadataDefs.get(metadataId);
			
			if ( metadataDef.getMetadataType().equals(MetadataType.IPTC) )
			{
				// if we know an XMP equivalent, then save these values to that
				String tag = getXmpEquivalentForIptcTag(metadataDef.getTag());
				if ( null == tag )
					continue; // no known xmp equivalent
				MetadataDefinition xmpMetadataDef = tagMapMetadataDef.get(tag);
				if ( null == xmpMetadataDef )
					continue;
				bXMPchanged = true;
				// Clearing happens even for an empty value list, so an asset with no value erases
				// the embedded property.
				clearXmpValues(xmpObject, xmpMetadataDef, removedStructs);
				if (!values.isEmpty())
				{
					addXmpValues(xmpObject, xmpMetadataDef, values, removedStructs);
				}
			}
		}

		for ( String metadataId : metadata.keySet() )
		{
			List<String> values = metadata.get(metadataId);

			MetadataDefinition metadataDef = metadataDefs.get(metadataId);
			
			if ( metadataDef.getMetadataType().equals(MetadataType.XMP) )
			{
				// XMP definitions set this flag, as do IPTC definitions with a known XMP
				// equivalent in the pass above.
				bXMPchanged = true;
				clearXmpValues(xmpObject, metadataDef, removedStructs);
				if (!values.isEmpty())
					addXmpValues(xmpObject, metadataDef, values, removedStructs);
			}
		}
			
		// Without a component the request stays empty; it is never sent and the method returns
		// false.
		MediaProcessingRequest request = new MediaProcessingRequest(path);
		
		if (xmpObject != null)
		{
			try
			{
				xmpTemp = XMPMetaFactory.serializeToString(xmpObject, new SerializeOptions());
			}
			catch (Exception e)
			{
				throw DamEspException.damEspExceptionForException(e);
			}
		}
		// Nothing is sent unless an XMP definition or an IPTC equivalent was processed, even
		// though the object always serializes.
		if (null != xmpTemp && bXMPchanged)
		{
			MediaProcessingRequest.Component embedComp = new MediaProcessingRequest.Component(
					MediaProcessingRequest.eComponentType.ModifyMetadata);
			request.addComponent("embedXmp", embedComp);
			embedComp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.XMP);
			embedComp.setParameter(Parameter.MetadataContent, xmpTemp);				
		}
		
		if ( false == request.isEmpty() )
		{
			try
			{
				// A nonzero error code raises a DamEspException inside this try, which the catch
				// below wraps again with the generic message.
				MediaProcessingResponse response = MediaProcessor.sendRequest(request);
				if (response.getErrorCode() != 0)
				{
					throw new DamEspException(FaultCode.UnexpectedError,
							  "metadata embedding failed with error " + response.getErrorCode());
				}
			}
			catch (Exception e)
			{
				throw new DamEspException(FaultCode.UnexpectedError,
						  "metadata embedding failed with exception", e);
	
			}
		}
		
		return !request.isEmpty();
	}

	// File extensions accepted for embedding XMP into uncataloged files
	private static Set<String> supportedExtensions = new HashSet<String>();
	static {
		supportedExtensions.add("ai");
		supportedExtensions.add("asf");
		supportedExtensions.add("avi");
		supportedExtensions.add("dng");
		supportedExtensions.add("eps");
		supportedExtensions.add("flv");
		supportedExtensions.add("f4v");
		supportedExtensions.add("indd");
		supportedExtensions.add("indt");
		supportedExtensions.add("jpeg");
		supportedExtensions.add("jpg");
		supportedExtensions.add("mov");
		supportedExtensions.add("moov");
		supportedExtensions.add("mpe");
		supportedExtensions.add("mpeg");
		supportedExtensions.add("mpg");
		supportedExtensions.add("mp3");
		supportedExtensions.add("mp4");
		supportedExtensions.add("m4a");
		supportedExtensions.add("mp4v");
		supportedExtensions.add("m2v");
		supportedExtensions.add("psd");
		supportedExtensions.add("pdf");
		supportedExtensions.add("png");
		supportedExtensions.add("ps");
		supportedExtensions.add("qt");
		supportedExtensions.add("qtm");
		supportedExtensions.add("tiff");
		supportedExtensions.add("tif");
		supportedExtensions.add("wma");
		supportedExtensions.add("wmv");
	}
	
	/**
	 * Extensions that are empty or longer than five characters fall back to header detection;
	 * "photo.jpeg" passes through the set lookup, while a file ending ".backup1" (seven
	 * characters) is sniffed.
	 */
	private static final int kMaxExtensionLength = 5;
	
	/**
	 * Returns quietly without writing when the format is not accepted. JSON keys must match labels
	 * in the plist-based definition cache, where a leading "xap" has been rewritten to "xmp".
	 */
	public void embedXmpToUncatalogedFile(File file, JSONObject json) throws DamEspException
	{
		// json is the only source of metadata for this interface. The metadata field names are expected to 
		// map directly to the metadata definition system names e.g. dc:creator, xmp:MetadataDate etc.
		
		// First verify that we can handle the file format.
		String extension = (new PortfolioPath(file.getAbsolutePath())).getExtension().toLowerCase();
		if (extension.isEmpty() || extension.length() > kMaxExtensionLength)
		{
			DetectFileFormat.Format format = DetectFileFormat.detect(file.getAbsolutePath());
			switch (format)
			{
				case JPEG:
				case TIFF:
				case PDF:
				case EPS:
				case PSD:
					break;
				default:
					return;
			}
		}
		else
		{
			if ( ! supportedExtensions.contains(extension))
				return;
		}
		
		XMPMeta xmpObject = null;
		String xmpTemp = null;
		boolean bXMPchanged = false;
		
		xmpObject = composeXMPMetaObject(xmpObject, file.getAbsolutePath());

		try
		{
			// fetch the current metadata mappings
			Map<String, MetadataDefinition> metadataDefs = getMetadataDefinitions();
	
			// struct definition IDs that need to be deleted from embedded metadata.
			Set<String> removedStructs = new HashSet<String>();
			
			Iterator<?> keys = json.keys();
			while(keys.hasNext())
			{
				// The flag is set as soon as any key exists, even one with no matching definition,
				// so a JSON with only unknown keys still re-serializes and sends the unchanged
				// XMP.
				bXMPchanged = true;
				String key = (String)keys.next();
				
				List<String> values = new ArrayList<String>();
				
				// An array value contributes one string per element; any other value becomes a
				// single string through toString.
				JSONArray jsonArray = json.optJSONArray(key);
				if ( jsonArray != null ) 
				{
					for (int i=0; i<jsonArray.length(); ++i) 
					{
						values.add(jsonArray.get(i).toString());
					}
				}
				else
				{
					values.add(json.get(key).toString());
				}
				
				MetadataDefinition metadataDef = metadataDefs.get(key);
				if (metadataDef == null)
					continue; // Shouldn't happen
				
				// Unlike embed there is no IPTC pass: every definition from this cache is XMP,
				// since non-XMP items are skipped while loading.
				clearXmpValues(xmpObject, metadataDef, removedStructs);
				if (!values.isEmpty())
					addXmpValues(xmpObject, metadataDef, values, removedStructs);
			}
				
			MediaProcessingRequest request = new MediaProcessingRequest(file.getAbsolutePath());
	
			if (xmpObject != null)
			{
				try
				{
					xmpTemp = XMPMetaFactory.serializeToString(xmpObject, new SerializeOptions());
				}
				catch (Exception e)
				{
					throw DamEspException.damEspExceptionForException(e);
				}
			}
			if (null != xmpTemp && bXMPchanged)
			{
				MediaProcessingRequest.Component embedComp = new MediaProcessingRequest.Component(
						MediaProcessingRequest.eComponentType.ModifyMetadata);
				request.addComponent("embedXmp", embedComp);
				embedComp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.XMP);
				embedComp.setParameter(Parameter.MetadataContent, xmpTemp);				
			}
			
			if ( false == request.isEmpty() )
			{
				try
				{
					MediaProcessingResponse response = MediaProcessor.sendRequest(request);
					if (response.getErrorCode() != 0)
					{
						throw new DamEspException(FaultCode.UnexpectedError,
								  "metadata embedding failed with error " + response.getErrorCode());
					}
				}
				catch (Exception e)
				{
					throw new DamEspException(FaultCode.UnexpectedError,
							  "metadata embedding failed with exception", e);
		
				}
			}
		} catch (Exception e) {
			// Every failure, including the DamEspExceptions thrown inside, is wrapped once more
			// with the file path in the message.
			throw new DamEspException(FaultCode.UnexpectedError,
				"Exception embedding XMP into " + file.getAbsolutePath(), e);
		}
	}
	
	/**
	 * Asks the media processor for the file's XMP component and parses it. A missing component or
	 * empty text yields a new empty XMPMeta, so callers always get an object to edit. Request
	 * failures and nonzero error codes throw.
	 */
	private XMPMeta composeXMPMetaObject(XMPMeta xmpObject, String filePath) throws DamEspException
	{
		final String kXmpComponentName = "xmp";
		
		String xmpXmlDoc = null;
		
		// fetch those couple of components...
		MediaProcessingRequest imagingRequest = new MediaProcessingRequest(filePath);
		MediaProcessingRequest.Component xmpComp = new MediaProcessingRequest.Component(
			MediaProcessingRequest.eComponentType.Metadata);
		xmpComp.setParameter(Parameter.MetadataType, MediaProcessingRequest.eMetadataType.XMP);
		imagingRequest.addComponent(kXmpComponentName, xmpComp);
		MediaProcessingResponse response = null;
		try
		{
			response = MediaProcessor.sendRequest(imagingRequest);
		} catch (Exception e) {
			throw new DamEspException(FaultCode.UnexpectedError,
				"MetadataEmbedder.embed: exception retrieving existing metadata", e);
		}
		if (response.getErrorCode() != 0) {
			throw new DamEspException(FaultCode.UnexpectedError,
					"MetadataEmbedder.embed: error retrieving existing metadata: " + response.getErrorCode());
		}
		MediaProcessingResponse.Component xmpResponseComponent = response.getComponent(kXmpComponentName);
		
		if (xmpResponseComponent != null)
			xmpXmlDoc = xmpResponseComponent.text;
		
		if(xmpXmlDoc != null && ! xmpXmlDoc.isEmpty())
		{
			try {
				xmpObject = XMPMetaFactory.parseFromString(xmpXmlDoc);
			} catch (Exception e) {
				throw new DamEspException(FaultCode.UnexpectedError,
					"MetadataEmbedder.embed: error parsing xmp", e);
			}
		}
		else
		{
			xmpObject = XMPMetaFactory.create();
		}
		
		return xmpObject;
	}
	
	private static Map<String, MetadataDefinition> labelToDef = null;
	/**
	 * Lazily builds the label-to-definition map on first call; synchronization keeps concurrent
	 * first callers from loading the plist twice.
	 */
	public final static synchronized Map<String, MetadataDefinition> getMetadataDefinitions() throws Exception
	{
		if ( null == labelToDef )
		{
			initializeMetadataDefinitions();
		}
		
		return labelToDef;
	}

	@SuppressWarnings("unchecked")
	private static void initializeMetadataDefinitions() throws Exception
	{
		// Definitions come from the default English catalog settings plist under the data
		// directory, in its "Metadata Mappings" list.
		String settingsDir = Manifest.getDataDirectory() +
		File.separator + "catalog-settings" + File.separator + "English";
		String defaultDir = settingsDir + File.separator + "default";
		
		String metadataItemsPath = defaultDir + File.separator + "MetadataItems.plist";
		
		Map<String,Object>metadataItems = (Map<String,Object>)Plist.load(metadataItemsPath);
		
		labelToDef = new HashMap<String, MetadataDefinition>();
		
		List<Map<String,Object>> itemList =
			(List<Map<String,Object>>)metadataItems.get("Metadata Mappings");
		
		for(Map<String,Object>item : itemList)
		{
			String label = item.get("Metadata Label").toString();
			String displayName = item.get("Metadata Name").toString();
			
			Object tmp = item.get("Data Type");
			String dataType = null;
			if ( tmp != null ) dataType = tmp.toString();
			// Missing keys default to String data type, XMP metadata type and NotMultiValued;
			// values that do not name an enum constant make valueOf throw further down.
			if ( dataType == null )
				dataType = DataType.String.toString();
			
			String metadataType = null;
			tmp = item.get("Metadata Type");
			if ( tmp != null ) metadataType = tmp.toString();
			if ( metadataType == null )
				metadataType = MetadataType.XMP.toString();
			
			if ( ! metadataType.equals(MetadataType.XMP.toString()) )
				continue;
			
			// Labels beginning with "xap" take the "xmp" prefix instead, so "xapMM:DocumentID" is
			// stored as "xmpMM:DocumentID", matching how expandNamespace rewrites prefixes.
			if ( label.indexOf("xap") == 0 )
			{
				label = "xmp" + label.substring(3);
			}
			
			String multiValueType = null;
			tmp = item.get("MultiValue Type");
			if ( tmp != null ) multiValueType = tmp.toString();
			if ( multiValueType == null )
				multiValueType = MultiValueType.NotMultiValued.toString();
			
			String metadataCategory = "";
			tmp = item.get("Metadata Category");
			if ( tmp != null ) metadataCategory = tmp.toString();
			
			// With no category the display name becomes " - Name", since the category defaults to
			// the empty string.
			displayName = metadataCategory + " - " + displayName;
			
			// A repeated label reuses the existing definition, so the later plist entry overwrites
			// its fields rather than adding a second one.
			MetadataDefinition m = labelToDef.get(label);
			
			if ( m == null ) {
				m = new MetadataDefinition();
				labelToDef.put(label,  m);
			}
			
			m.setDisplayName(displayName);
			m.setTag(label);
			
			m.setMetadataType(MetadataType.valueOf(metadataType));
			m.setDataType(DataType.valueOf(dataType));
			
			m.setMultiValueType(MultiValueType.valueOf(multiValueType));
			
			m.setIsEditable(false);
		}
	}

	/**
	 * Checks whether metadata can be embedded into the file at the given path,
	 * using the extension or, when there is none, the file header.
	 * @param sPath
	 * @return true if embedding is supported for this file.
	 */
	static boolean isSupportedFileType(String sPath)
	{
		// A path that cannot be resolved to a native path is reported as unsupported rather than
		// raising an error.
		PortfolioPath path = new PortfolioPath(sPath);
		String nativePath = null;
		try
		{
			nativePath = NativeAgent.resolvePath(path.toString());
		}
		catch (Exception e)
		{
			return false;
		}
		
		String ext = path.getExtension().toLowerCase();
		if ( ext.isEmpty() )
		{
			byte[] header = new byte[64];
			DetectFileFormat.readHeader(nativePath, header);
			// Because && binds tighter than ||, the isCanonEOS1DS exclusion applies only to the
			// TIFF test; JPEG, PSD, PDF and EPS headers pass on their own.
			if ( DetectFileFormat.isTiff(header) && !DetectFileFormat.isCanonEOS1DS(header)
					|| DetectFileFormat.isJpeg(header) || DetectFileFormat.isPsd(header)
					|| DetectFileFormat.isPdf(header) || DetectFileFormat.isEps(header) )
			{
				return true;
			}
			return false;
		}
		
		if ( false == MediaTypes.isExtensionSupportedForMetadataEmbedding(ext) )
			return false;
		
		// Only tif and tiff need a header read; every other extension approved by MediaTypes is
		// accepted without opening the file.
		if ( !ext.equals("tif") && !ext.equals("tiff") )
			return true;
		
		// TIFF files from Canon EOS-1Ds cameras are excluded
		byte[] header = new byte[64];
		DetectFileFormat.readHeader(nativePath, header);
		return false == DetectFileFormat.isCanonEOS1DS(header);
	}

	static final String kXDefault = "x-default";
	
	/**
	 * Keyed by namespace URI and then struct name, each definition here only carries a multi-value
	 * type. addXmpValues uses it to decide whether a struct is an array of struct items and
	 * whether that array is ordered. Structs not listed are treated as a single struct.
	 */
	static Map<String, Map<String, MetadataDefinition>> structData = 
			new HashMap<String, Map<String, MetadataDefinition>>();
	static
	{
		Map<String, MetadataDefinition> structDefs = new HashMap<String, MetadataDefinition>();
		structData.put("http://iptc.org/std/Iptc4xmpExt/2008-02-29/", structDefs);
		
		// ArtWorkOrObject
		MetadataDefinition artworkOrObject = new MetadataDefinition();
		artworkOrObject.setMultiValueType(MultiValueType.Unordered);
		
		structDefs.put("ArtworkOrObject", artworkOrObject);
		
		// LocationShown
		MetadataDefinition locationShown = new MetadataDefinition();
		locationShown.setMultiValueType(MultiValueType.Unordered);
		
		structDefs.put("LocationShown", locationShown);
		
		// LocationCreated
		MetadataDefinition locationCreated = new MetadataDefinition();
		locationCreated.setMultiValueType(MultiValueType.Unordered);
		structDefs.put("LocationCreated", locationCreated);
		
		// RegistryId
		MetadataDefinition registryId = new MetadataDefinition();
		registryId.setMultiValueType(MultiValueType.Unordered);
		structDefs.put("RegistryId", registryId);
		
		// PLUS structs
		Map<String, MetadataDefinition> structDefs1 = new HashMap<String, MetadataDefinition>();
		structData.put("http://ns.useplus.org/ldf/xmp/1.0/", structDefs1);
		
		MetadataDefinition def = new MetadataDefinition();
		def.setMultiValueType(MultiValueType.Ordered);
		structDefs1.put("ImageSupplier", def);
		
		def = new MetadataDefinition();
		def.setMultiValueType(MultiValueType.Ordered);
		structDefs1.put("Licensee", def);
		
		def = new MetadataDefinition();
		def.setMultiValueType(MultiValueType.Ordered);
		structDefs1.put("EndUser", def);
		
		def = new MetadataDefinition();
		def.setMultiValueType(MultiValueType.Ordered);
		structDefs1.put("Licensor", def);
		
		def = new MetadataDefinition();
		def.setMultiValueType(MultiValueType.Ordered);
		structDefs1.put("CopyrightOwner", def);
		
		def = new MetadataDefinition();
				def.setMultiValueType(MultiValueType.Ordered);
		structDefs1.put("ImageCreator", def);
		
	}

	/**
	 * Checks run in a fixed order: Ordered, then Unordered, then LangAlt data type. A
	 * single-valued, non-LangAlt definition gets default options.
	 */
	static PropertyOptions makeArrayPropertyOptions(MetadataDefinition def)
	{
		PropertyOptions result = new PropertyOptions();
		
		if ( def.getMultiValueType() == MultiValueType.Ordered )
			result.setArrayOrdered(true);
		else if ( def.getMultiValueType() == MultiValueType.Unordered )
			result.setArray(true);
		else if ( def.getDataType() == DataType.LangAlt )
			result.setArrayAltText(true);
		
		return result;
	}
	
	/**
	 * Marks each new array item as a struct or URI according to the data type; any other type gets
	 * plain options.
	 */
	static PropertyOptions makeValuePropertyOptions(MetadataDefinition def)
	{
		PropertyOptions result = new PropertyOptions();
		
		if ( def.getDataType() == DataType.Structure )
			result.setStruct(true);
		else if ( def.getDataType() == DataType.URL )
			result.setURI(true);
		
		return result;
	}

	/**
	 * Adds a value to an array at the specified path.
	 * @param xap
	 * @param ns
	 * @param xmpPath
	 * @param value
	 * @param def
	 * @throws XMPException
	 */
	static void addPropertyArrayItem(XMPMeta xap, String ns, String xmpPath, String value,
									 MetadataDefinition def) throws XMPException
	{
		// The array is created with the options above if it does not exist yet, and the value is
		// then appended as its last item.
		xap.appendArrayItem(ns, xmpPath, makeArrayPropertyOptions(def), value, makeValuePropertyOptions(def));
		
		if ( def.getDataType() == DataType.LangAlt )
		{
			// For LangAlt data, the item just appended, found by index countArrayItems, is turned
			// into an alt-text array with an x-default entry holding the value. This gives an
			// array of language alternatives.
			String tmp = XMPPathFactory.composeArrayItemPath(xmpPath, xap.countArrayItems(ns, xmpPath));
			xap.setProperty(ns, tmp, null, new PropertyOptions().setArrayAltText(true));
			xap.setLocalizedText(ns, tmp, kXDefault, kXDefault, value);
		}
	}

	/**
	 * Adds values to the meta data using the list of values and the definition.
	 * @param xap
	 * @param ns
	 * @param xmpPath
	 * @param values
	 * @param def
	 * @throws XMPException
	 */
	static void addProperties(XMPMeta xap, String ns, String xmpPath, List<String> values,
							  MetadataDefinition def)
		throws XMPException
	{
		for (String value : values)
		{
			// A DateTime value with a two-digit zone offset, 22 characters with the sign at index
			// 19 such as "...T10:20:30+05", gets ":00" appended to become the full "+05:00" form.
			if (def.getDataType() == DataType.DateTime && value.length() == 22 &&
				(value.charAt(19) == '-' || value.charAt(19) == '+'))
			{
				value = value + ":00";
			}
			// Multi-valued definitions append every value. For single-valued ones each value
			// overwrites the previous one, so the last list entry is what remains.
			if ( def.getMultiValueType() != MultiValueType.NotMultiValued )
			{
				addPropertyArrayItem(xap, ns, xmpPath, value, def);
			}
			else if ( def.getDataType() == DataType.LangAlt )
			{
				xap.setLocalizedText(ns, xmpPath, kXDefault, kXDefault, value);					
			}
			else
			{
				xap.setProperty(ns, xmpPath, value, new PropertyOptions());
			}
		}
	}
	
	/**
	 * Expands a "namespace:property" formatted string into its fully qualified form.
	 * @param tag
	 * @return The fully qualified / expanded namespace, or null if it could not be expanded.
	 */
	static String expandNamespace(String tag)
	{
		// Only the prefix before the first colon matters: "dc:title" looks up "dc". A tag with no
		// colon, or a prefix the schema registry does not know, yields null.
		String result = null;
		
		String abbr = tag;
		int pos = abbr.indexOf(':');
		if (pos != -1)
		{
			abbr = abbr.substring(0, pos);
			
			if ( abbr.indexOf("xap") == 0 )
				abbr = "xmp" + abbr.substring(3);
			
			result = XMPMetaFactory.getSchemaRegistry().getNamespaceURI(abbr);
		}
		
		return result;
	}

	/**
	 * Deletes a property or struct field from xmp metadata.
	 * @param xap
	 * @param structNamespace - Only applicable for struct fields, i.e. when structName is not null.
	 * @param structName - If not null deletes the specified property in the struct field with this name, 
	 * 	i.e. deletes property propertyName of struct field with name structName.
	 * @param propertyNamespace
	 * @param propertyName
	 */
	static void deleteProperty(XMPMeta xap,
						 	   String structNamespace, String structName,
						 	   String propertyNamespace, String propertyName)
	{
		// Any failure, such as an unknown namespace or a missing property, is swallowed, so
		// deletion is best effort.
		try
		{
			if ( structName != null && ! structName.isEmpty() )
			{
				xap.deleteStructField(structNamespace, structName, propertyNamespace, propertyName);
			}
			else
			{
				xap.deleteProperty(propertyNamespace, propertyName);
			}
		}
		catch (Exception e)
		{
			// ignore errors
		}
	}
	
	static MetadataDefinition getDefinitionForStruct(String namespace, String structName)
	{
		MetadataDefinition result = null;
		
		Map<String, MetadataDefinition> nsData = structData.get(namespace);
		if ( nsData != null )
		{
			result = nsData.get(structName);
		}
		
		return result;
	}

	/**
	 * A tag without a colon is placed in the basic XMP namespace; otherwise the prefix is resolved
	 * through the registry and may come back null.
	 */
	private String getXmpNamespace(MetadataDefinition metadataDef) 
	{
		// we rebuild the path and the namespace using metadataDef
		String ns;
		int pos = metadataDef.getTag().indexOf(':');
		if (pos == -1)
			ns = "http://ns.adobe.com/xap/1.0/"; // just Xmp schema
		else
			ns = expandNamespace(metadataDef.getTag());
		return ns;
	}

	/**
	 * Drops everything up to the first colon: "dc:title" gives "title", and a struct field tag
	 * "ns:Struct:Field" gives "Struct:Field".
	 */
	private String getXmpPath(MetadataDefinition metadataDef) 
	{
		// we rebuild the path and the namespace using metadataDef
		String path = metadataDef.getTag();
		int pos = path.indexOf(':');
		if (pos != -1)
			path = path.substring(pos + 1);
		return path;
	}
	
	/**
	 * A remaining colon marks a struct field; the part before it is the struct name, and null
	 * means a top-level property.
	 */
	private String getStructName(String path) 
	{
		String result = null;
		int pos = path.indexOf(':');
		if (pos != -1)
			result = path.substring(0, pos);
		return result;
	}
	
	private String getPropertyName(String path) 
	{
		String result = path;
		int pos = result.indexOf(':');
		if (pos != -1)
			result = result.substring(pos + 1);
		return result;
	}

	/**
	 * Top-level properties are deleted on every call. A struct is deleted only when it is first
	 * added to removedStructs, so writing a second field of the same struct in one run does not
	 * erase the first.
	 */
	private void clearXmpValues(XMPMeta xmp,
				    			  MetadataDefinition metadataDef,
				    			  Set<String> removedStructs)
	{
		String ns = getXmpNamespace(metadataDef);
		String path = getXmpPath(metadataDef);
		String structName = getStructName(path);
		if (structName == null)
			xmp.deleteProperty(ns, path);
		else if (removedStructs.add(structName))
			xmp.deleteProperty(ns, structName);
	}
	
	void addXmpValues(XMPMeta xap,
					  MetadataDefinition metadataDef,
					  List<String> values,
					  Set<String> removedStructs)
	{
		// XMP errors are logged here and not rethrown, so a failing definition leaves its cleared
		// property empty while the remaining definitions are still written.
		String ns = getXmpNamespace(metadataDef);
		String path = getXmpPath(metadataDef);
	
		try
		{
			String propertyName = getPropertyName(path);
			String structName = getStructName(path);
			boolean isPropArray = metadataDef.getMultiValueType() != MultiValueType.NotMultiValued;
			MetadataDefinition structDef = structName == null ? null : getDefinitionForStruct(ns, structName);
			boolean isStructArray = structDef == null ? false : structDef.getMultiValueType() != MultiValueType.NotMultiValued;
		
			// If this is a top level property (i.e. not a struct field)
			if (structName == null)
			{
				addProperties(xap, ns, propertyName, values, metadataDef);
			}
			else
			{
				// In embed and embedXmpToUncatalogedFile, clearXmpValues has already put the
				// struct name in removedStructs, so the deletion below only runs for callers that
				// skipped the clear step.
				boolean structDoesExist = xap.doesPropertyExist(ns, structName);
			
				// If we haven't already removed the struct from xmp metadata...
				if (false == removedStructs.contains(structName))
				{
					// Remove the struct before we begin overwriting it
					if (structDoesExist)
						xap.deleteProperty(ns, structName);
				
					// Add struct id to removed list
					removedStructs.add(structName);
					structDoesExist = false;
				}
			
				String xmpPath = null;
				// Struct arrays get their field in the first item that lacks it, appending a new
				// struct item when the index runs past the end. If item 1 already holds a
				// single-valued City, the next City value goes to item 2. An array-valued field
				// always lands in item 1.
				if (isStructArray)
				{
					// Find first array element that doesn't exist or doesn't contain a struct field corresponding to propertyName.
					int i = 1;
					while (true)
					{
						String tmpPath = XMPPathFactory.composeArrayItemPath(structName, i);
						if (!xap.doesPropertyExist(ns, tmpPath))
						{
							PropertyOptions structFlags = new PropertyOptions();
							structFlags.setArray(true);
							if (structDef.getMultiValueType() == MultiValueType.Ordered)
								structFlags.setArrayOrdered(true);
							
							PropertyOptions propertyFlags = new PropertyOptions();
							propertyFlags.setStruct(true);
							xap.appendArrayItem(ns, structName, structFlags, null, propertyFlags);
						}
						tmpPath += XMPPathFactory.composeStructFieldPath(ns, propertyName);
						// Array properties stop at the first item, so every value appended by
						// addProperties goes into that one item's array.
						if (isPropArray || ! xap.doesPropertyExist(ns, tmpPath))
						{
							xmpPath = tmpPath;
							break;
						}
						++i;
					}
				}
				else
				{
					// For a plain struct the path is the struct name followed by the namespaced
					// field, and addProperties creates the struct as needed.
					xmpPath = structName;
					xmpPath += XMPPathFactory.composeStructFieldPath(ns, propertyName);
				}
			
				addProperties(xap, ns, xmpPath, values, metadataDef);
			}
		}
		catch (XMPException e)
		{
			PortfolioLog.error("addXmpValues: XMPException thrown", e);
		}
		catch (Exception e)
		{
			PortfolioLog.error("addXmpValues: Unknown exception thrown", e);
		}
	}
	
	/**
	 * Maps IPTC definition tags to the tag of their XMP equivalent; embed looks the result up
	 * among definitions by tag, and skips a tag when the lookup fails.
	 */
	static Map<String, String> iptcToXmpTag;

	static
	{
		iptcToXmpTag = new HashMap<String, String>();
		iptcToXmpTag.put("516","Iptc4xmp:IntellectualGenre");
		iptcToXmpTag.put("517","dc:title");
		iptcToXmpTag.put("522","photoshop:Urgency");
		iptcToXmpTag.put("524","Iptc4xmp:SubjectCode");
		iptcToXmpTag.put("527","Iptc4xmp:Category");
		iptcToXmpTag.put("532","photoshop:SupplementalCategories");
		iptcToXmpTag.put("537","dc:subject");
		iptcToXmpTag.put("552","photoshop:Instructions");
		iptcToXmpTag.put("567","photoshop:DateCreated");
		iptcToXmpTag.put("574","exif:DateDigitized");
		iptcToXmpTag.put("577","dc:creator");
		iptcToXmpTag.put("597","photoshop:AuthorsPosition");
		iptcToXmpTag.put("602","photoshop:City");
		iptcToXmpTag.put("604","Iptc4xmp:Location");
		iptcToXmpTag.put("607","photoshop:State");
		iptcToXmpTag.put("612","Iptc4xmp:CountryCode");
		iptcToXmpTag.put("613","photoshop:Country");
		iptcToXmpTag.put("615","photoshop:TransmissionReference");
		iptcToXmpTag.put("617","photoshop:Headline");
		iptcToXmpTag.put("622","photoshop:Credit");
		iptcToXmpTag.put("627","photoshop:Source");
		iptcToXmpTag.put("628","dc:rights");
		iptcToXmpTag.put("632","dc:description");
		iptcToXmpTag.put("634","photoshop:CaptionWriter");
	}

	/**
	 * Returns null for tags not in the table, which embed treats as having no XMP equivalent.
	 */
	private String getXmpEquivalentForIptcTag(String iptcTag)
	{
		return iptcToXmpTag.get(iptcTag);
	}
}
