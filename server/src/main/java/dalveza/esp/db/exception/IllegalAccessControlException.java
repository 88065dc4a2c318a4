/*
 * A PersistenceException subtype for an illegal access control, adding no state to the parent.
 */
package dalveza.esp.db.exception;

public class IllegalAccessControlException extends PersistenceException {

  public IllegalAccessControlException() {
    super();
  }

  /**
   * Passes an explicit empty message along with the cause.
   */
  public IllegalAccessControlException(Throwable nestedException) {
    super("", nestedException);
  }

  public IllegalAccessControlException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public IllegalAccessControlException(String message) {
    super(message);
  }
}
