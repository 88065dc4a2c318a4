/*
 * A PersistenceException subtype for an undefined entity definition, adding nothing beyond four
 * constructors that delegate to the parent.
 */
package dalveza.esp.db.exception;

public class EntityDefUndefinedException extends PersistenceException {

  public EntityDefUndefinedException() {
    super();
  }

  public EntityDefUndefinedException(Throwable nestedException) {
    super(nestedException);
  }

  public EntityDefUndefinedException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public EntityDefUndefinedException(String message) {
    super(message);
  }
}
