/*
 * A separate PersistenceException subtype for an undefined attribute definition; its four
 * constructors forward message and cause unchanged.
 */
package dalveza.esp.db.exception;

public class AttributeDefUndefinedException extends PersistenceException {

  public AttributeDefUndefinedException() {
    super();
  }

  public AttributeDefUndefinedException(Throwable nestedException) {
    super(nestedException);
  }

  public AttributeDefUndefinedException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public AttributeDefUndefinedException(String message) {
    super(message);
  }
}
