/*
 * A PersistenceException subtype that can carry a message but no cause.
 */
package dalveza.esp.db.exception;

public class IllegalAuthAdminException extends PersistenceException {

  public IllegalAuthAdminException() {
    super();
  }

  public IllegalAuthAdminException(String message) {
    super(message);
  }
}
