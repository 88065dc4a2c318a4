/*
 * Lets callers catch, as its own PersistenceException subtype, an asset already being modified;
 * all four constructors only delegate to the parent.
 */
package dalveza.esp.db.exception;

public class AssetAlreadyBeingModifiedException extends PersistenceException {

  public AssetAlreadyBeingModifiedException() {
    super();
  }

  public AssetAlreadyBeingModifiedException(Throwable nestedException) {
    super(nestedException);
  }

  public AssetAlreadyBeingModifiedException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public AssetAlreadyBeingModifiedException(String message) {
    super(message);
  }
}
