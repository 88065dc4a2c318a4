/*
 * A PersistenceException subtype for a violated relation cardinality; it adds no state, and each
 * constructor forwards message and cause to the parent.
 */
package dalveza.esp.db.exception;

public class RelationCardinalityViolationException extends PersistenceException {

  public RelationCardinalityViolationException() {
    super();
  }

  public RelationCardinalityViolationException(Throwable nestedException) {
    super(nestedException);
  }

  public RelationCardinalityViolationException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public RelationCardinalityViolationException(String message) {
    super(message);
  }
}
