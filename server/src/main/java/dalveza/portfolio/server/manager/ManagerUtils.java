/*
 * Static helpers for the server's manager layer. They read localized field-name mappings from an
 * XML file in the data directory, convert query terms and task settings into the forms that
 * persistence and update code expect, and build XML parsers that ignore external content. They
 * also sort value lists and authenticate users against the database, a directory service or a
 * global common-credentials setting. The three translation maps are process-wide state, filled
 * once by readSystemFieldTranslations and then read directly. authenticateUser goes through
 * getUser and, for directory users, getIdentityService, and can tie the result to a new session;
 * getCatalogPermissions chains three persistence queries to produce per-catalog permissions.
 */
package dalveza.portfolio.server.manager;

import dalveza.esp.core.db.QueryOptions;
import dalveza.esp.core.db.persistor.CommonQueriesIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.IdentityServiceConnection;
import dalveza.esp.core.identity.IdentityServiceConnectionIF;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.query.IdentityServiceLDAPQueries;
import dalveza.esp.core.identity.state.IdentityUpdateTransientData;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.AdminLog;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.db.persistor.hibernate.CredentialsHandler;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.InvalidParameterDataException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.util.FileUtils;
import dalveza.esp.util.PasswordUtils;
import dalveza.esp.util.ProductImplLookup;
import dalveza.portfolio.domain.GlobalSetting;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.dto.MediaEngine;
import dalveza.portfolio.server.dto.MediaScript;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.PortfolioFault;
import dalveza.portfolio.util.PortfolioLog;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Every member is static and the class keeps no instance state; the shared translation maps are
 * its only data.
 */
public class ManagerUtils
{	
	/**
	 * Upper bound, and also the default, for query result pages; getPageSize clamps requested
	 * sizes into the range 1 to MAX_PAGE_LENGTH.
	 */
	public final static int MAX_PAGE_LENGTH = 1000;
	
	/**
	 * Keyed by the language element's name attribute, then by translated field name, giving the
	 * internal name; stays null until readSystemFieldTranslations runs.
	 */
	public static HashMap<String, HashMap<String, String>> systemFieldTranslationsLocToInternal = null;
	/**
	 * Inverse of the map above for each language, from internal field name to translated name; if
	 * two fields share a name, the later field in the file wins.
	 */
	public static HashMap<String, HashMap<String, String>> systemFieldTranslationsInternalToLoc = null;
	/**
	 * Keyed by a field's "en" name, giving that field's name in every language listed for it,
	 * including "en" itself.
	 */
	public static Map<String, Map<String, String>> nonSystemFieldTranslations = null;
	
	
	/*
	 * Utility function to get the text out of a DOM Element.
	 */
	public static String getTextForElement(Element el)
	{
		// Only direct TEXT_NODE children are concatenated; nested elements and other node types
		// such as CDATA sections are skipped, and an element with no text gives an empty string,
		// never null.
		String result = "";
		NodeList list = el.getChildNodes();
		for (int i = 0; i < list.getLength(); ++ i)
		{
			Node node = list.item(i);
			if (node.getNodeType() == Node.TEXT_NODE) 
			{
				result += node.getNodeValue();
			}
		}
		
		return result;
	}
	
	/*
	 * Get the first value of a tag given a parent element.
	 */
	public static String getValueForTag(Element parent, String tag)
	{
		// getElementsByTagName searches all descendants in document order, not just direct
		// children, so a matching tag nested deeper is also found; null means the tag occurs at no
		// depth.
		NodeList list = parent.getElementsByTagName(tag);
		int len = list.getLength();
		if (len == 0) return null;
		
		Element el = (Element) list.item(0);
		return getTextForElement(el);
	}
	
	/*
	 * Read the system-fields file to get the translation mappings.
	 * This is called only once.
	 */
	public static synchronized void readSystemFieldTranslations()
	{
		// Both maps being non-null means an earlier call already ran, so the file is read at most
		// once per process; synchronized keeps concurrent first calls from both building the maps.
		if (systemFieldTranslationsLocToInternal != null 
			&& systemFieldTranslationsInternalToLoc != null)
		{
			return;
		}
		
		// The maps are created before the file is checked, so a missing file or a parse failure
		// leaves them empty or partly filled, and later calls will not retry.
		systemFieldTranslationsLocToInternal = new HashMap<String, HashMap<String, String>>();
		systemFieldTranslationsInternalToLoc = new HashMap<String, HashMap<String, String>>();
		nonSystemFieldTranslations = new HashMap<String, Map<String, String>>();
		
    	// Without a system-fields.xml in the data directory every translation map stays empty.
    	String path = Manifest.getDataDirectory() + File.separator + "system-fields.xml";
    	File file = new File(path);
    	if (!file.exists()) return;
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Turning off external general and parameter entities keeps the parser from pulling in
			// content referenced from outside the file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(file);

			//get all of the mappings, put in maps
			NodeList list = doc.getElementsByTagName("language");
  			for (int i = 0; i < list.getLength(); ++ i)
  			{
  				Element el = (Element) list.item(i);
  				String lang = el.getAttribute("name");
  		
  				HashMap<String, String> fieldHashLocToInternal = new HashMap<String, String>();
  				HashMap<String, String> fieldHashInternalToLoc = new HashMap<String, String>();
  		
				NodeList fields = el.getElementsByTagName("field");
  				for (int j = 0; j < fields.getLength(); ++ j)
  				{
  					Element fieldEl = (Element) fields.item(j);
  					// A field missing its translated or internal child yields null here, and
  					// HashMap stores that null as a key or value.
  					String trans = getValueForTag(fieldEl, "translated");
  					String internal = getValueForTag(fieldEl, "internal");
  				    fieldHashLocToInternal.put(trans, internal);
  				    fieldHashInternalToLoc.put(internal, trans);
  				}
  		
  				systemFieldTranslationsLocToInternal.put(lang, fieldHashLocToInternal);
  				systemFieldTranslationsInternalToLoc.put(lang, fieldHashInternalToLoc);
  			}
  			
  			//add in the other custom field mappings, put in a map
			NodeList translationsList = doc.getElementsByTagName("non-system-fields-translations");
  			// Only the first non-system-fields-translations element is read; any later ones are
  			// ignored.
  			if (translationsList.getLength() > 0)
  			{
  				Element el = (Element) translationsList.item(0);
  				NodeList translations = el.getElementsByTagName("field");
  				for (int i = 0; i < translations.getLength(); ++ i)
  				{
  					Element field = (Element) translations.item(i);
  					Map<String, String> langToLoc = new HashMap<String, String>();
  					String englishName = null;
  					
  					//getField
  					NodeList names = field.getElementsByTagName("name");
  					for (int j = 0; j < names.getLength(); ++ j)
  					{
  						Element name = (Element) names.item(j);
  						// Each name element contributes its xml:lang value as a key; the "en"
  						// entry also becomes the key under which the whole per-language map is
  						// stored.
  						String lang = name.getAttribute("xml:lang");
  						if (lang != null)
  						{
  							String text = getTextForElement(name);
  							if (text == null) text = "";
  							langToLoc.put(lang, text);
  							if ("en".equals(lang))
  							{
  								englishName = text;
  							}
  						}
  					}
  					
  					// Fields with no "en" name are dropped, since there is nothing to key them by.
  					if (englishName != null)
  					{
  						nonSystemFieldTranslations.put(englishName, langToLoc);	
  					}
  				}
  			}
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown, so callers see whatever the maps held at the moment
			// of failure.
			PortfolioLog.error("ManagerUtils.readSystemFieldTranslations(): " + e.getMessage(), e);
		}
	}
	
	/*
	 * AssetQueryTerms and QueryTerms are almost identical; but QueryTerm
	 * is the one that is natively used.  The following functions convert 
	 * between AssetQueryTerm and QueryTerm
	 */
	public static QueryTerm AssetQueryTermToQueryTerm(AssetQueryTerm assetTerm)
	{
		// Converts the term tree recursively: the operator becomes its token string, the field
		// name becomes the criteria name, and the third constructor argument is always an empty
		// string. Null input gives null, and a null subquery array becomes an empty one.
		if (assetTerm == null) return null;

		Collection<QueryTerm> subqueries = new ArrayList<QueryTerm>();
		if (assetTerm.getSubqueries() != null) 
		{
			for (AssetQueryTerm subAssetQueryTerm : assetTerm.getSubqueries())
			{
				// A null entry among the subqueries converts to null and keeps its position in the
				// resulting array.
				QueryTerm subQueryTerm = AssetQueryTermToQueryTerm(subAssetQueryTerm);
				subqueries.add(subQueryTerm);
			}
		}
		
		return new QueryTerm(assetTerm.getOperator().token(), assetTerm.getFieldName(), "", assetTerm.getValues(),  
				             subqueries.toArray(new QueryTerm[0]));
	}
	
	public static AssetQueryTerm QueryTermToAssetQueryTerm(QueryTerm term)
	{
		if (term == null) return null;
		
		Collection<AssetQueryTerm> subqueries = new ArrayList<AssetQueryTerm>();
		if (term.getSubqueries() != null) 
		{
			for (QueryTerm subQueryTerm : term.getSubqueries())
			{
				AssetQueryTerm subAssetQueryTerm = QueryTermToAssetQueryTerm(subQueryTerm);
				subqueries.add(subAssetQueryTerm);
			}
		}
		
		// Reverse conversion: the operator token is parsed back with QueryOperator.fromString, and
		// the criteria name becomes the field name.
		return new AssetQueryTerm(QueryOperator.fromString(term.getOperator()),
							      term.getCriteriaDefName(),
							      term.getValues(),
							      subqueries.toArray(new AssetQueryTerm[0]));
	}
	
	/*
	 * Given a filename, split into base & extension.
	 */
	public static String getExtension(String filename)
	{
		// filename must be non-null. A dot at index 0 counts as no extension: "photo.jpg" gives
		// "jpg", "a.tar.gz" gives "gz", ".profile" gives "" and "name." gives "".
		int pos = filename.lastIndexOf('.');
		if (pos == -1 || pos == 0) return "";
		
		return filename.substring(pos + 1);
	}

	public static String getBaseFilename(String filename)
	{
		// Removes the extension and its dot: "photo.jpg" has an extension of length 3, so 9 - (3 +
		// 1) = 5 characters remain, giving "photo". When the extension is "", as for "name." or
		// ".profile", the name comes back unchanged.
		String extension = getExtension(filename);
		String baseFilename = filename;
		if (extension.length() > 0) 
		{
			//remove extension length, also remove '.'
			baseFilename = filename.substring(0, filename.length() - (extension.length() + 1));
		}
		
		return baseFilename;
	}
	
	/*
	 * Convert task settings into FieldValuesChanges
	 */
	public static FieldValuesChange[] updateAssetPropertiesTaskToFieldValuesChanges(Task task) throws EspException
	{
		// Reads the settings as an ordered stream: propertyName opens a change for a field, action
		// sets what to do, and the value settings that follow must suit that action. For example
		// propertyName=Keywords, action=add, newValue=a, newValue=b, action=delete,
		// existingValue=c gives two changes on Keywords, add [a, b] then delete [c].
		ArrayList<FieldValuesChange> result = new ArrayList<FieldValuesChange>();
		
		// The settings array must be non-null, since the loop iterates it directly.
		Attribute[] attributes = task.getSettings();
		// Holds the change being built; it is pushed onto result only when a later propertyName or
		// action starts a new change, or after the loop ends.
		FieldValuesChange change = new FieldValuesChange();
		
		for (Attribute attr : attributes)
		{
			// embed settings may appear anywhere and are skipped without touching the current
			// change.
			if (TaskSetting.embed.name().equals(attr.getName()))
			{
				//embed settings are skipped
				continue;
			}
			else if (change.getFieldName() == null)
			{
				// The first non-embed setting must be propertyName and the second must be action;
				// anything else in those positions throws.
				if (!attr.getName().equals(TaskSetting.propertyName.name()))
				{
					//unexpected attribute
					throw new EspException("expected property-name");
				}
				change.setFieldName(attr.getValue());
			}
			else if (change.getAction() == null)
			{
				if (!attr.getName().equals(TaskSetting.action.name()))
				{
					//unexpected attribute
					throw new EspException("expected action");
				}
				change.setAction(FieldValuesChangeAction.valueOf(attr.getValue()));
			}
			else if (attr.getName().equals(TaskSetting.propertyName.name()))
			{
				//start a new change
				result.add(change);
				// A second propertyName closes the current change; the new change has no action
				// yet, so the next setting must be action.
				change = new FieldValuesChange();
				change.setFieldName(attr.getValue());
			}
			else if (attr.getName().equals(TaskSetting.action.name()))
			{
				//start a new change
				result.add(change);
				// An action with no propertyName before it reuses the current field name, so one
				// field can receive several actions in sequence.
				String fieldName = change.getFieldName();
				change = new FieldValuesChange();
				change.setFieldName(fieldName);
				change.setAction(FieldValuesChangeAction.valueOf(attr.getValue()));
			}
			else if (change.getAction() == FieldValuesChangeAction.add
				|| change.getAction() == FieldValuesChangeAction.replaceAllValues
				|| change.getAction() == FieldValuesChangeAction.append)
			{
				// For add, replaceAllValues and append, every further setting must be newValue,
				// and each is appended in order.
				if (!attr.getName().equals(TaskSetting.newValue.name()))
				{
					//unexpected attribute
					throw new EspException("expected new-value");
				}
				change.appendNewValue(attr.getValue());
			}
			else if (change.getAction() == FieldValuesChangeAction.replace)
			{
				// For replace, any number of newValue settings may appear but at most one
				// existingValue; a second existingValue throws.
				boolean isNewValue = false;
				if (attr.getName().equals(TaskSetting.newValue.name()))
				{
					isNewValue = true;
				}
				else if (!attr.getName().equals(TaskSetting.existingValue.name()))
				{
					//unexpected attribute
					throw new EspException("expected new-value or existing-value");
				}
				else if (change.getExistingValues() != null)
				{
					//only one allowed for replace
					throw new EspException("found more than one existing value");
				}
				
				if (isNewValue)
				{
					change.appendNewValue(attr.getValue());
				}
				else
				{
					change.setExistingValues(new String[]{ attr.getValue() });
				}
			}
			else if (change.getAction() == FieldValuesChangeAction.delete)
			{
				// For delete, each existingValue adds one more value to remove.
				if (!attr.getName().equals(TaskSetting.existingValue.name()))
				{
					//unexpected attribute
					throw new EspException("expected existing-value");
				}
				change.appendExistingValue(attr.getValue());
			}
			else if (change.getAction() == FieldValuesChangeAction.deleteAllValues)
			{
				// deleteAllValues takes no values, so any setting after it other than embed,
				// propertyName or action throws.
				throw new EspException("unexpected attribute for delete-all-values action");
			}
		}
		
		//add the last FieldValuesChange
		result.add(change);
		
		// The last change is always added, so an empty or embed-only settings array still gives
		// one change with no field name or action.
		return result.toArray(new FieldValuesChange[0]);
	}
	
	public static JSONArray fieldValuesChangeArrayToJSON(FieldValuesChange[] changes, String username) throws JSONException
	{
		//create JSON object
		JSONArray jsonFieldValuesChanges = new JSONArray();
		
		for (FieldValuesChange change : changes)
		{
			// Each change becomes an object keyed by the short tokens for field name and action.
			// Existing values go in as a List and new values as a JSONArray under "new-values",
			// and either key is left out when its array is null. Every change needs an action,
			// since its token is read unconditionally.
			JSONObject jsonPcs = new JSONObject();
			jsonPcs.put(TaskSetting.propertyName.shortToken(), change.getFieldName());
			jsonPcs.put(TaskSetting.action.shortToken(), change.getAction().token());
			if (change.getExistingValues() != null)
			{
				List<String> existingValues = new ArrayList<String>();
				for (String s : change.getExistingValues())
				{
					existingValues.add(s);
				}
				
				jsonPcs.put(TaskSetting.existingValue.shortToken(), existingValues);
			}
			if (change.getNewValues() != null)
			{
				JSONArray jsonNewValues = new JSONArray();
				for (String val : change.getNewValues())
				{
					jsonNewValues.put(val);
				}
				
				jsonPcs.put("new-values", jsonNewValues);
			}
			
			jsonFieldValuesChanges.put(jsonPcs);
		}
		
		//for any update, need to add Updated By
		if (changes.length > 0 && username != null)
		{
			// When there is at least one change and a username is given, one extra entry sets
			// "Updated By" to that username with replaceAllValues; an empty array or a null
			// username adds nothing.
			JSONObject jsonPcs = new JSONObject();
			jsonPcs.put(TaskSetting.propertyName.shortToken(), "Updated By");
			jsonPcs.put(TaskSetting.action.shortToken(), FieldValuesChangeAction.replaceAllValues.token());
			JSONArray newValues = new JSONArray();
			newValues.put(username); 
			jsonPcs.put("new-values", newValues);
			
			jsonFieldValuesChanges.put(jsonPcs);
		}
		
		return jsonFieldValuesChanges;	
	}

	public static Set<String> listMediaScriptNamesForCatalog(String catalogName, EntityManager entityManager, Credentials creds)
		throws EspException
	{
		// Passes the same arguments through to MediaScriptManager and returns only the script
		// names.
		return MediaScriptManager.listMediaScriptNamesForCatalog(catalogName, entityManager, creds);	
	}

	public static Set<MediaScript> listMediaScriptsForCatalog(String catalogName, EntityManager entityManager, Credentials creds)
		throws EspException
	{
		// Passes through the same way but returns the full script objects rather than only their
		// names.
		return MediaScriptManager.listMediaScriptsForCatalog(catalogName, entityManager, creds);
	}

	public static void doCheckDemoMode() throws EspException
	{
		// Asks the license manager whether the main-product seat has time-bombed; if so it throws
		// with the expired-demo-license fault token as the message, otherwise it returns normally.
		boolean isDemoTimedBombed = ProductImplLookup.getLicenseManagerIF().hasTimeBombed(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT);
		if (isDemoTimedBombed)
		{
			throw new EspException(PortfolioFault.FaultType.eExpiredDemoLicense.token());
		}
	}

    public static Credentials getFakeCredentials()
	{
		// Fixed user, password and group attributes, marked verified the same way authenticateUser
		// prepares its pre-verified lookup credentials.
		Credentials creds = new Credentials();
		creds.addOrReplaceAttribute(new dalveza.esp.dto.Attribute("credentials.esp.user.name",  "some-user"));
		creds.addOrReplaceAttribute(new dalveza.esp.dto.Attribute("credentials.esp.password",  "some-password"));
		creds.addOrReplaceAttribute(new dalveza.esp.dto.Attribute("credentials.esp.group.name",  "some-group"));
		creds.wasVerified(true);
		return creds;
    }
    
    /*
     * SAX parser that neither loads external DTDs nor validates.
     */
	public static SAXParser getSAXParser() throws SAXException, ParserConfigurationException
	{
		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
	    XMLReader reader = parser.getXMLReader();
	    // The load-external-dtd feature is specific to Apache-based parsers. A parser that does
	    // not recognise one of these features makes setFeature throw a SAXException subclass,
	    // which reaches the caller.
	    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    reader.setFeature("http://xml.org/sax/features/validation", false);
	    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    
	    return parser;
	}
	
	
	//copy from the factory-settings directory to the destination if the destination is missing.
	//if the destination exists, copy over all localized SystemFields.plist files into it.
	public static void copyMissingConfigurationFilesFromFactorySettings(String relativeSourcePathFromFactorySettings, File destination) 
	{
		try {
			// A missing destination gets a full copy of the relative path under the
			// factory-settings directory. An existing destination is kept, and each of the four
			// languages' default SystemFields.plist is copied into it, for example <factory
			// settings>/<path>/French/default/SystemFields.plist to
			// <destination>/French/default/SystemFields.plist.
			if(!destination.exists()){
				File factorySettings = null;
				factorySettings = new File(Manifest.getFactorySettingsDirectory() + File.separator + relativeSourcePathFromFactorySettings);
				FileUtils.copy(factorySettings, destination);
			}else{ 			
				//ensure all the language copies are present in the destination
				String langPath;
				for( String lang : new String[]{ "English", "French", "German", "Japanese" } ){
					langPath = lang + File.separator +"default" + File.separator +"SystemFields.plist";
					File source =  new File(Manifest.getFactorySettingsDirectory() + File.separator + relativeSourcePathFromFactorySettings +
							File.separator + langPath);
					File dest = new File(destination.getAbsolutePath() + File.separator + langPath);
					FileUtils.copy(source, dest);
				}
			}
		} catch (IOException e) {
			// Copy failures are logged, not thrown; because the loop sits inside the try, a
			// failure on one language skips every language after it.
			PortfolioLog.error("Failed to copy factory-settings file " + relativeSourcePathFromFactorySettings + " to destination " 
					+ destination.getAbsolutePath() + ".  Message: " + e.getMessage());
		}
	}

	/* 
	 * Sorts the list case-insensitively; catalogName and creds are currently not used.
	 */
	public static List<String> sortListWithCatalogCollation(List<String> list, String catalogName, Credentials creds)
	{
		// Sorts the caller's list in place and returns that same list; null gives null. Only case
		// is ignored, so "apple" sorts before "Banana", and "b" and "B" compare equal and keep
		// their input order because Collections.sort is stable.
		if (list == null)
		{
			return null;
		}
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		return list;
	}
	
	
	//maps legacy language codes to locale language codes
	public static String fetchLanguageToLocale(int leg)
	{
		// Codes 2, 3, 4 and 10 give "de", "fr", "sv" and "ja"; 1 and every other value, including
		// 0 and negatives, give "en".
		switch(leg)
		{
		case 2:
			return "de";
			
		case 3:
			return "fr";
		
		case 4:
			return "sv";
			
		case 10:
			return "ja";
			
			//default to english
		case 1:
		default:
			return "en";
		}
	}
	
	private static void sortStrings(List<String> words, final Collator collator)
	{
		Collections.sort(words, new Comparator<String>()
	    {
	        public int compare(String o1, String o2)
	        {
	            return collator.compare(o1, o2);
	        }
	    });
	}
	
	//sorts strings as longs; values that do not parse are placed after the others
	public static ArrayList<String> sortNums(ArrayList<String> numbers)
	{
		if (numbers == null)
		{
			return null;
		}
		// Numbers sort ascending by value, every unparseable string goes after all numbers, and
		// two unparseable strings tie, so the stable sort keeps their input order. ["10", "x",
		// "2"] becomes ["2", "10", "x"], whereas a text sort would give ["10", "2", "x"].
		Collections.sort(numbers, new Comparator<String>()
		    {
		        public int compare(String o1, String o2)
		        {
		        	Long val1 = null;
		        	Long val2 = null;
		        	try	{
		        		// Long.valueOf rejects decimals, surrounding spaces and values beyond the
		        		// long range, so "1.5", " 7" and "99999999999999999999" all count as
		        		// unparseable.
		        		val1  = Long.valueOf(o1);
		        	}
		        	catch(NumberFormatException ex)
		        	{
		        		try	{
		        			// o1 failed to parse: if o2 also fails they tie, otherwise o1 goes
		        			// after o2.
		        			Long.valueOf(o2);
		        		}
		        		catch(NumberFormatException ex2)
		        		{
		        			return 0;
		        		}
		        		return 1;
		        	}
		        	try	{
		        		val2  = Long.valueOf(o2);
		        	}
		        	catch(NumberFormatException ex)
		        	{
		        		// o1 parsed but o2 did not, so o1 goes first.
		        		return -1;
		        	}
		        	
		            return val1.compareTo(val2);
		        }
		    });
		
		return numbers;
	}
	
	//sorts strings as floats; values that do not parse are placed after the others
	public static ArrayList<String> sortDecimals(ArrayList<String> decimals)
	{
		if (decimals == null)
		{
			return null;
		}
		// Same ordering rule as sortNums but using Float.valueOf, so "1.5", "-2e3" and "NaN" count
		// as numbers. Float.compareTo puts NaN after every other number, including infinity, but
		// still before unparseable text. Values beyond float precision can tie: "16777217" and
		// "16777216" both parse to 16777216.
		Collections.sort(decimals, new Comparator<String>()
			    {
			        public int compare(String o1, String o2)
			        {
			        	Float val1 = null;
			        	Float val2 = null;
			        	try	{
			        		val1  = Float.valueOf(o1);
			        	}
			        	catch(NumberFormatException ex)
			        	{
			        		try	{
			        			Float.valueOf(o2);
			        		}
			        		catch(NumberFormatException ex2)
			        		{
			        			return 0;
			        		}
			        		return 1;
			        	}
			        	try	{
			        		val2  = Float.valueOf(o2);
			        	}
			        	catch(NumberFormatException ex)
			        	{
			        		return -1;
			        	}
			        	
			            return val1.compareTo(val2);
			        }
			    });
			
			return decimals;
		}
	
	public static String authenticateUser(String userName, String password, boolean createSession,
            SessionFactory.SessionType sessionType)
	throws EspException
	{
		// A null or empty password is rejected before any lookup is made or session created.
		if(password == null || password.length() == 0)
		{
			throw new InvalidParameterDataException("Password is null or empty");
		}
		String newSessionId = null;
		Credentials creds = new Credentials();
		dalveza.esp.dto.Attribute userAttr =
	        new dalveza.esp.dto.Attribute("credentials.esp.user.name", userName);
		dalveza.esp.dto.Attribute passwordAttr =
			new dalveza.esp.dto.Attribute("credentials.esp.password", PasswordUtils.hash(password));
		creds.addOrReplaceAttribute(userAttr);
		creds.addOrReplaceAttribute(passwordAttr);
	
		//pre-verified copy of the credentials, used to look up the user before authentication
		Credentials dummyCreds = new Credentials(creds);
		// Only the copy is marked verified here, which lets getUser and getIdentityService read
		// the user record and the directory settings before the caller has proved who they are.
		dummyCreds.wasVerified(true);
		PersistorIF persistor = PersistorFactory.getPersistor();
		// An unknown user or a failed lookup throws InvalidCredentialsException here, before any
		// session exists.
		Entity user = getUser( dummyCreds, userName, persistor );
	
		String value = user.getAttributeValueString("dam.user.fromLdap");
	    // Only a dam.user.fromLdap value of "true", in any case, sends the user to directory
	    // login; a missing or different value means a database user.
	    boolean isDirectoryUser = null != value && "true".equalsIgnoreCase(value);
	    
	    if(createSession)
	    {
	    	// The session is created before the password is checked and stores the hashed
	    	// password, so the finally block must invalidate it on every failure path.
	    	newSessionId = SessionFactory.getInstance().newSession(userName, PasswordUtils.hash(password), sessionType);
	    }
	    boolean success = false;
	    String commonCredentials = GlobalSettingsManager.getValue(GlobalSetting.commonCredentials.getName());
	    try
	    {
	    	// The typed password is compared with the commonCredentials global setting first; a
	    	// match succeeds for any user, directory or database, and is recorded through AdminLog
	    	// instead of checking the user's own password. A null setting never matches.
	    	if(password.equals(commonCredentials))
		    {
		    	AdminLog.logCommonCredentialsUsed();
		    	success = true;
			}
			else if (isDirectoryUser)
			{
		    	// Directory login uses the first configured identity service; if none is
		    	// configured, a directory user cannot log in.
		    	IdentityServiceDescription idsvc = getIdentityService(dummyCreds, persistor);
		    	if (null == idsvc)
	            {
	                throw new InvalidCredentialsException("This server is not configured for directory user login.");
	            }
	            // The LDAP bind needs the password as typed, so the hashed value in creds is
	            // replaced with the plain one for this call.
	            passwordAttr = new dalveza.esp.dto.Attribute("credentials.esp.password", password);
	            creds.addOrReplaceAttribute(passwordAttr);
	            CredentialsHandler.authenticateLDAPBindCredentials(creds, idsvc, user);
				success = true;
			
		    }
			else
			{
				// Database users are checked with the hashed password against the stored record.
				CredentialsHandler.checkUsernameAndPassword(creds, persistor);
				success = true;
			}
	    }
	    finally
	    {
		    // success becomes true only after a branch completes, so any exception leaves it false
		    // and the new session is invalidated before the exception propagates.
		    if(createSession)
		    {
		    	if(!success)
		    	{
		    		SessionFactory.getInstance().invalidateSession(newSessionId);
		    	}
		    	else
		    	{
		    		SessionFactory.getInstance().getCredentialsForSessionId(newSessionId);
		    	}
		    }
	    }
		// Null when createSession is false; a normal return always means the user authenticated.
		return newSessionId;
	}
	
	public static Entity getUser( Credentials credentials, String userName, PersistorIF persistor ) throws InvalidCredentialsException
	{
		Entity user = null;
		Entity template = new Entity();
		// The template holds a single "*" attribute and is passed as the return template of the
		// lookup.
		template.addAttribute( new dalveza.esp.dto.Attribute( "*", "" ) );
		
		try 
		{
			// The match on esp.user.shortname ignores case, so "JDoe" finds a user stored as
			// "jdoe".
			dalveza.esp.dto.Attribute caseInsensitiveAttr[] = {new dalveza.esp.dto.Attribute("query.option.case-sensitive", "false")};
			user = persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute( "dam.user", 
					"esp.user.shortname", userName, template, caseInsensitiveAttr, credentials );
		}
		catch (UnknownEntityException ex) { }
		catch (PersistenceException ex)
		{
			// Database errors become InvalidCredentialsException with the cause attached, so
			// callers handle a single exception type for any lookup failure.
			throw new InvalidCredentialsException("Failed to retrieve user from database", ex);
		}

		// An UnknownEntityException is swallowed above and leaves user null, which ends here as
		// "Unknown user"; the method never returns null.
		if (user == null) throw new InvalidCredentialsException("Unknown user " + userName);
		
		return user;
	}
	
	public static IdentityServiceDescription getIdentityService(Credentials creds, PersistorIF persistor)
    {
        IdentityServiceDescription identityService = null;
        Collection<IdentityServiceDescription> idsvcCollection = null;

        try
        {
            // Returns the first description in the collection's iteration order. A persistence
            // failure is logged only at debug level and, like an empty collection, gives null,
            // which callers treat as no directory service configured.
            idsvcCollection = persistor.getCrudIF().realAllIdentityServiceDescriptions(creds);
        }
        catch (PersistenceException pe)
        {
            CoreServiceLog.debug("Failed to read identity service description", pe);
        }

        if (null != idsvcCollection && 0 != idsvcCollection.size())
        {
            identityService = idsvcCollection.iterator().next();
        }

    
        return identityService;
    }
	
	public static IdentityServiceConnectionIF getIdentityServiceConnection(
			Credentials creds, PersistorIF persistor)
			throws EspException
	{
		Credentials dummyCreds = new Credentials(creds);
		dummyCreds.wasVerified(true);
		// Throws when no identity service is configured and wraps any connect failure in an
		// EspException; the connection returned is already connected, and the caller holds it from
		// then on.
		IdentityServiceDescription idsvc = getIdentityService(creds, persistor);
		if (null == idsvc)
		{
		    throw new EspException( "This server is not configured for directory user login.");
		}
		IdentityServiceConnectionIF idsvcConnection = new IdentityServiceConnection(idsvc);
		try
		{
			idsvcConnection.connect();
		}
		catch (Exception e)
		{
			throw new EspException(e);
		}
		return idsvcConnection;
	}
	
	public static void updateUserForDirectoryService(IdentityServiceConnectionIF idsvcConnection, User u) throws EspException
	{
		IdentityServiceQueryResultItem item = null;
		// A non-empty stored DN takes precedence; users without one are looked up by account name,
		// and the DN found is written back below so later refreshes can use it.
		if (u.getLdapSourceDN() != null && !"".equals(u.getLdapSourceDN()))
		{
			item = IdentityServiceLDAPQueries.queryForLdapUserByDN(u.getLdapSourceDN(), idsvcConnection);
		}
        else
        {
        	item = IdentityServiceLDAPQueries.queryForLdapUserByAccountName(u.getName(), idsvcConnection);
        }
		
		if(item == null)
		{
			// No matching directory entry throws with the eNotFound fault text followed by the
			// user name, leaving the user object unchanged.
			throw new EspException(PortfolioFault.FaultType.eNotFound.toString()+ " :: " + u.getName());
		}
		Map<String, String> ldapAttributes = item.getAttributesAsMap();
        // The long name is always overwritten from the directory attributes, but the email only
        // when one is found, so an existing email is otherwise kept.
        u.setLongName(IdentityUpdateTransientData.fullNameFromLdapAttributes(ldapAttributes));
        
        String email = IdentityUpdateTransientData.emailAddressFromLdapAttributes(ldapAttributes, u.getName());
        if (email != null)
        {
        	u.setEmail(email);
        }
        
        u.setLdapSourceDN(item.getDn());
        // Records the UUID of the identity service this connection was opened from.
        u.setIdentSvcUuid(idsvcConnection.getDesc().getUuid());
    }
	
	private static PersistorIF getPersistor()
	{
		// Always the Hibernate persistor, whereas authenticateUser uses PersistorFactory's
		// default.
		return PersistorFactory.getPersistor(PersistorFactory.PersistorType.HIBERNATE_PERSISTOR);
	}
	
	public static String getRoleNameForUserAndCatalog(String userGuid, String catGuid) throws EspException
	{
		Entity returnTemplate = new Entity();
		returnTemplate.addAttribute(new dalveza.esp.dto.Attribute("esp.role.name", ""));
		// The catalog GUID is passed as the group argument, and the return template asks only for
		// esp.role.name; no role assignment, or a role without that attribute, gives null.
		Entity roleEnt = getPersistor().getPermissionsQueriesIF().getRoleForUserAndGroup(userGuid, catGuid, returnTemplate);
		if (roleEnt == null)
		{
			return null;
		}
		dalveza.esp.dto.Attribute nameAttr = roleEnt.getAttribute("esp.role.name");
		if (nameAttr == null)
		{
			return null;
		}
		return nameAttr.getValue();
	}
	
	public static String roleNameToLevel(String roleName)
	{
		// Exact, case-sensitive match on four role names; any other name, including null, gives
		// null.
		if("Catalog Administrator".equals(roleName))
		{
			return "admin";
		}
		if("Publisher".equals(roleName))
		{
			return "publisher";
		}
		if("Editor".equals(roleName))
		{
			return "editor";
		}
		if("Reader".equals(roleName))
		{
			return "reader";
		}
		return null;
	}
	
	public static Map<String, Object> makeAttributeMap(String username, MediaEngine me)
	{
		// The keys are fixed strings; me must be non-null, since its address and port are read
		// unconditionally.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("username", username);
		result.put("media-engine.address", me.getAddress());
		result.put("media-engine.port", me.getPort());
		return result;
	}
	
	public static int getPageSize(AssetQueryResultOptions resultOptions)
	{
		// Null options or a page size of 0 or -5 give 1000, 250 stays 250, and 5000 is capped at
		// 1000.
		if (resultOptions == null) return MAX_PAGE_LENGTH;
		if (resultOptions.getPageSize() < 1) return MAX_PAGE_LENGTH;
		if (resultOptions.getPageSize() > MAX_PAGE_LENGTH) return MAX_PAGE_LENGTH;
		
		return resultOptions.getPageSize();
	}
	
	public static Set<CatalogPermissions> getCatalogPermissions(Credentials creds)  throws DamEspException
	{
    	// Finds the user by name, then all of the user's user-in-group-role-context entities,
    	// collects their catalog and role GUIDs, loads the permission sets of those roles, and
    	// finally pairs each context's catalog with its role's enabled permissions.
    	EntityManager entityManager = new EntityManager(true);
    	Set<CatalogPermissions> results = new HashSet<CatalogPermissions>();
    	
	    CommonQueriesIF commonQueries = entityManager.getPersistor().getCommonQueriesIF();
        // The user name comes from the credentials and is matched case-insensitively; lookup
        // errors become UnexpectedError, and a missing user becomes ItemNotFound.
        String userName = creds.getValueForKey("credentials.esp.user.name");
        Entity userEnt = null;
        try
        {
        	userEnt = commonQueries.getUniqueEntityWithUniqueAttribute(
	                "dam.user", "esp.user.shortname", userName, 
	                Query.makeReturnTemplate(true, false), QueryOptions.CASE_INSENSITIVE_OPTION, creds);
        }
        catch (EspException e)
        {
        	throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
        }
    	
        if (null == userEnt)
        {
        	throw new DamEspException(FaultCode.ItemNotFound, "Error retrieving user entity.");
        }
        
        //get for this user all user-in-group-role-contexts
        QueryTerm qtGetGroupRoleContexts = new QueryTerm("query.criterion.relation.sources",
                "esp.user-in-group-role-context.user", // relation
                "esp.user-in-group-role-context", // target (source)
                new String[]{ userEnt.getGUID() } // the user
        );
 
        Entity[] userInGroupContexts = null;
        try
        {
        	// Finds the context entities that point at this user through the
        	// esp.user-in-group-role-context.user relation.
        	userInGroupContexts = entityManager.queryForEntities(creds, qtGetGroupRoleContexts, 
                    Query.makeReturnTemplate(true, true), null);
        }
        catch (EspException e)
        {
        	throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
        }
       
        // A user with no contexts has no catalogs, so an empty set is returned rather than an
        // error.
        if (null == userInGroupContexts || 0 == userInGroupContexts.length)
        {
	        return results; // empty
        }
        
        //arrays of catalog and role guids
        Set<String> catalogGuids = new HashSet<String>();
        Set<String> roleGuids = new HashSet<String>();
        Map<String, UserPermission[]> roleGuidToEnabledPerms = new HashMap<String, UserPermission[]>();
        
        //populate catalog and role guids
        for (Entity e : userInGroupContexts)
        {
        	// A context with no catalog or role target adds nothing to these sets, but it still
        	// yields an entry in the final loop.
        	String catalogGuid = e.getSoleRelationTargetGUID("esp.user-in-group-role-context.group");
        	String roleGuid = e.getSoleRelationTargetGUID("esp.user-in-group-role-context.role");
        	if (null != catalogGuid) {
        		catalogGuids.add(catalogGuid);
        	}
        	if (null != roleGuid) {
        		roleGuids.add(roleGuid);
        	}
        }
        
        //get all perms for a role
        QueryTerm qtGetRolePermissions = new QueryTerm("query.criterion.relation.sources",
                "esp.permset.role", //relation
                "dam.permissions", //target (source)
                roleGuids.toArray(new String[0])); //all roles
        Entity[] rolePermsets = null;
        
        try
        {
        	// One query fetches the permission sets of all collected roles at once.
        	rolePermsets = entityManager.queryForEntities(creds, qtGetRolePermissions,
                Query.makeReturnTemplate(true, true), null);
        }
        catch (EspException e)
        {
        	throw new DamEspException(FaultCode.UnexpectedError, e.getMessage());
        }
        
        if (null == rolePermsets)
        {
        	throw new DamEspException(FaultCode.UnexpectedError, "Error retrieving role permsets.");
        }
        
        //map role guids to permission values
        for (Entity e : rolePermsets)
        {
        	Set<UserPermission> enabledPerms = new HashSet<UserPermission>();
        	String roleGuid = e.getSoleRelationTargetGUID("esp.permset.role");
        	for (dalveza.esp.dto.Attribute attr : e.getAttributesAsCollection())
        	{
        		// Every attribute whose value is "true" in any case is looked up as a permission
        		// token; names that UserPermission.fromToken does not recognise are ignored, and
        		// repeated permissions collapse in the set.
        		if ("true".equalsIgnoreCase(attr.getValue()))
        		{
        			UserPermission perm = UserPermission.fromToken(attr.getName());
        			if (perm != null) enabledPerms.add(perm);
        		}
        	}
        	// If two permission sets point at the same role, the later one replaces the earlier in
        	// this map.
        	roleGuidToEnabledPerms.put(roleGuid,  enabledPerms.toArray(new UserPermission[0]));
        }
        
        //build the collection of assigned catalogs and the permissions for each
        for (Entity e : userInGroupContexts)
        {
        	String catalogGuid = e.getSoleRelationTargetGUID("esp.user-in-group-role-context.group");
        	String roleGuid = e.getSoleRelationTargetGUID("esp.user-in-group-role-context.role");
        	// Each context yields one entry; a role with no permission set gives a null
        	// permissions array here.
        	CatalogPermissions perm = new CatalogPermissions(catalogGuid, roleGuidToEnabledPerms.get(roleGuid));
        	results.add(perm);
        }

        return results;
	}
}
