/*
 * Passes any value, null included, straight through, so the same mapper pipeline works when no
 * conversion is needed.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;

/**
 * Hands the result on unchanged, for operations that already return the wire form.
 */
public class IdentityMapper<T> implements JSONMapper<T, T> {

	@Override
	public T map(T value) {
		return value;
	}
}
