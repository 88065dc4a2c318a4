/*
 * Declares the single conversion step from an operation result to its reply form; map may throw
 * any exception.
 */
package dalveza.portfolio.server.service.rest.v1;

/**
 * Turns a result of the server's operations into its JSON form (or another wire form) for the
 * REST API.
 */
public interface JSONMapper<T, U> {
	public U map(T value) throws Exception;
}
