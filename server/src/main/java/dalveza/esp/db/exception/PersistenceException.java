/*
 * Root exception of the persistence layer: each constructor hands its message and cause straight
 * to EspException. Callers can therefore catch this one type for every persistence failure below
 * it.
 */
package dalveza.esp.db.exception;

import dalveza.esp.exception.EspException;
/**
 * Base of the persistence layer's exceptions.
 */
public class PersistenceException extends EspException {

	private static final long serialVersionUID = 1L;

	public PersistenceException() {
		super();
	}

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(Throwable nested) {
		super(nested);
	}

	public PersistenceException(String message, Throwable nested) {
		super(message, nested);
	}
}
