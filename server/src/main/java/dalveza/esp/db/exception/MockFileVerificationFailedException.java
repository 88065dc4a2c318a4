/*
 * A PersistenceException subtype for a failed verification of a mock file; it adds no state, and
 * every constructor only delegates to the parent.
 */
package dalveza.esp.db.exception;

public class MockFileVerificationFailedException extends PersistenceException {

  public MockFileVerificationFailedException() {
    super();
  }

  public MockFileVerificationFailedException(Throwable nestedException) {
    super(nestedException);
  }

  public MockFileVerificationFailedException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public MockFileVerificationFailedException(String message) {
    super(message);
  }
}
