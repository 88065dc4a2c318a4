/*
 * Gives callers a separate PersistenceException subtype for an attempt to delete a required
 * attribute; it has four constructors that only forward to the parent.
 */
package dalveza.esp.db.exception;

public class RequiredAttributeDeletionAttemptException extends PersistenceException {

  public RequiredAttributeDeletionAttemptException() {
    super();
  }

  public RequiredAttributeDeletionAttemptException(Throwable nestedException) {
    super(nestedException);
  }

  public RequiredAttributeDeletionAttemptException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public RequiredAttributeDeletionAttemptException(String message) {
    super(message);
  }
}
