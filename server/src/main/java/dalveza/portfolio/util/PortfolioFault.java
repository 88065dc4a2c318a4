/*
 * Defines the checked exception whose message becomes the SOAP fault string, built from a
 * FaultType token, from a wrapped cause's own message, or from a FaultCode with optional details.
 */
package dalveza.portfolio.util;

import dalveza.portfolio.server.dto.FaultCode;

/**
 * Checked fault returned to SOAP clients. The fault string is the type's token, or the
 * message of the wrapped failure.
 */
public class PortfolioFault extends Exception {

	public enum FaultType {
		eExpiredDemoLicense("The demo license has expired."),
		eInsufficientPrivileges("Insufficient privileges."),
		eInvalidCredentials("Credentials are not valid."),
		eInvalidParameters("Invalid parameters."),
		eInvalidSessionId("Invalid session id."),
		eLicenseCountExceeded("License count exceeded."),
		eNotFound("Not found."),
		eServiceUnavailable("Service unavailable."),
		identitySeiUnavailable("Identity service unavailable.");

		private String token;

		FaultType(String token) {
			this.token = token;
		}

		public String token() {
			return token;
		}
	}

	public PortfolioFault(FaultType type) {
		super(type.token());
	}

	public PortfolioFault(FaultType type, Throwable cause) {
		super(type.token(), cause);
	}

	/**
	 * The message is copied from the cause, so a cause made without a message gives a fault with a
	 * null message.
	 */
	public PortfolioFault(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/**
	 * The message is the code's toString followed by ": " and the details, e.g.
	 * FaultCode.InvalidCredentials with details "id 7" gives "InvalidCredentials: id 7" if the
	 * code prints its name; null details give the code alone.
	 */
	public PortfolioFault(FaultCode code, Object details) {
		super(details == null ? code.toString() : code + ": " + details);
	}

	private static final long serialVersionUID = 1L;
}
