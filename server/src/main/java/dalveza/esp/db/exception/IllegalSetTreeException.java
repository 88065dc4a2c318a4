/*
 * Also extends EspException rather than PersistenceException, so handlers for persistence failures
 * do not catch it; its constructors only delegate.
 */
package dalveza.esp.db.exception;

import dalveza.esp.exception.EspException;

public class IllegalSetTreeException extends EspException {

  public IllegalSetTreeException() {
    super();
  }

  public IllegalSetTreeException(String message) {
    super(message);
  }

  public IllegalSetTreeException(Throwable nested) {
    super(nested);
  }

  public IllegalSetTreeException(String message, Throwable nested) {
    super(message, nested);
  }
}
