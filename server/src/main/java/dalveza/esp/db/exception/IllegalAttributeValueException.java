/*
 * A PersistenceException subtype for an illegal attribute value; all four constructors only
 * forward their message and cause to the parent.
 */
package dalveza.esp.db.exception;

public class IllegalAttributeValueException extends PersistenceException {

  public IllegalAttributeValueException() {
    super();
  }

  public IllegalAttributeValueException(Throwable nestedException) {
    super(nestedException);
  }

  public IllegalAttributeValueException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public IllegalAttributeValueException(String message) {
    super(message);
  }
}
