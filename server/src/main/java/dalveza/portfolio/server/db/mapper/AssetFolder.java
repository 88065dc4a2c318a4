package dalveza.portfolio.server.db.mapper;

import dalveza.esp.util.Base64;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.PortfolioLog;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.skife.jdbi.v2.FoldController;
import org.skife.jdbi.v2.Folder3;
import org.skife.jdbi.v2.StatementContext;

/**
 * Folds field rows of an asset query into assets keyed by asset id; always returns the map that was passed in.
 */
public class AssetFolder implements Folder3<Map<Long, Asset>, Map<String, Object>>
{
	/**
	 * A null or empty set keeps every field; otherwise only rows whose field name is in the set
	 * are kept.
	 */
	private Set<String> fieldNames;

	public AssetFolder()
	{
		fieldNames = null;
	}

	public AssetFolder(final Set<String> fieldNames)
	{
		this.fieldNames = fieldNames;
	}

	/**
	 * Each row holds one field value of one asset, so rows with the same asset_id merge into a
	 * single Asset. Rows that cannot be used are logged, skipped, and acc is returned unchanged.
	 */
	@Override
	public Map<Long, Asset> fold(Map<Long, Asset> acc, Map<String, Object> row, FoldController controller, StatementContext ctx) throws SQLException
	{
		// get the id of the asset.
		Object tmp = row.get("asset_id");
		if (null == tmp)
		{
			PortfolioLog.warn("When folding an asset query, a row was return with no id.");
			return acc;
		}

		Long id = Long.valueOf(tmp.toString());
		Asset asset = acc.get(id);
		if (null == asset)
		{
			asset = new Asset();
			asset.setAssetId(id.toString());
			// The asset is added before the name and value checks. A row with an id but no usable
			// field still produces an asset with no attributes.
			acc.put(id, asset);
		}

		// get the name of the field of interest.
		Object nameValue = row.get("name");
		String fieldDefName = null == nameValue ? null : nameValue.toString();
		if (null == fieldDefName)
		{
			PortfolioLog.warn("When folding an asset query, a row was return with no field def name.");
			return acc;
		}

		// secondly, check if we should skip this field by checking the size and collection.
		if (null != fieldNames && 0 < fieldNames.size() && !fieldNames.contains(fieldDefName))
			return acc;

		// third, get the data type so we can properly retrieve the value.
		Integer fieldType = Integer.valueOf(row.get("data_type").toString());
		String columnName = DB.datatypeToColumn(fieldType, true);
		String value = null;

		// Types not listed here leave value null, so the row is logged and dropped.
		switch (fieldType)
		{
			case 6:
				// to return a blob, need to base 64 encode it.
				byte[] blob = (byte[])row.get(columnName);
				if (blob != null) value = Base64.encodeBytes(blob);
				break;
			case 3:
				// Dates need to be formatted as strings.
				Date d = (Date)row.get(columnName);
				if (null != d) value = DateUtils.dateToString(d, true);
				break;
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
				Object raw = row.get(columnName);
				if (null != raw) value = raw.toString();
				break;
		}

		if (null == value)
		{
			PortfolioLog.warn("When folding an asset query, we could not determine the value for the field: " + fieldDefName);
			return acc;
		}

		// A repeated field name appends to the existing values, e.g. ["a","b"] plus "c" becomes
		// ["a","b","c"].
		String[] values = asset.getMultiValuesForName(fieldDefName);
		if (null == values)
			asset.setAttributeValue(fieldDefName, value);
		else
		{
			String[] newValues = new String[values.length+1];
			for (int i=0; i<values.length; i++)
				newValues[i] = values[i];
			newValues[values.length] = value;
			asset.setValuesForName(fieldDefName, newValues);
		}

		return acc;
	}

}
