/*
 * A PersistenceException subtype for illegal query syntax; all four constructors only forward to
 * the parent.
 */
package dalveza.esp.db.exception;

public class IllegalQuerySyntaxException extends PersistenceException {

  public IllegalQuerySyntaxException() {
    super();
  }

  public IllegalQuerySyntaxException(Throwable nestedException) {
    super(nestedException);
  }

  public IllegalQuerySyntaxException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public IllegalQuerySyntaxException(String message) {
    super(message);
  }
}
