/*
 * A distinct PersistenceException subtype for an undefined access control, with no state of its
 * own.
 */
package dalveza.esp.db.exception;

public class AccessControlUndefinedException extends PersistenceException {

  public AccessControlUndefinedException() {
    super();
  }

  /**
   * Passes an explicit empty message along with the cause.
   */
  public AccessControlUndefinedException(Throwable nestedException) {
    super("", nestedException);
  }

  public AccessControlUndefinedException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public AccessControlUndefinedException(String message) {
    super(message);
  }
}
