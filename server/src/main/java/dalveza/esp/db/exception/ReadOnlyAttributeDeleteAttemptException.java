/*
 * Gives callers a separate PersistenceException subtype for an attempt to delete a read-only
 * attribute; it has four constructors that only forward to the parent.
 */
package dalveza.esp.db.exception;

public class ReadOnlyAttributeDeleteAttemptException extends PersistenceException {

  public ReadOnlyAttributeDeleteAttemptException() {
    super();
  }

  public ReadOnlyAttributeDeleteAttemptException(Throwable nestedException) {
    super(nestedException);
  }

  public ReadOnlyAttributeDeleteAttemptException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public ReadOnlyAttributeDeleteAttemptException(String message) {
    super(message);
  }
}
