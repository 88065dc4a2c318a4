/*
 * Gives callers a separate PersistenceException subtype for an attempt to update a read-only
 * attribute; it has four constructors that only forward to the parent.
 */
package dalveza.esp.db.exception;

public class ReadOnlyAttributeUpdateAttemptException extends PersistenceException {

  public ReadOnlyAttributeUpdateAttemptException() {
    super();
  }

  public ReadOnlyAttributeUpdateAttemptException(Throwable nestedException) {
    super(nestedException);
  }

  public ReadOnlyAttributeUpdateAttemptException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public ReadOnlyAttributeUpdateAttemptException(String message) {
    super(message);
  }
}
