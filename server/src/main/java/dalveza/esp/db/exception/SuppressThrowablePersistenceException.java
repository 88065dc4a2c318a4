/*
 * Base for persistence exceptions whose stack traces stay silent by default. All three
 * printStackTrace overloads print only after suppressThrowable(false) has been called. Throwing
 * and catching work as usual.
 */
package dalveza.esp.db.exception;

import dalveza.esp.exception.SuppressThrowableIF;

import java.io.PrintStream;
import java.io.PrintWriter;

public abstract class SuppressThrowablePersistenceException extends PersistenceException implements SuppressThrowableIF {

  /**
   * Starts true, so a new instance prints nothing until a caller turns suppression off. The
   * message and getStackTrace are unaffected.
   */
  protected boolean suppressThrowable = true;

  public SuppressThrowablePersistenceException() {
    super();
  }

  public SuppressThrowablePersistenceException(String msg) {
    super(msg);
  }

  public SuppressThrowablePersistenceException(Throwable nest) {
    super("", nest);
  }

  public SuppressThrowablePersistenceException(String msg, Throwable nest) {
    super(msg, nest);
  }

  public void suppressThrowable(boolean suppress) {
    suppressThrowable = suppress;
  }

  public void printStackTrace() {
    if (!suppressThrowable) {
      super.printStackTrace();
    }
  }

  public void printStackTrace(PrintStream s) {
    if (!suppressThrowable) {
      super.printStackTrace(s);
    }
  }

  public void printStackTrace(PrintWriter s) {
    if (!suppressThrowable) {
      super.printStackTrace(s);
    }
  }
}
