/*
 * A PersistenceException subtype raised for an entity that is not an asset; it only delegates its
 * constructors.
 */
package dalveza.esp.db.exception;

public class EntityNotAssetException extends PersistenceException {

  public EntityNotAssetException() {
    super();
  }

  public EntityNotAssetException(Throwable nestedException) {
    super(nestedException);
  }

  public EntityNotAssetException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public EntityNotAssetException(String message) {
    super(message);
  }
}
