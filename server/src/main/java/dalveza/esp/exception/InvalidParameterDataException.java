/*
 * Rejects unacceptable request data as an EspException; its constructors only forward message and
 * cause, and the cause-only form uses the cause's toString as the message.
 */
package dalveza.esp.exception;

/**
 * A request parameter holds data the operation cannot accept.
 */
public class InvalidParameterDataException extends EspException {

	private static final long serialVersionUID = 1L;

	public InvalidParameterDataException() {
		super();
	}

	public InvalidParameterDataException(String message) {
		super(message);
	}

	public InvalidParameterDataException(Throwable nested) {
		super(nested);
	}

	public InvalidParameterDataException(String message, Throwable nested) {
		super(message, nested);
	}
}
