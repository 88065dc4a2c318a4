/*
 * A PersistenceException subtype for an illegal entity definition; all four constructors only
 * forward to the parent.
 */
package dalveza.esp.db.exception;

public class IllegalEntityDefException extends PersistenceException {

  public IllegalEntityDefException() {
    super();
  }

  public IllegalEntityDefException(Throwable nestedException) {
    super(nestedException);
  }

  public IllegalEntityDefException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public IllegalEntityDefException(String message) {
    super(message);
  }
}
