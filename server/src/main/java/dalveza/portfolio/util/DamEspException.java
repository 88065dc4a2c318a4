/*
 * Wraps exceptions in an EspException subtype that carries a FaultCode, so callers can branch on a
 * small set of codes while the original exception stays attached as the cause.
 * damEspExceptionForException is the general entry point. It reuses an existing wrapper, looks one
 * level into the cause, hands EspException subtypes to damEspExceptionForEspException, and
 * otherwise classifies by message text. damEspExceptionForEspException maps known EspException
 * subclasses to codes through an ordered chain of instance checks in which the first match wins.
 */
package dalveza.portfolio.util;

import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.LicenseCountExceededException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.portfolio.server.dto.FaultCode;

/**
 * Wraps all kinds of exceptions so PortfolioService only has to contend with a few exception types, but preserves
 * the underlying information in the original exceptions in the form of a mapped fault code.
 */
public class DamEspException extends EspException {
  
  private static final long serialVersionUID = -2320539796619950372L;
  
  /**
   * Set by both constructors and read through getFaultCode.
   */
  protected FaultCode faultCode;
  
  public DamEspException(FaultCode fc, String msg, Throwable cause) {
    super(msg, cause);
    faultCode = fc;
  }
  
  public DamEspException(FaultCode fc, String msg) {
    super(msg);
    faultCode = fc;
  }
  
  public FaultCode getFaultCode() {
    return faultCode;
  }
  
  /**
   * Internal database errors and internal server errors both become UnexpectedError. In every
   * branch the message and the original exception are carried over unchanged.
   */
  public static DamEspException damEspExceptionForEspException(EspException e) {
    if (InternalDatabaseException.class.isInstance(e)) {
      return new DamEspException(FaultCode.UnexpectedError, e.getMessage(), e);
    } else if (LicenseCountExceededException.class.isInstance(e)) {
      return new DamEspException(FaultCode.LicenseCountExceeded, e.getMessage(), e);
    } else if (InvalidCredentialsException.class.isInstance(e)) {
      return new DamEspException(FaultCode.InvalidCredentials, e.getMessage(), e);
    } else if (InternalServerException.class.isInstance(e)) {
      return new DamEspException(FaultCode.UnexpectedError, e.getMessage(), e);
    } else if (SerialNumberException.class.isInstance(e)) {
      return new DamEspException(FaultCode.NotSerialized, e.getMessage(), e);
    } else if (DamEspException.class.isInstance(e)) {
      // An exception that is already a DamEspException is returned as it is, keeping its existing
      // fault code instead of being wrapped again.
      return (DamEspException) e;
    } else if (EspException.class.isInstance(e)) {
      // Any other EspException is logged before being reported as UnexpectedError.
      PortfolioLog.error("Received a fault of type EspException, see below", e);
      return new DamEspException(FaultCode.UnexpectedError, e.getMessage(), e);
    } else {
      PortfolioLog.error("DamEspException does not have a specific handler for this EspException type, please add one.", e);
      return new DamEspException(FaultCode.UnexpectedError, e.getMessage(), e);
    }
  }
  
  public static DamEspException damEspExceptionForException(Exception e) {
    // Checks run in this order: the exception itself, then its direct cause (one level only), then
    // the EspException mapping, then the message text.
    if (DamEspException.class.isAssignableFrom(e.getClass()))
      return (DamEspException) e;
    
    if (e.getCause() != null && DamEspException.class.isAssignableFrom(e.getCause().getClass()))
      return (DamEspException) e.getCause();
    
    if (EspException.class.isAssignableFrom(e.getClass())) {
      return damEspExceptionForEspException((EspException) e);
    }
    
    // A unique-constraint violation is recognized only by this message substring and reported as
    // DuplicateItem. An exception whose message contains the phrase maps there, and any other
    // message falls through to UnexpectedError.
    if (e.getMessage() != null && e.getMessage().contains("duplicate key value violates unique constraint"))
      return new DamEspException(FaultCode.DuplicateItem, e.getMessage(), e);
    
    return new DamEspException(FaultCode.UnexpectedError, e.getMessage(), e);
  }
  
}
