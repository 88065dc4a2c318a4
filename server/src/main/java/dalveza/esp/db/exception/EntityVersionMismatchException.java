/*
 * A PersistenceException subtype for an entity version mismatch, adding no state; each constructor
 * hands message and cause to the parent.
 */
package dalveza.esp.db.exception;

public class EntityVersionMismatchException extends PersistenceException {

  public EntityVersionMismatchException() {
    super();
  }

  public EntityVersionMismatchException(Throwable nestedException) {
    super(nestedException);
  }

  public EntityVersionMismatchException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public EntityVersionMismatchException(String message) {
    super(message);
  }
}
