/*
 * A PersistenceException subtype for an illegal relation definition; all four constructors only
 * forward to the parent.
 */
package dalveza.esp.db.exception;

public class IllegalRelationDefException extends PersistenceException {

  public IllegalRelationDefException() {
    super();
  }

  public IllegalRelationDefException(Throwable nestedException) {
    super(nestedException);
  }

  public IllegalRelationDefException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public IllegalRelationDefException(String message) {
    super(message);
  }
}
