/*
 * A PersistenceException subtype for an undefined relation definition; each constructor forwards
 * its message and cause to the parent.
 */
package dalveza.esp.db.exception;

public class RelationDefUndefinedException extends PersistenceException {

  public RelationDefUndefinedException() {
    super();
  }

  public RelationDefUndefinedException(Throwable nestedException) {
    super(nestedException);
  }

  public RelationDefUndefinedException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public RelationDefUndefinedException(String message) {
    super(message);
  }
}
