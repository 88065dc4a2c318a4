/*
 * Serves the vault ingest page: GET renders the ingest template, and POST takes the submitted path
 * form field and answers with a plain-text message that contains it.
 */
package dalveza.portfolio.server.service.rest;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.server.mvc.Viewable;

@Path("/")
public class VaultIngest
    extends Application
{

    public VaultIngest()
    {
    }

    @GET
    public Response get()
    {
	Map<String,Object> m = new HashMap<>();
	// The template is rendered with an empty model, so any placeholders in it are left blank.
	return Response.ok(new Viewable("/vault/ingest.mustache", m)).build();
    }

    @POST
    public Response post( @FormParam("path") String path )
    {
	Map<String,Object> m = new HashMap<>(); // What's the return model?
	return Response.ok("TODO: Ingest "+path).build();
    }
    

}
