/*
 * Extends EspException rather than PersistenceException, so catch blocks for PersistenceException
 * do not receive it; its constructors only delegate.
 */
package dalveza.esp.db.exception;

import dalveza.esp.exception.EspException;

public class IllegalSetException extends EspException {

  public IllegalSetException() {
    super();
  }

  public IllegalSetException(String message) {
    super(message);
  }

  public IllegalSetException(Throwable nested) {
    super(nested);
  }

  public IllegalSetException(String message, Throwable nested) {
    super(message, nested);
  }
}
