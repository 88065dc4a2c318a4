/*
 * Runs one Invocable and turns its result into the caller's form with a JSON mapper. Any Exception
 * becomes a RestFault that carries an AssetFault. The DB handle is cleared in the finally block,
 * so it is released whether the call returns, the mapper returns or a fault is thrown.
 */
package dalveza.portfolio.server.service.rest.v1;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioLog;

public class InvocableMethodWrapper<U> {
	
	public <T> U execute(Invocable<T> method, JSONMapper<? super T, ? extends U> mapper) {
		
		T temp;
		
		PortfolioLog.debug(method.getClass().getSimpleName() + " invoked.");
		
		try {
			
			temp=method.invoke();
			
			// A null mapper still runs the method, but the caller gets null.
			if (mapper==null) {
				return null;
			}
			return mapper.map(temp);
			
		} catch (Exception e) {
			
			if (PortfolioLog.isDebugEnabled()) {
				PortfolioLog.debug(e.getMessage(), e);
			} else if (PortfolioLog.isInfoEnabled()) {
				PortfolioLog.info(e.getMessage());
			}
			
			AssetFault fault = new AssetFault(FaultCode.UnexpectedError, e.getMessage(), null);
			
			// An exact AssetFault passes through unchanged, because the class-name match excludes
			// subclasses. A DamEspException keeps its own fault code, other EspExceptions are
			// converted by AssetFault, and anything else stays UnexpectedError.
			if (e.getClass().toString().equals(AssetFault.class.toString())) {
				fault = (AssetFault) e;
			} else if (e instanceof DamEspException) {
				DamEspException dee = (DamEspException) e;
				fault = new AssetFault(dee.getFaultCode(), dee.getMessage(), null);
			} else if (EspException.class.isAssignableFrom(e.getClass())) {
				fault = AssetFault.assetFaultForEspException((EspException) e);
			}
			
			throw new RestFault(fault);
			
		} finally {
			
			DB.clearHandle();
			
		}

	}

}
