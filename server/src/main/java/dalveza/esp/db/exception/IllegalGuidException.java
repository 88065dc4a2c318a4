/*
 * A PersistenceException subtype for an illegal GUID; all four constructors only forward to the
 * parent.
 */
package dalveza.esp.db.exception;

public class IllegalGuidException extends PersistenceException {

  public IllegalGuidException() {
    super();
  }

  public IllegalGuidException(Throwable nestedException) {
    super(nestedException);
  }

  public IllegalGuidException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public IllegalGuidException(String message) {
    super(message);
  }
}
