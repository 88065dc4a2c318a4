/*
 * Gives callers a distinct PersistenceException subtype for an undefined access control subject;
 * each constructor only delegates to the parent.
 */
package dalveza.esp.db.exception;

public class AccessControlSubjectUndefinedException extends PersistenceException {

  public AccessControlSubjectUndefinedException() {
    super();
  }

  /**
   * Passes an explicit empty message along with the cause.
   */
  public AccessControlSubjectUndefinedException(Throwable nestedException) {
    super("", nestedException);
  }

  public AccessControlSubjectUndefinedException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public AccessControlSubjectUndefinedException(String message) {
    super(message);
  }
}
