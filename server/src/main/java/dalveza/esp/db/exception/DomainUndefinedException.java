/*
 * A PersistenceException subtype for an undefined domain, adding nothing beyond four constructors
 * that delegate to the parent.
 */
package dalveza.esp.db.exception;

public class DomainUndefinedException extends PersistenceException {

  public DomainUndefinedException() {
    super();
  }

  public DomainUndefinedException(Throwable nestedException) {
    super(nestedException);
  }

  public DomainUndefinedException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public DomainUndefinedException(String message) {
    super(message);
  }
}
