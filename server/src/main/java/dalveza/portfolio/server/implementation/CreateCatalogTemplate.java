/*
 * Copies one catalog's settings into a new catalog template: a directory named by a random UUID
 * under the custom templates root. The directory holds four plist files: catalog properties (name,
 * path exclusions, path keyword style), system fields, custom fields and metadata mappings. invoke
 * checks the name, catalog, session and administer-catalog permission before touching disk, then
 * reads everything through one DB handle opened after the directory exists. The two private
 * helpers turn a field definition or a metadata mapping into a key/value map for Plist.store,
 * using the key constants at the end of the class, and datatypeToString turns a numeric field type
 * into its name.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.MetadataMappingType;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.CatalogSettingsUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import xmlwise.Plist;

/**
 * One instance serves one request: the constructor stores the inputs and invoke does all the work,
 * returning null because the result is the files on disk.
 */
public class CreateCatalogTemplate implements Invocable<Void>
{
    private String sessionId;
    private String catalogId;
	private String name;
	
	public CreateCatalogTemplate(String sessionId, String catalogId, String name)
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.name = name;
	}
	
	public Void invoke() throws DamEspException
	{
		PortfolioLog.debug("CreateCatalogTemplate_Impl.invoke");
		
		// check input
		ImplementationUtils.checkNullOrEmptyParameter(name, "name");
		
		// check session
		ImplementationUtils.checkValidCatalog(catalogId);
		// The catalog is validated before the session lookup, and the session must belong to this
		// catalog for the permission check that follows.
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		
		// check permission
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
		
		// create or find template directory
		File customTemplatesDir = Manifest.getCustomTemplatesDirectory();
		// mkdirs also creates any missing parent directories and returns false if creation fails,
		// which is reported as UnexpectedError before any template data is read.
		if (! customTemplatesDir.exists())
		{
			Boolean directoriesCreated = customTemplatesDir.mkdirs();
			if ( ! directoriesCreated)
			{
				throw new DamEspException(FaultCode.UnexpectedError, "unable to create custom template directories");
			}
		}

		// create template directory
		String templateDirName = UUID.randomUUID().toString();
		// The random UUID gives each template a fresh directory name, and DeleteCatalogTemplate
		// later expects that same UUID form as the template id. Plain mkdir is enough because the
		// root was ensured above; it returns false if the directory cannot be made.
		File templateDir = new File(customTemplatesDir + File.separator + templateDirName);
		Boolean directoryCreated = templateDir.mkdir();
		if ( ! directoryCreated)
		{
			throw new DamEspException(FaultCode.UnexpectedError, "unable to create custom template directory");
		}
		
		// get catalog info
		DB db = null;
		try 
		{
			db = new DB();
			// The request carries the catalog GUID, and every later query in this block uses the
			// internal numeric id resolved here.
			long internalCatId = db.getInternalCatalogIdFromGuid(catalogId);

            // write catalog properties
    		Map<String, Object> catalogProperties = new HashMap<String, Object>();
    		catalogProperties.put(NAME_KEY, name);
			// - path exclusions
		    ExclusionInfo exclusionInfo = db.getExclusionInfo(internalCatId);
    		// Each exclusion attribute becomes one plist map, so a catalog with no exclusions
    		// stores an empty list under "Excluded File Names" and the key is still present.
    		List<Attribute> pathExclusionAttrs = Arrays.asList(exclusionInfo.getPathExclusions());
    		List<Map<String, Object>> pathExclusionMaps = new ArrayList<Map<String, Object>>();
    		for (Attribute exclusionAttr : pathExclusionAttrs)
    		{
    			pathExclusionMaps.add(CatalogSettingsUtils.pathExclusionAttributeToMapForPlist(exclusionAttr));
    		}
    		catalogProperties.put(EXCLUDED_FILE_NAMES_KEY, pathExclusionMaps);
    		// - path keywords criteria
    		CatalogingOptions options = db.getCatalogingOptions(internalCatId);
    		// The keyword-from-path style is stored exactly as the cataloging options return it,
    		// with no conversion.
    		catalogProperties.put(PATH_KEYWORDS_CRITERIA_KEY, options.getKeywordsFromPathStyle());
    		// create file
    		File catalogPropertiesFile = new File(templateDir + File.separator + "CatalogProperties.plist");
    		try 
    		{
    			// createNewFile returns false if the file is already there, and that result is not
    			// checked. Plist.store writes the whole map into the file.
    			catalogPropertiesFile.createNewFile();
    			catalogPropertiesFile.setWritable(true);
				Plist.store(catalogProperties, catalogPropertiesFile);
			}
    		catch (IOException e) 
			{
    			PortfolioLog.error(e);
    			// This DamEspException is thrown inside the outer try, so the catch (Exception) at
    			// the end logs it again and rethrows a new UnexpectedError carrying the same
    			// message.
    			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
			}
            	    		
    		// write system and custom fields
            Map<String, Object> systemFields = new HashMap<String, Object>();
            Map<String, Object> customFields = new HashMap<String, Object>();
			List<FieldDefinition> fieldDefs = db.getFieldDefinitions(internalCatId);
			// The set holds the same FieldDefinition objects as fieldDefs, so values that
			// populatePredefinedValues sets on them through the set are visible when the list is
			// walked below. It is called once with each boolean value.
			Set<FieldDefinition> fieldDefSet = new HashSet<FieldDefinition>(fieldDefs);
            db.populatePredefinedValues(fieldDefSet, true); 
            db.populatePredefinedValues(fieldDefSet, false);
			List<Map<String, Object>> systemFieldDefMaps = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> customFieldDefMaps = new ArrayList<Map<String, Object>>();
			// Iterating the list rather than the set keeps the database order within each of the
			// two output lists.
			for (FieldDefinition fieldDef : fieldDefs)
			{
				if (fieldDef.isSystem())
				{
					systemFieldDefMaps.add(makeFieldDefinitionMapForPlist(fieldDef));
				}
				else
				{
					customFieldDefMaps.add(makeFieldDefinitionMapForPlist(fieldDef));
				}
			}
			// Each fields file has a single top-level key wrapping its list, for example {"System
			// Fields": [ ... ]}.
			systemFields.put(SYSTEM_FIELDS_KEY, systemFieldDefMaps);
			customFields.put(CUSTOM_FIELDS_KEY, customFieldDefMaps);
			// create file
    		File systemFieldsFile = new File(templateDir + File.separator + "SystemFields.plist");
    		try 
    		{
    			systemFieldsFile.createNewFile();
    			systemFieldsFile.setWritable(true);
				Plist.store(systemFields, systemFieldsFile);
			}
    		catch (IOException e) 
			{
    			PortfolioLog.error(e);
    			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
			}
    		// create file
    		File customFieldsFile = new File(templateDir + File.separator + "CustomFields.plist");
    		try 
    		{
    			customFieldsFile.createNewFile();
    			customFieldsFile.setWritable(true);
				Plist.store(customFields, customFieldsFile);
			}
    		catch (IOException e) 
			{
    			PortfolioLog.error(e);
    			throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
			}
    		
    		// Mappings store field and metadata ids, and these lookups turn the ids into the field
    		// system name and metadata tag written to the file. Only the field definitions are
    		// looked up by catalog id.
    		Map<String, FieldDefinition> fieldDefIdMap = db.getFieldDefinitionIdMap(internalCatId);
    		List<MetadataDefinition> metadataDefs = db.getMetadataDefinitions();
            List<Map<String, Object>> mappingsForPlist = new ArrayList<Map<String, Object>>();
    		List<MetadataMapping> mappingList = db.getMetadataMappings(internalCatId);
    		for (MetadataMapping mapping : mappingList)
    		{
                mappingsForPlist.add(makeMetadataMappingMapForPlist(mapping, fieldDefIdMap, metadataDefs));
    		}
            Map<String, Object> mappingsMap = new HashMap<String, Object>();
            mappingsMap.put(DEFAULT_MAPPINGS_KEY, mappingsForPlist);
    		// create file
    		File mappingsFile = new File(templateDir + File.separator + "Mappings.plist");
    		try 
    		{
    			mappingsFile.createNewFile();
    			mappingsFile.setWritable(true);
				Plist.store(mappingsMap, mappingsFile);
			}
    		catch (IOException e) 
			{
    			e.printStackTrace();
			}
		    		
		}
		catch (Exception ex)
		{
            PortfolioLog.error(ex);
			throw new DamEspException(FaultCode.UnexpectedError, ex.getMessage());
		}
		
		return null;
	}

	/**
	 * Builds one field entry. The name, type, multi-value flag, predefined-only flag and
	 * hierarchical flag are always written. Other keys appear only for the matching type or when
	 * data exists.
	 */
	private Map<String, Object> makeFieldDefinitionMapForPlist(FieldDefinition fieldDef)
	{
		Map<String, Object> fieldDefMap = new HashMap<String, Object>();
		// field definition part 1
		fieldDefMap.put(FIELD_NAME_KEY, fieldDef.getSystemName());
		// The numeric type is written as a name. For example, type 2 gives "Field Type" =
		// "Decimal", and the switch below adds "Decimal Digits" from getPrecision.
		fieldDefMap.put(FIELD_TYPE_KEY, datatypeToString(fieldDef.getType()));
		fieldDefMap.put(MULTIPLE_VALUES_KEY, fieldDef.isMultivalued());
		// field definition part 2: type-specific settings (0 = text, 2 = decimal, 3 = date)
		switch(fieldDef.getType())
		{
		// Only text, decimal and date types add an extra key. Other types such as number or URL
		// skip the switch and get no type-specific setting.
		case 0:
			fieldDefMap.put(TEXT_LENGTH_KEY, fieldDef.getMaxLength());
			break;
		case 2:
			fieldDefMap.put(DECIMAL_DIGITS_KEY, fieldDef.getPrecision());
			break;
		case 3:
			fieldDefMap.put(DISPLAY_TIME_KEY, fieldDef.getShowTime());
			break;
		}
		fieldDefMap.put(PREDEFINED_LIST_ONLY_KEY, fieldDef.getUsePredefinedOnly());
		fieldDefMap.put(IS_HIERARCHICAL_KEY, fieldDef.isHierarchical());
		// Hierarchical fields store a nested structure built by NestedValue, while flat fields
		// store the plain list. With no predefined values, "Predefined Values" is left out.
		if (fieldDef.isHierarchical() && fieldDef.getHasPredefinedValues())
		{
			List<NestedValue> nestedValueList = fieldDef.getNestedPredefinedValues();
			List<Object> plistValues = NestedValue.getNestedValueListForPlist(nestedValueList);
			fieldDefMap.put(PREDEFINED_VALUES_KEY, plistValues);
		}
		else if (fieldDef.getHasPredefinedValues())
		{
			fieldDefMap.put(PREDEFINED_VALUES_KEY, fieldDef.getPredefinedValues());
		}
		// "Default Values" is written only when the list is non-empty.
		if (fieldDef.getDefaultValues().size() > 0) 
		{
			fieldDefMap.put(DEFAULT_VALUES_KEY, fieldDef.getDefaultValues());
		}
		
		return fieldDefMap;
	}

    /**
     * Builds one mapping entry. The field name comes from fieldDefIdMap, and the metadata tag
     * comes from a linear search of metadataDefs for a matching id. If no definition matches, the
     * entry has no "Code" key.
     */
    private Map<String, Object> makeMetadataMappingMapForPlist(MetadataMapping mapping, 
                                                               Map<String, FieldDefinition> fieldDefIdMap,
                                                               List<MetadataDefinition> metadataDefs)
	{
		Map<String, Object> metadataMappingMap = new HashMap<String, Object>();
		// The mapping's field id must be present in the catalog's field id map, since
		// getSystemName is called on the result.
		FieldDefinition fieldDef = fieldDefIdMap.get(mapping.getFieldDefinitionId());
		metadataMappingMap.put(FIELD_NAME_KEY, fieldDef.getSystemName());
        for (MetadataDefinition metadataDef : metadataDefs)
        {
            if (metadataDef.getId().equals(mapping.getMetadataDefinitionId()))
            {
                metadataMappingMap.put(CODE_KEY, metadataDef.getTag());
               break;
            }
        }
       	// Import is true only for extract mappings and export only for embed mappings, so a
       	// mapping of any other type gets both flags false.
       	metadataMappingMap.put(IMPORT_FLAG_KEY, (mapping.getType() == MetadataMappingType.extract));
        metadataMappingMap.put(EXPORT_FLAG_KEY, (mapping.getType() == MetadataMappingType.embed));
		return metadataMappingMap;
	}
	
	/**
	 * Maps type codes 0 to 7 to their names, matching the switch in makeFieldDefinitionMapForPlist
	 * (0 text, 2 decimal, 3 date). Each branch tests one exact value, so the order of 4 and 5 has
	 * no effect.
	 */
	private String datatypeToString(int i)
	{
		String result = "";
		if (0 == i)
			result = TEXT_KEY;
		else if (1 == i)
			result = NUMBER_KEY;
		else if (2 == i)
			result = DECIMAL_KEY;
		else if (3 == i)
			result = DATE_TIME_KEY;
		else if (5 == i)
			result = TEXT_BLOCK_KEY;
		else if (4 == i)
			result = URL_KEY;
		else if (6 == i)
			result = BLOB_KEY;
		else if (7 == i)
			result = BOOLEAN_KEY;
		return result;
	}
	
	/**
	 * These strings become the plist keys. Changing one changes the stored template format.
	 */
	private static final String NAME_KEY = "Name";
	private static final String EXCLUDED_FILE_NAMES_KEY = "Excluded File Names";
	private static final String PATH_KEYWORDS_CRITERIA_KEY = "Path Keywords Criteria";
	private static final String SYSTEM_FIELDS_KEY = "System Fields";
	private static final String CUSTOM_FIELDS_KEY = "Custom Fields";
	private static final String DEFAULT_MAPPINGS_KEY = "Default Mappings";

	private static final String FIELD_NAME_KEY = "Field Name";
	private static final String FIELD_TYPE_KEY = "Field Type";
	private static final String MULTIPLE_VALUES_KEY = "Multiple Values Flag";
	private static final String TEXT_LENGTH_KEY = "Text Length";
	private static final String DECIMAL_DIGITS_KEY = "Decimal Digits";
	private static final String DISPLAY_TIME_KEY = "Display Time Flag";
	private static final String PREDEFINED_LIST_ONLY_KEY = "Predefined List Only";
	private static final String IS_HIERARCHICAL_KEY = "IsHierarchical";
	private static final String PREDEFINED_VALUES_KEY = "Predefined Values";
	private static final String DEFAULT_VALUES_KEY = "Default Values";
	
	/**
	 * Values written under "Field Type", chosen by datatypeToString.
	 */
	private static final String TEXT_KEY = "Text";
	private static final String NUMBER_KEY = "Number";
	private static final String DECIMAL_KEY = "Decimal";
	private static final String DATE_TIME_KEY = "DateTime";
	private static final String TEXT_BLOCK_KEY = "Text Block";
	private static final String URL_KEY = "URL";
	private static final String BLOB_KEY = "Blob";
	private static final String BOOLEAN_KEY = "Boolean";
	/**
	 * Keys for each entry in the "Default Mappings" list.
	 */
	private static final String CODE_KEY = "Code";
	private static final String IMPORT_FLAG_KEY = "Import Flag";
	private static final String EXPORT_FLAG_KEY = "Export Flag";
}
