/*
 * Lets callers catch, as its own PersistenceException subtype, an attribute definition that is not
 * associated with an entity definition; it adds no state and every constructor only delegates.
 */
package dalveza.esp.db.exception;

public class AttributeDefNotAssociatedWithEntityDefException extends PersistenceException {

  public AttributeDefNotAssociatedWithEntityDefException() {
    super();
  }

  public AttributeDefNotAssociatedWithEntityDefException(Throwable nestedException) {
    super(nestedException);
  }

  public AttributeDefNotAssociatedWithEntityDefException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public AttributeDefNotAssociatedWithEntityDefException(String message) {
    super(message);
  }
}
