/*
 * Carries licence and serial-number failures as an EspException; SerialNumber and LicenseManager
 * raise it for rejected serials and for licence files that cannot be read or written.
 */
package dalveza.esp.exception;

/**
 * A serial number or licence could not be read or is not valid.
 */
public class SerialNumberException extends EspException {

	private static final long serialVersionUID = 1L;

	public SerialNumberException() {
		super();
	}

	public SerialNumberException(String message) {
		super(message);
	}

	public SerialNumberException(Throwable nested) {
		super(nested);
	}

	public SerialNumberException(String message, Throwable nested) {
		super(message, nested);
	}
}
