/*
 * A PersistenceException subtype that can carry a message but no cause.
 */
package dalveza.esp.db.exception;

public class IllegalOperationException extends PersistenceException {

  public IllegalOperationException() {
    super();
  }

  public IllegalOperationException(String message) {
    super(message);
  }
}
