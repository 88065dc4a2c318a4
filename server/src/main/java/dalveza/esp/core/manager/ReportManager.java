package dalveza.esp.core.manager;

import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.Credentials;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidParameterDataException;
import dalveza.esp.util.ProductImplLookup;

/**
 * This class is responsible for initiating report generation and
 * related services, and it also acts as a reference point so that
 * ProductImpl code doesn't have to explicitly have Core
 * dependencies.
 * 
 * See the ProductImpl implementation for how this class gets
 * subclassed to handle product-specific needs.
 */
public class ReportManager {
	
	/**
	 * Initiate regeneration of the report that is specified by the 
	 * reportIdentifier argument.  See the ProductImpl subclass for
	 * more details.
	 * <br/>
	 * Note that this implementation cannot do anything except throw
	 * an InvalidParameterDataException()
	 * 
	 * @param creds = the Credentials neede to make the request
	 * @param reportIdentifier = the identifier for the report to be
	 * regenerated.
	 * @throws EspException, InvalidParameterDataException
	 */
	public static void regenerateReport(Credentials creds, String reportIdentifier)
		throws EspException {

		ReportManager impl = null;
		try {
			// Any failure in the lookup or in the cast, including a ClassCastException when the
			// registered object is not a ReportManager, is logged and rethrown wrapped in an
			// EspException.
			impl = (ReportManager)ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.REPORT_MANAGER);
		} catch (Exception e) {
			CoreServiceLog.warn("Could not load ReportManager implementation; no report " +
				"generated for identifier " + reportIdentifier, e);
			throw new EspException(e);
		}
		// A null lookup result is only logged, and the call returns normally, so the caller gets
		// no sign that no report was started.
		if (null == impl) {
			CoreServiceLog.warn("Could not load ReportManager implementation; no report " + 
				"generated for identifier " + reportIdentifier);
			return;
		}
		// This check runs before startReport. The base class always answers false, so without a
		// product subclass every identifier is rejected here.
		if (! impl.supportsReport(reportIdentifier)) {
			throw new InvalidParameterDataException("unsupported report type: " + reportIdentifier);
		}
		impl.startReport(creds, reportIdentifier);
	}
	
	/**
	 * This method exists to allow product-specific subclasses to 
	 * take whatever actions they need before report generation 
	 * so long as they return true.  If false is returned, the 
	 * regenerateReport() method will throw an
	 * InvalidParameterDataException.
	 * 
	 * @param reportIdentifier
	 * @return
	 */
	protected boolean supportsReport(String reportIdentifier) {
		return false;
	}
	
	
	/**
	 * This method dispatches necessary report objects for a particular
	 * report to kick off report generation.
	 * 
	 * @param creds
	 * @param reportIdentifier
	 * @throws EspException
	 */
	protected void startReport(Credentials creds, String reportIdentifier)
		throws EspException {
		
		// Reached only when a subclass accepts the identifier in supportsReport but does not
		// override this method.
		throw new InvalidParameterDataException("unsupported report type: " + reportIdentifier);
	}
	
	
}
