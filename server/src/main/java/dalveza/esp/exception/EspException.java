/*
 * Supplies the four standard exception constructors that every subclass in this package forwards
 * to.
 */
package dalveza.esp.exception;

import java.rmi.RemoteException;

/**
 * Checked base exception of the ESP platform. It is a RemoteException because the EJB facade
 * methods, which declare only RemoteException, throw it to their clients.
 */
public class EspException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public EspException() {
		super();
	}

	public EspException(String message) {
		super(message);
	}

	public EspException(Throwable nested) {
		// Uses the cause's toString as the message, so the wrapped exception's class and message
		// are kept; a null cause gives a null message.
		super(nested == null ? null : nested.toString(), nested);
	}

	public EspException(String message, Throwable nested) {
		super(message, nested);
	}
}
