/*
 * A PersistenceException subtype for a relation not set between the given entities; each
 * constructor forwards its message and cause to the parent.
 */
package dalveza.esp.db.exception;

public class RelationNotSetForEntitiesException extends PersistenceException {

  public RelationNotSetForEntitiesException() {
    super();
  }

  public RelationNotSetForEntitiesException(Throwable nestedException) {
    super(nestedException);
  }

  public RelationNotSetForEntitiesException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public RelationNotSetForEntitiesException(String message) {
    super(message);
  }
}
