/*
 * A PersistenceException subtype for a relation undefined for the given types; each constructor
 * forwards its message and cause to the parent.
 */
package dalveza.esp.db.exception;

public class RelationUndefinedForTypesException extends PersistenceException {

  public RelationUndefinedForTypesException() {
    super();
  }

  public RelationUndefinedForTypesException(Throwable nestedException) {
    super(nestedException);
  }

  public RelationUndefinedForTypesException(String message, Throwable nestedException) {
    super(message, nestedException);
  }

  public RelationUndefinedForTypesException(String message) {
    super(message);
  }
}
