/*
 * Distinguishes an unknown change number from other PersistenceExceptions; it adds no fields, and
 * each constructor forwards to the parent.
 */
package dalveza.esp.db.exception;

public class ChangeNumberUnknownException extends PersistenceException {

  public ChangeNumberUnknownException() {
    super();
  }

  public ChangeNumberUnknownException(Throwable nestedException) {
    super(nestedException);
  }

  public ChangeNumberUnknownException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public ChangeNumberUnknownException(String message) {
    super(message);
  }
}
