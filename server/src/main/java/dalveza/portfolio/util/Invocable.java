/*
 * Wraps one server operation as a callable unit that may fail with DamEspException.
 */
package dalveza.portfolio.util;

/**
 * One server operation, run by the SOAP and REST wrappers through invoke().
 */
public interface Invocable<T> {

	T invoke() throws DamEspException;
}
