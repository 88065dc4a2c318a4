/*
 * Adds the cross-origin headers to every response this JAX-RS filter sees, whatever the request or
 * its outcome.
 */
package dalveza.portfolio.server.service.rest;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Lets browser pages from other origins call the REST API: every response carries the CORS
 * headers.
 */
public class CORSFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) throws IOException {

		MultivaluedMap<String, Object> headers = response.getHeaders();

		// putSingle replaces any value a resource already set, so these headers end up holding
		// exactly these values.
		headers.putSingle("Access-Control-Allow-Origin", "*");
		headers.putSingle("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
		headers.putSingle("Access-Control-Allow-Headers", "Origin, Content-Type, Accept, Authorization");
	}
}
