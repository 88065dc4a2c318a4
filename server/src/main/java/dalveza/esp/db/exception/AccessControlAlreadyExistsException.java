/*
 * Gives callers a distinct PersistenceException subtype for an access control that already exists;
 * each constructor passes straight to the parent.
 */
package dalveza.esp.db.exception;

public class AccessControlAlreadyExistsException extends PersistenceException {

  public AccessControlAlreadyExistsException() {
    super();
  }

  /**
   * Passes an explicit empty message along with the cause.
   */
  public AccessControlAlreadyExistsException(Throwable nestedException) {
    super("", nestedException);
  }

  public AccessControlAlreadyExistsException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public AccessControlAlreadyExistsException(String message) {
    super(message);
  }
}
