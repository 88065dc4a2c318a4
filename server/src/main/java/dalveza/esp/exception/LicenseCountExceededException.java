/*
 * Signals that the licensed allowance is used up, as an EspException whose four constructors
 * forward message and cause unchanged.
 */
package dalveza.esp.exception;

/**
 * No licensed seat or licence allowance is left for the request.
 */
public class LicenseCountExceededException extends EspException {

	private static final long serialVersionUID = 1L;

	public LicenseCountExceededException() {
		super();
	}

	public LicenseCountExceededException(String message) {
		super(message);
	}

	public LicenseCountExceededException(Throwable nested) {
		super(nested);
	}

	public LicenseCountExceededException(String message, Throwable nested) {
		super(message, nested);
	}
}
