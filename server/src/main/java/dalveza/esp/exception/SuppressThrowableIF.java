/*
 * Lets code switch off an exception's stack-trace printing at run time.
 */
package dalveza.esp.exception;

/**
 * Implemented by exceptions whose stack trace is not printed unless asked for.
 */
public interface SuppressThrowableIF {
	public void suppressThrowable(boolean suppress);
}
