/*
 * A PersistenceException subtype for internal database failures, usually wrapping the cause
 * through the Throwable constructors.
 */
package dalveza.esp.db.exception;

public class InternalDatabaseException extends PersistenceException {

  public InternalDatabaseException() {
    super();
  }

  public InternalDatabaseException(Throwable nestedException) {
    super(nestedException);
  }

  public InternalDatabaseException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public InternalDatabaseException(String message) {
    super(message);
  }
}
