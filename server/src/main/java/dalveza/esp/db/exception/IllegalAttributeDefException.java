/*
 * A PersistenceException subtype for an illegal attribute definition; all four constructors only
 * forward to the parent.
 */
package dalveza.esp.db.exception;

public class IllegalAttributeDefException extends PersistenceException {

  public IllegalAttributeDefException() {
    super();
  }

  public IllegalAttributeDefException(Throwable nestedException) {
    super(nestedException);
  }

  public IllegalAttributeDefException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public IllegalAttributeDefException(String message) {
    super(message);
  }
}
