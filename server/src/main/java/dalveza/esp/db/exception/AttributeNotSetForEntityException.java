/*
 * A separate PersistenceException subtype for an attribute not set on an entity; its four
 * constructors forward message and cause unchanged.
 */
package dalveza.esp.db.exception;

public class AttributeNotSetForEntityException extends PersistenceException {

  public AttributeNotSetForEntityException() {
    super();
  }

  public AttributeNotSetForEntityException(Throwable nestedException) {
    super(nestedException);
  }

  public AttributeNotSetForEntityException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public AttributeNotSetForEntityException(String message) {
    super(message);
  }
}
