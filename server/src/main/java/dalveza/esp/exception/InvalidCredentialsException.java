/*
 * Reports a failed credential or login-session check through the PersistenceException hierarchy,
 * so it can leave persistence code such as the credential validator in ProductImplLookupImpl;
 * every constructor forwards unchanged to PersistenceException.
 */
package dalveza.esp.exception;

import dalveza.esp.db.exception.PersistenceException;
/**
 * The credentials or login session could not be verified. It is a PersistenceException because credential checks run inside persistence calls.
 */
public class InvalidCredentialsException extends PersistenceException {

	private static final long serialVersionUID = 1L;

	public InvalidCredentialsException() {
		super();
	}

	public InvalidCredentialsException(String message) {
		super(message);
	}

	public InvalidCredentialsException(Throwable nested) {
		super(nested);
	}

	public InvalidCredentialsException(String message, Throwable nested) {
		super(message, nested);
	}
}
