/*
 * A PersistenceException subtype for a required relation that is not found; it adds no state, and
 * each constructor forwards message and cause to the parent.
 */
package dalveza.esp.db.exception;

public class RequiredRelationNotFoundException extends PersistenceException {

  public RequiredRelationNotFoundException() {
    super();
  }

  public RequiredRelationNotFoundException(Throwable nestedException) {
    super(nestedException);
  }

  public RequiredRelationNotFoundException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public RequiredRelationNotFoundException(String message) {
    super(message);
  }
}
