/*
 * Serves the login page and handles the login form. Any session named by the incoming sid cookie
 * is logged out first, and then the identity facade is asked for a new session. On failure the
 * form is shown again with a message and the sid cookie is cleared. On success the new id becomes
 * the sid cookie, and the client is either redirected to the ref target, when that points within
 * this server, or shown the ok page.
 */
package dalveza.portfolio.server.service.rest;

import dalveza.portfolio.server.service.ServiceUtils;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.CookieParam;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.server.mvc.Viewable;

@Path("/")
public class LoginApplication extends Application {


    public LoginApplication() { 
    }

    @GET
    public Response get() { 
	return Response.ok(new Viewable("/login/login.mustache")).build();
    }


    @POST
    public Response post(@FormParam("username") String username,
			 @FormParam("password") String passwordPlain,
			 @FormParam("passwordHashed") String passwordHashed,
			 @CookieParam("sid") String cookieSessionId,
			 @QueryParam("ref") String ref) throws Exception { 
	

	String sessionId = null;
 	Map<String,Object> model = new HashMap<String,Object>();
	
	// The old session is ended before a new login is attempted; this call sits outside the try, so
	// a failure here propagates out of post.
	if (null != cookieSessionId) { 
	    ServiceUtils.getIdentityFacade().logout(cookieSessionId);
	}

	try { 
	    // Any exception from the lookup or the login leaves sessionId null, which leads to the
	    // bad-login branch below.
	    sessionId = ServiceUtils.getIdentityFacade().login(username, passwordHashed);
	    model.put("sid", sessionId);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	if (sessionId == null) { 
	    model.put("message", "Sorry, bad login");
	    return Response.ok(new Viewable("/login/login.mustache", model)).cookie(new NewCookie("sid", null)).build();
	}


	if (ref != null) { 
	    // A malformed ref makes the URI constructor throw URISyntaxException out of post.
	    URI target = new URI(ref);
	    if (isLocalReference(ref, target)) {
		return Response.seeOther(target).cookie(new NewCookie("sid", sessionId)).build();
	    }
	}

	return Response.ok(new Viewable("/login/ok.mustache", model)).cookie(new NewCookie("sid",sessionId)).build();

    }

    private static boolean isLocalReference(String ref, URI target) {
	return ref.startsWith("/") && !ref.startsWith("//") && !ref.startsWith("/\\")
	    && !target.isAbsolute() && target.getRawAuthority() == null;
    }


}
