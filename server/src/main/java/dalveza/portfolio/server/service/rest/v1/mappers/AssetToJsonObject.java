/*
 * Converts one Asset to JSON as its id plus an attributes object that maps each attribute name to
 * an array of values. Value types come from the field-definition map passed in at construction.
 * Fields with type code 7, 2 or 1 have their text parsed to boolean, double or long, and all
 * others stay strings. A failure such as an unparsable number aborts the whole asset as an
 * UnexpectedError RestFault.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.PortfolioLog;

import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class AssetToJsonObject implements JSONMapper<Asset, JSONObject> {
	
	/**
	 * Keyed by attribute name. A name missing from the map is handled as type 0, which takes the
	 * string path.
	 */
	Map<String,FieldDefinition> fieldDefs;

	public AssetToJsonObject(Map<String,FieldDefinition> fieldDefs) {
		this.fieldDefs=fieldDefs;
	}
	
	@Override
	public JSONObject map(Asset asset) throws RestFault {
		try {
			JSONObject result = new JSONObject();
		
			result.put(RestConstants.KEY_ID, asset.getAssetId());
		
			MultiValuedAttribute[] attributes = asset.getAttributes();
			if (attributes!=null) {
			
				JSONObject jsonAttributes = new JSONObject();
				result.put(RestConstants.KEY_ATTRIBUTES, jsonAttributes);
			
				for (MultiValuedAttribute mva : attributes) {
					
					FieldDefinition fieldDef = fieldDefs.get(mva.getName());
					
					int fieldDataType = (fieldDef==null)?0:fieldDef.getType();
					
					String[] values=mva.getValues();
					
					// An attribute whose values array is null is left out of the attributes
					// object.
					if (values!=null) {
					
						JSONArray jsonValues = new JSONArray();
						jsonAttributes.put(mva.getName(), jsonValues);
						
						for (String v : values) {
							
							switch (fieldDataType) {
							
							case 7:
								// Only the exact text "true" gives true. Any other text, including
								// "TRUE" or null, gives false.
								jsonValues.put(Boolean.TRUE.toString().equals(v));
								break;
								
							case 2:
								jsonValues.put(Double.valueOf(v));
								break;
							
							case 1:
								jsonValues.put(Long.valueOf(v));
								break;
							
							default:
								
								// explicitly handle this attribute so it's returned properly...
								if ("com.dalveza.portfolio.stillPreviewStatus".equals(mva.getName())) {
									try {
										JSONObject obj = new JSONObject(values[0]);
										jsonValues.put(obj);
									} catch (Exception e) {
										String msg = values.length > 0 ? "Couldn't convert " + values[0]
												+ " to JSONObject" : "no values for " + mva.getName();
										PortfolioLog.error(msg, e);
									}
								} else {
									jsonValues.put(v);
								}
							}
							
						}
					
					}
					
				}
			
			}
		
			return result;
		
		} catch (Exception e) {
			
			PortfolioLog.error("unable to map Asset to json", e);
			throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
		}
		
	}

}
