/*
 * Thrown when a lookup finds no stored row for the key it was given. The constructors only forward
 * message and cause to PersistenceException.
 */
package dalveza.esp.db.exception;

/**
 * No entity exists for the given GUID.
 */
public class UnknownEntityException extends PersistenceException {

	private static final long serialVersionUID = 1L;

	public UnknownEntityException() {
		super();
	}

	public UnknownEntityException(String message) {
		super(message);
	}

	public UnknownEntityException(Throwable nested) {
		super(nested);
	}

	public UnknownEntityException(String message, Throwable nested) {
		super(message, nested);
	}
}
