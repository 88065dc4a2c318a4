/*
 * Serialises an AssetFault to a JSON string with its fault code and, when each is non-null, its
 * message and details. If building the JSONObject throws, the error is logged at debug level and a
 * hand-built string holding only the fault code is returned instead, so a body is still produced.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;
import dalveza.portfolio.util.PortfolioLog;

import org.codehaus.jettison.json.JSONObject;

public class AssetFaultMapper implements JSONMapper<AssetFault,String> {
	
	@Override
	public String map(AssetFault fault) {
		
		JSONObject json=new JSONObject();
		String result=null;
		try {
			json.put(RestConstants.KEY_FAULT_CODE, fault.getFaultCode().toString());
			if (fault.getMessage()!=null) {
				json.put(RestConstants.KEY_MESSAGE, fault.getMessage());
			}
			if (fault.getDetails()!=null) {
				json.put(RestConstants.KEY_DETAILS, fault.getDetails());
			}
			result=json.toString();
			
		} catch (Exception e) {
			
			PortfolioLog.debug("error mapping AssetFault to JSON", e);
			result="{\""+RestConstants.KEY_FAULT_CODE+"\":\""+fault.getFaultCode().toString()+"\"}";
			
		}
		
		return result;
	}

}
