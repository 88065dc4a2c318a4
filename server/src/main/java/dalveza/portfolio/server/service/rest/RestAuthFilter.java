/*
 * Checks every request for a valid session named by the sid cookie and turns away requests without
 * one. The cookie value, or null when there is no cookie, is handed to SessionFactory. Only an
 * InvalidCredentialsException counts as unauthorized; it leads to a temporary redirect to /login
 * that carries the requested path in ref and clears the cookie. Other exceptions from the session
 * lookup propagate.
 */
package dalveza.portfolio.server.service.rest;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.PortfolioLog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * PreMatching runs this filter before any resource is chosen, so it sees every request the
 * application receives.
 */
@PreMatching
public class RestAuthFilter implements ContainerRequestFilter {

	public RestAuthFilter() { 
	}
	
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
	
    	String sessionId = null;

		Cookie c = requestContext.getCookies().get("sid");
		if (c != null) {
			sessionId = c.getValue();
		}
		
		try { 
		    SessionFactory.getInstance().getSession(sessionId);
		}
		catch (InvalidCredentialsException ex) { 
		    try { 
			// Only the path goes into ref, so the query string is dropped; for example, a request
			// for /api/assets?id=3 redirects to /login?ref=/api/assets.
			URI requestPath = requestContext.getUriInfo().getAbsolutePath();
			// TODO: would be good to redirect to something other than login ...
			PortfolioLog.error("Not authorized to access"+requestContext.getUriInfo()+", redirecting to login.");
			// TODO: if this requestPath != /login
			requestContext.abortWith(Response.temporaryRedirect(new URI("/login?ref="+requestPath.getPath())).cookie(new NewCookie("sid", "")).build());
			
		    }
		    catch (URISyntaxException uriX)  { 
			// Reached when the decoded path holds a character the URI constructor rejects, such as
			// a space. The request then ends with a 500 response instead of a redirect.
			PortfolioLog.error("Bad URI?!",uriX);
			requestContext.abortWith(Response.serverError().build());
		    }
		}



    }
    
}
