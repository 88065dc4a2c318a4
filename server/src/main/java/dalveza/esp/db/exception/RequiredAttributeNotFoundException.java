/*
 * A PersistenceException subtype for a required attribute that is not found; it adds no state, and
 * each constructor forwards message and cause to the parent.
 */
package dalveza.esp.db.exception;

public class RequiredAttributeNotFoundException extends PersistenceException {

  public RequiredAttributeNotFoundException() {
    super();
  }

  public RequiredAttributeNotFoundException(Throwable nestedException) {
    super(nestedException);
  }

  public RequiredAttributeNotFoundException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public RequiredAttributeNotFoundException(String message) {
    super(message);
  }
}
