/*
 * A PersistenceException subtype for concurrency failures, adding nothing beyond its four
 * delegating constructors.
 */
package dalveza.esp.db.exception;

public class ConcurrencyException extends PersistenceException {

  public ConcurrencyException() {
    super();
  }

  public ConcurrencyException(Throwable nestedException) {
    super(nestedException);
  }

  public ConcurrencyException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public ConcurrencyException(String message) {
    super(message);
  }
}
