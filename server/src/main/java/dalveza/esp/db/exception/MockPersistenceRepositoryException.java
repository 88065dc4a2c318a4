/*
 * A PersistenceException subtype for failures of the mock persistence repository; it adds no
 * state, and every constructor only delegates to the parent.
 */
package dalveza.esp.db.exception;

public class MockPersistenceRepositoryException extends PersistenceException {

  public MockPersistenceRepositoryException() {
    super();
  }

  public MockPersistenceRepositoryException(Throwable nestedException) {
    super(nestedException);
  }

  public MockPersistenceRepositoryException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public MockPersistenceRepositoryException(String message) {
    super(message);
  }
}
