package dalveza.esp.exception;

/**
 * Checked base exception of the ESP platform.
 */
public class EspException extends Exception {

	private static final long serialVersionUID = 1L;

	public EspException() {
		super();
	}

	public EspException(String message) {
		super(message);
	}

	public EspException(Throwable nested) {
		super(nested);
	}

	public EspException(String message, Throwable nested) {
		super(message, nested);
	}
}
