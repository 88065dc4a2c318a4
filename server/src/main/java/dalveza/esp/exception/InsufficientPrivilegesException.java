/*
 * Signals a refused action as an EspException, forwarding each constructor unchanged to
 * EspException's matching one; the cause-only form takes its message from the cause's toString.
 */
package dalveza.esp.exception;

/**
 * The caller's credentials do not grant the requested action.
 */
public class InsufficientPrivilegesException extends EspException {

	private static final long serialVersionUID = 1L;

	public InsufficientPrivilegesException() {
		super();
	}

	public InsufficientPrivilegesException(String message) {
		super(message);
	}

	public InsufficientPrivilegesException(Throwable nested) {
		super(nested);
	}

	public InsufficientPrivilegesException(String message, Throwable nested) {
		super(message, nested);
	}
}
