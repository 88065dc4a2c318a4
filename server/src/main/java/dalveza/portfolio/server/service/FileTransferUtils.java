/*
 * Helpers for checking ingest field input. One reads whether a catalog's cataloging options
 * require constrained ingest. The others parse incoming field values from JSON and compare them
 * with the fields an IngestConfig marks as required. getIngestFieldMap produces the id-to-values
 * map that getMissingRequiredIngestFieldIds takes.
 */
package dalveza.portfolio.server.service;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.IngestField;
import dalveza.portfolio.server.manager.TemporaryCacheManager;
import dalveza.portfolio.util.PortfolioLog;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferUtils {
	
	public static final String JSON_FIELD_ID = "fieldId";
	public static final String JSON_FIELD_VALUES = "values";

/**
 * Returns false when the options are null or when any exception is raised during the lookup; the
 * exception is only logged. DB.clearHandle runs in finally on every path.
 */
public static boolean isConstrainedIngest(String catalogId) throws RemoteException
	{
		boolean isConstrainedIngest = false;
		try
		{
		 	DB db = new DB();
		 	CatalogingOptions catOpts = db.getCatalogingOptions(
					TemporaryCacheManager.getCachedCatalogInfo(catalogId).internalId);
		 	if (catOpts != null) 
		 	{
		 		isConstrainedIngest = catOpts.getUseConstrainedIngest();
		 	}
		}
		catch (Exception ex)
		{
			PortfolioLog.error("unexpected error retrieving cataloging options", ex);
		}
		finally
		{
			DB.clearHandle();
		}
		return isConstrainedIngest;
	}
	
	
	public static Set<String> getRequiredIngestFieldIds(IngestConfig config)
	{
		Set<String> requiredFieldIds = new HashSet<String>();
		for (IngestField ingestField : config.getFields())
		{
			if (ingestField.isRequired() == true)
				requiredFieldIds.add(ingestField.getFieldDefinition().getId());
		}
		return requiredFieldIds;
	}
	/**
	 * Expects a JSON array of objects such as [{"fieldId":"a","values":["x","y"]}], which gives
	 * {a=[x, y]}. Entries that are not objects are skipped, and a missing values array gives an
	 * empty list. A later entry with the same id replaces an earlier one, and unparseable input
	 * gives an empty map.
	 */
	public static Map<String, List<String>> getIngestFieldMap(String jsonSource)
	{
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		
		JSONArray jsonIn = getIngestFieldsFromRequestPart(jsonSource);
		for (int i = 0; null != jsonIn && i < jsonIn.length(); i++)
		{
			JSONObject obj = jsonIn.optJSONObject(i);
			if (null != obj)
			{
				String id = obj.optString(JSON_FIELD_ID);
				JSONArray valueArr = obj.optJSONArray(JSON_FIELD_VALUES);
				List<String> valueList = new ArrayList<String>();		
				for (int j = 0; null != valueArr && j < valueArr.length(); j++)
				{
					String value = valueArr.optString(j);
					if (null != value)
					{
						valueList.add(value);
					}
				}
				result.put(id, valueList);
			}
		}
		return result;
	}
	
	/**
	 * Returns null, after logging the source text, when the string does not parse as a JSON array.
	 */
	public static JSONArray getIngestFieldsFromRequestPart(String sourceString)
	{
		JSONArray jsonFields = null;
		try
		{
			jsonFields = new JSONArray(sourceString);
		}
		catch (JSONException ex)
		{
			PortfolioLog.error("Could not parse JSON from source string " + sourceString);
		}

		return jsonFields;
	}
	
	
	/**
	 * A required id counts as missing when it is absent or maps to a null or empty list; a list
	 * holding only empty strings still counts as present. For example, required ids {a, b, c} with
	 * input {a=[x], b=[]} give {b, c}, and a null map gives all three.
	 */
	public static Set<String> getMissingRequiredIngestFieldIds(Map<String, List<String>> incomingIngestFields, IngestConfig config)
	{
		Set<String> missingFieldIds = new HashSet<String>();
		Set<String> requiredFieldIds = FileTransferUtils.getRequiredIngestFieldIds(config);
		if (null == incomingIngestFields)
		{
			incomingIngestFields = new HashMap<String, List<String>>();
		}
		
		for (String fieldId : requiredFieldIds)
		{
			if (!incomingIngestFields.containsKey(fieldId))
			{
				missingFieldIds.add(fieldId);
				continue;
			}
			List<String> fieldValues = incomingIngestFields.get(fieldId);
			if (null == fieldValues || fieldValues.isEmpty())
			{
				missingFieldIds.add(fieldId);
			}
		}
		return missingFieldIds;
	}
	
}
