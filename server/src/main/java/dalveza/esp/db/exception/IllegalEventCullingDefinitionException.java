/*
 * Separates an illegal event culling definition from other PersistenceExceptions; the type adds no
 * state, and each constructor hands its arguments to the parent.
 */
package dalveza.esp.db.exception;

public class IllegalEventCullingDefinitionException extends PersistenceException {

  public IllegalEventCullingDefinitionException() {
    super();
  }

  public IllegalEventCullingDefinitionException(Throwable nestedException) {
    super(nestedException);
  }

  public IllegalEventCullingDefinitionException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public IllegalEventCullingDefinitionException(String message) {
    super(message);
  }
}
