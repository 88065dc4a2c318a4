/*
 * Lets callers catch, as its own PersistenceException subtype, a unique attribute value that
 * already exists; it adds no state, and every constructor only delegates to the parent.
 */
package dalveza.esp.db.exception;

public class UniqueAttributeValueAlreadyExistsException extends PersistenceException {

  public UniqueAttributeValueAlreadyExistsException() {
    super();
  }

  public UniqueAttributeValueAlreadyExistsException(Throwable nestedException) {
    super(nestedException);
  }

  public UniqueAttributeValueAlreadyExistsException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public UniqueAttributeValueAlreadyExistsException(String message) {
    super(message);
  }
}
