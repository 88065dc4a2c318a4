package dalveza.portfolio.util;

import java.util.ArrayList;
import java.util.List;

/**
 * After executing this query extending reader, you'll be able to get back the ids for appropriate DAM database
 * asset records from List<Long> ids.
 */
public class AssetIdsQueryReader extends AssetFieldsReader {
  
  public List<Long> ids = new ArrayList<Long>();
  
  @Override
  protected boolean getFieldValues(String assetFieldName, Object value) {
    // Only the _id field is collected; its value is parsed from its string form, so a non-numeric
    // id throws NumberFormatException.
    if ("_id".equals(assetFieldName)) {
      ids.add(Long.valueOf(value.toString()));
    }
    return true;
  }
}
