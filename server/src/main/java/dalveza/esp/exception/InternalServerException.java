/*
 * Wraps unexpected server failures in an EspException, each constructor passing its arguments
 * straight to EspException's matching constructor.
 */
package dalveza.esp.exception;

/**
 * An unexpected failure inside the server.
 */
public class InternalServerException extends EspException {

	private static final long serialVersionUID = 1L;

	public InternalServerException() {
		super();
	}

	public InternalServerException(String message) {
		super(message);
	}

	public InternalServerException(Throwable nested) {
		super(nested);
	}

	public InternalServerException(String message, Throwable nested) {
		super(message, nested);
	}
}
