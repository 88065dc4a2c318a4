/*
 * A WebApplicationException whose response is fully built at construction. It carries an HTTP
 * status chosen from the fault code and a JSON body from AssetFaultMapper, so throwing it ends the
 * request with that response. Both constructors build the same response: one takes a whole
 * AssetFault, the other makes one from a code and message.
 */
package dalveza.portfolio.server.service.rest.v1;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetFaultMapper;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class RestFault extends WebApplicationException {

	private static final long serialVersionUID = -511129178503740380L;
	
	public RestFault(AssetFault assetFault) {
		super(Response.status(faultCodeToHttpStatus(assetFault.getFaultCode()))
				.entity(new AssetFaultMapper().map(assetFault))
				.type("application/json")
				.build());
	}
	
	public RestFault(FaultCode faultCode, String message) {
		super(Response.status(faultCodeToHttpStatus(faultCode))
				.entity(new AssetFaultMapper().map(new AssetFault(faultCode, message)))
				.type("application/json")
				.build());
		
	}
	
	/**
	 * Codes not listed here, including UnexpectedError, give 500. For example, ItemNotFound gives
	 * 404 and DuplicateItem gives 409.
	 */
	public static int faultCodeToHttpStatus(FaultCode faultCode) {
		
		if (faultCode==FaultCode.FileNotFound || 
				faultCode==FaultCode.ItemNotFound) {
			
			return 404;
			
		} else if (faultCode==FaultCode.InvalidCredentials) { 
			
			return 401;
					
		} else if (faultCode==FaultCode.InsufficientPrivileges) {
			
			return 403;
			
		} else if (faultCode==FaultCode.DuplicateItem) {
			
			return 409;
			
		} else if (faultCode==FaultCode.InvalidCharacterEncoding ||
				faultCode==FaultCode.InvalidParameters) { 
			
			return 400;
			
		} else if (faultCode==FaultCode.UnsupportedType){
			
			return 406;
			
		} else {
			
			// all other faults map to an internal server error
			return 500;

		}
				
	}

}
