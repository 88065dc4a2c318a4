/*
 * Distinguishes a change number overflow from other PersistenceExceptions; it adds no fields, and
 * each constructor forwards to the parent.
 */
package dalveza.esp.db.exception;

public class ChangeNumberOverflowException extends PersistenceException {

  public ChangeNumberOverflowException() {
    super();
  }

  public ChangeNumberOverflowException(Throwable nestedException) {
    super(nestedException);
  }

  public ChangeNumberOverflowException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public ChangeNumberOverflowException(String message) {
    super(message);
  }
}
